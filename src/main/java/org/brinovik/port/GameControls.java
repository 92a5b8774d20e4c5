/*
 * Lays out, draws and hit-tests a set of on-screen game controls over the native surface, and
 * turns touches on them into native input. Saved state from SharedPreferences holds custom
 * positions as fractions of the view, sizes in dp, hidden flags and per-button opacity.
 * buildLayout turns it into pixel circles whenever layoutDirty is set. Every touch first re-reads
 * the native touch context, whose low two bits decide whether the touch is ignored, moves the menu
 * cursor, or goes to TouchInput, the weapon gesture, the pause and scoreboard handlers or the
 * back-edge swipe. A layout editor drags, pinches and hides controls on snapshots that are saved
 * or rolled back as a whole. Shown controls are also published as clickable virtual accessibility
 * buttons.
 */
package org.brinovik.port;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.Arrays;

// On-screen touch controls drawn over the native rendering surface. Outside
// gameplay, touches drive the native menu cursor: drag to move it, tap to select.
final class GameControls extends View {
    /**
     * Colour for pressed rings and icons, the pinned-scoreboard dot and the selected wheel sector;
     * the pressed halo in drawControl uses the same RGB with lower alpha.
     */
    private static final int ACCENT = 0xFFE0452B;
    /**
     * Look gain at 100 percent look speed; reloadSettings scales it by lookPercent, so 150 percent
     * gives 1.5 times this value.
     */
    static final float DEFAULT_TOUCH_LOOK = 0.70967746f;
    /**
     * Multiplies the look sensitivity in configureInput before it is divided by the screen
     * density.
     */
    static final float COUNTS_PER_DEGREE = 3.1f;
    /**
     * Stored under "touchLayout"; any lower stored value runs the migration in reloadSettings,
     * which then writes this value.
     */
    private final static int LAYOUT_VERSION = 5;
    // Low two bits of the native touch context.
    static final int MODE_NONE = 1, MODE_WORLD = 2, MODE_POINTER = 3;
    // Pseudo actions for controls that are not plain button masks.
    private static final int WEAPON = -5;
    /**
     * Returned by action for the pause-game, screenshot, chat and flashlight controls; pointerDown
     * sends these through nativeTouchUiAction instead of holding a button bit.
     */
    private static final int UI_ACTION = -6;
    /**
     * Returned by action for the four move buttons; the actual direction comes from direction()
     * and is held in TouchInput rather than sent as a mask.
     */
    private static final int DIRECTION = -7;
    /**
     * Base id for the per-slot custom accessibility actions on the weapon button; slot i uses this
     * plus i, and performAction subtracts it back to recover the slot.
     */
    private static final int PICK_SLOT_ACTION = 2130772224;
    /**
     * Scoreboard presses shorter than this many milliseconds toggle the pinned state in scoresUp;
     * longer presses only show it while held.
     */
    private static final long SCORES_TAP_MS = 300L;

    /**
     * Called from syncContext with the full native context value each time it differs from the
     * last value seen.
     */
    interface ContextListener {
        void changed(long context);
    }

    /**
     * Owner callbacks for the layout editor panel and for the long-press and tap actions of the
     * menu button.
     */
    interface Host {
        void showLayoutEditor(GameControls view);
        void closeLayoutEditor();
        void refreshLayoutEditor();
        // True only when a pause options page accepted the request.
        boolean pauseOptions();
    }

    /**
     * Supplies localized text through say and the one-time weapon wheel hint.
     */
    private final GameActivity activity;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * System bar and display cutout insets stored as distances from each view edge, not as a
     * rectangle in view coordinates; the usable right edge is getWidth() - safe.right.
     */
    private final Rect safe = new Rect();
    /**
     * Pixel centre and radius per control, written by buildLayout only for controls it places;
     * entries with shown false keep stale values.
     */
    private final float[] controlX = new float[TouchLayout.COUNT];
    private final float[] controlY = new float[TouchLayout.COUNT];
    private final float[] controlR = new float[TouchLayout.COUNT];
    /**
     * Saved placement per control as fractions 0..1 of the full view, with x mirrored for
     * left-handed layouts where TouchLayout.mirrorsCustomX allows; NaN means the default anchor is
     * used.
     */
    private final float[] customX = new float[TouchLayout.COUNT];
    private final float[] customY = new float[TouchLayout.COUNT];
    /**
     * Saved size per control in dp; NaN or any non-finite value means the TouchLayout default
     * size.
     */
    private final float[] customSize = new float[TouchLayout.COUNT];
    /**
     * User choice to hide a control; the default for each control comes from
     * TouchLayout.hiddenByDefault.
     */
    private final boolean[] hidden = new boolean[TouchLayout.COUNT];
    /**
     * Percent 0..100 applied to every alpha of a control in drawControl; 100 is the default and is
     * not stored.
     */
    private final int[] buttonOpacity = new int[TouchLayout.COUNT];
    /**
     * Result of the last buildLayout: only controls marked here are drawn, hit-tested, excluded
     * from back gestures and exposed to accessibility.
     */
    private final boolean[] shown = new boolean[TouchLayout.COUNT];
    /**
     * Rectangles as {left, top, right, bottom} in pixels. occupied holds the slots already taken
     * in the current buildLayout, and reserved holds areas default placements must avoid, such as
     * the HUD and the stick.
     */
    private final java.util.ArrayList<float[]> occupied = new java.util.ArrayList<>(), reserved = new java.util.ArrayList<>();

    /**
     * dp is the display density and scale the user size factor; layoutScale is that factor after
     * fitting to the screen height. edgeX/edgeY mark where a back-edge swipe began, editDX/editDY
     * the offset from the dragging finger to the control centre, and pinchSpan/pinchSize the
     * starting finger distance and dp size of a pinch.
     */
    private float dp, scale = 1f, layoutScale = 1f, opacity = 0.65f, sensitivity = DEFAULT_TOUCH_LOOK, zoomGain = 0.5f, hudScale = 1f, edgeX, edgeY, editDX, editDY, pinchSpan, pinchSize;
    /**
     * layoutDirty forces buildLayout before the next draw, hit test or accessibility query;
     * playing is true while the native context is in MODE_WORLD.
     */
    private boolean touchVisible = true, zoomAvailable, leftHanded, invertY, staticStick, playing, layoutDirty = true, fullScreenLayout, editing, weaponWheel, weaponSwipe, weaponButtons;
    /**
     * Pointer ids owned by each gesture, -1 when free. editControl is the control selected in the
     * editor, or -1 for none. weaponTap picks the weapon button's tap behaviour, and 0 means no
     * tap action.
     */
    private int weaponTap, edgeId = -1, editId = -1, pauseId = -1, editControl = -1, pinchId = -1;

    /**
     * Collects stick, look and button state and passes it to the sink created in the constructor.
     */
    private final TouchInput input;
    /**
     * Tracks the weapon button pointer, its swipe and tap, and the wheel geometry and selection.
     */
    private final WeaponGesture weapon = new WeaponGesture();
    /**
     * Localized weapon names, and the same names split at the first space into at most two lines
     * for the wheel centre.
     */
    private final String[] stockNames = new String[WeaponGesture.SLOT_COUNT];
    private final String[][] stockNameLines = new String[WeaponGesture.SLOT_COUNT][];
    /**
     * swallowed is a pointer whose remaining events are ignored until it lifts. weaponState is the
     * last native weapon state: per-slot availability bits from bit 0, the active slot plus one in
     * bits 8..10, and name bits from bit 20.
     */
    private int scoresId = -1, swallowed = -1, weaponState;
    /**
     * Uptime of the scoreboard press, compared against SCORES_TAP_MS on release.
     */
    private long scoresTime;
    /**
     * Snapshots taken by editLayout and copied back when the editor is cancelled.
     */
    private float[] savedX, savedY, savedSize;
    private boolean[] savedHidden;
    private int[] savedOpacity;
    /**
     * Lets excludeBackGesture log its rectangles only once for this view.
     */
    private boolean excludeLogged;
    /**
     * Starts at 1, whose low two bits are MODE_NONE. syncContext replaces it with the native
     * value, and it is passed along with every native touch call.
     */
    private long cursorContext = 1L;
    /**
     * Pointer id that drives the native menu cursor outside gameplay.
     */
    private int menuId = -1;
    /**
     * Scratch arrays for visualState, compared across one move event to decide whether a redraw is
     * needed.
     */
    private final int[] visualBefore = new int[3];
    private final int[] visualAfter = new int[3];
    private ContextListener contextListener;
    private Host host;
    /**
     * Run when this view loses pointer capture.
     */
    private Runnable captureLost;
    /**
     * Polls the native context every 100 ms while attached, so mode, zoom and weapon-wheel changes
     * show up even without touches. It is posted in onAttachedToWindow and removed in
     * onDetachedFromWindow.
     */
    private final Runnable contextPoll = new Runnable() {
        @Override
        public void run() {
            syncContext();
            postDelayed(this, 100);
        }
    };
    /**
     * Fires after the long-press timeout started by pauseDown. It does nothing if the press
     * already ended, play stopped or the editor is open.
     */
    private final Runnable pauseHold = new Runnable() {
        @Override
        public void run() {
            if (pauseId >= 0 && playing && !editing) {
                // When the host takes the long press, the pointer is swallowed so its release does
                // not also trigger the tap action in pointerUp.
                if (host != null && host.pauseOptions()) {
                    swallowed = pauseId;
                    pauseId = -1;
                } else {
                    // Otherwise a long press on the menu button opens the layout editor.
                    pauseId = -1;
                    editLayout();
                    haptic(HapticFeedbackConstants.LONG_PRESS);
                }
            }
        }
    };
    /**
     * Run by edgeUp after an inward swipe from a lower side edge; while it is null, inBackEdge
     * never claims a touch.
     */
    private Runnable backAction;

