/*
 * The launcher: one screen built in code, every text from Texts. It shows file access, the game
 * folder and its state with a built-in folder browser, the launcher's language, the game's options,
 * the texture converter, the last game failure, and Play.
 */
package org.brinovik.port.launcher;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.brinovik.port.FixPack;
import org.brinovik.port.GameActivity;
import org.brinovik.port.GameLanguage;
import org.brinovik.port.TextureCache;
import org.json.JSONObject;

public final class LauncherActivity extends Activity {
    static final String DISTRIBUTION = "game";
    private static final String[] LANGUAGE_NAMES = {
        "English", "Русский", "Deutsch", "Polski", "Français", "Italiano", "Español", "Čeština"
    };
    private static final String[] TEXTURE_MODES = {"ETC2", "ASTC"};

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final TextureBackend textures = new TextureCache();
    private LinearLayout content;
    private File browsing;
    private TextureBackend.Scan scan;
    private File scanned;
    private boolean converting;
    private String textureResult;
    private TextView progress;
    private final Runnable progressPoll = new Runnable() {
        @Override
        public void run() {
            if (converting) {
                showProgress();
                content.postDelayed(this, 250);
            }
        }
    };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        new GameLanguage().migrate(this);
        ScrollView scroll = new ScrollView(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        content.setPadding(pad, pad, pad, pad);
        scroll.addView(content);
        setContentView(scroll);
        restartRequested(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        restartRequested(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        render();
    }

    @Override
    protected void onDestroy() {
        worker.shutdownNow();
        super.onDestroy();
    }

    private void restartRequested(Intent intent) {
        if (intent != null && intent.getBooleanExtra("restart", false)) {
            intent.removeExtra("restart");
            play();
        }
    }

    /** The chosen game folder, or null while none is chosen. */
    private File gameFolder() {
        String path = State.get(this, "choices", "folder.game", null);
        return path == null ? null : new File(path);
    }

    private boolean storageGranted() {
        if (Build.VERSION.SDK_INT >= 30) {
            return Environment.isExternalStorageManager();
        }
        return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestAccess() {
        if (Build.VERSION.SDK_INT >= 30) {
            startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } else {
            requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    private void render() {
        content.removeAllViews();
        if (browsing != null) {
            renderBrowser();
            return;
        }
        if (!storageGranted()) {
            heading(133);
            text(Texts.t(this, 40));
            button(Texts.t(this, 41), this::requestAccess);
        }
        File game = gameFolder();
        heading(5);
        if (game != null) {
            text(game.getAbsolutePath());
        }
        text(folderState(game));
        button(Texts.t(this, 6), () -> browse(Environment.getExternalStorageDirectory()));

        heading(85);
        choice(languages(), languageCodes(""), State.get(this, "choices", "language", ""), value -> {
            State.put(this, "choices", "language", value);
            Texts.reset();
        });

        renderOptions();
        if (game != null && game.isDirectory()) {
            renderTextures(game);
        }
        // The launch record and whether the game's process lives, read once for both uses.
        JSONObject last = Launch.last(this);
        boolean alive = Launch.gameRunning(this);
        renderFailure(last, alive);

        String event = last.optString("event");
        boolean running = ("starting".equals(event) || "first_frame".equals(event)) && alive;
        button(Texts.t(this, running ? 1 : 0), this::play);
    }

    private String folderState(File game) {
        if (game == null || !game.isDirectory()) {
            return Texts.t(this, 4);
        }
        List<String> missing = GameActivity.missingFiles(game);
        return missing.isEmpty() ? Texts.t(this, 2) : Texts.fmt(this, 3, String.join(", ", missing));
    }

    private void play() {
        Intent intent = new Intent(this, GameActivity.class);
        Launch.fill(this, intent, gameFolder(), DISTRIBUTION);
        startActivity(intent);
    }

    // ===== Folder browser =================================================

    private void browse(File folder) {
        browsing = folder;
        render();
    }

    private void renderBrowser() {
        heading(48);
        File storage = Environment.getExternalStorageDirectory();
        text(browsing.equals(storage) ? Texts.t(this, 54) : browsing.getAbsolutePath());
        File parent = browsing.getParentFile();
        if (parent != null && !browsing.equals(storage)) {
            button(Texts.t(this, 51), () -> browse(parent));
        }
        File[] children = browsing.listFiles();
        if (children == null) {
            text(Texts.t(this, 53));
        } else {
            Arrays.sort(children);
            boolean any = false;
            for (File child : children) {
                if (child.isDirectory()) {
                    any = true;
                    button(child.getName(), () -> browse(child));
                }
            }
            if (!any) {
                text(Texts.t(this, 52));
            }
            button(Texts.t(this, 50), () -> {
                State.put(this, "choices", "folder.game", browsing.getAbsolutePath());
                scanned = null;
                textureResult = null;
                browse(null);
            });
        }
        button(Texts.t(this, 23), () -> browse(null));
    }

    // ===== Options ========================================================

    private void renderOptions() {
        heading(72);
        text(Texts.t(this, 251));
        option("game_language", languages(), languageCodes("system"));
        text(Texts.t(this, 220));
        option("fps_counter", new String[] {Texts.t(this, 252), Texts.t(this, 253), Texts.t(this, 254)},
                new String[] {"off", "fps", "full"});
        if (FixPack.present(this)) {
            String[] onOff = {Texts.t(this, 252), Texts.t(this, 257)};
            String[] values = {"0", "1"};
            text(Texts.t(this, 255));
            option("fixes", onOff, values);
            text(Texts.t(this, 256));
            option("fixes_gameplay", onOff, values);
        }
    }

    /** "System" and the eight languages by their own names. */
    private String[] languages() {
        String[] labels = new String[LANGUAGE_NAMES.length + 1];
        labels[0] = Texts.t(this, 86);
        System.arraycopy(LANGUAGE_NAMES, 0, labels, 1, LANGUAGE_NAMES.length);
        return labels;
    }

    /** The codes that languages() stands for, with the given one for "System". */
    private static String[] languageCodes(String system) {
        String[] codes = new String[Texts.LANGUAGES.length + 1];
        codes[0] = system;
        System.arraycopy(Texts.LANGUAGES, 0, codes, 1, Texts.LANGUAGES.length);
        return codes;
    }

    private void option(String key, String[] labels, String[] values) {
        choice(labels, values, Launch.option(this, key), value ->
                Launch.adopt(this, Collections.singletonMap("option." + key, value)));
    }

    // ===== Textures =======================================================

    private void renderTextures(File game) {
        heading(98);
        text(Texts.t(this, 99));
        if (converting) {
            text(Texts.t(this, 39));
            progress = text("");
            showProgress();
            button(Texts.t(this, 25), textures::cancel);
            return;
        }
        if (textureResult != null) {
            text(textureResult);
        }
        if (!game.equals(scanned)) {
            // One scan at a time: scanned names the folder whose scan is running or done.
            scanned = game;
            scan = null;
            worker.execute(() -> {
                TextureBackend.Scan result = textures.scan(game);
                runOnUiThread(() -> {
                    if (game.equals(scanned)) {
                        scan = result;
                        render();
                    }
                });
            });
        }
        if (scan == null) {
            return;
        }
        if (scan.failure != null) {
            text(Texts.t(this, 167));
            text(scan.failure);
        } else if (scan.converted != 0) {
            text(Texts.fmt(this, 102, TEXTURE_MODES[scan.converted - 1], Texts.size(this, scan.convertedBytes)));
            button(Texts.t(this, 101), () -> work(game, 0));
        } else if (scan.textures > 0) {
            text(Texts.fmt(this, 103, scan.textures, Texts.size(this, scan.bytes)));
            for (int mode = 1; mode <= TEXTURE_MODES.length; mode++) {
                int chosen = mode;
                button(Texts.fmt(this, 100, TEXTURE_MODES[mode - 1]), () -> work(game, chosen));
            }
        } else {
            text(Texts.t(this, 126));
        }
    }

    private void showProgress() {
        long[] values = textures.progress();
        if (values != null) {
            progress.setText(Texts.fmt(this, 28, Texts.size(this, values[2]), Texts.size(this, values[3])));
        }
    }

    /** Converts in the mode, or with mode 0 deletes the converted textures, off the UI thread. */
    private void work(File game, int mode) {
        converting = true;
        textureResult = null;
        worker.execute(() -> {
            int code = mode == 0 ? textures.undo(game)
                    : textures.convert(game, mode, Runtime.getRuntime().availableProcessors());
            String result = code == 2 ? Texts.t(this, 114)
                    : code == 1 ? Texts.fmt(this, 113, textures.message()) : null;
            runOnUiThread(() -> {
                converting = false;
                textureResult = result;
                scanned = null;
                render();
            });
        });
        render();
        content.post(progressPoll);
    }

    // ===== Last game failure ==============================================

    private void renderFailure(JSONObject last, boolean alive) {
        String event = last.optString("event");
        String reason = last.optString("reason", "");
        String report;
        if ("starting".equals(event) && !alive) {
            report = Texts.fmt(this, 135, "");
        } else if ("failed".equals(event)) {
            report = Texts.fmt(this, 134, reason);
        } else if ("renderer_failed".equals(event)) {
            report = Texts.t(this, 236) + "\n" + Texts.fmt(this, 239, reason);
        } else if (("exiting".equals(event) || "exited".equals(event)) && last.optInt("code") != 0
                && !last.optBoolean("menu")) {
            report = Texts.fmt(this, 135, Texts.fmt(this, 122, Texts.t(this, 123)));
        } else {
            return;
        }
        heading(232);
        text(report);
    }

    // ===== Views ==========================================================

    private interface Chosen {
        void chosen(String value);
    }

    /** A drop-down of labels standing for values; choosing one saves it and redraws. */
    private void choice(String[] labels, String[] values, String current, Chosen action) {
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
        int index = Math.max(0, Arrays.asList(values).indexOf(current));
        spinner.setSelection(index, false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != index) {
                    action.chosen(values[position]);
                    render();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        content.addView(spinner);
    }

    private void heading(int key) {
        TextView view = text(Texts.t(this, key));
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setTextSize(18);
        view.setPadding(0, dp(16), 0, dp(4));
    }

    private TextView text(String value) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(15);
        content.addView(view);
        return view;
    }

    private void button(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(view -> action.run());
        content.addView(button);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
