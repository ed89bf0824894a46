/*
 * Bound service that watches connectivity broadcasts from creation to destruction and posts
 * WifiEvent only when the Wi-Fi state flips. searchDevice ignores calls while a search runs;
 * otherwise it sends one UDP search request on a new thread and keeps JSON replies for up to
 * SEARCH_TIME ms. It then swaps in the new result list. SearchEvent 1 and 2 bracket each search.
 * getSearchDevices returns the last finished result, which is empty before the first search.
 */
package com.xiao.hardware.ra.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;

import com.xiao.hardware.ra.bean.RemoteDevice;
import com.xiao.hardware.ra.bean.eventbus.SearchEvent;
import com.xiao.hardware.ra.bean.eventbus.WifiEvent;
import com.xiao.hardware.ra.helper.RAConfig;
import com.xiao.hardware.ra.helper.XHelper;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 设备搜索服务：UDP广播搜索设备，并监听WLAN状态
 */
public class SearchDeviceService extends Service {
    private final SearchDeviceBinder mBinder = new SearchDeviceBinder();
    private volatile boolean mIsSearch = false;//是否正在搜索
    /**
     * This class only replaces the list and never edits it, so a reader sees either the whole old
     * result or the whole new one.
     */
    private volatile List<RemoteDevice> mSearchDevices = new ArrayList<>();//搜索结果
    private boolean mIsWifiConnect;//上次WLAN状态
    /**
     * WLAN状态监听
     */
    private final BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isConnect = XHelper.isConnectWLAN();
            if (isConnect != mIsWifiConnect) {
                mIsWifiConnect = isConnect;
                EventBus.getDefault().post(new WifiEvent(isConnect));
            }
        }
    };

    public class SearchDeviceBinder extends Binder {
        public SearchDeviceService getSearchDeviceService() {
            return SearchDeviceService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Seeded with the current state so only later changes are posted.
        mIsWifiConnect = XHelper.isConnectWLAN();
        registerReceiver(mWifiReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mWifiReceiver);
        super.onDestroy();
    }

    /**
     * 是否正在搜索
     */
    public boolean isSearch() {
        return mIsSearch;
    }

    /**
     * 上次搜索到的设备
     */
    public List<RemoteDevice> getSearchDevices() {
        return mSearchDevices;
    }

    /**
     * 搜索设备
     */
    public void searchDevice() {
        if (mIsSearch) return;
        mIsSearch = true;
        EventBus.getDefault().post(new SearchEvent(1));
        new Thread(() -> {
            // Keyed by sender host, so only the first answer from each host counts.
            Map<String, RemoteDevice> devices = new LinkedHashMap<>();
            // Bound to any free local port; replies come back to it.
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setBroadcast(true);
                byte[] data = new JSONObject().put("cmd", "search").toString().getBytes(StandardCharsets.UTF_8);
                // The ra.search.address system property can replace the limited broadcast address,
                // e.g. with a subnet broadcast address.
                InetAddress address = InetAddress.getByName(System.getProperty("ra.search.address", "255.255.255.255"));
                socket.send(new DatagramPacket(data, data.length, address, RAConfig.SEARCH_PORT));
                long end = System.currentTimeMillis() + RAConfig.SEARCH_TIME;
                byte[] buffer = new byte[2048];
                long remain;
                // Each receive waits only for what is left, e.g. a reply at 1500 ms leaves a 500
                // ms timeout. remain stays above 0, so the timeout never becomes 0, which would
                // wait forever.
                while ((remain = end - System.currentTimeMillis()) > 0) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.setSoTimeout((int) remain);
                    try {
                        socket.receive(packet);
                    } catch (SocketTimeoutException e) {
                        break;
                    }
                    try {
                        // The buffer is reused, so only packet.getLength() bytes belong to this
                        // reply; longer replies are cut at 2048 bytes.
                        JSONObject json = new JSONObject(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8));
                        String host = packet.getAddress().getHostAddress();
                        // The host comes from the sender address, not the JSON; an absent name or
                        // rtsp reads as empty.
                        devices.putIfAbsent(host, new RemoteDevice(json.optString("name"), host, json.optString("rtsp")));
                    } catch (Exception ignored) {
                        // A malformed answer is skipped.
                    }
                }
            } catch (Exception ignored) {
            }
            // Reached after any exception too, so the flag clears and SearchEvent 2 still follows;
            // a failed search yields an empty list.
            mSearchDevices = new ArrayList<>(devices.values());
            mIsSearch = false;
            EventBus.getDefault().post(new SearchEvent(2));
        }).start();
    }
}
