/*
 * Bound service that keeps at most one TCP control connection to a device and exchanges
 * newline-separated JSON over it. Connecting, writing commands and the final close all run in
 * order on one single-thread executor. Each connection gets its own reader thread, which turns
 * replies into EventBus events and reports the loss. The socket and device fields change only
 * under the instance lock. disconnect clears them only when handed the current socket, so a stale
 * reader cannot drop a newer connection.
 */
package com.xiao.hardware.ra.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.xiao.hardware.ra.bean.RemoteDevice;
import com.xiao.hardware.ra.bean.eventbus.BlankEvent;
import com.xiao.hardware.ra.bean.eventbus.ConnectionEvent;
import com.xiao.hardware.ra.bean.eventbus.ConnmodeEvent;
import com.xiao.hardware.ra.bean.eventbus.ImagemodeEvent;
import com.xiao.hardware.ra.bean.eventbus.InfoEvent;
import com.xiao.hardware.ra.bean.eventbus.PaletteEvent;
import com.xiao.hardware.ra.bean.eventbus.SynctimeEvent;
import com.xiao.hardware.ra.helper.RAConfig;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 设备控制服务：TCP连接设备，每行一个JSON命令/应答
 */
public class SocketService extends Service {
    private final SocketServiceBinder mBinder = new SocketServiceBinder();
    /**
     * One thread keeps writes in call order and never runs a write alongside a connect.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();//连接及发送线程
    private volatile Socket mSocket;//当前连接
    private volatile RemoteDevice mConnectionDevice;//当前连接设备

    public class SocketServiceBinder extends Binder {
        public SocketService getSocketService() {
            return SocketService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Queued behind any pending connect, so that connection is closed too.
        mExecutor.execute(() -> disconnect(mSocket));
        // shutdown still runs queued tasks, including the disconnect above, but takes no new ones.
        mExecutor.shutdown();
    }

    /**
     * 是否已连接
     */
    public boolean isConnect() {
        // Reflects only the socket field, which is set after a connect succeeds and cleared by
        // disconnect.
        return mSocket != null;
    }

    /**
     * 当前连接设备
     */
    public RemoteDevice getConnectionDevice() {
        return mConnectionDevice;
    }

    /**
     * 连接设备
     *
     * @param device        设备
     * @param isAutoConnect 是否自动连接
     */
    public void connectDevice(RemoteDevice device, boolean isAutoConnect) {
        // Event 1 is posted on the caller's thread before any network work; 2, 3 and 4 come from
        // worker threads.
        EventBus.getDefault().post(new ConnectionEvent(1, isAutoConnect));
        mExecutor.execute(() -> {
            // The previous connection closes without event 4: its reader finds its socket no
            // longer current and stays silent.
            disconnect(mSocket);
            Socket socket = new Socket();
            try {
                // Waits at most 3000 ms; a refused or timed-out connect posts 2 and leaves no
                // current connection.
                socket.connect(new InetSocketAddress(device.host, RAConfig.CONTROL_PORT), 3000);
            } catch (IOException e) {
                closeQuietly(socket);
                EventBus.getDefault().post(new ConnectionEvent(2, isAutoConnect));
                return;
            }
            // Holding the same lock as disconnect keeps it from running between the two writes.
            synchronized (this) {
                mSocket = socket;
                mConnectionDevice = device;
            }
            EventBus.getDefault().post(new ConnectionEvent(3, isAutoConnect));
            new Thread(() -> read(socket, isAutoConnect)).start();
            // info is the first command on every connection; its reply arrives as an InfoEvent
            // with the dev_type.
            write(socket, "info");
        });
    }

    /**
     * 图像刷新
     */
    public void blankRefresh() {
        send("blank");
    }

    /**
     * 同步设备时间
     */
    public void syncDeviceTime() {
        // Sends the phone's clock in epoch milliseconds.
        send("synctime", "time", System.currentTimeMillis());
    }

    /**
     * 焦距控制
     */
    public void focusingControlDevice(RAConfig.FOCUSING focusing) {
        // E.g. FOCUSING_PLUS sends focusing 2.
        send("focusing", "focusing", focusing.value);
    }

