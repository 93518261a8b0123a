/*
 * Orders "version:fix" strings by comparing the version parts as text, then the fix parts as text,
 * so "10" sorts before "9". A non-String argument, or any other exception, makes the pair compare
 * as equal (0).
 */
package com.ralvovo.utils;

import java.util.Comparator;

public class VersionComparator implements Comparator {

	@Override
	public int compare(Object lhs, Object rhs) {
		try {
			String lhsEntry = (String)lhs;
			String rhsEntry = (String)rhs;
			
			// entries have the form "version:fix"
			String[] lhsParts = lhsEntry.split(":");
			String[] rhsParts = rhsEntry.split(":");
			
			String lhsVersion = lhsParts[0].trim();
			String lhsFix = (lhsParts.length>1)?lhsParts[1].trim():"";
			String rhsVersion = rhsParts[0].trim();
			String rhsFix = (rhsParts.length>1)?rhsParts[1].trim():"";
			
			if (lhsVersion.compareTo(rhsVersion) < 0) {
				return -1;
			} else if (lhsVersion.compareTo(rhsVersion) == 0) {
				// An entry whose fix text equals its own version text sorts first; the left entry
				// is checked before the right.
				if (lhsVersion.compareTo(lhsFix) == 0) return -1;
				else if (rhsVersion.compareTo(rhsFix) == 0) return 1;
				else if (lhsFix.compareTo(rhsFix) < 0) {
					return -1;
				} else if (lhsFix.compareTo(rhsFix) == 0) {
					return 0;
				} else return 1;
			} else {
				return 1;
			}
		} catch (Exception e) {
		}
		return 0;
	}
}
