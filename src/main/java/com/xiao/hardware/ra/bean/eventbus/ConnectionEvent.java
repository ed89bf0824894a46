/*
 * Posted by SocketService with code 1 connecting, 2 failed, 3 connected or 4 lost.
 */
package com.xiao.hardware.ra.bean.eventbus;

public class ConnectionEvent {
    public int code;
    public boolean isAutoConnect;

    public ConnectionEvent(int code, boolean isAutoConnect) {
        this.code = code;
        this.isAutoConnect = isAutoConnect;
    }
}
