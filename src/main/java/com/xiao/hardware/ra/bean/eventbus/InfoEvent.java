/*
 * Carries the reply to the info command sent on each connect.
 */
package com.xiao.hardware.ra.bean.eventbus;

public class InfoEvent {
    public int code;
    public String dev_type;

    public InfoEvent(int code, String dev_type) {
        this.code = code;
        this.dev_type = dev_type;
    }
}