    GameControls(GameActivity activity) {
        super(activity);
        this.activity = activity;
        refreshLanguage();
        setFocusable(true);
        setFocusableInTouchMode(true);
        setHapticFeedbackEnabled(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        // Each TouchInput frame goes to the native side together with the current context.
        input = new TouchInput(new TouchInput.Sink() {
            @Override
            public void submit(float moveX, float moveY, float lookX, float lookY, int buttons) {
                // A false return means the native side refused the frame, so held input is dropped
                // and the context is read again.
                if (!GameActivity.nativeTouch(moveX, moveY, lookX, lookY, buttons, cursorContext)) {
                    GameControls.this.input.cancel();
                    syncContext();
                }
            }

            @Override
            public void reset() {
                GameActivity.nativeTouchReset();
            }
        });
        // Runs after input is assigned, because reloadSettings configures it.
        reloadSettings();
    }

    void setHost(Host value) { host = value; }
    void setContextListener(ContextListener value) { contextListener = value; }
    void setCaptureLost(Runnable value) { captureLost = value; }
    @Override
    public void onPointerCaptureChange(boolean hasCapture) {
        super.onPointerCaptureChange(hasCapture);
        // Pointer capture was withdrawn; let the owner recover.
        if (!hasCapture && captureLost != null) captureLost.run();
    }
    void setBackAction(Runnable value) { backAction = value; }

    private SharedPreferences prefs() {
        // All settings live in one private preferences file named "port".
        return getContext().getSharedPreferences("port", Context.MODE_PRIVATE);
    }

    // Look speed in percent, derived from the older "touchLook" value when no
    // percentage has been stored yet, and kept within 20..300.
    static int lookPercent(SharedPreferences prefs) {
        // Example: with no touchLookPct and a touchLook of 0.33, 0.33 / 0.22 * 100 rounds to 150;
        // a touchLook of 0.01 gives 5, clamped up to 20.
        return Math.max(20, Math.min(300, prefs.getInt("touchLookPct",
                Math.round(prefs.getFloat("touchLook", 0.22f) / 0.22f * 100f))));
    }

    void reloadSettings() {
        // Drops held pointers first, since sizes, modes and positions loaded below can change
        // under them.
        release();
        dp = getResources().getDisplayMetrics().density;
        SharedPreferences prefs = prefs();
        fullScreenLayout = prefs.getBoolean("touchFullScreenLayout", false);
        // A missing key reads as 0, so such preferences also pass through the migration and then
        // get the current version written.
        int layout = prefs.getInt("touchLayout", 0);
        // This migration runs once per stored version. Below 2, all positions, sizes, hidden flags
        // and the old sensitivity are dropped. Version 2 drops PAUSE's position, and version 4
        // resets and hides FLASHLIGHT. Version 3 only gets the new version number.
        if (layout < LAYOUT_VERSION) {
            SharedPreferences.Editor editor = prefs.edit();
            if (layout < 2) {
                for (String key : prefs.getAll().keySet())
                    if (key.startsWith("touchX") || key.startsWith("touchY") || key.startsWith("touchSize") || key.startsWith("touchHidden") || key.equals("touchSensitivity"))
                        editor.remove(key);
            } else if (layout == 2) {
                editor.remove("touchX" + TouchLayout.NAMES[TouchLayout.PAUSE]);
                editor.remove("touchY" + TouchLayout.NAMES[TouchLayout.PAUSE]);
            }
            if (layout == 4) {
                String key = TouchLayout.NAMES[TouchLayout.FLASHLIGHT];
                editor.remove("touchX" + key);
                editor.remove("touchY" + key);
                editor.putBoolean("touchHidden" + key, true);
            }
            // commit writes synchronously; the reads below come from the same preferences and see
            // the migrated values.
            editor.putInt("touchLayout", LAYOUT_VERSION).commit();
        }
        sensitivity = lookPercent(prefs) * DEFAULT_TOUCH_LOOK / 100f;
        // Stored as a percentage: 150 gives 1.5, and 300 is clamped to 2.0.
        hudScale = clamp(prefs.getInt("hudScale", 100) / 100f, 0.5f, 2.0f);
        zoomGain = clamp(prefs.getFloat("touchZoomLook", 0.5f), 0.1f, 3.0f);
        // clamp maps NaN to the lower bound, so a corrupt stored float yields the smallest allowed
        // value.
        scale = clamp(prefs.getFloat("touchScale", 1f), 0.65f, 1.6f);
        opacity = clamp(prefs.getFloat("touchOpacity", 0.65f), 0.2f, 1f);
        touchVisible = prefs.getBoolean("touchVisible", true);
        weaponWheel = prefs.getBoolean("weaponWheel", true);
        weaponSwipe = prefs.getBoolean("weaponSwipe", true);
        weaponButtons = prefs.getBoolean("weaponButtons", true);
        // Compared against WeaponGesture.TAP_LAST and TAP_NEXT elsewhere; 0 turns tap selection
        // off.
        weaponTap = prefs.getInt("weaponTap", 1);
        leftHanded = prefs.getBoolean("touchLeft", false);
        invertY = prefs.getBoolean("touchInvertY", false);
        staticStick = prefs.getBoolean("touchStaticStick", false);
        input.acceleration(prefs.getBoolean("touchAcceleration", true));
        for (int i = 0; i < TouchLayout.COUNT; i++) {
            // The NaN default for a missing key fails every comparison below, so that control
            // keeps its default anchor.
            float x = prefs.getFloat("touchX" + TouchLayout.NAMES[i], Float.NaN);
            float y = prefs.getFloat("touchY" + TouchLayout.NAMES[i], Float.NaN);
            // A position is kept only when both coordinates lie in 0..1; otherwise both are reset
            // to NaN together.
            if (x >= 0f && x <= 1f && y >= 0f && y <= 1f) { customX[i] = x; customY[i] = y; }
            else customX[i] = customY[i] = Float.NaN;
            // Kept as stored; buttonSize clamps it to 44..200 dp when it is used.
            customSize[i] = prefs.getFloat("touchSize" + TouchLayout.NAMES[i], Float.NaN);
            hidden[i] = prefs.getBoolean("touchHidden" + TouchLayout.NAMES[i], TouchLayout.hiddenByDefault(i));
            // Skipped while editing, so opacity values changed in the editor survive a settings
            // reload.
            if (!editing) buttonOpacity[i] = Math.max(0, Math.min(100,
                    prefs.getInt("touchButtonOpacity" + TouchLayout.NAMES[i], 100)));
        }
        // Density and sizes are loaded before configureInput, because the stick radius depends on
        // both.
        input.density(dp);
        configureInput();
        layoutDirty = true;
        invalidate();
    }

    void refreshLanguage() {
        // Names in wheel slot order: entry i labels slot i + 1.
        String[] names = {
            activity.say("Painkiller", "Пэйнкиллер", "Painkiller", "Painkiller", "Painkiller", "Painkiller", "Painkiller", "Painkiller"),
            activity.say("Shotgun", "Дробовик", "Schrotflinte", "Fusil à pompe", "Fucile", "Fusil", "Brokovnice", "Strzelba"),
            activity.say("Stakegun", "Коломёт", "Bolzenwerfer", "Lance-pieu", "Lanciadardi", "Lanzaestacas", "Kolíkovač", "Kołkownica"),
            activity.say("Rocket Launcher", "Ракетная установка", "Raketenwerfer", "Lance-roquette", "Lanciarazzi", "Lanzacohetes", "Raketomet", "Rakietnica"),
            activity.say("Driver", "Драйвер", "Driver", "Shuriken", "Driver", "Driver", "Vrhač hvězdic", "Shurikeny"),
            activity.say("SMG", "Автомат", "Gewehr", "Mitraillette", "SMG", "SMG", "SMG", "Peem"),
            activity.say("Bolt Gun", "Крепёжный пистолет", "Bolzenschleuder", "Lance-clous", "Sparadardi", "Lanzahierros", "Bolt Gun", "Bełtacz")
        };
        // split(" ", 2) gives at most two lines; for example "Rocket Launcher" becomes "Rocket"
        // and "Launcher", and one-word names stay on one line.
        for (int i = 0; i < names.length; i++) { stockNames[i] = names[i]; stockNameLines[i] = names[i].split(" ", 2); }
        // Describes the view as a whole; each control gets its own label through the accessibility
        // node provider.
        setContentDescription(activity.say(
            "Touch controls. Drag on the right to look around. Drag on the fire button to aim while firing.",
            "Сенсорное управление. Ведите пальцем справа для обзора; ведите по кнопке огня, чтобы целиться при стрельбе.",
            "Touch-Steuerung. Wische rechts zum Umsehen. Ziehe auf der Feuertaste, um beim Schießen zu zielen.",
            "Commandes tactiles. Glissez le doigt à droite pour regarder. Glissez sur le bouton de tir pour viser en tirant.",
            "Comandi touch. Scorri a destra per guardarti intorno. Scorri sul pulsante di fuoco per mirare mentre spari.",
            "Controles táctiles. Desliza a la derecha para mirar. Desliza sobre el botón de disparo para apuntar al disparar.",
            "Dotykové ovládání. Tažením vpravo se rozhlédnete. Tažením po tlačítku střelby míříte při střelbě.",
            "Sterowanie dotykowe. Przesuwaj palcem po prawej stronie, aby się rozglądać. Przesuwaj po przycisku strzału, aby celować podczas strzelania."
        ));
        invalidate();
    }

    private static float clamp(float value, float min, float max) {
        // NaN maps to min: clamp(NaN, 44, 200) is 44, and clamp(250, 44, 200) is 200.
        return Float.isNaN(value) ? min : Math.max(min, Math.min(max, value));
    }

    /**
     * Ends every gesture in progress: the pending long press, TouchInput pointers, pointer
     * ownership ids and the weapon gesture. Called on cancel events, focus loss, size, inset and
     * context changes, and editor transitions.
     */
    void release() {
        cancelPause();
        if (input != null) input.cancel();
        // The editor selection is kept while editing, so a release in the middle of editing does
        // not lose it.
        edgeId = pinchId = editId = menuId = -1; if (!editing) editControl = -1;
        weapon.cancel();
        swallowed = scoresId = -1;
        invalidate();
    }

    boolean isEditing() { return editing; }

    /**
     * Does nothing when already editing, so repeated long presses open the editor only once.
     */
    void editLayout() {
        if (editing) return;
        if (layoutDirty) buildLayout();
        release();
        editing = true;
        // Layout is rebuilt again with editing set, because visibility and placement follow
        // different rules in the editor.
        layoutDirty = true;
        // Every edited array is copied, so cancelling can restore all of them at once.
        savedX = customX.clone(); savedY = customY.clone(); savedSize = customSize.clone();
        savedHidden = hidden.clone(); savedOpacity = buttonOpacity.clone();
        // Control 0 is selected when the editor opens.
        editControl = 0;
        if (host != null) host.showLayoutEditor(this);
        invalidate();
        announceForAccessibility(activity.say(
            "Drag the buttons. Tap Save to keep the layout.",
            "Перетащите кнопки. Нажмите «Сохранить» для сохранения раскладки.",
            "Ziehe die Tasten. Tippe auf Speichern, um die Anordnung zu übernehmen.",
            "Déplacez les boutons. Touchez Enregistrer pour conserver la disposition.",
            "Trascina i pulsanti. Tocca Salva per conservare la disposizione.",
            "Arrastra los botones. Toca Guardar para conservar la disposición.",
            "Přetáhněte tlačítka. Klepnutím na Uložit uložíte rozložení.",
            "Przeciągnij przyciski. Dotknij Zapisz, aby zachować układ."
        ));
    }

    /**
     * During editing, back discards the edits like a cancel and reports the event as handled;
     * otherwise the caller handles it.
     */
    boolean handleBack() {
        if (!editing) return false;
        endLayoutEditor(false);
        return true;
    }

    /**
     * Closes the editor and persists every control. A NaN position or a non-finite size removes
     * its keys so the default applies again, and opacity 100 is stored as an absent key to match
     * the default read in reloadSettings.
     */
    private void finishEditing() {
        release();
        editing = false;
        layoutDirty = true;
        if (host != null) host.closeLayoutEditor();
        SharedPreferences.Editor editor = prefs().edit();
        for (int i = 0; i < TouchLayout.COUNT; i++) {
            String key = TouchLayout.NAMES[i];
            if (Float.isNaN(customX[i])) { editor.remove("touchX" + key); editor.remove("touchY" + key); }
            else { editor.putFloat("touchX" + key, customX[i]); editor.putFloat("touchY" + key, customY[i]); }
            if (Float.isFinite(customSize[i])) editor.putFloat("touchSize" + key, customSize[i]);
            else editor.remove("touchSize" + key);
            editor.putBoolean("touchHidden" + key, hidden[i]);
            if (buttonOpacity[i] == 100) editor.remove("touchButtonOpacity" + key);
            else editor.putInt("touchButtonOpacity" + key, buttonOpacity[i]);
        }
        // commit writes synchronously before the view is redrawn.
        editor.commit();
        invalidate();
    }

    int editSelection() { return editControl; }
    /**
     * Size in dp of the selected control; with no selection, buttonSize falls back to control 0's
     * default size.
     */
    float editSize() { return buttonSize(editControl) / dp; }
    boolean editHidden() { return editControl >= 0 && hidden[editControl]; }
    void editSelect(int control) { editControl = control; layoutDirty = true; invalidate(); }
    void editSize(float value) {
        if (editControl < 0) return;
        // Example: a value of 30 is stored as 44. configureInput runs because the stick size feeds
        // the stick radius in TouchInput.
        customSize[editControl] = clamp(value, 44f, 200f); configureInput();
        layoutDirty = true; invalidate();
    }
    void editHidden(boolean value) {
        // With no selection the flag is not changed, but the layout is still marked for a rebuild.
        if (editControl >= 0) hidden[editControl] = value;
        layoutDirty = true; invalidate();
    }
    int editOpacity(int control) { return buttonOpacity[control]; }
    /**
     * Stored as given and read back by drawControl as a percentage of every alpha it draws.
     */
    void editOpacity(int control, int value) { buttonOpacity[control] = value; }
    /**
     * Returns every control to its defaults in memory only; nothing is written until
     * finishEditing, and a cancel still restores the snapshots.
     */
    void resetEditedLayout() {
        Arrays.fill(customX, Float.NaN); Arrays.fill(customY, Float.NaN); Arrays.fill(customSize, Float.NaN); Arrays.fill(buttonOpacity, 100);
        for (int i = 0; i < TouchLayout.COUNT; i++) hidden[i] = TouchLayout.hiddenByDefault(i);
        layoutDirty = true; invalidate();
    }
    /**
     * Does nothing outside the editor. The cancel path copies the snapshots back and closes the
     * editor like finishEditing, but writes no preferences.
     */
    void endLayoutEditor(boolean accepted) {
        if (!editing) return;
        if (accepted) finishEditing();
        else {
            System.arraycopy(savedX, 0, customX, 0, customX.length);
            System.arraycopy(savedY, 0, customY, 0, customY.length);
            System.arraycopy(savedSize, 0, customSize, 0, customSize.length);
            System.arraycopy(savedHidden, 0, hidden, 0, hidden.length);
            System.arraycopy(savedOpacity, 0, buttonOpacity, 0, buttonOpacity.length);
            release();
            editing = false;
            layoutDirty = true;
            if (host != null) host.closeLayoutEditor();
            invalidate();
        }
    }

    /**
     * Pixel diameter of a control. A custom size is clamped to 44..200 dp and multiplied by the
     * density, so 60 dp at density 2.5 gives 150 px; otherwise the TouchLayout default at
     * layoutScale is used, with -1 treated as control 0.
     */
    private float buttonSize(int control) {
        return control >= 0 && Float.isFinite(customSize[control])
                ? clamp(customSize[control], 44f, 200f) * dp
                : TouchLayout.size(Math.max(0, control), dp, layoutScale);
    }

    private float stickRadius() { return buttonSize(TouchLayout.STICK) * 0.5f; }

    /**
     * Example: sensitivity 0.7 at density 2 gives a look gain of 0.7 * 3.1 / 2 = 1.085. Densities
     * below 0.5 count as 0.5, which caps the gain.
     */
    private void configureInput() {
        input.configure(stickRadius(), sensitivity * COUNTS_PER_DEGREE / Math.max(0.5f, dp),
                zoomGain, invertY);
    }

    /**
     * Stick centre in pixels: the saved fraction of the full view, with x mirrored for left-handed
     * play, or else the default anchor inside the safe bounds.
     */
    private float[] stickAnchor() {
        if (Float.isFinite(customX[TouchLayout.STICK])) return new float[] {
            (leftHanded ? 1f - customX[TouchLayout.STICK] : customX[TouchLayout.STICK]) * getWidth(),
            customY[9] * getHeight()
        };
        return TouchLayout.anchor(TouchLayout.STICK, safe.left, safe.top, getWidth() - safe.right, getHeight() - safe.bottom, dp, layoutScale, leftHanded);
    }

    // ===== View state ===================================================

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // Held controls are released first, because new insets can move controls out from under
        // the fingers.
        release();
        int left = insets.getSystemWindowInsetLeft();
        int top = insets.getSystemWindowInsetTop();
        int right = insets.getSystemWindowInsetRight();
        int bottom = insets.getSystemWindowInsetBottom();
        // Cutout insets exist only from API 28; each side keeps the larger of the bar inset and
        // the cutout inset.
        if (Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null) {
            DisplayCutout cutout = insets.getDisplayCutout();
            left = Math.max(left, cutout.getSafeInsetLeft());
            top = Math.max(top, cutout.getSafeInsetTop());
            right = Math.max(right, cutout.getSafeInsetRight());
            bottom = Math.max(bottom, cutout.getSafeInsetBottom());
        }
        safe.set(left, top, right, bottom);
        layoutDirty = true;
        // Exclusion rectangles depend on the view size and edge widths, so they are refreshed now;
        // the layout itself is rebuilt lazily.
        excludeBackGesture();
        invalidate();
        return super.onApplyWindowInsets(insets);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Same reasoning as for insets: a new size moves every control.
        release();
        layoutDirty = true;
        super.onSizeChanged(w, h, oldw, oldh);
        excludeBackGesture();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Held controls are released when the window loses focus, so no button stays pressed while
        // input goes elsewhere.
        if (!hasWindowFocus) release();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the 100 ms context polling loop.
        post(contextPoll);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Polling stops before the release, so no poll runs on a detached view.
        removeCallbacks(contextPoll);
        release();
        super.onDetachedFromWindow();
    }

