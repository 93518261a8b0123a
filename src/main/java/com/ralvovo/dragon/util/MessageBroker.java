/*
 * Routes event results between components through a ResultReceiver whose callbacks run on a
 * dedicated HandlerThread. getInstance lazily creates that thread and the shared broker.
 * Components register a ResultListener under a name, and senders pass an EventType plus a bundle
 * taken from a shared ObjectPool. onReceiveResult delivers to the listener named by the bundle's
 * "owner" string, or to every registered listener when no such owner is found. registerReceiver
 * depends on the receiver map that getInstance creates, so getInstance has to run first.
 */
package com.ralvovo.dragon.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcel;
import android.os.ResultReceiver;

import java.util.HashMap;
import java.util.Set;

public class MessageBroker extends ResultReceiver implements Runnable {

    private static BoxLogger logger = BoxLogger.getInstance("MessageBroker", 3);
    /**
     * Counts created worker threads and gives each a distinct name suffix.
     */
    private static int threadCount = 0;
    private static HandlerThread workerThread;
    private static Handler workerHandler;
    /**
     * Static and shared by all instances; every constructor call replaces it with a new pool
     * created with a size argument of 100.
     */
    private static ObjectPool<ParamBundle> messagePool;
    /**
     * Keyed by the name passed to registerReceiver; registering again under the same name replaces
     * the earlier listener.
     */
    private HashMap<String, ResultListener> receivers;
    private static volatile MessageBroker instance;

    public interface ResultListener {
        /**
         * Called with a result dispatched through the broker.
         *
         * @param resultCode The result code, the ordinal of an {@link EventType}.
         * @param resultData The data sent with the result.
         */
        void onResult(int resultCode, Bundle resultData);
    }

    public MessageBroker(Handler mHandler) {
        super(mHandler);
        messagePool = new ObjectPool<ParamBundle>(100, new ParamBundle.BundleFactory());
    }

    /**
     * Creation is double-checked under the class lock, and the field is volatile so other threads
     * see a fully set-up broker. broker.run() is also called directly before publishing. That way
     * the receiver map exists as soon as getInstance returns, although run is posted to the worker
     * thread as well.
     */
    public static MessageBroker getInstance() {

        if (!ViewUtils.isNonEmpty(instance)) {
            synchronized (MessageBroker.class) {
                if (!ViewUtils.isNonEmpty(instance)) {

                    workerThread = new HandlerThread("ThreadMessageBroker" + threadCount);
                    workerThread.start();
                    workerHandler = new Handler(workerThread.getLooper());
                    MessageBroker broker = new MessageBroker(workerHandler);
                    workerHandler.post(broker);
                    threadCount++;

                    broker.run();
                    instance = broker;
                }
            }
            logger.printBox("Start New MessageBroker Service");
        } else {
            logger.printBox("Continue MessageBroker Service");
        }
        return instance;
    }

    /**
     * Synchronized on the broker, the same lock onReceiveResult holds, so a registration cannot
     * interleave with a dispatch.
     */
    public synchronized void registerReceiver(String who, ResultListener resultListener) {

        receivers.put(who, resultListener);
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    public ParamBundle obtainMessage() {

        return messagePool.acquire();
    }

    /**
     * Runs on the worker thread whose Handler was given to the constructor. If resultData has an
     * "owner" string registered here, only that listener gets the result; otherwise every listener
     * gets it.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected synchronized void onReceiveResult(int resultCode, Bundle resultData) {

        logger.setLogLevel(0);
        logger.debug("START");
        logger.debug("<MessageBroker Received>");
        // EventType.fromOrdinal turns the code back into a name for the log; when it yields
        // nothing the raw number is logged instead.
        logger.debug("resultCode : " + (ViewUtils.isNonEmpty(EventType.fromOrdinal(resultCode)) ? EventType.fromOrdinal(resultCode).name() : resultCode + ""));
        logger.debug("resultData : " + resultData);
        logger.debug("END");

        String who = null;

        if (ViewUtils.isNonEmpty(resultData)) {

            who = resultData.getString("owner", null);
        }
        if (ViewUtils.isNonEmpty((Object) who) && ViewUtils.isNonEmpty(receivers.get(who))) {

            receivers.get(who).onResult(resultCode, resultData);
            logger.setLogLevel(0);
            logger.debug("START");
            logger.debug("<MessageBroker Transfer>");
            logger.debug("resultCode : " + (ViewUtils.isNonEmpty(EventType.fromOrdinal(resultCode)) ? EventType.fromOrdinal(resultCode).name() : resultCode + ""));
            logger.debug("resultData : " + resultData);
            logger.debug("destination: " + who);
            logger.debug("END");
        } else {
            // iterate over a copy, invalid receivers are removed inside the loop
            Set set = receivers.keySet();
            Object[] keys = set.toArray();

            for (Object key : keys) {

                // Entries whose listener fails the isNonEmpty check are dropped from the map
                // during this broadcast rather than called.
                if (ViewUtils.isNonEmpty(receivers.get(key))) {
                    receivers.get(key).onResult(resultCode, resultData);
                    logger.setLogLevel(0);
                    logger.debug("START");
                    logger.debug("<MessageBroker Transfer>");
                    logger.debug("resultCode : " + (ViewUtils.isNonEmpty(EventType.fromOrdinal(resultCode)) ? EventType.fromOrdinal(resultCode).name() : resultCode + ""));
                    logger.debug("resultData : " + resultData);
                    logger.debug("destination: " + key);
                    logger.debug("END");
                } else {
                    receivers.remove(key);
                    logger.setLogLevel(0);
                    logger.debug("START");
                    logger.debug("<MessageBroker Delete Invalid Receiver>");
                    logger.debug("resultCode : " + (ViewUtils.isNonEmpty(EventType.fromOrdinal(resultCode)) ? EventType.fromOrdinal(resultCode).name() : resultCode + ""));
                    logger.debug("resultData : " + resultData);
                    logger.debug("removed destination: " + key);
                    logger.debug("END");
                }
            }
        }
    }

    /**
     * Creates the receiver map when ViewUtils.isNonEmpty rejects the current one; otherwise it
     * leaves the map alone.
     */
    @Override
    public void run() {

        if (!ViewUtils.isNonEmpty(receivers)) {

            receivers = new HashMap<>();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * Copies the caller's bundle into a pooled ParamBundle, so the caller keeps its own bundle;
     * with no data, an empty pooled bundle is sent instead.
     */
    public void sendWithBundle(EventType event, Bundle data) {
        if (ViewUtils.isNonEmpty(data)) {
            ParamBundle newData = obtainMessage();
            newData.putAll(data);

            sendMessage(event, newData);
        } else {
            sendMessage(event, obtainMessage());
        }
    }

    /**
     * The result code sent is event.ordinal(), which onReceiveResult decodes for logging. With a
     * non-empty bundle, data.copy() is sent and data then goes back to the pool, so callers must
     * not touch data afterwards. An empty bundle sends null result data instead.
     */
    public void sendMessage(EventType event, ParamBundle data) {

        if (ViewUtils.isNonEmpty(data.size())) {

            try {
                send(event.ordinal(), data.copy());
            } catch (Exception e) {
                logger.logException(e, "send");
            }
            messagePool.release(data);
        } else {

            try {
                send(event.ordinal(), null);
            } catch (Exception e) {
                logger.logException(e, "send");
            }
        }
    }
}
