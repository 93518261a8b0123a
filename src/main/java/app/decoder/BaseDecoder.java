/*
 * Base for per-stream decoders: packets handed to decodeInThread are queued in decodeWatchingList,
 * a task posted on a private Looper thread's handler hands the shared DecodeLoop to a one-thread
 * executor, and that loop polls packets, asks the subclass canDecode, stamps the owner's
 * per-session time and passes packets to the listener. The fields state, scheduled, handler and
 * the packet queue are shared by the caller's thread, the handler thread and the executor thread,
 * and lock guards most of their checks. reset(false) must run before any of this works, because it
 * builds the handler thread, the queues and the executor; both constructors call it through init.
 */
package app.decoder;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralvovo.dragon.sorted.SortedConcurrentMap;
import com.ralvovo.dragon.sorted.SortedList;
import com.ralvovo.dragon.util.BoxLogger;
import com.ralvovo.dragon.util.CallerTrace;
import com.ralvovo.dragon.util.ValueChecks;
import com.ralvovo.dragon.util.ViewUtils;
import com.ralvovo.natives.avcodec.AVCodecWrapper;
import com.ralvovo.utils.DeviceResourceMaps;

import app.control.AppSession;
import app.control.MessageSender;
import app.control.EventManager;
import app.filemedia.AckReceiver;
import app.filemedia.AudioConnectionManager;
import app.proto.command.CodecTypes;
import app.proto.packet.PacketHeader;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * HBR Decoder Base Class
 */
public abstract class BaseDecoder {
    /**
     * Shared by all instances and used only for exception logging; the log* methods write under
     * the per-instance tag instead.
     */
    private static BoxLogger LOG = BoxLogger.getInstance("C4miHBRDecoder.", 3);

    private String                        uid;

    protected Handler                     handler;

    private int                           bridgeId;

    /**
     * Backing queue of the executor, bounded at 300 pending runnables; reset and stopDecoder null
     * it, and each reset(false) gives the new executor a fresh one.
     */
    protected BlockingQueue<Runnable>     workQueue = new LinkedBlockingQueue<>(300);

    /**
     * Packets waiting for DecodeLoop, in arrival order and unbounded; reset nulls it under lock
     * and then recreates it, and ensureDecodeQueue recreates it on the handler thread if it is
     * missing.
     */
    private LinkedBlockingQueue<PacketHeader> decodeWatchingList = new LinkedBlockingQueue<>();

    private DecodeExecutor                threadPool;

    /**
     * True from the moment scheduleDrain posts the drain task until DecodeLoop finds nothing to
     * do, or until postDumpTask, reset or stopDecoder clear it; while it is true, further
     * scheduleDrain calls post nothing.
     */
    private boolean                       scheduled;


    private CodecPolicy                   options;

    protected int                         width = 640;

    protected int                         height = 480;

    private int                           bps;

    protected long                        startTime;

    /**
     * Set by reset from the options' "pb" policy; when true, decoding waits until more than 20
     * packets are queued, and DecodeLoop does not turn on dropFrames.
     */
    private boolean                       playbackBuffering = false;

    /**
     * Timestamp of the first packet after a reset; reset sets it to 0, and decodeInThread takes
     * its emptiness check as the sign that the next packet is the first one.
     */
    private long                          startingTimeStamp;

    private long                          startingSystemTime;

    private long                          aheadPlaybackMillis;

    private long                          lastTimeStamp;

    /**
     * Set to true by DecodeLoop when more than 20 packets remain queued without playback
     * buffering; nothing in this class reads it or sets it back to false.
     */
    protected boolean                     dropFrames;

    /**
     * Filled from EventManager's sessionCount at construction and on each reset(false); reset
     * zeroes it first.
     */
    private int                           totalTime;

    private boolean                       debugInfo;

    private int                           lastSequence;

    private PacketListener                listener;

    protected boolean                     initialized;

    private boolean                       stopped = false;

    /**
     * The current Looper thread; a thread whose run finds this field pointing elsewhere exits
     * without creating a handler.
     */
    private Thread                        thread;

    // 0: 대기, 1: 디코딩 중, 2: 중지
    private int                           state = 0;

    public String                         tag;

