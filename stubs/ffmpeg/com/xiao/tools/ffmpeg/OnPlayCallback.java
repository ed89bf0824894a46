/*
 * Stand-in for the callback of the device maker's native FFmpeg player library, which can't be
 * had. Same shape as the original, so the app compiles and runs against it.
 */
package com.xiao.tools.ffmpeg;

/**
 * 播放回调
 */
public interface OnPlayCallback {
    /**
     * 播放状态( 0开始播放 其它播放出错或结束 )
     */
    void onPlayCode(int code);

    /**
     * 视频帧( ARGB像素 )
     */
    void onPlayFrame(int[] pixels, int width, int height);
}
