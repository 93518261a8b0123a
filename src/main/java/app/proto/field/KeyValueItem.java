/*
 * Immutable pair of a key string and a value string, used as one entry of KeyValueCollection;
 * toString renders both for logging.
 */
package app.proto.field;

import java.io.Serializable;

public class KeyValueItem implements Serializable{

    private String key;
    private String value;

    public KeyValueItem(String key, String value){
        this.key = key;
        this.value = value;
    }

    public String getKey(){
        return key;
    }

    public String getValue(){
        return value;
    }

    @Override
    public String toString() {
        return "Item [key=" + key + ", value=" + value + "]";
    }

}
