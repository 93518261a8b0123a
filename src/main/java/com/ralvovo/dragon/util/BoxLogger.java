/*
 * Writes messages to the Android log framed in box-drawing characters, one log call per line.
 * logBlock either frames one message at once or, between "START" and "END" calls, collects rows in
 * logLines and writes them all on "END". appendWrapped turns text into rows of a boxWidth-wide
 * box, and flushLines sends the rows at the chosen priority, while printBox draws a smaller box
 * sized to a single message. getInstance keeps one logger per name, each with a started
 * HandlerThread and Handler that is posted the logger, whose run does nothing. Output stops once
 * refreshDebugFlag finds that the app given through setContext is not debuggable.
 */
package com.ralvovo.dragon.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class BoxLogger implements Runnable {

    private final static String lineSeparator = System.getProperty("line.separator");
    private static HashMap<String, BoxLogger> instances = new HashMap<>();
    private static HashMap<String, HandlerThread> threads = new HashMap<>();
    private static HashMap<String, Handler> timerHandlers = new HashMap<>();
    /**
     * Set through setContext; while it is null, refreshDebugFlag's lookup throws and is swallowed,
     * so loggers keep their enabled state.
     */
    private static Context appContext;
    private String tag;
    private ArrayList<String> pendingLines = new ArrayList<>();
    private int contentWidth;

    private boolean enabled = true;

    private static int boxWidth = 100; // number of characters making up the length of the box
    private static int indentWidth = 4; // number of spaces to indent a row from the frame's left
    private static int padWidth = 1; // number of spaces to pad text on either side (interior)
    /**
     * One lock for all instances: it guards the instance maps and every logger's logLines, so
     * building and flushing boxes is serialized across loggers.
     */
    private static final Object lock = new Object();

    /**
     * Rows of the box being built; while a block is open, index 0 holds the "START" marker, which
     * flushLines skips.
     */
    private ArrayList<String> logLines = new ArrayList<>();
    private int logLevel = Log.WARN;
    private boolean debuggable;

    /**
     * Its enabled flag is copied into each new logger and cleared by disableAll.
     */
    private static FlagHolder settings = new FlagHolder();

    public static void setContext(Context context) {
        appContext = context;
    }

    /**
     * Creates a logger once per name, under lock. The logLevel argument does not reach the
     * instance, so each one starts at Log.WARN. Setup exceptions are ignored, and the map's entry,
     * which may be null, is returned.
     */
    public static BoxLogger getInstance(String name, int logLevel) {
        try {
            synchronized (lock) {
                if (instances.get(name) == null) {
                    instances.put(name, new BoxLogger(name, logLevel));
                    instances.get(name).initTag(name, logLevel);
                    instances.get(name).setEnabled(settings.enabled);
                    Log.e(name, "LogBuilder with :" + settings.enabled);
                    threads.put(name, new HandlerThread(name));
                    threads.get(name).start();
                    timerHandlers.put(name, new Handler(threads.get(name).getLooper()));
                    timerHandlers.get(name).post(instances.get(name));
                }
            }
        } catch (Exception ignored) {
        }
        synchronized (lock) {
            return instances.get(name);
        }
    }

    private BoxLogger(String name, int logLevel) {
        setTag(name);
        // 100 - 2 - 2 = 96: the box width less the two frame characters and the padding on each
        // side.
        contentWidth = boxWidth - 2 - (padWidth * 2);
    }

    /**
     * Not padded to the box width: printBox pairs it with topLine and bottomLine, which are sized
     * to the same message, so all three lines are message length + 4 wide.
     */
    private String frameText(String message) {
        return "│" + spaces(padWidth) + message + spaces(padWidth) + "│";
    }

    /**
     * With an empty label, labelWidth is 2 and endings is floor(98 / 2) = 49, giving 1 + 49 + 49 +
     * 1 = 100 characters. A label such as "abc" gives labelWidth 7, endings 46 and a six-character
     * middle, "  abc ", because the label is right-aligned in an even width of 4; a null label is
     * shown as "N/A".
     */
    private String bottomBorder(String label) {
        if (label == null) {
            label = "N/A";
        } else if (label.isEmpty()) {
        }
        int labelWidth = 0;
        if (label.length() > 0) {
            labelWidth = label.length() + 4;
        } else {
            labelWidth = 2;
        }
        int endings = (int) Math.floor((boxWidth - labelWidth) / 2f);

        // Labels too long for the box still get one border character per side, so the line then
        // runs past the box width.
        if (endings < 0) {
            endings = 1;
        }
        try {
            // The %0nd format yields n zeros, which are swapped for the border character to build
            // a run of n. A format failure falls back to the bare corners.
            return ("└"
                    + String.format("%0" + (endings) + "d", 0).replace("0", "─")
                    + (label.length() > 0 ? String.format(" %" + ((int) Math.ceil(label.length() / 2f) * 2) + "s ", label) : "")
                    + String.format("%0" + (endings) + "d", 0).replace("0", "─")
                    + "┘");
        } catch (Exception e) {
            return ("└┘");
        }
    }

    private String topBorder(String label) {
        if (label == null) {
            label = "N/A";
        } else if (label.isEmpty()) {
        }
        int labelWidth = 0;
        if (label.length() > 0) {
            labelWidth = label.length() + 4;
        } else {
            labelWidth = 2;
        }
        int endings = (int) Math.floor((boxWidth - labelWidth) / 2f);

        if (endings < 0) {
            endings = 1;
        }
        try {
            return ("┌"
                    + String.format("%0" + (endings) + "d", 0).replace("0", "─")
                    + (label.length() > 0 ? String.format(" %" + ((int) Math.ceil(label.length() / 2f) * 2) + "s ", label) : "")
                    + (String.format("%0" + (endings) + "d", 0).replace("0", "─")) + "┐");
        } catch (Exception e) {
            return ("┌┐");
        }
    }

    @SuppressWarnings("unused")
    public String getTag() {
        return this.tag;
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    private void initTag(String name, int logLevel) {
        setTag(name);
    }

    /**
     * The title box always goes to the log at error level, while the stack trace is printed
     * through printStackTrace, outside the tag and not gated by enabled.
     */
    public void logException(Exception exception, String title) {
        printBox(title);
        exception.printStackTrace();
    }

    /**
     * Logs at debug priority but passes logLevel as the call depth, so with the default Log.WARN
     * (5) each box begins with up to five caller frames.
     */
    @SuppressWarnings("unused")
    public BoxLogger debug(String content) {
        logBlock(Log.DEBUG, logLevel, content);
        return this;
    }

    /**
     * When the text fits, a row totals 1 + 1 + indent + width + 1 + 1 characters, which is 100 for
     * indent 0 with width 96 and for indent 4 with width 92. Padding is width minus the visual
     * length ViewUtils reports; wider text gets no padding, since spaces returns empty for counts
     * below 1.
     */
    @SuppressLint("DefaultLocale")
    private String formatRow(int indent, int width, String message) {
        return "│" + spaces(padWidth) + spaces(indent) + message + spaces(width - ViewUtils.getVisualLength(message)) + spaces(padWidth) + "│";
    }

    private String middleBorder() {
        try {
            return ("├"
                    + String.format("%0" + (boxWidth - 2) + "d", 0).replace("0", "─")
                    + "┤");
        } catch (Exception e) {
            return ("├┤");
        }
    }

    /**
     * Always writes at error level, and the box is sized to the message rather than boxWidth, with
     * no wrapping.
     */
    public void printBox(String message) {
        if (enabled) {
            if (message == null) {
                message = "";
            }
            int length = message.length();
            Log.e(getTag(), topLine(length));
            Log.e(getTag(), frameText(message));
            Log.e(getTag(), bottomLine(length));
        }
    }

    @SuppressLint("DefaultLocale")
    private String spaces(int count) {
        if (count > 0) {
            return String.format("%0" + count + "d", 0).replace("0", " ");
        }
        return "";
    }

    private String bottomLine(int length) {
        length += 2;
        try {
            return ("└"
                    + String.format("%0" + length + "d", 0).replace("0", "─")
                    + "┘");
        } catch (Exception e) {
            return ("┗┛");
        }
    }

    /**
     * "START" opens a block, later calls add wrapped rows, "PAUSE" adds a divider, and "END"
     * closes the block and writes it. Any other call made with no block open frames and writes its
     * own box at once.
     */
    @SuppressWarnings("unused")
    public BoxLogger logBlock(int priority, int callDepth, String content) {
        // Runs on every call, so a non-debuggable app disables all loggers before anything is
        // written.
        refreshDebugFlag();
        if (enabled && content != null) {
            synchronized (BoxLogger.lock) {
                // The START call's priority is not kept; the priority passed with "END" sets the
                // level of the whole block.
                if (content.equals("START")) {
                    logLines.clear();
                    logLines.add("START");
                    logLines.add(topBorder(""));
                    if (callDepth > 0) {
                        String stacktrace = CallerTrace.formatTrace(callDepth);
                        appendWrapped(logLines, "", stacktrace);
                        logLines.add(middleBorder());
                    }
                    return this;
                }
                // "END" or "PAUSE" sent with no open block falls to the else branch and is boxed
                // as ordinary text.
                if (logLines.size() > 0 && logLines.get(0).equals("START")) {
                    if (content.equals("END")) {
                        logLines.add(bottomBorder(""));
                        // Index 1 skips the "START" marker so it never reaches the log.
                        flushLines(priority, 1);
                        logLines.clear();
                        return this;
                    }
                    if (content.equals("PAUSE")) {
                        logLines.add(middleBorder());
                        return this;
                    }
                    appendWrapped(logLines, "", content);
                    return this;
                } else {
                    // No block is open, so the buffer is reused for this one-shot box and cleared
                    // first.
                    logLines.clear();
                    logLines.add(topBorder(""));
                    if (callDepth > 0) {
                        String stacktrace = CallerTrace.formatTrace(callDepth);
                        appendWrapped(logLines, "", stacktrace);
                        logLines.add(middleBorder());
                    }
                    // Each line is wrapped on its own, so a long line wraps without pulling in its
                    // neighbours.
                    String[] messages = content.split(System.getProperty("line.separator"));
                    for (String message : messages) {
                        appendWrapped(logLines, "", message);
                    }
                    logLines.add(bottomBorder(""));
                    flushLines(priority, 0);
                    return this;
                }
            }
        }
        return this;
    }

    public void setTag(String name) {
        this.tag = name;
    }

    /**
     * A non-debuggable app triggers disableAll, which also makes loggers created later start
     * disabled. With no context set, the lookup throws, the exception is swallowed and nothing
     * changes.
     */
    private void refreshDebugFlag() {
        try {
            debuggable = (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            if (!debuggable) {
                disableAll();
            }
        } catch (Exception ignored) {
        }

    }

    private String topLine(int length) {
        length += 2;
        try {
            return ("┌"
                    + String.format("%0" + length + "d", 0).replace("0", "─")
                    + "┐");
        } catch (Exception e) {
            return ("┏┓");
        }
    }

    /**
     * Writes the buffered rows from startIndex onward with the Log method that matches the
     * priority; unknown priorities fall back to verbose.
     */
    private void flushLines(int priority, int startIndex) {
        refreshDebugFlag();
        if (enabled) {
            synchronized (BoxLogger.lock) {
                switch (priority) {
                    case Log.VERBOSE:
                        for (int i = startIndex; i < logLines.size(); i++) {
                            Log.v(getTag(), logLines.get(i));
                        }
                        break;
                    case Log.DEBUG:
                        for (int i = startIndex; i < logLines.size(); i++) {
                            Log.d(getTag(), logLines.get(i));
                        }
                        break;
                    case Log.INFO:
                        for (int i = startIndex; i < logLines.size(); i++) {
                            Log.i(getTag(), logLines.get(i));
                        }
                        break;
                    case Log.WARN:
                        for (int i = startIndex; i < logLines.size(); i++) {
                            Log.w(getTag(), logLines.get(i));
                        }
                        break;
                    case Log.ERROR:
                        for (int i = startIndex; i < logLines.size(); i++) {
                            Log.e(getTag(), logLines.get(i));
                        }
                        break;
                    case Log.ASSERT:
                        for (int i = startIndex; i < logLines.size(); i++) {
                            Log.wtf(getTag(), logLines.get(i));
                        }
                        break;
                    default:
                        for (int i = startIndex; i < logLines.size(); i++) {
                            Log.v(getTag(), logLines.get(i));
                        }
                        break;

                }
            }
        }
    }

    /**
     * Content fits on one row when contentWidth - title - content is at least 0, which allows up
     * to 96 characters with no title. Longer content gets a title row, then chunks of contentWidth
     * - indentWidth = 92 characters, indented by 4.
     */
    private void appendWrapped(ArrayList<String> output, String title, String content) {
        // Every caller here passes an empty title, so wherever a title row is added it is a blank
        // row.
        String titlePrefix = "";
        if (title != null && !title.isEmpty()) {
            titlePrefix = title + ": ";
        }
        String remainder = "";
        if (content != null) {
            remainder = content;
        }
        int maxFit = contentWidth
                - titlePrefix.length()
                - remainder.length();
        // Example: 150 characters with no title give maxFit = 96 - 150 = -54, so a blank title row
        // is followed by chunks of 92 and 58 characters, each indented by 4.
        if (maxFit < 0) {
            output.add(formatRow(0, contentWidth, titlePrefix));
            if (remainder.indexOf(lineSeparator) > -1) {
                List<String> groups = splitByDelimiter(remainder, lineSeparator);
                for (String group : groups) {
                    List<String> tokens = splitByWidth(group, contentWidth - indentWidth);
                    for (String token : tokens) {
                        output.add(formatRow(indentWidth, contentWidth - indentWidth, token));
                    }
                }
            } else {
                List<String> tokens = splitByWidth(remainder, contentWidth - indentWidth);
                for (String token : tokens) {
                    output.add(formatRow(indentWidth, contentWidth - indentWidth, token));
                }
            }
        } else {
            // Short but multi-line content puts each line on its own indented row without further
            // splitting.
            if (remainder.indexOf(lineSeparator) > -1) {
                output.add(formatRow(0, contentWidth, titlePrefix));
                List<String> groups = splitByDelimiter(remainder, lineSeparator);
                for (String group : groups) {
                    output.add(formatRow(indentWidth, contentWidth - indentWidth, group));
                }
            } else {
                output.add(formatRow(0, contentWidth, titlePrefix + remainder));
            }
        }
    }

    /**
     * Cuts target into ceil(length / width) pieces of width characters, the last one shorter; an
     * empty string yields no pieces, and width must be positive. Example: length 150 at width 92
     * gives [0, 92) and [92, 150).
     */
    private List<String> splitByWidth(String target, int width) {
        final List<String> list = new ArrayList();
        int i = 0;
        while (i < Math.ceil((float) target.length() / width)) {
            if (((i + 1) * width) < target.length()) {
                list.add((target.substring((i * width), ((i + 1) * width))));
            } else {
                list.add((target.substring((i * width))));
            }
            i += 1;
        }
        return list;
    }

    /**
     * Splits on a literal delimiter and keeps empty pieces: with delimiter "|", "a|b|" gives "a",
     * "b", "" and "|x" gives "", "x". The offset moves past each delimiter found, and the loop
     * ends when none is left.
     */
    private List<String> splitByDelimiter(String target, String delimiter) {
        final List<String> list = new ArrayList();
        int offset = 0;
        while (offset != -1) {
            if (offset != target.length()) {
                if (target.indexOf(delimiter, offset) > -1) {
                    list.add(target.substring(offset, target.indexOf(delimiter, offset)));
                } else {
                    list.add(target.substring(offset));
                }
            } else {
                list.add("");
            }
            offset = target.indexOf(delimiter, offset);
            if (offset != -1) {
                offset += delimiter.length();
            }
        }
        return list;
    }

    /**
     * logLevel is read only by debug, as its call depth, so this changes how many caller frames
     * debug boxes show.
     */
    @SuppressWarnings("unused")
    public BoxLogger setLogLevel(int priority) {
        this.logLevel = priority;
        return this;
    }

    /** The watch app's names: setLevel = setLogLevel, info and warn = debug, error = logException. */
    public BoxLogger setLevel(int priority) {
        return setLogLevel(priority);
    }

    public BoxLogger info(String content) {
        return debug(content);
    }

    public BoxLogger warn(String content) {
        return debug(content);
    }

    public void error(Exception exception, String title) {
        logException(exception, title);
    }

    public BoxLogger setEnabled(boolean enabled) {
        if (!enabled) {
            synchronized (pendingLines) {
                pendingLines.clear();
            }
        }
        this.enabled = enabled;
        return this;
    }

    /**
     * Disables every existing logger and clears the shared flag so new ones start disabled; the
     * keys are copied to an array before the loop. Returns the map's logger for this tag, or null
     * if an exception occurred.
     */
    @SuppressWarnings("unused")
    public BoxLogger disableAll() {
        try {
            settings.enabled = false;
            String[] instanceNames = new String[0];
            synchronized (BoxLogger.lock) {
                instanceNames = instances.keySet().toArray(instanceNames);

                for (String name : instanceNames) {
                    BoxLogger serverLogger = instances.get(name);
                    if (serverLogger != null) {
                        serverLogger.setEnabled(false);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return BoxLogger.instances.get(getTag());

    }


    @Override
    public void run() {
        // nothing to do
    }

}
