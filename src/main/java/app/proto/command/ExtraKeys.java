/*
 * Holds one constant key string, DEVICE_NAME, typed as Object.
 */
package app.proto.command;

public class ExtraKeys {

    public static final Object DEVICE_NAME_KEY = "DEVICE_NAME";
}
