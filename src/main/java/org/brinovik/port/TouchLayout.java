package org.brinovik.port;

import java.util.Arrays;
import java.util.List;

/**
 * Pure layout geometry for the mobile touch-control overlay.
 *
 * Buttons are positioned from offsets relative to a corner of the given bounds.
 * Cluster controls swap sides in the mirrored layout.
 *
 * This class has no Android dependency.
 */
final class TouchLayout {
    /**
     * Ids index CORNER, DX, DY, SIZE and NAMES, so NAMES must stay in id order and COUNT must be
     * one past the last id.
     */
    static final int FIRE = 0;
    static final int ALT = 1;
    static final int JUMP = 2;
    static final int ZOOM = 3;
    static final int CARDS = 4;
    static final int WEAPON = 5;
    static final int PAUSE = 6;
    static final int SCORES = 7;
    static final int FIRE2 = 8;
    static final int STICK = 9;
    static final int WEAPON1 = 10;
    static final int WEAPON2 = 11;
    static final int WEAPON3 = 12;
    static final int WEAPON4 = 13;
    static final int WEAPON5 = 14;
    static final int WEAPON6 = 15;
    static final int WEAPON7 = 16;
    static final int WEAPON8 = 17;
    static final int WEAPON9 = 18;
    static final int WEAPON10 = 19;
    static final int WEAPON11 = 20;
    static final int WEAPON12 = 21;
    static final int WEAPON13 = 22;
    static final int WEAPON14 = 23;
    static final int ROCKET_JUMP = 24;
    static final int FORWARD_ROCKET_JUMP = 25;
    static final int COMBO_FIRE = 26;
    static final int BEST_WEAPON1 = 27;
    static final int BEST_WEAPON2 = 28;
    static final int SELECT_BEST1 = 29;
    static final int SELECT_BEST2 = 30;
    static final int QUICK_SAVE = 31;
    static final int QUICK_LOAD = 32;
    static final int UI_PAUSE = 33;
    static final int SCREENSHOT = 34;
    static final int SAY_ALL = 35;
    static final int SAY_TEAM = 36;
    static final int FLASHLIGHT = 37;
    static final int MOVE_FORWARD = 38;
    static final int MOVE_BACK = 39;
    static final int MOVE_LEFT = 40;
    static final int MOVE_RIGHT = 41;
    static final int PREVIOUS_WEAPON = 42;
    static final int NEXT_WEAPON = 43;
    static final int ALT2 = 44;
    static final int COUNT = 45;

    /** Press targets that are not a control. */
    static final int AMMO_HUD = -2;
    /**
     * Negative so they never collide with a control id (0..COUNT-1) or with -1, which pressTarget
     * returns for no target.
     */
    static final int BACK_EDGE = -3;

    static final int[] CORNER = new int[COUNT];
    static final float[] DX = new float[COUNT];
    static final float[] DY = new float[COUNT];
    /** Base diameter before the cluster scale is applied. */
    static final float[] SIZE = new float[COUNT];
    static final int[] ORDER;
    static final int[] CLUSTER;

    static final int BOTTOM_RIGHT = 0;
    static final int BOTTOM_LEFT = 1;
    static final int TOP_LEFT = 2;
    static final int TOP_RIGHT = 3;

    static final String[] NAMES = {
            "fire", "alt", "jump", "zoom", "cards", "weapon", "pause", "scores",
            "fire2", "stick", "weapon1", "weapon2", "weapon3", "weapon4", "weapon5",
            "weapon6", "weapon7", "weapon8", "weapon9", "weapon10", "weapon11",
            "weapon12", "weapon13", "weapon14", "rocketJump", "forwardRocketJump",
            "comboFire", "bestWeapon1", "bestWeapon2", "selectBest1", "selectBest2",
            "quickSave", "quickLoad", "uiPause", "screenshot", "sayAll", "sayTeam",
            "flashlight", "moveForward", "moveBack", "moveLeft", "moveRight",
            "previousWeapon", "nextWeapon", "alt2"
    };

