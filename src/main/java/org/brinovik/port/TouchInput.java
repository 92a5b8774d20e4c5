/*
 * Turns raw multi-touch events into one game input stream that is pushed to a Sink after each
 * change. Up to ten pointers live in parallel slot arrays, with an id of -1 marking a free slot.
 * One pointer may act as an analog stick around an anchor; others turn the view by their deltas or
 * hold button bits, and per-pointer direction flags add digital movement. Each down, move, up,
 * action or direction call updates the slots, recomputes the clamped move vector and submits it
 * with the look delta and the held button mask. A pointer started through ammoDown is also watched
 * for a quick horizontal flick, which pulses PREVIOUS or NEXT on release.
 */
package org.brinovik.port;

final class TouchInput {
    interface Sink {
        void submit(float moveX, float moveY, float lookX, float lookY, int buttons);

        void reset();
    }

    static final int MOVEMENT = 1, LOOK = 2, BUTTON = 3, FIRE = 1, ALT = 2, PASSIVE = 4, ZOOM = 16;
    /**
     * A BUTTON pointer whose single action bit falls in these low three bits also turns the view
     * while held.
     */
    static final int LOOK_BUTTONS = (1 << 0) | (1 << 1) | (1 << 2);
    /**
     * Smoothed pointer speed, in density-scaled pixels per millisecond, over which look
     * acceleration ramps up, plus the smoothing time constant in milliseconds.
     */
    static final float ACCEL_SLOW = 0.5f, ACCEL_FAST = 2.5f, ACCEL_SMOOTH_MS = 30f, ACCEL_MAX = ACCEL_FAST;
    private static final float ACCEL_STRENGTH = 1.5f;
    /**
     * Ratios by which horizontal travel must beat vertical travel for an ammo flick to stay alive
     * and to fire.
     */
    private static final float AMMO_FORWARD_SLOP = 1.4f;
    private static final float AMMO_FLICK_TURN = 1.4f;
    static final int ALL = -1;
    static final int JUMP = 1 << 2,
            WEAPON1 = 1 << 9, WEAPON14 = 1 << 22, PREVIOUS = 1 << 5, NEXT = 1 << 6, COMBO_FIRE = 1 << 25,
            ROCKET_JUMP = 1 << 23, FORWARD_ROCKET_JUMP = 1 << 24,
            BEST_WEAPON1 = 1 << 26, BEST_WEAPON2 = 1 << 27,
            SELECT_BEST1 = 1 << 28, SELECT_BEST2 = 1 << 29, QUICK_SAVE = 1 << 30, QUICK_LOAD = 1 << 31;
    static final int DIR_FORWARD = 1 << 0, DIR_BACK = 1 << 1, DIR_LEFT = 1 << 2, DIR_RIGHT = 1 << 3;
    static final int SCORES = 1 << 8, PAUSE = 1 << 7, CARDS = 1 << 3;

    private static final int MAX_POINTERS = 10;
    /**
     * Parallel per-slot state. A freed slot keeps zero actions and directions, so held() and
     * updateMovement() can scan every slot without checking ids.
     */
    private final int[] ids = new int[MAX_POINTERS], actions = new int[MAX_POINTERS],
            roles = new int[MAX_POINTERS], directions = new int[MAX_POINTERS];
    /**
     * Last position per slot, smoothed speed, and distance not yet divided by elapsed time; times
     * holds the timestamp of the last speed update.
     */
    private final float[] x = new float[MAX_POINTERS], y = new float[MAX_POINTERS],
            speed = new float[MAX_POINTERS], untimed = new float[MAX_POINTERS];
    private final long[] times = new long[MAX_POINTERS];
    private final boolean[] looks = new boolean[MAX_POINTERS];
    private final Sink sink;
    private float anchorX, anchorY, moveX, moveY, analogX, analogY, radius = 60f, gain = 2.2f,
            altGain = 1f, density = 1f;
    private boolean invertY, acceleration = true, zoomed;
    /**
     * Slot index of the stick pointer, or -1; latched holds toggled bits that are OR-ed into every
     * submission.
     */
    private int movement = -1, latched;
    /**
     * Pointer id, not slot, of the flick candidate, or -1, and the command it earned, which stays
     * 0 until then.
     */
    private int ammoPointer = -1, ammoCommand;
    private float ammoStartX, ammoStartY, ammoSlop, ammoDistance, ammoRightDistance;
    private long ammoStartTime;

