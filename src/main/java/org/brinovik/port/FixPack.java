/*
 * Unpacks the packaged "fixes" asset tree into app storage, in a directory named after the chosen
 * sets and the package's last update time. prepare reuses that directory when its ".done" marker
 * exists. Otherwise it wipes every earlier extraction under the root, copies the chosen subtrees
 * into one directory, and creates the marker last, so a half-finished copy is never reused.
 * present reports whether any such assets are packaged at all.
 */
package org.brinovik.port;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FixPack {
    static final String ASSETS = "fixes";

    private FixPack() {
    }

    /**
     * Builds the directory-name prefix: fixes=true and gameplay=false gives "fixes", and both true
     * gives "fixes+gameplay".
     */
    static String choice(boolean fixes, boolean gameplay) {
        return fixes && gameplay ? "fixes+gameplay"
                : fixes ? "fixes"
                : gameplay ? "gameplay" : "";
    }

    public static boolean present(Context context) {
        try {
            String[] children = context.getAssets().list(ASSETS);
            return children != null && children.length > 0;
        } catch (IOException e) {
            return false;
        }
    }

    static File prepare(Context context, boolean fixes, boolean gameplay)
            throws IOException {
        String choice = choice(fixes, gameplay);
        long stamp;
        try {
            // lastUpdateTime changes when the package is updated, so each new install gets a new
            // directory name and forces a fresh copy.
            stamp = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException(e);
        }
        File root = new File(context.getFilesDir(), ASSETS);
        File directory = new File(root, choice + "-" + stamp);
        File marker = new File(directory, ".done");
        // The marker is only created after every copy succeeded, so its presence means the
        // directory is complete.
        if (marker.isFile()) return directory;

        // Deletes every sibling under the root before copying, including other choices, older
        // stamps and any incomplete copy of this same directory.
        File[] old = root.listFiles();
        if (old != null)
            for (File entry : old) delete(entry);
        // mkdirs returns false when the directory already exists, so the isDirectory check tells
        // that case apart from a real failure.
        if (!directory.mkdirs() && !directory.isDirectory())
            throw new IOException("cannot create " + directory);

        AssetManager assets = context.getAssets();
        try {
            // Both sets land in the same directory, so a gameplay file with the same relative path
            // overwrites the fixes one.
            if (fixes) copyTree(assets, ASSETS + "/fixes", directory);
            if (gameplay) copyTree(assets, ASSETS + "/gameplay", directory);
        } catch (IOException | RuntimeException e) {
            delete(directory);
            // A RuntimeException is wrapped so callers only ever see IOException, and the partial
            // directory is already gone.
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        // createNewFile returns false if the marker already exists, which is accepted as success.
        if (!marker.createNewFile() && !marker.isFile())
            throw new IOException("cannot finish " + directory);
        return directory;
    }

    private static void copyTree(AssetManager assets, String path, File target)
            throws IOException {
        String[] children = assets.list(path);
        // A non-empty listing is treated as a directory and walked recursively. Anything else is
        // opened and copied as a single file.
        if (children != null && children.length != 0) {
            for (String child : children)
                copyTree(assets, path + "/" + child, new File(target, child));
            return;
        }
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("cannot create " + parent);
        try (InputStream input = assets.open(path);
             OutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[65536];
            // The loop copies in 64 KiB chunks and stops when read returns -1 at end of stream.
            for (int read; (read = input.read(buffer)) > 0; )
                output.write(buffer, 0, read);
        }
    }

    /**
     * Deletes depth-first, because a directory must be empty before it can be removed. listFiles
     * returns null for plain files, and failed deletes are ignored.
     */
    private static void delete(File entry) {
        File[] children = entry.listFiles();
        if (children != null)
            for (File child : children) delete(child);
        entry.delete();
    }
}
