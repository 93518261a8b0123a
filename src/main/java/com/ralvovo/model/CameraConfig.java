/*
 * Holds one camera's settings, built from thirteen strings. Three switch strings become booleans
 * and the rest are kept as given. Values are read back through getters, and only the feature phone
 * can be changed after construction.
 */
package com.ralvovo.model;

import com.ralvovo.utils.FileUtils;

import java.io.Serializable;

/**
 * Camera Configuration model
 */
public class CameraConfig implements Serializable {
    private String deviceName;
    private String authToken;
    private String contactId;
    private String livePlayUrl;
    private String livePauseUrl;
    private String videoGram;
    /**
     * These true defaults never show, since the only constructor always assigns all three flags.
     */
    private boolean pushEnabled = true;
    private boolean soundEnabled = true;
    private boolean nightModeEnabled = true;
    private String adsInterval ;
    private String featurePhone;
    private  String streamQuality;
    private String extraInfo;

    /**
     * Parameters map by position onto the fields in declared order; the three switch settings
     * arrive as text.
     */
    public CameraConfig(String deviceId, String token, String contact, String liveVPly, String liveVPause, String gif, String push, String soundDetection, String nightMode, String adsFreq, String featurePhone, String quality, String ext) {
        this.deviceName = deviceId;
        this.authToken = token;
        this.contactId = contact;
        this.livePlayUrl = liveVPly;
        this.livePauseUrl = liveVPause;
        this.videoGram = gif;
        // A flag is on only when FileUtils.hasText accepts the string and it is exactly "1", so
        // "0", "true" or " 1" leave it off.
        this.pushEnabled = FileUtils.hasText(push)  && push.equals("1");
        this.soundEnabled = FileUtils.hasText(soundDetection) && soundDetection.equals("1");
        this.nightModeEnabled = FileUtils.hasText(nightMode) && nightMode.equals("1");
        this.adsInterval = adsFreq;
        // Goes through the setter, so construction and later updates store the feature phone the
        // same way.
        this.setFeaturePhone(featurePhone);
        this.streamQuality = quality;
        this.extraInfo = ext;
    }

    public String getExtraInfo() {
        return this.extraInfo;
    }

    public String getAdsInterval() {
        return this.adsInterval;
    }

    public String getAuthToken() {
        return this.authToken;
    }

    public String getContactId() {
        return this.contactId;
    }

    public String getStreamQuality() {
        return this.streamQuality;
    }

    public String getFeaturePhone() {
        return this.featurePhone;
    }

    public String getLivePauseUrl() {
        return this.livePauseUrl;
    }

    public String getLivePlayUrl() {
        return this.livePlayUrl;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public String getVideoGram() {
        return this.videoGram;
    }

    public boolean isNightModeEnabled() {
        return this.nightModeEnabled;
    }

    public boolean isSoundEnabled() {
        return this.soundEnabled;
    }

    public boolean isPushEnabled() {
        return this.pushEnabled;
    }

    /**
     * Stream quality and extra info are left out. The three flags are appended back to back with
     * no labels, so push on, sound off, night on reads "truefalsetrue".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.deviceName);
        sb.append(" auth=");
        sb.append(this.authToken);
        sb.append(" contact=");
        sb.append(this.contactId);
        sb.append(" liveVPlay=");
        sb.append(this.livePlayUrl);
        sb.append(" liveVPause=");
        sb.append(this.livePauseUrl);
        sb.append(" videoGram=");
        sb.append(this.videoGram);
        sb.append(this.pushEnabled);
        sb.append(this.soundEnabled);
        sb.append(this.nightModeEnabled);
        sb.append(" adsInterval=");
        sb.append(this.adsInterval);
        sb.append(" featurePhone=");
        sb.append(this.featurePhone);
        return sb.toString();
    }

    public void setFeaturePhone(String v) {
        this.featurePhone = v;
    }

    // Callers' name for the VIDEOGRAM flag.
    public String getRecordGram() {
        return videoGram;
    }
}
