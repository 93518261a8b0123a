package com.ralvovo.model;

import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * P2P protocol frame
 */
public abstract class ProtocolFrame {
    public class FrameField {
        public byte type;
        public byte length;  // the length of data in bytes
        public byte[] data;
        
        public FrameField(byte t, byte len, byte[] data) {
            this.type = t;
            this.length = len;
            this.data = data;
        }
    }
    
    protected byte sourceId;
    protected byte destinationId;
    protected byte flags = 0x00;
    protected ArrayList<FrameField> fields = new ArrayList<FrameField>();
    
    private int frameLength = 8; // length of bytes
    
    private byte computeChecksum(byte[] frame) {
        if (frame == null || frame.length == 0) {
            return 0x00;
        }
        byte checksum = 0x00;
        for (int i = 0; i < frame.length - 1; i++) {
            checksum += frame[i];
        }
        return checksum;
    }
    
    public void addField(FrameField field) {
        this.fields.add(field);
        this.frameLength += (field.length & 0xFF) + 2;
    }
    
    public void addField(byte type, byte[] value) {
        addField(new FrameField(type, (byte)value.length, value));
    }
    
    /*
     * add field with a string value
     */
    public void addField(byte type, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        byte[] stringBytes = value.getBytes();
        // append a null-terminating character to the string bytes
        byte[] bytes = new byte[stringBytes.length + 1];
        System.arraycopy(stringBytes, 0, bytes, 0, stringBytes.length);
        bytes[stringBytes.length] = 0x00;
        addField(type, bytes);
    }
    
    /*
     * add a field with an int value, 4 bytes in network (big-endian) order
     */
    public void addField(byte type, int value) {
        byte[] bytes = ByteBuffer.allocate(4).putInt(value).array();
        addField(type, bytes);
    }
    
    /*
     * add a field with a short value, 2 bytes in network (big-endian) order
     */
    public void addField(byte type, short value) {
        byte[] bytes = ByteBuffer.allocate(2).putShort(value).array();
        addField(type, bytes);
    }
    
    public byte[] toBytes() {
        byte[] frame = new byte[this.frameLength];
        ByteBuffer buf = ByteBuffer.wrap(frame);
        // add command header 0xef
        buf.put((byte) 0xef);
        // add source id
        buf.put(this.sourceId);
        // add destination id
        buf.put(this.destinationId);
        // add flags
        buf.put(this.flags);
        
        for (FrameField field : this.fields) {
            // add field type
            buf.put(field.type);
            // add field data length
            buf.put(field.length);
            // add field data 
            buf.put(field.data);
        }
        
        // add trailer bytes
        buf.put((byte) 0xFF);
        buf.put((byte) 0xFF);
        buf.put((byte) 0xFF);
        // add checksum over all preceding bytes
        buf.put(computeChecksum(frame));

        return buf.array();
    }
    
}
