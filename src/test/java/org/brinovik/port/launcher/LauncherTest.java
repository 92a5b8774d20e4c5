/*
 * Tests LauncherActivity and the Launch record under Robolectric. The tests cover folder state,
 * the folder browser, storage access, the Play intent, language switching, launch records, option
 * defaults and the FPS overlay. The static helpers launcher and choose are shared with
 * LauncherOptionsTest. The folder choice is stored through State under folder.game in the choices
 * group, and Launch.option and Launch.last read the options and the last launch event back.
 */
package org.brinovik.port.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.brinovik.port.GameActivity;
import org.brinovik.port.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = Host.device();
        Texts.reset();
    }

    /**
     * setup runs the activity through create, start and resume; the 50 ms idle lets work posted to
     * the main looper run before any texts are read.
     */
    static LauncherActivity launcher() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Host.idle(50);
        return activity;
    }

    /** Chooses the item of the drop-down that follows the label. */
    static void choose(Activity activity, String label, int position) {
        // The spinner must be the sibling right after the label in the same parent; in any other
        // layout the cast to Spinner fails.
        TextView heading = Host.find(activity, label);
        ViewGroup content = (ViewGroup) heading.getParent();
        Spinner spinner = (Spinner) content.getChildAt(content.indexOfChild(heading) + 1);
        spinner.setSelection(position);
        // Spinner reports a selection through a posted message, so the idle lets the listener save
        // the choice before the test reads it.
        Host.idle(50);
    }

    @Test
    public void theFolderStateIsReadyIncompleteOrNotFound() throws Exception {
        File game = Host.game("game", true, true);
        State.put(context, "choices", "folder.game", game.getPath());
        // A folder that has its files shows "Ready to play".
        assertTrue(Host.texts(launcher()).contains("Ready to play"));

        // The pak is deleted first because File.delete removes only an empty directory; the
        // launcher then names Data as missing.
        new File(game, "Data/Levels.pak").delete();
        new File(game, "Data").delete();
        assertTrue(Host.texts(launcher()).contains("Files are missing: Data"));

        // A path that does not exist reads as "Not found yet".
        State.put(context, "choices", "folder.game", new File(game.getParent(), "elsewhere").getPath());
        assertTrue(Host.texts(launcher()).contains("Not found yet"));
    }

    @Test
    public void theBrowserChoosesAFolderAndSaysWhenItCannotRead() throws Exception {
        // The game is nested in Games under external storage, which the browser lists under
        // "Internal storage".
        File game = Host.game("Games/game", true, true);
        LauncherActivity launcher = launcher();
        Host.click(launcher, "Folder…");
        List<String> texts = Host.texts(launcher);
        assertTrue(texts.toString(), texts.containsAll(List.of("Choose a folder", "Internal storage", "Games")));
        Host.click(launcher, "Games");
        Host.click(launcher, "game");
        // Inside a folder the browser lists the subfolders together with an Up entry.
        assertTrue(Host.texts(launcher).containsAll(List.of("Bin", "Data", "Up")));
        Host.click(launcher, "Choose this folder");
        assertEquals(game.getPath(), State.get(context, "choices", "folder.game", null));
        assertTrue(Host.texts(launcher).containsAll(List.of(game.getPath(), "Ready to play")));

        Host.click(launcher, "Folder…");
        Host.click(launcher, "Games");
        Host.click(launcher, "Up");
        // The gone folder is created after the browser left Games and is deleted after Games was
        // listed again. Its entry is still shown, but opening it fails with "No access to this
        // folder." and hides "Choose this folder".
        File gone = new File(Environment.getExternalStorageDirectory(), "Games/gone");
        gone.mkdirs();
        Host.click(launcher, "Games");
        gone.delete();
        Host.click(launcher, "gone");
        texts = Host.texts(launcher);
        assertTrue(texts.toString(), texts.contains("No access to this folder."));
        assertFalse(texts.contains("Choose this folder"));
        // Cancel leaves the folder chosen earlier in place.
        Host.click(launcher, "Cancel");
        assertEquals(game.getPath(), State.get(context, "choices", "folder.game", null));
    }

    @Test
    public void emptyFolderAndMissingAccessAreShown() throws Exception {
        new File(Environment.getExternalStorageDirectory(), "empty").mkdirs();
        LauncherActivity launcher = launcher();
        Host.click(launcher, "Folder…");
        Host.click(launcher, "empty");
        assertTrue(Host.texts(launcher).contains("The folder is empty"));

        // With the all-files-access op set to MODE_IGNORED, a fresh launcher asks for access, and
        // Allow opens the settings page for this package.
        shadowOf((android.app.AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(),
                context.getPackageName(), android.app.AppOpsManager.MODE_IGNORED);
        launcher = launcher();
        assertTrue(Host.texts(launcher).containsAll(List.of("Needs access to all files", "Allow")));
        Host.click(launcher, "Allow");
        Intent settings = shadowOf(launcher).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:" + context.getPackageName(), settings.getDataString());
    }

    @Test
    public void playGivesTheGameWhatLaunchAttachReadsBack() throws Exception {
        File game = Host.game("game", true, true);
        State.put(context, "choices", "folder.game", game.getPath());
        // adopt takes the option.-prefixed entry, so fps_counter reads full without any choice in
        // the launcher.
        Launch.adopt(context, Map.of("option.fps_counter", "full"));
        LauncherActivity launcher = launcher();
        Host.click(launcher, "Play");
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
        // attach reads the Play intent back: the folder, full for the adopted option, defaults for
        // unset options, distribution game and no renderer. An activity started without these
        // extras gives null.
        Launch launch = Launch.attach(Robolectric.buildActivity(Activity.class, intent).get());
        assertEquals(game, launch.folder("game"));
        assertEquals("full", launch.option("fps_counter"));
        assertEquals("system", launch.option("game_language"));
        assertEquals("1", launch.option("fixes"));
        assertEquals("0", launch.option("fixes_gameplay"));
        assertEquals("game", launch.distribution());
        assertNull(launch.renderer());
        assertNull(Launch.attach(Robolectric.buildActivity(Activity.class).get()));
    }

    @Test
    public void restartPlaysAtOnce() {
        Activity game = Robolectric.buildActivity(Activity.class).get();
        // With the third argument true, the launcher built from the returned intent starts
        // GameActivity at once, with no click on Play.
        Launch.openLauncher(game, "game", true);
        Intent intent = shadowOf(game).getNextStartedActivity();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        assertEquals(GameActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theLanguageSwitchRedrawsTheScreen() {
        LauncherActivity launcher = launcher();
        // Position 3 saves de and redraws every text in German, so switching back has to find the
        // drop-down by its German label, Sprache.
        choose(launcher, "Language", 3);
        assertEquals("de", State.get(context, "choices", "language", null));
        List<String> texts = Host.texts(launcher);
        assertTrue(texts.toString(), texts.containsAll(List.of("Spielen", "Sprache", "Spieldateien")));
        choose(launcher, "Sprache", 0);
        assertTrue(Host.texts(launcher).contains("Play"));
    }

    @Test
    public void launchRecordsReplaceEachOtherAndACleanExitReturnsToTheLauncher() {
        Intent intent = new Intent().putExtra("distribution", "game");
        Activity game = Robolectric.buildActivity(Activity.class, intent).setup().get();
        Launch launch = Launch.attach(game);
        // The fake process list holds a process named after the package plus ":game"; with it, the
        // launcher offers "Return to the game" after firstFrame.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = context.getPackageName() + ":game";
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));

        launch.starting();
        assertEquals("starting", Launch.last(context).optString("event"));
        launch.firstFrame(null);
        assertTrue(Host.texts(launcher()).contains("Return to the game"));
        // Each call replaces the last record; exiting stores its code and reason in that record.
        launch.exiting(3, "abort");
        assertEquals(3, Launch.last(context).optInt("code"));
        assertEquals("abort", Launch.last(context).optString("reason"));
        // A non-zero exited code only updates the record and leaves the activity open.
        launch.exited(5);
        assertFalse(game.isFinishing());
        assertEquals("exited", Launch.last(context).optString("event"));

        // exited(0) finishes the activity, kills this process and opens LauncherActivity with the
        // same distribution extra. After that, a new launcher offers Play again instead of "Return
        // to the game".
        launch.exited(0);
        assertTrue(game.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        Intent opened = shadowOf(game).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("game", opened.getStringExtra("distribution"));
        assertTrue(Host.texts(launcher()).contains("Play"));
    }

    @Test
    public void optionsFallBackToDefaultsAndTheLegacyLanguageIsAdoptedOnce() {
        // With nothing saved, savedOption is null and option falls back to the defaults system and
        // off.
        assertEquals("system", Launch.option(context, "game_language"));
        assertEquals("off", Launch.option(context, "fps_counter"));
        assertNull(Launch.savedOption(context, "fps_counter"));
        Map<String, String> values = new HashMap<>();
        values.put("option.fps_counter", "fps");
        values.put("folder.game", "/elsewhere");
        // adopt applies the option. entry, yet the folder.game entry it also received is not
        // stored as the folder choice.
        Launch.adopt(context, values);
        assertEquals("fps", Launch.option(context, "fps_counter"));
        assertNull(State.get(context, "choices", "folder.game", null));

        // A legacy int under gameLanguage in the port preferences is converted on launcher start,
        // saved as the game_language option, and its key is removed.
        context.getSharedPreferences("port", Context.MODE_PRIVATE).edit().putInt("gameLanguage", 5).commit();
        launcher();
        assertEquals("de", Launch.savedOption(context, "game_language"));
        assertFalse(context.getSharedPreferences("port", Context.MODE_PRIVATE).contains("gameLanguage"));

        // A later legacy value is removed without replacing the choice already saved, so the
        // adoption happens once.
        context.getSharedPreferences("port", Context.MODE_PRIVATE).edit().putInt("gameLanguage", 2).commit();
        launcher();
        assertEquals("de", Launch.savedOption(context, "game_language"));
        assertFalse(context.getSharedPreferences("port", Context.MODE_PRIVATE).contains("gameLanguage"));
    }

    @Test
    public void theFpsOverlayShowsWhatItsModeAsksFor() {
        long[] count = {0};
        // Each call fills the buffer with 20000 and puts 50000 in the last slot, then adds 30 to
        // the running frame count. A 30-slot buffer gives (29 · 20 + 50) / 30 = 21.0 ms average
        // and 50.0 ms maximum, as the full mode expects.
        java.util.function.ToLongFunction<int[]> frames = out -> {
            java.util.Arrays.fill(out, 20000);
            out[out.length - 1] = 50000;
            return count[0] += 30;
        };
        // No overlay is created for a null or off mode.
        assertNull(FpsOverlay.create(context, null, frames, () -> null, () -> 0, null));
        assertNull(FpsOverlay.create(context, "off", frames, () -> null, () -> 0, null));

        FpsOverlay fps = FpsOverlay.create(context, "fps", frames, () -> "Vulkan", () -> 0.5, () -> "more");
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(fps);
        fps.start();
        // The two idles let the overlay refresh from the frame source before its text is read.
        Host.idle(600);
        Host.idle(600);
        String text = fps.getText().toString();
        assertTrue(text, text.matches("FPS \\d+"));
        fps.stop();

        FpsOverlay full = FpsOverlay.create(context, "full", frames, () -> "Vulkan", () -> 0.5, () -> "more");
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(full);
        full.start();
        Host.idle(600);
        Host.idle(600);
        text = full.getText().toString();
        // Full mode adds the frame times, the renderer name, the load to two decimals from 0.5 and
        // the extra text, one per line.
        assertTrue(text, text.matches("FPS \\d+\n21\\.0 ms avg · 50\\.0 ms max\nVulkan\nload 0\\.50\nmore"));
        full.stop();
        // After stop, resetting the count and idling 1200 ms leaves the text unchanged, so stop
        // halts the refreshes.
        count[0] = 0;
        Host.idle(1200);
        assertEquals(text, full.getText().toString());
    }
}
