/*
 * Checks what GameActivity does before and while the engine starts: the values it passes to the
 * engine, refusals without storage access or game files, reasons for a wrong or incomplete game
 * folder, and the unpacking of fix layers. Each start goes through Host.play and Host.start, so
 * the intent is the launcher's own and the log holds only that start. Options are set as the
 * launcher would set them through Launch.adopt.
 */
package org.brinovik.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.brinovik.port.launcher.Launch;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = Host.device();
    }

    /**
     * Waits 300 ms for the status screen and joins its shown texts one per line for the
     * assertions.
     */
    private static String status(GameActivity activity) {
        Host.idle(300);
        return String.join("\n", Host.texts(activity));
    }

    @Test
    public void theEngineGetsTheGameUserdataPortValuesAndTheLaunchLanguage() throws Exception {
        File game = Host.game("game", true, true);
        Launch.adopt(context, Collections.singletonMap("option.game_language", "de"));
        Host.startToMenu(Host.play(game));
        String log = Host.log();
        assertTrue(log, log.contains("start game=" + game.getAbsolutePath()));
        assertTrue(log, log.contains("userdata=" + Host.USERDATA));
        // 800 by 450 is the landscape size that Host.start sets before building the activity.
        assertTrue(log, log.contains("displayWidth=800\ndisplayHeight=450"));
        assertTrue(log, log.contains("language: local launcherLanguage = \"de\""));
        // Host.device deletes Loader.lua before each test, so this file was written by this start
        // with the chosen language in its first line.
        String loader = Host.read(new File(Host.USERDATA, "overlay/Data/LScripts/Loader.lua"));
        assertTrue(loader, loader.startsWith("local launcherLanguage = \"de\"\n--"));
        // 1 is the menu's state, as opposed to the 2 that startInLevel waits for.
        assertEquals(1, GameActivity.nativeGameState());
    }

    @Test
    public void aStartWithoutAccessOrFilesIsRefused() throws Exception {
        File game = Host.game("game", true, true);
        // Taking away all-files access must stop the start before the engine runs, so the log has
        // no "start game".
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), context.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        String text = status(Host.start(Host.play(game)).get());
        assertTrue(text, text.contains("needs access to all files to read " + game));
        assertFalse(Host.log().contains("start game"));

        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), context.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Levels.pak goes first because File.delete cannot remove a folder that still holds a
        // file.
        new File(game, "Data/Levels.pak").delete();
        new File(game, "Data").delete();
        text = status(Host.start(Host.play(game)).get());
        assertTrue(text, text.contains("files not found in " + game));
        assertFalse(Host.log().contains("start game"));
    }

    @Test
    public void anImageProblemEndsTheStartWithItsReason() throws Exception {
        // The executable Host.game writes without windows does not begin with "MZ", so the check
        // of Bin/Painkiller.exe fails.
        File game = Host.game("other", false, true);
        GameActivity activity = Host.start(Host.play(game)).get();
        Host.until(() -> Host.texts(activity).size() > 0 && status(activity).contains("Bin/"));
        String text = status(activity);
        assertTrue(text, text.contains("Bin/Painkiller.exe is not the file of"));

        // Host.game always makes Data, so this folder has a Data folder with nothing in it, unlike
        // the deleted Data above that gave "files not found".
        game = Host.game("empty", true, false);
        GameActivity second = Host.start(Host.play(game)).get();
        Host.until(() -> status(second).contains("lack"));
        assertTrue(status(second), status(second).contains("The game files lack Data."));
        // The engine thread started here and returned 2, and its reason is shown on the status
        // screen.
        assertTrue(Host.log(), Host.log().contains("game thread returns 2"));
    }

    @Test
    public void theChosenFixSetsUnpackOnceAndReachTheEngineAsItsLayer() throws Exception {
        File game = Host.game("game", true, true);
        Launch.adopt(context, Collections.singletonMap("option.fixes_gameplay", "1"));
        Host.startToMenu(Host.play(game));
        // The chosen fix set unpacks into one folder under the app's fixes folder.
        File[] layers = new File(context.getFilesDir(), "fixes").listFiles();
        assertEquals(1, layers.length);
        File layer = layers[0];
        assertTrue(layer.getName(), layer.getName().startsWith("fixes+gameplay-"));
        // The .done file marks the layer as fully unpacked.
        assertTrue(new File(layer, ".done").isFile());
        assertEquals(List.of("-- test data: the gameplay change to the same file\n",
                "-- test data: the essential fix of the HUD\n"),
                List.of(Host.read(new File(layer, "Data/LScripts/Weapons.lua")),
                        Host.read(new File(layer, "Data/LScripts/Hud.lua"))));
        String log = Host.log();
        // The log reports fixes=1 as well, though only the gameplay option was adopted.
        assertTrue(log, log.contains("fixesFound=1\nfixes=1\nfixesGameplay=1\n"));

        // Changing a file of the finished layer and starting again must leave the change in place,
        // so a layer is unpacked once.
        Host.write(new File(layer, "Data/LScripts/Hud.lua"), "kept");
        Host.startToMenu(Host.play(game));
        assertEquals("kept", Host.read(new File(layer, "Data/LScripts/Hud.lua")));

        // The two options are adopted one at a time, and both must reach the engine as 0 while the
        // fix stays found.
        Launch.adopt(context, Collections.singletonMap("option.fixes", "0"));
        Launch.adopt(context, Collections.singletonMap("option.fixes_gameplay", "0"));
        Host.startToMenu(Host.play(game));
        log = Host.log();
        assertTrue(log, log.contains("fixesFound=1\nfixes=0\nfixesGameplay=0\n"));
    }
}
