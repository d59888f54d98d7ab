package co.jalvanor.writer.sync.util;

import android.text.TextUtils;

import java.text.Collator;
import java.util.Comparator;

public final class CollatorComparator implements Comparator<String> {
	
	private static final Collator collator = Collator.getInstance();

	static {
		// At SECONDARY strength, letters that differ only in case compare equal while accents
		// still differ.
		collator.setStrength(Collator.SECONDARY);
	}

	@Override
	public final int compare(String s1, String s2) {
		boolean s1Empty = TextUtils.isEmpty(s1);
		boolean s2Empty = TextUtils.isEmpty(s2);
		// Null and empty strings compare equal and sort before every non-empty string.
		return ((s1Empty && s2Empty) ? 0 : (s1Empty ? -1 : (s2Empty ? 1 : collator
				.compare(s1, s2))));
	}
}
