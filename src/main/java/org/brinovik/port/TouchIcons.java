/*
 * Draws one of 37 numbered single-color glyphs onto an Android Canvas, centered on a given point
 * and scaled to a given square size. draw first checks the id and size. It then saves the caller's
 * Paint settings, maps the 24-unit design grid onto the target square, sets a default round-capped
 * 2-unit stroke and dispatches to a private helper for the chosen glyph. Afterwards it restores
 * both the canvas matrix and the Paint. All helpers share one static Path and one RectF, so each
 * helper resets or re-sets them before use rather than relying on earlier contents.
 */
package org.brinovik.port;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

// Single-color vector glyphs for the on-screen touch buttons, drawn on a 24x24 grid.
final class TouchIcons {
    /**
     * Ids run without gaps from 1 to 37, and draw's range check uses FIRE and FLASHLIGHT as its
     * bounds, so an id added past FLASHLIGHT also needs that check moved.
     */
    static final int FIRE = 1;
    static final int ALT = 2;
    static final int JUMP = 3;
    static final int DUCK = 4;
    static final int USE = 5;
    static final int EXIT = 6;
    static final int UP = 7;
    static final int DOWN = 8;
    static final int BRAKE = 9;
    static final int WEAPON = 10;
    static final int SEATS = 11;
    static final int BOARD = 12;
    static final int MORE = 13;
    static final int PAUSE = 14;
    static final int SCORES = 15;
    static final int MAP = 16;
    static final int ORDERS = 17;
    static final int BEST = 18;
    static final int FEIGN = 19;
    static final int TAUNT = 20;
    static final int TITAN = 21;
    static final int HORN = 22;
    static final int SETTINGS = 23;
    static final int KEYBOARD = 24;
    static final int CLOSE = 25;
    static final int BACK = 26;
    static final int PLAY = 27;
    static final int MENU = 28;
    static final int DONE = 29;
    static final int RESET = 30;
    static final int DEPLOY = 31;
    static final int UNDEPLOY = 32;
    static final int CARDS = 33;
    static final int ZOOM = 34;
    static final int PREVIOUS_WEAPON = 35;
    static final int NEXT_WEAPON = 36;
    static final int FLASHLIGHT = 37;

    /**
     * An RGB value with no alpha byte; bullet and cards combine it with the alpha of the current
     * color before drawing with it.
     */
    static final int BUTTON_RGB = 0x12161c;

    /**
     * Created on the first successful draw and then reused by every helper, so drawing allocates
     * no new Path or RectF after that.
     */
    private static Path path;
    private static RectF oval;

    private TouchIcons() {}

