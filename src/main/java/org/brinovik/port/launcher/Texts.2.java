package org.brinovik.port.launcher;

import android.content.Context;
import android.os.LocaleList;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

final class Texts {
    static final String[] LANGUAGES = {"en", "ru", "de", "pl", "fr", "it", "es", "cs"};

    private Texts() {
    }

    private static int chosenColumn = -2;

    // Values: -2 = saved choice not read yet, -1 = none saved or unsupported, >= 0 = column.
    static synchronized int column(Context context) {
        // A null context leaves the saved choice unread, so a later call with a context still
        // reads it.
        if (context != null && chosenColumn == -2) {
            chosenColumn = supportedColumn(State.get(context, "choices", "language", ""));
        }
        // The system column is not cached, so changes to the device locales apply on the next
        // call.
        return chosenColumn >= 0 ? chosenColumn : systemColumn();
    }

    /** Forgets the cached choice so the saved one is read again. */
    static synchronized void reset() {
        chosenColumn = -2;
    }

    private static int systemColumn() {
        LocaleList locales = LocaleList.getDefault();
        for (int i = 0; i < locales.size(); i++) {
            int column = localeColumn(locales.get(i));
            if (column >= 0) {
                return column;
            }
        }
        // With no supported system locale, the first column is used.
        return 0;
    }

    // Ukrainian and Belarusian fall back to Russian.
    private static int localeColumn(Locale locale) {
        String language = locale.getLanguage();
        if ("uk".equals(language) || "be".equals(language)) {
            language = "ru";
        }
        return supportedColumn(language);
    }

    private static int supportedColumn(String language) {
        for (int i = 0; i < LANGUAGES.length; i++) {
            if (LANGUAGES[i].equals(language)) {
                return i;
            }
        }
        return -1;
    }

    static int index(String language) {
        // Unsupported or null languages map to column 0.
        return Math.max(0, supportedColumn(language));
    }

    static String language(Context context) {
        return LANGUAGES[column(context)];
    }

    static String t(Context context, int key) {
        return pick(column(context), TEXTS[key]);
    }

    static String pick(int column, String... texts) {
        // Falls back to texts[0] when the column is out of range or its text is null or empty, so
        // at least one text must be passed.
        return column >= 0 && column < texts.length && texts[column] != null && !texts[column].isEmpty()
                ? texts[column] : texts[0];
    }

    static String fmt(Context context, int key, Object... args) {
        return String.format(Locale.getDefault(), t(context, key), args);
    }

    /** Picks the current language's text from a JSON object, then English, then any entry. */
    static String of(Context context, Object value) {
        if (value == null) {
            return "";
        }
        if (!(value instanceof JSONObject)) {
            return String.valueOf(value);
        }
        JSONObject object = (JSONObject) value;
        String text = object.optString(language(context), "");
        if (text.isEmpty()) {
            text = object.optString("en", "");
        }
        if (text.isEmpty()) {
            Iterator<String> keys = object.keys();
            // As a last resort, the text under the first key the iterator returns.
            if (keys.hasNext()) {
                text = object.optString(keys.next(), "");
            }
        }
        return text;
    }

    static String size(Context context, long bytes) {
        Locale locale = Locale.getDefault();
        // Negative byte counts are shown as zero.
        long value = Math.max(0L, bytes);
        if (value >= 1000000000L) {
            return String.format(locale, "%.1f %s", value / 1e9, t(context, 120));
        }
        // From 100000 bytes the value is shown in millions, with one decimal below 10000000:
        // 100000 gives "0.1", 12345678 gives "12".
        if (value >= 100000L) {
            String format = value >= 10000000L ? "%.0f %s" : "%.1f %s";
            return String.format(locale, format, value / 1e6, t(context, 121));
        }
        // Below 100000 bytes the value is shown in thousands, with one decimal under 10000 and
        // none from 10000 or at zero: 1234 gives "1.2", 12345 gives "12", 0 gives "0".
        String format = value >= 10_000L || value == 0L ? "%.0f %s" : "%.1f %s";
        return String.format(locale, format, value / 1e3, t(context, 132));
    }

    static String failure(Context context, Failure failure) {
        switch (failure.code) {
            case 1:
                return t(context, 104);
            case 2:
                return t(context, 105);
            case 3:
                return t(context, 106);
            case 4:
                return fmt(context, 107, failure.detail);
            case 5:
                return fmt(context, 108, failure.detail);
            case 6:
                return t(context, 109);
            case 7:
                return fmt(context, 110, failure.detail);
            case 8:
                // Sizes are shown only when both are known, meaning non-negative.
                if (failure.required >= 0 && failure.available >= 0) {
                    return fmt(context, 117,
                            size(context, failure.required), size(context, failure.available));
                }
                return t(context, 111);
            case 9:
                return fmt(context, 112, failure.detail);
            case 11:
                return t(context, 114);
            case 12:
                return t(context, 115);
            case 13:
                return t(context, 116);
            case 14:
                return fmt(context, 207, failure.detail);
            default:
                return fmt(context, 113, failure.detail);
        }
    }
}
