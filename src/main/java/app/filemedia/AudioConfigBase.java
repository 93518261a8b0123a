/*
 * Holds the parsed packet so subclasses can read named values from it through getParam.
 */
package app.filemedia;

import app.proto.packet.Packet;

public abstract  class AudioConfigBase {
    private Packet params;
    public String description;

    public AudioConfigBase(Packet packet) {
        this.params = packet;
    }

    protected String getParam(String key) {
        return this.params.lookupValue(key);
    }
}
