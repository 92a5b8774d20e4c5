/*
 * Checks how a running game ends: a quit from the engine's menu, a quit asked for through the
 * reply file, an engine crash and renderer failures. Each case must end the same way, checked by
 * assertLauncherOpened: the launcher started for the same distribution, the activity finishing and
 * this process killed. Most cases also read launch.json to check the event the game recorded. The
 * engine's failure is chosen by setting PORT_ENGINE_FAIL before the start.
 */
package org.brinovik.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;

import java.io.File;

import org.brinovik.port.launcher.LauncherActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class GameEndTest {
    private File game;

    @Before
    public void setUp() throws Exception {
        Host.device();
        game = Host.game("game", true, true);
    }

    @After
    public void tearDown() throws Throwable {
        // Host.environment calls setenv on this process, so the value outlives the test; resetting
        // it keeps a failure chosen in one test out of the tests that run after it.
        Host.environment("PORT_ENGINE_FAIL", "");
    }

    /** The activity that the game opened next: the launcher, with the game's distribution. */
    private static void assertLauncherOpened(GameActivity activity) {
        // The extra must be "game", the folder that setUp made and that Host.play chose in the
        // launcher's browser.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("game", next.getStringExtra("distribution"));
        assertTrue(activity.isFinishing());
        // The game must also have asked for its own process to be killed, not only closed its
        // window.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    private static String lastLaunch(GameActivity activity) throws Exception {
        return Host.read(new File(activity.getFilesDir(), "launch.json"));
    }

    @Test
    public void quittingFromTheMenuEndsTheGameAndReturnsToTheLauncher() throws Exception {
        GameActivity activity = Host.startToMenu(Host.play(game)).get();
        Host.tap(activity, 400, 400);
        Host.until(activity::isFinishing);
        assertTrue(Host.log(), Host.log().contains("menu: quit\ngame thread returns 0"));
        assertLauncherOpened(activity);
        // The expected quotes are escaped, so the exit record is a JSON string nested inside the
        // file's object; code 0 follows the quit from the menu.
        assertTrue(lastLaunch(activity).contains("\\\"event\\\":\\\"exited\\\",\\\"code\\\":0"));
    }

    @Test
    public void quitToLauncherAsksFirst() throws Exception {
        GameActivity activity = Host.startInLevel(game);
        // A "!" line in port-reply.txt is a command to the activity; this one must ask for
        // confirmation before anything ends.
        Host.write(new File(Host.USERDATA, "port-reply.txt"), "!quit_to_launcher\n");
        Host.idle(400);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Quit the game and open the launcher?"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(50);
        assertLauncherOpened(activity);
    }

    @Test
    public void aCrashShowsItsCodeOnTheStatusScreen() throws Throwable {
        Host.environment("PORT_ENGINE_FAIL", "crash");
        GameActivity activity = Host.start(Host.play(game)).get();
        Host.until(() -> Host.texts(activity).toString().contains("code 3"));
        assertTrue(Host.texts(activity).contains(
                "The game stopped: code 3. Log: /sdcard/Painkiller/userdata/painkiller.log\n\nTap to open the launcher."));
        String launch = lastLaunch(activity);
        assertTrue(launch, launch.contains("\\\"event\\\":\\\"exited\\\",\\\"code\\\":3"));
        // The last shown text is the status screen's tap prompt; clicking it must lead back to the
        // launcher.
        Host.click(activity, Host.texts(activity).get(Host.texts(activity).size() - 1));
        assertLauncherOpened(activity);
    }

    @Test
    public void rendererFailuresBeforeAndAfterTheFirstFrameReachTheLauncher() throws Throwable {
        Host.environment("PORT_ENGINE_FAIL", "renderer");
        GameActivity activity = Host.start(Host.play(game)).get();
        Host.until(activity::isFinishing);
        assertLauncherOpened(activity);
        String launch = lastLaunch(activity);
        // With "renderer" the failure comes before any frame, so the record reports no lost device
        // and the log has no first frame.
        assertTrue(launch, launch.contains("renderer_failed") && launch.contains("\\\"deviceLost\\\":false"));
        assertTrue(Host.log(), !Host.log().contains("first frame: menu"));

        // Clearing the record of killed processes makes the second assertLauncherOpened prove a
        // new kill, not the first run's.
        ShadowProcess.clearKilledProcesses();
        // With "device-lost" the failure comes after the menu's first frame, and the record
        // reports deviceLost true.
        Host.environment("PORT_ENGINE_FAIL", "device-lost");
        GameActivity second = Host.start(Host.play(game)).get();
        Host.until(second::isFinishing);
        assertLauncherOpened(second);
        launch = lastLaunch(second);
        assertTrue(launch, launch.contains("renderer_failed") && launch.contains("\\\"deviceLost\\\":true"));
        assertTrue(Host.log(), Host.log().contains("first frame: menu"));
    }
}
