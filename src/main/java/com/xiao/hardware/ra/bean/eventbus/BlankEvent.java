/*
 * Carries the code from a device's reply to the blank command.
 */
package com.xiao.hardware.ra.bean.eventbus;

public class BlankEvent {
    public int code;

    public BlankEvent(int code) {
        this.code = code;
    }
}
