/*
 * Exercises the launcher's game options, its texture conversion and its last-failure report under
 * Robolectric. setUp resets Texts, builds a game folder and stores its path under folder.game in
 * the choices group, so each launcher built through LauncherTest.launcher opens on that folder.
 * The option tests read the choices back through Launch.option and through the game log after
 * Play. The texture tests poll the shown texts with Host.until until the expected status appears.
 * The report tests step a Launch record through its lifecycle calls and read the line shown under
 * the report heading.
 */
package org.brinovik.port.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.util.List;

import org.brinovik.port.GameActivity;
import org.brinovik.port.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherOptionsTest {
    private Context context;
    private File game;

    @Before
    public void setUp() throws Exception {
        context = Host.device();
        Texts.reset();
        game = Host.game("game", true, true);
        State.put(context, "choices", "folder.game", game.getPath());
    }

    /**
     * True only when some shown text equals the given text exactly; a text that merely contains it
     * does not count.
     */
    private static boolean shows(Activity activity, String text) {
        return Host.texts(activity).contains(text);
    }

    @Test
    public void optionsChosenInTheLauncherReachTheGameThroughPlay() throws Exception {
        LauncherActivity launcher = LauncherTest.launcher();
        List<String> texts = Host.texts(launcher);
        assertTrue(texts.toString(), texts.containsAll(List.of("Options", "Game language", "FPS display settings",
                "Off", "Fix compilation", "On", "Gameplay changes of the fix compilation")));
        // The positions chosen in the three drop-downs are read back as fr, full and 1 through
        // Launch.option.
        LauncherTest.choose(launcher, "Game language", 5);
        LauncherTest.choose(launcher, "FPS display settings", 2);
        LauncherTest.choose(launcher, "Gameplay changes of the fix compilation", 1);
        assertEquals("fr", Launch.option(context, "game_language"));
        assertEquals("full", Launch.option(context, "fps_counter"));
        assertEquals("1", Launch.option(context, "fixes_gameplay"));
        // Choosing full also shows the line describing that mode.
        assertTrue(shows(launcher, "FPS and frame times"));

        Host.click(launcher, "Play");
        // The intent that Play started is run up to the game menu. The log then has to show that
        // the language and gameplay choices arrived, and the full FPS mode has to put an
        // FpsOverlay in the game window.
        GameActivity activity = Host.startToMenu(org.robolectric.Shadows.shadowOf(launcher).getNextStartedActivity()).get();
        assertTrue(Host.log(), Host.log().contains("language: local launcherLanguage = \"fr\""));
        assertTrue(Host.log(), Host.log().contains("fixesGameplay=1"));
        assertNotNull(Host.find(activity.getWindow().getDecorView(), FpsOverlay.class));
    }

    @Test
    public void texturesAreScannedConvertedAndDeleted() throws Exception {
        // Two textures, in DXT1 and DXT5, make the launcher report two textures to convert
        // together with their total size.
        Host.texture(new File(game, "Data/Textures/a.dds"), "DXT1", 1000);
        Host.texture(new File(game, "Data/Textures/b.dds"), "DXT5", 1000);
        LauncherActivity launcher = LauncherTest.launcher();
        Host.until(() -> shows(launcher, "Textures to convert: 2 (2.3 KB)."));
        assertTrue(shows(launcher, "Converting unsupported textures can reduce decoding time and memory usage."));
        // Host.until waits for the status to change, and the following assert repeats the check so
        // that a failure prints every shown text.
        Host.click(launcher, "Convert to ETC2");
        Host.until(() -> shows(launcher, "Converted to ETC2: 2.3 KB."));
        assertTrue(Host.texts(launcher).toString(), shows(launcher, "Converted to ETC2: 2.3 KB."));
        // Deleting the converted copies brings back the original count and offers ASTC again.
        Host.click(launcher, "Delete the converted textures");
        Host.until(() -> shows(launcher, "Textures to convert: 2 (2.3 KB)."));
        assertTrue(shows(launcher, "Convert to ASTC"));

        // A second folder with no textures, stored before a new launcher is built, reports that
        // there is nothing to convert.
        File empty = Host.game("empty", true, true);
        State.put(context, "choices", "folder.game", empty.getPath());
        LauncherActivity other = LauncherTest.launcher();
        Host.until(() -> shows(other, "There are no textures to convert."));
        assertTrue(shows(other, "There are no textures to convert."));
    }

    @Test
    public void aStoppedConversionChangesNothing() throws Exception {
        // Forty DXT3 textures make the run long enough to show progress as "… KB of 9.1 KB" and to
        // be stopped midway.
        for (int i = 0; i < 40; i++)
            Host.texture(new File(game, "Data/Textures/t" + i + ".dds"), "DXT3", 100);
        LauncherActivity launcher = LauncherTest.launcher();
        Host.until(() -> shows(launcher, "Convert to ASTC"));
        Host.click(launcher, "Convert to ASTC");
        Host.until(() -> shows(launcher, "Stop") && Host.texts(launcher).stream().anyMatch(t -> t.matches(".+ KB of 9\\.1 KB")));
        assertTrue(shows(launcher, "Converting textures"));
        Host.click(launcher, "Stop");
        Host.until(() -> shows(launcher, "Stopped; nothing was changed."));
        Host.until(() -> shows(launcher, "Textures to convert: 40 (9.1 KB)."));
        assertTrue(Host.texts(launcher).toString(), shows(launcher, "Textures to convert: 40 (9.1 KB)."));
        // After the stop, no .pktex folder is left in the game folder.
        assertFalse(new File(game, ".pktex").exists());
    }

    @Test
    public void aRunsResultLineShowsOnlyForTheFolderItRanOn() throws Exception {
        Host.texture(new File(game, "Data/Textures/a.dds"), "DXT1", 100);
        // With .pktex already present as a folder, the ETC2 run ends with a line starting "Error:
        // ".
        new File(game, ".pktex").mkdirs();
        Host.game("other", true, true);
        LauncherActivity launcher = LauncherTest.launcher();
        Host.until(() -> shows(launcher, "Convert to ETC2"));
        Host.click(launcher, "Convert to ETC2");
        Host.until(() -> Host.texts(launcher).stream().anyMatch(t -> t.startsWith("Error: ")));
        assertTrue(Host.texts(launcher).toString(), Host.texts(launcher).stream().anyMatch(t -> t.startsWith("Error: ")));
        // After switching to the other folder through the browser, that error line must no longer
        // show.
        Host.click(launcher, "Folder…");
        Host.click(launcher, "other");
        Host.click(launcher, "Choose this folder");
        Host.until(() -> shows(launcher, "There are no textures to convert."));
        assertFalse(Host.texts(launcher).toString(), Host.texts(launcher).stream().anyMatch(t -> t.startsWith("Error: ")));
    }

    /**
     * Builds a fresh launcher and returns the one text right after the "Last game failure"
     * heading. When the heading is absent it returns an empty list, so no report compares equal to
     * List.of().
     */
    private static List<String> report() {
        LauncherActivity launcher = LauncherTest.launcher();
        List<String> texts = Host.texts(launcher);
        int heading = texts.indexOf("Last game failure");
        return heading < 0 ? List.of() : List.of(texts.get(heading + 1));
    }

    /** The launch of a game activity that Play started. */
    private static Launch launch() {
        // The plain Activity carries only the distribution extra "game", and Launch.attach builds
        // its record from that.
        return Launch.attach(Robolectric.buildActivity(Activity.class, new android.content.Intent()
                .putExtra("distribution", "game")).setup().get());
    }

    @Test
    public void theLastStartIsReportedWhileItFailed() {
        Launch launch = launch();
        assertEquals(List.of(), report());
        // starting alone counts as a start that has not reached the menu yet.
        launch.starting();
        assertEquals(List.of("The last start did not reach the menu."), report());
        // firstFrame marks the menu as reached, which clears the report.
        launch.firstFrame(null);
        assertEquals(List.of(), report());
        // failed reports its reason after the fixed prefix.
        launch.failed("no files");
        assertEquals(List.of("The last start stopped before the game began: no files"), report());
        // A renderer failure replaces the earlier report and shows its details on a second line.
        launch.rendererFailed("no Vulkan", false);
        assertEquals(List.of("The renderer failed\nDetails: no Vulkan"), report());
        launch.starting();
        // exiting with code 3 after starting and before any first frame reports a crash before the
        // menu.
        launch.exiting(3, null);
        assertEquals(List.of("The last start did not reach the menu (the game crashed)."), report());
        // A non-zero exited code keeps the crash report, while exited(0) clears it.
        launch.exited(2);
        assertEquals(List.of("The last start did not reach the menu (the game crashed)."), report());
        launch.exited(0);
        assertEquals(List.of(), report());
    }

    @Test
    public void aCrashAfterTheMenuIsNotReportedAsAStartThatDidNotReachIt() {
        Launch launch = launch();
        launch.starting();
        launch.firstFrame(null);
        // The first frame came before the crash exit here, so nothing is reported.
        launch.exiting(3, null);
        launch.exited(3);
        assertEquals(List.of(), report());
    }
}
