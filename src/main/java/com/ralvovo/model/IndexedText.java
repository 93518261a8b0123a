/*
 * Pairs an integer index with a text string in public, mutable fields.
 */
package com.ralvovo.model;

public class IndexedText {

    public int index;
    public String text;

    public IndexedText(int index, String text) {
        this.index = index;
        this.text = text;
    }
}
