/*
 * Loads the country list from the country_codes XML resource into CountryEntry records of display
 * name, ISO code and dialing prefix. getDisplayNames, getPrefixes and getIsoCodes each trigger
 * that load on demand and then cache their own list from the shared entries. All three lists are
 * therefore index-aligned, which is what indexOfDisplayName relies on. The remaining methods wrap
 * PhoneNumberUtil to check, normalise or extract digits from a phone number for a region.
 */
package com.ralvovo.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.ralvovo.wwalarmdragon.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CountryCodeHelper {

    /**
     * Lazily created in getInstance with no locking, so the first call is expected from a single
     * thread.
     */
    private static CountryCodeHelper instance;

    /**
     * Filled once by loadCountryCodes. The three cached lists below are built from it on first
     * request and are not rebuilt afterwards.
     */
    private List<CountryEntry> entries = new ArrayList<CountryEntry>();
    private List<String> displayNames;
    private List<String> prefixes;
    private List<String> isoCodes;

    public static CountryCodeHelper getInstance() {
        if (instance == null)
            instance = new CountryCodeHelper();
        return instance;
    }

    private void loadCountryCodes(Context context) {
        XmlResourceParser xmlResourceParser = null;
        try {
            xmlResourceParser = context.getResources().getXml(R.xml.country_codes);
            String country = null;
            String isoCode = null;
            // Starts at -1 so the first pass only advances the parser to its first real event.
            int parserEvent = -1;

            while (parserEvent != XmlPullParser.END_DOCUMENT) {

                if (parserEvent == XmlPullParser.START_TAG) {
                    CountryEntry cEntry = new CountryEntry();
                    String tag = xmlResourceParser.getName();

                    // Each entry element resets the name and code, so a prefix tag always pairs
                    // with the entry's own name and code.
                    if (tag.equals("ISO_3166-1_Entry")) {
                        country = "";
                        isoCode = "";
                    } else if (tag.equals("ISO_3166-1_Country_name")) {
                        country = xmlResourceParser.nextText();
                    } else if (tag.equals("ISO_3166-1_Alpha-2_Code_element")) {
                        isoCode = xmlResourceParser.nextText();
                    } else if (tag.equals("prefix")) {
                        String prefix = xmlResourceParser.nextText();
                        // The prefix is appended to the running country string. If one entry
                        // carries two prefix tags, the second record's name holds both, as in
                        // "Name (+1) (+2)".
                        country += " (+" + prefix + ")";
                        cEntry.displayName = country;
                        cEntry.isoCode = isoCode;
                        cEntry.prefix = prefix;
                        entries.add(cEntry);
                    }
                }

                try {
                    // Parse errors are only logged and the loop continues with the current event
                    // value.
                    parserEvent = xmlResourceParser.next();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // For Chinese locales the entries are sorted by dialing prefix
            if (context.getResources().getConfiguration().locale
                    .getLanguage().equals("zh")) {
                // Prefixes compare as strings, so the order is lexicographic. "1" sorts before
                // "1242", which sorts before "20", which sorts before "7". The sort runs before
                // any derived list is built, so all lists share the sorted order.
                Collections.sort(entries, new CountryEntryComparator(
                        CountryEntryComparator.SORT_BY_PREFIX));
            }

        } catch (Exception e) {
        } finally {
            if (xmlResourceParser != null)
                xmlResourceParser.close();
        }

    }

    public List<String> getDisplayNames(Context context) {
        if (entries.size() == 0)
            loadCountryCodes(context);

        // Built only once. A later load cannot change a list that has already been returned.
        if (displayNames == null) {
            displayNames = new ArrayList<String>();
            Iterator<CountryEntry> iterator = entries.iterator();
            while (iterator.hasNext()) {
                CountryEntry entry = iterator.next();
                displayNames.add(entry.displayName);
            }
        }

        return displayNames;
    }

    public boolean isValidNumber(String number, String regionCode) {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        try {
            // Numbers without a leading plus sign are read as national numbers of regionCode.
            // isPossibleNumber checks only that the length is plausible, not that the number is
            // assigned.
            Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(
                    number, regionCode);
            return phoneNumberUtil.isPossibleNumber(phoneNumber);
        } catch (NumberParseException numberParseException) {
            return false;
        }
    }

    public List<String> getPrefixes(Context context) {
        if (entries.size() == 0)
            loadCountryCodes(context);

        if (prefixes == null) {
            prefixes = new ArrayList<String>();
            Iterator<CountryEntry> iterator = entries.iterator();
            while (iterator.hasNext()) {
                CountryEntry entry = iterator.next();
                prefixes.add(entry.prefix);
            }
        }

        return prefixes;
    }

    public List<String> getIsoCodes(Context context) {
        if (entries.size() == 0)
            loadCountryCodes(context);

        if (isoCodes == null) {
            isoCodes = new ArrayList<String>();
            Iterator<CountryEntry> iterator = entries.iterator();
            while (iterator.hasNext()) {
                CountryEntry entry = iterator.next();
                isoCodes.add(entry.isoCode);
            }
        }

        return isoCodes;
    }

    public String getNationalNumber(String number, String regionCode) {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(
                    number, regionCode);
            // Returns only the national digits, for example without the country code, or null when
            // the length is not possible for the parsed number.
            return phoneNumberUtil.isPossibleNumber(phoneNumber) ? String
                    .valueOf(phoneNumber.getNationalNumber()) : null;
        } catch (NumberParseException numberParseException) {
            return null;
        }
    }

    public String formatE164(String number, String regionCode) {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(
                    number, regionCode);
            String e164 = phoneNumberUtil.format(phoneNumber,
                    PhoneNumberUtil.PhoneNumberFormat.E164);
            // The E.164 form starts with '+'. Turning it into a space and then stripping
            // whitespace leaves only the country code and national digits.
            e164 = e164.replace('+', ' ');
            e164 = e164.replaceAll("\\s", "");
            return e164;
        } catch (NumberParseException numberParseException) {
            return null;
        }
    }

    /**
     * The national digits of a number, or, for an empty number, of the region's example mobile
     * number (the hint shown in the phone field). Null when neither can be had.
     */
    public String getExampleNumber(String number, String regionCode) {
        if (number != null && !number.isEmpty()) {
            return getNationalNumber(number, regionCode);
        }
        Phonenumber.PhoneNumber example = PhoneNumberUtil.getInstance().getExampleNumberForType(
                regionCode, PhoneNumberUtil.PhoneNumberType.MOBILE);
        // getExampleNumberForType gives null when the library has no mobile example for the
        // region.
        return example == null ? null : String.valueOf(example.getNationalNumber());
    }

    public int indexOfDisplayName(Context context, String isoCodePrefixes) {
        List<String> isoCodes = getIsoCodes(context);
        // The result is -1 when the code is absent. Because all lists share one order, the index
        // also selects the matching display name and prefix.
        return isoCodes.indexOf(isoCodePrefixes);
    }

    @SuppressLint("HardwareIds")
    public String getDeviceId(Context context) {
        return "";
    }

    /**
     * Used only with SORT_BY_PREFIX here. Any exception inside compare is logged and the two
     * entries are treated as equal.
     */
    class CountryEntryComparator implements Comparator {
        private static final int SORT_BY_PREFIX = 3;
        private int sortMode;

        CountryEntryComparator(int sortMode) {
            this.sortMode = sortMode;
        }

        @Override
        public int compare(Object object1, Object object2) {
            CountryCodeHelper.CountryEntry first = (CountryEntry) object1;
            CountryCodeHelper.CountryEntry second = (CountryEntry) object2;
            int i = 0;
            try {
                if (this.sortMode == 1) {
                    String firstIsoCode = first.isoCode;
                    String secondIsoCode = second.isoCode;
                    Pattern pattern = Pattern.compile("\\d+");
                    Matcher firstMatcher = pattern.matcher(firstIsoCode);
                    Matcher secondMatcher = pattern.matcher(secondIsoCode);

                    // Mode 1 compares the first run of digits in each ISO code as strings. When
                    // either code has no digits, the entries count as equal.
                    if (firstMatcher.find() && secondMatcher.find()) {
                        i = firstMatcher.group(0).compareTo(secondMatcher.group(0));
                    }

                } else if (this.sortMode == 3) {
                    String firstPrefix = first.prefix;
                    String secondPrefix = second.prefix;
                    i = firstPrefix.compareTo(secondPrefix);
                }

            }

            catch (Exception ex) {
                ex.printStackTrace();
            }
            return i;
        }
    }

    /**
     * Private fields remain reachable from the enclosing class, which reads and writes them
     * directly.
     */
    class CountryEntry {
        private String displayName;
        private String isoCode;
        private String prefix;
    }
}