    private void syncContext() {
        long context = GameActivity.nativeTouchContext();
        // The zoom button counts only in world mode with native zoom support; a change rebuilds
        // the layout, because action(ZOOM) and visibility depend on it.
        boolean nextZoom = (context & 3L) == MODE_WORLD
                && GameActivity.nativeTouchZoomSupported();
        if (nextZoom != zoomAvailable) { zoomAvailable = nextZoom; layoutDirty = true; invalidate(); }
        // Bit 0 of nativeAimState, taken only in world mode, is passed to TouchInput on every
        // poll.
        input.zoomed(((context & 3L) == MODE_WORLD)
                && (GameActivity.nativeAimState() & 1) != 0);
        // Weapon state is polled only while the wheel is open and the context is unchanged; a new
        // value updates the wheel selection and redraws it.
        if (weapon.wheel && context == cursorContext) {
            int next = GameActivity.nativeWeaponState();
            if (next != weaponState) { weaponState = next; weapon.updateSelection(weaponState); invalidate(); }
        }
        // Everything below runs only when the context changed: the listener is told, all gestures
        // are released and playing is recomputed.
        if (context == cursorContext) return;
        cursorContext = context;
        if (contextListener != null) contextListener.changed(context);
        boolean oldPlaying = playing;
        release();
        playing = (context & 3L) == MODE_WORLD;
        // The layout rebuilds only when playing flips, since visible() and the HUD reservations in
        // buildLayout depend on it.
        if (oldPlaying != playing) layoutDirty = true;
        invalidate();
    }

    /**
     * At least 1 px, so fractions computed in movementZone and migrateLayoutCoordinates never
     * divide by zero.
     */
    private float width() { return Math.max(1, getWidth() - safe.left - safe.right); }
    private float height() { return Math.max(1, getHeight() - safe.top - safe.bottom); }

    /**
     * Returns the native button mask for a control. A value of 0 means the control currently does
     * nothing and is hidden outside the editor. FIRE/FIRE2 and ALT/ALT2 share masks.
     */
    private int action(int control) {
        switch (control) {
            case TouchLayout.FIRE, TouchLayout.FIRE2: return TouchInput.FIRE;
            case TouchLayout.ALT, TouchLayout.ALT2: return TouchInput.ALT;
            case TouchLayout.JUMP: return TouchInput.JUMP;
            // Outside world mode with zoom support the zoom button has no mask and is hidden; the
            // editor still shows it so it can be placed.
            case TouchLayout.ZOOM: return zoomAvailable || editing ? TouchInput.ZOOM : 0;
            case TouchLayout.CARDS: return TouchInput.CARDS;
            // The weapon button is active while at least one of wheel, swipe or tap is enabled.
            case TouchLayout.WEAPON: return weaponWheel || weaponSwipe || weaponTap != 0 ? WEAPON : 0;
            case TouchLayout.PAUSE: return TouchInput.PAUSE;
            case TouchLayout.SCORES: return TouchInput.SCORES;
            case TouchLayout.ROCKET_JUMP: return TouchInput.ROCKET_JUMP;
            case TouchLayout.FORWARD_ROCKET_JUMP: return TouchInput.FORWARD_ROCKET_JUMP;
            case TouchLayout.COMBO_FIRE: return TouchInput.COMBO_FIRE;
            case TouchLayout.BEST_WEAPON1: return TouchInput.BEST_WEAPON1;
            case TouchLayout.BEST_WEAPON2: return TouchInput.BEST_WEAPON2;
            case TouchLayout.SELECT_BEST1: return TouchInput.SELECT_BEST1;
            case TouchLayout.SELECT_BEST2: return TouchInput.SELECT_BEST2;
            case TouchLayout.QUICK_SAVE: return TouchInput.QUICK_SAVE;
            case TouchLayout.QUICK_LOAD: return TouchInput.QUICK_LOAD;
            case TouchLayout.UI_PAUSE, TouchLayout.SCREENSHOT, TouchLayout.SAY_ALL, TouchLayout.SAY_TEAM, TouchLayout.FLASHLIGHT: return UI_ACTION;
            case TouchLayout.MOVE_FORWARD, TouchLayout.MOVE_BACK, TouchLayout.MOVE_LEFT, TouchLayout.MOVE_RIGHT: return DIRECTION;
            // Previous and next buttons exist only while weaponButtons is on.
            case TouchLayout.PREVIOUS_WEAPON: return weaponButtons ? TouchInput.PREVIOUS : 0;
            case TouchLayout.NEXT_WEAPON: return weaponButtons ? TouchInput.NEXT : 0;
        }
        // Weapon slot controls WEAPON1..WEAPON14 map to bits 9..22. For example, WEAPON1 gives 1 << 9
        // and WEAPON14 gives 1 << 22.
        return control >= TouchLayout.WEAPON1 && control <= TouchLayout.WEAPON14 ? TouchInput.WEAPON1 << (control - TouchLayout.WEAPON1) : 0;
    }

    private boolean visible(int control) {
        // In the editor, hidden controls disappear except for the selected one, so it can be
        // unhidden. In play, STICK is drawn by drawStick and never as a button.
        if (editing) return !hidden[control] || control == editControl;
        if (!touchVisible || !playing || control == TouchLayout.STICK) return false;
        // Outside the editor a control needs both a cleared hidden flag and a nonzero action, so
        // disabled features disappear from the screen.
        return !hidden[control] && action(control) != 0;
    }