    /**
     * Returns false and draws nothing for an unknown id or a size that is not positive. x and y
     * are the glyph's center and size is the side of its square, both in canvas units; returns
     * true once the glyph has been drawn and the Paint restored.
     */
    static boolean draw(Canvas canvas, Paint paint, int id, float x, float y, float size, int color) {
        // Writing the test as !(size > 0) also rejects NaN, which a size <= 0 test would let
        // through.
        if (id < FIRE || id > FLASHLIGHT || !(size > 0)) return false;
        if (path == null) {
            path = new Path();
            oval = new RectF();
        }
        // Helpers change style, stroke width and color, so these five values are captured here and
        // written back at the end, leaving the caller's Paint as it was.
        Paint.Style oldStyle = paint.getStyle();
        float oldStroke = paint.getStrokeWidth();
        Paint.Cap oldCap = paint.getStrokeCap();
        Paint.Join oldJoin = paint.getStrokeJoin();
        int oldColor = paint.getColor();
        // One grid unit in canvas units: size 48 gives s = 2, so the translate moves the origin to
        // (x - 24, y - 24) and grid point (12, 12) lands exactly on (x, y).
        float s = size / 24f;

        // This save is paired with the restore after the switch; it undoes the translate and
        // scale, and also the mirror applied for PREVIOUS_WEAPON.
        canvas.save();
        canvas.translate(x - 12f * s, y - 12f * s);
        canvas.scale(s, s);
        paint.setColor(color);
        // Widths are in grid units and get scaled with the canvas, so a width of 2 at size 48
        // draws 4 units wide.
        paint.setStrokeWidth(2f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.STROKE);

        // Each case starts from a stroked paint. Cases that call fill leave the paint in FILL,
        // which the restores below undo.
        switch (id) {
            case FIRE: bullet(canvas, paint); break;
            case ALT: crosshair(canvas, paint); break;
            case JUMP: arrowUp(canvas, paint, 12, 18, 4); line(canvas, paint, 5, 21.5f, 19, 21.5f); break;
            case DUCK: arrowDown(canvas, paint, 12, 2.5f, 15); line(canvas, paint, 5, 21, 19, 21); break;
            case USE: hand(canvas, paint); break;
            case EXIT: exit(canvas, paint); break;
            case UP: chevron(canvas, paint, 12, 6, true); chevron(canvas, paint, 12, 13, true); break;
            case DOWN: chevron(canvas, paint, 12, 11, false); chevron(canvas, paint, 12, 18, false); break;
            case BRAKE: brake(canvas, paint); break;
            case WEAPON: rifle(canvas, paint); break;
            case SEATS: seats(canvas, paint); break;
            case BOARD: board(canvas, paint); break;
            case MORE:
                // Three dots of radius 2.2 centered at x = 5.5, 12 and 18.5 on the middle row.
                fill(paint);
                for (int i = 0; i < 3; i++) {
                    canvas.drawCircle(5.5f + i * 6.5f, 12f, 2.2f, paint);
                }
                break;
            case PAUSE:
                fill(paint);
                canvas.drawRect(6.5f, 5f, 10f, 19f, paint);
                canvas.drawRect(14f, 5f, 17.5f, 19f, paint);
                break;
            case SCORES: podium(canvas, paint); break;
            case MAP: map(canvas, paint); break;
            case ORDERS: flag(canvas, paint); break;
            case BEST: star(canvas, paint); break;
            case FEIGN: skull(canvas, paint); break;
            case TAUNT: taunt(canvas, paint); break;
            case TITAN: crown(canvas, paint); break;
            case HORN: horn(canvas, paint); break;
            case SETTINGS: gear(canvas, paint); break;
            case KEYBOARD: keyboard(canvas, paint); break;
            case CLOSE: line(canvas, paint, 6, 6, 18, 18); line(canvas, paint, 18, 6, 6, 18); break;
            case BACK: arrowLeft(canvas, paint); break;
            case PLAY:
                fill(paint);
                path.reset();
                path.moveTo(7f, 4.5f);
                path.lineTo(19.5f, 12f);
                path.lineTo(7f, 19.5f);
                path.close();
                canvas.drawPath(path, paint);
                break;
            case MENU:
                for (int i = 0; i < 3; i++) {
                    // Bars at y = 6.5, 12 and 17.5, so the middle bar sits on the grid center.
                    float yy = 6.5f + i * 5.5f;
                    line(canvas, paint, 4.5f, yy, 19.5f, yy);
                }
                break;
            case DONE: check(canvas, paint); break;
            case RESET: reset(canvas, paint); break;
            case DEPLOY:
                arrowDown(canvas, paint, 12, 2.5f, 11);
                line(canvas, paint, 12, 14, 5, 20);
                line(canvas, paint, 12, 14, 19, 20);
                line(canvas, paint, 3, 21.5f, 21, 21.5f);
                break;
            case UNDEPLOY:
                arrowUp(canvas, paint, 12, 13, 2.5f);
                line(canvas, paint, 12, 16, 9.5f, 21.5f);
                line(canvas, paint, 12, 16, 14.5f, 21.5f);
                break;
            case CARDS: cards(canvas, paint); break;
            case ZOOM: zoom(canvas, paint); break;
            case PREVIOUS_WEAPON:
            case NEXT_WEAPON:
                // Mirroring about x = 12 turns the right-pointing chevron drawn below into a
                // left-pointing one, while NEXT_WEAPON draws it unchanged.
                if (id == PREVIOUS_WEAPON) canvas.scale(-1f, 1f, 12f, 12f);
                line(canvas, paint, 8f, 5f, 15f, 12f);
                line(canvas, paint, 15f, 12f, 8f, 19f);
                break;
            case FLASHLIGHT: flashlight(canvas, paint); break;
            // Not reachable, because the range check at the top rejects every id outside the
            // cases.
            default: break;
        }
        // The canvas is restored before the Paint, and each field is written back from the values
        // saved before any helper ran.
        canvas.restore();
        paint.setStyle(oldStyle);
        paint.setStrokeWidth(oldStroke);
        paint.setStrokeCap(oldCap);
        paint.setStrokeJoin(oldJoin);
        paint.setColor(oldColor);
        return true;
    }

