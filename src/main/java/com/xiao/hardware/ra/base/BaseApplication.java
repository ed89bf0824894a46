/*
 * Runs once at process start to set up DialogX and the static context held by ShareHelper and
 * XHelper before any activity uses them.
 */
package com.xiao.hardware.ra.base;

import android.app.Application;

import com.kongzue.dialogx.DialogX;
import com.xiao.hardware.ra.helper.ShareHelper;
import com.xiao.hardware.ra.helper.XHelper;

public class BaseApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        DialogX.init(this);
        ShareHelper.init(this);
        XHelper.init(this);
    }
}
