// Stand-in for the translation client's Detect (com.memetix.mst.detect): the language the
// translator endpoint names for the text (see MicrosoftTranslatorAPI), or null when it names none
// this client knows.
package com.memetix.mst.detect;

import com.memetix.mst.MicrosoftTranslatorAPI;
import com.memetix.mst.language.Language;

public final class Detect extends MicrosoftTranslatorAPI {
    private Detect() {
    }

    public static Language execute(String text) throws Exception {
        String code = retrieveString("Detect", text, null);
        for (Language language : Language.values()) {
            if (language.toString().equals(code)) {
                return language;
            }
        }
        return null;
    }
}
