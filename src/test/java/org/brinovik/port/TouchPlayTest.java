/*
 * Drives the in-level touch controls of GameActivity under Robolectric and checks their effects
 * through the log lines matched by assertLogged and through the native state getters. Each test
 * starts a level on the game folder built in setUp. It then taps, drags or holds either at fixed
 * screen points or at the point Host.control returns for a control index, so the tests rely on the
 * layout keeping those indices.
 */
package org.brinovik.port;

import static org.brinovik.port.Host.assertLogged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchPlayTest {
    private File game;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test gets a freshly built game folder to start its level
        // on.
        Host.device();
        game = Host.game("game", true, true);
    }

    @Test
    public void aMenuTapPlaysThenTheStickMovesTheRightSideLooksAndAButtonPresses() throws Exception {
        GameActivity activity = Host.startInLevel(game);
        Host.find(activity, "Tap to move the cursor and click. Drag to look around. The edge swipe stays Back inside the game.");
        // Reaching the level goes through a menu press at the normalised point 0.50, 0.22 and the
        // new-level entry; the patterns pin two decimals.
        assertLogged("^menu press at 0\\.50 0\\.22$");
        assertLogged("^menu: new level$");

        // A 60 px drag to the right at the lower left logs a non-zero move x between 0.10 and
        // 0.99, zero move y and no look, so that side acts as the move stick.
        Host.drag(activity, 100, 350, 160, 350, true);
        assertLogged("^touch move 0\\.[1-9]\\d -?0\\.00 look 0\\.0 0\\.0$");
        // The same 60 px drag at the upper right only looks: move stays at zero and the look x
        // starts with a non-zero digit.
        Host.drag(activity, 500, 150, 560, 150, true);
        assertLogged("^touch move 0\\.00 0\\.00 look [1-9][\\d.]* -?0\\.0$");
        // The control at index 2 sets bit 0x4 in the logged button mask when tapped.
        float[] jump = Host.control(activity, 2);
        Host.tap(activity, jump[0], jump[1]);
        assertLogged("^buttons 0x4$");
    }

    @Test
    public void theWeaponWheelTheAmmoSwipeAndTheWeaponTapSwitchWeapons() throws Exception {
        GameActivity activity = Host.startInLevel(game);
        float[] weapon = Host.control(activity, 5);
        // The wheel centres on the touch, kept 116 px (its radius) inside the screen; slot 3's
        // sector points up and to the right.
        float centerX = Math.max(116, Math.min(684, weapon[0])), centerY = Math.max(116, Math.min(334, weapon[1]));
        // The angle (2.5 / 7) · 2π − π is about −0.90 rad, so cos ≈ 0.62 and sin ≈ −0.78; the 80
        // px end point lands about 50 px right of and 62 px above the centre, inside the 116 px
        // radius.
        double angle = (2.5 / 7) * 2 * Math.PI - Math.PI;
        Host.drag(activity, weapon[0], weapon[1], centerX + (float) Math.cos(angle) * 80,
                centerY + (float) Math.sin(angle) * 80, true);
        assertLogged("^weapon 3$");
        // The mask 0xfffff keeps bits 0 to 19: the low field reads 0x0f, bits 8 and up hold weapon
        // 3, and bits 16 and up hold 1. The later asserts show that bits 16 and up track the
        // weapon held before.
        assertEquals(0x0f | 3 << 8 | 1 << 16, GameActivity.nativeWeaponState() & 0xfffff);

        // A 60 px leftward swipe in the bottom-right corner steps the weapon from 3 down to 2.
        Host.drag(activity, 760, 430, 700, 430, true);
        assertLogged("^weapon 2$");
        // Mask 0x7ff00 keeps bits 8 to 18 only, so the low field is ignored here.
        assertEquals(2 << 8 | 3 << 16, GameActivity.nativeWeaponState() & 0x7ff00);

        // A plain tap on the weapon control swaps current and previous weapon, 3 and 2 trading
        // places.
        Host.tap(activity, weapon[0], weapon[1]);
        assertEquals(3 << 8 | 2 << 16, GameActivity.nativeWeaponState() & 0x7ff00);
    }

    @Test
    public void aTapOnTheScoresPinsThemAndALongPressOnTheMenuButtonOpensTheEditor() throws Exception {
        GameActivity activity = Host.startInLevel(game);
        assertEquals("Menu; long press to arrange the buttons", Host.controls(activity).getAccessibilityNodeProvider()
                .createAccessibilityNodeInfo(6).getContentDescription().toString());
        // A tap at the top centre, over the scores, logs button bit 0x100.
        Host.tap(activity, 400, 20);
        assertLogged("^buttons 0x100$");

        float[] menu = Host.control(activity, 6);
        // Holding for 700 ms of idle time before the release makes this a long press. A short tap
        // on the same control opens the game menu instead, as the next test shows.
        Host.touch(activity, MotionEvent.ACTION_DOWN, menu[0], menu[1]);
        Host.idle(700);
        Host.touch(activity, MotionEvent.ACTION_UP, menu[0], menu[1]);
        Host.idle(50);
        assertNotNull(Host.find(activity.getWindow().getDecorView(), TouchLayoutEditor.class));
        assertTrue(Host.controls(activity).isEditing());
    }

    @Test
    public void aShortTapOnTheMenuButtonAndTheBackEdgeSwipeOpenTheGameMenu() throws Exception {
        GameActivity activity = Host.startInLevel(game);
        float[] menu = Host.control(activity, 6);
        Host.tap(activity, menu[0], menu[1]);
        assertLogged("^menu opened$");
        Host.tap(activity, 400, 100);
        assertLogged("^menu: resume level$");

        // An inward swipe that starts 2 px from the left edge sends key 27 down, and the native
        // game state then reads 1.
        Host.drag(activity, 2, 440, 90, 440, true);
        assertLogged("^key 27 down$");
        assertEquals(1, GameActivity.nativeGameState());
    }
}
