/*
 * Decides whether a value counts as empty by its runtime type: isNonEmptyValue tests null first,
 * then hands the value to one private check per supported type, and any other non-null object
 * counts as non-empty. String checks call ViewUtils.isDigits, so the rules match
 * ViewUtils.isNonEmpty, with Rect and Bitmap added here. The class holds no state.
 */
package com.ralvovo.dragon.util;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;

import org.json.JSONArray;

public class ValueChecks {

    /**
     * On API 12 and later the allocated byte count decides; earlier releases fall back to width
     * times height, so a bitmap 0 pixels wide counts as empty either way.
     */
    private static boolean isBitmapNonEmpty(Object object) {
        boolean result = true;
        Bitmap bitmap = (Bitmap) object;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            result = bitmap.getByteCount() == 0 ? false : true;
        } else {
            result = bitmap.getWidth() * bitmap.getHeight() == 0 ? false : true;
        }
        return result;
    }

    /**
     * Plain == comparison: -0.0f counts as zero, while NaN compares unequal to 0 and so counts as
     * non-zero.
     */
    private static boolean isNonZeroFloat(Object objectUnderTest) {
        return (((Float) objectUnderTest).floatValue() == (float) 0) ? false : true;
    }

    private static boolean isNonZeroInt(Object objectUnderTest) {
        return (((Integer) objectUnderTest).intValue() == 0) ? false : true;
    }

    /**
     * result stays true until a non-null element is seen, so the negated return is true only if
     * some element is non-null; an empty array or one holding only nulls gives false.
     */
    private static boolean hasNonNullElements(Object object) {
        boolean result = true;
        JSONArray arr = (JSONArray) object;
        for (int i = 0; i < arr.length(); i++) {
            result = arr.isNull(i) ? result : false;
        }

        return !result;
    }

    private static boolean isNonZeroLong(Object objectUnderTest) {
        return (((Long) objectUnderTest).longValue() == 0L) ? false : true;
    }

    /**
     * Only the exact rectangle (0,0,0,0) is empty; a zero-area rectangle such as (5,5,5,5) still
     * counts as non-empty.
     */
    private static boolean isRectNonEmpty(Object object) {
        Rect rect = (Rect) object;
        return !((rect.left == 0) &&
                (rect.right == 0) &&
                (rect.top == 0) &&
                (rect.bottom == 0));
    }

    private static boolean isNonZeroLongString(Object stringObj) {
        return (Long.valueOf(((String) stringObj)).longValue() == 0L) ? false : true;
    }

    private static boolean isNonEmptyNumericOrLong(Object stringObj) {
        return !ViewUtils.isDigits((String) stringObj) ? true : isLongStringOrNumeric(stringObj);
    }

    /**
     * Traced: "" is empty; "abc" fails isDigits and is non-empty; "00" is all digits but longer
     * than one character, so non-empty; only a single digit reaches Long.valueOf, where "0" gives
     * false.
     */
    private static boolean isNonEmptyString(Object objectUnderTest) {
        return ((String) objectUnderTest).isEmpty() ? false : isNonEmptyNumericOrLong
                (objectUnderTest);
    }

    private static boolean isLongStringOrNumeric(Object stringObj) {
        return (((String) stringObj).length() > 1) ? true : isNonZeroLongString(stringObj);
    }

    /**
     * Returns false if object is Long, Integer, String or Float and is 0
     *
     * Rect must not be (0,0,0,0)
     *
     * @param objectUnderTest - object to check, consider supported instances
     * @return false for numeric 0, or any empty object, and null, true for any other object
     */
    public static boolean isNonEmptyValue(Object objectUnderTest) {
        if (objectUnderTest == null) {
            return false;
        } else if (objectUnderTest instanceof String) {
            return isNonEmptyString(objectUnderTest);
        } else if (objectUnderTest instanceof Long) {
            return isNonZeroLong(objectUnderTest);
        } else if (objectUnderTest instanceof Float) {
            return isNonZeroFloat(objectUnderTest);
        } else if (objectUnderTest instanceof Integer) {
            return isNonZeroInt(objectUnderTest);
        } else if (objectUnderTest instanceof JSONArray) {
            return hasNonNullElements(objectUnderTest);
        } else if (objectUnderTest instanceof Rect) {
            return isRectNonEmpty(objectUnderTest);
        } else if (objectUnderTest instanceof Bitmap) {
            return isBitmapNonEmpty(objectUnderTest);
        }
        return true;
    }
}
