/*
 * Static helpers for Android UI code with no instance state. isNonEmpty is the shared guard: it
 * treats null, numeric zero, empty or "0" strings and all-null JSONArrays as empty, and the cache,
 * handler and string methods call it before acting. saveJpeg, loadJpeg and listCachedFiles build
 * the same directory, the app cache dir plus "/miva/" plus a normalised prefix, so a file saved
 * under a prefix is read and listed with that same prefix. The rest measures the display, rewrites
 * layout params in place and reposts Handler runnables.
 */
package com.ralvovo.dragon.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Debug;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class ViewUtils {
    private static Pattern anotherExtensionPattern = Pattern.compile("([0-9]+)(\\.)([a-zA-Z]+)");
    private static Pattern extensionPattern = Pattern.compile("(.+)(\\.)([a-zA-Z]+)");
    private static Pattern decimalPattern = Pattern.compile("[0-9]*\\.[0-9]+");
    /**
     * Whole-string match of zero to 19 ASCII digits, so the empty string matches and a 20-digit
     * string does not.
     */
    private static Pattern integerPattern = Pattern.compile("[0-9]{0,19}");
    /**
     * Greedy group 1 keeps everything but the last slash: "photos/" gives "photos", while
     * "photos//" gives "photos/".
     */
    private static Pattern trailingSlashPattern = Pattern.compile("(.*)(/+)$");
    /**
     * Groups thousands, so 1234567 formats as 1,234,567 using the default locale's separator.
     */
    static DecimalFormat stampFormat = new DecimalFormat("#,###,###");
    static DecimalFormat twoDigitFormat = new DecimalFormat("00");
    final static SimpleDateFormat timeFormat = new SimpleDateFormat("kk:mm");
    private static BoxLogger logger = BoxLogger.getInstance("Utility", Log.ERROR);

    /**
     * Locks on the argument itself, so a null string throws NullPointerException before any
     * matching; the empty string returns true.
     */
    public static boolean isDigits(String inString) {
        final String checked = inString;
        synchronized (checked) {
            return integerPattern.matcher(checked).matches();
        }
    }

    /**
     * Needs a dot followed by at least one digit: ".5" and "3.14" match, "5." and "5" do not.
     */
    public static boolean isDecimal(String inDecimal) {
        return decimalPattern.matcher(inDecimal).matches();
    }

    public static String spaces(int num) {
        if (num > 0) {
            // Builds num zeros and turns each into a space: num 3 gives "%03d", then "000", then
            // three spaces.
            String sampleNum = String.format("%0" + num + "d", 0);
            return sampleNum.replace("0", " ");
        } else {
            return "";
        }
    }

    public static int getVisualLength(String sequence) {
        int baseLength = sequence.length();
        // getBytes uses the platform default charset, and half the extra bytes are added to the
        // char count: in UTF-8 one CJK char is 3 bytes, extra 2, so length 2, while "é" is 2
        // bytes, extra 1, 1/2 is 0, so length stays 1.
        int byteLength = sequence.getBytes().length;
        int extraLength = byteLength - baseLength;
        if (isNonEmpty(extraLength)) {
            baseLength += extraLength / 2;
        }
        return baseLength;
    }

    public static String formatNumber(String format, int num) {
        DecimalFormat integerFormat = new DecimalFormat(format);
        return integerFormat.format(num);
    }

    public static String getTimestampSuffix(int digitsCount) {
        long stamp = System.currentTimeMillis();
        String stampStr = "" + stamp;
        int len = stampStr.length();
        // Keeps the last digitsCount digits of the millisecond clock, e.g. 4 on "1234567890123"
        // gives "0123"; a count above the string length makes startPos negative and substring
        // throws.
        int startPos = len - digitsCount;
        stampStr = stampStr.substring(startPos);
        return stampStr;
    }

    /**
     * @param prefix      - empty or containing EMPTY DIR SLASH!!
     * @param fileRef     - cached jpeg filename
     * @param cx          - context
     * @param jpegPayload - data to be saved
     * @return true when the file was written
     */
    public static boolean saveJpeg(String prefix, String fileRef, Context cx, byte[] jpegPayload) {
        String dirPrefix;
        String extendedName;
        // A byte array matches none of isNonEmpty's typed branches, so any non-null payload
        // passes, even a zero-length one; a fileRef of "" or "0" is rejected and false returned.
        boolean canProcess = isNonEmpty(fileRef) && isNonEmpty(jpegPayload);
        if (canProcess) {
            if (!isNonEmpty(prefix)) {
                dirPrefix = "";
            } else {
                Matcher trailingSlashMatcher = trailingSlashPattern.matcher(prefix);
                boolean couldFormat = trailingSlashMatcher.matches();
                if (couldFormat) {
                    for (int i = 0; i <= trailingSlashMatcher.groupCount(); i++) {
                    }

                    prefix = trailingSlashMatcher.group(1);
                }
                dirPrefix = prefix + "/";
            }
            Boolean result = false;
            try {
                extendedName = fileRef + ".jpeg";
                File cacheDir = cx.getCacheDir();
                String relDirStr = "/miva/" + dirPrefix;
                File dirRef = new File(cacheDir + relDirStr, "");
                // If mkdirs fails, the FileOutputStream below throws FileNotFoundException, an
                // IOException, and false is returned.
                if (!dirRef.exists()) {
                    dirRef.mkdirs();
                }
                File cachedFile = new File(cacheDir + relDirStr, extendedName);
                // Opening truncates any existing file of the same name, so a save replaces the
                // earlier payload.
                FileOutputStream outputStream = new FileOutputStream(cachedFile);
                try {
                    outputStream.write(jpegPayload);
                    outputStream.flush();
                } finally {
                    // Closing in finally releases the file even when write or flush throws; that
                    // IOException still reaches the catch below.
                    outputStream.close();
                }
                result = true;
            } catch (IOException e) {
                result = false;
            }
            return result;
        }
        return false;
    }

    /**
     * @param prefix  - empty or contains EMPTY DIR SLASH!!
     * @param fileRef - cached jpeg filename
     * @param cx      - context
     * @return - resulting jpeg binary data (or null)
     */
    public static byte[] loadJpeg(String prefix, String fileRef, Context cx) {
        byte[] bytes = null;
        // Only the name is checked; a null, empty or "0" fileRef returns null without touching
        // disk.
        boolean canProcess = isNonEmpty(fileRef);
        if (canProcess) {
            String dirPrefix;
            if (!isNonEmpty(prefix)) {
                dirPrefix = "";
            } else {
                Matcher trailingSlashMatcher = trailingSlashPattern.matcher(prefix);
                boolean couldFormat = trailingSlashMatcher.matches();
                if (couldFormat) {
                    for (int i = 0; i <= trailingSlashMatcher.groupCount(); i++) {
                    }

                    prefix = trailingSlashMatcher.group(1);
                }
                dirPrefix = prefix + "/";
            }
            try {
                String extendedName = fileRef + ".jpeg";
                File cacheDir = cx.getCacheDir();
                String relDirStr = "/miva/" + dirPrefix;
                File dirRef = new File(cacheDir + relDirStr, "");
                // A missing directory is created and null returned without looking for the file.
                if (!dirRef.exists()) {
                    dirRef.mkdirs();
                } else {
                    File cachedFile = new File(cacheDir + relDirStr, extendedName);
                    if (cachedFile.exists()) {
                        // An entry with the jpeg name that is a directory is skipped, leaving
                        // null; an empty file returns a zero-length array, not null.
                        if (cachedFile.isFile()) {
                            RandomAccessFile raf = new RandomAccessFile(cachedFile, "r");
                            try {
                                long longlength = raf.length();
                                int length = (int) longlength;
                                // The int cast wraps for files of 2^31 bytes or more, so comparing
                                // it with the long length catches those sizes.
                                if (length != longlength)
                                    throw new IOException("File size >= 2 GB");
                                bytes = new byte[length];
                                raf.readFully(bytes);
                            } finally {
                                raf.close();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("Utility", "loadJPEG error:" + e.toString());
            }
        }
        return bytes;
    }

    /**
     * Returns bare entry names, not paths, from the same prefixed miva folder used by saveJpeg and
     * loadJpeg; subdirectories are listed too, in the order File.list gives.
     */
    public static ArrayList<String> listCachedFiles(String prefix, Context cx) {
        String dirPrefix;
        if (!isNonEmpty(prefix)) {
            dirPrefix = "";
        } else {
            Matcher trailingSlashMatcher = trailingSlashPattern.matcher(prefix);
            boolean couldFormat = trailingSlashMatcher.matches();
            if (couldFormat) {
                for (int i = 0; i <= trailingSlashMatcher.groupCount(); i++) {
                }

                prefix = trailingSlashMatcher.group(1);
            }
            dirPrefix = prefix + "/";
        }
        try {
            File cacheDir = cx.getCacheDir();
            String relDirStr = "/miva/" + dirPrefix;
            File dirRef = new File(cacheDir + relDirStr, "");
            if (!dirRef.exists()) {
                return new ArrayList<String>();
            } else {
                // If the path exists but is not a directory, list() returns null and Arrays.asList
                // throws NullPointerException, which the catch turns into an empty list.
                return new ArrayList<String>(Arrays.asList(dirRef.list()));
            }
        } catch (Exception e) {
            return new ArrayList<String>();
        }
    }

    /**
     * Returns false if object is Long, Integer, String or Float and is 0
     *
     * @param objectUnderTest - object to check
     * @return false for null, numeric 0, empty or "0" strings and JSONArrays holding only nulls,
     * true for any other object
     */
    public static boolean isNonEmpty(Object objectUnderTest) {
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
        }
        return true;
    }

    private static boolean isNonZeroInt(Object objectUnderTest) {
        return (((Integer) objectUnderTest).intValue() == 0) ? false : true;
    }

    private static boolean isNonZeroFloat(Object objectUnderTest) {
        return (((Float) objectUnderTest).floatValue() == (float) 0) ? false : true;
    }

    private static boolean isNonZeroLong(Object objectUnderTest) {
        return (((Long) objectUnderTest).longValue() == 0L) ? false : true;
    }

    private static boolean isNonEmptyString(Object objectUnderTest) {
        return ((String) objectUnderTest).isEmpty() ? false : isNotNumericString(objectUnderTest);
    }

    private static boolean hasNonNullElements(Object object) {
        boolean result = true;
        JSONArray arr = (JSONArray) object;
        for (int i = 0; i < arr.length(); i++) {
            result = arr.isNull(i) ? result : false;
        }

        return !result;
    }

    private static boolean isNonZeroLongString(Object stringObj) {
        return (Long.valueOf(((String) stringObj)).longValue() == 0L) ? false : true;
    }

    /**
     * Despite the name, digit strings can return true: "12" and "7" give true, "abc" gives true,
     * and only "0" gives false.
     */
    private static boolean isNotNumericString(Object stringObj) {
        return !isDigits((String) stringObj) ? true : isLongStringOrNumeric(stringObj);
    }

    private static boolean isLongStringOrNumeric(Object stringObj) {
        return (((String) stringObj).length() > 1) ? true : isNonZeroLongString(stringObj);
    }

    @TargetApi(13)
    public static int getContentHeight(Context context) {
        Rect rect = new Rect();
        Display display = ((WindowManager) context.getSystemService(Context
                .WINDOW_SERVICE)).getDefaultDisplay();
        display.getRectSize(rect);
        // Display height minus the status bar height, which getStatusBarHeight reports as 0 when a
        // navigation bar is detected.
        return rect.bottom - rect.top - getStatusBarHeight(context);
    }

    private static boolean hasNavigationBar(Context context) {
        boolean hasSoftwareKeys = true;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context
                .WINDOW_SERVICE);
        Display d = windowManager.getDefaultDisplay();

        // getRawHeight is not public API, so it is reached by reflection
        int realHeight = 0;
        // If lookup or invoke fails, realHeight stays 0, the difference below is negative or zero,
        // and the method reports no navigation bar.
        try {
            Method mGetRawHeight = Display.class.getMethod("getRawHeight");
            realHeight = (Integer) mGetRawHeight.invoke(d);
        } catch (Exception exception) {
        }

        // A navigation bar is assumed when the raw height exceeds the usable height, e.g. raw 1920
        // against 1794 gives true.
        if (realHeight - d.getHeight() > 0) {
            hasSoftwareKeys = true;
        } else {
            hasSoftwareKeys = false;
        }
        return hasSoftwareKeys;
    }

    public static int getStatusBarHeight(Context context) {
        // The status bar height is only counted when no navigation bar is detected; otherwise, or
        // when the dimen is not found, 0 is returned.
        if (!hasNavigationBar(context)) {
            Resources resources = context.getResources();
            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                return resources.getDimensionPixelSize(resourceId);
            }
        }
        return 0;
    }

    @TargetApi(13)
    public static int getScreenWidth(Context context) {
        Rect rect = new Rect();
        Display display = ((WindowManager) context.getSystemService(Context
                .WINDOW_SERVICE)).getDefaultDisplay();
        display.getRectSize(rect);
        return rect.right - rect.left;
    }

    public static float getScreenWidthInEm(Context context, float baseSize) {
        // Width in pixels over baseSize over 16: 1080 px with baseSize 1.5 gives 720 / 16 = 45;
        // float division, so baseSize 0 gives Infinity rather than an exception.
        return getScreenWidth(context) / baseSize / 16f;

    }

    public static float getResourceFloat(Context context, int id) {
        TypedValue typedValue = new TypedValue();
        Resources res = context.getResources();
        // resolveRefs true follows resource references to the final value; getFloat reads the
        // value's data bits as a float, so it suits float resources.
        res.getValue(id, typedValue, true);
        return typedValue.getFloat();
    }

    public static LinearLayout.LayoutParams applyLinearLayoutParams(View view, int width, int
            height, int ml, int mt, int mr, int mb) {
        LinearLayout.LayoutParams lp = null;
        if (view != null) {
            // Existing params of another layout type make this cast throw ClassCastException; a
            // view without params gets new ones attached, and either object is changed in place
            // and returned.
            lp = (LinearLayout.LayoutParams) view.getLayoutParams();
            if (lp == null) {
                lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                view.setLayoutParams(lp);
            }
            lp.width = width;
            lp.height = height;
            lp.setMargins(ml, mt, mr, mb);
        }
        return lp;
    }

    public static FrameLayout.LayoutParams applyFrameLayoutParams(View view, int width, int
            height, int ml, int mt, int mr, int mb) {
        FrameLayout.LayoutParams lp = null;
        if (view != null) {
            lp = (FrameLayout.LayoutParams) view.getLayoutParams();
            if (lp == null) {
                lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                view.setLayoutParams(lp);
            }
            lp.width = width;
            lp.height = height;
            lp.setMargins(ml, mt, mr, mb);
        }
        return lp;
    }

    public static RelativeLayout.LayoutParams applyRelativeLayoutParams(View view, int width, int
            height, int ml, int mt, int mr, int mb) {
        RelativeLayout.LayoutParams lp = null;
        if (view != null) {
            lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
            if (lp == null) {
                lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                view.setLayoutParams(lp);
            }
            lp.width = width;
            lp.height = height;
            lp.setMargins(ml, mt, mr, mb);
        }
        return lp;
    }

    public static Object applyLayoutParams(View view, int width, int height, int ml, int mt, int
            mr, int mb) {
        ViewGroup.LayoutParams lp = null;
        if (view != null) {
            lp = view.getLayoutParams();
            // Picks the helper by the runtime type of the current params; a null view, missing
            // params or any other params type returns null and changes nothing.
            if (lp instanceof RelativeLayout.LayoutParams) {
                return applyRelativeLayoutParams(view, width, height, ml, mt, mr, mb);
            } else if (lp instanceof LinearLayout.LayoutParams) {
                return applyLinearLayoutParams(view, width, height, ml, mt, mr, mb);
            } else if (lp instanceof FrameLayout.LayoutParams) {
                return applyFrameLayoutParams(view, width, height, ml, mt, mr, mb);
            }
        }
        return null;
    }

    public static void removeCallbacks(Handler handler, Runnable runnable) {
        // Handler has no typed branch in isNonEmpty, so this is only a null check.
        if (isNonEmpty(handler)) {
            handler.removeCallbacks(runnable);
        }
    }

    public static void postRunnable(Handler handler, Runnable runnable) {
        if (isNonEmpty(handler) && isNonEmpty(runnable)) {
            // Removing first leaves a single pending post of this runnable instead of stacking
            // copies on repeated calls.
            handler.removeCallbacks(runnable);
            handler.post(runnable);
        }
    }

    public static void postRunnableDelayed(Handler handler, Runnable runnable, long delay) {
        if (isNonEmpty(handler) && isNonEmpty(runnable)) {
            // Each call restarts the delay: posting with 500 ms and again 300 ms later runs the
            // runnable once, 800 ms after the first call.
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, delay);
        }
    }

    public static void logMemoryUsage() {
        System.gc();
        System.gc();
        Runtime runtime = Runtime.getRuntime();
        Double nativeHeapSize = new Double(Debug.getNativeHeapSize());
        // Divides bytes by 1024 squared to get megabytes: 8388608 bytes gives 8.0.
        Double nativeHeapSizeMb = nativeHeapSize / (1024.0d * 1024.0d);
        Double nativeHeapFreeSize = new Double(Debug.getNativeHeapFreeSize());
        Double nativeHeapFreeSizeMb = nativeHeapFreeSize / (1024.0d * 1024.0d);
        Double nativeHeapAllocatedSize = new Double(Debug.getNativeHeapAllocatedSize());
        Double nativeHeapAllocatedSizeMb = nativeHeapAllocatedSize / (1024.0d * 1024.0d);
        long maxMemory = runtime.maxMemory();
        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
    }
}
