/*
 * Hosts the native game engine in a full-screen activity. It loads the engine library and hands it
 * the SurfaceView's surface. It starts the engine once the surface is landscape, storage access is
 * granted, the game folder is complete and any fix files are prepared. After the start, runnables
 * posted on the controls view do the rest: one watches the engine status for the first frame or an
 * exit code, one carries option changes and page commands from the engine into shared preferences,
 * and one mirrors the engine's text-entry requests into a hidden EditText for the soft keyboard.
 * Back, Escape, touch, mouse, gamepad and gyro input reach the engine through GameControls,
 * PhysicalInput and GyroInput, and nativeBackAction decides what Back does. Modal dialogs pause
 * the engine and release held input until they close.
 */
package org.brinovik.port;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.brinovik.port.launcher.FpsOverlay;
import org.brinovik.port.launcher.Launch;

public final class GameActivity extends Activity implements SurfaceHolder.Callback, GameControls.Host {
    /**
     * Process-wide guard, so the library is loaded at most once even when the activity is
     * recreated. It is not synchronized, so callers are expected to be on one thread (here,
     * onCreate on the main thread).
     */
    private static boolean engineLoaded;
    /**
     * Lets the static callbacks onGameExit and onRendererFailed reach the live activity. Being
     * weak, it does not keep a destroyed activity in memory, so every reader must handle null.
     */
    private static WeakReference<GameActivity> current = new WeakReference<>(null);

    /**
     * Position-matched to the translation arguments of say: index 0 is the first translation after
     * English, so a say call must list its translations in exactly this order.
     */
    private static final String[] UI_LANGUAGES = {
        "ru", "de", "fr", "it", "es", "cs", "pl"
    };

    /**
     * Resolves the engine library inside the app's native library directory, marks it read-only,
     * logs a warning if it still reports writable, and then loads it by absolute path. The loaded
     * flag is set only after System.load returns, so a failed load throws out of here and a later
     * call tries again.
     */
    static void loadEngine(Context context) {
        if (engineLoaded)
            return;
        File engine = new File(context.getApplicationInfo().nativeLibraryDir, "libpainkiller.so");
        engine.setReadOnly();
        if (engine.canWrite())
            Log.w("painkiller", "engine still writable " + engine.getAbsolutePath());
        // Loading by absolute path rather than System.loadLibrary ties the load to the exact file
        // that was just made read-only and checked.
        System.load(engine.getAbsolutePath());
        engineLoaded = true;
    }

    /**
     * Content root: the surface at index 0, the controls at index 1, then the hidden editor and
     * the status panel. The FPS overlay is inserted at index 1, which puts it between the surface
     * and the controls.
     */
    private FrameLayout root;
    private FpsOverlay fpsOverlay;
    private String fpsOverlayMode;
    private GameControls controls;
    private GyroInput gyro;
    private PhysicalInput physical;
    /**
     * Volatile because the fix-pack worker thread and the main thread both touch activity state
     * around the start, and onNewIntent can replace this reference at any time. Null means no
     * launcher is attached, and every use checks for it.
     */
    private volatile Launch launch;
    /**
     * Full-screen message panel used for refusals and exits. startGame also reuses it as a
     * progress notice while fixes are prepared, and onResume treats its visibility as the sign
     * that a start attempt was refused.
     */
    private TextView status;
    private View settings;
    /**
     * displayApplied becomes true on the first pass of startGame and gates later display
     * re-application. started and ended bracket the engine's run. backConsumed and backToLauncher
     * hold the decision taken on the first down event of one system Back key press until its up
     * event.
     */
    private boolean displayApplied, started, ended, backConsumed, backToLauncher;
    /**
     * Same role as backConsumed, but for a physical Escape key: true when its down event was used
     * for something other than sending Escape to the engine.
     */
    private boolean escapeConsumed;
    /**
     * Refresh rate of the current display mode, refreshed by applyDisplay and sent to the engine
     * with port values and syncs. It stays at 60 until the first applyDisplay.
     */
    private float displayHz = 60;
    /**
     * Last surface size from surfaceChanged. startGame requires it to be landscape and at least 8
     * pixels on each side.
     */
    private int width, height;
    /**
     * Set once, when the engine status first reports a running frame. Touch-control offers,
     * launcher first-frame notices and the slower status poll all wait for it.
     */
    private boolean frameShown;
    private boolean resumed;
    private AlertDialog modal;
    private AlertDialog touchPrompt;
    /**
     * Makes sure the touch-controls prompt is shown only once per state of external controller
     * availability. It is reset whenever the availability or the saved preference changes.
     */
    private boolean touchPromptShown;
    /**
     * Last value of physical.externalControlsAvailable() seen by offerTouchControls, used to
     * notice when a controller is plugged in or removed.
     */
    private boolean externalControls;
    private TouchLayoutEditor layoutEditor;
    /**
     * Runs every 250 ms for as long as the controls view exists. Before the game starts it only
     * reschedules itself. After the start it pulls pending option changes from the engine and
     * applies them. It also retries a deferred bloom warning, which could not be shown earlier
     * because of a modal or a paused activity.
     */
    private final Runnable portPoll = new Runnable() {
        @Override
        public void run() {
            if (started) {
                String reply = nativePortPoll();
                if (reply != null)
                    applyPortReply(reply);
                showBloomWarning();
            }
            if (controls != null)
                controls.postDelayed(this, 250);
        }
    };

