package org.brinovik.port;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.brinovik.port.launcher.LauncherActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: runs the program as a user would, with the host's part done by Host. It starts the
 * launcher, prints what its screen shows and saves target/launcher.png. Given -Dgame=FOLDER it
 * chooses that folder in the launcher, taps Play, prints the game screen and the engine
 * stand-in's log, saves target/game.png, then plays and quits from the game's menu and shows the
 * launcher again (target/launcher-after.png).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context context = Host.device();
        String folder = System.getProperty("game");
        File game = folder == null || folder.isEmpty() ? null : new File(folder).getAbsoluteFile();
        if (game != null)
            ShadowEnvironment.setExternalStorageDirectory(game.getParentFile().toPath());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Host.idle(100);
        if (game != null) {
            Host.find(launcher, texts(launcher, 6)).performClick();
            Host.find(launcher, game.getName()).performClick();
            Host.find(launcher, texts(launcher, 50)).performClick();
            // The texture scan runs off the UI thread.
            Host.idle(1000);
        }
        show("launcher", launcher);
        if (game == null)
            return;

        Host.find(launcher, texts(launcher, 0)).performClick();
        Intent play = shadowOf(launcher).getNextStartedActivity();
        GameActivity activity = Host.start(play).get();
        Host.until(() -> Host.logged("first frame") || Host.logged("game thread returns"));
        Host.idle(500);
        show("game", activity);
        if (Host.logged("first frame: menu")) {
            tap(activity, 0.5f, 0.25f);
            Host.idle(500);
            show("game-level", activity);
            GameActivity.nativeKey(27, true);
            GameActivity.nativeKey(27, false);
            Host.idle(300);
            tap(activity, 0.5f, 0.75f);
            Host.until(() -> activity.isFinishing());
        }
        System.out.println("== engine stand-in's log\n" + Host.log());
        show("launcher-after", Robolectric.buildActivity(LauncherActivity.class).setup().get());
    }

    private static String texts(Activity activity, int row) throws Exception {
        java.lang.reflect.Method t = Class.forName("org.brinovik.port.launcher.Texts")
                .getDeclaredMethod("t", Context.class, int.class);
        t.setAccessible(true);
        return (String) t.invoke(null, activity, row);
    }

    /** A tap at the fractions of the screen. */
    private static void tap(Activity activity, float x, float y) {
        View view = activity.getWindow().getDecorView();
        Host.tap(activity, x * view.getWidth(), y * view.getHeight());
    }

    /** Prints the screen's texts and saves it as target/NAME.png. */
    static void show(String name, Activity activity) throws IOException {
        Host.idle(100);
        System.out.println("== " + name + " screen:");
        for (String text : Host.texts(activity))
            System.out.println("  " + text.replace("\n", "\n  "));
        View view = activity.getWindow().getDecorView();
        int width = Math.max(1, view.getWidth()), height = Math.max(1, view.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File png = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved " + png.getAbsolutePath());
    }
}
