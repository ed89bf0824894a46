/*
 * Search progress from SearchDeviceService: code 1 started, 2 finished.
 */
package com.xiao.hardware.ra.bean.eventbus;

public class SearchEvent {
    public int code;

    public SearchEvent(int code) {
        this.code = code;
    }
}
