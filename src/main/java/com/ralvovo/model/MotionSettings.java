/*
 * Carries four motion-detection settings as strings, each null until set. The setters return the
 * instance, so one object can be built in a chain such as new
 * MotionSettings().setMotion("1").setMotionArea(area).
 */
package com.ralvovo.model;

public class MotionSettings {
    private String motion = null;
    private String humanDetection = null;
    private String impactSensitivity = null;
    private String motionArea = null;

    public String getHumanDetection() {
        return this.humanDetection;
    }

    public String getImpactSensitivity() {
        return this.impactSensitivity;
    }

    public String getMotionArea() {
        return this.motionArea;
    }

    public String getMotion() {
        return this.motion;
    }

    /**
     * Each setter stores the value as given, with no check, and returns this same instance.
     */
    public MotionSettings setHumanDetection(String humanDetection) {
        this.humanDetection = humanDetection;
        return this;
    }

    public MotionSettings setImpactSensitivity(String impactSensitivity) {
        this.impactSensitivity = impactSensitivity;
        return this;
    }

    public MotionSettings setMotionArea(String motionArea) {
        this.motionArea = motionArea;
        return this;
    }

    public MotionSettings setMotion(String motion) {
        this.motion = motion;
        return this;
    }

    /**
     * An unset field prints as "null".
     */
    public String toString() {
        return "motion:" + this.motion +
                " humanDetection:" + this.humanDetection +
                " impactSensitivity:" + this.impactSensitivity +
                " motionArea:" + this.motionArea;
    }
}
