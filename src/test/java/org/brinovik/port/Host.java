package org.brinovik.port;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jdk.incubator.foreign.CLinker;
import jdk.incubator.foreign.FunctionDescriptor;
import jdk.incubator.foreign.MemoryAddress;
import jdk.incubator.foreign.ResourceScope;

import org.brinovik.port.launcher.LauncherActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** The host's part, as the device and its window system would do it; no project code is replaced. */
public final class Host {
    /** GameActivity's save and log folder. */
    public static final File USERDATA = new File("/sdcard/Painkiller/userdata");

    private Host() {
    }

    /** Device storage with all-files access, and the native libraries where the stand-ins were built. */
    public static Context device() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("storage");
        context.getApplicationInfo().nativeLibraryDir = System.getProperty("native.dir");
        for (String name : new String[] {"painkiller.log", "port-reply.txt", "overlay/Data/LScripts/Loader.lua"})
            Files.deleteIfExists(new File(USERDATA, name).toPath());
        return context;
    }

    /** A game folder in device storage: Bin/Painkiller.exe, beginning with "MZ" when windows is set, and Data. */
    public static File game(String name, boolean windows, boolean data) throws IOException {
        File game = new File(Environment.getExternalStorageDirectory(), name);
        write(new File(game, "Bin/Painkiller.exe"), windows ? "MZ\u0090\0" : "ELF");
        new File(game, "Data").mkdirs();
        if (data)
            write(new File(game, "Data/Levels.pak"), "pak");
        return game;
    }

    /** A .dds texture of the format (its FourCC) with the given count of data bytes. */
    public static void texture(File file, String format, int data) throws IOException {
        byte[] bytes = new byte[128 + data];
        System.arraycopy("DDS ".getBytes(StandardCharsets.US_ASCII), 0, bytes, 0, 4);
        bytes[4] = 124;
        System.arraycopy(format.getBytes(StandardCharsets.US_ASCII), 0, bytes, 84, 4);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    public static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static String read(File file) throws IOException {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** The engine stand-in's log of the current start. */
    public static String log() throws IOException {
        return read(new File(USERDATA, "painkiller.log"));
    }

    /** Sets a variable in this process's environment, as the device's shell would before the start. */
    public static void environment(String name, String value) throws Throwable {
        CLinker linker = CLinker.getInstance();
        MethodHandle setenv = linker.downcallHandle(CLinker.systemLookup().lookup("setenv").get(),
                MethodType.methodType(int.class, MemoryAddress.class, MemoryAddress.class, int.class),
                FunctionDescriptor.of(CLinker.C_INT, CLinker.C_POINTER, CLinker.C_POINTER, CLinker.C_INT));
        try (ResourceScope scope = ResourceScope.newConfinedScope()) {
            int result = (int) setenv.invokeExact(CLinker.toCString(name, scope).address(),
                    CLinker.toCString(value, scope).address(), 1);
            if (result != 0)
                throw new IllegalStateException("setenv " + name);
        }
    }

    /** Whether the engine stand-in's log of the current start has the text. */
    public static boolean logged(String text) {
        try {
            return log().contains(text);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Fails unless the stand-in's log has a line run matching the pattern. */
    public static void assertLogged(String pattern) throws IOException {
        String log = log();
        if (!java.util.regex.Pattern.compile(pattern, java.util.regex.Pattern.MULTILINE).matcher(log).find())
            throw new AssertionError("no " + pattern + " in:\n" + log);
    }

    /** Runs the main looper in real time until the condition holds; false after ten seconds. */
    public static boolean until(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            if (condition.getAsBoolean())
                return true;
            idle(25);
        }
        return condition.getAsBoolean();
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(Math.max(1, millis / 5));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Starts GameActivity as the system does for the intent, and gives it a landscape surface. */
    public static ActivityController<GameActivity> start(Intent intent) throws IOException {
        Files.deleteIfExists(new File(USERDATA, "painkiller.log").toPath());
        RuntimeEnvironment.setQualifiers("w800dp-h450dp-land");
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, intent).setup()
                .windowFocusChanged(true);
        GameActivity activity = controller.get();
        View screen = activity.getWindow().getDecorView();
        SurfaceHolder holder = new Surfaces(screen.getWidth(), screen.getHeight());
        activity.surfaceCreated(holder);
        activity.surfaceChanged(holder, 0, screen.getWidth(), screen.getHeight());
        return controller;
    }

    /** Starts GameActivity and waits until the game shows its first frame (the menu). */
    public static ActivityController<GameActivity> startToMenu(Intent intent) throws IOException {
        ActivityController<GameActivity> controller = start(intent);
        if (!until(() -> logged("first frame")))
            throw new AssertionError("no first frame:\n" + log());
        idle(300);
        return controller;
    }

    /** The Play intent of the launcher, with the game folder chosen in its browser as a user would. */
    public static Intent play(File game) {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        idle(50);
        click(launcher, "Folder…");
        click(launcher, game.getName());
        click(launcher, "Choose this folder");
        click(launcher, "Play");
        return shadowOf(launcher).getNextStartedActivity();
    }

    public static void click(Activity activity, String text) {
        find(activity, text).performClick();
        idle(50);
    }

    /** Starts the game as the launcher does and plays a level from the menu. */
    public static GameActivity startInLevel(File game) throws IOException {
        GameActivity activity = startToMenu(play(game)).get();
        tap(activity, 400, 100);
        if (!until(() -> GameActivity.nativeGameState() == 2))
            throw new AssertionError("no level:\n" + log());
        idle(200);
        return activity;
    }

    static GameControls controls(Activity activity) {
        return (GameControls) find(activity.getWindow().getDecorView(), GameControls.class);
    }

    public static View find(View view, Class<?> type) {
        return find(view, type::isInstance);
    }

    /** The first view of the tree, depth first, that the test accepts. */
    private static View find(View view, java.util.function.Predicate<View> test) {
        if (test.test(view))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The centre of a touch control, from the bounds it gives accessibility services. */
    static float[] control(Activity activity, int id) {
        AccessibilityNodeInfo node = controls(activity).getAccessibilityNodeProvider().createAccessibilityNodeInfo(id);
        if (node == null)
            throw new AssertionError("control " + id + " is not shown");
        Rect bounds = new Rect();
        node.getBoundsInParent(bounds);
        return new float[] {bounds.exactCenterX(), bounds.exactCenterY()};
    }

    private static long downTime;

    /** One touch event of pointer 0 at the screen position, as the touchscreen sends it. */
    public static void touch(Activity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN)
            downTime = now;
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    public static void tap(Activity activity, float x, float y) {
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        idle(30);
        touch(activity, MotionEvent.ACTION_UP, x, y);
        idle(50);
    }

    /** A drag in ten moves of 10 ms each. */
    public static void drag(Activity activity, float fromX, float fromY, float toX, float toY, boolean lift) {
        touch(activity, MotionEvent.ACTION_DOWN, fromX, fromY);
        for (int i = 1; i <= 10; i++) {
            idle(10);
            touch(activity, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10);
        }
        if (lift)
            touch(activity, MotionEvent.ACTION_UP, toX, toY);
        idle(50);
    }

    /** Every text the view tree shows. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // The walk of find, accepting nothing, visits the whole tree.
        find(view, (View found) -> {
            if (found instanceof TextView && found.isShown())
                texts.add(((TextView) found).getText().toString());
            return false;
        });
        return texts;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The shown view whose text is the given one. */
    public static TextView find(View view, String text) {
        return (TextView) find(view, (View found) -> found instanceof TextView && found.isShown()
                && text.equals(((TextView) found).getText().toString()));
    }

    public static TextView find(Activity activity, String text) {
        TextView found = find(activity.getWindow().getDecorView(), text);
        if (found == null)
            throw new AssertionError("no \"" + text + "\" in " + texts(activity));
        return found;
    }

    /** The surface holder that the window system hands to SurfaceHolder callbacks. */
    private static final class Surfaces implements SurfaceHolder {
        private final Surface surface = new Surface(new SurfaceTexture(false));
        private final Rect frame;

        Surfaces(int width, int height) {
            frame = new Rect(0, 0, width, height);
        }

        @Override public void addCallback(Callback callback) { }
        @Override public void removeCallback(Callback callback) { }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        @Override public Canvas lockCanvas() { return null; }
        @Override public Canvas lockCanvas(Rect dirty) { return null; }
        @Override public void unlockCanvasAndPost(Canvas canvas) { }
        @Override public Rect getSurfaceFrame() { return frame; }
        @Override public Surface getSurface() { return surface; }
    }
}
