/*
 * Builds one default-locale Collator at class load with SECONDARY strength, so case differences
 * are ignored but accents count, and wraps it as a Comparator.
 */
package co.jalvanor.writer.sync.storage;

import java.text.Collator;
import java.util.Comparator;

/**
 * Shared locale-aware collator and comparator.
 */
public final class Collations {

    static final Collator collator;

    public static final Comparator<String> comparator;

    static {
        collator = Collator.getInstance();
        collator.setStrength(Collator.SECONDARY);
        comparator = new CollatorComparator();
    }
}
