/*
 * Small JSON files in the app's files folder, one per name. Each call reads the file afresh and
 * each change replaces it whole (a temporary file, then a rename), because the launcher and the
 * game's process both use them.
 */
package org.brinovik.port.launcher;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONException;
import org.json.JSONObject;

final class State {
    private State() {
    }

    static String get(Context context, String file, String key, String fallback) {
        return read(context, file).optString(key, fallback);
    }

    /** Stores the value under the key; a null value removes the key. */
    static synchronized void put(Context context, String file, String key, String value) {
        JSONObject values = read(context, file);
        try {
            values.put(key, value);
            File target = new File(context.getFilesDir(), file + ".json");
            File temp = File.createTempFile(file + "-", ".tmp", context.getFilesDir());
            try {
                Files.write(temp.toPath(), values.toString().getBytes(StandardCharsets.UTF_8));
                Files.move(temp.toPath(), target.toPath(),
                        StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                Files.deleteIfExists(temp.toPath());
            }
        } catch (IOException | JSONException error) {
            throw new IllegalStateException("cannot save " + file, error);
        }
    }

    private static JSONObject read(Context context, String file) {
        try {
            return new JSONObject(new String(Files.readAllBytes(
                    new File(context.getFilesDir(), file + ".json").toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException error) {
            // A missing or unreadable file holds nothing.
            return new JSONObject();
        }
    }
}
