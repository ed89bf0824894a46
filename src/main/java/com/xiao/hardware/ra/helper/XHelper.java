/*
 * Static helpers, most of which read the application context stored by init, so init must run
 * first, as BaseApplication does. Photos and recordings share one external media folder. Their
 * names are built from the device host and a millisecond timestamp, so captures from different
 * devices or moments get different names.
 */
package com.xiao.hardware.ra.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Size;

import com.xiao.hardware.ra.helper.RAConfig.LANGUAGE;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * 通用工具
 */
public class XHelper {
    private static Context mContext;

    public static void init(Context context) {
        mContext = context;
    }

    /**
     * 录像时长文本，例如 65000 ms 为 "00:01:05"
     */
    public static String getDurationText(long duration) {
        long seconds = duration / 1000;
        // Hours don't wrap at a day, e.g. 3723000 ms is 3723 s and shows as 01:02:03; Locale.US
        // keeps the digits ASCII.
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static Size getScreenSize() {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        return new Size(metrics.widthPixels, metrics.heightPixels);
    }

    public static boolean isConnectWLAN() {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the Wi-Fi network is checked; mobile data counts as not connected.
        NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    public static boolean verificationDevType(String devType) {
        return Arrays.asList(RAConfig.SUPPORT_DEV_TYPES).contains(devType);
    }

    public static Context getLanguageContext(Context context, LANGUAGE language) {
        // Copying the configuration changes only the locale and leaves the caller's own resources
        // as they are.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(language.locale));
        return context.createConfigurationContext(configuration);
    }

    /**
     * 媒体文件夹(拍照与录像)
     */
    public static File getMediaFolder() {
        File folder = new File(mContext.getExternalFilesDir(null), "media");
        // mkdirs does nothing when the folder already exists.
        folder.mkdirs();
        return folder;
    }

    /**
     * 媒体文件，以设备地址及当前时间命名
     */
    public static File getMediaFile(String host, String suffix) {
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(getMediaFolder(), host + "_" + time + suffix);
    }

    /**
     * 保存当前帧为JPEG
     *
     * @return true 保存成功 false 保存失败
     */
    public static boolean takePicture(String host, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(getMediaFile(host, ".jpg"))) {
            // Quality is 90 of 100; a failure opening or closing the file also returns false.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        }
    }
}
