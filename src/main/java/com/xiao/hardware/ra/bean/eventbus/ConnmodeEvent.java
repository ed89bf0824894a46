/*
 * Carries a connmode reply: its code, the mode mapped through CONNMODE.valueOf (anything but 0 is
 * STA), and the access point and station names and passwords. These are read with optString, so
 * absent fields arrive empty.
 */
package com.xiao.hardware.ra.bean.eventbus;

import com.xiao.hardware.ra.helper.RAConfig;

public class ConnmodeEvent {
    public int code;
    public RAConfig.CONNMODE connmode;
    public String ap_ssid;
    public String ap_pwd;
    public String sta_ssid;
    public String sta_pwd;

    public ConnmodeEvent(int code, RAConfig.CONNMODE connmode, String ap_ssid, String ap_pwd, String sta_ssid, String sta_pwd) {
        this.code = code;
        this.connmode = connmode;
        this.ap_ssid = ap_ssid;
        this.ap_pwd = ap_pwd;
        this.sta_ssid = sta_ssid;
        this.sta_pwd = sta_pwd;
    }
}