    TouchInput(Sink sink) {
        this.sink = sink;
        clear();
    }

    void configure(float radius, float gain, float altGain, boolean invertY) {
        // Non-finite values fall back to defaults, then floors keep radius and gains positive, so
        // dividing by radius stays finite.
        this.radius = Math.max(1f, finite(radius, 60f));
        this.gain = Math.max(0.001f, finite(gain, 2.2f));
        this.altGain = Math.max(0.1f, Math.min(3f, finite(altGain, 1f)));
        this.invertY = invertY;
    }

    void density(float value) { density = Math.max(0.5f, Math.min(8f, finite(value, 1f))); }

    void acceleration(boolean enabled) { acceleration = enabled; }

    void zoomed(boolean enabled) { zoomed = enabled; }

    private static float finite(float value, float fallback) {
        return Float.isNaN(value) || Float.isInfinite(value) ? fallback : value;
    }

    /**
     * Maps speed linearly from ACCEL_SLOW..ACCEL_FAST onto gain 1..2.5, clamped outside that
     * range; speed 1.5 gives value 0.5 and gain 1.75.
     */
    static float accelerationGain(float speed) {
        float value = (speed - ACCEL_SLOW) / (ACCEL_FAST - ACCEL_SLOW);
        if (!Float.isFinite(value)) value = 0f;
        value = Math.max(0f, Math.min(1f, value));
        return 1f + value * ACCEL_STRENGTH;
    }

    /**
     * Called with -1, this returns the first free slot.
     */
    private int find(int id) {
        for (int i = 0; i < ids.length; i++) if (ids[i] == id) return i;
        return -1;
    }

    boolean down(int id, float x, float y, int button, int role, long time) {
        // Rejects a negative id, an id already down, non-finite coordinates and a full table,
        // without touching state.
        if (id < 0 || find(id) >= 0 || !valid(x, y)) return false;
        int index = find(-1);
        if (index < 0) return false;
        // Only one stick exists at a time, so a second stick request becomes a look pointer.
        if (role == MOVEMENT && movement >= 0) role = LOOK;
        ids[index] = id;
        actions[index] = button;
        roles[index] = role;
        this.x[index] = x;
        this.y[index] = y;
        times[index] = time;
        untimed[index] = speed[index] = 0f;
        if (role == MOVEMENT) {
            movement = index;
            anchorX = x;
            anchorY = y;
            moveX = moveY = 0f;
        }
        looks[index] = role == LOOK || (role == BUTTON
                && Integer.bitCount(button) == 1 && (button & LOOK_BUTTONS) != 0);
        // Submits at once so new button bits reach the sink before any motion.
        send(0f, 0f);
        return true;
    }

    void ammoDown(int id, float x, float y, long time, float screenWidth, float slop) {
        // Only the first such pointer is tracked; later ones stay plain look pointers.
        if (!down(id, x, y, 0, LOOK, time) || !owns(id) || ammoPointer >= 0) return;
        ammoPointer = id;
        ammoCommand = 0;
        ammoStartX = x;
        ammoStartY = y;
        ammoStartTime = time;
        ammoSlop = slop;
        // Example with density 2, slop 16, width 1000 and x 980: ammoDistance is 64, and the
        // rightward distance is max(16, min(64, 18)) = 18, shortened near the right edge.
        ammoDistance = Math.max(slop * 2f, density * 32f);
        ammoRightDistance = Math.max(slop,
                Math.min(ammoDistance, screenWidth - x - density));
    }