    /**
     * Re-applies refresh-rate settings when the default display changes, for example when the user
     * switches the screen's refresh rate. It waits until startGame has applied them once, and
     * changes to other displays are ignored.
     */
    private final DisplayManager.DisplayListener displays = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int id) {
        }

        @Override
        public void onDisplayChanged(int id) {
            if (displayApplied && getWindowManager().getDefaultDisplay().getDisplayId() == id)
                applyDisplay();
        }

        @Override
        public void onDisplayRemoved(int id) {
        }
    };

    /**
     * Watches the engine status. It polls every 100 ms until the first frame, then every 1000 ms,
     * and stops for good once the game has ended or an exit code arrives.
     */
    private final Runnable statusPoll = new Runnable() {
        @Override
        public void run() {
            if (!started || ended)
                return;
            // Integer.MAX_VALUE is treated as "running and rendering". Integer.MIN_VALUE and
            // Integer.MAX_VALUE - 1 are treated as "no result yet" and only reschedule the poll.
            int state = nativeStatus();
            if (state == Integer.MAX_VALUE) {
                // First-frame work runs exactly once: it notifies the launcher and, now that the
                // game is visible, may ask about on-screen controls.
                if (!frameShown) {
                    frameShown = true;
                    Log.i("painkiller", "first frame");
                    if (launch != null)
                        launch.firstFrame(root);
                    offerTouchControls();
                }
                // The results-panel hint fires only in a level with touch controls visible and the
                // activity resumed. hintOnce stores the key, so it shows at most once per install
                // even though this check runs every second.
                if (resumed && nativeInLevel() && prefs().getBoolean("touchVisible", true)) {
                    hintOnce("scoresHintSeen",
                            "Tap the upper-center HUD to show or hide the level results.",
                            "Коснитесь панели вверху по центру, чтобы показать или скрыть результаты уровня.",
                            "Tippe oben mittig auf das HUD, um die Level-Ergebnisse ein- oder auszublenden.",
                            "Touchez le haut du HUD, au milieu, pour afficher ou masquer les résultats du niveau.",
                            "Tocca la parte superiore centrale dell’HUD per mostrare o nascondere i risultati del livello.",
                            "Toca el centro de la parte superior del HUD para mostrar u ocultar los resultados del nivel.",
                            "Klepnutím doprostřed horní části HUDu zobrazíte nebo skryjete výsledky úrovně.",
                            "Dotknij górnej środkowej części HUD-u, aby pokazać lub ukryć wyniki poziomu.");
                }
            } else if (state != Integer.MIN_VALUE && state != Integer.MAX_VALUE - 1) {
                // Any other value is the exit code of the game thread.
                gameEnded(state);
                return;
            }
            if (controls != null)
                controls.postDelayed(this, frameShown ? 1000 : 100);
        }
    };

    /**
     * Single reusable start task, so that removeCallbacks(boot) can cancel a pending start before
     * it is posted again.
     */
    private final Runnable boot = new Runnable() {
        @Override
        public void run() {
            startGame();
        }
    };

    /**
     * fixesChecked makes the fix-pack check run once per activity. fixesFound records whether fix
     * files are bundled, and it is reported to the engine in port values.
     */
    private boolean fixesFound, fixesChecked;
    /**
     * Selection string recorded once the fix layer is ready. It stays empty when no layer was
     * produced, so portValues then reports both fix flags as 0.
     */
    private String fixesChoice = "";
    /**
     * Folder of prepared fix files exported to the engine as PK_MODS. Null means an empty PK_MODS.
     */
    private File fixesLayer;

    private EditText editor;
    /**
     * Last raw 64-bit value from nativeTextEditorTarget. Zero means no text field is active, and
     * any change reopens or closes the editor.
     */
    private long editorTarget;
    /**
     * editorShown mirrors a non-zero target. editorMute suppresses forwarding text changes to the
     * engine while the editor is cleared programmatically.
     */
    private boolean editorShown, editorMute;
    /**
     * Checks every 200 ms, for the life of the controls view, whether the engine opened or closed
     * a text field.
     */
    private final Runnable editorPoll = new Runnable() {
        @Override
        public void run() {
            pollEditor();
            if (controls != null)
                controls.postDelayed(this, 200);
        }
    };
    /**
     * Stored as Object so that the field's type does not reference OnBackInvokedCallback, a class
     * that exists only from API 33. Every use is behind an SDK check.
     */
    private Object backCallback;
    private AudioFocusRequest audioFocus;
    /**
     * Language chosen at launch and given to the engine through PORT_LANGUAGE and the language
     * loader script. It is fixed once the game has started.
     */
    private String launchLanguage = "en";
    /**
     * Language of this activity's own dialogs and messages. It starts as the launch language, and
     * the engine's options can later change it through a uiLanguage reply.
     */
    private String uiLanguage = "en";

    /**
     * Order matters here: the launcher and language come first, so the PORT_LANGUAGE environment
     * variable is set before the engine library loads. The static reference is set before
     * nativeExitCallback, so exit callbacks can find this activity.
     */
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        launch = attachLauncher();
        loadEngine(this);
        current = new WeakReference<>(this);
        nativeExitCallback();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // From API 33 Back arrives through the OnBackInvokedDispatcher rather than onBackPressed.
        // The callback is kept so that onDestroy can unregister it.
        if (Build.VERSION.SDK_INT >= 33) {
            OnBackInvokedCallback callback = this::back;
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
            backCallback = callback;
        }
        // Focus is requested once here and again on each resume. requestAudioFocus does nothing
        // while a request is already held.
        requestAudioFocus();
        // Short-edges cutout mode lets the game surface draw under a notch on the long sides in
        // landscape.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams layout = getWindow().getAttributes();
            layout.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(layout);
        }
        hideSystemUi();
        // Applies the one-time default UI scale before any settings are read.
        phoneInterface();

        SurfaceView surface = new SurfaceView(this);
        surface.getHolder().addCallback(this);
        // The surface must not take focus: key events are handled in dispatchKeyEvent, and the
        // hidden editor needs to be able to take focus for the soft keyboard.
        surface.setFocusable(false);
        controls = new GameControls(this);
        controls.setHost(this);
        controls.setBackAction(this::backFromEdge);
        gyro = new GyroInput(controls);
        // PhysicalInput gets the controls twice (as two of its collaborator roles) plus a host
        // adapter. That adapter lets it ask whether the game runs or any panel is open, open the
        // pause options, forward Escape, and report controller hot-plug so the touch prompt can be
        // offered again.
        physical = new PhysicalInput(this, controls, controls, new PhysicalInput.Host() {
            @Override
            public boolean running() {
                return GameActivity.this.running();
            }

            @Override
            public boolean pauseOptions() {
                return GameActivity.this.pauseOptions();
            }

            @Override
            public boolean panelOpen() {
                return modal != null || layoutEditor != null
                        || settings != null || controls.isEditing();
            }

            @Override
            public void escape(boolean down) {
                physicalEscape(down);
            }

            @Override
            public void devicesChanged() {
                offerTouchControls();
            }
        });
        // When the controls' input context changes, PhysicalInput is told first. Then gyro
        // activation is recomputed, because it depends on the touch context mode.
        controls.setContextListener(context -> {
            physical.contextChanged(context);
            updateGyro();
        });
        controls.setCaptureLost(physical::captureLost);
        PhysicalInput.hideSystemPointer(controls);

        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.BLACK);
        if (Build.VERSION.SDK_INT >= 29) {
            layout.setForceDarkAllowed(false);
            surface.setForceDarkAllowed(false);
        }
        // Both the surface and the controls fill the parent (-1 is MATCH_PARENT), so the controls
        // overlay the whole game image.
        layout.addView(surface, new FrameLayout.LayoutParams(-1, -1));
        layout.addView(controls, new FrameLayout.LayoutParams(-1, -1));
        attachEditor(layout);
        attachStatus(layout);
        root = layout;
        setContentView(layout);
        // The editor and port polls start at once but do nothing until started is set. The status
        // poll is posted only when the engine actually starts.
        controls.post(editorPoll);
        controls.post(portPoll);
    }

    /**
     * Attaches to the launcher, if one launched this activity, and derives the game language.
     * Before the start it resolves the language from the launcher's option (or "system" when there
     * is no launcher) and the system locale. After the start the earlier language is kept. The
     * environment variable is rewritten on every call.
     */
    private Launch attachLauncher() {
        Launch result = null;
        try {
            result = Launch.attach(this);
        } catch (RuntimeException error) {
            Log.w("painkiller", "launcher: " + error);
        }
        // Once the engine is running, its language is fixed, so a later intent must not change the
        // text the UI shows against it.
        if (!started) {
            Locale locale = Resources.getSystem().getConfiguration().getLocales().get(0);
            launchLanguage = GameLanguage.resolve(result == null ? "system" : result.option(GameLanguage.OPTION),
                    locale == null ? "" : locale.getLanguage());
            setUiLanguage(launchLanguage);
        }
        try {
            Os.setenv("PORT_LANGUAGE", launchLanguage, true);
        } catch (ErrnoException error) {
            Log.w("painkiller", "game language environment", error);
        }
        return result;
    }

    /**
     * Intents that arrive after the end are ignored. Before the start, the new intent fully
     * replaces the old one. During startup before the first frame, the intent is dropped so the
     * start in progress is not disturbed. After the first frame, the new launcher replaces the old
     * one only when it attaches, and it is told about the visible frame at once.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (ended)
            return;
        if (!started) {
            setIntent(intent);
            launch = attachLauncher();
            return;
        }
        if (!frameShown)
            return;
        setIntent(intent);
        Launch next = attachLauncher();
        if (next != null) {
            launch = next;
            launch.firstFrame(root);
        }
    }

    /**
     * Logs the engine's exit code and, when a launcher is attached to the current activity, tells
     * it the process is exiting. Nothing is shown on screen from here.
     */
    private static void onGameExit(int code) {
        GameActivity activity = current.get();
        Log.i("painkiller", "game exit " + code);
        if (activity != null && activity.launch != null)
            activity.launch.exiting(code, null);
    }

    /**
     * Returns the translation at the position of the current UI language in UI_LANGUAGES. English
     * is returned when the language is not listed, when fewer translations were passed, or when
     * that translation is null or empty. For example, with uiLanguage "fr" (index 2) the third
     * translation is returned.
     */
    String say(String en, String... translations) {
        for (int i = 0; i < UI_LANGUAGES.length && i < translations.length; i++) {
            if (UI_LANGUAGES[i].equals(uiLanguage)) {
                String text = translations[i];
                return text != null && !text.isEmpty() ? text : en;
            }
        }
        return en;
    }

    /**
     * Builds the full-screen message panel, hidden at first. Tapping it always leaves for the
     * launcher, which is why showStatus appends a tap hint to every message.
     */
    private void attachStatus(FrameLayout layout) {
        status = new TextView(this);
        status.setTextColor(0xfff8f1e3);
        status.setTextSize(16);
        status.setGravity(Gravity.CENTER);
        status.setBackgroundColor(0xe0101014);
        int pad = dp(24);
        status.setPadding(pad, pad, pad, pad);
        status.setOnClickListener(view -> toLauncher());
        status.setVisibility(View.GONE);
        layout.addView(status, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Shows a message over everything, including the controls. bringToFront keeps it on top even
     * after other views were added later.
     */
    private void showStatus(String text) {
        if (status == null)
            return;
        status.setText(text + "\n\n"
            + say("Tap to open the launcher.", "Нажмите, чтобы открыть лаунчер.",
                    "Tippe, um den Launcher zu öffnen.", "Touchez pour ouvrir le lanceur.",
                    "Tocca per aprire il launcher.", "Toca para abrir el lanzador.",
                    "Klepnutím otevřete launcher.", "Dotknij, aby otworzyć launcher."));
        status.setVisibility(View.VISIBLE);
        status.bringToFront();
    }

    /**
     * Supplies the renderer name for the FPS overlay, as the launcher passed it in the intent. It
     * may be null.
     */
    private String runningRenderer() {
        return getIntent().getStringExtra("renderer");
    }

    /**
     * Handles a renderer failure. It logs it, reports it to the launcher unless it was already
     * reported, reopens the launcher when one is attached, finishes the activity and kills the
     * process. After that the engine is not used again, and a new launch starts in a fresh
     * process.
     */
    private static void onRendererFailed(String reason, boolean deviceLost, boolean reported) {
        GameActivity activity = current.get();
        Log.e("painkiller", "renderer failure ("
                + (deviceLost ? "GPU device lost" : "did not start") + "): " + reason);
        if (activity == null)
            return;
        if (!reported && activity.launch != null)
            activity.launch.rendererFailed(reason, deviceLost);
        if (activity.launch != null)
            Launch.openLauncher(activity, activity.launch.distribution());
        activity.finish();
        Process.killProcess(Process.myPid());
    }

    /**
     * Common path for start attempts that cannot go ahead: the reason is logged, shown on the
     * status panel and, when present, given to the launcher. started stays false, so onResume may
     * retry.
     */
    private void refuse(String reason) {
        Log.w("painkiller", "start refused: " + reason);
        showStatus(reason);
        if (launch != null)
            launch.failed(reason);
    }

    /**
     * Handles the game thread's exit code. Code 0 is a normal exit: the launcher decides what
     * happens next, or the activity simply finishes. Other codes are explained in one of two ways:
     * a game-file problem, when it happened before the first frame, or a generic message with the
     * code and the log folder.
     */
    private void gameEnded(int code) {
        ended = true;
        if (fpsOverlay != null)
            fpsOverlay.stop();
        Log.i("painkiller", "game thread returned " + code);
        if (code == 0) {
            if (launch != null)
                launch.exited(0);
            else
                finish();
            return;
        }
        // nativeImageProblem is asked only when no frame was ever shown. Its reply is expected as
        // "kind<TAB>name", and the tab must not be the first character. For example,
        // "mismatch\tBin/x.dll" gives the title "Bin/x.dll" and the version-mismatch text, while
        // any other kind gives the missing-file text.
        String message = frameShown ? null : nativeImageProblem();
        int tab = message == null ? -1 : message.indexOf('\t');
        if (tab > 0) {
            String title = message.substring(tab + 1);
            String text;
            if (message.startsWith("mismatch")) {
                text = String.format(say(
                        "%s is not the file of Painkiller Black Edition 1.64 (GOG) this port is built for. Other versions of the game are not supported.",
                        "%s — не тот файл Painkiller Black Edition 1.64 (GOG), для которой собран порт. Другие версии игры не поддерживаются.",
                        "%s gehört nicht zu Painkiller Black Edition 1.64 (GOG). Der Port unterstützt nur diese Spielversion.",
                        "%s ne provient pas de Painkiller Black Edition 1.64 (GOG). Le port prend uniquement en charge cette version du jeu.",
                        "%s non appartiene a Painkiller Black Edition 1.64 (GOG). Il port supporta solo questa versione del gioco.",
                        "%s no pertenece a Painkiller Black Edition 1.64 (GOG). El port solo admite esta versión del juego.",
                        "Soubor %s nepatří k Painkiller Black Edition 1.64 (GOG). Port podporuje pouze tuto verzi hry.",
                        "Plik %s nie pochodzi z Painkiller Black Edition 1.64 (GOG). Port obsługuje tylko tę wersję gry."),
                        title);
            } else {
                text = String.format(say(
                        "The game files lack %s.",
                        "В файлах игры нет %s.",
                        "In den Spieldateien fehlt %s.",
                        "Il manque %s dans les fichiers du jeu.",
                        "Manca %s nei file di gioco.",
                        "Falta %s en los archivos del juego.",
                        "V souborech hry chybí %s.",
                        "W plikach gry brakuje %s."),
                        title);
            }
            showStatus(text);
            if (launch != null)
                launch.failed(text);
            return;
        }
        // For non-zero codes without a file problem, the launcher hears the code first, then the
        // panel stays up with the code and log path until the user taps it.
        if (launch != null)
            launch.exited(code);
        showStatus(String.format(Locale.ROOT,
                say(
                    "The game stopped: code %d. Log: %s/painkiller.log",
                    "Игра остановилась: код %d. Журнал: %s/painkiller.log",
                    "Das Spiel wurde beendet: Code %d. Protokoll: %s/painkiller.log",
                    "Le jeu s’est arrêté : code %d. Journal : %s/painkiller.log",
                    "Il gioco si è arrestato: codice %d. Log: %s/painkiller.log",
                    "El juego se ha detenido: código %d. Registro: %s/painkiller.log",
                    "Hra se zastavila: kód %d. Protokol: %s/painkiller.log",
                    "Gra została zatrzymana: kod %d. Dziennik: %s/painkiller.log"),
                code, userdataDir()));
    }

    /**
     * Opens the launcher when one is attached and finishes the activity. The process is killed
     * only after the game has ended. While the engine thread is still running, finish alone is
     * used.
     */
    private void toLauncher() {
        if (launch != null)
            Launch.openLauncher(this, launch.distribution());
        finish();
        if (ended)
            Process.killProcess(Process.myPid());
    }

    /**
     * Asks for confirmation before leaving a running game. With a launcher attached, the exit is
     * reported as a clean exit and the launcher takes it from there. Without one, the activity
     * goes to the launcher directly.
     */
    private void quitToLauncher() {
        new AlertDialog.Builder(this)
            .setMessage(say(
                    "Quit the game and open the launcher? Unsaved progress will be lost.",
                    "Выйти из игры в лаунчер? Несохранённый прогресс будет потерян.",
                    "Spiel beenden und Launcher öffnen? Ungespeicherter Fortschritt geht verloren.",
                    "Quitter le jeu et ouvrir le lanceur ? La progression non sauvegardée sera perdue.",
                    "Uscire dal gioco e aprire il launcher? I progressi non salvati andranno persi.",
                    "¿Salir del juego y abrir el lanzador? Se perderá el progreso sin guardar.",
                    "Ukončit hru a otevřít launcher? Neuložený postup se ztratí.",
                    "Zakończyć grę i otworzyć launcher? Niezapisane postępy przepadną."))
            .setPositiveButton(say("Quit", "Выйти", "Beenden", "Quitter", "Esci",
                    "Salir", "Ukončit", "Wyjdź"), (d, which) -> {
                Log.i("painkiller", "quit to launcher");
                if (launch != null)
                    launch.exited(0);
                else
                    toLauncher();
            })
            .setNegativeButton(say("Cancel", "Отмена", "Abbrechen", "Annuler", "Annulla",
                    "Cancelar", "Zrušit", "Anuluj"), null)
            .show();
    }

    /**
     * Losing focus releases held physical buttons, so no key stays pressed while a dialog or
     * another window is in front. Regaining focus hides the system bars again, and the gyro state
     * is recomputed either way because it requires focus.
     */
    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        if (!focus && physical != null)
            physical.release();
        if (focus)
            hideSystemUi();
        updateGyro();
    }

    /**
     * Uses the legacy immersive-sticky flags on every version, and from API 30 also the
     * WindowInsetsController. With BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars pulled in by a
     * swipe hide again by themselves.
     */
    @SuppressWarnings("deprecation")
    private void hideSystemUi() {
        View decor = getWindow().getDecorView();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            if (decor.getWindowInsetsController() != null) {
                decor.getWindowInsetsController().setSystemBarsBehavior(
                        android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                decor.getWindowInsetsController().hide(android.view.WindowInsets.Type.statusBars()
                        | android.view.WindowInsets.Type.navigationBars());
            }
        }
    }

    /**
     * Runs once per install, guarded by uiDefaultApplied. If no UI scale was saved yet,
     * phone-sized screens get 150 percent. The size is judged from the physical diagonal when the
     * reported dpi looks real (above 50 on both axes), otherwise from the smallest width being
     * under 600 dp.
     */
    private void phoneInterface() {
        SharedPreferences p = prefs();
        if (p.getBoolean("uiDefaultApplied", false))
            return;
        SharedPreferences.Editor edit = p.edit().putBoolean("uiDefaultApplied", true);
        if (!p.contains("uiPercent")) {
            DisplayMetrics m = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(m);
            boolean physical = m.xdpi > 50 && m.ydpi > 50;
            // Example: 2400x1080 pixels at 400 dpi gives hypot(6.0, 2.7), about 6.6 inches, which
            // is under 7, so uiPercent becomes 150.
            double inches = physical ? Math.hypot(m.widthPixels / m.xdpi, m.heightPixels / m.ydpi) : 0;
            boolean small = physical ? inches < 7 : getResources().getConfiguration().smallestScreenWidthDp < 600;
            if (small)
                edit.putInt("uiPercent", 150);
        }
        // commit is synchronous, so the value is on disk before any later read in this same
        // onCreate.
        edit.commit();
    }

    /**
     * Single private preference store named "port", shared by this activity and everything it
     * reads or writes for settings, hints and one-time markers.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences("port", MODE_PRIVATE);
    }

    /**
     * The engine gets the surface as soon as it exists. A start is only scheduled from
     * surfaceChanged, once the size is known.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        nativeSurface(holder.getSurface());
    }

    /**
     * Every size change re-sends the surface and restarts a 200 ms countdown to startGame. A burst
     * of changes, such as during rotation into landscape, therefore leads to one start attempt
     * with the final size.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.width = width;
        this.height = height;
        nativeSurface(holder.getSurface());
        controls.removeCallbacks(boot);
        controls.postDelayed(boot, 200);
    }

    /**
     * The pending start is cancelled and the engine is told there is no surface, so it stops
     * drawing into a destroyed one.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        controls.removeCallbacks(boot);
        nativeSurface(null);
    }

    /**
     * Resuming un-pauses the engine and re-registers the display listener. The FPS overlay is
     * rebuilt only when the launcher's fps_counter option changed since the last resume; otherwise
     * the existing one is restarted.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        DisplayManager manager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        if (manager != null)
            manager.registerDisplayListener(displays, null);
        // Refresh rates may have changed while the activity was in the background, but they are
        // applied only after startGame's first pass has done it once.
        if (displayApplied)
            applyDisplay();
        requestAudioFocus();
        nativePause(false);
        if (!ended) {
            String mode = Launch.option(this, "fps_counter");
            if (!Objects.equals(mode, fpsOverlayMode)) {
                if (fpsOverlay != null) {
                    root.removeView(fpsOverlay);
                }
                fpsOverlayMode = mode;
                fpsOverlay = FpsOverlay.create(this, mode, GameActivity::nativeFrameTimes,
                        this::runningRenderer, () -> 0.0, null);
                if (fpsOverlay != null) {
                    // Index 1 places the overlay above the game surface but below the touch
                    // controls and the panels.
                    root.addView(fpsOverlay, 1, new FrameLayout.LayoutParams(-1, -1));
                }
            }
            if (fpsOverlay != null) {
                fpsOverlay.start();
            }
        }
        hideSystemUi();
        updateGyro();
        offerTouchControls();
        // When a start was refused, the status panel is visible and started is false. Coming back,
        // for instance after granting storage access in the launcher, schedules a new attempt.
        if (!started && !ended && controls != null && status != null
                && status.getVisibility() == View.VISIBLE) {
            controls.removeCallbacks(boot);
            controls.postDelayed(boot, 200);
        }
    }

    /**
     * Mirror of onResume: the display listener is removed, the gyro turns off because resumed is
     * now false, held touch and physical input is released so nothing stays pressed, the engine is
     * paused and audio focus is given up.
     */
    @Override
    protected void onPause() {
        Log.i("painkiller", "pause");
        resumed = false;
        DisplayManager manager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        if (manager != null)
            manager.unregisterDisplayListener(displays);
        updateGyro();
        if (fpsOverlay != null) {
            fpsOverlay.stop();
        }
        if (controls != null)
            controls.release();
        if (physical != null)
            physical.release();
        nativePause(true);
        abandonAudioFocus();
        super.onPause();
    }

    @Override
    protected void onUserLeaveHint() {
        Log.i("painkiller", "user leave");
        super.onUserLeaveHint();
    }

    /**
     * The static reference is cleared only if it still points at this instance. A newer activity
     * may already have replaced it.
     */
    @Override
    protected void onDestroy() {
        if (current.get() == this)
            current = new WeakReference<>(null);
        if (physical != null)
            physical.destroy();
        abandonAudioFocus();
        if (backCallback != null && Build.VERSION.SDK_INT >= 33)
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback((OnBackInvokedCallback) backCallback);
        super.onDestroy();
    }

    /**
     * Gyro aiming is active only while resumed, running, focused, with no modal or layout editor,
     * and while the low two bits of the engine's touch context equal GameControls.MODE_WORLD. The
     * saved mode is clamped to 0..4 and the sensitivity to 10..300 percent.
     */
    private void updateGyro() {
        if (gyro == null)
            return;
        SharedPreferences p = prefs();
        boolean active = resumed && running() && hasWindowFocus() && modal == null && layoutEditor == null
                && (nativeTouchContext() & 3L) == GameControls.MODE_WORLD;
        gyro.update(active, clamp(p.getInt("gyroMode", 0), 0, 4),
                clamp(p.getInt("gyroPct", 100), 10, 300));
    }

    /**
     * Shows a long toast once per preference key. The key is stored before the toast, so each hint
     * appears at most once even if a later step fails.
     */
    void hintOnce(String key, String en, String... translations) {
        if (prefs().getBoolean(key, false))
            return;
        prefs().edit().putBoolean(key, true).apply();
        Toast.makeText(this, say(en, translations), Toast.LENGTH_LONG).show();
    }

    /**
     * Set when the engine reports that bloom was enabled. The warning is deferred until the
     * activity is resumed, not ended and free of modals.
     */
    private boolean bloomWarningPending;

    /**
     * The pending flag is cleared before the "seen" check. A second bloom report after the first
     * warning therefore shows nothing.
     */
    private void showBloomWarning() {
        if (!bloomWarningPending || !resumed || ended || modal != null)
            return;
        bloomWarningPending = false;
        if (prefs().getBoolean("bloomWarningSeen", false))
            return;
        prefs().edit().putBoolean("bloomWarningSeen", true).apply();
        showModal(new AlertDialog.Builder(this)
                .setTitle(say("Bloom", "Ореол", "Bloom", "Halo lumineux", "Bloom",
                        "Resplandor", "Zář", "Poświata"))
                .setMessage(say(
                        "Enabling Bloom causes graphical artifacts.",
                        "Включение настройки «Ореол» приводит к графическим артефактам.",
                        "Aktivierter Bloom verursacht Grafikfehler.",
                        "L’effet de halo provoque des défauts d’affichage.",
                        "L’attivazione del Bloom causa artefatti grafici.",
                        "Activar el resplandor causa defectos gráficos.",
                        "Zapnutí záře způsobuje chyby v obrazu.",
                        "Włączenie poświaty powoduje błędy graficzne."))
                .setPositiveButton(say("OK", "Понятно", "OK", "OK", "OK",
                        "Aceptar", "OK", "OK"), null));
    }

    /**
     * Offers to hide on-screen controls when a gamepad or keyboard and mouse is available, or to
     * show them when none is. It runs only after the first frame while resumed, and asks once per
     * availability state.
     */
    private void offerTouchControls() {
        if (physical == null || !resumed || !frameShown || ended)
            return;
        boolean available = physical.externalControlsAvailable();
        // When a controller is connected or removed, the old prompt is stale. It is dismissed, and
        // the new state may be offered again.
        if (available != externalControls) {
            externalControls = available;
            touchPromptShown = false;
            if (touchPrompt != null)
                touchPrompt.dismiss();
        }
        // No prompt is needed when the saved visibility already fits, that is visible without
        // controllers or hidden with them. The shown flag is reset so that a later mismatch can
        // prompt again.
        if (prefs().getBoolean("touchVisible", true) != available) {
            touchPromptShown = false;
            return;
        }
        // Never stacks over another modal, the layout editor or an open text field. showModal's
        // dismiss listener posts this method again, so the offer is retried when those close.
        if (touchPromptShown || modal != null || layoutEditor != null || editorShown)
            return;
        touchPromptShown = true;
        touchPrompt = showModal(new AlertDialog.Builder(this)
                .setTitle(say("Touch controls", "Сенсорное управление",
                        "Touch-Steuerung", "Commandes tactiles", "Comandi touch",
                        "Controles táctiles", "Dotykové ovládání", "Sterowanie dotykowe"))
                .setMessage(available
                        ? say("A gamepad or a keyboard and mouse is connected. Hide the on-screen controls?",
                                "Подключён геймпад или клавиатура с мышью. Скрыть экранные кнопки?",
                                "Ein Gamepad oder Tastatur und Maus sind verbunden. Bildschirmsteuerung ausblenden?",
                                "Une manette ou un clavier et une souris sont connectés. Masquer les commandes à l’écran ?",
                                "È connesso un gamepad oppure una tastiera con mouse. Nascondere i comandi su schermo?",
                                "Hay un mando o un teclado y ratón conectados. ¿Ocultar los controles en pantalla?",
                                "Je připojen gamepad nebo klávesnice a myš. Skrýt ovládání na obrazovce?",
                                "Podłączono pad lub klawiaturę i mysz. Ukryć sterowanie ekranowe?")
                        : say("No gamepad or keyboard and mouse is connected. Show the on-screen controls?",
                                "Геймпад и комплект из клавиатуры и мыши не обнаружены. Показать экранные кнопки?",
                                "Kein Gamepad und keine Tastatur mit Maus verbunden. Bildschirmsteuerung anzeigen?",
                                "Aucune manette ni aucun ensemble clavier-souris connecté. Afficher les commandes à l’écran ?",
                                "Non è connesso un gamepad né una tastiera con mouse. Mostrare i comandi su schermo?",
                                "No hay un mando ni un teclado con ratón conectados. ¿Mostrar los controles en pantalla?",
                                "Není připojen gamepad ani klávesnice s myší. Zobrazit ovládání na obrazovce?",
                                "Nie podłączono pada ani klawiatury z myszą. Pokazać sterowanie ekranowe?"))
                .setNegativeButton(say("Keep as is", "Оставить", "Beibehalten",
                        "Garder tel quel", "Lascia com’è", "Dejar igual", "Ponechat", "Bez zmian"), null)
                .setPositiveButton(available
                        ? say("Hide", "Скрыть", "Ausblenden", "Masquer", "Nascondi",
                                "Ocultar", "Skrýt", "Ukryj")
                        : say("Show", "Показать", "Anzeigen", "Afficher", "Mostra",
                                "Mostrar", "Zobrazit", "Pokaż"),
                (dialog, which) -> {
                    // Availability is checked again at click time. If a controller was connected
                    // or removed while the dialog was open, the choice no longer fits and is
                    // ignored.
                    if (available != physical.externalControlsAvailable()) {
                        return;
                    }
                    prefs().edit().putBoolean("touchVisible", !available).apply();
                    controls.reloadSettings();
                    nativePortSync(!available, displayHz);
                }));
    }

    /**
     * Every dialog goes through here so that input and the game stay consistent. While it is up,
     * held input is released, the gyro turns off and the engine is paused. Only the newest dialog
     * is tracked in modal.
     */
    private AlertDialog showModal(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        modal = dialog;
        controls.release();
        physical.release();
        updateGyro();
        nativePause(true);
        // Dismissing a dialog that has since been replaced in modal only clears its touchPrompt
        // link. Only the current modal may un-pause the engine, and only if the activity is
        // resumed.
        dialog.setOnDismissListener(gone -> {
            if (touchPrompt == dialog)
                touchPrompt = null;
            if (modal != dialog)
                return;
            modal = null;
            if (resumed)
                nativePause(false);
            hideSystemUi();
            updateGyro();
            // Posted rather than called, so the next possible prompt opens after this dismissal
            // has finished.
            controls.post(this::offerTouchControls);
        });
        dialog.show();
        return dialog;
    }

    /**
     * Pause menu for physical input. It returns false, so the caller handles Escape itself, unless
     * the game runs in a level with cheats enabled. If a modal is already open, it returns true
     * without opening another.
     */
    @Override
    public boolean pauseOptions() {
        if (!running() || !nativeInLevel() || !prefs().getBoolean("cheats", false))
            return false;
        if (modal != null)
            return true;
        String controlSettings = say("Control settings", "Настройки управления",
                "Steuerungseinstellungen", "Réglages des commandes", "Impostazioni comandi",
                "Ajustes de control", "Nastavení ovládání", "Ustawienia sterowania");
        String cheats = say("Cheats", "Читы", "Cheats", "Triche", "Trucchi", "Trucos",
                "Cheaty", "Kody");
        String menu = say("Game menu", "Меню игры", "Spielmenü", "Menu du jeu", "Menu di gioco",
                "Menú del juego", "Herní nabídka", "Menu gry");
        showModal(new AlertDialog.Builder(this)
                .setTitle(say("Pause", "Пауза", "Pause", "Pause", "Pausa", "Pausa", "Pauza", "Pauza"))
                .setItems(new String[] {controlSettings, cheats, menu}, (dialog, which) -> controls.post(() -> {
                    if (which == 0) {
                        nativeControlOptions();
                        back();
                    } else if (which == 1) {
                        showCheats();
                    } else {
                        back();
                    }
                }))
                .setNegativeButton(say("Resume", "Продолжить", "Fortsetzen", "Reprendre",
                        "Riprendi", "Continuar", "Pokračovat", "Wznów"), null));
        return true;
    }

    /**
     * The list position passed to nativeCheat is the index in this array, so the order of titles
     * must match the engine's cheat indices. A false result shows the toast explaining where
     * cheats are allowed.
     */
    private void showCheats() {
        String[] titles = new String[] {
            say("Full ammo", "Полный боезапас", "Volle Munition", "Munitions au maximum",
                    "Munizioni al massimo", "Munición al máximo", "Plná munice", "Pełna amunicja"),
            say("All weapons", "Всё оружие", "Alle Waffen", "Toutes les armes",
                    "Tutte le armi", "Todas las armas", "Všechny zbraně", "Wszystkie bronie"),
            say("Restore health and armour", "Восстановить здоровье и броню",
                    "Gesundheit und Rüstung auffüllen", "Rétablir la santé et l’armure",
                    "Ripristina salute e armatura", "Restaurar salud y armadura",
                    "Doplnit zdraví a zbroj", "Przywróć zdrowie i pancerz"),
            say("Health, armour and ammo", "Здоровье, броня и боезапас",
                    "Gesundheit, Rüstung und Munition", "Santé, armure et munitions",
                    "Salute, armatura e munizioni", "Salud, armadura y munición",
                    "Zdraví, zbroj a munice", "Zdrowie, pancerz i amunicja"),
            say("Invulnerability", "Неуязвимость", "Unverwundbarkeit", "Invulnérabilité",
                    "Invulnerabilità", "Invulnerabilidad", "Nezranitelnost", "Nietykalność"),
            say("Always gib enemies", "Разрывать врагов на части",
                    "Gegner immer zerfetzen", "Déchiqueter tous les ennemis",
                    "Fai sempre a pezzi i nemici", "Despedazar siempre a los enemigos",
                    "Vždy roztrhat nepřátele", "Zawsze rozrywaj wrogów"),
            say("Weaken enemies", "Ослабить врагов", "Gegner schwächen", "Affaiblir les ennemis",
                    "Indebolisci i nemici", "Debilitar a los enemigos", "Oslabit nepřátele",
                    "Osłab wrogów"),
            say("99,999 gold", "99 999 золота", "99.999 Gold", "99 999 pièces d’or",
                    "99.999 oro", "99 999 de oro", "99 999 zlata", "99 999 złota"),
            say("Haste", "Ускорение", "Eile", "Vitesse accrue", "Velocità aumentata",
                    "Velocidad aumentada", "Zrychlení", "Przyspieszenie"),
            say("Demon morph", "Превращение в демона", "Dämonenverwandlung",
                    "Transformation en démon", "Trasformazione in demone",
                    "Transformación en demonio", "Proměna v démona", "Przemiana w demona"),
            say("Weapon modifier", "Модификатор оружия", "Waffenmodifikator",
                    "Modificateur d’armes", "Modificatore armi", "Modificador de armas",
                    "Modifikátor zbraní", "Modyfikator broni"),
            say("Keep bodies", "Сохранять тела", "Leichen behalten", "Garder les corps",
                    "Mantieni i cadaveri", "Conservar los cadáveres", "Ponechat těla",
                    "Zachowaj ciała"),
            say("Keep decals", "Сохранять следы попаданий",
                    "Trefferspuren behalten", "Garder les traces d’impact",
                    "Mantieni i segni dei colpi", "Conservar las marcas de impacto",
                    "Ponechat stopy zásahů", "Zachowaj ślady trafień")
        };
        showModal(new AlertDialog.Builder(this)
                .setTitle(say("Cheats", "Читы", "Cheats", "Triche", "Trucchi", "Trucos",
                        "Cheaty", "Kody"))
                .setItems(titles, (dialog, which) -> {
                    if (!nativeCheat(which)) {
                        Toast.makeText(this, say(
                                "Cheats are available on the first two difficulties in single-player.",
                                "Читы доступны на первых двух сложностях одиночной игры.",
                                "Cheats sind im Einzelspieler auf den ersten beiden Schwierigkeitsgraden verfügbar.",
                                "Les codes de triche sont disponibles en solo dans les deux premières difficultés.",
                                "I trucchi sono disponibili nei primi due livelli di difficoltà in giocatore singolo.",
                                "Los trucos están disponibles en las dos primeras dificultades de un jugador.",
                                "Cheaty jsou dostupné ve hře pro jednoho hráče na prvních dvou obtížnostech.",
                                "Kody działają w grze jednoosobowej na dwóch najniższych poziomach trudności."),
                                Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton(say("Close", "Закрыть", "Schließen", "Fermer", "Chiudi",
                        "Cerrar", "Zavřít", "Zamknij"), null));
    }

    /**
     * A system Back key tracked by dispatchKeyEvent leaves backDownTime non-negative. That press
     * is then already handled there and is not handled a second time here.
     */
    @Override
    public void onBackPressed() {
        Log.i("painkiller", "back pressed");
        if (backDownTime >= 0)
            return;
        back();
    }

    /**
     * Down time of the system Back key press being handled, or -1 when none is in progress. It
     * identifies one press across its key repeats and its up event.
     */
    private long backDownTime = -1;
    /**
     * Uptime of the last Back key press, used to ignore an edge-swipe Back that the same key press
     * may produce right after it.
     */
    private long backKeyUptime = -1;

    /**
     * Back from the controls' edge gesture is ignored within 500 ms of a Back key press. For
     * example, a key at 10,000 ms and an edge Back at 10,300 ms give a 300 ms gap, which is under
     * 500, so the edge Back does nothing.
     */
    private void backFromEdge() {
        long now = SystemClock.uptimeMillis();
        if (backKeyUptime >= 0 && now - backKeyUptime < 500)
            return;
        Log.i("painkiller", "back edge");
        back();
    }

    private boolean running() {
        return started && !ended;
    }

    /**
     * Single Back decision shared by the system Back and the edge gesture. 1 closes the settings
     * panel, 2 lets the control editor handle Back, 3 sends a full Escape press and release to the
     * engine, and any other value leaves for the launcher.
     */
    private void back() {
        int action = nativeBackAction(settings != null, controls != null && controls.isEditing(), running());
        if (action == 1) {
            dismissSettings();
            Log.i("painkiller", "back closed settings");
        } else if (action == 2) {
            controls.handleBack();
            Log.i("painkiller", "back closed editor");
        } else if (action == 3) {
            Log.i("painkiller", "back escape");
            nativeKey(PhysicalInput.ESCAPE, true);
            nativeKey(PhysicalInput.ESCAPE, false);
        } else {
            Log.i("painkiller", "back before start: launcher");
            toLauncher();
        }
    }

    /**
     * Escape from a physical keyboard or controller. The action is decided on the down event. The
     * up event sends the Escape release only if the down event sent the press, so the engine never
     * gets an unmatched release.
     */
    private void physicalEscape(boolean down) {
        if (down) {
            int action = nativeBackAction(settings != null, controls != null && controls.isEditing(),
                    running());
            escapeConsumed = action != 3;
            if (action == 1) {
                dismissSettings();
            } else if (action == 2 && controls != null) {
                controls.handleBack();
            } else if (action == 3) {
                nativeKey(PhysicalInput.ESCAPE, true);
            }
        } else {
            // escapeConsumed is reset after each up event, so every press decides again.
            if (!escapeConsumed && running())
                nativeKey(PhysicalInput.ESCAPE, false);
            escapeConsumed = false;
        }
    }

    /**
     * The hidden editor counts as typing only while a field is open and it holds focus.
     * PhysicalInput then leaves keys to the text field.
     */
    private boolean editorTyping() {
        return editorShown && editor != null && editor.hasFocus();
    }

    /**
     * Mouse events go to PhysicalInput first and stop there if it used them. A finger down on the
     * touchscreen hides the engine's menu cursor. While a text field is open, each touch-up asks
     * for the keyboard again 100 ms later, since a tap on the game can make it disappear.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (physical != null && PhysicalInput.isMouse(event)
                && physical.mouse(event))
            return true;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN)) {
            // A touch hides the menu cursor.
            nativeMenuCursor(false);
        }
        if (editorShown && event.getActionMasked() == MotionEvent.ACTION_UP)
            editor.postDelayed(this::showEditorKeyboard, 100);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (physical != null) {
            if (PhysicalInput.isPadMotion(event) && physical.padMotion(event))
                return true;
            if (PhysicalInput.isMouse(event) && physical.mouse(event))
                return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    /**
     * All keys, and Back when it comes from a gamepad or mouse, go to PhysicalInput, and unhandled
     * ones fall back to the framework. A system Back is treated as one press keyed by its down
     * time: the first down event decides the action, repeats only resend Escape down, and the
     * matching up event finishes it.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        if (key != KeyEvent.KEYCODE_BACK || PhysicalInput.fromGamepad(event)
                || (event.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) {
            if (physical == null || !physical.key(event, editorTyping())) {
                return super.dispatchKeyEvent(event);
            }
            return true;
        }
        int action = event.getAction();
        if (action == KeyEvent.ACTION_DOWN) {
            // Key repeats share the original down time, so this branch runs once per press.
            // backKeyUptime is taken here so that backFromEdge can ignore an edge Back that
            // follows within 500 ms.
            if (backDownTime != event.getDownTime()) {
                backDownTime = event.getDownTime();
                backKeyUptime = SystemClock.uptimeMillis();
                Log.i("painkiller", "back key");
                int backAction = nativeBackAction(settings != null, controls != null && controls.isEditing(),
                        running());
                // Only action 3 passes the key on to the engine as Escape. Action 0, meaning the
                // game is not running, leaves for the launcher on key-up. A canceled press or a
                // long hold that does nothing must not do so on key-down.
                backConsumed = backAction != 3;
                backToLauncher = backAction == 0;
                if (backAction == 1) {
                    dismissSettings();
                } else if (backAction == 2 && controls != null) {
                    controls.handleBack();
                }
            }
            // Escape down is sent on the first down event and on every repeat, as long as the
            // press was not used by a panel and the game still runs.
            if (!backConsumed && running())
                nativeKey(PhysicalInput.ESCAPE, true);
            return true;
        }
        if (action == KeyEvent.ACTION_UP && backDownTime == event.getDownTime()) {
            if (!backConsumed && running())
                nativeKey(PhysicalInput.ESCAPE, false);
            // A canceled up event, for example when the system took over the gesture, does not
            // leave for the launcher. The press state is cleared either way, so the next Back
            // starts fresh.
            boolean toLauncher = backToLauncher && !event.isCanceled();
            backDownTime = -1;
            backConsumed = false;
            backToLauncher = false;
            if (toLauncher) {
                Log.i("painkiller", "back key before start: launcher");
                toLauncher();
            }
            return true;
        }
        // Any other Back event, such as an up event from a press that began before tracking, is
        // swallowed so the framework does not finish the activity.
        return true;
    }

    /**
     * Focus changes are accepted without action. The engine's audio is paused and resumed with the
     * activity instead.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = state -> {
    };

    /**
     * A request is made only when none is held, so onCreate and onResume together never hold two
     * requests. The result is only logged; failing to get focus does not block the game.
     */
    private void requestAudioFocus() {
        AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (manager == null || audioFocus != null)
            return;
        AudioAttributes attributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build();
        audioFocus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(attributes)
            .setOnAudioFocusChangeListener(audioFocusListener)
            .build();
        Log.i("painkiller", "audio focus " + manager.requestAudioFocus(audioFocus));
    }

    /**
     * Gives up the held request, if any, and clears it so that the next requestAudioFocus builds a
     * new one.
     */
    private void abandonAudioFocus() {
        if (audioFocus == null)
            return;
        AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (manager != null)
            manager.abandonAudioFocusRequest(audioFocus);
        audioFocus = null;
    }

    /**
     * Start pipeline, entered from the boot runnable and again from the fix-pack worker. Each pass
     * either returns to wait (surface not ready, display first pass, fix preparation) or refuses
     * with a message. Only a fully successful pass sets started and begins status polling.
     * Reaching nativeStart requires storage access, a complete game folder or a mount variable, a
     * log folder and a language loader.
     */
    private void startGame() {
        if (started || ended)
            return;
        // Only a landscape surface of at least 8x8 is used. For example, a 1080x2400 portrait
        // surface is ignored until surfaceChanged reports 2400x1080, and nothing is shown
        // meanwhile.
        if (width < 8 || height < 8 || width < height)
            return;
        File game = gameFolder();
        if (!storageGranted()) {
            refuse(String.format(say(
                    "Painkiller needs access to all files to read %s. Allow it in the launcher.",
                    "Painkiller нужен доступ ко всем файлам, чтобы читать %s. Разрешите его в лаунчере.",
                    "Painkiller braucht Zugriff auf alle Dateien, um %s zu lesen. Erlaube den Zugriff im Launcher.",
                    "Painkiller doit accéder à tous les fichiers pour lire %s. Autorisez-le dans le lanceur.",
                    "Painkiller richiede l’accesso a tutti i file per leggere %s. Concedilo nel launcher.",
                    "Painkiller necesita acceso a todos los archivos para leer %s. Concédelo en el lanzador.",
                    "Painkiller potřebuje přístup ke všem souborům, aby mohl číst %s. Povolte jej v launcheru.",
                    "Painkiller potrzebuje dostępu do wszystkich plików, aby odczytać %s. Zezwól w launcherze."),
                    game));
            return;
        }
        // A non-empty PORT_MOUNT_GAME environment variable skips the file check against the game
        // folder entirely.
        String mount = Os.getenv("PORT_MOUNT_GAME");
        if ((mount == null || mount.isEmpty())
                && !missingFiles(game).isEmpty()) {
            refuse(String.format(say(
                    "Painkiller files not found in %s. Choose the game folder in the launcher.",
                    "Файлы Painkiller не найдены в %s. Выберите папку игры в лаунчере.",
                    "Keine Painkiller-Dateien in %s gefunden. Wähle den Spielordner im Launcher.",
                    "Fichiers de Painkiller introuvables dans %s. Choisissez le dossier du jeu dans le lanceur.",
                    "File di Painkiller non trovati in %s. Scegli la cartella del gioco nel launcher.",
                    "No se han encontrado los archivos de Painkiller en %s. Elige la carpeta del juego en el lanzador.",
                    "Soubory Painkilleru nebyly v %s nalezeny. Vyberte složku hry v launcheru.",
                    "Nie znaleziono plików Painkillera w %s. Wybierz folder gry w launcherze."), game));
            return;
        }
        // On the first pass the refresh-rate setup is applied, and the start resumes 50 ms later
        // on a new boot run. A display mode change caused by applyDisplay can also reschedule boot
        // through surfaceChanged.
        if (!displayApplied) {
            displayApplied = true;
            applyDisplay();
            controls.postDelayed(boot, 50);
            return;
        }
        File log = new File(userdataDir());
        // The second isDirectory check accepts the case where mkdirs fails because the folder
        // appeared meanwhile, for example created by another process at the same moment.
        if (!log.isDirectory() && !log.mkdirs() && !log.isDirectory()) {
            refuse(String.format(say(
                    "Could not create the Painkiller save and log folder: %s.",
                    "Не удалось создать папку сохранений и журнала Painkiller: %s.",
                    "Ordner für Painkiller-Spielstände und -Protokolle konnte nicht erstellt werden: %s.",
                    "Impossible de créer le dossier des sauvegardes et journaux de Painkiller : %s.",
                    "Impossibile creare la cartella di salvataggi e log di Painkiller: %s.",
                    "No se ha podido crear la carpeta de partidas y registros de Painkiller: %s.",
                    "Složku pro uložené pozice a protokoly Painkilleru se nepodařilo vytvořit: %s.",
                    "Nie udało się utworzyć folderu zapisów i dzienników Painkillera: %s."), log));
            return;
        }

        // The fix check runs once per activity. When fixes are bundled and at least one is chosen,
        // they are prepared on a worker thread and this pass returns. The worker then re-enters
        // startGame on the main thread, and that pass skips this block.
        if (!fixesChecked) {
            fixesChecked = true;
            boolean essential = launcherFlag("fixes", true);
            boolean gameplay = launcherFlag("fixes_gameplay", false);
            fixesFound = FixPack.present(this);
            Log.i("painkiller", "fix compilation: " + FixPack.choice(essential, gameplay)
                    + " carried=" + fixesFound);
            if (fixesFound && (essential || gameplay)) {
                if (status != null) {
                    status.setText(say(
                            "Preparing Randomguy7's Fix Compilation...",
                            "Подготовка Fix Compilation от Randomguy7...",
                            "Fix Compilation von Randomguy7 wird vorbereitet...",
                            "Préparation de la Fix Compilation de Randomguy7...",
                            "Preparazione di Fix Compilation di Randomguy7...",
                            "Preparando Fix Compilation de Randomguy7...",
                            "Příprava Fix Compilation od Randomguy7...",
                            "Przygotowywanie Fix Compilation od Randomguy7..."));
                    status.setVisibility(View.VISIBLE);
                    status.bringToFront();
                }
                // A failed preparation is logged and treated as "no fix layer": the game still
                // starts, with an empty PK_MODS and empty fix flags.
                new Thread(() -> {
                    File result;
                    try {
                        result = FixPack.prepare(this, essential, gameplay);
                    } catch (IOException | RuntimeException error) {
                        Log.w("painkiller", "fix compilation: " + error);
                        result = null;
                    }
                    final File ready = result;
                    // Results are applied on the main thread, and the fields are assigned before
                    // the second startGame pass reads them.
                    runOnUiThread(() -> {
                        fixesLayer = ready;
                        fixesChoice = ready == null ? "" : FixPack.choice(essential, gameplay);
                        Log.i("painkiller", "fix compilation layer " + ready);
                        if (status != null) {
                            status.setVisibility(View.GONE);
                        }
                        startGame();
                    });
                }, "FixPack").start();
                return;
            }
        }
        try {
            // Set before nativeStart so the engine sees it at start-up. An empty value means no
            // fix layer.
            Os.setenv("PK_MODS", fixesLayer == null ? "" : fixesLayer.getAbsolutePath(), true);
        } catch (ErrnoException error) {
            Log.w("painkiller", "PK_MODS: " + error);
        }
        try {
            // The loader script must exist before the engine starts. If it cannot be written, the
            // start is refused, not run without the chosen language.
            writeLanguageLoader(log);
        } catch (IOException error) {
            Log.w("painkiller", "cannot prepare language loader", error);
            refuse(say(
                    "Could not prepare the game language in the save folder.",
                    "Не удалось подготовить язык игры в папке сохранений.",
                    "Spielsprache konnte im Speicherordner nicht vorbereitet werden.",
                    "Impossible de préparer la langue du jeu dans le dossier des sauvegardes.",
                    "Impossibile predisporre la lingua del gioco nella cartella dei salvataggi.",
                    "No se ha podido preparar el idioma del juego en la carpeta de partidas.",
                    "Jazyk hry se nepodařilo připravit ve složce uložených pozic.",
                    "Nie udało się przygotować języka gry w folderze zapisów."));
            return;
        }
        // Passes the reason of the previous process exit to the engine before it starts.
        reportPreviousExit();

        SharedPreferences p = prefs();
        int renderScale = clamp(p.getInt("renderScale", 100), 25, 100);
        int uiPercent = clamp(p.getInt("uiPercent", 100), 100, 150);
        // Logical render size comes from the surface size and the UI scale. The same clamped
        // values are also sent in port values, so both views agree.
        int[] logical = PortDisplay.logical(width, height, uiPercent);
        if (launch != null)
            launch.starting();
        Log.i("painkiller", "start game=" + game + " renderer=" + (launch == null ? null : launch.renderer()));
        // The engine gets the full settings snapshot before nativeStart, so it starts with the
        // current preferences.
        nativePortValues(portValues());
        // A non-zero return means the engine did not start. It is shown as an error code, and
        // started stays false, so a later resume can retry.
        int code = nativeStart(game.getAbsolutePath(), imagesDir(), log.getAbsolutePath(), getAssets(), false,
                renderScale, logical[0], logical[1], p.getBoolean("fsrWorld", false),
                p.getBoolean("fsrUi", false));
        if (code != 0) {
            refuse(String.format(Locale.ROOT, say(
                    "Could not start the game: error %d.",
                    "Не удалось запустить игру: ошибка %d.",
                    "Spiel konnte nicht gestartet werden: Fehler %d.",
                    "Impossible de lancer le jeu : erreur %d.",
                    "Impossibile avviare il gioco: errore %d.",
                    "No se ha podido iniciar el juego: error %d.",
                    "Hru se nepodařilo spustit: chyba %d.",
                    "Nie udało się uruchomić gry: błąd %d."), code));
            return;
        }
        started = true;
        if (status != null)
            status.setVisibility(View.GONE);
        controls.post(statusPoll);
        maybeHelp();
    }

    /**
     * Writes LScripts/Loader.lua under the userdata overlay. Its first line assigns the launch
     * language to launcherLanguage, followed by the bundled asset copied in 4 KB chunks. The
     * temporary file sits in the target folder, so the move can be atomic: a reader sees the old
     * script or the whole new one, never a partial file.
     */
    private void writeLanguageLoader(File userdata) throws IOException {
        File lua = new File(userdata, "overlay/Data/LScripts");
        Files.createDirectories(lua.toPath());
        File temp = File.createTempFile("loader-", ".tmp", lua);
        try {
            try (InputStream source = getAssets().open("port/Loader.lua");
                    FileOutputStream target = new FileOutputStream(temp)) {
                target.write(("local launcherLanguage = \"" + launchLanguage + "\"\n")
                        .getBytes(StandardCharsets.US_ASCII));
                byte[] buffer = new byte[4096];
                int read;
                while ((read = source.read(buffer)) != -1) {
                    target.write(buffer, 0, read);
                }
            }
            Files.move(temp.toPath(), new File(lua, "Loader.lua").toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary file no longer exists and this does nothing.
            // After a failure it removes the partial file.
            Files.deleteIfExists(temp.toPath());
        }
    }

    /**
     * Uses the launcher's "game" folder when a launcher is attached and provides one, and
     * otherwise a fixed path on shared storage.
     */
    private File gameFolder() {
        File folder = launch == null ? null : launch.folder("game");
        return folder == null ? new File("/sdcard/Painkiller/game") : folder;
    }

    /** The entries that a game folder lacks (case-insensitively), empty when it is complete. */
    public static List<String> missingFiles(File game) {
        // Only two entries are checked: the executable under Bin and the Data folder. An empty
        // list means the folder passes.
        List<String> missing = new ArrayList<>();
        for (String path : new String[] {"Bin/Painkiller.exe", "Data"}) {
            if (!exists(game, path))
                missing.add(path);
        }
        return missing;
    }

    /**
     * Walks the path one segment at a time. An exact name is tried first, then the folder listing
     * is scanned for a case-insensitive match, with the first match in listing order winning. For
     * example, "Bin/Painkiller.exe" matches "bin/PAINKILLER.EXE". An unreadable folder (list
     * returns null) counts as missing.
     */
    private static boolean exists(File folder, String path) {
        File at = folder;
        for (String part : path.split("/")) {
            File child = new File(at, part);
            if (child.exists()) {
                at = child;
                continue;
            }
            String[] names = at.list();
            File match = null;
            if (names != null) {
                for (String name : names) {
                    if (name.equalsIgnoreCase(part)) {
                        match = new File(at, name);
                        break;
                    }
                }
            }
            if (match == null)
                return false;
            at = match;
        }
        return true;
    }

    /**
     * The launcher's images path is used only when it is absolute and holds the expected
     * executable file. Otherwise an empty string is passed and a warning is logged.
     */
    private String imagesDir() {
        String images = getIntent() == null ? null : getIntent().getStringExtra("images");
        if (images == null || images.isEmpty())
            return "";
        File dir = new File(images);
        if (dir.isAbsolute() && new File(dir, "Painkiller.exe").isFile())
            return dir.getAbsolutePath();
        Log.w("painkiller", "ignoring images " + images + ": no Painkiller.exe there");
        return "";
    }

    /**
     * The userdata name from the intent is used only when it is 1 to 32 letters, digits,
     * underscores or hyphens. Slashes and dots are rejected, so the result is always a folder
     * directly under the base path, with "userdata" as the fallback.
     */
    private String userdataDir() {
        String folder = getIntent() == null ? null : getIntent().getStringExtra("userdata");
        if (folder != null && folder.matches("[A-Za-z0-9_-]{1,32}"))
            return "/sdcard/Painkiller/" + folder;
        return "/sdcard/Painkiller/userdata";
    }

    /**
     * From API 30 all-files access is required. Below it, the legacy write permission is checked.
     */
    private boolean storageGranted() {
        if (Build.VERSION.SDK_INT >= 30)
            return Environment.isExternalStorageManager();
        return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only the most recent exit record for this package is read (at most one entry), and its
     * reason code goes to the engine. Nothing is sent before API 30 or when there is no history.
     */
    private void reportPreviousExit() {
        if (Build.VERSION.SDK_INT < 30)
            return;
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (manager == null)
            return;
        List<ApplicationExitInfo> history = manager.getHistoricalProcessExitReasons(
                getPackageName(), 0, 1);
        if (!history.isEmpty())
            nativePreviousExit(history.get(0).getReason());
    }

    /**
     * Gathers the refresh rates the display offers at its current resolution, lets the engine
     * settle the frame cap against them and saves the result. Modes at other resolutions are
     * skipped, since switching to them would change the surface size.
     */
    @SuppressWarnings("deprecation")
    private void applyDisplay() {
        Display d = getWindowManager().getDefaultDisplay();
        Display.Mode[] modes = d.getSupportedModes();
        Display.Mode current = d.getMode();
        displayHz = current.getRefreshRate();
        // TreeSet sorts and removes duplicates. For example, current 120 Hz with modes 60, 90 and
        // 120 at the same size plus 60 at another size gives [60.0, 90.0, 120.0].
        java.util.TreeSet<Float> rates = new java.util.TreeSet<>();
        rates.add(displayHz);
        for (Display.Mode mode : modes) {
            if (mode.getPhysicalWidth() == current.getPhysicalWidth()
                    && mode.getPhysicalHeight() == current.getPhysicalHeight())
                rates.add(mode.getRefreshRate());
        }
        float[] list = new float[rates.size()];
        int index = 0;
        for (float rate : rates)
            list[index++] = rate;
        nativeDisplayRates(list, displayHz);
        SharedPreferences p = prefs();
        float cap = p.getFloat("fpsCap", -1);
        int old = p.getInt("fpsIndex", -1);
        int[] changed = new int[1];
        // The saved cap defaults to -1 when none is stored. The old fpsIndex key, -1 when absent,
        // is passed so the engine can translate it.
        float next = nativeResolveCap(cap, old, displayHz, changed);
        boolean init = p.getBoolean("fpsDefault60Applied", false);
        // Only on the first run, an effectively unlimited cap (999.5 or more) is turned into a 60
        // fps default.
        if (!init && next >= 999.5f)
            next = 60;
        // Prefs are written only on the first run, when the cap changed, or when the old fpsIndex
        // or refreshHz keys still need removing.
        if (!init || next != cap || p.contains("refreshHz") || p.contains("fpsIndex"))
            p.edit().putFloat("fpsCap", next)
                .putBoolean("fpsDefault60Applied", true)
                .remove("fpsIndex")
                .remove("refreshHz")
                .apply();
        // The engine applies the cap now. If the game runs, it also gets the touch visibility and
        // rate again so its options stay in sync.
        nativeConfigure(next);
        if (started)
            nativePortSync(p.getBoolean("touchVisible", true), displayHz);
    }

    /**
     * Shows the gesture help banner once per install, at the top of the screen under the
     * status-bar area, for 8 seconds. The flag is committed synchronously before the banner
     * appears.
     */
    private void maybeHelp() {
        if (prefs().getBoolean("gestureHelpShown", false) || controls == null)
            return;
        prefs().edit().putBoolean("gestureHelpShown", true).commit();
        TextView text = label(say(
                "Tap to move the cursor and click. Drag to look around. The edge swipe stays Back inside the game.",
                "Касание — курсор и щелчок. Сдвиг — обзор. Жест от края остаётся «Назад» внутри игры.",
                "Tippen: Zeiger und Klick. Ziehen: Umsehen. Die Wischgeste vom Rand bleibt im Spiel „Zurück“.",
                "Touchez pour le curseur et le clic. Glissez pour regarder. Le geste depuis le bord reste « Retour » dans le jeu.",
                "Tocca per il cursore e il clic. Trascina per guardarti intorno. Il gesto dal bordo resta «Indietro» nel gioco.",
                "Toca para el cursor y el clic. Desliza para mirar. El gesto desde el borde sigue siendo «Atrás» dentro del juego.",
                "Klepnutí ovládá kurzor a klik. Tažením se rozhlížíte. Gesto od okraje zůstává ve hře „Zpět“.",
                "Dotknięcie to kursor i kliknięcie. Przeciągnięcie to rozglądanie się. Gest od krawędzi pozostaje w grze „Wstecz”."));
        text.setBackgroundColor(0xe0141820);
        text.setPadding(dp(12), dp(8), dp(12), dp(8));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2);
        params.gravity = Gravity.TOP;
        params.topMargin = dp(28);
        params.leftMargin = params.rightMargin = dp(16);
        // The banner goes into the same parent as the controls, which is the content root, so it
        // floats above the game and controls.
        FrameLayout parent = (FrameLayout) controls.getParent();
        parent.addView(text, params);
        controls.postDelayed(() -> parent.removeView(text), 8000);
    }

    /**
     * Builds the invisible 1x1 text field the soft keyboard types into. It holds only the text
     * typed since the engine's field was opened, and every change is replayed to the engine as
     * deletions plus inserted text. Visible-password input with no suggestions keeps the keyboard
     * from composing or autocorrecting.
     */
    private void attachEditor(FrameLayout layout) {
        editor = new EditText(this) {
            @Override
            public InputConnection onCreateInputConnection(EditorInfo info) {
                InputConnection raw = super.onCreateInputConnection(info);
                if (raw == null)
                    return null;
                // Wraps the IME connection so that deletes work while the local field is empty.
                // The engine's field may hold text the hidden editor never saw, so those deletes
                // must go to the engine directly.
                return new InputConnectionWrapper(raw, false) {
                    @Override
                    public boolean deleteSurroundingText(int before, int after) {
                        // With an empty editor, a delete is sent to the engine instead. Characters
                        // before the cursor become nativeDelete calls and characters after it
                        // become DEL characters, each capped at 32. For example, (3, 0) sends
                        // three deletes.
                        if (editor.length() != 0)
                            return super.deleteSurroundingText(before, after);
                        for (int i = 0; i < Math.min(32, before); i++)
                            nativeDelete();
                        for (int i = 0; i < Math.min(32, after); i++)
                            nativeText("\u007f");
                        return true;
                    }

                    @Override
                    public boolean deleteSurroundingTextInCodePoints(int before, int after) {
                        // Code-point deletes follow the same rule. With an empty editor the counts
                        // are used as characters.
                        if (editor.length() != 0)
                            return super.deleteSurroundingTextInCodePoints(before, after);
                        return deleteSurroundingText(before, after);
                    }
                };
            }
        };
        // Fully transparent but still VISIBLE while a field is open, because a view must be
        // visible and focused for the IME to attach to it.
        editor.setAlpha(0);
        editor.setBackgroundColor(Color.TRANSPARENT);
        editor.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_ACTION_DONE);
        editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence source, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence source, int start, int before, int count) {
                // Each change replaces before characters starting at start with count new ones.
                // For example, replacing "teh" with "the" gives before=3, count=3 and sends three
                // deletes, then "the".
                if (editorMute || source == null || !editorShown)
                    return;
                for (int i = 0; i < before; i++)
                    nativeDelete();
                if (count > 0)
                    nativeText(source.subSequence(start, start + count).toString());
            }

            @Override
            public void afterTextChanged(Editable value) {
            }
        });
        // Hardware or IME key events. DEL on an empty field goes to the engine as a delete, since
        // no text change would be reported. ENTER is sent as a newline instead of being inserted.
        editor.setOnKeyListener((view, key, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN)
                return false;
            if (key == KeyEvent.KEYCODE_DEL && editor.length() == 0) {
                nativeDelete();
                return true;
            }
            if (key == KeyEvent.KEYCODE_ENTER) {
                nativeText("\n");
                return true;
            }
            return false;
        });
        // The IME Done action closes the engine's text field. The next pollEditor then sees target
        // 0 and hides the keyboard.
        editor.setOnEditorActionListener((view, action, event) -> {
            if (action == EditorInfo.IME_ACTION_DONE) {
                nativeTextEditorClose();
                return true;
            }
            return false;
        });
        // Tiny and INVISIBLE until a field opens, so it takes no space and no input until then.
        layout.addView(editor, new FrameLayout.LayoutParams(1, 1));
        editor.setVisibility(View.INVISIBLE);
    }

    /**
     * Reacts only when the engine's editor target changes. Zero closes the editor. Any other value
     * opens it with an input type chosen from the high 32 bits: 2 gives a password field, 3 a
     * number field and anything else plain text. Setting the same target again does nothing.
     */
    private void pollEditor() {
        if (!started || editor == null)
            return;
        long target = nativeTextEditorTarget();
        if (target == editorTarget)
            return;
        editorTarget = target;
        editorShown = target != 0;
        InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (editorShown) {
            int kind = (int) (target >>> 32);
            int type;
            if (kind == 2)
                type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            else if (kind == 3)
                type = InputType.TYPE_CLASS_NUMBER;
            else
                type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            // Clearing with editorMute set keeps the old text's removal from being replayed as
            // deletions into the newly opened engine field.
            editorMute = true;
            editor.setText("");
            editor.setRawInputType(type);
            editorMute = false;
            editor.setVisibility(View.VISIBLE);
            editor.requestFocus();
            // restartInput makes the IME take up the new input type. The keyboard is shown on the
            // next frame, after focus has settled.
            if (input != null)
                input.restartInput(editor);
            editor.post(this::showEditorKeyboard);
        } else {
            if (input != null)
                input.hideSoftInputFromWindow(editor.getWindowToken(), 0);
            editor.clearFocus();
            editor.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs delayed from several places. The open field may have changed, or the activity may have
     * paused, by then, so the target, focus and resumed state are checked again first.
     */
    private void showEditorKeyboard() {
        if (!editorShown || !resumed || nativeTextEditorTarget() != editorTarget
                || !editor.hasFocus())
            return;
        InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (input != null)
            input.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
    }

    static native String nativePortPoll();

    static native String nativeImageProblem();

    private static native long nativeFrameTimes(int[] out);

    static native void nativeDisplayRates(float[] rates, float currentHz);

    static native float nativeResolveCap(float saved, int platformIndex, float currentHz, int[] changed);

    private static native void nativePortSync(boolean showTouch, float currentHz);

    /**
     * Only one layout editor exists at a time, and the settings panel is closed first. The panel
     * is top-centered and at most 330 dp wide, narrower when the root is smaller. It is added
     * last, so it sits above the controls.
     */
    public void showLayoutEditor(GameControls controls) {
        closeLayoutEditor();
        dismissSettings();
        layoutEditor = new TouchLayoutEditor(this, controls);
        int width = Math.min(root.getWidth(), Math.round(330 * getResources().getDisplayMetrics().density));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        root.addView(layoutEditor, params);
    }

    public void refreshLayoutEditor() {
        if (layoutEditor != null) {
            layoutEditor.refresh();
        }
    }

    public void closeLayoutEditor() {
        if (layoutEditor != null) {
            root.removeView(layoutEditor);
            layoutEditor = null;
        }
    }

    /**
     * A settings panel may carry a separate close view in its tag. Both are removed, and settings
     * becomes null so back decisions stop counting it as open.
     */
    private void dismissSettings() {
        if (settings == null)
            return;
        View close = (View) settings.getTag();
        FrameLayout layout = (FrameLayout) controls.getParent();
        layout.removeView(settings);
        if (close != null)
            layout.removeView(close);
        settings = null;
    }

    /**
     * Reads a launcher option as a boolean. Only "1" or "true" in any case are true, and any other
     * non-empty value is false. A missing or empty value, or an exception while reading, gives the
     * default.
     */
    private boolean launcherFlag(String key, boolean def) {
        String value = null;
        try {
            value = Launch.option(this, key);
        } catch (RuntimeException error) {
            Log.w("painkiller", "option " + key + ": " + error);
        }
        if (value == null || value.isEmpty())
            return def;
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    /**
     * Serializes the current settings as "key=value" lines for the engine. Values are clamped to
     * the same ranges applyPortReply stores, so the engine never receives an out-of-range value
     * from old or hand-edited prefs. Touch opacity and scale are kept as fractions and sent as
     * percents: 0.65 becomes 65.
     */
    private String portValues() {
        SharedPreferences p = prefs();
        StringBuilder b = new StringBuilder();
        line(b, "fixesFound", fixesFound ? 1 : 0);
        // The fix flags come from the recorded choice string, which is empty when no fix layer was
        // produced. Both flags are then 0 even if fixes were selected.
        line(b, "fixes", fixesChoice.contains("fixes") ? 1 : 0);
        line(b, "fixesGameplay", fixesChoice.contains("gameplay") ? 1 : 0);
        line(b, "renderScale", clamp(p.getInt("renderScale", 100), 25, 100));
        line(b, "uiPercent", clamp(p.getInt("uiPercent", 100), 100, 150));
        line(b, "fsrWorld", p.getBoolean("fsrWorld", false) ? 1 : 0);
        line(b, "fsrUi", p.getBoolean("fsrUi", false) ? 1 : 0);
        line(b, "fpsCap", Math.round(p.getFloat("fpsCap", 60.0f)));
        line(b, "displayHz", displayHz);
        line(b, "displayWidth", width);
        line(b, "displayHeight", height);
        line(b, "playerFov", p.getInt("playerFov", 0));
        line(b, "weaponFov", p.getInt("weaponFov", 0));
        line(b, "hudScale", p.getInt("hudScale", 100));
        line(b, "gyroMode", p.getInt("gyroMode", 0));
        line(b, "gyroPct", p.getInt("gyroPct", 100));
        line(b, "cheats", p.getBoolean("cheats", false) ? 1 : 0);
        line(b, "touchVisible", p.getBoolean("touchVisible", true) ? 1 : 0);
        line(b, "touchLeft", p.getBoolean("touchLeft", false) ? 1 : 0);
        line(b, "touchLookPct", GameControls.lookPercent(p));
        line(b, "touchOpacityPct", Math.round(clamp(p.getFloat("touchOpacity", 0.65f), 0.20f, 1.0f) * 100));
        line(b, "touchScalePct", Math.round(clamp(p.getFloat("touchScale", 1.0f), 0.65f, 1.60f) * 100));
        line(b, "touchInvertY", p.getBoolean("touchInvertY", false) ? 1 : 0);
        line(b, "touchStaticStick", p.getBoolean("touchStaticStick", false) ? 1 : 0);
        line(b, "touchAcceleration", p.getBoolean("touchAcceleration", true) ? 1 : 0);
        line(b, "weaponTap", p.getInt("weaponTap", 1));
        line(b, "weaponWheel", p.getBoolean("weaponWheel", true) ? 1 : 0);
        line(b, "weaponSwipe", p.getBoolean("weaponSwipe", true) ? 1 : 0);
        line(b, "weaponButtons", p.getBoolean("weaponButtons", true) ? 1 : 0);
        return b.toString();
    }

    /**
     * Floats use Java's default formatting, so 120 Hz is written as "displayHz=120.0", not "120".
     */
    private static void line(StringBuilder b, String key, int value) {
        b.append(key).append('=').append(value).append('\n');
    }

    private static void line(StringBuilder b, String key, float value) {
        b.append(key).append('=').append(value).append('\n');
    }

    /**
     * Controls relabel themselves only when the language actually changes.
     */
    private void setUiLanguage(String value) {
        if (value.equals(uiLanguage)) {
            return;
        }
        uiLanguage = value;
        if (controls != null) {
            controls.refreshLanguage();
        }
    }

    /**
     * Applies option changes sent by the engine. Lines starting with "!" name pages to open. Lines
     * of the form key=integer update prefs with clamped values. Lines without an "=" at position 1
     * or later, or with a non-integer value, are skipped. The uiLanguage key switches this
     * activity's language without counting as a change.
     */
    private void applyPortReply(String reply) {
        SharedPreferences p = prefs();
        SharedPreferences.Editor edit = p.edit();
        boolean changed = false, capChanged = false, touch = false, bloomWarning = false;
        List<String> pages = new ArrayList<>();
        for (String item : reply.split("\n")) {
            if (item.startsWith("!")) {
                pages.add(item.substring(1));
                continue;
            }
            int equals = item.indexOf('=');
            if (equals <= 0)
                continue;
            String key = item.substring(0, equals);
            int value;
            try {
                value = Integer.parseInt(item.substring(equals + 1).trim());
            } catch (NumberFormatException ignored) {
                continue;
            }
            // An unknown language id falls back to English. A reply with only uiLanguage lines
            // returns early below, without a commit.
            if ("uiLanguage".equals(key)) {
                String code = GameLanguage.codeForId(value);
                if (code == null) {
                    code = "en";
                }
                setUiLanguage(code);
                continue;
            }
            // Every other key, known or not, counts as a change.
            changed = true;
            switch (key) {
                case "renderScale":
                    edit.putInt("renderScale", clamp(value, 25, 100));
                    break;
                case "uiPercent":
                    edit.putInt("uiPercent", clamp(value, 100, 150));
                    break;
                case "fsrWorld":
                    edit.putBoolean("fsrWorld", value != 0);
                    break;
                case "fsrUi":
                    edit.putBoolean("fsrUi", value != 0);
                    break;
                case "fpsCap":
                    // Accepted caps are 0 to 1000 and the two special values -2 and -3. Anything
                    // else is ignored, and the old fpsIndex key is dropped when a cap is stored.
                    if (value >= 0 && value <= 1000 || value == -2 || value == -3) {
                        capChanged = true;
                        edit.putFloat("fpsCap", value).remove("fpsIndex");
                    }
                    break;
                case "playerFov":
                    // Zero is kept as is. Other values are clamped: 200 becomes 130 and 10 becomes
                    // 60.
                    edit.putInt("playerFov", value == 0 ? 0 : clamp(value, 60, 130));
                    break;
                case "weaponFov":
                    edit.putInt("weaponFov", value == 0 ? 0 : clamp(value, 45, 130));
                    break;
                case "hudScale":
                    touch = true;
                    edit.putInt("hudScale", clamp(value, 50, 200));
                    break;
                case "gyroMode":
                    edit.putInt("gyroMode", clamp(value, 0, 4));
                    break;
                case "gyroPct":
                    edit.putInt("gyroPct", clamp(value, 10, 300));
                    break;
                case "cheats":
                    edit.putBoolean("cheats", value != 0);
                    break;
                case "touchVisible":
                    touch = true;
                    edit.putBoolean("touchVisible", value != 0);
                    break;
                case "touchLeft":
                    touch = true;
                    edit.putBoolean("touchLeft", value != 0);
                    break;
                case "touchLookPct":
                    touch = true;
                    // The older touchLook key is removed, so only the percent form remains.
                    edit.putInt("touchLookPct", clamp(value, 20, 300)).remove("touchLook");
                    break;
                case "touchOpacityPct":
                    touch = true;
                    // The engine sends percents, and opacity is stored as a fraction: 50 is stored
                    // as 0.5, and values under 20 are raised to 0.2.
                    edit.putFloat("touchOpacity", clamp(value, 20, 100) / 100.0f);
                    break;
                case "touchScalePct":
                    touch = true;
                    edit.putFloat("touchScale", clamp(value, 65, 160) / 100.0f);
                    break;
                case "touchInvertY":
                    touch = true;
                    edit.putBoolean("touchInvertY", value != 0);
                    break;
                case "touchStaticStick":
                    touch = true;
                    edit.putBoolean("touchStaticStick", value != 0);
                    break;
                case "touchAcceleration":
                    touch = true;
                    edit.putBoolean("touchAcceleration", value != 0);
                    break;
                case "weaponTap":
                    touch = true;
                    edit.putInt("weaponTap", clamp(value, 0, 2));
                    break;
                case "weaponWheel":
                case "weaponSwipe":
                case "weaponButtons":
                    touch = true;
                    edit.putBoolean(key, value != 0);
                    break;
                case "bloomWarning":
                    bloomWarning = value != 0;
                    break;
                default:
                    break;
            }
        }
        // commit is synchronous, so the reload and resync below read the new values. After it, the
        // engine receives the full snapshot again so it sees the clamped results.
        if (!changed && pages.isEmpty())
            return;
        edit.commit();
        // Bloom warnings accumulate. A request made while a modal is open survives until
        // showBloomWarning can show it.
        bloomWarningPending |= bloomWarning;
        showBloomWarning();
        if (touch && controls != null)
            controls.reloadSettings();
        if (capChanged)
            nativeConfigure(prefs().getFloat("fpsCap", 60.0f));
        updateGyro();
        if (touch)
            offerTouchControls();
        if (prefs().getBoolean("cheats", false)) {
            hintOnce("cheatsHintSeen",
                "In a single-player level, press Pause and choose Cheats.",
                "В одиночном уровне нажмите «Паузу» и выберите «Читы».",
                "Drücke im Einzelspieler Pause und wähle Cheats.",
                "En solo, mettez la partie en pause et choisissez Triche.",
                "In un livello per giocatore singolo, metti in pausa e scegli Trucchi.",
                "En un nivel de un jugador, pulsa Pausa y elige Trucos.",
                "V úrovni pro jednoho hráče stiskněte Pauza a vyberte Cheaty.",
                "Na poziomie dla jednego gracza naciśnij Pauza i wybierz Kody.");
        }
        nativePortValues(portValues());
        // Pages run in the order received. restart ends the process, so pages listed after it are
        // never reached.
        for (String page : pages) {
            Log.i("painkiller", "options page: " + page);
            if (page.equals("edit_layout") && controls != null)
                controls.editLayout();
            else if (page.equals("restart"))
                restart();
            else if (page.equals("quit_to_launcher"))
                quitToLauncher();
        }
    }

    /**
     * Restarts the game. With a launcher attached, the launcher is reopened with its restart
     * argument and the process is killed. Without one, an alarm relaunches this activity with the
     * same intent 400 ms after the process has been killed.
     */
    private void restart() {
        if (launch != null) {
            Log.i("painkiller", "restart through the launcher");
            Launch.openLauncher(this, launch.distribution(), true);
            finish();
            Process.killProcess(Process.myPid());
            return;
        }
        // NEW_TASK and CLEAR_TASK make the relaunch start a fresh task from the alarm, which is
        // outside any activity.
        Intent intent = new Intent(getIntent()).setClass(this, GameActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_ONE_SHOT makes the pending intent fire only once, and FLAG_IMMUTABLE is required
        // for pending intents on recent Android versions.
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pending = PendingIntent.getActivity(this, 0, intent, flags);
        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (alarm != null)
            alarm.set(AlarmManager.RTC, System.currentTimeMillis() + 400, pending);
        finishAffinity();
        Process.killProcess(Process.myPid());
    }

    /**
     * Plain light-on-dark label sharing the status panel's text colour, with a small top and
     * bottom padding for stacking.
     */
    private TextView label(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(0xfff8f1e3);
        view.setTextSize(14);
        view.setPadding(0, dp(6), 0, dp(2));
        return view;
    }

    /**
     * The bar's maximum is the span max minus min, and the given value is clamped into 0 to span
     * before it is set as progress.
     */
    private SeekBar seek(int min, int max, int value) {
        SeekBar bar = new SeekBar(this);
        int range = max - min;
        bar.setMax(range);
        bar.setProgress(Math.max(0, Math.min(range, value)));
        return bar;
    }

    private android.widget.CheckBox check(String text, boolean checked) {
        android.widget.CheckBox box = new android.widget.CheckBox(this);
        box.setText(text);
        box.setTextColor(0xfff8f1e3);
        box.setChecked(checked);
        return box;
    }

    private android.widget.Button button(String text, Runnable action) {
        android.widget.Button button = new android.widget.Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Equal-weight width for rows of side-by-side buttons, with 4 dp margins on both sides.
     */
    private LinearLayout.LayoutParams weight() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1f);
        params.leftMargin = params.rightMargin = dp(4);
        return params;
    }

    static native boolean nativePad(float lx, float ly, float rx, float ry, int buttons, long context);

    static native void nativePadReset();

    static native boolean nativeFalseGamepad(String device);

    static native void nativeMenuCursor(boolean visible);

    static native boolean nativeMenuKeyCapture();

    static native void nativeMouseMove(float dx, float dy);

    static native void nativeMouseButton(int button, boolean down);

    static native void nativeMouseWheel(float clicks);

    static native int nativeAimState();

    static native boolean nativePointer(float x, float y, boolean pressed);

    static native int nativeWeaponState();

    private static native boolean nativeCheat(int index);

    private static native void nativeControlOptions();

    static native void nativePortValues(String values);

    static native void nativePreviousExit(int reason);

    static native void nativeDelete();

    static native void nativeText(String text);

    static native void nativePause(boolean paused);

    static native void nativeSurface(Surface surface);

    /**
     * The call in startGame passes its arguments in this order: game folder, images folder or
     * empty, userdata folder, the asset manager, skipIntro as false, render scale, the logical
     * width and height, then the two FSR flags. A return of 0 means the engine started.
     */
    static native int nativeStart(String assets, String images, String userdata, AssetManager manager,
            boolean skipIntro, int renderScalePercent, int width, int height, boolean fsrWorld,
            boolean fsrUi);

    static native void nativeExitCallback();

    /**
     * Polled by statusPoll. Integer.MAX_VALUE means running, Integer.MIN_VALUE and
     * Integer.MAX_VALUE - 1 mean no result yet, and any other value is the game thread's exit
     * code.
     */
    static native int nativeStatus();

    static native void nativeGyro(float pitch, float yaw, long context);

    static native void nativeKey(int key, boolean down);

    private static native boolean nativeInLevel();

    static native int nativeGameState();

    /**
     * Called with the state of the settings panel, the control editor and the game. back,
     * physicalEscape and dispatchKeyEvent all act on its result the same way: 1, 2, 3, or other.
     */
    static native int nativeBackAction(boolean settingsOpen, boolean editorOpen, boolean gameRunning);

    static native boolean nativeTouch(float moveX, float moveY, float lookX, float lookY, int buttons, long context);

    static native void nativeTouchReset();

    static native void nativeTouchUiAction(int kind, long context);

    static native boolean nativeTouchZoomSupported();

    /**
     * Only the low two bits are compared in this class, against GameControls.MODE_WORLD, to decide
     * gyro activation.
     */
    static native long nativeTouchContext();

    /**
     * Returns 0 when no text field is open. Otherwise the high 32 bits carry the field kind that
     * pollEditor maps to an input type.
     */
    static native long nativeTextEditorTarget();

    static native void nativeTextEditorClose();

    static native int nativeConfigure(float requestedCap);

    /**
     * Float overload, used for the fractional touch settings. The int overload below handles every
     * integer range.
     */
    private static float clamp(float value, float low, float high) {
        return Math.max(low, Math.min(high, value));
    }

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest pixel: 24 dp at
     * density 2.75 gives 66.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static int clamp(int value, int low, int high) {
        return Math.max(low, Math.min(high, value));
    }

    /**
     * Consumes every touch that reaches the activity itself, so touches no view took are not
     * handled further by the framework.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
