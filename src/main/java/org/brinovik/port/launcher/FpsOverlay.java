/*
 * The FPS display drawn over the game. Mode "fps" shows frames per second; "full" adds the average
 * and worst frame time, the renderer, the load and the details when they are known. The frame
 * source fills its array with the durations of the most recent frames in microseconds, newest
 * last, and returns the count of frames rendered so far.
 */
package org.brinovik.port.launcher;

import android.content.Context;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;

public final class FpsOverlay extends TextView {
    private static final long PERIOD_MS = 500;

    private final boolean full;
    private final ToLongFunction<int[]> frames;
    private final Supplier<String> renderer;
    private final DoubleSupplier load;
    private final Supplier<String> details;
    private final int[] durations = new int[120];
    private long lastCount = -1, lastTime;
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            update();
            postDelayed(this, PERIOD_MS);
        }
    };

    private FpsOverlay(Context context, boolean full, ToLongFunction<int[]> frames,
            Supplier<String> renderer, DoubleSupplier load, Supplier<String> details) {
        super(context);
        this.full = full;
        this.frames = frames;
        this.renderer = renderer;
        this.load = load;
        this.details = details;
        setTextColor(0xffffff66);
        setShadowLayer(2, 1, 1, 0xff000000);
        setTextSize(12);
        setGravity(Gravity.TOP | Gravity.END);
        setPadding(8, 8, 8, 8);
    }

    /** Null for the mode null, empty or "off". */
    public static FpsOverlay create(Context context, String mode, ToLongFunction<int[]> frames,
            Supplier<String> renderer, DoubleSupplier load, Supplier<String> details) {
        if (mode == null || mode.isEmpty() || "off".equals(mode)) {
            return null;
        }
        return new FpsOverlay(context, "full".equals(mode), frames, renderer, load, details);
    }

    public void start() {
        removeCallbacks(poll);
        lastCount = -1;
        post(poll);
    }

    public void stop() {
        removeCallbacks(poll);
    }

    private void update() {
        long count = frames.applyAsLong(durations);
        long now = SystemClock.uptimeMillis();
        if (lastCount < 0 || now <= lastTime) {
            lastCount = count;
            lastTime = now;
            return;
        }
        long rendered = Math.max(0, count - lastCount);
        StringBuilder text = new StringBuilder(String.format(Locale.ROOT, "FPS %.0f",
                rendered * 1000.0 / (now - lastTime)));
        lastCount = count;
        lastTime = now;
        if (full) {
            // The frames rendered since the last poll stand at the end of the array.
            int recent = (int) Math.min(durations.length, rendered);
            long sum = 0, worst = 0;
            for (int i = durations.length - recent; i < durations.length; i++) {
                sum += durations[i];
                worst = Math.max(worst, durations[i]);
            }
            if (recent > 0) {
                text.append(String.format(Locale.ROOT, "\n%.1f ms avg · %.1f ms max",
                        sum / 1000.0 / recent, worst / 1000.0));
            }
            String name = renderer.get();
            if (name != null) {
                text.append('\n').append(name);
            }
            double value = load.getAsDouble();
            if (value > 0) {
                text.append(String.format(Locale.ROOT, "\nload %.2f", value));
            }
            String more = details == null ? null : details.get();
            if (more != null) {
                text.append('\n').append(more);
            }
        }
        setText(text);
    }
}
