package org.brinovik.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
    @Test
    public void theEngineGetsTheGameUserdataPortValuesAndLanguage() throws Exception {
        Context context = Host.device();
        File game = Host.game("game", true, true);
        Intent intent = new Intent(context, GameActivity.class).putExtra("folder.game", game.getPath())
                .putExtra("distribution", "game").putExtra("option.game_language", "de");
        Host.startToMenu(intent);
        String log = Host.log();
        assertTrue(log, log.contains("start game=" + game.getAbsolutePath()));
        assertTrue(log, log.contains("userdata=" + Host.USERDATA));
        assertTrue(log, log.contains("displayWidth=800"));
        assertTrue(log, log.contains("language: local launcherLanguage = \"de\""));
        assertEquals(1, GameActivity.nativeGameState());
    }
}
