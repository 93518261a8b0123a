/*
 * Holds a group name plus an ordered list of string key/value pairs, and converts them to and from
 * a length-prefixed byte layout. The layout is a one-byte name length, the name, and a two-byte
 * body length. Then, for each pair, it has a one-byte key length, the key, a one-byte value length
 * and the value. encode writes this layout and parse reads it back, upper-casing keys on the way
 * in. For the VIEW_SNAPSHOT_ACK group, a DATA_LEN pair is not stored; the decimal count it carries
 * selects that many following raw bytes, which are kept apart as binary data.
 */
package app.proto.field;

import app.codec.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class KeyValueCollection implements Serializable {

    /**
     * Raw bytes captured by parse after a DATA_LEN pair in a VIEW_SNAPSHOT_ACK group; stays null
     * otherwise.
     */
    private byte[] data ;

    private String groupName = null;

    private List<KeyValueItem> pairs = new ArrayList<KeyValueItem>();

    public void add(String key,String value){
        pairs.add(new KeyValueItem(key,value));
    }

    /**
     * Each length is written as a single byte ahead of its bytes, using the platform default
     * charset; an empty collection gives an empty array.
     */
    public byte[] serializePairs(){
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            for (KeyValueItem item : pairs) {
                output.write(item.getKey().getBytes().length);
                output.write(item.getKey().getBytes());
                output.write(item.getValue().getBytes().length);
                output.write(item.getValue().getBytes());
            }
        }catch (Exception e){
        }
        return output.toByteArray();
    }

    public List<KeyValueItem> getPairs(){
        return pairs;
    }

    public byte[] getData(){
        return data;
    }

    @Override
    public String toString(){
        return "KeyValueCollection [groupName=" + groupName + ", pairs="
                + pairs ;
    }

    /**
     * Linear scan returning the first pair whose key matches ignoring case; a missing key yields
     * an empty string, so absence looks the same as an empty value.
     */
    public String getValue(String key){
        for (KeyValueItem item : pairs) {
            if(item.getKey().equalsIgnoreCase(key)){
                return item.getValue() ;
            }
        }

        return "" ;
    }

    /**
     * extrasize is added to the two-byte length so a caller can append that many bytes after the
     * returned array and still have them counted, as Packet.encode does. Example: 12 bytes of
     * pairs and extrasize 5 write a length of 17. A null groupName ends in an empty array.
     */
    public byte[] encode(int extrasize){
        ByteArrayOutputStream encode_stream = new ByteArrayOutputStream();
        try {
            encode_stream.write(groupName.length());
            encode_stream.write(groupName.getBytes());
            byte[] payload = serializePairs() ;
            //data encode
            encode_stream.write(ByteUtils.shortToBytes(payload.length+extrasize));
            encode_stream.write(payload);

        }catch (Exception e){
            e.printStackTrace();
        }

        return encode_stream.toByteArray();
    }

    public void  setGroupName(String grouplabel){
        this.groupName = grouplabel ;
    }
    /**
     * Returns a fresh copy, or null for a null source, a negative len or a range past the end.
     * Example: a 10-byte source with offset 8 and len 3 fails because 8 > 10 - 3. A len of 0 gives
     * an empty array whatever the offset.
     */
    public byte[] copyRange(byte[] source,int offset,int len){
        if(source!=null){
            if(len<0||(len>0&&(offset<0||offset>source.length-len))){
                return null ;
            }
            try {
                byte[] copy = new byte[len];
                for(int i=0;i<copy.length;i++){
                    copy[i]=source[i+offset];
                }
                return copy;
            }catch(Exception e){
            }
        }
        return null ;
    }



    /**
     * Appends to the existing list without clearing it, so repeated calls accumulate pairs.
     * Returns false when the name length byte is zero or negative, when the bytes after the length
     * field do not match it exactly, or when a read fails. A zero body length returns true with
     * only the group name set.
     */
    public boolean parse(byte[] data){
        try {
            int offset = 0 ;
            int name_len = data[offset];
            if(name_len<=0)
                return false;
            byte[] nameBytes = copyRange(data, offset + 1, name_len);
            this.groupName = new String(nameBytes) ;
            int total_len = ByteUtils.readUnsignedShort(data, offset+1+name_len) ;
            if(total_len==0){
                return true ;
            }

            // Example: a 4-byte name puts the first pair at 1 + 4 + 2 = 7.
            offset =  offset+1+name_len+2; //跳过length

            if(data.length-offset!=total_len){
                return false ;
            }

            while (offset<data.length){
                int key_len = ByteUtils.readUnsignedByte(data, offset) ;
                offset += 1 ;
                String key =  "";
                try{
                    byte[] bytes = copyRange(data, offset,key_len);
                    key = new String(bytes).toUpperCase();
                }catch (Exception e){e.printStackTrace();}
                offset += key_len;
                int value_len =  ByteUtils.readUnsignedByte(data, offset) ;
                offset += 1 ;
                String value =  "";
                if(value_len!=0){
                    try{
                        byte[] bytes = copyRange(data,offset,value_len) ;
                        value = new String(bytes);
                    }catch (Exception e){
                        e.printStackTrace();
                        System.out.println("key="+key);
                    }
                    offset += value_len ;
                }
                // shouldSkip is true only for DATA_LEN in a VIEW_SNAPSHOT_ACK group, so the else
                // branch runs just then. The value is parsed as a decimal byte count, those bytes
                // become data and the offset jumps past them; for example, DATA_LEN "3" stores the
                // next 3 bytes.
                if(!shouldSkip(groupName, key, value)){
                    pairs.add(new KeyValueItem(key,value)) ;
                }else if(key.equals("DATA_LEN")){
                    byte[] payload = copyRange(data,offset,Integer.parseInt(value)) ;
                    if(payload!=null){
                        this.data = payload ;
                        offset += payload.length ;
                    }else{
                        return false ;
                    }
                }
            }

            return true ;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false ;
    }
    private boolean shouldSkip(String gname,String key,String value){
        if(gname.equalsIgnoreCase("VIEW_SNAPSHOT_ACK")&&key.equals("DATA_LEN")){
            return true ;
        }
        return false ;
    }

    public String getGroupName() {
        return groupName;
    }

    public List<KeyValueItem> getItems(){
        return pairs;
    }

    public byte[] getBinaryData(){
        return data;
    }
}
