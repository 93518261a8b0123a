package com.ralvovo.utils;

import java.util.Comparator;

public class VersionComparator implements Comparator {

	@Override
	public int compare(Object lhs, Object rhs) {
		try {
			String name1 = (String)lhs;
			String name2 = (String)rhs;
			
			// entries have the form "version:fix"
			String[] temp1 = name1.split(":");
			String[] temp2 = name2.split(":");
			
			String arg1 = temp1[0].trim();
			String fix1 = (temp1.length>1)?temp1[1].trim():"";
			String arg2 = temp2[0].trim();
			String fix2 = (temp2.length>1)?temp2[1].trim():"";
			
			// Versions compare as strings, so "10" sorts before "9".
			if (arg1.compareTo(arg2) < 0) {
				return -1;
			} else if (arg1.compareTo(arg2) == 0) {
				if (arg1.compareTo(fix1) == 0) return -1;
				else if (arg2.compareTo(fix2) == 0) return 1;
				else if (fix1.compareTo(fix2) < 0) {
					return -1;
				} else if (fix1.compareTo(fix2) == 0) {
					return 0;
				} else return 1;
			} else {
				return 1;
			}
		} catch (Exception e) {
		}
		// A null or non-String argument ends here and compares as equal.
		return 0;
	}
}