    private int icon(int control) {
        // All fourteen slot buttons share the weapon icon.
        if (control >= TouchLayout.WEAPON1 && control <= TouchLayout.WEAPON14) return TouchIcons.WEAPON;
        return switch(control) {
            case TouchLayout.FIRE, TouchLayout.FIRE2 -> TouchIcons.FIRE;
            case TouchLayout.ALT, TouchLayout.ALT2 -> TouchIcons.ALT;
            case TouchLayout.JUMP -> TouchIcons.JUMP;
            case TouchLayout.ZOOM -> TouchIcons.ZOOM;
            case TouchLayout.CARDS -> TouchIcons.CARDS;
            case TouchLayout.WEAPON -> TouchIcons.WEAPON;
            case TouchLayout.PAUSE -> TouchIcons.PAUSE;
            case TouchLayout.SCORES -> TouchIcons.SCORES;
            case TouchLayout.FLASHLIGHT -> TouchIcons.FLASHLIGHT;
            case TouchLayout.PREVIOUS_WEAPON -> TouchIcons.PREVIOUS_WEAPON;
            case TouchLayout.NEXT_WEAPON -> TouchIcons.NEXT_WEAPON;
            // The stick and every control without its own icon get the MORE icon; drawControl
            // draws the stick differently anyway.
            default -> TouchIcons.MORE;
        };
    }

    String label(int control) {
        // Slots are numbered from 1, so WEAPON1 is labelled with slot 1.
        if (control >= TouchLayout.WEAPON1 && control <= TouchLayout.WEAPON14)
            return activity.say("Weapon slot ", "Слот оружия ", "Waffenplatz ", "Emplacement d’arme ", "Slot arma ", "Ranura de arma ", "Pozice zbraně ", "Pole broni ") + (control - TouchLayout.WEAPON1 + 1);
        return switch (control) {
            case TouchLayout.FIRE -> activity.say("Fire", "Огонь", "Feuern", "Tir", "Fuoco", "Disparar", "Střelba", "Strzał");
            case TouchLayout.ALT -> activity.say("Alternate fire", "Альтернативный огонь", "Alternativfeuer", "Tir secondaire", "Fuoco alternativo", "Disparo alternativo", "Alternativní střelba", "Strzał alternatywny");
            case TouchLayout.JUMP -> activity.say("Jump", "Прыжок", "Springen", "Saut", "Salto", "Saltar", "Skok", "Skok");
            case TouchLayout.ZOOM -> activity.say("Zoom", "Приближение", "Zoom", "Zoom", "Zoom", "Zoom", "Přiblížení", "Przybliżenie");
            case TouchLayout.CARDS -> activity.say("Gold cards", "Золотые карты", "Goldkarten", "Cartes d’or", "Carte dorate", "Cartas doradas", "Zlaté karty", "Złote karty");
            case TouchLayout.WEAPON -> activity.say("Weapon", "Оружие", "Waffe", "Arme", "Arma", "Arma", "Zbraň", "Broń");
            case TouchLayout.PAUSE -> activity.say("Menu", "Меню", "Menü", "Menu", "Menu", "Menú", "Nabídka", "Menu");
            case TouchLayout.SCORES -> activity.say("Scoreboard", "Результаты", "Punktestand", "Scores", "Punteggi", "Marcador", "Výsledky", "Wyniki");
            case TouchLayout.FIRE2 -> activity.say("Off-hand fire", "Огонь второй рукой", "Feuer mit der zweiten Hand", "Tir de la seconde main", "Fuoco con la seconda mano", "Disparo con la otra mano", "Střelba druhou rukou", "Strzał drugą ręką");
            case TouchLayout.ROCKET_JUMP -> activity.say("Rocket jump", "Ракетный прыжок", "Raketensprung", "Saut à la roquette", "Salto con razzo", "Salto con cohete", "Raketový skok", "Skok rakietowy");
            case TouchLayout.FORWARD_ROCKET_JUMP -> activity.say("Forward rocket jump", "Ракетный прыжок вперёд", "Raketensprung nach vorn", "Saut avant à la roquette", "Salto in avanti con razzo", "Salto hacia delante con cohete", "Raketový skok vpřed", "Skok rakietowy w przód");
            case TouchLayout.COMBO_FIRE -> activity.say("Combo fire", "Комбинированный огонь", "Kombofeuer", "Tir combiné", "Fuoco combinato", "Disparo combinado", "Kombinovaná střelba", "Strzał kombinowany");
            case TouchLayout.BEST_WEAPON1 -> activity.say("Best weapon 1", "Лучшее оружие 1", "Beste Waffe 1", "Meilleure arme 1", "Arma migliore 1", "Mejor arma 1", "Nejlepší zbraň 1", "Najlepsza broń 1");
            case TouchLayout.BEST_WEAPON2 -> activity.say("Best weapon 2", "Лучшее оружие 2", "Beste Waffe 2", "Meilleure arme 2", "Arma migliore 2", "Mejor arma 2", "Nejlepší zbraň 2", "Najlepsza broń 2");
            case TouchLayout.SELECT_BEST1 -> activity.say("Select best weapon 1", "Выбрать лучшее 1", "Beste Waffe 1 wählen", "Choisir la meilleure arme 1", "Seleziona arma migliore 1", "Elegir mejor arma 1", "Vybrat nejlepší zbraň 1", "Wybierz najlepszą broń 1");
            case TouchLayout.SELECT_BEST2 -> activity.say("Select best weapon 2", "Выбрать лучшее 2", "Beste Waffe 2 wählen", "Choisir la meilleure arme 2", "Seleziona arma migliore 2", "Elegir mejor arma 2", "Vybrat nejlepší zbraň 2", "Wybierz najlepszą broń 2");
            case TouchLayout.QUICK_SAVE -> activity.say("Quick save", "Быстрое сохранение", "Schnellspeichern", "Sauvegarde rapide", "Salvataggio rapido", "Guardado rápido", "Rychlé uložení", "Szybki zapis");
            case TouchLayout.QUICK_LOAD -> activity.say("Quick load", "Быстрая загрузка", "Schnellladen", "Chargement rapide", "Caricamento rapido", "Carga rápida", "Rychlé načtení", "Szybkie wczytanie");
            case TouchLayout.UI_PAUSE -> activity.say("Pause game", "Приостановить игру", "Spiel pausieren", "Mettre en pause", "Metti in pausa", "Pausar partida", "Pozastavit hru", "Wstrzymaj grę");
            case TouchLayout.SCREENSHOT -> activity.say("Screenshot", "Снимок экрана", "Bildschirmfoto", "Capture d’écran", "Schermata", "Captura de pantalla", "Snímek obrazovky", "Zrzut ekranu");
            case TouchLayout.SAY_ALL -> activity.say("Chat with everyone", "Сообщение всем", "Nachricht an alle", "Discussion générale", "Chat con tutti", "Chat general", "Chat se všemi", "Czat ogólny");
            case TouchLayout.SAY_TEAM -> activity.say("Team chat", "Сообщение команде", "Teamchat", "Discussion d’équipe", "Chat di squadra", "Chat de equipo", "Týmový chat", "Czat drużynowy");
            case TouchLayout.FLASHLIGHT -> activity.say("Flashlight", "Фонарик", "Taschenlampe", "Lampe torche", "Torcia", "Linterna", "Svítilna", "Latarka");
            case TouchLayout.MOVE_FORWARD -> activity.say("Move forward", "Движение вперёд", "Vorwärts", "Avancer", "Avanza", "Avanzar", "Vpřed", "Do przodu");
            case TouchLayout.MOVE_BACK -> activity.say("Move backward", "Движение назад", "Rückwärts", "Reculer", "Indietreggia", "Retroceder", "Vzad", "Do tyłu");
            case TouchLayout.MOVE_LEFT -> activity.say("Move left", "Движение влево", "Nach links", "Aller à gauche", "Spostati a sinistra", "Moverse a la izquierda", "Doleva", "W lewo");
            case TouchLayout.MOVE_RIGHT -> activity.say("Move right", "Движение вправо", "Nach rechts", "Aller à droite", "Spostati a destra", "Moverse a la derecha", "Doprava", "W prawo");
            case TouchLayout.PREVIOUS_WEAPON -> activity.say("Previous weapon", "Предыдущее оружие", "Vorige Waffe", "Arme précédente", "Arma precedente", "Arma anterior", "Předchozí zbraň", "Poprzednia broń");
            case TouchLayout.NEXT_WEAPON -> activity.say("Next weapon", "Следующее оружие", "Nächste Waffe", "Arme suivante", "Arma successiva", "Arma siguiente", "Další zbraň", "Następna broń");
            case TouchLayout.ALT2 -> activity.say("Off-hand alternate fire", "Альтернативный огонь второй рукой", "Alternativfeuer mit der zweiten Hand", "Tir secondaire de la seconde main", "Fuoco alternativo con la seconda mano", "Disparo alternativo con la otra mano", "Alternativní střelba druhou rukou", "Strzał alternatywny drugą ręką");
            // Covers STICK and any control id without its own case.
            default -> activity.say("Movement stick", "Стик движения", "Bewegungsstick", "Stick de déplacement", "Stick di movimento", "Palanca de movimiento", "Páčka pohybu", "Drążek ruchu");
        };
    }

    private String accessibilityLabel(int id) {
        return switch (id) {
            // Built from the base word plus one sentence for each enabled weapon gesture;
            // weaponTap values other than TAP_LAST and TAP_NEXT add nothing.
            case TouchLayout.WEAPON -> new StringBuilder(activity.say(
                "Weapon.", "Оружие.", "Waffe.", "Arme.", "Arma.", "Arma.", "Zbraň.", "Broń."
            )).append(weaponWheel ? activity.say(
                " Hold for the weapon wheel.", " Удерживайте для выбора из колеса.",
                " Für das Waffenrad halten.", " Maintenez pour ouvrir la roue d’armes.",
                " Tieni premuto per la ruota delle armi.", " Mantén pulsado para abrir la rueda de armas.",
                " Podržením otevřete kruh zbraní.", " Przytrzymaj, aby otworzyć koło broni."
            ) : "").append(weaponSwipe ? activity.say(
                " Swipe left or right to cycle.", " Смахните влево или вправо для смены.",
                " Zum Wechseln nach links oder rechts wischen.", " Glissez à gauche ou à droite pour changer d’arme.",
                " Scorri a sinistra o a destra per cambiare arma.", " Desliza a la izquierda o a la derecha para cambiar de arma.",
                " Přejetím doleva nebo doprava přepnete zbraň.", " Przesuń w lewo lub w prawo, aby zmienić broń."
            ) : "").append(switch (weaponTap) {
                case WeaponGesture.TAP_LAST -> activity.say(
                    " Tap for the last weapon.", " Коснитесь для возврата к последнему оружию.",
                    " Für die zuletzt benutzte Waffe antippen.", " Touchez pour reprendre la dernière arme utilisée.",
                    " Tocca per l’ultima arma usata.", " Toca para volver al arma anterior.",
                    " Klepnutím vyberete poslední použitou zbraň.", " Dotknij, aby wrócić do ostatniej broni.");
                case WeaponGesture.TAP_NEXT -> activity.say(
                    " Tap for the next weapon.", " Коснитесь для следующего оружия.",
                    " Für die nächste Waffe antippen.", " Touchez pour passer à l’arme suivante.",
                    " Tocca per l’arma successiva.", " Toca para pasar al arma siguiente.",
                    " Klepnutím vyberete další zbraň.", " Dotknij, aby wybrać następną broń.");
                default -> "";
            }).toString();
            case TouchLayout.PAUSE -> activity.say(
                "Menu; long press to arrange the buttons", "Меню; долгое нажатие — расстановка кнопок",
                "Menü; lange drücken, um die Tasten anzuordnen", "Menu ; appui long pour disposer les boutons",
                "Menu; tieni premuto per disporre i pulsanti", "Menú; mantén pulsado para colocar los botones",
                "Nabídka; dlouhým stiskem rozmístíte tlačítka", "Menu; przytrzymaj, aby rozmieścić przyciski");
            case TouchLayout.SCORES -> activity.say(
                "Scoreboard: hold to view, tap to pin", "Результаты: удерживайте для просмотра, касание закрепляет",
                "Punktestand: zum Ansehen halten, zum Anheften antippen", "Scores : maintenez pour afficher, touchez pour épingler",
                "Punteggi: tieni premuto per vederli, tocca per fissarli", "Marcador: mantén pulsado para verlo, toca para fijarlo",
                "Výsledky: podržením zobrazíte, klepnutím připnete", "Wyniki: przytrzymaj, aby zobaczyć, dotknij, aby przypiąć");
            // All other controls reuse their visible label.
            default -> label(id);
        };
    }

