/*
 * Reads one video configuration from a packet and derives pixel dimensions from its SIZE code. As
 * in AudioConfigParams, the constructor's toString call fills description, which hashCode uses.
 */
package app.filemedia;

import android.util.Log;

import app.proto.packet.Packet;

public class VideoConfigParams extends AudioConfigBase {
    private final String TAG;
    private String agentUid;
    private String format;
    private String size;
    private String fps;
    private String quality;

    /**
     * All five fields are kept as raw strings; nothing is parsed here.
     */
    public VideoConfigParams(Packet packet) {
        super(packet);
        // TAG is set before logParams, which logs under it.
        TAG = VideoConfigParams.class.getName();
        this.agentUid = super.getParam("AGENT_UID");
        this.format = super.getParam("FORMAT");
        this.size = super.getParam("SIZE");
        this.fps = super.getParam("FPS");
        this.quality = super.getParam("QUALITY");
        this.logParams();
    }

    public void logParams() {
        this.log(this.toString());
    }

    public String getAgentUid() {
        return this.agentUid;
    }

    public String getFormat() {
        return this.format;
    }

    public String getFps() {
        return this.fps;
    }

    /**
     * Height for each SIZE code, e.g. "5" gives 352. Codes outside "1" to "8" give 0, and a null
     * size throws NullPointerException from the string switch.
     */
    public int getHeight() {
        int height = 0;
        switch (this.getSize()) {
            case "1":
            case "7":
                height = 480;
                break;
            case "2":
            case "8":
                height = 240;
                break;
            case "3":
                height = 120;
                break;
            case "4":
                height = 720;
                break;
            case "5":
                height = 352;
                break;
            case "6":
                height = 176;
        }

        return height;
    }

    public String getQuality() {
        return this.quality;
    }

    public String getSize() {
        return this.size;
    }

    /**
     * Width for the same codes, so "5" pairs 640 with height 352 and "7" gives 768 by 480; unknown
     * codes give 0.
     */
    public int getWidth() {
        int width = 0;
        switch (this.getSize()) {
            case "1":
            case "5":
                width = 640;
                break;
            case "2":
            case "6":
                width = 320;
                break;
            case "3":
                width = 160;
                break;
            case "4":
                width = 1280;
                break;
            case "7":
                width = 768;
                break;
            case "8":
                width = 384;
        }

        return width;
    }

    @Override
    public int hashCode() {
        // Configs with the same printed fields get the same hash.
        return this.description.hashCode();
    }

    @Override
    public String toString() {
        // Rebuilds and caches description on each call.
        this.description = "C4miHBRConfigParamsVideo AgentUid=" + this.getAgentUid() + " Format=" + this.getFormat() + " Size=" + this.getSize() + " Fps=" + this.getFps() + " Quality=" + this.getQuality();
        return this.description;
    }

    protected void log(String string) {
        Log.d(TAG, string);
    }
}
