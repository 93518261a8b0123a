/*
 * Relays bed sensor packets from DeviceManager to its own observers as Android Messages, and
 * forwards sensor commands to DeviceCommandSender. start registers with DeviceManager and keeps
 * the screen whose progress indicator is hidden after each relayed message; stop unregisters and
 * drops that screen. BED_SENSOR_SETTING packets become SETTING messages carrying the two heart
 * rate bounds, and BED_SENSOR_DATA packets become LOG_RESPONSE messages carrying the packet's
 * key-value collection; other groups are dropped. getInstance creates one shared instance lazily.
 */
package com.ralvovo.dragon.sensor;

import android.os.Message;

import com.ralvovo.dragon.sensor2.SensorScreen;
import com.ralvovo.model.ProductTourManager;

import app.control.DeviceCommandSender;
import app.control.DeviceManager;
import app.proto.packet.Packet;

import java.util.Observable;
import java.util.Observer;

public final class SensorDataObserver extends Observable implements Observer {
    /** Message codes passed on to the observers */
    public static final int SETTING = 1000;
    public static final int LOG_RESPONSE = 1001;

    private static SensorDataObserver instance = null;
    private SensorScreen presenter;

    private SensorDataObserver() { }

    public static SensorDataObserver getInstance() {
        if (instance == null)
            instance = new SensorDataObserver();

        return instance;
    }

    public void start(SensorScreen presenter) {
        DeviceManager.getInstance().addObserver(this);
        this.presenter = presenter;
    }

    @Override
    public void update(Observable observable, Object o) {
        // Assumes each notification object is a Packet; anything else makes this cast throw
        // ClassCastException.
        final Packet packet = (Packet) o;

        switch (packet.getGroupName()) {
            case "BED_SENSOR_SETTING":
                Message settingMessage = Message.obtain();
                String upperStr = packet.lookupValue("HEART_RATE_UPPER_BOUND");
                String lowerStr = packet.lookupValue("HEART_RATE_LOWER_BOUND");

                settingMessage.what = SETTING;
                // arg1 holds the upper bound and arg2 the lower; both strings must parse as
                // integers, or parseInt throws NumberFormatException before anything is
                // dispatched.
                settingMessage.arg1 = Integer.parseInt(upperStr);
                settingMessage.arg2 = Integer.parseInt(lowerStr);

                dispatchMessage(settingMessage);
                break;
            case "BED_SENSOR_DATA":
                Message logResponseMessage = Message.obtain();
                logResponseMessage.what = LOG_RESPONSE;
                logResponseMessage.obj = packet.getKeyValues();

                dispatchMessage(logResponseMessage);
                break;
        }
    }

    public void stop() {
        DeviceManager.getInstance().deleteObserver(this);
        presenter = null;
    }

    private void dispatchMessage(Message message) {
        // setChanged is required before notifyObservers, which otherwise notifies no one; the
        // progress indicator is hidden only after every observer has run.
        setChanged();
        notifyObservers(message);
        if (presenter != null)
            presenter.setProgressVisible(false);
    }

    public void saveSample(String deviceUid, String sensorUid, long timestamp, int numPoints) {
        DeviceCommandSender.getInstance().getBedSensorDataByDuration(deviceUid, sensorUid, timestamp, numPoints);
    }

    public void removeSensor(String sensorUid) {
        DeviceCommandSender.getInstance().getBedSensorSetting(sensorUid);
    }

    public void submitSettings(String sensorUid, String upperBound, String lowerBound) {
        // Needs start to have been called, since presenter is dereferenced here; when
        // guardTimeline returns true nothing is sent and the activity stays open.
        if (!ProductTourManager.guardTimeline(presenter.getActivity())) {
            DeviceCommandSender.getInstance().setBedSensorSetting(sensorUid, upperBound, lowerBound);
            presenter.getActivity().finish();
        }
    }

    public void uploadSample(String deviceUid, String sensorUid, long timestamp, int numPoints) {
        DeviceCommandSender.getInstance().getBedSensorDataByCount(deviceUid, sensorUid, timestamp, numPoints);
    }
}