    private void migrateLayoutCoordinates() {
        // Older layouts stored positions relative to the safe area; convert them
        // once to fractions of the full view.
        if (fullScreenLayout || getWidth() <= 0 || getHeight() <= 0) return;
        // Example: width 1000, safe.left 40 and safe.right 60 give width() 900; a stored x of 0.5
        // was pixel 40 + 450 = 490 and becomes 0.49 of the full view.
        SharedPreferences.Editor editor = prefs().edit();
        for (int i = 0; i < TouchLayout.COUNT; i++) {
            // Only custom placements are converted; default positions are recomputed from anchors
            // every time.
            if (!Float.isFinite(customX[i])) continue;
            // A mirrored value is flipped back to screen orientation before conversion and flipped
            // again before storing.
            boolean mirrored = leftHanded && TouchLayout.mirrorsCustomX(i);
            float storedX = mirrored ? 1f - customX[i] : customX[i];
            float oldPixelX = safe.left + storedX * width();
            customX[i] = mirrored ? 1f - oldPixelX / getWidth()
                    : oldPixelX / getWidth();
            float oldPixelY = safe.top + customY[i] * height();
            customY[i] = oldPixelY / getHeight();
            editor.putFloat("touchX" + TouchLayout.NAMES[i], customX[i]);
            editor.putFloat("touchY" + TouchLayout.NAMES[i], customY[i]);
        }
        // The flag is set even when no control had a custom position, so the conversion runs once
        // for these preferences.
        fullScreenLayout = true;
        editor.putBoolean("touchFullScreenLayout", true).commit();
    }

    private void buildLayout() {
        // Runs first, because the placements below read customX and customY as fractions of the
        // full view.
        migrateLayoutCoordinates();
        layoutDirty = false;
        // Each rebuild starts from an empty screen: no slots taken, nothing shown.
        occupied.clear(); reserved.clear();
        Arrays.fill(shown, false);
        // layoutScale is set before any buttonSize call below, since default sizes depend on it.
        layoutScale = TouchLayout.fitScale(scale, height() / dp);
        boolean hudEditor = editing || playing;
        // The HUD area is reserved over the full view in play and in the editor; the stick circle
        // is reserved only in play.
        if (hudEditor) TouchLayout.reserveHud(0, 0, getWidth(), getHeight(), reserved);
        if (playing && !editing && !hidden[TouchLayout.STICK]) {
            float[] anchor = stickAnchor();
            float radius = stickRadius();
            reserved.add(new float[] {
                anchor[0] - radius, anchor[1] - radius, anchor[0] + radius, anchor[1] + radius
            });
        }
        float boundLeft = safe.left, boundTop = safe.top, boundRight = getWidth() - safe.right, boundBottom = getHeight() - safe.bottom;
        float clusterDX = 0, clusterDY = 0;
        // Visible cluster controls on default positions are collected as squares, and TouchLayout
        // returns one offset that moves them together away from reserved areas; null means no
        // shift.
        if (hudEditor && TouchLayout.canShiftCluster(customX)) {
            java.util.ArrayList<float[]> cluster = new java.util.ArrayList<>();
            for (int id : TouchLayout.CLUSTER) if (visible(id) && Float.isNaN(customX[id])) {
                float size = buttonSize(id);
                float[] a = TouchLayout.anchor(id, boundLeft, boundTop, boundRight, boundBottom, dp, layoutScale, leftHanded);
                cluster.add(new float[] {a[0] - size * 0.5f, a[1] - size * 0.5f, a[0] + size * 0.5f, a[1] + size * 0.5f});
            }
            float[] shift = TouchLayout.clusterShift(cluster, boundLeft, boundTop, boundRight, boundBottom, reserved, dp * 4f, dp * 4f, leftHanded);
            if (shift != null) { clusterDX = shift[0]; clusterDY = shift[1]; }
        }
        // Custom placements go first, then the default layout, then FLASHLIGHT.
        for (int pass = 0; pass < 3; pass++) {
            for (int id : TouchLayout.ORDER) {
                boolean custom = hudEditor && !Float.isNaN(customX[id]);
                // Custom placements go in pass 0, so default controls in pass 1 avoid them through
                // occupied. FLASHLIGHT waits for pass 2 and takes whatever space is left.
                if (pass != (custom ? 0 : id == TouchLayout.FLASHLIGHT ? 2 : 1)) continue;
                // Visibility is recorded per pass, so each control's shown flag is decided in the
                // single pass that handles it.
                shown[id] = visible(id);
                if (!shown[id]) continue;
                float size = buttonSize(id);
                float[] anchor = TouchLayout.anchor(id, boundLeft, boundTop, boundRight, boundBottom, dp, layoutScale, leftHanded);
                if (custom) {
                    // A custom position replaces the default anchor; default anchors of clustered
                    // controls get the common cluster shift instead.
                    anchor[0] = (leftHanded && TouchLayout.mirrorsCustomX(id) ? 1f - customX[id] : customX[id]) * getWidth();
                    anchor[1] = customY[id] * getHeight();
                } else if (TouchLayout.clustered(id)) {
                    anchor[0] += clusterDX;
                    anchor[1] += clusterDY;
                }
                // Custom slots are placed within the full view without checking occupied or
                // reserved, so they may overlap; default slots stay inside the safe bounds and
                // avoid occupied and, in play or the editor, reserved.
                float[] slot = custom ? TouchLayout.place(anchor[0], anchor[1], size,
                        0, 0, getWidth(), getHeight(), dp * 4f, 0f, null, null)
                        : TouchLayout.place(anchor[0], anchor[1], size, boundLeft, boundTop,
                                boundRight, boundBottom, dp * 4f, dp * 4f, occupied,
                                hudEditor ? reserved : null);
                // In the editor, the selected control gets a second try that ignores other
                // controls, so it does not vanish while dragged or resized.
                if (slot == null && editing && id == editControl) slot = TouchLayout.place(
                        anchor[0], anchor[1], size, boundLeft, boundTop, boundRight, boundBottom,
                        dp * 4f, 0f, null, null);
                // With no room found, the control is neither drawn, hit-tested nor announced.
                if (slot == null) { shown[id] = false; continue; }
                occupied.add(slot);
                // The centre is the slot midpoint; the radius comes from the requested size, not
                // from the slot.
                controlX[id] = (slot[0] + slot[2]) * 0.5f;
                controlY[id] = (slot[1] + slot[3]) * 0.5f;
                controlR[id] = size * 0.5f;
            }
        }
        // configureInput picks up a stick size that may change with layoutScale, and the exclusion
        // rectangles follow the new positions.
        configureInput();
        excludeBackGesture();
    }

    /**
     * Returns the shown control whose edge is nearest to the touch, within a 4 dp margin. Example
     * at density 1: a control of radius 30 touched 32 px from its centre is 2 px outside its edge,
     * which is within 34, so it counts.
     */
    private int hit(float x, float y) {
        if (layoutDirty) buildLayout();
        // In the editor the selected control wins anywhere inside its wider 12 dp margin, so a
        // drag can restart on it even next to other controls.
        if (editing && inside(editControl, x, y)) return editControl;
        int nearest = -1;
        float best = Float.POSITIVE_INFINITY;
        for (int i = 0; i < TouchLayout.COUNT; i++) {
            // The stick area is not a button in play; movement touches reach it through
            // pointerDown's fallbacks.
            if (!shown[i] || i == TouchLayout.STICK && !editing) continue;
            float distance = TouchLayout.hitDistance(x, y, controlX[i], controlY[i], controlR[i],
                    getWidth(), getHeight(), dp * 4f);
            if (distance <= controlR[i] + dp * 4f && distance - controlR[i] < best) {
                best = distance - controlR[i];
                nearest = i;
            }
        }
        return nearest;
    }

    private boolean inside(int id, float x, float y) {
        // The 12 dp margin is wider than hit's 4 dp, so a press on the menu button or the selected
        // control survives a small slide off its edge.
        return id >= 0 && shown[id] && TouchLayout.hitDistance(x, y, controlX[id], controlY[id], controlR[id],
                getWidth(), getHeight(), dp * 4f) <= controlR[id] + dp * 12f;
    }

    private boolean movementZone(float x, float y) {
        // Example: a touch at fx 0.3 and fy 0.5 of the safe area moves the player for right-handed
        // play; left-handed play uses fx above 0.60 instead.
        float fx = (x - safe.left) / width(), fy = (y - safe.top) / height();
        return (leftHanded ? fx > 0.60f : fx < 0.40f) && fy > 0.35f;
    }

    private void haptic(int type) { performHapticFeedback(type); }

    // ===== Drawing ======================================================

    @Override
    protected void onDraw(Canvas canvas) {
        // Draw order: dim backdrop in the editor, the stick, buttons in index order, and the
        // weapon wheel last, on top.
        if (layoutDirty) buildLayout();
        if (editing) canvas.drawColor(0x8C0B0D10);
        // The stick is drawn here only in play; in the editor it appears as a regular control,
        // because visible() allows STICK there.
        if (playing && touchVisible && !hidden[TouchLayout.STICK] && !editing) drawStick(canvas);
        for (int i = 0; i < TouchLayout.COUNT; i++) if (shown[i]) drawControl(canvas, i);
        if (weapon.wheel) drawWeaponPicker(canvas);
    }

    private boolean pressed(int control) {
        int mask = action(control);
        int direction = direction(control);
        // Move buttons light up from the held direction, since their action is the DIRECTION
        // pseudo value, not a mask.
        if (direction != 0) return input.directionHeld(direction);
        // Bit 31 (QUICK_LOAD) is negative, so it is allowed explicitly. The negative pseudo
        // actions WEAPON, UI_ACTION and DIRECTION never reach the held-mask test.
        if ((mask > 0 || mask == Integer.MIN_VALUE) && (input.held() & mask) != 0) return true;
        // The weapon button lights up while its gesture owns a pointer, and the menu button while
        // its press is pending.
        if (mask == WEAPON) return weapon.pointer >= 0;
        if (control == TouchLayout.PAUSE) return pauseId >= 0;
        // In the editor only the selected control is drawn as pressed.
        return editing && control == editControl;
    }

