// Stand-in for the translation client's Language (com.memetix.mst.language): the languages the app
// names, each printed as its service code.
package com.memetix.mst.language;

public enum Language {
    ENGLISH("en");

    private final String code;

    Language(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }
}
