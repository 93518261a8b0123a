/*
 * Holds one mutable string in a public field.
 */
package com.ralvovo.model;

public class TextHolder {

    public String text;
}
