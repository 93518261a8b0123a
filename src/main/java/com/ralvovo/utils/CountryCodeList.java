/*
 * Parses the same country_codes XML resource as CountryCodeHelper, but appends straight into three
 * parallel lists of display names, ISO codes and prefixes that share one index per country entry.
 * One load fills all three, so whichever getter runs first also serves the other. Unlike the
 * helper, it applies no locale-based sorting.
 */
package com.ralvovo.utils;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.ralvovo.wwalarmdragon.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CountryCodeList {

    private static CountryCodeList instance;
    private List<String> displayNames;
    private List<String> prefixes;
    private List<String> isoCodes;

    public static CountryCodeList getInstance() {
        if (instance == null)
            instance = new CountryCodeList();
        return instance;
    }

    private void loadCountryCodes(Context context) {
        XmlResourceParser xmlResourceParser = null;
        try {
            // The lists are allocated before parsing starts, so after a failed parse they stay
            // non-null and partly filled, and the getters will not try to load again.
            displayNames = new ArrayList<String>();
            isoCodes = new ArrayList<String>();
            prefixes = new ArrayList<String>();
            xmlResourceParser = context.getResources().getXml(R.xml.country_codes);
            String country = null;
            String isoCode = null;
            int parserEvent = -1;

            while (parserEvent != XmlPullParser.END_DOCUMENT) {

                if (parserEvent == XmlPullParser.START_TAG) {
                    String tag = xmlResourceParser.getName();

                    if (tag.equals("ISO_3166-1_Entry")) {
                        country = "";
                        isoCode = "";
                    } else if (tag.equals("ISO_3166-1_Country_name")) {
                        country = xmlResourceParser.nextText();
                    } else if (tag.equals("ISO_3166-1_Alpha-2_Code_element")) {
                        isoCode = xmlResourceParser.nextText();
                    } else if (tag.equals("prefix")) {
                        String prefix = xmlResourceParser.nextText();
                        // The display name takes the form "Country (+prefix)". A second prefix tag
                        // in the same entry extends the earlier name, so the new record carries
                        // both prefixes.
                        country += " (+" + prefix + ")";
                        displayNames.add(country);
                        isoCodes.add(isoCode);
                        prefixes.add(prefix);
                    }
                }

                try {
                    parserEvent = xmlResourceParser.next();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
        } finally {
            if (xmlResourceParser != null)
                xmlResourceParser.close();
        }

    }

    public List<String> getPrefixes(Context context) {
        // Null means not loaded yet. An empty but non-null list is returned as it is.
        if (prefixes == null)
            loadCountryCodes(context);
        return prefixes;
    }

    public List<String> getIsoCodes(Context context) {
        if (isoCodes == null)
            loadCountryCodes(context);
        return isoCodes;
    }

}
