/*
 * Checks text typed for a lock user's name, email and access code. Each method returns a localized
 * error message from the given Context, or null when the value passes. Every check first reports
 * an empty field with the same hint and then applies its own length or format rule.
 * validateAccessCode goes through validatePattern using that method's defaults.
 */
package com.ralvovo.dragon.lock;

import android.content.Context;

import com.ralvovo.utils.FileUtils;
import com.ralvovo.utils.Validator;
import com.ralvovo.wwalarmdragon.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class LockInputValidator {

    public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy/MM/dd h:mm");

    /**
     * Pinned to Locale.US so the AM/PM marker is formatted and parsed the same way whatever the
     * device locale is.
     */
    public static final SimpleDateFormat DATE_TIME_AM_PM_FORMAT = new SimpleDateFormat("yyyy/MM/dd h:mm a", Locale.US);

    public static final SimpleDateFormat DATE_TIME_LONG_FORMAT = new SimpleDateFormat("MMM d, yyyy   h:mm");

    public static final DateFormat WEEKDAY_FORMAT = new SimpleDateFormat("EEE");

    public static final DateFormat MONTH_DAY_FORMAT = new SimpleDateFormat("MMM d");

    /**
     * The first failing rule wins: empty, then more than 40 characters, then not alphanumeric.
     * codeType 0 labels the field as a user name in the length message, and any other value labels
     * it as a guest name, so a 41-character guest name yields the max-characters text filled with
     * the guest-name label.
     */
    public static String validateUserName(Context context, String value, int codeType) {
        if (FileUtils.isNullOrEmpty(value)) {
            return context.getString(R.string.lock_empty_field_hint);
        } else if (value.length() > 40) {
            String name;
            if (codeType == 0) {
                name = context.getString(R.string.mng_intg_lc_user_name);
            } else {
                name = context.getString(R.string.mng_intg_lc_guest_name);
            }
            return String.format(context.getString(R.string.exceed_max_characters), name);
        } else if (!Validator.isAlphanumeric(value)) {
            return context.getString(R.string.name_invalid);
        } else {
            return null;
        }
    }

    public static String validateEmail(Context context, String value) {
        if (FileUtils.isNullOrEmpty(value)) {
            return context.getString(R.string.lock_empty_field_hint);
        } else if (!Validator.isValidEmail(value)) {
            return context.getString(R.string.email_format_wrong);
        } else {
            return null;
        }
    }

    public static String validateAccessCode(Context context, String value) {
        return validatePattern(context, value, null, 0);
    }

    /**
     * A null pattern means 4 to 10 digits, and an id of 0 means the access-code warning. matches()
     * must cover the whole string, so "123" and "12345x" fail while "1234" passes.
     */
    public static String validatePattern(Context context, String value, String pattern, int id) {
        if (pattern == null) {
            pattern = "\\d{4,10}";
        }

        if (id == 0) {
            id = R.string.mng_intg_lc_access_code_warning;
        }

        if (FileUtils.isNullOrEmpty(value)) {
            return context.getString(R.string.lock_empty_field_hint);
        } else if (!value.matches(pattern)) {
            return context.getString(id);
        } else {
            return null;
        }
    }
}
