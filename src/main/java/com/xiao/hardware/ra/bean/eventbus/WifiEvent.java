/*
 * Posted by SearchDeviceService only when the WLAN connected state changes.
 */
package com.xiao.hardware.ra.bean.eventbus;

public class WifiEvent {
    public boolean isConnect;

    public WifiEvent(boolean isConnect) {
        this.isConnect = isConnect;
    }
}
