package app.proto.packet;

import j.c.a.b.e_2;
import j.c.a.b.g_2;

public class AckMessage {

    private byte type;
    private long sessionId;
    private boolean success;

    /**
     * Both builders write 1+1+4+4 = 10 bytes: marker 120, a kind byte (0 here, 2 in buildAck),
     * session id and seq.
     */
    public static e_2 buildRequest(int sessionId,int seq){
        e_2 buffer = g_2.b(10);
        buffer.writeByte(120);
        buffer.writeByte(0);
        buffer.writeInt(sessionId);
        buffer.writeInt(seq);
        return buffer;
    }

    /**
     * Only kinds 1 and 3 are accepted. The leading byte is not checked. A status byte of 0 means
     * success.
     */
    public boolean parse(e_2 buffer){
        buffer.m();
        try{
            buffer.readByte();
            this.type = buffer.readByte();
            if(this.type==0x01||this.type==0x03){
                this.sessionId =buffer.readInt();
                this.success = buffer.readByte()==0;
            }else{
                buffer.r();
                return false ;
            }
        }catch (Exception e){
            buffer.r();
            return false;
        }
        return true ;
    }
    public boolean isSuccess(){
        return success ;
    }

    public static e_2 buildAck(int sessionId,int seq){
        e_2 buffer = g_2.b(10);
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