    /**
     * Per-packet bookkeeping maps for subclasses; reset(false) replaces all five with fresh empty
     * instances, so references held from before a reset stop seeing new entries.
     */
    protected SortedConcurrentMap<Integer, String>  decodedPacketInfo = new SortedConcurrentMap<>();

    protected SortedConcurrentMap<Integer, String>  incomingPacketInfo = new SortedConcurrentMap<>();

    protected SortedConcurrentMap<Integer, String>  outgoingPacketInfo = new SortedConcurrentMap<>();

    protected SortedConcurrentMap<Integer, long[]> runningPacketInfo = new SortedConcurrentMap<>();

    protected SortedList<String>          exceptPacketInfo = new SortedList<>();

    /**
     * Guards handler and thread swaps, additions to and polls from decodeWatchingList, and the
     * state and scheduled checks in scheduleDrain and DecodeLoop.
     */
    private final    Object                      lock = new Object();

    /**
     * One Runnable reused for every submission; with a single executor thread only one run is
     * active at a time, so its currentPacket is the packet being processed.
     */
    private final DecodeLoop                       decodeLoop = new DecodeLoop();

    /**
     * Receives recordTimestamp for each packet that passes canDecode.
     */
    private final AckReceiver owner;

    private int                           rejectedCount = 0;

    private AudioConnectionManager        settings;

    /**
     * settings must be assigned before init, because init reads the sample rate for bridgeId from
     * it; totalTime is read here and read again by reset.
     */
    public BaseDecoder(String uid, AckReceiver owner, int bridgeId) {
        int sharedValue = DeviceResourceMaps.sharedValue;

        this.settings = MessageSender.getInstance().getTalkManager();

        this.totalTime = EventManager.getInstance().sessionCount;

        this.owner = owner;

        init(uid, bridgeId, null);
    }

    public BaseDecoder(String uid, AckReceiver owner, int bridgeId, CodecPolicy options) {
        int sharedValue = DeviceResourceMaps.sharedValue;

        this.settings = MessageSender.getInstance().getTalkManager();

        this.totalTime = EventManager.getInstance().sessionCount;

        this.owner = owner;

        init(uid, bridgeId, options);
    }

    /**
     * tag is fixed here from the first uid; later setUid calls, such as the one in decodeInThread,
     * change uid and with it the log level chosen by logDebug, but not the tag.
     */
    private void init(String uid, int bridgeId, CodecPolicy options) {
        tag = "C4miHBRDecoder." + uid;
        this.bridgeId = bridgeId;
        this.options = options;

        bps = settings.getSampleRate(String.valueOf(bridgeId));

        setUid(uid);

        reset(false);
    }