    /**
     * The style stays FILL until a helper sets STROKE again or draw restores the caller's style.
     */
    private static void fill(Paint paint) {
        paint.setStyle(Paint.Style.FILL);
    }

    private static void line(Canvas canvas, Paint paint, float x1, float y1, float x2, float y2) {
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    /**
     * Draws a shaft from y0 up to y1 with the head's tip at y1 and its wings 6 units out and 6
     * units below. The caller passes y1 < y0; JUMP uses 18 to 4, so the wings end at y = 10.
     */
    private static void arrowUp(Canvas canvas, Paint paint, float x, float y0, float y1) {
        line(canvas, paint, x, y0, x, y1);
        path.reset();
        path.moveTo(x - 6f, y1 + 6f);
        path.lineTo(x, y1);
        path.lineTo(x + 6f, y1 + 6f);
        canvas.drawPath(path, paint);
    }

    /**
     * The downward mirror of arrowUp: the tip is at y1 and the wings sit 6 units above it, so
     * callers pass y1 > y0.
     */
    private static void arrowDown(Canvas canvas, Paint paint, float x, float y0, float y1) {
        line(canvas, paint, x, y0, x, y1);
        path.reset();
        path.moveTo(x - 6f, y1 - 6f);
        path.lineTo(x, y1);
        path.lineTo(x + 6f, y1 - 6f);
        canvas.drawPath(path, paint);
    }

    /**
     * Uses a 2.4-unit stroke and then puts back 2, which assumes the caller's width was the
     * default. Wings reach 7 units to each side and 6 units away from the tip, so UP's chevrons at
     * y = 6 and 13 span y 6 to 19.
     */
    private static void chevron(Canvas canvas, Paint paint, float x, float y, boolean up) {
        paint.setStrokeWidth(2.4f);
        path.reset();
        if (up) {
            path.moveTo(x - 7f, y + 6f);
            path.lineTo(x, y);
            path.lineTo(x + 7f, y + 6f);
        } else {
            path.moveTo(x - 7f, y - 6f);
            path.lineTo(x, y);
            path.lineTo(x + 7f, y - 6f);
        }
        canvas.drawPath(path, paint);
        paint.setStrokeWidth(2f);
    }

    private static void arrowLeft(Canvas canvas, Paint paint) {
        line(canvas, paint, 20f, 12f, 5f, 12f);
        path.reset();
        path.moveTo(11f, 6f);
        path.lineTo(5f, 12f);
        path.lineTo(11f, 18f);
        canvas.drawPath(path, paint);
    }

    /**
     * A filled outline with a rounded nose made of two mirrored cubic curves, crossed near the
     * base by a thin band drawn in BUTTON_RGB.
     */
    private static void bullet(Canvas canvas, Paint paint) {
        fill(paint);
        path.reset();
        path.moveTo(8.5f, 21f);
        path.lineTo(8.5f, 10.5f);
        path.cubicTo(8.5f, 6.5f, 10f, 3.5f, 12f, 2f);
        path.cubicTo(14f, 3.5f, 15.5f, 6.5f, 15.5f, 10.5f);
        path.lineTo(15.5f, 21f);
        path.close();
        canvas.drawPath(path, paint);
        int old = paint.getColor();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.4f);
        // Keeps only the alpha byte of the glyph color, so a color of 0x80FFFFFF gives 0x8012161C
        // and the band fades with the glyph.
        paint.setColor((old & 0xff000000) | BUTTON_RGB);
        canvas.drawLine(8.5f, 16.5f, 15.5f, 16.5f, paint);
        // Color and width go back to their values before the band, but the style is left as
        // STROKE; nothing is drawn after this in the FIRE case.
        paint.setColor(old);
        paint.setStrokeWidth(2f);
    }

