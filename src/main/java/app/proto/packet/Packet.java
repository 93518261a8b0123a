/*
 * Models one framed message: a 20-byte header (type, to, from, frame control, sequence, service
 * category, command, payload length) followed by a key/value body held in a KeyValueCollection. On
 * receipt, decode peeks the first byte as the format and reads the header and raw payload. verify
 * then decrypts the payload when frame control is 0x2000, using the shared AppSession key and IV,
 * and parses it into the collection, so verify must follow decode. For sending, pairs and a group
 * name are added, and encode writes the header and body, encrypting under the same condition.
 */
package app.proto.packet;

import com.ralvovo.utils.FileUtils;

import app.control.AppSession;
import app.proto.command.CommandType;
import app.proto.command.PayloadType;
import app.proto.command.ServiceCategory;
import app.proto.field.KeyValueCollection;
import app.codec.AesCipher;
import app.codec.ByteUtils;

import org.jboss.netty.buffer.ChannelBuffer;

import java.io.ByteArrayOutputStream;

public class Packet{

    private int type = PayloadType.DEVICE.getValue();

    public Packet(){
    }
    private long sequence ;
    private int payloadLength;
    private byte[] payload;
    private byte[] extraPayload;
    private int frameCtrl = 0;
    private int format;
    private ChannelBuffer buffer;

    private KeyValueCollection keyValues = new KeyValueCollection();
    private byte[] aesKey = new byte[16] ;
    private byte[] aesIV = new byte[16] ;

    private long from;
    private long to;
    private int cos;
    private int cmd;

    /**
     * Keys are upper-cased to match the upper-cased keys parse produces; a null key or value is
     * dropped silently.
     */
    public void addKeyValue(String key,String value){
        if(key==null||value==null)
            return ;
        key = key.toUpperCase() ;
        keyValues.add(key, value);
    }

    public void setGroupName(String name){
        keyValues.setGroupName(name);
    }
    public CommandType getCommand(){
        return CommandType.fromValue(cmd);
    }

    public long getFrom(){
        return from;
    }

    public String getFromString(){
        return String.valueOf(from);
    }

    public String getGroupName(){
        return keyValues.getGroupName();
    }


    public KeyValueCollection getKeyValues() {
        return keyValues;
    }

    public String getToString(){
        return String.valueOf(to);
    }

    /**
     * Returns false for JSON-format frames, and true without parsing for an empty payload. A
     * failed decryption returns false; otherwise the result is whatever KeyValueCollection.parse
     * reports.
     */
    public boolean verify(){
        if(format == PayloadType.JSON.getValue()){
            return false ;
        }

        if(payloadLength == 0||payload==null){
            return true ;
        }

        if(frameCtrl == 0x2000){
            AesCipher aesDecode = new AesCipher(AppSession.sessionKey,AppSession.sessionIv);
            byte[]data = null ;
            try{
                data = aesDecode.decrypt(payload);
            }catch (Exception e){
                e.printStackTrace();
            }

            if(data == null){
                return false ;
            }

            return keyValues.parse(data) ;
        }
        return keyValues.parse(payload) ;
    }

    @Override
    public String toString(){
        return "Type:"+(PayloadType.fromValue(type)==null?String.valueOf(type):PayloadType.fromValue(type).name())+ " from:" + from + " to:" + to +" cos:"+cos+" cmd:"+cmd
                +" frameCtrl:"+frameCtrl+" aesKey:"+aesKey+" aesIV:"+aesIV+" keyValueCollection:"+keyValues ;
    }

    /**
     * The header takes 1+4+4+2+4+1+2+2 = 20 bytes, hence the 20 + payloadLength check against the
     * bytes available at entry. Returns the reader index after the frame, or -1 with the index
     * restored when the frame is incomplete, so a framing decoder can wait for more data. Example:
     * 25 bytes available with payloadLength 10 gives 25 < 30 and -1.
     */
    private int readHeader(ChannelBuffer buffer) {
        int available = buffer.readableBytes();
        buffer.markReaderIndex();
        try{
            this.type = buffer.readByte();
            this.to = buffer.readInt();
            this.from = buffer.readInt();
            this.frameCtrl = buffer.readUnsignedShort();
            this.sequence = buffer.readInt();
            this.cos = buffer.readByte();
            this.cmd = buffer.readUnsignedShort();
            this.payloadLength = buffer.readUnsignedShort();
            if(payloadLength != 0){
                if(available < 20+payloadLength){
                    buffer.resetReaderIndex();
                    return -1;
                }
                this.payload = new byte[payloadLength];
                buffer.readBytes(payload, 0, payloadLength);
            }
        }catch (Exception e){
            e.printStackTrace();
            buffer.resetReaderIndex();
            return -1 ;
        }
        return buffer.readerIndex();
    }

