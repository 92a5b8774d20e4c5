/*
 * Picks the game's language code from a stored option or the system language. As a port hook, it
 * moves an older integer preference into the launcher's option store.
 */
package org.brinovik.port;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;

import org.brinovik.port.launcher.Launch;
import org.brinovik.port.launcher.PortHooks;

public final class GameLanguage implements PortHooks {
    static final String OPTION = "game_language";
    private static final String LEGACY_KEY = "gameLanguage";
    private static final String[] CODES = {
            "en", "ru", "cs", "fr", "de", "it", "pl", "es",
    };

    /**
     * Legacy ids are 1-based indexes into CODES, so 1 gives "en" and 8 gives "es", while 0 or 9
     * gives null.
     */
    static String codeForId(int id) {
        return id > 0 && id <= CODES.length ? CODES[id - 1] : null;
    }

    /**
     * An explicit option outside CODES also falls back to "en". With a null option, system "be"
     * becomes "ru", "sk" becomes "cs" and "ja" becomes "en".
     */
    static String resolve(String option, String system) {
        String language = option;
        // Only the system language is mapped to the nearest supported one.
        if (language == null || "system".equals(language)) {
            language = "uk".equals(system) || "be".equals(system) ? "ru" : system;
            if ("sk".equals(language)) language = "cs";
        }
        for (String code : CODES) if (code.equals(language)) return code;
        return "en";
    }

    @Override
    public void migrate(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences("port", Context.MODE_PRIVATE);
        Object value = preferences.getAll().get(LEGACY_KEY);
        if (value == null) return;
        String code = value instanceof Integer ? codeForId((Integer) value) : null;
        // The legacy value is adopted only when no option is saved yet, so a newer choice is never
        // overwritten.
        if (code != null && Launch.savedOption(context, OPTION) == null) {
            Launch.adopt(context, Collections.singletonMap("option." + OPTION, code));
            // If the adopted value did not persist, the old key is kept so migration is tried
            // again later.
            if (Launch.savedOption(context, OPTION) == null) return;
        }
        // Non-integer or out-of-range legacy values reach here too and are dropped without being
        // migrated.
        preferences.edit().remove(LEGACY_KEY).commit();
    }
}