    /**
     * A ring of radius 7 with four ticks reaching 1.5 units from the grid edge, and a filled
     * center dot drawn last because fill is left on.
     */
    private static void crosshair(Canvas canvas, Paint paint) {
        canvas.drawCircle(12f, 12f, 7f, paint);
        line(canvas, paint, 12f, 1.5f, 12f, 6f);
        line(canvas, paint, 12f, 18f, 12f, 22.5f);
        line(canvas, paint, 1.5f, 12f, 6f, 12f);
        line(canvas, paint, 18f, 12f, 22.5f, 12f);
        fill(paint);
        canvas.drawCircle(12f, 12f, 1.8f, paint);
    }

    /**
     * Fingers are drawn as thick 2.6-unit lines, and the filled palm is drawn afterwards so it
     * covers their lower ends, which stop at y 13 to 14 while the palm starts at 11.5.
     */
    private static void hand(Canvas canvas, Paint paint) {
        paint.setStrokeWidth(2.6f);
        line(canvas, paint, 9f, 13f, 9f, 5.5f);
        line(canvas, paint, 12.2f, 13f, 12.2f, 3.5f);
        line(canvas, paint, 15.4f, 13f, 15.4f, 4.5f);
        line(canvas, paint, 18.4f, 14f, 18.4f, 7.5f);
        line(canvas, paint, 8.5f, 16.5f, 4.5f, 12f);
        paint.setStrokeWidth(2f);
        fill(paint);
        oval.set(7.5f, 11.5f, 19.8f, 22f);
        canvas.drawRoundRect(oval, 4.5f, 4.5f, paint);
    }

    /**
     * The door outline is left open, without close, so its right side has a gap from y 7 to 17
     * where the arrow's shaft passes through.
     */
    private static void exit(Canvas canvas, Paint paint) {
        path.reset();
        path.moveTo(13f, 7f);
        path.lineTo(13f, 3.5f);
        path.lineTo(4f, 3.5f);
        path.lineTo(4f, 20.5f);
        path.lineTo(13f, 20.5f);
        path.lineTo(13f, 17f);
        canvas.drawPath(path, paint);
        line(canvas, paint, 9f, 12f, 21f, 12f);
        path.reset();
        path.moveTo(17f, 8f);
        path.lineTo(21f, 12f);
        path.lineTo(17f, 16f);
        canvas.drawPath(path, paint);
    }

    /**
     * Canvas arcs start at the positive x axis and sweep clockwise, so 135 for 90 degrees is the
     * left side of the outer ring and -45 for 90 degrees is the right side. The short line and the
     * dot below it form an exclamation mark inside the inner circle.
     */
    private static void brake(Canvas canvas, Paint paint) {
        canvas.drawCircle(12f, 12f, 6f, paint);
        oval.set(2f, 2f, 22f, 22f);
        canvas.drawArc(oval, 135f, 90f, false, paint);
        canvas.drawArc(oval, -45f, 90f, false, paint);
        line(canvas, paint, 12f, 8.5f, 12f, 12.5f);
        fill(paint);
        canvas.drawCircle(12f, 15.3f, 1.1f, paint);
    }

