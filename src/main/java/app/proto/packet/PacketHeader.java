/*
 * Reads and writes a 20-byte binary frame header plus its payload. The header holds a flags byte
 * with padding and extension bits, a type byte whose top bit is the direction, a 16-bit sequence,
 * a 32-bit timestamp, a 32-bit session id and an extension block carrying the payload length.
 * parse fills the fields from a Netty buffer, and serializeFrom writes them back in the same
 * layout. The object also caches a string form of the session id and a cache key built from the
 * codec name and session id.
 */
package app.proto.packet;

import com.ralvovo.dragon.util.ValueChecks;

import app.decoder.BaseDecoder;
import app.proto.command.CodecTypes;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public class PacketHeader {

    private int padding;
    private int hasExt ;
    private int direction ;
    private int packetType ;
    private int seq = 0;
    private long timeStamp = 0 ;
    private int sessionId = 0;
    private String sessionString ;
    private int extra ;
    private int extInfo = 0 ; 
    private int length;
    private byte[]payload = null ;
    private int cos;
    private String state = "decoding";
    private int mode ;
    private boolean ready = false ;

    private String cacheKey ;
    private int width = 0;
    private int height = 0 ;

    public void setTimeStamp(long timeStamp){
        this.timeStamp = timeStamp ;
    }

    public int getSessionId(){
        return sessionId ;
    }
    /**
     * Built lazily from sessionId and cached; setSessionId clears the cache so the next call
     * rebuilds it.
     */
    public String getSessionString(){
        if(!ValueChecks.isNonEmptyValue(sessionString)){
            sessionString = String.valueOf(sessionId) ;
        }

        return sessionString;
    }
    public void setHasExt(int hasExt){
        this.hasExt = hasExt;
    }
    public int getCos(){
        return cos ;
    }
    public void setExtra(int extra){
        this.extra = extra ;
    }

    public void setDirection(int direction){
        this.direction =  direction;
    }
    public int getDirection(){
        return direction ;
    }

    public void setPadding(int padding){
        this.padding = padding;
    }
    public byte[] getPayload(){
        return payload ;
    }

    public void setPayload(byte[] payload){
        this.payload = payload ;
    }
    
    public void setSeq(int seq){
        this.seq = seq ;
    }
    /**
     * state is the only field read and written under the instance lock.
     */
    public synchronized String getState(){
        return state ;
    }

    public int getSeq(){
        return seq ;
    }

    public long getTimeStamp(){
        return timeStamp ;
    }

    public void setSessionId(int id){

        this.sessionId = id;
        sessionString = null ;
    }

    public void setCos(int cos){
        this.cos = cos;
    }
    public int getHeight(){
        return height;
    }
    public  boolean isReady(){
        return ready ;
    }
    public void setPacketType(int pktType){
        this.packetType = pktType ;
    }

    public void setCallback(BaseDecoder callback) {

    }
    public int getPacketType(){
        return packetType ;
    }
    public void setLength(int len){
        this.length = len ;
    }

    public void setReserved(int reserved){

    }

    public int getLength(){
        return this.length ;
    }

    public synchronized void setState(String state){
        this.state = state ;
    }
    public void setMode(int mode){
        this.mode = mode;
    }
    public int getMode(){
        return mode ;
    }
    public int getWidth(){
        return width ;
    }

    public boolean needsAck(){
        return isAckType(packetType) ;
    }

    public boolean isTerminal(){
        return isTerminalType(packetType);
    }

    @Override
    public String toString(){
        return  "s:"+sessionId+ " l:"+length+" seq:"+seq+" timeStamp:"  + timeStamp +" packetType:"+packetType+" m:"+direction;
    }

    /**
     * Computed once: after a non-empty key is stored, later changes to packetType or sessionId
     * leave it as it is. Example: session 42 gives the codec name for the type followed by "-42".
     */
    public String computeCacheKey() {
        String key = this.cacheKey ;
        if(key == null || key.isEmpty()){
            this.cacheKey = CodecTypes.codecNameFromId(packetType)+"-"+sessionId;
        }
        return this.cacheKey;
    }

    /**
     * Returns true once the header and, when length is non-zero, the whole payload have been read.
     * A clear extension bit returns false. A payload shorter than length, or an exception,
     * restores the reader index and returns false, so the caller can retry with more bytes.
     */
    public boolean parse(ChannelBuffer buffer){
        buffer.markReaderIndex();
        try{
            int flagsByte = buffer.readByte() ;
            // padding keeps the masked bit itself, so it is 0 or 32 rather than 0 or 1;
            // serializeFrom uses it as extra capacity.
            this.padding = flagsByte&0x20 ;
            this.hasExt = (flagsByte>>4)&0x01 ;

            if(this.hasExt==0){
                return false ;
            }
            int typeByte = buffer.readByte();
            // Bit 7 is the direction flag and the low seven bits the packet type; isMarked reports
            // the direction bit.
            this.direction = (typeByte>>7)&0x01;
            this.packetType = typeByte&0x7f;
            // readShort is signed, so sequence values above 32767 come back negative.
            this.seq = buffer.readShort();
            this.timeStamp = buffer.readUnsignedInt() ;
            this.sessionId = buffer.readInt();

            if(this.hasExt!=0){
                // Extension block: extra, two ignored bytes, extInfo, the payload length and one
                // ignored byte, bringing the header to 20 bytes.
                this.extra = buffer.readUnsignedShort();
                buffer.readUnsignedShort();
                this.extInfo = buffer.readByte() ;
                this.length = buffer.readUnsignedShort() ;
                buffer.readByte();
            }

            if(this.length!=0){
                if(buffer.readableBytes()<this.length){
                    buffer.resetReaderIndex();
                    return false ;
                }
                payload = new byte[length];
                buffer.readBytes(payload);
            }

            long now = System.currentTimeMillis();

            this.cacheKey = computeCacheKey();

            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        buffer.resetReaderIndex() ;
        return false ;
    }
    
    public ChannelBuffer serialize() {
        return serializeFrom(0) ;
    }
    
    /**
     * Writes the header and then length bytes of payload starting at offset. The buffer is sized
     * 20 + length + padding, where padding adds capacity only. Returns null when length is zero or
     * negative, or when the payload lacks offset + length bytes. Example: length 100 and padding
     * 32 give a capacity of 152.
     */
    public ChannelBuffer serializeFrom(int offset) {
        try {
            if(length<=0){
                return null ;
            }
            ChannelBuffer buf = ChannelBuffers.buffer(20+length+padding);
            int flagsByte = 0x80 ;
            if(padding>0){
                flagsByte = flagsByte|0x20 ;
            }
            if(hasExt ==1){
                flagsByte = flagsByte|0x10;
            }
            buf.writeByte(flagsByte);
             //--------报文类型
            byte typeByte = (byte) this.packetType;
            if (direction==1) {
                typeByte = (byte) (typeByte | 0x80);
            }
            buf.writeByte(typeByte);
            
            //--------序列号
            buf.writeShort(this.seq);
            //--时间戳--------
            buf.writeInt((int)timeStamp);
            
            buf.writeInt(this.sessionId);
            
            if(hasExt==1){
                buf.writeShort(extra);
                // parse skips these two bytes, so the constant 1 is not read back.
                buf.writeShort(1);
            //--------报文扩展信息
                buf.writeByte(extInfo);
                buf.writeShort(length);
                buf.writeByte(0);
            }

            buf.ensureWritableBytes(length);

            buf.writeBytes(payload,offset,length);

            return buf ;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null ;
    }

    public void setReady(boolean ready){
        this.ready = ready ;
    }
    public void setFrameSize(int width, int height) {
        this.width = width ;
        this.height = height;
    }
    /**
     * Fixed sets of packetType codes; needsAck and isTerminal apply these two tests to this
     * header's type.
     */
    public static boolean isAckType(int packetType) {
        return packetType==0x00
                || packetType==0x7A
                || packetType==0x75
                || packetType==0x7D
                || packetType==0x74
                || packetType==0x7C
                || packetType==0x66
                || packetType==0x7B ;
    }
    public static boolean isTerminalType(int packetType){
        return packetType==0x64
                ||packetType==0x79
                ||packetType==0x1A
                ||packetType==0x7E;
    }

    public int getPayloadLength(){
        return getLength();
    }

    public int getDataLength(){
        return getLength();
    }

    public void setDecoder(BaseDecoder callback) {
        setCallback(callback);
    }

    public byte[] getData(){
        return getPayload();
    }

    public int getFrameIndex(){
        return getSeq();
    }

    public long getTimestamp(){
        return getTimeStamp();
    }

    public boolean isMarked(){
        return direction==1;
    }

}
