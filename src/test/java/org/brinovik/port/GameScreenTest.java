/*
 * Checks how GameActivity handles input and settings while the engine runs: the gyroscope, the
 * soft keyboard for chat, Back and held Back, the pause options with cheats, option replies from
 * the engine, a newly connected gamepad and the FPS overlay. Settings are set beforehand in the
 * "port" shared preferences or through Launch.adopt, and results are read from the engine's log,
 * the preferences, dialogs and toasts. The engine talks back by lines written to port-reply.txt,
 * which the reply helper writes and then waits for.
 */
package org.brinovik.port;

import static org.brinovik.port.Host.assertLogged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import java.io.File;
import java.util.Collections;

import org.brinovik.port.launcher.FpsOverlay;
import org.brinovik.port.launcher.Launch;
import org.brinovik.port.launcher.LauncherActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    private Context context;
    private File game;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        context = Host.device();
        game = Host.game("game", true, true);
        prefs = context.getSharedPreferences("port", Context.MODE_PRIVATE);
    }

    /**
     * port-reply.txt is deleted by Host.device before each test, so only the lines written here
     * reach the activity.
     */
    private static void reply(String text) throws Exception {
        Host.write(new File(Host.USERDATA, "port-reply.txt"), text);
        // The 300 ms idle gives the activity time to read the file and act on it before the test
        // checks the result.
        Host.idle(300);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void theGyroAimsInPlayAndNotInTheMenu() throws Exception {
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(gyro);
        // The gyroscope has to be added before the start so the activity can find it; mode 4 is
        // stored before the activity reads it.
        prefs.edit().putInt("gyroMode", 4).commit();
        GameActivity activity = Host.startInLevel(game);
        long now = SystemClock.elapsedRealtimeNanos();
        // Three samples 10 ms apart in sensor time, each with a turn on both axes, are sent to the
        // registered listener.
        for (int i = 0; i < 3; i++)
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro)
                    .setValues(new float[] {0.2f, 1f, 0}).setTimestamp(now + i * 10_000_000L).build());
        // The engine must log aim values as two decimals, so the samples reached it as aim while
        // in a level.
        assertLogged("^gyro -?\\d\\.\\d+ -?\\d\\.\\d+$");
        // get(0) fails unless a listener is registered, so this line also proves the gyroscope is
        // being listened to during play.
        assertTrue(shadowOf(sensors).hasListener(shadowOf(sensors).getListeners().get(0)));

        PhysicalInputTest.press(activity, KeyEvent.KEYCODE_ESCAPE, InputDevice.SOURCE_KEYBOARD);
        Host.idle(300);
        // Once the escape key has opened the menu the listener is removed, so the gyroscope no
        // longer aims.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void theSoftKeyboardWritesTheChatLine() throws Exception {
        // The layout and the hidden flag are stored before the start so the chat control is among
        // the shown touch controls.
        prefs.edit().putInt("touchLayout", 5).putBoolean("touchHiddensayAll", false).commit();
        GameActivity activity = Host.startInLevel(game);
        float[] chat = Host.control(activity, 35);
        // Control 35's centre comes from its accessibility bounds, so the tap lands on it wherever
        // the layout puts it.
        Host.tap(activity, chat[0], chat[1]);
        Host.idle(300);
        assertLogged("^ui action 32$");
        EditText editor = (EditText) Host.find(activity.getWindow().getDecorView(), EditText.class);
        assertTrue(editor.hasFocus());
        InputConnection input = editor.onCreateInputConnection(new EditorInfo());
        // The deletion removes the one character before the cursor, the "!", so "hello" is the
        // text sent when Done is pressed.
        input.commitText("hello!", 1);
        input.deleteSurroundingText(1, 0);
        input.performEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.idle(300);
        assertLogged("^chat \\(all\\): hello$");
        // Sending the line takes focus away from the editor again.
        assertFalse(editor.hasFocus());
    }

    @Test
    public void backClosesTheEditorEscapesWhileRunningAndOpensTheLauncherBeforeTheStart() throws Exception {
        // Built without Host.start, this activity gets no surface and its game never starts, so
        // Back here must open the launcher.
        GameActivity waiting = org.robolectric.Robolectric.buildActivity(GameActivity.class, Host.play(game)).setup().get();
        PhysicalInputTest.press(waiting, KeyEvent.KEYCODE_BACK, InputDevice.SOURCE_KEYBOARD);
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(waiting).getNextStartedActivity().getComponent().getClassName());
        assertTrue(waiting.isFinishing());

        GameActivity activity = Host.startInLevel(game);
        // Layout editing is the "editor" of the test's name; the first Back must only close it.
        Host.controls(activity).editLayout();
        PhysicalInputTest.press(activity, KeyEvent.KEYCODE_BACK, InputDevice.SOURCE_KEYBOARD);
        assertFalse(Host.controls(activity).isEditing());
        // No key 27 in the log shows that Back went to the editor and not to the engine.
        assertFalse(Host.log().contains("key 27"));
        PhysicalInputTest.press(activity, KeyEvent.KEYCODE_BACK, InputDevice.SOURCE_KEYBOARD);
        // The second Back reaches the engine as a down and an up, and the menu opens between them
        // while the activity stays open.
        assertLogged("^key 27 down\nmenu opened\nkey 27 up$");
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aHeldBackOpensTheMenuOnce() throws Exception {
        GameActivity activity = Host.startInLevel(game);
        long down = SystemClock.uptimeMillis();
        // Repeats 0 to 2 share one down time, as a held key sends them.
        for (int repeat = 0; repeat < 3; repeat++)
            activity.dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_BACK, repeat, 0, 1, 0, 0, InputDevice.SOURCE_KEYBOARD));
        PhysicalInputTest.key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, InputDevice.SOURCE_KEYBOARD, down);
        // The engine sees all three downs, yet the menu opens only after the first.
        assertLogged("^key 27 down\nmenu opened\nkey 27 down\nkey 27 down\nkey 27 up$");
        // 1 is the state after startToMenu, unlike the 2 that startInLevel waits for, so the game
        // is in its menu.
        assertEquals(1, GameActivity.nativeGameState());
    }

    @Test
    public void thePauseOptionsOfferCheatsAndTheRefusalIsToasted() throws Exception {
        prefs.edit().putBoolean("cheats", true).commit();
        GameActivity activity = Host.startInLevel(game);
        long down = SystemClock.uptimeMillis();
        // Start is held across a 700 ms idle before its release, after which a dialog of options
        // is shown.
        PhysicalInputTest.key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START, InputDevice.SOURCE_GAMEPAD, down);
        Host.idle(700);
        PhysicalInputTest.key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_START, InputDevice.SOURCE_GAMEPAD, down);
        // Item 1 of the pause options opens the cheats list, whose item 1 is then chosen.
        shadowOf(dialog()).clickOnItem(1);
        Host.idle(100);
        shadowOf(dialog()).clickOnItem(1);
        Host.idle(100);
        assertLogged("^cheat 1 applied$");
        // After cheat 1 the low seven bits of the weapon state must all be set.
        assertEquals(0x7f, GameActivity.nativeWeaponState() & 0x7f);

        // With difficulty=2 from the engine, cheat 4 below is refused and a toast gives the rule.
        reply("difficulty=2\n");
        dialog().dismiss();
        // The earlier dialog is dismissed first so pauseOptions opens a new one, which dialog()
        // then returns.
        activity.pauseOptions();
        shadowOf(dialog()).clickOnItem(1);
        Host.idle(100);
        shadowOf(dialog()).clickOnItem(4);
        Host.idle(100);
        assertLogged("^cheat 4 refused$");
        assertEquals("Cheats are available on the first two difficulties in single-player.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theEnginesOptionsRepliesAreStoredAndApplied() throws Exception {
        GameActivity activity = Host.startInLevel(game);
        // Each key=value line is one option the engine reports; the test checks that each is
        // stored or acted on.
        reply("renderScale=80\ntouchOpacityPct=50\nfpsCap=30\nbloomWarning=1\ncheats=1\n");
        assertEquals(80, prefs.getInt("renderScale", 0));
        // touchOpacityPct=50 is stored as the float 0.5 under touchOpacity, while renderScale
        // keeps its integer 80.
        assertEquals(0.5f, prefs.getFloat("touchOpacity", 0), 0.001f);
        assertTrue(prefs.getBoolean("cheats", false));
        assertLogged("^fps cap 30$");
        assertLogged("^renderScale=80$");
        // bloomWarning=1 shows a dialog titled Bloom, and cheats=1 toasts how to reach the cheats.
        assertEquals("Bloom", shadowOf(dialog()).getTitle().toString());
        assertEquals("In a single-player level, press Pause and choose Cheats.", ShadowToast.getTextOfLatestToast());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(50);
        reply("bloomWarning=1\n");
        // After the warning was accepted, a second bloomWarning=1 shows no new dialog, so the
        // latest dialog is still the closed one.
        assertFalse(dialog().isShowing());

        reply("!edit_layout\n");
        assertTrue(Host.controls(activity).isEditing());
        reply("!restart\n");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        // !restart opens the launcher with the restart extra and finishes the game.
        assertTrue(next.getBooleanExtra("restart", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aConnectedGamepadPromptsToHideTheTouchControls() throws Exception {
        ActivityController<GameActivity> controller = Host.startToMenu(Host.play(game));
        InputManager inputs = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
        // The first device has only the gamepad source and must raise no prompt on resume.
        shadowOf(inputs).addInputDevice(new InputDevice.Builder().setId(7).setName("Fingerprint gpio")
                .setSources(InputDevice.SOURCE_GAMEPAD).setExternal(true).build());
        // Pausing and resuming the activity makes it look at the connected devices again.
        controller.pause().resume();
        Host.idle(100);
        assertNull(ShadowDialog.getLatestDialog());

        // The second device adds the joystick source, and its resume brings the prompt.
        shadowOf(inputs).addInputDevice(new InputDevice.Builder().setId(8).setName("Wireless Controller")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).setExternal(true).build());
        controller.pause().resume();
        Host.idle(100);
        assertEquals("A gamepad or a keyboard and mouse is connected. Hide the on-screen controls?",
                shadowOf(dialog()).getMessage().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        assertFalse(prefs.getBoolean("touchVisible", true));
        // Accepting the prompt stores touchVisible false and syncs touch=0 to the engine.
        assertLogged("^port sync touch=0 display=60\\.0$");
    }

    @Test
    public void theDisplayRateSetsTheCapAndTheFpsOverlayShowsTheEnginesFrames() throws Exception {
        // option.fps_counter set to "fps" turns the overlay on for the next start.
        Launch.adopt(context, Collections.singletonMap("option.fps_counter", "fps"));
        GameActivity activity = Host.startToMenu(Host.play(game)).get();
        // With no cap stored, the cap is taken from the 60 Hz display and stored as 60 in fpsCap.
        assertLogged("^fps cap 60, display 60\\.0 Hz, 1 rates$");
        assertEquals(60f, prefs.getFloat("fpsCap", 0), 0);
        FpsOverlay overlay = (FpsOverlay) Host.find(activity.getWindow().getDecorView(), FpsOverlay.class);
        assertNotNull(overlay);
        // The pattern asks for a count of at least 1, so the overlay shows frames the engine has
        // drawn.
        Host.until(() -> overlay.getText().toString().matches("FPS [1-9]\\d*"));
        assertTrue(overlay.getText().toString(), overlay.getText().toString().matches("FPS [1-9]\\d*"));

        // A stored cap of 45 must win over the display rate on the next start, whose fresh log
        // shows only that start.
        prefs.edit().putFloat("fpsCap", 45).commit();
        Host.startToMenu(Host.play(game));
        assertLogged("^fps cap 45, display 60\\.0 Hz, 1 rates$");
    }

    @Test
    public void theFpsOverlayStandsClearOfThePauseButton() throws Exception {
        Launch.adopt(context, Collections.singletonMap("option.fps_counter", "fps"));
        GameActivity activity = Host.startInLevel(game);
        FpsOverlay overlay = (FpsOverlay) Host.find(activity.getWindow().getDecorView(), FpsOverlay.class);
        Host.until(() -> overlay.getText().toString().startsWith("FPS ") && overlay.getLayout() != null);
        android.text.Layout layout = overlay.getLayout();
        int[] at = new int[2];
        overlay.getLocationInWindow(at);
        // The text's box in window coordinates: the view's position plus padding plus the drawn
        // line's left and right, with the layout's height.
        Rect text = new Rect(at[0] + overlay.getTotalPaddingLeft() + (int) layout.getLineLeft(0),
                at[1] + overlay.getTotalPaddingTop(),
                at[0] + overlay.getTotalPaddingLeft() + (int) Math.ceil(layout.getLineRight(0)),
                at[1] + overlay.getTotalPaddingTop() + layout.getHeight());
        Rect pause = new Rect();
        // The pause control's bounds come from its accessibility node, as a screen reader would
        // see them.
        Host.controls(activity).getAccessibilityNodeProvider().createAccessibilityNodeInfo(TouchLayout.PAUSE)
                .getBoundsInScreen(pause);
        assertFalse(text + " " + pause, Rect.intersects(text, pause));
    }
}