    /**
     * The handler is created on the new thread, so it exists only some time after start returns;
     * until then scheduleDrain posts nothing.
     */
    private void startHandlerThread() {

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();

                synchronized (lock) {
                    // If reset or stopHandler replaced or cleared thread before this run got the
                    // lock, this thread ends here instead of installing a handler.
                    if (thread != Thread.currentThread()) {
                        return;
                    }

                    if (!ValueChecks.isNonEmptyValue(handler)) {
                        handler = new Handler();
                    }
                }

                Looper.loop();
            }
        });

        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    /**
     * Quitting the Looper ends Looper.loop in the handler thread; interrupting and nulling under
     * lock means a thread that has not yet taken the lock will find itself stale and exit.
     */
    private void stopHandler() {
        synchronized (lock) {
            try {
                if (ValueChecks.isNonEmptyValue(handler)) {
                    handler.getLooper().quit();
                    handler.getLooper().getThread().interrupt();
                    handler = null;
                }
                if (ValueChecks.isNonEmptyValue(thread)) {
                    thread.interrupt();
                    thread = null;
                }
            } catch (Exception e) {
                // Any failure while stopping still leaves both references null, so the next
                // startHandlerThread starts from nothing.
                handler = null;
                thread = null;
                LOG.logException(e, "stopHandler");
            }
        }
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    /**
     * On collection the executor is shut down first, then stopDecoder runs, which finds threadPool
     * already null and only stops the handler and resets the flags.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            logDebug("finalize");
            if (threadPool != null) {
                threadPool.shutdownNow();
                threadPool = null;
                workQueue = null;
            }

            this.stopDecoder();
        } finally {
            super.finalize();
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * Leaves the decoder idle until reset(false): the handler is gone and the executor is shut
     * down, waiting up to 3 seconds for a running DecodeLoop, whose state check now fails because
     * state is 0; stopped also makes any drain task with buffering skip its submission.
     */
    public void stopDecoder() {

        try {
            logDebug("stopDecoder("+this.toString()+")");

            stopHandler();

            stopped = true;
            scheduled = false;
            state = 0;

            if (threadPool != null) {
                threadPool.shutdownNow();
                threadPool.awaitTermination(3L, TimeUnit.SECONDS);
                threadPool = null;
                workQueue = null;
            }
        } catch (Exception e) {
            LOG.logException(e, "stopDecoder");
        }
    }

    /***
     * 설명 : BAseDecoder 클래스의 멤버변수 값들을 출력하는 함수이다.
     * 파라미터 : String call
     * 사용법 : 멤버변수들의 값들을 logging하고 싶을때 call함수에 값을 넣어서 호출한다.
     */
    private void dumpState(String call) {
        // Object-valued fields are printed as their hashCode, or 0 when missing, so instances can
        // be told apart between the before and after dumps of reset.
        StringBuilder sb = new StringBuilder();
        sb.append(tag).append(" ");
        sb.append("reset");
        sb.append(" ").append(call).append(" -----").append("\n");
        sb.append("totalTime").append("                    :").append(totalTime).append("\n");
        sb.append("bps").append("                          :").append(bps).append("\n");
        sb.append("isInit").append("                       :").append(initialized).append("\n");
        sb.append("startTime").append("                    :").append("endTime").append("                      :").append(startTime).append("\n");
        sb.append("mAheadPlaybackTimeMillis").append("     :").append(aheadPlaybackMillis).append("\n");
        sb.append("isPlaybackBuffering").append("          :").append(playbackBuffering).append("\n");
        sb.append("rejectedExecutionCounts").append("      :").append(rejectedCount).append("\n");
        sb.append("startingTimeStamp").append("            :").append(startingTimeStamp).append("\n");
        sb.append("lastSequence").append("                 :").append(lastSequence).append("\n");
        sb.append("startingSystemTime").append("           :").append(startingSystemTime).append("\n");
        sb.append("lastTimeStamp").append("                :").append(lastTimeStamp).append("\n");
        sb.append("isDebugInfo").append("                  :").append(debugInfo).append("\n");
        sb.append("isStop").append("                       :").append(stopped).append("\n");
        sb.append("handler").append("                      :").append(ValueChecks.isNonEmptyValue(handler) ? handler.hashCode() : 0).append("\n");
        sb.append("queue").append("                        :").append(ValueChecks.isNonEmptyValue(workQueue) ? workQueue.hashCode() : 0).append("\n");
        sb.append("threadPool").append("                   :").append(ValueChecks.isNonEmptyValue(threadPool) ? threadPool.hashCode() : 0).append("\n");
        sb.append("decodeListSequence").append("           :").append(ValueChecks.isNonEmptyValue(decodeWatchingList) ? decodeWatchingList.hashCode() : 0).append("\n");
        sb.append("totalDecodePacketInfo").append("        :").append(ValueChecks.isNonEmptyValue(decodedPacketInfo) ? decodedPacketInfo.hashCode() : 0).append("\n");
        sb.append("totalExceptPacketInfo").append("        :").append(ValueChecks.isNonEmptyValue(exceptPacketInfo) ? exceptPacketInfo.hashCode() : 0).append("\n");
        sb.append("totalIncomingPacketInfo").append("      :").append(ValueChecks.isNonEmptyValue(incomingPacketInfo) ? incomingPacketInfo.hashCode() : 0).append("\n");
        sb.append("totalOutgoingPacketInfo").append("      :").append(ValueChecks.isNonEmptyValue(outgoingPacketInfo) ? outgoingPacketInfo.hashCode() : 0).append("\n");
        sb.append("totalRunningPacketInfo").append("       :").append(ValueChecks.isNonEmptyValue(runningPacketInfo) ? runningPacketInfo.hashCode() : 0).append("\n");
        logDebug(sb.toString());
    }

    /**
     * @param debugInfo the debugInfo to set
     */
    public void setDebugInfo(boolean debugInfo) {
        this.debugInfo = debugInfo;
    }

    /**
     * Both level checks map the current uid back to a codec id; logDebug uses debug level for ack
     * types, warning level for terminal types and verbose level otherwise.
     */
    public boolean isDebugEnabled() {
        return PacketHeader.isAckType(CodecTypes.codecIdFromName(getUid()));
    }
    public boolean isWarnEnabled() {
        return PacketHeader.isTerminalType(CodecTypes.codecIdFromName(getUid()));
    }

    public void logDebug(String message) {
        // All output from these log methods is suppressed while AppSession reports a connected
        // device.
        if (AppSession.isDeviceConnected()) return;

        if (isDebugEnabled()) {
            Log.d(tag, message);
        } else if (isWarnEnabled()) {
            Log.w(tag, message);
        } else {
            Log.v(tag, "["+ CallerTrace.currentMethodName()+"] "+message);
        }
    }

    public void logInfo(String message) {
        if (!AppSession.isDeviceConnected())
            Log.i(tag, "["+ CallerTrace.currentMethodName()+"] "+message);
    }

    public void logError(String message) {
        if (!AppSession.isDeviceConnected())
            Log.e(tag, "["+ CallerTrace.currentMethodName()+"] "+message);
    }

    public int getTotalTime() {
        return totalTime;
    }

    public int getBridgeId() {
        return bridgeId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * With force true this only tears down: the handler thread, the executor, the work queue and
     * the packet queue are gone afterwards, and the decoder stays idle until a later reset(false).
     * With false everything is rebuilt in order: handler thread, session count, sample rate,
     * queues, a one-thread executor on the new work queue, fresh bookkeeping maps, then the
     * buffering policy.
     */
    public void reset(boolean force) {
        dumpState("before");

        this.initialized = false;

        this.startTime = 0;

        this.aheadPlaybackMillis = 0;

        this.playbackBuffering = false;

        this.rejectedCount = 0;

        this.startingTimeStamp = 0;

        this.lastSequence = 0;

        this.startingSystemTime = 0;

        this.lastTimeStamp = 0;

        this.debugInfo = false;

        this.stopped = false;

        this.scheduled = false;

        // The old executor keeps its own reference to the previous queue; nulling here only
        // detaches this field.
        this.workQueue = null;

        // Nulled under lock so that a DecodeLoop or putDecodeWatchingList step in progress
        // finishes on the old queue; DecodeLoop then stops on the null.
        synchronized (lock) {
            this.decodeWatchingList = null;
        }

        this.totalTime = 0;

        this.bps = 0;

        this.state = 0;

        stopHandler();

        // An executor already shut down, as after stopDecoder, is left alone; a live one is shut
        // down and any queued DecodeLoop run is dropped.
        if (ValueChecks.isNonEmptyValue(threadPool) && !threadPool.isShutdown()) {
            threadPool.shutdownNow();
            threadPool = null;
        }

        if (force) return;

        startHandlerThread();

        this.totalTime = EventManager.getInstance().sessionCount;

        this.bps = settings.getSampleRate(String.valueOf(bridgeId));

        this.workQueue = new LinkedBlockingQueue<>(300);

        // The clear branch covers a queue that ensureDecodeQueue recreated in the meantime.
        if (decodeWatchingList != null) {
            decodeWatchingList.clear();
        } else {
            decodeWatchingList = new LinkedBlockingQueue<>();
        }

        threadPool = new DecodeExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, workQueue, this);

        decodedPacketInfo = new SortedConcurrentMap<>();
        exceptPacketInfo = new SortedList<>();
        incomingPacketInfo = new SortedConcurrentMap<>();
        outgoingPacketInfo = new SortedConcurrentMap<>();
        runningPacketInfo = new SortedConcurrentMap<>();


        // Without options, playbackBuffering stays false and every packet is drained at once.
        if (ValueChecks.isNonEmptyValue(options)) {

            options.getDecQueueSize();

            playbackBuffering = options.isPolicyEnabled("pb");
            aheadPlaybackMillis = 0;
        }

        dumpState("after");
    }

    private void ensureDecodeQueue() {
        if (!ValueChecks.isNonEmptyValue(decodeWatchingList)) {
            decodeWatchingList = new LinkedBlockingQueue<>();
        }
    }

    /**
     * onTimestamp fires when the packet is queued, not when it is decoded, and only for terminal
     * packets; with a null queue the packet is dropped without a log entry.
     */
    private void putDecodeWatchingList(PacketHeader packet) {
        try {
            if (decodeWatchingList != null) {

                synchronized(lock) {
                    decodeWatchingList.add(packet);
                }

                if (packet.isTerminal() && listener != null) {
                    listener.onTimestamp(packet.getTimeStamp());
                }
            }
        } catch (Exception e) {
            LOG.logException(e, "putDecodeWatchingList");
        }
    }

    /**
     * Setting state to 2 stops DecodeLoop at its next check; removing the pending drain task and
     * clearing scheduled lets a later scheduleDrain restart it, which sets state back to 1.
     */
    private void postDumpTask() {
        state = 2;
        if (handler != null) {
            scheduled = false;
            ViewUtils.removeCallbacks(handler, dumpWatchingTask);
        }
    }

    /**
     * A null queue does not block posting, because the task then recreates it through
     * ensureDecodeQueue. Example: handler present, scheduled false, 3 packets queued gives
     * scheduled true, state 1 and one posted task; a second call before DecodeLoop empties the
     * queue posts nothing.
     */
    private void scheduleDrain() {
        synchronized (lock) {
            if (!scheduled && handler != null) {
                if (decodeWatchingList != null && decodeWatchingList.isEmpty()) {
                    return;
                }

                scheduled = true;
                state = 1;
                ViewUtils.postRunnable(handler, dumpWatchingTask);
            }
        }
    }

    /**
     * This is also the only way out of state 2 while playback buffering is on, because
     * decodeInThread then schedules only in states 0 and 1.
     */
    public void startDecoding() {
        scheduleDrain();
    }

    public void setOnDecoderListener(PacketListener listener, boolean flag) {
        Log.i(tag, "setOnDecoderListener:" + listener);
        this.listener = listener;
    }

    /**
     * Runs a real decode of the payload to learn the stream size; returns null when either
     * dimension is empty or when the packet or its payload is missing, logging which of the two
     * was missing.
     */
    protected Point calculateH264(AVCodecWrapper wrapper, PacketHeader packet) {
        if (ValueChecks.isNonEmptyValue(packet) && ValueChecks.isNonEmptyValue(packet.getPayload())) {
            wrapper.decodeH264(packet.getPayload(), 0, packet.getPayloadLength(), new int[0]);
            if (ValueChecks.isNonEmptyValue(wrapper.getDecH264Width())
                    && ValueChecks.isNonEmptyValue(wrapper.getDecH264Height())) {
                return new Point(wrapper.getDecH264Width(), wrapper.getDecH264Height());
            }
            return null;
        }

        logDebug("calculateH264:" + packet
                + (ValueChecks.isNonEmptyValue(packet)
                ? " payload length:" + (ValueChecks.isNonEmptyValue(packet.getPayload()) ? String.valueOf(packet.getPayload().length) : " payload null")
                : " packet null"));
        return null;
    }

    /**
     * A null packet, or any failure along the way, only increments rejectedCount and is logged.
     */
    public void decodeInThread(PacketHeader packet) {
        try {
            if (packet == null) {
                throw new Exception();
            }

            packet.setDecoder(this);

            // 첫 패킷에서 시작 시점을 기록함
            if (!ValueChecks.isNonEmptyValue(startingTimeStamp)) {
                // Because reset sets startingTimeStamp to 0, the next packet counts as the first
                // one again; packets queued before it are discarded, and the uid switches to the
                // codec name of this packet's type.
                startingTimeStamp = packet.getTimeStamp();
                startingSystemTime = System.currentTimeMillis();

                if (ValueChecks.isNonEmptyValue(decodeWatchingList)) {
                    decodeWatchingList.clear();
                }

                setUid(CodecTypes.codecNameFromId(packet.getPacketType()));
            }

            // Buffering example: in state 0 packets 1 to 20 only queue, and the 21st makes the
            // size 21 > 20 and starts draining; in state 1 a packet arriving after DecodeLoop
            // emptied the queue and cleared scheduled restarts it. In state 2 nothing here
            // restarts it.
            if (playbackBuffering) {
                putDecodeWatchingList(packet);

                if (state == 0 && decodeWatchingList.size() > 20) {
                    scheduleDrain();
                } else if (state == 1 && !scheduled) {
                    scheduleDrain();
                }
            } else {
                putDecodeWatchingList(packet);
                scheduleDrain();
            }
        } catch (Exception e) {
            rejectedCount++;
            LOG.logException(e, "decodeInThread");
        }
    }

    /**
     * Runs on the handler thread and only hands DecodeLoop to the executor; with buffering it also
     * requires state 1 and a decoder that is not stopped. The executor rejects the run once it is
     * shut down or when 300 runs are already waiting, and that rejection ends up in the catch.
     */
    private final Runnable dumpWatchingTask = new Runnable() {

        @Override
        public void run() {
            ensureDecodeQueue();

            try {
                if (ValueChecks.isNonEmptyValue(decodeWatchingList)) {

                    synchronized(lock){
                        if (playbackBuffering) {
                            if (state == 1 && !stopped && !decodeWatchingList.isEmpty()) {
                                threadPool.execute(decodeLoop);
                            }
                        } else {
                            if (!decodeWatchingList.isEmpty()) {
                                threadPool.execute(decodeLoop);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LOG.logException(e, "dumpWatchingList");
            }
        }
    };

    public void stopDecodeLoop() {
        postDumpTask();
    }

    public abstract boolean isKeyFrame(PacketHeader packet);

    public abstract int getProfile();

    public abstract boolean isReady();

    /**
     * Drains the queue until it is empty or state leaves 1; each packet is taken under lock and
     * processed outside it, so producers are not blocked during canDecode and the listener calls.
     */
    class DecodeLoop implements Runnable {
        private PacketHeader currentPacket;

        public PacketHeader getCurrentPacket() {
            return currentPacket;
        }

        @Override
        public void run() {
            while (true) {

                synchronized(lock) {

                    // Clearing scheduled on exit is what lets the next scheduleDrain post again; a
                    // packet added right after this check is picked up only by that next call.
                    if (state != 1 || decodeWatchingList == null || decodeWatchingList.isEmpty()) {
                        scheduled = false;
                        break;
                    }

                    currentPacket = decodeWatchingList.poll();

                    // Example without buffering: if 21 packets are still waiting after this poll,
                    // dropFrames is turned on.
                    if (!playbackBuffering && decodeWatchingList.size() > 20) {
                        logDebug("enable drop frames:" + decodeWatchingList.size());
                        dropFrames = true;
                    }
                }

                try {
                    // Packets refused by canDecode are skipped without any callback. For accepted
                    // ones, a packet that needs an ack goes only to onPacket; otherwise a terminal
                    // packet goes to onFrame.
                    if (canDecode(currentPacket)) {

                        owner.recordTimestamp(currentPacket.getSessionId());

                        if (listener != null) {
                            if (currentPacket.needsAck()) {
                                listener.onPacket(currentPacket);
                                continue;
                            }

                            if (currentPacket.isTerminal()) {
                                listener.onFrame(currentPacket);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure on one packet is printed and the loop moves on to the next.
                    e.printStackTrace();
                }
            }
        }
    }

    protected abstract boolean canDecode(PacketHeader packet);

    /**
     * Called on the executor thread around each DecodeLoop run; the queue argument is this
     * decoder's workQueue field as it stands at that moment.
     */
    protected abstract void onBeforeExecute(Thread thread, BlockingQueue<Runnable> runableQueue, Runnable decodeTask);

    protected abstract void onAfterExecute(BlockingQueue<Runnable> runableQueue, Runnable decodeTask, Throwable throwable);

    public abstract boolean decodeFrame(PacketHeader packet);

    public void onEvent(Object source) {
    }

    protected void onDecodeEvent(Object object, PacketHeader packet) {
    }

    protected void onPacketProcessed(PacketHeader packet, int size) {
    }

    /***
     * DecodeExecutor 클래스는 BaseDecoder 클래스의 threadPool 변수의 타입으로 decodeLoop를 실행하는 executor이다.
     */
    private class DecodeExecutor extends ThreadPoolExecutor {
        /**
         * One core thread, one maximum thread and zero keep-alive, so DecodeLoop runs never
         * overlap and further submissions wait in workQueue.
         */
        public DecodeExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, BaseDecoder decoder) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            onAfterExecute(workQueue, r, t);
        }

        @Override
        protected void beforeExecute(Thread thread, Runnable r) {
            super.beforeExecute(thread, r);
            onBeforeExecute(thread, workQueue, r);
        }
    }
}