    public int decode(ChannelBuffer buffer) {

        // getByte peeks without moving the reader index, so readHeader still reads this same byte
        // as the type.
        this.format = buffer.getByte(buffer.readerIndex());

        return readHeader(buffer);
    }

    /**
     * A missing key yields an empty string; k must not be null.
     */
    public String lookupValue(String k) {
        k = k.toUpperCase();
        return keyValues.getValue(k);
    }

    public Packet(long from, long to, ServiceCategory serviceCategory, CommandType commandType, int frameCtrl) {
        this.from = from;
        this.to = to;
        this.cos = serviceCategory.getValue();
        this.cmd = commandType.getValue();
        this.frameCtrl = frameCtrl;
    }

    /**
     * Writes the header fields in decode order, then a two-byte body length and the body. Without
     * a group name, the body is omitted and the length is 0. With extraPayload, its length is
     * folded into the collection's length field and its bytes are appended after the pairs.
     * Returns null if any write or encryption throws.
     */
    public byte[] encode(){
        try{
            ByteArrayOutputStream stream = new ByteArrayOutputStream() ;
            stream.write(this.type);
            stream.write(ByteUtils.longToBytes(this.to));
            stream.write(ByteUtils.longToBytes(this.from));
            stream.write(ByteUtils.shortToBytes(this.frameCtrl));
            stream.write(ByteUtils.longToBytes(this.sequence));
            stream.write(this.cos);
            stream.write(ByteUtils.shortToBytes(this.cmd));
            if(FileUtils.hasText(this.keyValues.getGroupName())){
                byte[]keyValueBody ;
                if(extraPayload!=null){
                    byte[]pairs = keyValues.encode(extraPayload.length) ;
                    keyValueBody = new byte[pairs.length+extraPayload.length] ;
                    System.arraycopy(pairs,0,keyValueBody,0,pairs.length);
                    System.arraycopy(extraPayload,0,keyValueBody,pairs.length,extraPayload.length);
                }else{
                    keyValueBody = keyValues.encode(0) ;
                }

                // When encrypted, the length field holds the ciphertext length rather than the
                // plain body length.
                if(frameCtrl == 0x2000){
                    AesCipher aesEncode = new AesCipher(AppSession.sessionKey,AppSession.sessionIv);
                    byte[]aesPayload = aesEncode.encrypt(keyValueBody);
                    stream.write(ByteUtils.shortToBytes(aesPayload.length));
                    stream.write(aesPayload);
                }else{
                    if(buffer!=null){
                        stream.write(ByteUtils.shortToBytes(buffer.readableBytes()));
                        buffer.markReaderIndex();
                        stream.write(buffer.readBytes(buffer.readableBytes()).array());
                        buffer.resetReaderIndex();
                    }else{
                        stream.write(ByteUtils.shortToBytes(keyValueBody.length));
                        stream.write(keyValueBody);
                    }
                }
            }else{
                stream.write(ByteUtils.shortToBytes(0));
            }
            return stream.toByteArray();
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public byte[] toBytes(){
        return encode();
    }

    public void setKeyValues(KeyValueCollection keyValues) {
        this.keyValues = keyValues;
    }

    public String getValue(String k) {
        return lookupValue(k);
    }

    public void addValue(String key, String value) {
        addKeyValue(key, value);
    }

    /**
     * getBody, getPayload, getData and getKeyValueCollection all return this same live collection.
     */
    public KeyValueCollection getBody() {
        return keyValues;
    }

    public KeyValueCollection getPayload() {
        return keyValues;
    }

    public KeyValueCollection getData() {
        return keyValues;
    }

    public KeyValueCollection getKeyValueCollection() {
        return keyValues;
    }

    public void setFields(KeyValueCollection keyValues) {
        setKeyValues(keyValues);
    }

    /**
     * getName, getCommandName, getTopic and getMessageType all return the collection's group name.
     */
    public String getName() {
        return getGroupName();
    }

    public String getCommandName() {
        return getGroupName();
    }

    public String getTopic() {
        return getGroupName();
    }

    public String getMessageType() {
        return getGroupName();
    }

    public void setMessageType(String name) {
        setGroupName(name);
    }

    /**
     * Like setMessageType, this sets the group name; the cmd header field is left unchanged.
     */
    public void setCommand(String name) {
        setGroupName(name);
    }

    public CommandType getCommandType() {
        return getCommand();
    }

}