    static {
        Arrays.fill(CORNER, BOTTOM_RIGHT);
        CORNER[PAUSE] = TOP_LEFT;
        CORNER[SCORES] = TOP_RIGHT;
        CORNER[STICK] = BOTTOM_LEFT;
        CORNER[ALT2] = BOTTOM_LEFT;
        CORNER[FIRE2] = BOTTOM_LEFT;
        CORNER[MOVE_RIGHT] = BOTTOM_LEFT;
        CORNER[MOVE_LEFT] = BOTTOM_LEFT;
        CORNER[MOVE_BACK] = BOTTOM_LEFT;
        CORNER[MOVE_FORWARD] = BOTTOM_LEFT;

        // Entries 0..9 are FIRE through STICK in id order.
        float[] fixedDx = {140, 48, 140, 48, 230, 230, 30, 82, 150, 132};
        float[] fixedDy = {142, 156, 50, 80, 218, 128, 30, 30, 220, 112};
        float[] fixedSize = {80, 80, 70, 62, 62, 68, 44, 44, 80, 120};
        System.arraycopy(fixedDx, 0, DX, 0, fixedDx.length);
        System.arraycopy(fixedDy, 0, DY, 0, fixedDy.length);
        System.arraycopy(fixedSize, 0, SIZE, 0, fixedSize.length);

        // Grid of four columns, indexed by the control id itself.
        for (int index = WEAPON1; index < MOVE_FORWARD; index++) {
            // Example: WEAPON1 (10) lands in column 2, row 2, at 136, 132; FLASHLIGHT (37) lands
            // at 84, 468. The loop stops before MOVE_FORWARD, so the movement pad below is not
            // overwritten.
            DX[index] = 32f + 52f * (index % 4);
            DY[index] = 36f + 48f * (index / 4);
            SIZE[index] = 48f;
        }
        // Forward and back share x and sit 100 apart. Left and right lie 50 to either side at the
        // midway height, forming a cross.
        DX[MOVE_FORWARD] = 76f;
        DY[MOVE_FORWARD] = 205f;
        SIZE[MOVE_FORWARD] = 52f;
        DX[MOVE_BACK] = 76f;
        DY[MOVE_BACK] = 305f;
        SIZE[MOVE_BACK] = 52f;
        DX[MOVE_LEFT] = 26f;
        DY[MOVE_LEFT] = 255f;
        SIZE[MOVE_LEFT] = 52f;
        DX[MOVE_RIGHT] = 126f;
        DY[MOVE_RIGHT] = 255f;
        SIZE[MOVE_RIGHT] = 52f;

        // The duplicate alt shares the second-fire row.
        DX[ALT2] = 58f;
        // Relies on FIRE2's offset having been copied from fixedDy above.
        DY[ALT2] = DY[FIRE2];
        SIZE[ALT2] = 80f;

        DX[PREVIOUS_WEAPON] = 280f;
        DY[PREVIOUS_WEAPON] = 54f;
        SIZE[PREVIOUS_WEAPON] = 48f;
        DX[NEXT_WEAPON] = 208f;
        DY[NEXT_WEAPON] = 54f;
        SIZE[NEXT_WEAPON] = 48f;

        // Lists each of the COUNT ids exactly once, not in id order.
        ORDER = new int[]{
                FIRE, JUMP, ALT, ZOOM, WEAPON, CARDS, FIRE2, ALT2, PAUSE, SCORES,
                STICK, PREVIOUS_WEAPON, NEXT_WEAPON, WEAPON1, WEAPON2, WEAPON3,
                WEAPON4, WEAPON5, WEAPON6, WEAPON7, WEAPON8, WEAPON9, WEAPON10,
                WEAPON11, WEAPON12, WEAPON13, WEAPON14, ROCKET_JUMP,
                FORWARD_ROCKET_JUMP, COMBO_FIRE, BEST_WEAPON1, BEST_WEAPON2,
                SELECT_BEST1, SELECT_BEST2, QUICK_SAVE, QUICK_LOAD, UI_PAUSE,
                SCREENSHOT, SAY_ALL, SAY_TEAM, FLASHLIGHT, MOVE_FORWARD,
                MOVE_BACK, MOVE_LEFT, MOVE_RIGHT
        };

        // The same ids that clustered() accepts.
        CLUSTER = new int[]{
                FIRE, ALT, JUMP, ZOOM, WEAPON, CARDS, PREVIOUS_WEAPON, NEXT_WEAPON
        };
    }

