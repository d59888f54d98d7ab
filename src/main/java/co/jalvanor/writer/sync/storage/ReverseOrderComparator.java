/*
 * Sorts strings in descending natural order by swapping the arguments to compareTo; a null on
 * either side throws.
 */
package co.jalvanor.writer.sync.storage;

import java.util.Comparator;

final class ReverseOrderComparator implements Comparator<String> {

    @Override
    public final int compare(String a, String b) {
        return b.compareTo(a);
    }
}
