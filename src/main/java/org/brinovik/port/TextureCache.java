/*
 * Java side of a native texture converter loaded from libpktex. It scans game archives for DXT
 * formats, converts them in a chosen mode, or removes converted data, and offers progress and
 * cancel. Every native scan, conversion and removal runs under one static lock, so only one runs
 * at a time across all instances. running and message are volatile so other threads can poll
 * progress and read errors while an operation holds the lock.
 */
package org.brinovik.port;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.brinovik.port.launcher.TextureBackend;

public final class TextureCache implements TextureBackend {
    private static final Object operation = new Object();
    /**
     * Null until first checked. The library load is attempted once per process, and its outcome is
     * cached whether it succeeded or not.
     */
    private static Boolean loaded;
    private volatile boolean running;
    private volatile String message = "";

    @Override
    public boolean selective() {
        return true;
    }

    /**
     * Example: ["DXT1","DXT4"] gives 2|32 = 34. DXT2 and DXT4 fold into the DXT3 and DXT5 bits,
     * and unknown names or a null list give 0.
     */
    static int sourceBits(List<String> names) {
        if (names == null) return 0;
        int bits = 0;
        for (String name : names) {
            if ("DXT1".equals(name)) bits |= 2;
            else if ("DXT3".equals(name) || "DXT2".equals(name)) bits |= 8;
            else if ("DXT5".equals(name) || "DXT4".equals(name)) bits |= 32;
        }
        return bits;
    }

    /**
     * Reverses sourceBits using the canonical names only, so DXT2 and DXT4 come back as DXT3 and
     * DXT5, and other bits are ignored.
     */
    static List<String> sourceNames(long bits) {
        List<String> names = new ArrayList<>();
        if ((bits & 2) != 0) names.add("DXT1");
        if ((bits & 8) != 0) names.add("DXT3");
        if ((bits & 32) != 0) names.add("DXT5");
        return names;
    }

    private static synchronized boolean available() {
        if (loaded == null) {
            try {
                System.loadLibrary("pktex");
                loaded = Boolean.TRUE;
            } catch (Throwable error) {
                Log.w("painkiller", "textures: no converter: " + error);
                loaded = Boolean.FALSE;
            }
        }
        return loaded;
    }

    @Override
    public TextureBackend.Scan scan(File assets) {
        // The single-folder form uses the same folder for archives and binary files, with no fixes
        // and resource version -1.
        return scan(assets, assets, null, -1);
    }

    @Override
    public TextureBackend.Scan scan(File paks, File binaryFiles,
                                    File fixFiles, int resourceVersion) {
        Scan result = new Scan();
        if (!available()) {
            result.failure = "libpktex.so";
            return result;
        }
        long[] values;
        synchronized (operation) {
            values = nativeScan(paks.getAbsolutePath(),
                    binaryFiles.getAbsolutePath(),
                    fixFiles == null ? null : fixFiles.getAbsolutePath(),
                    resourceVersion);
            // The native message is read while still holding the lock, so another operation cannot
            // replace it first. Fewer than 10 entries counts as failure.
            if (values == null || values.length < 10)
                result.failure = nativeMessage();
        }
        if (values == null || values.length < 10) return result;
        result.textures = values[0];
        result.bytes = values[1];
        // A nonzero values[6] zeroes the converted state and counts. Otherwise only 1 or 2 in
        // values[2] survive, and any other value gives 0.
        boolean transformed = values[6] != 0;
        result.converted = transformed ? 0
                : (int) values[2] == 2 ? 2 : (int) values[2] == 1 ? 1 : 0;
        result.convertedTextures = transformed ? 0 : values[3];
        result.convertedBytes = transformed ? 0 : values[4];
        result.unreadableArchive = values[8] != 0;
        result.formats = sourceNames(values[5]);
        // Converted formats are read only when something is converted and the array carries an
        // 11th entry.
        if (result.converted != 0 && values.length >= 11)
            result.convertedFormats = sourceNames(values[10]);
        return result;
    }

    @Override
    public int convert(File paks, int mode, int threads) {
        return convert(paks, paks, mode, threads, null, -1);
    }

    @Override
    public int convert(File source, File output, int mode, int threads,
                       File fixes, int resources) {
        return convert(source, output, mode, threads, fixes, resources, null);
    }

    @Override
    public int convert(File source, File output, int mode, int threads,
                       File fixes, int resources,
                       List<String> requestedFormats) {
        if (mode != 1 && mode != 2) {
            message = "Unknown texture format";
            return 1;
        }
        int bits = sourceBits(requestedFormats);
        // A given list without any known DXT format is rejected; no list means all formats.
        if (requestedFormats != null && bits == 0) {
            message = "No DXT format among " + requestedFormats;
            return 1;
        }
        return run(source, output, mode, threads, bits, fixes, resources);
    }

    @Override
    public int undo(File paks) {
        return undo(paks, paks);
    }

    @Override
    public int undo(File read, File write) {
        // Mode 0 makes run call nativeRemove on the write folder; the read folder is never passed
        // to native code.
        return run(read, write, 0, 0, 0, null, -1);
    }

    private int run(File source, File output, int mode, int threads, int formats,
                    File fixes, int resources) {
        message = "";
        if (!available()) {
            message = "libpktex.so";
            return 1;
        }
        int code;
        synchronized (operation) {
            running = true;
            try {
                code = mode == 0 ? nativeRemove(output.getAbsolutePath())
                        : nativeConvert(source.getAbsolutePath(),
                        output.getAbsolutePath(), mode, Math.max(1, threads),
                                formats,
                                fixes == null ? null : fixes.getAbsolutePath(),
                                resources);
                // Native code 1 becomes return value 2 with an empty message, and 0 stays 0. Any
                // other code, such as 5, returns 1 with the native message.
                if (code != 0 && code != 1) message = nativeMessage();
            } finally {
                running = false;
            }
        }
        return code == 1 ? 2 : code == 0 ? 0 : 1;
    }

    @Override
    public void cancel() {
        // Does not take the operation lock, so it can reach a conversion that is holding it.
        if (available()) nativeCancel();
    }

    @Override
    public long[] progress() {
        // Returns null when idle or when the native array has fewer than 4 entries.
        if (!running || !available()) return null;
        long[] values = nativeProgress();
        return values == null || values.length < 4 ? null : values;
    }

    @Override
    public String message() {
        return message;
    }

    private static native long[] nativeScan(String read, String write,
                                            String fixes, int resources);

    private static native int nativeConvert(String source, String output,
                                            int mode, int threads, int formats,
                                            String fixes, int resources);

    private static native int nativeRemove(String assets);

    private static native void nativeCancel();

    private static native long[] nativeProgress();

    private static native String nativeMessage();
}