    private void trackAmmoFlick(int index, float x, float y, long time) {
        float dx = x - ammoStartX;
        float absX = Math.abs(dx);
        float absY = Math.abs(y - ammoStartY);
        long elapsed = time - ammoStartTime;
        // A flick must be quick and mostly horizontal, otherwise the pointer stays a plain look
        if (elapsed < 0L || elapsed > 200L
                || absY > ammoSlop && absX <= absY * AMMO_FORWARD_SLOP) {
            ammoPointer = -1;
            return;
        }
        // Once past the threshold, the swipe must also be flat and at least half a density unit
        // per millisecond fast, or tracking is dropped for good.
        float distance = dx > 0f ? ammoRightDistance : ammoDistance;
        if (absX >= distance) {
            if (absX > absY * AMMO_FLICK_TURN && absX >= density * 0.5f * elapsed) {
                ammoCommand = dx < 0f ? PREVIOUS : NEXT;
                // Stops view rotation from here on, including this move, because looks is read
                // after this check.
                looks[index] = false;
            } else ammoPointer = -1;
        }
    }

    void move(int id, float x, float y, long time) {
        int index = find(id);
        if (index < 0 || !valid(x, y)) return;
        if (id == ammoPointer && ammoCommand == 0) trackAmmoFlick(index, x, y, time);
        float lookX = 0f, lookY = 0f;
        if (index == movement) {
            // Stick vector in radius units with y flipped so up is positive. The first 0.12 is a
            // dead zone and the rest rescales to 0..1: length 0.56 gives magnitude 0.5, and any
            // length past the radius gives 1.
            float dx = (x - anchorX) / radius;
            float dy = (anchorY - y) / radius;
            float length = (float) Math.hypot(dx, dy);
            float dead = Math.max(0f, Math.min(1f, ((length - 0.12f) / 0.88f)));
            analogX = length > 0f ? dx / length * dead : 0f;
            analogY = length > 0f ? dy / length * dead : 0f;
            updateMovement();
        }
        if (looks[index]) {
            // The delta is measured from the stored position, which is updated only after this
            // step.
            float scale = (zoomed ? altGain : 1f) * lookGain(index, x - this.x[index], y - this.y[index], time);
            lookX = (x - this.x[index]) * gain * scale;
            lookY = (y - this.y[index]) * gain * scale * (invertY ? -1 : 1);
        }
        this.x[index] = x;
        this.y[index] = y;
        // A stick pointer always submits, because the move vector may change even with no look
        // delta.
        if (lookX != 0f || lookY != 0f || index == movement) send(lookX, lookY);
    }

    private float lookGain(int index, float dx, float dy, long time) {
        // A negative time turns acceleration off for this event; a missing or backwards earlier
        // time restarts the slot's speed.
        if (!acceleration || time < 0L) return 1f;
        if (times[index] < 0L || time < times[index]) {
            times[index] = time;
            untimed[index] = speed[index] = 0f;
            return 1f;
        }
        // Distance builds up over events with the same timestamp, so speed is recomputed only once
        // time advances.
        untimed[index] += (float) Math.hypot(dx, dy) / density;
        long elapsed = time - times[index];
        if (elapsed > 0L) {
            float instant = untimed[index] / elapsed;
            // Exponential smoothing toward the instant speed; 30 ms elapsed moves it about 63% of
            // the way.
            float amount = (float) (1.0 - Math.exp(-elapsed / ACCEL_SMOOTH_MS));
            speed[index] += (instant - speed[index]) * amount;
            times[index] = time;
            untimed[index] = 0f;
        }
        return accelerationGain(speed[index]);
    }

    boolean fixed(int id, float x, float y, float centerX, float centerY, long time) {
        // Unlike down, this refuses instead of falling back to look when a stick exists; the
        // anchor then moves from the touch point to the given center, and move computes the first
        // deflection.
        if (movement >= 0 || !down(id, x, y, 0, MOVEMENT, time)) return false;
        anchorX = centerX;
        anchorY = centerY;
        move(id, x, y, time);
        return true;
    }

