/*
 * Carries the code from a device's reply to the synctime command.
 */
package com.xiao.hardware.ra.bean.eventbus;

public class SynctimeEvent {
    public int code;

    public SynctimeEvent(int code) {
        this.code = code;
    }
}
