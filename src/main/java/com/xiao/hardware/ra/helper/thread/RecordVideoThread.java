/*
 * load opens a new MP4 encoder and rounds the size down to even numbers. record stores the frame
 * source and starts the thread, which pulls, scales and encodes a frame about every 100 ms while
 * mRunning holds. stopRecord clears the flag and joins, so the caller blocks until the file is
 * finished. The listener gets 1 once after the first encoded frame, then one final 2 or -1 from
 * the recording thread; being a Thread, an instance can record only once.
 */
package com.xiao.hardware.ra.helper.thread;

import android.graphics.Bitmap;

import com.xiao.hardware.ra.helper.XHelper;

import org.jcodec.api.android.AndroidSequenceEncoder;

/**
 * 录像线程：每秒拉取10帧，编码为H.264 MP4保存到媒体文件夹
 */
public class RecordVideoThread extends Thread {
    private static final int FRAME_RATE = 10;//录像帧率
    private final AndroidSequenceEncoder mEncoder;//视频编码器
    private final int mWidth;//录像宽度
    private final int mHeight;//录像高度
    private VideoFrameListener mListener;//视频帧来源
    private volatile boolean mRunning;//线程运行状态
    private volatile boolean mRecording;//已写入首帧

    /**
     * 录像帧来源与状态回调
     */
    public interface VideoFrameListener {
        /**
         * 录像状态( 1开始录像 2录像完成 -1录像出错 )
         */
        void onRecordCode(int recordCode);

        /**
         * 获取当前帧，null表示暂无帧
         */
        Bitmap onRecordFrame();
    }

    private RecordVideoThread(AndroidSequenceEncoder encoder, int width, int height) {
        mEncoder = encoder;
        mWidth = width;
        mHeight = height;
    }

    /**
     * 创建录像线程
     *
     * @return null 编码器创建失败
     */
    public static RecordVideoThread load(int width, int height, String host) {
        // Clearing bit 0 rounds down, e.g. 641 x 481 records as 640 x 480.
        try {
            // H.264 needs even dimensions.
            return new RecordVideoThread(AndroidSequenceEncoder.createSequenceEncoder(
                    XHelper.getMediaFile(host, ".mp4"), FRAME_RATE), width & ~1, height & ~1);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 开始录像
     */
    public void record(VideoFrameListener listener) {
        mListener = listener;
        mRunning = true;
        start();
    }

    /**
     * 状态：是否正在录像
     */
    public boolean isRecording() {
        return mRecording;
    }

    /**
     * 停止录像，等待MP4写完
     */
    public void stopRecord() {
        // No interrupt: it would close the encoder's file channel mid-write.
        mRunning = false;
        try {
            join();
        } catch (InterruptedException ignored) {
        }
    }

    @Override
    public void run() {
        int code = 2;
        try {
            while (mRunning) {
                long time = System.currentTimeMillis();
                // Called on the recording thread, not the UI thread.
                Bitmap frame = mListener.onRecordFrame();
                if (frame != null) {
                    mEncoder.encodeImage(Bitmap.createScaledBitmap(frame, mWidth, mHeight, true));
                    if (!mRecording) {
                        mRecording = true;
                        mListener.onRecordCode(1);
                    }
                }
                // Sleeps out the rest of the 100 ms slot, e.g. 30 ms of work sleeps 70 ms; slower
                // frames sleep 0, and the rate falls below 10.
                Thread.sleep(Math.max(0, 1000 / FRAME_RATE - (System.currentTimeMillis() - time)));
            }
        } catch (Exception e) {
            // An encoding error or an interrupt ends the loop and reports -1.
            code = -1;
        }
        // Finished on every exit, so even a failed recording leaves a playable MP4.
        try {
            mEncoder.finish();
        } catch (Exception e) {
            code = -1;
        }
        mListener.onRecordCode(code);
    }
}
