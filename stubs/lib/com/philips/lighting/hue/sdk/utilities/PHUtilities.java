// Stand-in for the Philips Hue SDK (com.philips.lighting), which no registry serves: an sRGB colour as the CIE 1931
// xy point a light of the given model is sent.
package com.philips.lighting.hue.sdk.utilities;

import android.graphics.Color;

public final class PHUtilities {
    private PHUtilities() {
    }

    /**
     * Gamma-expands the sRGB channels, converts them to CIE XYZ (D65, wide gamut) and returns {x, y}. Black, which
     * has no chromaticity, gives the D65 white point. The model id is accepted; every model gets the same point.
     */
    public static float[] calculateXY(int color, String model) {
        float r = expand(Color.red(color) / 255f);
        float g = expand(Color.green(color) / 255f);
        float b = expand(Color.blue(color) / 255f);
        float x = r * 0.664511f + g * 0.154324f + b * 0.162028f;
        float y = r * 0.283881f + g * 0.668433f + b * 0.047685f;
        float z = r * 0.000088f + g * 0.072310f + b * 0.986039f;
        float sum = x + y + z;
        if (sum == 0f) {
            return new float[]{0.3127f, 0.3290f};
        }
        return new float[]{x / sum, y / sum};
    }

    private static float expand(float channel) {
        return channel > 0.04045f ? (float) Math.pow((channel + 0.055f) / 1.055f, 2.4f) : channel / 12.92f;
    }
}