    private void drawControl(Canvas canvas, int control) {
        // The editor draws every control at full opacity. At opacity 0 nothing is drawn, but the
        // control stays shown and hit-testable.
        int opacityPercent = editing ? 100 : buttonOpacity[control];
        if (opacityPercent == 0) return;
        float cx = controlX[control], cy = controlY[control], radius = controlR[control];
        boolean active = pressed(control);
        // Example with opacity 0.65: an idle button gets fill alpha 165; pressed or in the editor
        // it uses at least 0.82, giving 209; a hidden control in the editor uses 0.25.
        float background = editing && hidden[control] ? 0.25f : active || editing ? Math.max(0.82f, opacity) : opacity;
        paint.setStyle(Paint.Style.FILL);
        if (active) {
            paint.setColor(scaleAlpha(0x55E0452B, opacityPercent));
            canvas.drawCircle(cx, cy, radius + dp * 3f, paint);
        }
        paint.setColor(scaleAlpha(((int) (background * 255) << 24) | TouchIcons.BUTTON_RGB, opacityPercent));
        canvas.drawCircle(cx, cy, radius, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((active ? 2.4f : 1.2f) * dp);
        // The ring alpha is 110 times the background, so 0.65 gives 71; a pressed button gets the
        // solid accent instead.
        paint.setColor(scaleAlpha(active ? ACCENT : ((int) (110 * background) << 24) | 0xFFFFFF, opacityPercent));
        canvas.drawCircle(cx, cy, radius - paint.getStrokeWidth() * 0.5f, paint);
        // Icon alpha is background plus 0.35, capped at 1, so 0.65 already gives full 255.
        int icon = active ? ACCENT : ((int) (Math.min(1f, background + 0.35f) * 255) << 24) | 0xFFFFFF;
        // The stick, shown only in the editor, gets an inner ring instead of an icon.
        if (control == TouchLayout.STICK) canvas.drawCircle(cx, cy, radius * 0.35f, paint);
        else TouchIcons.draw(canvas, paint, icon(control), cx, cy, Math.min(dp * 34f, radius * 1.05f), scaleAlpha(icon, opacityPercent));

        // Dot marking a pinned scoreboard.
        if (control == TouchLayout.SCORES && input.latched(TouchInput.SCORES)) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(scaleAlpha(ACCENT, opacityPercent));
            canvas.drawCircle(cx + radius * 0.7f, cy - radius * 0.7f, dp * 3.5f, paint);
        }
        // Editor labels sit under each button, with a width of at least 80 dp before drawText
        // shrinks them.
        if (editing) drawText(canvas, label(control), cx, cy + radius + dp * 11f, dp * 11f, Math.max(radius * 2f + dp * 24f, dp * 80f), 0xFFFFFFFF);
    }

    private static int scaleAlpha(int argb, int percent) {
        // Example: 0x80FFFFFF at 50 percent keeps the RGB and turns alpha 128 into 64.
        return (argb & 0x00FFFFFF) | ((((argb >>> 24) * percent) / 100) << 24);
    }

    private void drawStick(Canvas canvas) {
        float r = stickRadius(), knob = r * 0.37f;
        // While the stick is moving it is drawn at the touch anchor kept by TouchInput; otherwise
        // at its resting anchor, and much fainter.
        boolean floating = input.moving();
        float[] anchor = stickAnchor();
        float x = floating ? input.anchorX() : anchor[0];
        float y = floating ? input.anchorY() : anchor[1];
        float alpha = floating ? Math.max(0.45f, opacity) : opacity * 0.22f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp * 2f);
        paint.setColor(scaleAlpha(((int) (alpha * 150) << 24) | 0xFFFFFF,
                buttonOpacity[TouchLayout.STICK]));
        canvas.drawCircle(x, y, r, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(scaleAlpha(((int) (alpha * 140) << 24) | 0xFFFFFF,
                buttonOpacity[TouchLayout.STICK]));
        // The knob moves up to 0.7 of the radius; y is subtracted because screen y grows downward.
        canvas.drawCircle(x + input.moveX() * r * 0.7f, y - input.moveY() * r * 0.7f, knob, paint);
    }