    /** Reference extent of the control cluster, used by {@link #fitScale}. */
    static final float CLUSTER_DP = 266f;
    /** Minimum diameter for every button. */
    static final float MIN_DP = 44f;
    /** Smallest default cluster button; MIN_DP / SMALLEST_DP bounds the mirrored scale. */
    static final float SMALLEST_DP = 62f;
    /** Largest cluster shift as a fraction of the bounds width and height. */
    static final float MAX_SHIFT_X = 0.15f;
    static final float MAX_SHIFT_Y = 0.30f;

    private TouchLayout() {
    }

    /** Controls that swap sides in the mirrored layout. */
    static boolean mirrored(int id) {
        // PAUSE, SCORES and the extra buttons never swap sides.
        return clustered(id) || id == FIRE2 || id == ALT2 || id == STICK;
    }

    /** Previous/next weapon swap positions instead of mirroring a custom X. */
    static boolean mirrorsCustomX(int id) {
        return mirrored(id) && id != PREVIOUS_WEAPON && id != NEXT_WEAPON;
    }

    /**
     * Uniform scale derived from the canvas extent: the requested scale, capped
     * by what fits the cluster, and never below 0.65.
     */
    static float fitScale(float requestedScale, float canvasMetric) {
        float oneHandMin = 0.65f;
        // Example: canvasMetric 400 gives reach 336 and fit (336 - 4) / 266 ≈ 1.25, so a requested
        // 1.5 becomes 1.25. At canvasMetric 200, fit ≈ 0.62 and the result is pinned at 0.65.
        float reach = canvasMetric * 0.84000003f;
        float fit = (reach - 4f) / CLUSTER_DP;
        float smallestAllowed = Math.max(oneHandMin, fit);
        // A NaN request would pass through Math.min and Math.max unchanged, so non-finite requests
        // fall back to 1.
        float relaxed = Float.isFinite(requestedScale) ? requestedScale : 1f;
        return Math.max(oneHandMin, Math.min(relaxed, smallestAllowed));
    }

    /**
     * Centre of a button, offset from its corner of the given bounds. In the
     * mirrored layout mirrored controls use the opposite corner and the
     * previous/next weapon buttons exchange horizontal offsets.
     */
    static float[] anchor(int id, float left, float top, float right, float bottom,
                          float panelScale, float uiScale, boolean mirroredLayout) {
        int corner = CORNER[id];
        if (mirroredLayout && mirrored(id)) {
            if (corner == BOTTOM_RIGHT) corner = BOTTOM_LEFT;
            else if (corner == BOTTOM_LEFT) corner = BOTTOM_RIGHT;
            else if (corner == TOP_LEFT) corner = TOP_RIGHT;
            else corner = TOP_LEFT;
        }
        // Only horizontal offsets swap. Normally NEXT sits 208 and PREVIOUS 280 in from the right
        // edge. Measured from the left without the swap, PREVIOUS would land right of NEXT; the
        // swap keeps it on the left.
        int spacingId = mirroredLayout && id == NEXT_WEAPON ? PREVIOUS_WEAPON
                : mirroredLayout && id == PREVIOUS_WEAPON ? NEXT_WEAPON : id;
        // Offsets of mirrored controls never shrink below 44/62 ≈ 0.71 of their base, even for a
        // smaller uiScale; other controls ignore uiScale.
        float scale = mirrored(id) ? Math.max(uiScale, MIN_DP / SMALLEST_DP) : 1f;
        float dx = DX[spacingId] * panelScale * scale;
        float dy = DY[id] * panelScale * scale;
        return new float[]{
                corner == BOTTOM_RIGHT || corner == TOP_RIGHT ? right - dx : left + dx,
                corner == BOTTOM_RIGHT || corner == BOTTOM_LEFT ? bottom - dy : top + dy
        };
    }

    /**
     * Size actually drawn. Mirrored controls take the UI scale; every control
     * keeps at least the 44dp minimum before the panel scale is applied.
     */
    static float size(int id, float panelScale, float uiScale) {
        float scale = mirrored(id) ? uiScale : 1f;
        // Example: FIRE (80) at uiScale 0.5 gives 40, which is raised to 44 and then multiplied by
        // panelScale.
        return Math.max(MIN_DP, SIZE[id] * scale) * panelScale;
    }

