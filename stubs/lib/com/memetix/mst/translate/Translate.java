// Stand-in for the translation client's Translate (com.memetix.mst.translate): the text in the
// language asked for, as the translator endpoint gives it (see MicrosoftTranslatorAPI).
package com.memetix.mst.translate;

import com.memetix.mst.MicrosoftTranslatorAPI;
import com.memetix.mst.language.Language;

public final class Translate extends MicrosoftTranslatorAPI {
    private Translate() {
    }

    public static String execute(String text, Language to) throws Exception {
        return retrieveString("Translate", text, to.toString());
    }
}
