package co.jalvanor.writer.sync.storage;

import java.util.Comparator;

/**
 * Compares strings with the shared collator.
 */
final class CollatorComparator implements Comparator<String> {

    @Override
    public final int compare(String a, String b) {
        // Delegates to the shared collator, so sorting follows its SECONDARY strength.
        return Collations.collator.compare(a, b);
    }
}
