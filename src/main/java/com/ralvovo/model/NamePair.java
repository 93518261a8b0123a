/*
 * Holds two strings fixed at construction and read back through getFirst and getSecond; there are
 * no setters.
 */
package com.ralvovo.model;

public class NamePair {
	private String first;
	private String second;
	
	public NamePair(String first, String second) {
		super();
		this.first = first;
		this.second = second;
	}

	public String getSecond() {
		return second;
	}

	public String getFirst() {
		return first;
	}
	
	
}
