/*
 * Names the classes and methods on the current thread's stack. Each lookup indexes getStackTrace()
 * at frameOffset plus a depth, and each wrapper adds one to the depth it passes down, so depths
 * count relative to the calling code. formatTrace gathers class and method pairs and lays them out
 * with TableFormatter as a numbered two-column table.
 */
package com.ralvovo.dragon.util;

import java.util.ArrayList;
import java.util.List;

public class CallerTrace {

    private static final int frameOffset;

    static {
        // Position just past the first stack frame that belongs to this class,
        // used as the base when looking up callers.
        int i = 0;
        for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
            i++;
            if (frame.getClassName().equals(CallerTrace.class.getName())) {
                break;
            }
        }
        frameOffset = i;
    }

    private static String className(int depth) {
        return Thread.currentThread().getStackTrace()[frameOffset + depth].getClassName();
    }

    /**
     * Returns the text after the last dot, so "com.ralvovo.dragon.util.BoxLogger" gives "BoxLogger".
     * Once depth runs past the stack it returns "".
     */
    private static String simpleClassName(int depth) {
        String result = "";
        if (Thread.currentThread().getStackTrace().length > frameOffset + depth) {
            String fqn = Thread.currentThread().getStackTrace()[frameOffset + depth].getClassName();
            int lastDot = fqn.lastIndexOf(".");
            result = fqn.substring(lastDot + 1);
        }
        return result;
    }

    private static String methodName(int depth) {
        String result = "";
        // Returns "" once frameOffset + depth runs past the stack, as simpleClassName does.
        if (Thread.currentThread().getStackTrace().length > frameOffset + depth) {
            result = Thread.currentThread().getStackTrace()[frameOffset + depth].getMethodName();
        }
        return result;
    }

    public static String formatTrace(int depth) {
        return TableFormatter.format(true, 2, collectFrames(depth));
    }

    /**
     * Stops when simpleClassName returns "" past the end of the stack, or after depth frames when
     * ViewUtils.isNonEmpty(depth) holds. Each frame adds two elements, "class: X" and "method: y",
     * so depth 3 gives six elements, which format as three table rows.
     */
    private static String[] collectFrames(int depth) {
        List<String> list = new ArrayList<>();
        String[] array = new String[0];

        for (int index = 1; ViewUtils.isNonEmpty(callerSimpleName(index)); index++) {
            if (ViewUtils.isNonEmpty(depth)) {

                if (index > depth) {
                    break;
                }

                list.add("class: " + callerSimpleName(index));
                list.add("method: " + callerMethod(index));

            } else {
                list.add("class: " + callerSimpleName(index));
                list.add("method: " + callerMethod(index));
            }
        }

        return list.toArray(array);
    }

    private static String callerClass(int depth) {
        return className(depth + 1);

    }

    private static String callerSimpleName(int depth) {
        return simpleClassName(depth + 1);

    }

    public static String callerMethod(int depth) {
        return methodName(depth + 1);

    }

    /**
     * callerClass(2) reaches className(3), the same offset that currentMethodName reaches through
     * callerMethod(2).
     */
    public static String currentClassName() {
        return callerClass(2);
    }

    public static String currentMethodName() {
        return callerMethod(2);

    }
}
