/*
 * Builds and reads small fixed-layout control frames. Both builders produce 10 bytes: marker byte
 * 120, subtype 0 for a request or 2 for an ack, then session id and sequence as ints.
 */
package app.proto.packet;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public class AckMessage {

    private byte type;
    private long sessionId;
    private boolean success;

    public static ChannelBuffer buildRequest(int sessionId,int seq){
        ChannelBuffer buffer = ChannelBuffers.buffer(10);
        buffer.writeByte(120);
        buffer.writeByte(0);
        buffer.writeInt(sessionId);
        buffer.writeInt(seq);
        return buffer;
    }

    /**
     * Skips the first byte and accepts only type 1 or 3, then reads the session id and a status
     * byte where 0 means success. Any other type, or a short buffer, restores the reader index and
     * returns false, so the bytes can be read again.
     */
    public boolean parse(ChannelBuffer buffer){
        buffer.markReaderIndex();
        try{
            buffer.readByte();
            this.type = buffer.readByte();
            if(this.type==0x01||this.type==0x03){
                this.sessionId =buffer.readInt();
                this.success = buffer.readByte()==0;
            }else{
                buffer.resetReaderIndex();
                return false ;
            }
        }catch (Exception e){
            buffer.resetReaderIndex();
            return false;
        }
        return true ;
    }
    public boolean isSuccess(){
        return success ;
    }

    public static ChannelBuffer buildAck(int sessionId,int seq){
        ChannelBuffer buffer = ChannelBuffers.buffer(10);
        buffer.writeByte(120);
        buffer.writeByte(2);
        buffer.writeInt(sessionId);
        buffer.writeInt(seq);
        return buffer ;
    }

    public long getSessionId(){
        return sessionId ;
    }
}