    /**
     * 获取融合模式
     */
    public void getImagemodeParameter() {
        // Without a value the command reads the setting, and with one it sets it; both replies
        // arrive as ImagemodeEvent.
        send("imagemode");
    }

    /**
     * 设置融合模式
     */
    public void setImagemodeParameter(RAConfig.IMAGEMODE imagemode) {
        send("imagemode", "imagemode", imagemode.value);
    }

    /**
     * 获取调色板
     */
    public void getPaletteParameter() {
        send("palette");
    }

    /**
     * 设置调色板
     */
    public void setPaletteParameter(RAConfig.PALETTES palette) {
        send("palette", "palette", palette.value);
    }

    /**
     * 获取网络模式
     */
    public void getConnmodeParameter() {
        send("connmode");
    }

    /**
     * 设置网络模式
     */
    public void setConnmodeParameter(RAConfig.CONNMODE connmode, String ssid, String pwd) {
        // ssid and pwd go out under those names, while the reply splits them into ap_ and sta_
        // fields.
        send("connmode", "connmode", connmode.value, "ssid", ssid, "pwd", pwd);
    }

    /**
     * 发送命令(未连接时不发送)
     *
     * @param cmd   命令
     * @param pairs 参数名与参数值交替
     */
    private void send(String cmd, Object... pairs) {
        // mSocket is read once, on the calling thread. Commands sent while disconnected are
        // dropped, and one queued for a socket that closes before it runs fails silently.
        Socket socket = mSocket;
        if (socket == null) return;
        mExecutor.execute(() -> write(socket, cmd, pairs));
    }

    /**
     * 写入一行命令(仅在发送线程调用)
     */
    private void write(Socket socket, String cmd, Object... pairs) {
        try {
            JSONObject json = new JSONObject().put("cmd", cmd);
            // pairs must alternate String names and values; an odd count throws, and the whole
            // command is dropped.
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
            OutputStream out = socket.getOutputStream();
            // JSON output escapes newlines inside strings, so each command stays on one line.
            out.write((json + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (Exception ignored) {
            // A broken connection is reported by the reader.
        }
    }

    /**
     * 读取应答，直到连接结束
     */
    private void read(Socket socket, boolean isAutoConnect) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            // Ends when the device closes the connection (null), or when the socket is closed or
            // fails (IOException).
            while ((line = reader.readLine()) != null) {
                try {
                    dispatch(new JSONObject(line));
                } catch (Exception ignored) {
                }
            }
        } catch (IOException ignored) {
        }
        // Only a connection still current was lost; one we closed ourselves ends quietly.
        if (disconnect(socket)) {
            EventBus.getDefault().post(new ConnectionEvent(4, isAutoConnect));
        }
    }

    /**
     * 应答转事件
     */
    private void dispatch(JSONObject json) {
        // A missing code reads as 0.
        int code = json.optInt("code");
        Object event;
        switch (json.optString("cmd")) {
            case "info":
                event = new InfoEvent(code, json.optString("dev_type"));
                break;
            case "blank":
                event = new BlankEvent(code);
                break;
            case "synctime":
                event = new SynctimeEvent(code);
                break;
            case "imagemode":
                event = new ImagemodeEvent(code, RAConfig.IMAGEMODE.valueOf(json.optInt("imagemode")));
                break;
            case "palette":
                event = new PaletteEvent(code, RAConfig.PALETTES.valueOf(json.optInt("palette")));
                break;
            case "connmode":
                event = new ConnmodeEvent(code, RAConfig.CONNMODE.valueOf(json.optInt("connmode")),
                        json.optString("ap_ssid"), json.optString("ap_pwd"),
                        json.optString("sta_ssid"), json.optString("sta_pwd"));
                break;
            default:
                // Unknown commands post nothing.
                return;
        }
        EventBus.getDefault().post(event);
    }

    /**
     * 断开连接
     *
     * @return true 断开的是当前连接 false 不是当前连接
     */
    private synchronized boolean disconnect(Socket socket) {
        // A second call for the same socket returns false, so the close and event 4 happen at most
        // once per connection.
        if (socket == null || socket != mSocket) return false;
        mSocket = null;
        mConnectionDevice = null;
        // Closing also ends the reader blocked in readLine with an IOException.
        closeQuietly(socket);
        return true;
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
