/*
 * Computes a render resolution that keeps a landscape display's aspect ratio, with widths rounded
 * up to multiples of 8.
 */
package org.brinovik.port;

final class PortDisplay {
    private PortDisplay() {
    }

    static int widthForHeight(int displayWidth, int displayHeight, int height) {
        if (displayWidth <= 0 || displayHeight <= 0 || displayWidth < displayHeight)
            throw new IllegalArgumentException("landscape display required");
        if (height < 8 || height > 8192)
            throw new IllegalArgumentException("height");

        long scaled = Math.round((double) height * displayWidth / displayHeight);
        // Rounds up to a multiple of 8: height 700 on 2400x1080 scales to 1555.6, rounds to 1556,
        // then becomes 1560.
        long width = ((scaled + 7) / 8) * 8;
        if (width < 8 || width > 8192)
            throw new IllegalArgumentException("aspect");
        return (int) width;
    }

    static int[] logical(int width, int height, int percent) {
        // The percent is clamped to 100..150 and divides the height, so 1080 at 150 gives 720. The
        // result stays between 8 and the display height.
        int auto = Math.round(height * 100f / Math.max(100, Math.min(150, percent)));
        if (auto > height) auto = height;
        if (auto < 8) auto = 8;
        return new int[] {widthForHeight(width, height, auto), auto};
    }
}