    /**
     * The filled body, barrel and two grips come first; the style then goes back to STROKE for the
     * thin line above the body.
     */
    private static void rifle(Canvas canvas, Paint paint) {
        fill(paint);
        oval.set(2f, 8.5f, 16.5f, 13.5f);
        canvas.drawRoundRect(oval, 1.6f, 1.6f, paint);
        canvas.drawRect(16f, 9.6f, 22f, 11.6f, paint);
        path.reset();
        path.moveTo(5f, 13f);
        path.lineTo(3.8f, 19f);
        path.lineTo(7.4f, 19f);
        path.lineTo(8.6f, 13f);
        path.close();
        canvas.drawPath(path, paint);
        path.reset();
        path.moveTo(10.6f, 13f);
        path.lineTo(11.4f, 18.5f);
        path.lineTo(14f, 18f);
        path.lineTo(13.6f, 13f);
        path.close();
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.6f);
        line(canvas, paint, 6f, 6.2f, 13f, 6.2f);
        paint.setStrokeWidth(2f);
    }

    /**
     * An up arrow on the left at x = 8 and a down arrow on the right at x = 16, both spanning y 4
     * to 20.
     */
    private static void seats(Canvas canvas, Paint paint) {
        arrowUp(canvas, paint, 8, 20, 4);
        arrowDown(canvas, paint, 16, 4, 20);
    }

    /**
     * A filled plank with two rows of short dashes below it, then a default-width up arrow above
     * it once the width is set back to 2.
     */
    private static void board(Canvas canvas, Paint paint) {
        fill(paint);
        oval.set(2f, 10.5f, 22f, 14.5f);
        canvas.drawRoundRect(oval, 2f, 2f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.8f);
        line(canvas, paint, 4.5f, 18.5f, 8f, 18.5f);
        line(canvas, paint, 10.3f, 18.5f, 13.7f, 18.5f);
        line(canvas, paint, 16f, 18.5f, 19.5f, 18.5f);
        line(canvas, paint, 7f, 21.5f, 9.5f, 21.5f);
        line(canvas, paint, 14.5f, 21.5f, 17f, 21.5f);
        paint.setStrokeWidth(2f);
        line(canvas, paint, 12f, 3.5f, 12f, 8f);
        path.reset();
        path.moveTo(9f, 6f);
        path.lineTo(12f, 3f);
        path.lineTo(15f, 6f);
        canvas.drawPath(path, paint);
    }

    /**
     * A closed outline of three steps with the tallest in the middle, two divider lines, and a
     * small filled star centered above the middle step.
     */
    private static void podium(Canvas canvas, Paint paint) {
        path.reset();
        path.moveTo(2.5f, 20.5f);
        path.lineTo(2.5f, 13.5f);
        path.lineTo(8.5f, 13.5f);
        path.lineTo(8.5f, 8f);
        path.lineTo(15.5f, 8f);
        path.lineTo(15.5f, 15.5f);
        path.lineTo(21.5f, 15.5f);
        path.lineTo(21.5f, 20.5f);
        path.close();
        canvas.drawPath(path, paint);
        line(canvas, paint, 8.5f, 13.5f, 8.5f, 20.5f);
        line(canvas, paint, 15.5f, 15.5f, 15.5f, 20.5f);
        fill(paint);
        star(canvas, paint, 12f, 3.4f, 2.6f);
    }

    /**
     * A closed zigzag outline of three panels, split by two fold lines at x = 9 and 15.
     */
    private static void map(Canvas canvas, Paint paint) {
        path.reset();
        path.moveTo(3f, 6f);
        path.lineTo(9f, 3.5f);
        path.lineTo(15f, 6f);
        path.lineTo(21f, 3.5f);
        path.lineTo(21f, 18f);
        path.lineTo(15f, 20.5f);
        path.lineTo(9f, 18f);
        path.lineTo(3f, 20.5f);
        path.close();
        canvas.drawPath(path, paint);
        line(canvas, paint, 9f, 3.5f, 9f, 18f);
        line(canvas, paint, 15f, 6f, 15f, 20.5f);
    }

    /**
     * The pole is stroked first, then the notched pennant is filled starting from the pole.
     */
    private static void flag(Canvas canvas, Paint paint) {
        line(canvas, paint, 6f, 3f, 6f, 21.5f);
        fill(paint);
        path.reset();
        path.moveTo(6f, 4f);
        path.lineTo(19f, 4f);
        path.lineTo(15.5f, 8.5f);
        path.lineTo(19f, 13f);
        path.lineTo(6f, 13f);
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * The BEST glyph is a filled star of radius 10 centered slightly below the grid center, at y =
     * 12.5.
     */
    private static void star(Canvas canvas, Paint paint) {
        fill(paint);
        star(canvas, paint, 12f, 12.5f, 10f);
    }

    /**
     * Builds a ten-point outline that starts at the top (angle -pi/2) and steps 36 degrees each
     * time, with even points at radius r and odd points at 0.45 r. For r = 10 at (12, 12.5), the
     * first point is (12, 2.5) and the second is an inner point 4.5 units out at -54 degrees. It
     * draws with the Paint's current style, so callers choose fill first.
     */
    private static void star(Canvas canvas, Paint paint, float cx, float cy, float r) {
        path.reset();
        for (int i = 0; i < 10; i++) {
            double a = -Math.PI / 2 + i * Math.PI / 5;
            float rr = (i & 1) == 0 ? r : r * 0.45f;
            float px = cx + (float) Math.cos(a) * rr;
            float py = cy + (float) Math.sin(a) * rr;
            if (i == 0) path.moveTo(px, py);
            else path.lineTo(px, py);
        }
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * The jaw is drawn after the head oval so its top edge overlaps it; the eyes are filled last.
     */
    private static void skull(Canvas canvas, Paint paint) {
        oval.set(4.5f, 3f, 19.5f, 17f);
        canvas.drawOval(oval, paint);
        oval.set(8.5f, 15f, 15.5f, 21f);
        canvas.drawRoundRect(oval, 1.5f, 1.5f, paint);
        line(canvas, paint, 12f, 17.5f, 12f, 21f);
        fill(paint);
        canvas.drawCircle(9.2f, 10.5f, 2f, paint);
        canvas.drawCircle(14.8f, 10.5f, 2f, paint);
    }

    /**
     * A rounded speech bubble with an open two-segment tail below it, and an exclamation mark
     * inside.
     */
    private static void taunt(Canvas canvas, Paint paint) {
        oval.set(3f, 4f, 21f, 16f);
        canvas.drawRoundRect(oval, 3.5f, 3.5f, paint);
        path.reset();
        path.moveTo(8f, 16f);
        path.lineTo(7f, 21f);
        path.lineTo(12.5f, 16f);
        canvas.drawPath(path, paint);
        line(canvas, paint, 12f, 7f, 12f, 10.5f);
        fill(paint);
        canvas.drawCircle(12f, 13.2f, 1.2f, paint);
    }

    /**
     * A filled crown outline of seven points, plus a separate filled bar under it.
     */
    private static void crown(Canvas canvas, Paint paint) {
        fill(paint);
        path.reset();
        path.moveTo(3f, 17f);
        path.lineTo(4f, 6.5f);
        path.lineTo(8.5f, 11f);
        path.lineTo(12f, 4f);
        path.lineTo(15.5f, 11f);
        path.lineTo(20f, 6.5f);
        path.lineTo(21f, 17f);
        path.close();
        canvas.drawPath(path, paint);
        canvas.drawRect(3f, 18.5f, 21f, 20.5f, paint);
    }

    /**
     * After the filled speaker shape, the style goes back to STROKE for two sound arcs. Each arc
     * sweeps from -50 to +50 degrees, which is the right side of its oval.
     */
    private static void horn(Canvas canvas, Paint paint) {
        fill(paint);
        path.reset();
        path.moveTo(3.5f, 9f);
        path.lineTo(7.5f, 9f);
        path.lineTo(12.5f, 5f);
        path.lineTo(12.5f, 19f);
        path.lineTo(7.5f, 15f);
        path.lineTo(3.5f, 15f);
        path.close();
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        oval.set(9.5f, 8f, 17.5f, 16f);
        canvas.drawArc(oval, -50f, 100f, false, paint);
        oval.set(7f, 4.5f, 21.5f, 19.5f);
        canvas.drawArc(oval, -50f, 100f, false, paint);
    }

    /**
     * Walks 16 arc segments, each pi/8 wide, alternating between radius 10 on even i and 7.6 on
     * odd i, so 8 of them form outer teeth. Each segment adds two points on the same radius, and
     * the lineTo to the next segment's first point draws the radial step between radii. Starting
     * at -pi/16 centers segment 0 on the positive x axis.
     */
    private static void gear(Canvas canvas, Paint paint) {
        path.reset();
        int teeth = 16;
        for (int i = 0; i < teeth; i++) {
            double a1 = -Math.PI / 16 + i * Math.PI * 2 / teeth;
            double a2 = Math.PI / 8 + a1;
            float r = (i & 1) == 0 ? 10f : 7.6f;
            float x1 = 12f + (float) Math.cos(a1) * r;
            float y1 = 12f + (float) Math.sin(a1) * r;
            float x2 = 12f + (float) Math.cos(a2) * r;
            float y2 = 12f + (float) Math.sin(a2) * r;
            if (i == 0) path.moveTo(x1, y1);
            else path.lineTo(x1, y1);
            path.lineTo(x2, y2);
        }
        path.close();
        canvas.drawPath(path, paint);
        canvas.drawCircle(12f, 12f, 3.2f, paint);
    }

    /**
     * A rounded outline with two rows of five filled key dots, at x = 5.5 to 18.5 in steps of
     * 3.25, and a filled space bar below them.
     */
    private static void keyboard(Canvas canvas, Paint paint) {
        oval.set(2f, 6f, 22f, 18.5f);
        canvas.drawRoundRect(oval, 2.5f, 2.5f, paint);
        fill(paint);
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 5; col++) {
                canvas.drawCircle(5.5f + col * 3.25f, 9.6f + row * 3f, 1f, paint);
            }
        }
        canvas.drawRect(7.5f, 14.6f, 16.5f, 16.1f, paint);
    }

    /**
     * A 2.6-unit stroke for the open two-segment tick, then back to the default width.
     */
    private static void check(Canvas canvas, Paint paint) {
        paint.setStrokeWidth(2.6f);
        path.reset();
        path.moveTo(4.5f, 12.5f);
        path.lineTo(9.5f, 17.5f);
        path.lineTo(19.5f, 6.5f);
        canvas.drawPath(path, paint);
        paint.setStrokeWidth(2f);
    }

    /**
     * The arc starts at -30 degrees and sweeps 290 clockwise, ending at 260, so a 70-degree gap
     * stays open at the upper right. The arrowhead is drawn just outside that gap.
     */
    private static void reset(Canvas canvas, Paint paint) {
        oval.set(4.5f, 4.5f, 19.5f, 19.5f);
        canvas.drawArc(oval, -30f, 290f, false, paint);
        path.reset();
        path.moveTo(20.6f, 3.4f);
        path.lineTo(19.3f, 8.6f);
        path.lineTo(14.2f, 7.3f);
        canvas.drawPath(path, paint);
    }

    /**
     * Each card gets its own save and restore, so the -12 and +10 degree rotations about the
     * center do not add up.
     */
    private static void cards(Canvas canvas, Paint paint) {
        canvas.save();
        canvas.rotate(-12f, 12f, 12f);
        oval.set(4f, 3.5f, 14.5f, 19f);
        canvas.drawRoundRect(oval, 1.6f, 1.6f, paint);
        canvas.restore();
        canvas.save();
        canvas.rotate(10f, 12f, 12f);
        int old = paint.getColor();
        fill(paint);
        // Fills the front card with the same RGB as BUTTON_RGB at the glyph's alpha, covering the
        // part of the back card it overlaps; then it outlines the card in the glyph color and
        // fills a star on it.
        paint.setColor((old & 0xff000000) | 0x12161c);
        oval.set(9f, 5f, 19.5f, 20.5f);
        canvas.drawRoundRect(oval, 1.6f, 1.6f, paint);
        paint.setColor(old);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(oval, 1.6f, 1.6f, paint);
        fill(paint);
        star(canvas, paint, 14.25f, 12.75f, 3.6f);
        canvas.restore();
    }

    /**
     * A lens ring with a thicker 3-unit handle, then a plus sign inside the lens at the default
     * width.
     */
    private static void zoom(Canvas canvas, Paint paint) {
        canvas.drawCircle(10f, 10f, 6.5f, paint);
        paint.setStrokeWidth(3f);
        line(canvas, paint, 15f, 15f, 21f, 21f);
        paint.setStrokeWidth(2f);
        line(canvas, paint, 7f, 10f, 13f, 10f);
        line(canvas, paint, 10f, 7f, 10f, 13f);
    }

    /**
     * Draws the torch level inside its own rotation of -38 degrees about the grid center, so the
     * whole shape and its three rays appear tilted.
     */
    private static void flashlight(Canvas canvas, Paint paint) {
        canvas.save();
        canvas.rotate(-38f, 12f, 12f);
        path.reset();
        path.moveTo(2f, 9.5f);
        path.lineTo(10.5f, 9.5f);
        path.lineTo(14f, 7f);
        path.lineTo(16.5f, 7f);
        path.lineTo(16.5f, 17f);
        path.lineTo(14f, 17f);
        path.lineTo(10.5f, 14.5f);
        path.lineTo(2f, 14.5f);
        path.close();
        canvas.drawPath(path, paint);
        line(canvas, paint, 6f, 12f, 7f, 12f);
        line(canvas, paint, 20f, 8.5f, 22f, 7f);
        line(canvas, paint, 20.5f, 12f, 23f, 12f);
        line(canvas, paint, 20f, 15.5f, 22f, 17f);
        canvas.restore();
    }
}