    /**
     * Circular weapon-button hit. Returns the sector (0..6) of seven equal
     * wedges around the centre that contains the touch, or -1 when that
     * sector's bit is not set in the mask.
     */
    static int weaponSector(float deltaX, float deltaY, int available) {
        // atan2 lies in (-π, π], so angle falls in (0, 1]. Sector 0 starts along the negative x
        // axis, and sectors advance with the atan2 angle. A touch exactly on the centre gives
        // angle 0.5, which is sector 3.
        double angle = (Math.atan2(deltaY, deltaX) + Math.PI) / (2.0 * Math.PI);
        // The modulo folds angle 1.0 (atan2 of exactly π) from 7 back into sector 0.
        int sector = (int) (angle * 7.0) % 7;
        // Bit n of available enables sector n; bits above 6 are never read.
        return (available & (1 << sector)) == 0 ? -1 : sector;
    }

    /**
     * Adds the two bottom corner panels and the top HUD band to an obstacle
     * list.
     */
    static void reserveHud(float canvasLeft, float canvasTop, float canvasRight,
                           float canvasBottom, List<float[]> obstacles) {
        float canvasWidth = canvasRight - canvasLeft;
        float canvasHeight = canvasBottom - canvasTop;
        // An empty or inverted canvas adds nothing.
        if (canvasWidth <= 0f || canvasHeight <= 0f) return;
        // Rectangles are {left, top, right, bottom}. For a height of 1000, the corner panels are
        // 280 wide and 125 tall, and the top band is 980 wide and 160 tall, centred horizontally.
        // Panel width follows the height, not the width.
        float panelTop = canvasBottom - 0.125f * canvasHeight;
        float panelWidth = canvasHeight * 0.28f;
        obstacles.add(new float[]{canvasLeft, panelTop, canvasLeft + panelWidth, canvasBottom});
        obstacles.add(new float[]{canvasRight - panelWidth, panelTop,
                canvasRight, canvasBottom});
        float centre = canvasLeft + canvasWidth * 0.5f;
        float bandHalf = canvasHeight * 0.49f;
        obstacles.add(new float[]{centre - bandHalf, canvasTop, centre + bandHalf,
                canvasHeight * TOP_HUD_HEIGHT + canvasTop});
    }

    private static final float TOP_HUD_HEIGHT = 0.16f;

    /**
     * Gameplay touch belongs to the control under the finger. Other presses
     * go to the ammo HUD corner when it is shown, else to the back edge or
     * nowhere (-1).
     */
    static int pressTarget(int hit, boolean bottomHudVisible, boolean backEdge,
                           float touchX, float touchY, float screenWidth, float screenHeight,
                           float panelScale) {
        // A control hit always wins over the HUD and the back edge.
        if (hit >= 0) return hit;
        float hudHeight = panelScale * screenHeight;
        // Uses the same 0.28 × 0.125 proportions as reserveHud's corner panels, scaled by
        // panelScale; only the bottom-right corner is checked.
        if (bottomHudVisible && touchX >= screenWidth - hudHeight * 0.28f
                && touchY >= screenHeight - hudHeight * 0.125f) return AMMO_HUD;
        return backEdge ? BACK_EDGE : -1;
    }

    static boolean overlaps(float[] first, float[] second, float margin) {
        // The comparisons are strict: with margin 0, rectangles that only touch do not overlap. A
        // positive margin demands that much gap.
        return first[0] < second[2] + margin && first[2] + margin > second[0]
                && first[1] < second[3] + margin && first[3] + margin > second[1];
    }

    private static boolean fits(float[] square, List<float[]> other, float margin) {
        // A null list imposes no constraint.
        if (other != null) {
            for (float[] rectangle : other) if (overlaps(square, rectangle, margin)) return false;
        }
        return true;
    }

