// Stand-in for the Philips Hue SDK (com.philips.lighting), which no registry serves: the colour modes a light
// reports in its "colormode" state field.
package com.philips.lighting.model;

public class PHLight {
    public enum PHLightColorMode {
        COLORMODE_NONE("none"),
        COLORMODE_CT("ct"),
        COLORMODE_HUE_SATURATION("hs"),
        COLORMODE_XY("xy");

        private final String value;

        PHLightColorMode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
