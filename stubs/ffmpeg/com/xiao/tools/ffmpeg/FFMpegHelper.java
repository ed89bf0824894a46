/*
 * Stand-in for the device maker's native FFmpeg player library, which can't be had. Plays the
 * camera's MJPEG stream over HTTP (multipart/x-mixed-replace) in plain Java.
 */
package com.xiao.tools.ffmpeg;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import javax.imageio.ImageIO;

/**
 * 音视频处理器
 */
public class FFMpegHelper {
    private Thread mPlayThread;//播放线程
    private HttpURLConnection mConnection;//视频流连接
    private volatile boolean mPlay;//播放状态
    private static final byte[] LF = {'\n'};

    /**
     * 开始播放视频流
     */
    public synchronized void playVideo(String url, OnPlayCallback callback) {
        release();
        mPlayThread = new Thread(() -> play(url, callback));
        mPlayThread.start();
    }

    /**
     * 状态：是否正在播放
     */
    public boolean isPlay() {
        return mPlay;
    }

    /**
     * 停止播放
     */
    public synchronized void release() {
        mPlay = false;
        if (mPlayThread != null) {
            mPlayThread.interrupt();
            mPlayThread = null;
        }
        if (mConnection != null) {
            mConnection.disconnect();
            mConnection = null;
        }
    }

    /**
     * 播放线程：读取并解码MJPEG视频流
     */
    private void play(String url, OnPlayCallback callback) {
        Thread self = Thread.currentThread();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            synchronized (this) {
                if (mPlayThread != self) return;
                mConnection = connection;
            }
            InputStream in = new BufferedInputStream(connection.getInputStream());
            String type = connection.getContentType();
            byte[] mark = ("\n--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes();
            if (!call(self, true, () -> callback.onPlayCode(0))) return;
            readUntil(in, LF);
            // Each part ends at the next boundary line; "--" after it ends the stream.
            do {
                int length = -1;
                for (String header; !(header = new String(readUntil(in, LF)).trim()).isEmpty(); ) {
                    if (header.toLowerCase().startsWith("content-length:")) {
                        length = Integer.parseInt(header.substring(15).trim());
                    }
                }
                byte[] data = length < 0 ? readUntil(in, mark) : in.readNBytes(length);
                if (length >= 0) readUntil(in, mark);
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
                if (image == null) continue;
                int width = image.getWidth(), height = image.getHeight();
                int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
                if (!call(self, true, () -> callback.onPlayFrame(pixels, width, height))) return;
            } while (!new String(readUntil(in, LF)).trim().equals("--"));
        } catch (Exception ignored) {
        } finally {
            if (connection != null) connection.disconnect();
        }
        call(self, false, () -> callback.onPlayCode(-1));
    }

    /**
     * 回调(release之后不再回调)
     */
    private synchronized boolean call(Thread self, boolean play, Runnable action) {
        if (mPlayThread != self) return false;
        mPlay = play;
        action.run();
        return true;
    }

    /**
     * 读取到标记为止，返回标记前的数据
     */
    private static byte[] readUntil(InputStream in, byte[] mark) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // mark[0] occurs only at its start, so a mismatch restarts the match at this byte.
        for (int n = 0; n < mark.length; ) {
            int b = in.read();
            if (b < 0) throw new EOFException();
            out.write(b);
            n = b == mark[n] ? n + 1 : b == mark[0] ? 1 : 0;
        }
        return Arrays.copyOf(out.toByteArray(), out.size() - mark.length);
    }
}
