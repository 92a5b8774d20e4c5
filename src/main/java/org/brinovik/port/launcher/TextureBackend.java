/*
 * The launcher's view of a texture converter. convert and undo return 0 when done, 1 when failed
 * (message says why) and 2 when stopped. Modes: 1 ETC2, 2 ASTC.
 */
package org.brinovik.port.launcher;

import java.io.File;
import java.util.List;

public interface TextureBackend {
    /** The result of a scan; failure is null unless the scan failed. */
    final class Scan {
        public String failure;
        public long textures;
        public long bytes;
        public int converted;
        public long convertedTextures;
        public long convertedBytes;
        public boolean unreadableArchive;
        public List<String> formats;
        public List<String> convertedFormats;
    }

    boolean selective();

    Scan scan(File assets);

    Scan scan(File paks, File binaryFiles, File fixFiles, int resourceVersion);

    int convert(File paks, int mode, int threads);

    int convert(File source, File output, int mode, int threads, File fixes, int resources);

    int convert(File source, File output, int mode, int threads, File fixes, int resources,
            List<String> requestedFormats);

    int undo(File paks);

    int undo(File read, File write);

    void cancel();

    long[] progress();

    String message();
}
