/*
 * Text for tips and dialogs comes from getStringValue, which uses the language saved in
 * ShareHelper rather than the device locale, so ShareHelper.init must already have run. The screen
 * wake lock is built on first use, and one releaseWakeLock undoes any number of acquires.
 */
package com.xiao.hardware.ra.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.dialogs.TipDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.kongzue.dialogx.interfaces.OnDialogButtonClickListener;
import com.xiao.hardware.ra.helper.ShareHelper;
import com.xiao.hardware.ra.helper.XHelper;

/**
 * Activity base: builds the view through onLayout, onInitView and onInitData, in that order, and
 * hands mHandler's messages to onHandlerMessage.
 */
public abstract class BaseActivity extends AppCompatActivity {
    private static final String TAG = "RA";
    /**
     * The main looper makes messages sent from worker threads run on the UI thread.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            onHandlerMessage(msg);
        }
    };
    private PowerManager.WakeLock mWakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view is set before onInitView so its views can be found there.
        setContentView(onLayout());
        onInitView();
        onInitData();
    }

    protected abstract int onLayout();

    protected abstract void onInitView();

    protected abstract void onInitData();

    protected void onHandlerMessage(Message msg) {
    }

    /**
     * 获取当前语言的字符串
     */
    protected String getStringValue(int resId) {
        // A new configuration context is built on each call, e.g. with L_RUSSIAN stored, ids
        // resolve to the ru resources.
        return XHelper.getLanguageContext(this, ShareHelper.getLanguage()).getString(resId);
    }

    protected void tipSuccess(int resId) {
        TipDialog.show(getStringValue(resId), WaitDialog.TYPE.SUCCESS);
    }

    protected void tipFailed(int resId) {
        TipDialog.show(getStringValue(resId), WaitDialog.TYPE.ERROR);
    }

    /**
     * Only writes a debug log under the RA tag; nothing appears on screen.
     */
    protected void show(String message) {
        Log.d(TAG, message);
    }

    protected void show_message_dialog(int title, int message, int ok, OnDialogButtonClickListener<MessageDialog> okListener,
                                       int cancel, OnDialogButtonClickListener<MessageDialog> cancelListener, boolean cancelable) {
        // Each id is resolved in the saved language, then the String overload builds the dialog.
        show_message_dialog(getStringValue(title), getStringValue(message), getStringValue(ok), okListener,
                getStringValue(cancel), cancelListener, cancelable);
    }

    protected void show_message_dialog(String title, String message, String ok, OnDialogButtonClickListener<MessageDialog> okListener,
                                       String cancel, OnDialogButtonClickListener<MessageDialog> cancelListener, boolean cancelable) {
        MessageDialog.show(title, message, ok, cancel)
                .setOkButton(okListener)
                .setCancelButton(cancelListener)
                .setCancelable(cancelable);
    }

    /**
     * 保持屏幕常亮
     */
    protected void acquireWakeLock() {
        if (mWakeLock == null) {
            PowerManager manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness.
            mWakeLock = manager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG + ":video");
            mWakeLock.setReferenceCounted(false);
        }
        // There is no timeout, so the lock stays held until releaseWakeLock.
        mWakeLock.acquire();
    }

    protected void releaseWakeLock() {
        // Does nothing if the lock was never acquired or is already released.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }
}