    /**
     * If the requested spot is occupied, choose a non-overlapping square whose
     * centre is nearest the finger. Candidate key is squared centre distance;
     * ties naturally retain earlier scan order. Returns null when no complete
     * non-overlapping square exists.
     */
    static float[] place(float requestedX, float requestedY, float size,
                         float left, float top, float right, float bottom,
                         float step, float margin, List<float[]> others,
                         List<float[]> obstacles) {
        // A NaN size or step fails the !(x > 0) tests. Bounds smaller than the square allow no
        // placement.
        if (!(size > 0f) || !(step > 0f) || right - left < size || bottom - top < size) return null;
        float half = size / 2f;
        // The requested centre is clamped so the square lies inside the bounds before it is
        // tested.
        float centreX = Math.max(left + half, Math.min(right - half, requestedX));
        float centreY = Math.max(top + half, Math.min(bottom - half, requestedY));
        float[] requested = {centreX - half, centreY - half, centreX + half, centreY + half};
        if (fits(requested, others, margin) && fits(requested, obstacles, margin)) return requested;
        float best = Float.POSITIVE_INFINITY;
        float[] chosen = null;
        // Candidates are top-left corners stepped from left and top; the 0.01 slack absorbs float
        // drift in the accumulated step. The flush right or bottom position is tried only when
        // span minus size is a multiple of step: width 100, size 30, step 20 gives x 0, 20, 40, 60
        // but never 70.
        for (float y = top; y <= bottom - size + 0.01f; y += step) {
            for (float x = left; x <= right - size + 0.01f; x += step) {
                float dx = x + half - centreX;
                float dy = y + half - centreY;
                float distance = dx * dx + dy * dy;
                // Tested before the costlier overlap checks. The strict comparison keeps the
                // earlier candidate in row-major order (top rows first) on ties.
                if (distance >= best) continue;
                float[] candidate = {x, y, x + size, y + size};
                if (fits(candidate, others, margin) && fits(candidate, obstacles, margin)) {
                    best = distance;
                    chosen = candidate;
                }
            }
        }
        return chosen;
    }

    static boolean clustered(int id) {
        // The FIRE..WEAPON range includes CARDS.
        return id >= FIRE && id <= WEAPON || id == PREVIOUS_WEAPON || id == NEXT_WEAPON;
    }

    /** True only when the entries of the main cluster controls are all NaN. */
    static boolean canShiftCluster(float[] customX) {
        // Any non-NaN entry among FIRE..WEAPON blocks shifting; PREVIOUS_WEAPON and NEXT_WEAPON
        // are not checked. The array needs at least WEAPON + 1 entries.
        for (int i = FIRE; i <= WEAPON; i++) if (!Float.isNaN(customX[i])) return false;
        return true;
    }

    /** Scores and the extra action buttons start hidden. */
    static boolean hiddenByDefault(int id) {
        // Covers WEAPON1 through MOVE_RIGHT. PREVIOUS_WEAPON, NEXT_WEAPON and ALT2 lie outside
        // this range and start shown.
        return id == SCORES
                || id >= WEAPON1 && id <= MOVE_RIGHT;
    }

    /**
     * Distance from a touch to a control centre. An axis counts as zero when
     * the control reaches that edge (within the margin) and the touch lies
     * beyond the centre towards it.
     */
    static float hitDistance(float touchX, float touchY, float centreX, float centreY,
                             float radius, float maximumX, float maximumY, float edgeMargin) {
        float dx = touchX - centreX;
        float dy = touchY - centreY;
        // Example: centre 30, radius 40, edgeMargin 10 reaches the left edge (-10 <= 10), so a
        // touch at x 5 gets dx 0 and still hits the button. The near side compares with edgeMargin
        // alone, so bounds are taken to start at 0.
        if ((centreX - radius <= edgeMargin && dx < 0f) || (centreX + radius >= maximumX - edgeMargin && dx > 0f)) {
            dx = 0f;
        }
        if ((centreY - radius <= edgeMargin && dy < 0f) || (centreY + radius >= maximumY - edgeMargin && dy > 0f)) {
            dy = 0f;
        }
        return (float) Math.hypot(dx, dy);
    }

