/*
 * Stand-in for the vendor ADAS engine's settings object (com.drarilio.data.AdasConfig), part of a
 * closed engine that can't be had. Plain values: collision sensitivity (0 low, 1 middle, 2 high),
 * on/off switches (1 on), the lowest speeds in km/h at which lane and collision warnings apply,
 * and whether the engine trusts its calibration (1 yes).
 */
package com.drarilio.data;

public class AdasConfig {

    private int fcwSensitivity = 0;
    private int isLdwEnable = 1;
    private int isFcwEnable = 1;
    private int isStopgoEnable = 1;
    private int ldwMinVelocity = 30;
    private int fcwMinVelocity = 20;
    private int isCalibCredible = 0;

    public AdasConfig() {
    }

    public AdasConfig(AdasConfig other) {
        fcwSensitivity = other.fcwSensitivity;
        isLdwEnable = other.isLdwEnable;
        isFcwEnable = other.isFcwEnable;
        isStopgoEnable = other.isStopgoEnable;
        ldwMinVelocity = other.ldwMinVelocity;
        fcwMinVelocity = other.fcwMinVelocity;
        isCalibCredible = other.isCalibCredible;
    }

    public int getFcwSensitivity() {
        return fcwSensitivity;
    }

    public void setFcwSensitivity(int fcwSensitivity) {
        this.fcwSensitivity = fcwSensitivity;
    }

    public int getIsLdwEnable() {
        return isLdwEnable;
    }

    public void setIsLdwEnable(int isLdwEnable) {
        this.isLdwEnable = isLdwEnable;
    }

    public int getIsFcwEnable() {
        return isFcwEnable;
    }

    public void setIsFcwEnable(int isFcwEnable) {
        this.isFcwEnable = isFcwEnable;
    }

    public int getIsStopgoEnable() {
        return isStopgoEnable;
    }

    public void setIsStopgoEnable(int isStopgoEnable) {
        this.isStopgoEnable = isStopgoEnable;
    }

    public int getLdwMinVelocity() {
        return ldwMinVelocity;
    }

    public void setLdwMinVelocity(int ldwMinVelocity) {
        this.ldwMinVelocity = ldwMinVelocity;
    }

    public int getFcwMinVelocity() {
        return fcwMinVelocity;
    }

    public void setFcwMinVelocity(int fcwMinVelocity) {
        this.fcwMinVelocity = fcwMinVelocity;
    }

    public int getIsCalibCredible() {
        return isCalibCredible;
    }
}
