/*
 * One start of the game as the launcher hands it over: the options, folders and distribution that
 * Play puts into GameActivity's intent, and the record of how that start went, kept in the
 * "launch" file for the launcher. Options chosen in the launcher are saved in the "choices" file
 * under "option.<key>".
 */
package org.brinovik.port.launcher;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.view.View;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.brinovik.port.GameLanguage;
import org.json.JSONException;
import org.json.JSONObject;

public final class Launch {
    static final String[] OPTIONS = {"game_language", "fps_counter", "fixes", "fixes_gameplay"};
    private static final String[] DEFAULTS = {"system", "off", "1", "0"};

    private final Activity activity;
    private final Bundle extras;

    private Launch(Activity activity, Bundle extras) {
        this.activity = activity;
        this.extras = extras;
    }

    /** The launch that the activity's intent carries, or null when it was not started by Play. */
    public static Launch attach(Activity activity) {
        Bundle extras = activity.getIntent() == null ? null : activity.getIntent().getExtras();
        if (extras == null || !extras.containsKey("distribution")) {
            new GameLanguage().migrate(activity);
            return null;
        }
        return new Launch(activity, extras);
    }

    /** The extras that Play gives GameActivity: every option, the game folder, the distribution. */
    static void fill(Context context, Intent intent, File game, String distribution) {
        for (String key : OPTIONS) {
            intent.putExtra("option." + key, option(context, key));
        }
        if (game != null) {
            intent.putExtra("folder.game", game.getAbsolutePath());
        }
        intent.putExtra("distribution", distribution);
    }

    public String option(String key) {
        return extras.getString("option." + key);
    }

    public File folder(String name) {
        String path = extras.getString("folder." + name);
        return path == null ? null : new File(path);
    }

    /** The launcher offers no renderer choice. */
    public String renderer() {
        return null;
    }

    public String distribution() {
        return extras.getString("distribution");
    }

    public static String option(Context context, String key) {
        String saved = savedOption(context, key);
        if (saved != null) {
            return saved;
        }
        for (int i = 0; i < OPTIONS.length; i++) {
            if (OPTIONS[i].equals(key)) {
                return DEFAULTS[i];
            }
        }
        return null;
    }

    public static String savedOption(Context context, String key) {
        return State.get(context, "choices", "option." + key, null);
    }

    /** Stores each "option.<key>" entry of the map as a saved option. */
    public static void adopt(Context context, Map<String, String> values) {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (entry.getKey().startsWith("option.")) {
                State.put(context, "choices", entry.getKey(), entry.getValue());
            }
        }
    }

    public static void openLauncher(Context context, String distribution) {
        openLauncher(context, distribution, false);
    }

    /** Brings up the launcher; with restart it starts the game again at once, as Play does. */
    public static void openLauncher(Context context, String distribution, boolean restart) {
        context.startActivity(new Intent(context, LauncherActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("distribution", distribution)
                .putExtra("restart", restart));
    }

    public void starting() {
        record("starting", 0, null, false);
    }

    /** The start reached the menu. */
    public void firstFrame(View view) {
        record("first_frame", 0, null, false);
    }

    /** The start was refused before the game began. */
    public void failed(String reason) {
        record("failed", 0, reason, false);
    }

    public void rendererFailed(String reason, boolean deviceLost) {
        record("renderer_failed", 0, reason, deviceLost);
    }

    /** The engine is exiting with the code (its exit callback). */
    public void exiting(int code, String detail) {
        record("exiting", code, detail, false);
    }

    /** The game thread returned the code; 0 ends the game and brings up the launcher. */
    public void exited(int code) {
        record("exited", code, null, false);
        if (code == 0) {
            openLauncher(activity, distribution());
            activity.finish();
            Process.killProcess(Process.myPid());
        }
    }

    /** Each record replaces the last; "menu" keeps whether this start has reached the menu. */
    private void record(String event, int code, String reason, boolean deviceLost) {
        boolean menu = "first_frame".equals(event) || !"starting".equals(event) && last(activity).optBoolean("menu");
        try {
            State.put(activity, "launch", "record", new JSONObject().put("event", event).put("code", code)
                    .put("reason", reason).put("deviceLost", deviceLost).put("menu", menu).toString());
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /** The last record, or an empty one when there is none. */
    static JSONObject last(Context context) {
        try {
            return new JSONObject(State.get(context, "launch", "record", "{}"));
        } catch (JSONException error) {
            return new JSONObject();
        }
    }

    /** Whether the game's own process is alive. */
    static boolean gameRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null
                : manager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if ((context.getPackageName() + ":game").equals(process.processName)) {
                return true;
            }
        }
        return false;
    }
}
