/*
 * Static helpers: format pins Locale.US so number formatting doesn't vary with the device locale,
 * and joinWithDash yields "a - b".
 */
package co.jalvanor.writer.sync;

import java.util.Locale;

/**
 * Simple string utils.
 */
public final class Strings {

    public static String format(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    public static String joinWithDash(String a, String b) {
        return String.format("%s - %s", a, b);
    }
}
