// Stand-in for libstreaming's AudioQuality (net.majorkernelpanic.streaming.audio), which no registry serves.
package net.majorkernelpanic.streaming.audio;

public class AudioQuality {
    public int samplingRate;
    public int bitRate;

    public AudioQuality(int samplingRate, int bitRate) {
        this.samplingRate = samplingRate;
        this.bitRate = bitRate;
    }
}