    private void drawText(Canvas canvas, String text, float x, float y, float size, float maxWidth, int color) {
        // Empty text or no width draws nothing.
        if (text == null || text.isEmpty() || maxWidth <= 0f) return;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size);
        float measured = paint.measureText(text);
        // Example: text measuring 160 px with a maximum of 80 px is drawn at half the requested
        // size.
        if (measured > maxWidth) paint.setTextSize(size * maxWidth / measured);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // The baseline moves by half of ascent plus descent, so the text is centred vertically on
        // y.
        canvas.drawText(text, x, y - (metrics.ascent + metrics.descent) * 0.5f, paint);
    }

    // ===== Input ========================================================

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The context is re-read before routing, so a touch never uses a stale mode.
        syncContext();
        int actionMasked = event.getActionMasked();
        int actionIndex = event.getActionIndex();
        // A cancelled gesture releases everything, in the editor as well.
        if (actionMasked == MotionEvent.ACTION_CANCEL) { release(); return true; }
        if (editing) return editTouch(event);

        // Id and position of the pointer that changed; move events loop over all pointers instead.
        int id = event.getPointerId(actionIndex);
        float x = event.getX(actionIndex), y = event.getY(actionIndex);
        long time = event.getEventTime();
        if (actionMasked == MotionEvent.ACTION_DOWN || actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            pointerDown(id, x, y, time);
            invalidate();
            return true;
        }
        if (actionMasked == MotionEvent.ACTION_MOVE) {
            visualState(visualBefore);
            // Historical samples are replayed oldest first, and the current sample runs last when
            // h equals the history size, so TouchInput sees every intermediate position.
            for (int h = 0; h <= event.getHistorySize(); h++)
                for (int i = 0; i < event.getPointerCount(); i++) {
                    boolean history = h < event.getHistorySize();
                    pointerMove(event.getPointerId(i),
                            history ? event.getHistoricalX(i, h) : event.getX(i),
                            history ? event.getHistoricalY(i, h) : event.getY(i),
                            history ? event.getHistoricalEventTime(h) : time);
                }
            // Redraw only when held buttons or the stick knob visibly changed.
            visualState(visualAfter);
            // Moves that change neither held buttons nor the quantized knob position cause no
            // redraw.
            if (!Arrays.equals(visualBefore, visualAfter)) invalidate();
            return true;
        }
        if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_POINTER_UP) {
            pointerUp(id, x, y, time);
            invalidate();
        }
        return true;
    }

    /**
     * Captures held buttons and the knob position rounded to 1/24 steps, so tiny moves compare
     * equal.
     */
    private void visualState(int[] state) {
        boolean moving = input.moving();
        state[0] = input.held();
        // The MIN_VALUE marker keeps a stopped stick distinct from a stick held at the centre.
        state[1] = moving ? Math.round(input.moveX() * 24f) : Integer.MIN_VALUE;
        state[2] = moving ? Math.round(input.moveY() * 24f) : 0;
    }

    private void pointerDown(int id, float x, float y, long time) {
        // In MODE_NONE every touch is ignored, so no gesture starts.
        if ((cursorContext & 3L) == MODE_NONE) return;
        // Controls are hit-tested only while playing with visible controls; otherwise control is
        // -1.
        boolean hud = playing && touchVisible;
        int control = hud ? hit(x, y) : -1;
        // pressTarget returns a control id, AMMO_HUD for a touch routed to ammoDown, or BACK_EDGE for a
        // back-edge swipe. The edgeId check allows only one edge pointer at a time.
        int target = TouchLayout.pressTarget(control, hud && weaponSwipe, edgeId < 0 && inBackEdge(x, y),
                x, y, getWidth(), getHeight(), hudScale);
        // An ammo-HUD touch starts the ammo gesture unless the weapon gesture is already running.
        if (target == TouchLayout.AMMO_HUD) {
            if (weapon.pointer < 0) input.ammoDown(id, x, y, time, getWidth(),
                    ViewConfiguration.get(getContext()).getScaledTouchSlop());
            // While the weapon gesture is active, this touch only looks around.
            else input.down(id, x, y, 0, TouchInput.LOOK, time);
            return;
        }
        // The pointer is only recorded here; edgeUp decides on release whether it was a back
        // swipe.
        if (target == TouchLayout.BACK_EDGE) { edgeId = id; edgeX = x; edgeY = y; return; }
        // Outside gameplay the touch drives the menu cursor.
        if (!playing) { uiDown(id, x, y); return; }
        // With hidden controls in play, other touches do nothing.
        if (!touchVisible) return;

        if (target >= 0) {
            int mask = action(target);
            if (mask == WEAPON) { weaponDown(id, x, y, time); return; }
            if (mask == UI_ACTION) {
                // The UI action is sent once on press; swallowing the pointer keeps its moves and
                // release from doing anything else.
                GameActivity.nativeTouchUiAction(uiAction(target), cursorContext);
                swallowed = id;
                return;
            }
            if (mask == DIRECTION) {
                // The press registers as a passive pointer, and its direction is held only if
                // TouchInput accepted it.
                if (input.down(id, x, y, 0, TouchInput.PASSIVE, time)) {
                    input.direction(id, direction(target));
                    haptic(HapticFeedbackConstants.VIRTUAL_KEY);
                }
                return;
            }
            if (mask == TouchInput.SCORES) { scoresDown(id, x, y, time); return; }
            if (mask == TouchInput.PAUSE) { pauseDown(id); return; }
            // FIRE2 and ALT2 use the MOVEMENT role, the same role as movement-zone touches. Every
            // other button uses BUTTON.
            int mode = target != TouchLayout.FIRE2 && target != TouchLayout.ALT2 ? TouchInput.BUTTON : TouchInput.MOVEMENT;
            if (input.down(id, x, y, mask, mode, time)) haptic(HapticFeedbackConstants.VIRTUAL_KEY);
        } else if (resultsHudHit(x, y)) {
            // Touches on the HUD scoreboard area act like the scoreboard button.
            scoresDown(id, x, y, time);
        } else if (staticStick && !hidden[TouchLayout.STICK]) {
            // With a static stick, touches within 1.25 radius of its anchor control it, for
            // example within 125 px for a 100 px radius; others look around.
            float[] anchor = stickAnchor();
            float radius = stickRadius();
            if (Math.hypot(x - anchor[0], y - anchor[1]) <= radius * 1.25f)
                input.fixed(id, x, y, anchor[0], anchor[1], time);
            else input.down(id, x, y, 0, TouchInput.LOOK, time);
        } else input.down(id, x, y, 0, !movementZone(x, y) || hidden[TouchLayout.STICK]
                ? TouchInput.LOOK : TouchInput.MOVEMENT, time);
    }

    /**
     * Each pointer belongs to at most one gesture, checked in this order; only unowned pointers
     * reach TouchInput, and only in play.
     */
    private void pointerMove(int id, float x, float y, long time) {
        if (id == swallowed) return;
        if (id == edgeId) return;
        // Sliding off the menu button cancels both the long press and the tap.
        if (id == pauseId) { if (!inside(TouchLayout.PAUSE, x, y)) cancelPause(); return; }
        // A tick is felt only when the selection moves onto a slot; the wheel redraws whenever the
        // selection changes.
        if (id == weapon.pointer) { int before = weapon.selected; weapon.move(x, y, weaponState); if (weapon.selected != before) { if (weapon.selected >= 0) haptic(HapticFeedbackConstants.CLOCK_TICK); invalidate(); } return; }
        if (id == scoresId) return;
        if (id == menuId) { uiPointer(x, y); return; }
        if (playing) input.move(id, x, y, time);
    }

    private void pointerUp(int id, float x, float y, long time) {
        // Clearing swallowed frees the id for the next press that reuses it.
        if (id == swallowed) { swallowed = -1; return; }
        if (id == edgeId) { edgeUp(x, y); return; }
        if (id == pauseId) {
            cancelPause();
            // A tap counts only if the finger lifts on the button and the host does not take it;
            // PAUSE is then sent as a one-frame pulse after releasing everything.
            if (inside(TouchLayout.PAUSE, x, y) && (host == null || !host.pauseOptions())) { release(); input.pulse(TouchInput.PAUSE); }
            return;
        }
        if (id == weapon.pointer) {
            // Fresh native state decides the gesture's result; a nonzero result is pulsed once.
            int tap = weapon.finish(x, y, GameActivity.nativeWeaponState(), weaponSwipe, weaponTap, time);
            if (tap != 0) input.pulse(tap);
            return;
        }
        if (id == scoresId) { scoresUp(x, y, time); return; }
        if (id == menuId) {
            // The final position is sent, then a frame with no buttons ends the press that uiDown
            // started.
            uiPointer(x, y);
            if (!GameActivity.nativeTouch(0, 0, 0, 0, 0, cursorContext)) syncContext();
            menuId = -1;
            // Reports the tap as a click for accessibility.
            performClick();
            return;
        }
        if (playing) input.up(id, x, y, time);
    }

    // Moves the native menu cursor to the touch, given as fractions of the view
    // and kept a few dp inside its edges.
    private boolean uiPointer(float x, float y) {
        // Example: width 1000 at density 2 gives an 8 px margin, so x = -5 is clamped to 8 and
        // sent as 0.008.
        float w = getWidth(), h = getHeight();
        if (w <= 0f || h <= 0f) return false;
        float marginX = Math.min(w * 0.5f, dp * 4f), marginY = Math.min(h * 0.5f, dp * 4f);
        return GameActivity.nativePointer(clamp(x, marginX, w - marginX) / w, clamp(y, marginY, h - marginY) / h, false);
    }

    private void uiDown(int id, float x, float y) {
        // Only one pointer drives the menu cursor at a time.
        if (menuId >= 0) return;
        GameActivity.nativeMenuCursor(false);
        // Presses with button bit 1 after moving the cursor; if either call fails, the context is
        // re-read and the pointer is left unowned.
        if (!uiPointer(x, y) || !GameActivity.nativeTouch(0, 0, 0, 0, 1, cursorContext)) syncContext();
        else menuId = id;
    }

    private int uiAction(int control) {
        // Native UI action codes for nativeTouchUiAction; 0 for any other control.
        switch (control) {
            case TouchLayout.UI_PAUSE: return 2;
            case TouchLayout.SCREENSHOT: return 4;
            case TouchLayout.SAY_ALL: return 32;
            case TouchLayout.SAY_TEAM: return 64;
            case TouchLayout.FLASHLIGHT: return 512;
            default: return 0;
        }
    }

    private int direction(int control) {
        // 0 marks a control that is not a move button.
        return switch (control) {
            case TouchLayout.MOVE_FORWARD -> TouchInput.DIR_FORWARD;
            case TouchLayout.MOVE_BACK -> TouchInput.DIR_BACK;
            case TouchLayout.MOVE_LEFT -> TouchInput.DIR_LEFT;
            case TouchLayout.MOVE_RIGHT -> TouchInput.DIR_RIGHT;
            default -> 0;
        };
    }

    private void pauseDown(int id) {
        // A second finger on the menu button is ignored while one is held.
        if (pauseId >= 0) return;
        pauseId = id;
        // pauseHold fires after the system long-press timeout unless cancelPause removes it first.
        postDelayed(pauseHold, ViewConfiguration.getLongPressTimeout());
        haptic(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /**
     * Frees the pointer and removes the pending long press; both are needed so a late callback
     * finds nothing to act on.
     */
    private void cancelPause() { pauseId = -1; removeCallbacks(pauseHold); }

    private void weaponDown(int id, float x, float y, long time) {
        // If the gesture refuses the pointer, nothing else happens for this touch.
        if (!weapon.begin(id, x, y, ViewConfiguration.get(getContext()).getScaledTouchSlop(), dp, time))
            return;
        if (weaponWheel) {
            // The state is read before the wheel opens, so its first frame shows current
            // availability; syncContext keeps it fresh afterwards.
            weaponState = GameActivity.nativeWeaponState();
            // The wheel is placed within the safe bounds.
            weapon.openWheel(safe.left, safe.top, getWidth() - safe.right, getHeight() - safe.bottom, dp);
            activity.hintOnce("weaponWheelHintSeen", "Hold the weapon switch button to open the weapon wheel. Move your finger to switch weapons.", "Зажмите кнопку смены оружия, чтобы открыть колесо оружия. Для смены оружия переместите палец.", "Halte die Waffenwechseltaste für das Waffenrad. Wische, um die Waffe zu wechseln.", "Maintenez le bouton de changement d’arme pour ouvrir la roue. Glissez le doigt pour changer d’arme.", "Tieni premuto il pulsante del cambio arma per aprire la ruota delle armi. Scorri con il dito per cambiare arma.", "Mantén pulsado el botón de cambio de arma para abrir la rueda. Desliza el dedo para cambiar de arma.", "Podržením tlačítka pro změnu zbraně otevřete kruh zbraní. Zbraň vyberete pohybem prstu.", "Przytrzymaj przycisk zmiany broni, aby otworzyć koło broni. Przesuń palec, aby zmienić broń.");
        }
        haptic(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    private void drawWeaponPicker(Canvas canvas) {
        float centerX = weapon.centerX, centerY = weapon.centerY, radius = weapon.radius;
        // Bits 8..10 hold the active slot plus one; for example 3 gives slot index 2, and 0 gives
        // -1 for none.
        int activeWeapon = (weaponState >>> 8 & 7) - 1;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xD012161C);
        canvas.drawCircle(centerX, centerY, radius, paint);
        for (int i = 0; i < WeaponGesture.SLOT_COUNT; i++) {
            // Unavailable slots are skipped and leave an empty gap in the wheel.
            if ((weaponState & 1 << i) == 0) continue;
            float start = WeaponGesture.sectorStart(i);
            // Each sector starts 1 degree past its sectorStart and sweeps 49.43 degrees, as a
            // filled wedge from the centre.
            paint.setColor(i == weapon.selected ? ACCENT : 0xF63C444E);
            canvas.drawArc(centerX - radius, centerY - radius, centerX + radius, centerY + radius,
                    start + 1f, 49.42857f, true, paint);
            // The active weapon gets an outline arc inset by half the stroke, so the stroke stays
            // inside the wheel.
            if (i == activeWeapon) {
                float stroke = Math.min(dp * 5f, radius * 0.06f);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(stroke);
                paint.setColor(0xFFFFDA9C);
                float arcRadius = radius - stroke * 0.5f;
                canvas.drawArc(centerX - arcRadius, centerY - arcRadius, centerX + arcRadius, centerY + arcRadius,
                        start + 1f, 49.42857f, false, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            // 25.71 degrees is the midpoint of the drawn arc (1 + 49.43 / 2), so the slot number
            // sits centred in its sector at 0.69 of the radius.
            double angle = Math.toRadians(start + 25.714285f);
            float labelX = centerX + (float) Math.cos(angle) * radius * 0.69f;
            float labelY = centerY + (float) Math.sin(angle) * radius * 0.69f;
            drawText(canvas, String.valueOf(i + 1), labelX, labelY, Math.min(dp * 20f, radius * 0.22f), radius * 0.46f, 0xFFFFFFFF);
        }
        // The dead-zone disk covers the inner ends of the sectors and holds the name text.
        float deadZone = weapon.deadZone();
        paint.setColor(0xFF20252B);
        canvas.drawCircle(centerX, centerY, deadZone, paint);
        // Shows the selected slot's name, or else the active weapon's.
        int nameWeapon = weapon.selected >= 0 ? weapon.selected : activeWeapon;
        boolean hasName = hasWeaponName(nameWeapon, weaponState);
        if (hasName) {
            String[] lines = stockNameLines[nameWeapon];
            float textSize = Math.min(dp * 16f, deadZone * 0.43f);
            // With no selection the name moves up to leave room for the cross below.
            float firstY = weapon.selected >= 0 ? centerY : centerY - deadZone * 0.19f;
            for (int i = 0; i < lines.length; i++) {
                // Lines are centred on firstY; two lines sit half a text size above and below it.
                float labelY = firstY + (i - (lines.length - 1) * 0.5f) * textSize;
                drawText(canvas, lines[i], centerX, labelY, textSize, deadZone * 1.8f, 0xFFFFFFFF);
            }
        }
        // With no selection a cross is drawn, smaller and lower when a name is shown.
        if (weapon.selected < 0) {
            paint.setStrokeWidth(dp * 2f);
            paint.setColor(0xFFBCC3CA);
            float offset = deadZone * (hasName ? 0.11f : 0.23f);
            float stateY = hasName ? centerY + deadZone * 0.55f : centerY;
            canvas.drawLine(centerX - offset, stateY - offset, centerX + offset, stateY + offset, paint);
            canvas.drawLine(centerX + offset, stateY - offset, centerX - offset, stateY + offset, paint);
        } else if (!hasName) {
            drawText(canvas, String.valueOf(nameWeapon + 1), centerX, centerY, deadZone * 0.7f, deadZone * 1.8f, 0xFFFFFFFF);
        }
    }

    private boolean hasWeaponName(int weapon, int state) {
        // Shift binds weaker than addition, so this tests bit 20 + weapon; slot 2 checks bit 22.
        return weapon >= 0 && weapon < stockNames.length && (state & (1 << 20 + weapon)) != 0;
    }

    private void scoresDown(int id, float x, float y, long time) {
        // Only one scoreboard pointer at a time.
        if (scoresId >= 0) return;
        haptic(HapticFeedbackConstants.VIRTUAL_KEY);
        // A touch on a pinned scoreboard unpins it and swallows the pointer, so no hold follows.
        if (input.latched(TouchInput.SCORES)) { input.toggle(TouchInput.SCORES); swallowed = id; }
        else if (input.down(id, x, y, TouchInput.SCORES, TouchInput.PASSIVE, time)) {
            scoresId = id; scoresTime = SystemClock.uptimeMillis();
        }
    }

    /**
     * Example: lifting after 200 ms toggles the scoreboard to pinned, while after 500 ms it just
     * stops showing; the pointer is released either way.
     */
    private void scoresUp(float x, float y, long time) {
        int id = scoresId; scoresId = -1;
        // A short tap pins the scoreboard instead of only holding it.
        if (SystemClock.uptimeMillis() - scoresTime < SCORES_TAP_MS) input.toggle(TouchInput.SCORES);
        input.up(id, x, y, time);
    }

    private void excludeBackGesture() {
        // Gesture exclusion exists only from API 29, and tiny views are skipped.
        if (Build.VERSION.SDK_INT < 29) return;
        int width = getWidth(), height = getHeight();
        if (width < 8 || height < 8) return;
        int edge = backEdgePx();
        // Top of the bottom strip, 200 dp high: height 1000 at density 2 gives 600, and a shorter
        // view excludes its full height.
        int low = height - Math.min(height, Math.round(dp * 200f));
        java.util.ArrayList<Rect> rects = new java.util.ArrayList<>();
        for (int i = 0; i < TouchLayout.COUNT; i++) {
            if (!shown[i]) continue;
            float radius = controlR[i] + dp * 4f;
            int top = Math.max(0, (int) (controlY[i] - radius));
            int bottom = Math.min(height, (int) Math.ceil(controlY[i] + radius));
            // Each shown control, plus its 4 dp margin, that reaches into a side edge band
            // excludes that band over its own vertical span.
            if (controlX[i] - radius < edge) rects.add(new Rect(0, top, edge, bottom));
            if (controlX[i] + radius > width - edge) rects.add(new Rect(width - edge, top, width, bottom));
        }
        // The lower part of both side edges is always excluded, matching the zone where inBackEdge
        // accepts swipes.
        rects.add(new Rect(0, low, edge, height));
        rects.add(new Rect(width - edge, low, width, height));
        setSystemGestureExclusionRects(rects);
        // Logged once, for the first set of rectangles.
        if (!excludeLogged) { excludeLogged = true; Log.i("painkiller", "back exclude " + rects + " view=" + width + "x" + height); }
    }

    private int backEdgePx() {
        // Example at density 2: the fallback is 48 px, raised to a 60 px gesture inset if one is
        // reported; on a 100 px wide view 120 >= 100, so it becomes 25.
        int fallback = Math.round(dp * 24f);
        WindowInsets insets = getRootWindowInsets();
        if (insets != null && Build.VERSION.SDK_INT >= 29)
            fallback = Math.max(fallback, Math.max(insets.getSystemGestureInsets().left, insets.getSystemGestureInsets().right));
        int width = getWidth();
        if (width > 8 && fallback * 2 >= width) fallback = width / 4;
        return Math.max(fallback, 1);
    }

    private boolean inBackEdge(float x, float y) {
        // Only the bottom 200 dp counts, and only while a back action is set.
        if (backAction == null || getWidth() < 8 || y < getHeight() - dp * 200f) return false;
        float edge = backEdgePx();
        return x <= edge || x >= getWidth() - edge;
    }

    private boolean resultsHudHit(float x, float y) {
        // Scoreboard area at the top centre of the HUD, scaled with the HUD.
        float h = getHeight();
        // Example: height 1000 with hudScale 1 accepts y up to 130 px and up to 330 px either side
        // of the horizontal centre.
        return y >= 0f && y <= h * 0.13f * hudScale && Math.abs(x - getWidth() * 0.5f) <= h * 0.33f * hudScale;
    }

    private void edgeUp(float x, float y) {
        // The pointer is freed before the swipe is judged, so a new edge swipe can start.
        edgeId = -1;
        float dx = x - edgeX, dy = y - edgeY;
        boolean leftEdge = edgeX <= getWidth() * 0.5f;
        // The swipe must travel inward more than 48 dp and be mostly horizontal: 100 dp across
        // with 50 dp down passes, since 100 > 60.
        if ((leftEdge ? (dx > dp * 48f) : (dx < -dp * 48f)) && Math.abs(dx) > Math.abs(dy) * 1.2f && backAction != null)
            backAction.run();
    }

    // ===== Layout editor ===============================================

    private boolean editTouch(MotionEvent event) {
        int actionMasked = event.getActionMasked(), index = event.getActionIndex(), id = event.getPointerId(index);
        float x = event.getX(index), y = event.getY(index);
        // Hit tests below need positions from the current editor layout.
        if (layoutDirty) buildLayout();
        if (actionMasked == MotionEvent.ACTION_DOWN || actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            // A second finger while a control is held starts a pinch, with the distance between
            // the two fingers and the current dp size as the base.
            if (editId >= 0 && pinchId < 0 && editControl >= 0) {
                int first = event.findPointerIndex(editId);
                if (first >= 0) {
                    pinchSpan = (float) Math.hypot(x - event.getX(first), y - event.getY(first));
                    pinchSize = editSize(); pinchId = id;
                }
            } else if (editId < 0) {
                int control = hit(x, y);
                if (control >= 0) {
                    editId = id; editControl = control;
                    // The offset keeps the control's centre at the same distance from the finger,
                    // so it does not jump under it.
                    editDX = controlX[control] - x; editDY = controlY[control] - y;
                    if (host != null) host.refreshLayoutEditor();
                    haptic(HapticFeedbackConstants.VIRTUAL_KEY);
                }
            }
        } else if (actionMasked == MotionEvent.ACTION_MOVE) {
            int first = editId < 0 ? -1 : event.findPointerIndex(editId);
            int second = pinchId < 0 ? -1 : event.findPointerIndex(pinchId);
            // Example: a span growing from 100 px to 150 px scales a 60 dp control to 90 dp. A
            // base span of 1 px or less is skipped, so the ratio cannot blow up.
            if (first >= 0 && second >= 0 && pinchSpan > 1f) {
                editSize(pinchSize * (float) Math.hypot(event.getX(second) - event.getX(first), event.getY(second) - event.getY(first)) / pinchSpan);
                if (host != null) host.refreshLayoutEditor();
            } else if (first >= 0) dragTo(editControl, event.getX(first) + editDX, event.getY(first) + editDY);
        } else if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_POINTER_UP) {
            // Lifting the pinch finger ends only the pinch; lifting the drag finger ends both and
            // triggers a rebuild.
            if (id == pinchId) pinchId = -1;
            if (id == editId) { pinchId = editId = -1; layoutDirty = true; }
        } else if (actionMasked == MotionEvent.ACTION_CANCEL) {
            pinchId = editId = -1;
        }
        invalidate();
        return true;
    }

    /**
     * Stores the centre as fractions of the full view clamped to 0..1, mirrored for left-handed
     * play where TouchLayout allows.
     */
    private void dragTo(int control, float x, float y) {
        if (control < 0) return;
        float storedX = clamp(x / Math.max(1, getWidth()), 0f, 1f);
        customX[control] = leftHanded && TouchLayout.mirrorsCustomX(control) ? 1f - storedX : storedX;
        customY[control] = clamp(y / Math.max(1, getHeight()), 0f, 1f);
        layoutDirty = true;
    }

    /**
     * Controls for which accessibility offers a click: the weapon button with a tap action,
     * previous and next, and the slot buttons.
     */
    private boolean weaponClick(int control) {
        return control == TouchLayout.WEAPON && weaponTap != 0
                || control == TouchLayout.PREVIOUS_WEAPON || control == TouchLayout.NEXT_WEAPON
                || control >= TouchLayout.WEAPON1 && control <= TouchLayout.WEAPON14;
    }

    /**
     * Virtual node ids equal control indices; the host node lists every shown control as its
     * child.
     */
    private final AccessibilityNodeProvider nodes = new AccessibilityNodeProvider() {
        @Override
        public AccessibilityNodeInfo createAccessibilityNodeInfo(int id) {
            if (layoutDirty) buildLayout();
            // HOST_VIEW_ID asks for the view itself, which gets its standard info plus the child
            // list.
            if (id == HOST_VIEW_ID) {
                AccessibilityNodeInfo host = AccessibilityNodeInfo.obtain(GameControls.this);
                onInitializeAccessibilityNodeInfo(host);
                for (int i = 0; i < TouchLayout.COUNT; i++)
                    if (shown[i]) host.addChild(GameControls.this, i);
                return host;
            }
            // Unknown or unshown ids get no node.
            if (id < 0 || id >= TouchLayout.COUNT || !shown[id]) return null;
            AccessibilityNodeInfo child = AccessibilityNodeInfo.obtain(GameControls.this, id);
            child.setClassName("android.widget.Button");
            child.setPackageName(getContext().getPackageName());
            child.setSource(GameControls.this, id);
            child.setParent(GameControls.this);
            child.setContentDescription(accessibilityLabel(id));
            child.setClickable(true);
            child.setEnabled(true);
            child.setVisibleToUser(true);
            // Click is offered only outside the editor, and only for the weapon controls that
            // weaponClick accepts.
            if (!editing && weaponClick(id)) child.addAction(AccessibilityNodeInfo.ACTION_CLICK);
            // While the wheel is enabled, each available slot becomes a named custom action.
            if (!editing && id == TouchLayout.WEAPON && weaponWheel) {
                int state = GameActivity.nativeWeaponState();
                for (int i = 0; i < WeaponGesture.SLOT_COUNT; i++) if ((state & (1 << i)) != 0) {
                    String action = activity.say("Weapon ", "Оружие ", "Waffe ", "Arme ", "Arma ", "Arma ", "Zbraň ", "Broń ") + (i + 1);
                    if (hasWeaponName(i, state)) action += " · " + stockNames[i];
                    child.addAction(new AccessibilityNodeInfo.AccessibilityAction(PICK_SLOT_ACTION + i, action));
                }
            }
            // The bounds are the square around the control circle, shifted into screen coordinates
            // from the view's location.
            Rect bounds = new Rect(
                    Math.round(controlX[id] - controlR[id]),
                    Math.round(controlY[id] - controlR[id]),
                    Math.round(controlX[id] + controlR[id]),
                    Math.round(controlY[id] + controlR[id]));
            child.setBoundsInParent(bounds);
            int[] location = new int[2];
            getLocationOnScreen(location);
            child.setBoundsInScreen(new Rect(
                    bounds.left + location[0], bounds.top + location[1],
                    bounds.right + location[0], bounds.bottom + location[1]));
            return child;
        }

        @Override
        public boolean performAction(int id, int action, Bundle args) {
            // The context and layout are refreshed first, so the action uses current state;
            // nothing runs in the editor, outside play or for unshown ids.
            syncContext();
            if (layoutDirty) buildLayout();
            if (editing || !playing || id < 0 || id >= shown.length || !shown[id]) return false;
            int state = GameActivity.nativeWeaponState();
            int mask;
            if (action == AccessibilityNodeInfo.ACTION_CLICK && weaponClick(id))
                mask = id == TouchLayout.WEAPON ? WeaponGesture.tapAction(weaponTap, state) : action(id);
            else {
                int slot = action - PICK_SLOT_ACTION;
                if (id != TouchLayout.WEAPON || !weaponWheel || slot < 0 || slot >= WeaponGesture.SLOT_COUNT
                        || (state & 1 << slot) == 0) return false;
                // Slot 0 maps to the same bit that WEAPON1 sends (see action). A wheel pick and a
                // slot button therefore press the same native button.
                mask = TouchInput.WEAPON1 << slot;
            }
            // A zero mask means nothing to press; otherwise the button is pulsed for one frame.
            if (mask == 0) return false;
            input.pulse(mask);
            return true;
        }
    };

    @Override
    public AccessibilityNodeProvider getAccessibilityNodeProvider() {
        return nodes;
    }
}