    void up(int id, float x, float y, long time) {
        int index = find(id);
        if (index < 0) return;
        // Applies the last delta before the slot is freed.
        move(id, x, y, time);
        ids[index] = -1;
        actions[index] = roles[index] = directions[index] = 0;
        looks[index] = false;
        if (movement == index) {
            movement = -1;
            analogX = analogY = 0f;
        }
        // Recomputed because this slot's directions were just cleared.
        updateMovement();
        if (id == ammoPointer) {
            ammoPointer = -1;
            if (ammoCommand != 0) {
                // pulse submits both the press and the release, so the plain send is skipped.
                pulse(ammoCommand);
                return;
            }
        }
        send(0f, 0f);
    }

    /**
     * Sends one frame with the button added, then a normal frame without it; nothing is sent if
     * the button is already held.
     */
    void pulse(int button) {
        int held = held();
        if ((held & button) != 0) return;
        sink.submit(moveX, moveY, 0f, 0f, held | button);
        send(0f, 0f);
    }

    void toggle(int button) {
        latched ^= button;
        send(0f, 0f);
    }

    boolean latched(int button) { return (latched & button) != 0; }

    int held() {
        int held = latched;
        for (int index = 0; index < ids.length; index++)
            if (ids[index] >= 0) held |= actions[index];
        return held;
    }

    boolean owns(int id) { return find(id) >= 0; }

    void action(int id, int button) {
        int index = find(id);
        if (index >= 0) {
            actions[index] = button;
            send(0f, 0f);
        }
    }

    void direction(int id, int direction) {
        int index = find(id);
        // Only the four DIR_ flags are accepted; any other bit makes the call a no-op.
        if (index >= 0 && (direction & ~0xf) == 0) {
            directions[index] = direction;
            updateMovement();
            send(0f, 0f);
        }
    }

    boolean directionHeld(int direction) {
        for (int index = 0; index < ids.length; index++)
            if (ids[index] >= 0 && (directions[index] & direction) != 0) return true;
        return false;
    }

    private void updateMovement() {
        // Each flag counts as one full unit added to the stick, and a sum longer than 1 is scaled
        // to length 1; forward plus right gives (0.707, 0.707).
        int x = 0, y = 0;
        for (int direction : directions) {
            if ((direction & DIR_LEFT) != 0) x--;
            if ((direction & DIR_RIGHT) != 0) x++;
            if ((direction & DIR_FORWARD) != 0) y++;
            if ((direction & DIR_BACK) != 0) y--;
        }
        float analogLength = (float) Math.hypot(analogX + x, analogY + y);
        float scale = analogLength > 1f ? 1f / analogLength : 1f;
        moveX = (analogX + x) * scale;
        moveY = (analogY + y) * scale;
    }

    float anchorX() { return anchorX; }

    float anchorY() { return anchorY; }

    float moveX() { return moveX; }

    float moveY() { return moveY; }

    boolean moving() { return movement >= 0; }

    boolean hasContacts() {
        for (int id : ids) if (id >= 0) return true;
        return false;
    }

    private void send(float lookX, float lookY) {
        sink.submit(moveX, moveY, lookX, lookY, held());
    }

    private static boolean valid(float x, float y) {
        return !Float.isNaN(x) && !Float.isNaN(y)
                && !Float.isInfinite(x) && !Float.isInfinite(y);
    }

    /**
     * Times and speeds are left alone because down resets them for each new pointer.
     */
    private void clear() {
        for (int index = 0; index < ids.length; index++) {
            ids[index] = -1;
            actions[index] = roles[index] = directions[index] = 0;
            looks[index] = false;
        }
        ammoPointer = -1;
        movement = -1;
        analogX = analogY = moveX = moveY = 0f;
        latched = 0;
    }

    /**
     * Drops every contact, latched bit and flick, then resets the sink instead of submitting a
     * zero frame.
     */
    void cancel() {
        clear();
        sink.reset();
    }
}
