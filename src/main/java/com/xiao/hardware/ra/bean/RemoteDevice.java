/*
 * Mutable holder for one device found by search; cloneDevice copies the three fields into a new
 * instance, so later edits to either side don't affect the other.
 */
package com.xiao.hardware.ra.bean;

/**
 * 搜索到的远程设备
 */
public class RemoteDevice {
    public String name;//设备名称
    public String host;//设备地址
    public String rtsp;//视频流地址

    public RemoteDevice(String name, String host, String rtsp) {
        this.name = name;
        this.host = host;
        this.rtsp = rtsp;
    }

    public RemoteDevice cloneDevice() {
        return new RemoteDevice(name, host, rtsp);
    }
}