    /**
     * Smallest obstacle-clear shift of the whole cluster, limited to
     * MAX_SHIFT_X/MAX_SHIFT_Y of the bounds and, horizontally, to the side
     * away from the control's edge. Purely vertical shifts are tried first.
     * Returns null when no shift fits.
     */
    static float[] clusterShift(List<float[]> panels, float minimumX, float minimumY,
                                float maximumX, float maximumY,
                                List<float[]> obstacles, float clearance, float step,
                                boolean controlOnLeft) {
        // Empty panels or a non-positive or NaN step give a zero shift, not null.
        if (panels.isEmpty() || !(step > 0f)) return new float[]{0f, 0f};
        float left = Float.POSITIVE_INFINITY;
        float top = Float.POSITIVE_INFINITY;
        float right = Float.NEGATIVE_INFINITY;
        float bottom = Float.NEGATIVE_INFINITY;
        for (float[] panel : panels) {
            left = Math.min(left, panel[0]);
            top = Math.min(top, panel[1]);
            right = Math.max(right, panel[2]);
            bottom = Math.max(bottom, panel[3]);
        }
        float availableLeft = minimumX - left;
        float availableRight = maximumX - right;
        float availableUp = minimumY - top;
        float availableDown = maximumY - bottom;
        // The available values are the shift range that keeps the panels' bounding box inside the
        // limits. A box larger than the limits leaves an empty range and no shift.
        if (availableLeft > availableRight + 0.01f || availableUp > availableDown + 0.01f) return null;
        float cageWidth = maximumX - minimumX;
        float cageHeight = maximumY - minimumY;
        float centreLimit = cageWidth * MAX_SHIFT_X;
        float verticalCentreLimit = cageHeight * MAX_SHIFT_Y;
        // Horizontal shifts go only away from the control's edge, rightward when it is on the
        // left, leftward otherwise, by at most 15% of the width. Vertical shifts may go either
        // way, up to 30% of the height.
        float smallestHorizontal = controlOnLeft ? Math.max(availableLeft, 0f)
                : Math.max(availableLeft, -centreLimit);
        float largestHorizontal = controlOnLeft ? Math.min(availableRight, centreLimit)
                : Math.min(availableRight, 0f);
        float smallestVertical = Math.max(availableUp, -verticalCentreLimit);
        float largestVertical = Math.min(availableDown, verticalCentreLimit);
        if (smallestHorizontal > largestHorizontal + 0.01f || smallestVertical > largestVertical + 0.01f) {
            return null;
        }
        // The in-range value nearest zero.
        float rawHorizontal = Math.max(smallestHorizontal, Math.min(largestHorizontal, 0f));
        float rawVertical = Math.max(smallestVertical, Math.min(largestVertical, 0f));
        if (shiftFits(panels, rawHorizontal, rawVertical, obstacles, clearance)) {
            return new float[]{rawHorizontal, rawVertical};
        }
        float bestDistance = Float.POSITIVE_INFINITY;
        float[] chooseShift = null;
        // Horizontal stays at rawHorizontal. The scan starts at smallestVertical, so zero itself
        // may not be sampled. At equal magnitude the upward (negative) shift, met first, wins.
        for (float vertical = smallestVertical; vertical <= largestVertical + 0.01f; vertical += step) {
            float score = vertical * vertical;
            if (score < bestDistance && shiftFits(panels, rawHorizontal, vertical, obstacles, clearance)) {
                bestDistance = score;
                chooseShift = new float[]{rawHorizontal, vertical};
            }
        }
        if (chooseShift != null) return chooseShift;
        // Fall back to a diagonal shift, weighting horizontal travel four times.
        for (float vertical = smallestVertical; vertical <= largestVertical + 0.01f; vertical += step) {
            for (float horizontal = smallestHorizontal; horizontal <= largestHorizontal + 0.01f; horizontal += step) {
                // A horizontal shift of 10 scores 400, the same as a vertical shift of 20.
                // bestDistance is still infinite here, since the vertical pass found nothing.
                float score = horizontal * horizontal * 4f + vertical * vertical;
                if (score < bestDistance && shiftFits(panels, horizontal, vertical, obstacles, clearance)) {
                    bestDistance = score;
                    chooseShift = new float[]{horizontal, vertical};
                }
            }
        }
        return chooseShift;
    }

    private static boolean shiftFits(List<float[]> panels, float shiftX, float shiftY,
                                     List<float[]> obstacles, float clearance) {
        // With no obstacle list, every shift fits.
        if (obstacles == null) return true;
        for (float[] panel : panels) {
            float[] moved = {panel[0] + shiftX, panel[1] + shiftY,
                    panel[2] + shiftX, panel[3] + shiftY};
            for (float[] obstacle : obstacles) if (overlaps(moved, obstacle, clearance)) return false;
        }
        return true;
    }
}
