/*
 * Home screen that finds a remote device on the WLAN, connects to it, plays its RTSP stream, and
 * records video or saves pictures from that stream. Two bound services feed the screen through
 * EventBus events, and the handlers react to each event's code: searching leads to an automatic
 * connect, connecting starts playback, and disconnecting tears playback down. Decoded frames
 * arrive through onPlayFrame into one shared bitmap guarded by a read/write lock, and the record
 * thread pulls copies of it through onRecordFrame. Handler messages drive the recording clock and
 * a five-second stream watchdog. The option popups are built lazily and sized from the left menu's
 * measured size, and a language change discards them all.
 */
package com.xiao.hardware.ra.ui.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.kongzue.dialogx.dialogs.BottomDialog;
import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.kongzue.dialogx.interfaces.OnBindView;
import com.kongzue.dialogx.interfaces.OnDialogButtonClickListener;
import com.xiao.hardware.ra.R;
import com.xiao.hardware.ra.adapter.DevicesAdapter;
import com.xiao.hardware.ra.base.BaseActivity;
import com.xiao.hardware.ra.bean.RemoteDevice;
import com.xiao.hardware.ra.bean.eventbus.BlankEvent;
import com.xiao.hardware.ra.bean.eventbus.ConnectionEvent;
import com.xiao.hardware.ra.bean.eventbus.ConnmodeEvent;
import com.xiao.hardware.ra.bean.eventbus.ImagemodeEvent;
import com.xiao.hardware.ra.bean.eventbus.InfoEvent;
import com.xiao.hardware.ra.bean.eventbus.PaletteEvent;
import com.xiao.hardware.ra.bean.eventbus.SearchEvent;
import com.xiao.hardware.ra.bean.eventbus.SynctimeEvent;
import com.xiao.hardware.ra.bean.eventbus.WifiEvent;
import com.xiao.hardware.ra.helper.RAConfig;
import com.xiao.hardware.ra.helper.RAConfig.FOCUSING;
import com.xiao.hardware.ra.helper.RAConfig.IMAGEMODE;
import com.xiao.hardware.ra.helper.RAConfig.LANGUAGE;
import com.xiao.hardware.ra.helper.RAConfig.PALETTES;
import com.xiao.hardware.ra.helper.ShareHelper;
import com.xiao.hardware.ra.helper.XHelper;
import com.xiao.hardware.ra.helper.thread.RecordVideoThread;
import com.xiao.hardware.ra.service.SearchDeviceService;
import com.xiao.hardware.ra.service.SocketService;
import com.xiao.hardware.ra.view.popupview.CommonPopupWindow;
import com.xiao.tools.ffmpeg.FFMpegHelper;
import com.xiao.tools.ffmpeg.OnPlayCallback;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The activity is its own OnPlayCallback, so FFMpegHelper reports play status and decoded frames
 * straight to it. It is also the VideoFrameListener that the record thread asks for frames. Both
 * roles touch mVideoFrameBitmap from outside the UI thread, which is why access to that bitmap
 * goes through mReadWriteLock.
 */
public class HomeActivity extends BaseActivity implements OnPlayCallback, RecordVideoThread.VideoFrameListener {
    /**
     * Handler message that refreshes the recording duration label. Each run reposts itself 500 ms
     * later, so the loop runs until stopRecord removes the pending messages.
     */
    private static final int WHAT_RECORD_TIME = 1;//录像
    /**
     * Handler message used as a stream watchdog. Every decoded frame pushes it 5000 ms into the
     * future, so it only fires after five seconds with no frames. It then restarts playback if a
     * device is still connected.
     */
    private static final int WHAT_RTSP_REPLAY = 2;//缓冲
    /**
     * Wall-clock millis taken when recording starts. The duration label is measured from it, and
     * stopRecord compares it against 2000 ms to catch very short recordings.
     */
    private long mRecordStartTime = 0;//录像开始时间
    private FFMpegHelper mFFMpegHelper;//音视频处理器
    private View mHomeLeftMenuRoot;//左侧主菜单根视图
    private View mHomeRightMenuRoot;//右侧主菜单根视图
    private View mHomeLeftMenuLayout;//左侧主菜单容器
    private View mHomeRightMenuLayout;//右侧主菜单容器
    private ImageView mHomeGalleryBtn;//媒体按钮
    private TextView mHomeGalleryText;//媒体按钮标题
    private ImageView mHomePictureBtn;//拍照按钮
    private TextView mHomePictureText;//拍照按钮标题
    private ImageView mHomeRecordBtn;//录像按钮
    private TextView mHomeRecordText;//录像按钮标题
    private ImageView mHomeBlankBtn;//图像刷新按钮
    private TextView mHomeBlankText;//图像刷新按钮标题
    private ImageView mHomeFocusingBtn;//焦距按钮
    private TextView mHomeFocusingText;//焦距按钮标题
    private ImageView mHomeImagemodeBtn;//融合按钮
    private TextView mHomeImagemodeText;//融合按钮标题
    private ImageView mHomePaletteBtn;//调色板按钮
    private TextView mHomePaletteText;//调色板按钮标题
    private ImageView mHomeSettingBtn;//设置按钮
    private TextView mHomeSettingText;//设置按钮标题
    private ImageView mVideoFrameView;//视频帧显示视图
    private ImageView mHomeVideoPlayImage;//视频播放按钮
    private TextView mHomeVideoRecordTime;//录像时长显示视图
    /**
     * Stays 0 until the left menu root has been laid out once. Every popup and bottom-dialog show
     * method returns early while either base size is 0, so no popup can open before that first
     * layout.
     */
    private int mPopupWindowBaseWidth = 0;//弹窗基础宽度
    private int mPopupWindowBaseHeight = 0;//弹窗基础高度
    private CommonPopupWindow mPopupFocusingWindowView;//焦距弹窗视图
    private LinearLayout mPopupFocusingLayout;//焦距弹窗容器
    private ImageView mPopupFocusingLowerView;//焦距弹窗缩小按钮
    private ImageView mPopupFocusingPlusView;//焦距弹窗放大按钮
    private CommonPopupWindow mPopupImagemodeWindowView;//融合弹窗视图
    private View mPopupImagemodeLayout;//融合弹窗容器
    private View mPopupImagemodeThermal;//热成像选项
    private View mPopupImagemodeBlend;//融合选项
    private View mPopupImagemodeGlimmer;//星光选项
    private View mPopupImagemodePip;//画中画选项
    private ImageView mPopupImagemodeThermalSelect;//热成像选项指示视图
    private ImageView mPopupImagemodeBlendSelect;//融合选项指示视图
    private ImageView mPopupImagemodeGlimmerSelect;//星光选项指示视图
    private ImageView mPopupImagemodePipSelect;//画中画选项指示视图
    private CommonPopupWindow mPopupPaletteWindowView;//调色板弹窗视图
    private View mPopupPaletteLayout;//调色板容器
    private View mPopupPaletteRainbow;//彩虹选项
    private View mPopupPaletteIron;//铁虹选项
    private View mPopupPaletteCool;//冷虹选项
    private View mPopupPaletteWhitehot;//白热选项
    private View mPopupPaletteBlackhot;//黑热选项
    private ImageView mPopupPaletteRainbowSelect;//彩虹选项指示视图
    private ImageView mPopupPaletteIronSelect;//铁虹选项指示视图
    private ImageView mPopupPaletteCoolSelect;//冷虹选项指示视图
    private ImageView mPopupPaletteWhitehotSelect;//白热选项指示视图
    private ImageView mPopupPaletteBlackhotSelect;//黑热选项指示视图
    private CommonPopupWindow mPopupSettingWindowView;//设置弹窗视图
    private View mPopupSettingLayout;//设置弹窗容器
    private View mPopupSettingSearch;//设置搜索选项
    private View mPopupSettingDevices;//设置设备选项
    private View mPopupSettingSynctime;//设置同步时间选项
    private View mPopupSettingLanguageEnglish;//设置英语选项
    private View mPopupSettingLanguageRussian;//设置俄语选项
    private View mPopupSettingLanguageChinese;//设置中文选项
    private View mPopupSettingVersion;//设置版本选项
    private ImageView mPopupSettingLanguageEnglishSelect;//设置英语指示视图
    private ImageView mPopupSettingLanguageRussianSelect;//设置俄语指示视图
    private ImageView mPopupSettingLanguageChineseSelect;//设置中文指示视图
    private BottomDialog mPopupDevicesWindowView;//设备弹窗视图
    private View mPopupDevicesRoot;//设备弹窗容器
    /**
     * Set while the devices dialog binds, as 60% of mPopupWindowBaseHeight truncated to int. For
     * example, a base height of 800 gives 480 px.
     */
    private int mPopupDevicesRootHeight;//设备弹窗高度
    /**
     * The root height minus the popup_devices_button_height dimension, for example 480 − 96 = 384.
     * The same value is passed to DevicesAdapter.
     */
    private int mPopupDevicesListViewHeight;//列表视图高度
    private ListView mPopupDeviceListView;//设备列表视图
    private View mPopupDevicesSearch;//设备搜索按钮
    private View mPopupDevicesSettings;//设备配置按钮
    private DevicesAdapter mPopupDevicesAdapter;//设备列表适配器
    private BottomDialog mPopupConfigWindowView;//配置弹窗视图
    private View mPopupConfigAp;//AP选项视图
    private ImageView mPopupConfigApSelect;//AP指示视图
    private View mPopupConfigSta;//STA选项视图
    private ImageView mPopupConfigStaSelect;//STA指示视图
    private View mPopupConfigApInput;//AP输入视图
    private EditText mPopupConfigApssidInput;//AP-SSID输入框
    private EditText mPopupConfigAppwdInput;//AP-PWD输入框
    private View mPopupConfigStaInput;//STA输入视图
    private EditText mPopupConfigStassidInput;//STA-SSID输入框
    private EditText mPopupConfigStapwdInput;//STA-PWD输入框
    private View mPopupConfigConfirm;//配置确认按钮
    private View mPopupConfigCancel;//配置取消按钮
    /**
     * Filled asynchronously when the search service binds and reset to null when it disconnects.
     * For this reason the handlers test it for null before calling it.
     */
    private SearchDeviceService mSearchService;
    private SocketService mSocketService;
    private Animation mLoadVideoAnimation;
    /**
     * Written by onPlayFrame and set back to null each time a stream starts. It is read by
     * onRecordFrame and takePicture and shown in mVideoFrameView.
     */
    private Bitmap mVideoFrameBitmap;
    /**
     * Non-null only from a successful startRecord until stopRecord. The record button uses null to
     * decide whether a tap starts or stops recording.
     */
    private RecordVideoThread mRecordThread;
    /**
     * Guards mVideoFrameBitmap and its pixels. onPlayFrame writes and onPlayCode(0) clears under
     * the write lock; onRecordFrame and takePicture read under the read lock.
     */
    private final ReadWriteLock mReadWriteLock = new ReentrantReadWriteLock();

    @Override
    protected int onLayout() {
        return R.layout.activity_home;
    }

    @Override
    protected void onInitView() {
        initHomeView();
    }

    @Override
    protected void onInitData() {
        // Registration comes before the services are bound, so search and connection events raised
        // once they bind can already reach the @Subscribe handlers.
        EventBus.getDefault().register(this);
        // One helper is created for the activity's lifetime and reused for every playVideo call.
        // It is released on disconnect, on a device switch, after a connection-mode change, and in
        // onDestroy.
        mFFMpegHelper = new FFMpegHelper();
        initService();
        // Reads the saved language and applies the menu texts. This also writes the language back
        // through ShareHelper.
        initLanguage();
    }

    @Override
    protected void onHandlerMessage(Message msg) {
        switch (msg.what) {
            case WHAT_RECORD_TIME:
                // The text is set through post so it runs on the UI thread. The shown value is now
                // minus mRecordStartTime formatted by XHelper.getDurationText; for example, 65,000
                // ms after the start it formats 65,000.
                mHomeVideoRecordTime.post(() -> mHomeVideoRecordTime.setText(XHelper.getDurationText(System.currentTimeMillis() - mRecordStartTime)));
                mHandler.sendEmptyMessageDelayed(WHAT_RECORD_TIME, 500);
                break;
            case WHAT_RTSP_REPLAY:
                // The watchdog only replays while connected. A disconnect event also removes any
                // pending message, so a stale timeout cannot restart the stream.
                if (checkConnectDevice()) {
                    playVideoStream();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The same ServiceConnection objects that initService bound with are unbound here.
        // EventBus is unregistered before playback is released, so no later event handler runs
        // against the released helper.
        unbindService(mSearchDeviceConnect);
        unbindService(mSocketConnect);
        EventBus.getDefault().unregister(this);
        // Recording is stopped before the player is released. stopRecord does nothing when no
        // recording is running.
        stopRecord();
        mFFMpegHelper.release();
        // Releases the wake lock that is acquired when a connection succeeds (ConnectionEvent code
        // 3).
        releaseWakeLock();
    }

    @Override
    public void onRecordCode(int recordCode) {
    }

    @Override
    public Bitmap onRecordFrame() {
        Bitmap bitmap = null;
        // The null check sits under the read lock too, so onPlayCode(0) cannot clear the bitmap
        // before the copy.
        mReadWriteLock.readLock().lock();
        if (mVideoFrameBitmap != null) {
            bitmap = mVideoFrameBitmap.copy(Bitmap.Config.ARGB_8888,true);
        }
        mReadWriteLock.readLock().unlock();
        return bitmap;
    }

    /**
     * 刷新录像按钮控件
     *
     * @param state 录像状态( true正在录像 false停止录像 )
     */
    private void updateRecordView(boolean state) {
        // Posted to the button so the view changes run on the UI thread, whichever thread calls
        // this method.
        mHomeRecordBtn.post(() -> {
            mHomeRecordBtn.setImageResource(state ?
                    R.mipmap.ic_home_record_focus : R.mipmap.ic_home_record_normal);
            // The duration label is visible only while recording, and hidden again (GONE) when
            // recording stops.
            mHomeVideoRecordTime.setVisibility(state ? View.VISIBLE : View.GONE);
            mHomeRecordText.setText(state ?
                    getStringValue(R.string.home_menu_record_stop) :
                    getStringValue(R.string.home_menu_record_start));
        });
    }

    /**
     * 开始录像
     */
    private void startRecord() {
        // Recording needs a connected device and a stream that FFMpegHelper reports as playing.
        // Otherwise only a tip is shown.
        if (!checkConnectDevice() || !mFFMpegHelper.isPlay()) {
            tipFailed(R.string.record_video_noplay_error);
            return;
        }
        // When a thread already exists this method does nothing. The record button sends such taps
        // to stopRecord instead.
        if (mRecordThread == null) {
            // The recording size is taken from the frame view's current size. A width × height of
            // 0 or less means the view has not been laid out yet.
            if (mVideoFrameView == null || mVideoFrameView.getWidth() * mVideoFrameView.getHeight() <= 0) {
                tipFailed(R.string.record_video_videsize_error);
                return;
            }
            // Built from the view size and the connected device's host. A null result means the
            // thread could not be set up, and that case is handled on the next check.
            mRecordThread = RecordVideoThread.load(mVideoFrameView.getWidth(),
                    mVideoFrameView.getHeight(), mSocketService.getConnectionDevice().host);
            if (mRecordThread == null) {
                tipFailed(R.string.record_video_init_error);
                return;
            }
            // Passes this activity as the frame source. From here on the thread calls
            // onRecordFrame to pull frames.
            mRecordThread.record(this);
            updateRecordView(true);
            // The start time is taken after the thread starts. The timer message is then sent at
            // once, so the duration label updates right away instead of after the first 500 ms
            // delay.
            mRecordStartTime = System.currentTimeMillis();
            mHandler.sendEmptyMessage(WHAT_RECORD_TIME);
        }
    }

    /**
     * 停止录像
     */
    private void stopRecord() {
        // Only a thread that reports it is recording gets stopped. A thread that exists but isn't
        // recording stays in place, and the record button reports that case with a tip.
        if (mRecordThread != null && mRecordThread.isRecording()) {
            mRecordThread.stopRecord();
            // Cleared so that the next startRecord loads a new thread instead of reusing the
            // stopped one.
            mRecordThread = null;
            updateRecordView(false);
            mHandler.removeMessages(WHAT_RECORD_TIME);
            // A stop within two seconds of the start shows an error tip after recording has ended.
            // For example, stopping at 1500 ms shows the tip, while stopping at 2500 ms does not.
            if (System.currentTimeMillis() - mRecordStartTime < 2000d) {
                tipFailed(R.string.record_video_nostart_error1);
            }
        }
    }

    /**
     * 拍照
     */
    private void takePicture() {
        // Same preconditions as recording: a connected device and a playing stream.
        if (!checkConnectDevice() || !mFFMpegHelper.isPlay()) {
            tipFailed(R.string.picture_noplay_error);
            return;
        }
        // This first check runs without the lock and only picks the size-error tip quickly. A null
        // bitmap means no frame has arrived since the stream started.
        if (mVideoFrameView == null || mVideoFrameView.getWidth() * mVideoFrameView.getHeight() <= 0
                || mVideoFrameBitmap == null) {
            tipFailed(R.string.picture_videsize_error);
            return;
        }
        // The read lock is held while the picture is saved. This keeps onPlayFrame from
        // overwriting the pixels and onPlayCode from clearing the bitmap during the save. The null
        // check is repeated inside the lock because the bitmap may have been cleared after the
        // first check.
        mReadWriteLock.readLock().lock();
        boolean result = mVideoFrameBitmap != null
                && XHelper.takePicture(mSocketService.getConnectionDevice().host,mVideoFrameBitmap);
        mReadWriteLock.readLock().unlock();
        // Only success gets feedback here. A false result from XHelper.takePicture shows nothing.
        if (result){
            tipSuccess(R.string.picture_take_success);
        }
    }

    /**
     * 主菜单项点击事件
     *
     * @param view 菜单视图对象
     */
    private void onHomeViewItemClick(View view) {
        // Dispatches on the tapped view's id. The record button has three outcomes: no thread
        // starts recording, a thread that isn't recording shows a tip, and a recording thread is
        // stopped.
        switch (view.getId()) {
            case R.id.home_gallery_icon:
                startActivity(new Intent(this, MediaActivity.class));
                break;
            case R.id.home_picture_icon:
                takePicture();
                break;
            case R.id.home_record_icon:
                if (mRecordThread == null) {
                    startRecord();
                } else {
                    if (!mRecordThread.isRecording()){
                        tipFailed(R.string.record_video_nostart_error);
                        return;
                    }
                    stopRecord();
                }
                break;
            // A blank refresh needs a connection. The device's reply comes back as a BlankEvent.
            case R.id.home_blank_icon:
                if (!checkConnectDevice()) {
                    tipFailed(R.string.connection_device_failed);
                    return;
                }
                mSocketService.blankRefresh();
                break;
            case R.id.home_focusing_icon:
                showPopupFocusingWindowView();
                break;
            case R.id.home_imagemode_icon:
                showPopupImagemodeWindowView();
                break;
            case R.id.home_palette_icon:
                showPopupPaletteWindowView();
                break;
            case R.id.home_setting_icon:
                showPopupSettingWindowView();
                break;
            // The centre play image retries playback. playVideoStream makes it unclickable while
            // the stream is loading, so repeated taps cannot start overlapping plays.
            case R.id.home_video_play_image:
                if (!checkConnectDevice()) {
                    tipFailed(R.string.play_failed_notconnected_message);
                    return;
                }
                playVideoStream();
                break;
        }
    }

    /**
     * A single listener shared by all nine menu views; onHomeViewItemClick tells them apart by id.
     */
    private View.OnClickListener mHomeViewViewClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onHomeViewItemClick(v);
        }
    };

    /**
     * 初始化主菜单控件
     */
    private void initHomeView() {
        mHomeLeftMenuRoot = findViewById(R.id.home_leftmenu_root);
        mHomeRightMenuRoot = findViewById(R.id.home_rightmenu_root);
        mHomeLeftMenuLayout = findViewById(R.id.home_leftmenu_layout);
        mHomeRightMenuLayout = findViewById(R.id.home_rightmenu_layout);
        mHomeGalleryBtn = findViewById(R.id.home_gallery_icon);
        mHomeGalleryText = findViewById(R.id.home_gallery_text);
        mHomePictureBtn = findViewById(R.id.home_picture_icon);
        mHomePictureText = findViewById(R.id.home_picture_text);
        mHomeRecordBtn = findViewById(R.id.home_record_icon);
        mHomeRecordText = findViewById(R.id.home_record_text);
        mHomeBlankBtn = findViewById(R.id.home_blank_icon);
        mHomeBlankText = findViewById(R.id.home_blank_text);
        mHomeFocusingBtn = findViewById(R.id.home_focusing_icon);
        mHomeFocusingText = findViewById(R.id.home_focusing_text);
        mHomeImagemodeBtn = findViewById(R.id.home_imagemode_icon);
        mHomeImagemodeText = findViewById(R.id.home_imagemode_text);
        mHomePaletteBtn = findViewById(R.id.home_palette_icon);
        mHomePaletteText = findViewById(R.id.home_palette_text);
        mHomeSettingBtn = findViewById(R.id.home_setting_icon);
        mHomeSettingText = findViewById(R.id.home_setting_text);
        mVideoFrameView = findViewById(R.id.video_frame_view);
        mHomeVideoPlayImage = findViewById(R.id.home_video_play_image);
        mHomeVideoRecordTime = findViewById(R.id.home_video_record_time);
        mHomeGalleryBtn.setOnClickListener(mHomeViewViewClick);
        mHomePictureBtn.setOnClickListener(mHomeViewViewClick);
        mHomeRecordBtn.setOnClickListener(mHomeViewViewClick);
        mHomeBlankBtn.setOnClickListener(mHomeViewViewClick);
        mHomeFocusingBtn.setOnClickListener(mHomeViewViewClick);
        mHomeImagemodeBtn.setOnClickListener(mHomeViewViewClick);
        mHomePaletteBtn.setOnClickListener(mHomeViewViewClick);
        mHomeSettingBtn.setOnClickListener(mHomeViewViewClick);
        mHomeVideoPlayImage.setOnClickListener(mHomeViewViewClick);
        // The left menu root's measured size becomes the base unit for every popup. The listener
        // removes itself on the first pass that has layout params, so later layout changes do not
        // update the base. For example, a 100 × 800 menu gives base width 100 and base height 800.
        mHomeLeftMenuRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mHomeLeftMenuRoot.getLayoutParams() == null) {
                    return;
                }
                mHomeLeftMenuRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mPopupWindowBaseWidth = mHomeLeftMenuRoot.getMeasuredWidth();
                mPopupWindowBaseHeight = mHomeLeftMenuRoot.getMeasuredHeight();
            }
        });
        // Makes the play image a square one sixth of the screen height from XHelper.getScreenSize.
        // It waits until the image has a nonzero measured size. For example, a height of 1080
        // gives 180 × 180.
        mHomeVideoPlayImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mHomeVideoPlayImage.getMeasuredWidth() * mHomeVideoPlayImage.getMeasuredHeight() <= 0) {
                    return;
                }
                if (mHomeVideoPlayImage.getLayoutParams() == null) {
                    return;
                }
                mHomeVideoPlayImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                ViewGroup.LayoutParams params = mHomeVideoPlayImage.getLayoutParams();
                params.height = params.width = (int) (XHelper.getScreenSize().getHeight() * (1.0f / 6.0f));
                mHomeVideoPlayImage.setLayoutParams(params);
            }
        });
    }

    /**
     * 初始化语言
     */
    private void initLanguage() {
        // Loads the stored language into mLanguage before applying it.
        mLanguage = ShareHelper.getLanguage();
        updateAppLanguageView();
    }

    /**
     * 初始化动画
     */
    private void initAnimation() {
        // Loaded once and reused for every stream load; playVideoStream calls this lazily.
        if (mLoadVideoAnimation == null) {
            mLoadVideoAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_home_video_load_anim);
        }
    }

    /**
     * 初始化搜索设备
     */
    private void initSearch() {
        // A search starts only on WLAN and with the search service bound. This runs when that
        // service binds; if WLAN is off then, searching waits for a WifiEvent.
        if (XHelper.isConnectWLAN() && mSearchService != null) {
            mSearchService.searchDevice();
        }
    }

    /**
     * 状态：检查设备是否已连接
     *
     * @return true 已连接 false 未连接
     */
    private boolean checkConnectDevice() {
        // Reports false while the socket service is unbound, as well as when it is not connected.
        return mSocketService != null && mSocketService.isConnect();
    }

    /**
     * 设备搜索状态监听
     *
     * @param event 搜索事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchEvent(SearchEvent event) {
        // Code 1 shows the wait dialog and code 2 handles the finished search. Other codes are
        // ignored.
        if (event.code == 1) {
            WaitDialog.show(getStringValue(R.string.search_wait_message));
        } else if (event.code == 2) {
            WaitDialog.dismiss();
            //刷新设备视图列表
            if (mPopupDevicesAdapter != null) {
                // The adapter exists only after the devices dialog has been bound once. Until
                // then, results are not pushed to a list.
                mPopupDevicesAdapter.setDevices(mSearchService.getSearchDevices());
                if (mSocketService != null) {
                    mPopupDevicesAdapter.setConnectionDevice(mSocketService.getConnectionDevice());
                }
            }
            //无搜索结果提示
            if (mSearchService.getSearchDevices().isEmpty()) {
                showSearchFailedDialog();
                return;
            }
            //自动连接首个设备
            if (mSocketService != null && !mSocketService.isConnect()) {
                mSocketService.connectDevice(mSearchService.getSearchDevices().get(0).cloneDevice(), true);
            }
        }
    }

    /**
     * 设备连接状态监听
     *
     * @param event 连接事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionEvent(ConnectionEvent event) {
        // Code 1 shows a wait dialog, code 2 reports a failure, code 3 starts the connected flow
        // and code 4 tears down after a disconnect.
        if (event.code == 1) {
            WaitDialog.show(getStringValue(R.string.connection_wait_message));
        } else if (event.code == 2) {
            WaitDialog.dismiss();
            //连接失败提示
            if (event.isAutoConnect) {
                showConnectionFailedDialog();
            } else {
                tipFailed(R.string.connection_failed_tip);
            }
            //刷新设备视图列表
            if (mPopupDevicesAdapter != null) {
                mPopupDevicesAdapter.setConnectionDevice(mSocketService.getConnectionDevice());
            }
        } else if (event.code == 3) {
            // The wake lock is held for as long as a connection lasts. It is released on code 4
            // and in onDestroy.
            acquireWakeLock();
            WaitDialog.dismiss();
            //刷新设备视图列表
            if (mPopupDevicesAdapter != null) {
                mPopupDevicesAdapter.setConnectionDevice(mSocketService.getConnectionDevice());
            }
            tipSuccess(R.string.connection_success_tip);
            // Once connected, the device time is synced and playback starts right away. Playback
            // needs no separate user action.
            mSocketService.syncDeviceTime();
            playVideoStream();
        } else if (event.code == 4) {
            // After a disconnect the config dialog is closed, because its values belong to the
            // lost device. Recording stops, the player is released and the play button comes back.
            // The watchdog is cancelled last so it cannot try to replay the stream.
            releaseWakeLock();
            //断开连接提示
            showDisConnectionFailedDialog();
            //刷新设备视图列表
            if (mPopupDevicesAdapter != null) {
                mPopupDevicesAdapter.setConnectionDevice(mSocketService.getConnectionDevice());
            }
            if (mPopupConfigWindowView != null) {
                mPopupConfigWindowView.dismiss();
            }
            stopRecord();
            mFFMpegHelper.release();
            updateStopPlayView();
            mHandler.removeMessages(WHAT_RTSP_REPLAY);
        }
    }

    @Override
    public void onPlayCode(int code) {
        // Code 0 means the stream started. Any other code is treated as a playback error.
        if (code == 0) {
            show("onPlayCode开始播放");
            // The loading animation and the play image are removed on the UI thread, since this
            // callback may come from the player's thread.
            mHomeVideoPlayImage.post(() -> {
                mHomeVideoPlayImage.clearAnimation();
                mHomeVideoPlayImage.setVisibility(View.GONE);
            });
            // Cleared so the first frame of the new stream creates a bitmap at that stream's size;
            // under the write lock, so no reader is between its null check and its use.
            mReadWriteLock.writeLock().lock();
            mVideoFrameBitmap = null;
            mReadWriteLock.writeLock().unlock();
        } else {
            show("播放出错");
            // On error, the watchdog is cancelled and the clickable play button is restored, so
            // the user can retry with a tap.
            mHandler.removeMessages(WHAT_RTSP_REPLAY);
            updateStopPlayView();
        }
    }

    @Override
    public void onPlayFrame(int[] pixels, int width, int height) {
        // Frames with no pixels or zero area are dropped before they can reset the watchdog.
        if (pixels == null || pixels.length <= 0 || width * height <= 0) return;
        // Works on a private copy, so later changes to the caller's array do not reach the bitmap.
        int[] pixelsCopy = pixels.clone();
        // Removing and resending leaves exactly one pending watchdog, due five seconds after the
        // newest frame. At 25 fps it keeps moving 40 ms forward and never fires while frames flow.
        mHandler.removeMessages(WHAT_RTSP_REPLAY);
        mHandler.sendEmptyMessageDelayed(WHAT_RTSP_REPLAY, 5000);
        // The bitmap is created at the size of the first frame after onPlayCode(0) cleared it.
        // setPixels then writes the full width × height rectangle with a row stride of width.
        if (null == mVideoFrameBitmap) {
            mVideoFrameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        mReadWriteLock.writeLock().lock();
        // The write lock keeps readers from copying or saving a half-written frame.
        mVideoFrameBitmap.setPixels(pixelsCopy, 0, width, 0, 0, width, height);
        mReadWriteLock.writeLock().unlock();
        // The same bitmap object is handed to the view on the UI thread for every frame.
        mVideoFrameView.post(() -> mVideoFrameView.setImageBitmap(mVideoFrameBitmap));
    }

    /**
     * 刷新停止播放按钮
     */
    private void updateStopPlayView(){
        // Returns the play image to its idle state: no animation, the play icon shown, and
        // clickable again.
        mHomeVideoPlayImage.post(() -> {
            mHomeVideoPlayImage.clearAnimation();
            mHomeVideoPlayImage.setVisibility(View.VISIBLE);
            mHomeVideoPlayImage.setImageResource(R.mipmap.ic_home_video_play_image);
            mHomeVideoPlayImage.setClickable(true);
        });
    }

    /**
     * 开始视频流播放
     */
    private void playVideoStream() {
        // Returns silently when not connected. Callers that want to show a message check the
        // connection themselves first.
        if (!checkConnectDevice()) {
            return;
        }
        // An empty RTSP address shows an error tip and nothing is played.
        if (TextUtils.isEmpty(mSocketService.getConnectionDevice().rtsp)) {
            tipFailed(R.string.play_video_address_error);
            return;
        }
        // Any pending watchdog is removed so it cannot call this method a second time while this
        // play is starting.
        mHandler.removeMessages(WHAT_RTSP_REPLAY);
        if (mLoadVideoAnimation == null) {
            initAnimation();
        }
        // Disabled while loading so taps cannot start a second play. updateStopPlayView turns
        // clicking back on.
        mHomeVideoPlayImage.setClickable(false);
        mHomeVideoPlayImage.setImageResource(R.mipmap.ic_home_video_load_image);
        mHomeVideoPlayImage.setVisibility(View.VISIBLE);
        mHomeVideoPlayImage.startAnimation(mLoadVideoAnimation);
        // Status and frames come back through onPlayCode and onPlayFrame, because this activity is
        // passed as the callback.
        mFFMpegHelper.playVideo(mSocketService.getConnectionDevice().rtsp, this);
    }

    /**
     * 获取设备信息
     *
     * @param event 事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInfoEvent(InfoEvent event) {
        // With code 1, a device type accepted by XHelper.verificationDevType starts playback. Any
        // other type shows the unsupported-device dialog, whose buttons have no actions.
        if (event.code == 1) {
            //支持，检查是否开始播放
            if (XHelper.verificationDevType(event.dev_type)) {
                playVideoStream();
            } else {
                show_message_dialog(R.string.support_failed_title,
                        R.string.support_failed_message,
                        R.string.support_failed_ok,
                        null,
                        R.string.support_failed_cancel,
                        null,
                        false);
            }
        }
    }

    /**
     * 当前融合模式监听
     *
     * @param event 事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onImagemodeEvent(ImagemodeEvent event) {
        // Stores the mode the device reported and refreshes the popup's indicators. If the popup
        // has never been built, only the field changes.
        if (event.code == 1) {
            mImagemode = event.imagemode;
            updatePopupImagemodeWindowView();
            return;
        }
    }

    /**
     * 当前调色板模式监听
     *
     * @param event 事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPaletteEvent(PaletteEvent event) {
        if (event.code == 1) {
            mPalette = event.palette;
            updatePopupPaletteWindowView();
            return;
        }
    }

    /**
     * 当前网络模式监听
     *
     * @param event 事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnmodeEvent(ConnmodeEvent event) {
        // Codes 0 and 1 both carry the network parameters. Spaces are stripped from non-empty
        // strings, while null or empty values pass through unchanged; for example, "my cam"
        // becomes "mycam". mConnmode follows the user's taps in the dialog, while mDeviceConnmode
        // keeps what the device reported, for the confirm check.
        if (event.code == 1 || event.code == 0) {
            mDeviceConnmode = event.connmode;
            mConnmode = event.connmode;
            mConnmodeApssid = TextUtils.isEmpty(event.ap_ssid) ? event.ap_ssid : event.ap_ssid.replaceAll(" ", "");
            mConnmodeAppwd = TextUtils.isEmpty(event.ap_pwd) ? event.ap_pwd : event.ap_pwd.replaceAll(" ", "");
            mConnmodeStassid = TextUtils.isEmpty(event.sta_ssid) ? event.sta_ssid : event.sta_ssid.replaceAll(" ", "");
            mConnmodeStapwd = TextUtils.isEmpty(event.sta_pwd) ? event.sta_pwd : event.sta_pwd.replaceAll(" ", "");
            updatePopupConfigWindowView();
            updatePopupConfigConnmodeInputView();
            return;
        }
        // Code 3 follows a successful connmode change. Recording and playback are stopped, the
        // play button is restored and a success tip is shown.
        if (event.code == 3) {
            stopRecord();
            mFFMpegHelper.release();
            updateStopPlayView();
            tipSuccess(R.string.config_confirm_success);
            return;
        }
    }

    /**
     * 刷新
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBlankEvent(BlankEvent event) {
        if (event.code == 1) {
            //刷新成功
        }
    }

    /**
     * 同步
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSynctimeEvent(SynctimeEvent event) {
        if (event.code == 1) {
            //同步时间成功
        }
    }

    /**
     * WLAN状态监听
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWifiEvent(WifiEvent event) {
        // On WLAN connect a search starts, unless one is already running or a device is already
        // connected.
        if (event.isConnect) {
            if (mSearchService != null && !mSearchService.isSearch()) {
                if (mSocketService != null && mSocketService.isConnect()) return;
                mSearchService.searchDevice();
            }
        }
    }

    /**
     * 搜索失败提示对话框
     */
    private void showSearchFailedDialog() {
        // The retry button restarts the search, if the search service is still bound.
        show_message_dialog(R.string.search_failed_title,
                R.string.search_failed_message,
                R.string.search_failed_ok,
                new OnDialogButtonClickListener<MessageDialog>() {
                    @Override
                    public boolean onClick(MessageDialog dialog, View v) {
                        if (mSearchService != null) {
                            mSearchService.searchDevice();
                        }
                        return false;
                    }
                },
                R.string.search_failed_cancel,
                null,
                false);
    }

    /**
     * 连接失败提示对话框
     */
    private void showConnectionFailedDialog() {
        show_message_dialog(R.string.connection_failed_title,
                R.string.connection_failed_message,
                R.string.connection_failed_ok,
                null,
                R.string.connection_failed_cancel,
                null,
                true);
    }

    /**
     * 断开连接失败提示对话框
     */
    private void showDisConnectionFailedDialog() {
        show_message_dialog(R.string.disconnection_failed_title,
                R.string.disconnection_failed_message,
                R.string.disconnection_failed_ok,
                null,
                R.string.disconnection_failed_cancel,
                null,
                true);
    }

    /**
     * 绑定搜索及Socket服务
     */
    private void initService() {
        // Both services are bound with BIND_AUTO_CREATE, which creates a service that isn't
        // running. The service fields are filled later in the connection callbacks, so they can be
        // null for a while after onInitData.
        bindService(new Intent(this, SearchDeviceService.class), mSearchDeviceConnect, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, SocketService.class), mSocketConnect, Context.BIND_AUTO_CREATE);
    }

    /**
     * 搜索服务绑定回调接口
     */
    private ServiceConnection mSearchDeviceConnect = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Gets the service object from its binder, then tries to start a search at once.
            mSearchService = ((SearchDeviceService.SearchDeviceBinder) service).getSearchDeviceService();
            show("搜索服务绑定成功");
            initSearch();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mSearchService = null;
            show("搜索服务解绑");
        }
    };

    /**
     * Socket服务绑定回调接口
     */
    private ServiceConnection mSocketConnect = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only stores the socket service. No connection starts here; connections come from
            // search results or the device list.
            mSocketService = ((SocketService.SocketServiceBinder) service).getSocketService();
            show("Socket服务绑定成功");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mSocketService = null;
            show("Socket服务解绑");
        }
    };

    /**
     *
     *            语言
     *
     */
    private LANGUAGE mLanguage = LANGUAGE.L_ENGLISH;//当前语言

    /**
     * 刷新语言
     */
    private void updateAppLanguageView() {
        // The language is saved first, because the popups are rebuilt through getLanguageContext
        // with ShareHelper.getLanguage(). Every popup and bottom dialog is then dismissed and
        // dropped, so the next show rebuilds it with the new strings. This includes the settings
        // popup the language was picked from.
        ShareHelper.setLanguage(mLanguage);
        if (mPopupFocusingWindowView != null) {
            mPopupFocusingWindowView.dismiss();
            mPopupFocusingWindowView = null;
        }
        if (mPopupImagemodeWindowView != null) {
            mPopupImagemodeWindowView.dismiss();
            mPopupImagemodeWindowView = null;
        }
        if (mPopupPaletteWindowView != null) {
            mPopupPaletteWindowView.dismiss();
            mPopupPaletteWindowView = null;
        }
        if (mPopupSettingWindowView != null) {
            mPopupSettingWindowView.dismiss();
            mPopupSettingWindowView = null;
        }
        if (mPopupDevicesWindowView != null) {
            mPopupDevicesWindowView.dismiss();
            mPopupDevicesWindowView = null;
        }
        if (mPopupConfigWindowView != null) {
            mPopupConfigWindowView.dismiss();
            mPopupConfigWindowView = null;
        }
        // Menu labels are reloaded through getStringValue after the language is saved. The record
        // label follows whether a recording is currently running.
        mHomeGalleryText.setText(getStringValue(R.string.home_menu_gallery));
        mHomePictureText.setText(getStringValue(R.string.home_menu_capture));
        mHomeRecordText.setText(mRecordThread != null && mRecordThread.isRecording() ?
                getStringValue(R.string.home_menu_record_stop) : getStringValue(R.string.home_menu_record_start));
        mHomeBlankText.setText(getStringValue(R.string.home_menu_refresh));
        mHomeFocusingText.setText(getStringValue(R.string.home_menu_focal));
        mHomeImagemodeText.setText(getStringValue(R.string.home_menu_blend));
        mHomePaletteText.setText(getStringValue(R.string.home_menu_palette));
        mHomeSettingText.setText(getStringValue(R.string.home_menu_setting));
    }

    /**
     *
     *            焦距模块
     *
     */

    /**
     * 显示焦距弹窗视图
     */
    private void showPopupFocusingWindowView() {
        // Placed relative to the right menu root, with x = −3W − 10 and y = −H + 10. For example,
        // with W = 100 and H = 800 the popup is 300 wide, shifted by −310 and −790.
        if (mPopupWindowBaseWidth <= 0 || mPopupWindowBaseHeight <= 0) return;
        makePopupFocusingWindowView();
        if (mPopupFocusingWindowView != null && !mPopupFocusingWindowView.isShowing()) {
            mPopupFocusingWindowView.showAsDropDown(mHomeRightMenuRoot, -mPopupWindowBaseWidth * 3 - 10, -mPopupWindowBaseHeight + 10, Gravity.LEFT);
        }
    }

    /**
     * 焦距弹窗视图初始化
     */
    private void makePopupFocusingWindowView() {
        // Built on first show and kept until updateAppLanguageView drops it. It is created with a
        // context for the saved language.
        if (mPopupFocusingWindowView == null) {
            // Three base widths wide, and as high as its content.
            int width = 3 * mPopupWindowBaseWidth;
            mPopupFocusingWindowView =
                    new CommonPopupWindow.Builder(XHelper.getLanguageContext(this, ShareHelper.getLanguage()))
                            .setView(R.layout.popup_focusing_layout)
                            .setBackGroundLevel(1.0f)
                            .setWidthAndHeight(width, ViewGroup.LayoutParams.WRAP_CONTENT)
                            .setOutsideTouchable(true)
                            .create();
            mPopupFocusingWindowView.setFocusable(true);
            View rootView = mPopupFocusingWindowView.getContentView();
            mPopupFocusingLayout = rootView.findViewById(R.id.popup_focusing_layout);
            mPopupFocusingLowerView = rootView.findViewById(R.id.popup_focusing_lower);
            mPopupFocusingLowerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Press-and-hold control: ACTION_DOWN starts lowering and ACTION_UP sends
                    // stop. Returning true consumes the DOWN so this view also receives the UP.
                    // When not connected, DOWN shows a tip, and UP still resets the icon but skips
                    // the stop command.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mPopupFocusingLowerView.setImageResource(R.mipmap.ic_popup_focusing_lower_focus);
                        if (!checkConnectDevice()) {
                            tipFailed(R.string.connection_device_failed);
                            return true;
                        }
                        mSocketService.focusingControlDevice(FOCUSING.FOCUSING_LOWER);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        mPopupFocusingLowerView.setImageResource(R.mipmap.ic_popup_focusing_lower_normal);
                        if (checkConnectDevice()) {
                            mSocketService.focusingControlDevice(FOCUSING.FOCUSING_STOP);
                        }
                    }
                    return true;
                }
            });
            mPopupFocusingPlusView = rootView.findViewById(R.id.popup_focusing_plus);
            mPopupFocusingPlusView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Mirrors the lower button: DOWN sends FOCUSING_PLUS and UP sends
                    // FOCUSING_STOP, each only while connected.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mPopupFocusingPlusView.setImageResource(R.mipmap.ic_popup_focusing_plus_focus);
                        if (!checkConnectDevice()) {
                            tipFailed(R.string.connection_device_failed);
                            return true;
                        }
                        mSocketService.focusingControlDevice(FOCUSING.FOCUSING_PLUS);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        mPopupFocusingPlusView.setImageResource(R.mipmap.ic_popup_focusing_plus_normal);
                        if (checkConnectDevice()) {
                            mSocketService.focusingControlDevice(FOCUSING.FOCUSING_STOP);
                        }
                    }
                    return true;
                }
            });
            // After the first layout that has params, the control row's height is fixed at (H −
            // 20) / 8 truncated. For example, H = 800 gives 97.
            mPopupFocusingLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (mPopupFocusingLayout.getLayoutParams() == null) {
                        return;
                    }
                    mPopupFocusingLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    ViewGroup.LayoutParams params = mPopupFocusingLayout.getLayoutParams();
                    params.height = (int) ((mPopupWindowBaseHeight - 20) / 8.0f);
                    mPopupFocusingLayout.setLayoutParams(params);
                }
            });
        }
    }

    /**
     *
     *            融合模块
     *
     */
    private IMAGEMODE mImagemode = IMAGEMODE.THERMAL;//当前融合模式
    /**
     * 融合视图弹窗点击
     */
    private View.OnClickListener mPopupImagemodeWindowViewClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onPopupImagemodeViewClick(v);
        }
    };

    /**
     * 融合视图弹窗视图选项点击事件
     *
     * @param view 选项视图
     */
    private void onPopupImagemodeViewClick(View view) {
        // When not connected, the tap only shows a tip and closes the popup; mImagemode stays
        // unchanged.
        if (!checkConnectDevice()) {
            tipFailed(R.string.connection_device_failed);
            mPopupImagemodeWindowView.dismiss();
            return;
        }
        // An id not listed here leaves mImagemode as it was, and that value is still sent.
        switch (view.getId()) {
            case R.id.popup_imagemode_thermal:
                mImagemode = IMAGEMODE.THERMAL;
                break;
            case R.id.popup_imagemode_blend:
                mImagemode = IMAGEMODE.BLEND;
                break;
            case R.id.popup_imagemode_glimmer:
                mImagemode = IMAGEMODE.GLIMMER;
                break;
            case R.id.popup_imagemode_pip:
                mImagemode = IMAGEMODE.PIP;
                break;
        }
        // The mode is sent and the indicators update at once, without waiting for a reply. A later
        // ImagemodeEvent overwrites the mode with what the device reports.
        mSocketService.setImagemodeParameter(mImagemode);
        updatePopupImagemodeWindowView();
        mPopupImagemodeWindowView.dismiss();
    }

    /**
     * 刷新融合视图弹窗
     */
    private void updatePopupImagemodeWindowView() {
        // The indicator views exist only after the popup has been built, which is why this checks
        // for null.
        if (mPopupImagemodeWindowView == null) return;
        mPopupImagemodeThermalSelect.setImageResource(mImagemode == IMAGEMODE.THERMAL ?
                R.mipmap.ic_popup_imagemode_select_focus :
                R.mipmap.ic_popup_imagemode_select_normal);
        mPopupImagemodeBlendSelect.setImageResource(mImagemode == IMAGEMODE.BLEND ?
                R.mipmap.ic_popup_imagemode_select_focus :
                R.mipmap.ic_popup_imagemode_select_normal);
        mPopupImagemodeGlimmerSelect.setImageResource(mImagemode == IMAGEMODE.GLIMMER ?
                R.mipmap.ic_popup_imagemode_select_focus :
                R.mipmap.ic_popup_imagemode_select_normal);
        mPopupImagemodePipSelect.setImageResource(mImagemode == IMAGEMODE.PIP ?
                R.mipmap.ic_popup_imagemode_select_focus :
                R.mipmap.ic_popup_imagemode_select_normal);
    }

    /**
     * 显示融合模式弹窗视图
     */
    private void showPopupImagemodeWindowView() {
        // Asks the device for its current mode on every show. The ImagemodeEvent reply updates the
        // indicators, possibly after the popup is already visible.
        if (mPopupWindowBaseWidth <= 0 || mPopupWindowBaseHeight <= 0) return;
        mSocketService.getImagemodeParameter();
        makePopupImagemodeWindowView();
        if (mPopupImagemodeWindowView != null && !mPopupImagemodeWindowView.isShowing()) {
            mPopupImagemodeWindowView.showAsDropDown(mHomeRightMenuRoot, -mPopupWindowBaseWidth * 3 - 10, -mPopupWindowBaseHeight + 10, Gravity.LEFT);
        }
    }

    /**
     * 融合视图弹窗初始化
     */
    private void makePopupImagemodeWindowView() {
        if (mPopupImagemodeWindowView == null) {
            int width = 3 * mPopupWindowBaseWidth;
            mPopupImagemodeWindowView =
                    new CommonPopupWindow.Builder(XHelper.getLanguageContext(this, ShareHelper.getLanguage()))
                            .setView(R.layout.popup_imagemode_layout)
                            .setBackGroundLevel(1.0f)
                            .setWidthAndHeight(width, ViewGroup.LayoutParams.WRAP_CONTENT)
                            .setOutsideTouchable(true)
                            .create();
            mPopupImagemodeWindowView.setFocusable(true);
            View rootView = mPopupImagemodeWindowView.getContentView();
            mPopupImagemodeLayout = rootView.findViewById(R.id.popup_imagemode_layout);
            mPopupImagemodeThermal = mPopupImagemodeLayout.findViewById(R.id.popup_imagemode_thermal);
            mPopupImagemodeThermal.setOnClickListener(mPopupImagemodeWindowViewClick);
            mPopupImagemodeThermalSelect = mPopupImagemodeLayout.findViewById(R.id.popup_imagemode_thermal_select);
            mPopupImagemodeBlend = mPopupImagemodeLayout.findViewById(R.id.popup_imagemode_blend);
            mPopupImagemodeBlend.setOnClickListener(mPopupImagemodeWindowViewClick);
            mPopupImagemodeBlendSelect = mPopupImagemodeLayout.findViewById(R.id.popup_imagemode_blend_select);
            mPopupImagemodeGlimmer = mPopupImagemodeLayout.findViewById(R.id.popup_imagemode_glimmer);
            mPopupImagemodeGlimmer.setOnClickListener(mPopupImagemodeWindowViewClick);
            mPopupImagemodeGlimmerSelect = mPopupImagemodeLayout.findViewById(R.id.popup_imagemode_glimmer_select);
            mPopupImagemodePip = mPopupImagemodeLayout.findViewById(R.id.popup_imagemode_pip);
            mPopupImagemodePip.setOnClickListener(mPopupImagemodeWindowViewClick);
            mPopupImagemodePipSelect = mPopupImagemodeLayout.findViewById(R.id.popup_imagemode_pip_select);
            mPopupImagemodeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (mPopupImagemodeLayout.getLayoutParams() == null) {
                        return;
                    }
                    mPopupImagemodeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Every child row gets the height (H − 20) / 8. A child without params gets
                    // new MATCH_PARENT LinearLayout params.
                    if (mPopupImagemodeLayout instanceof ViewGroup) {
                        int height = (int) ((mPopupWindowBaseHeight - 20) / 8.0f);
                        for (int i = 0; i < ((ViewGroup) mPopupImagemodeLayout).getChildCount(); i++) {
                            View childView = ((ViewGroup) mPopupImagemodeLayout).getChildAt(i);
                            ViewGroup.LayoutParams params = childView.getLayoutParams();
                            if (params == null) {
                                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
                            }
                            params.height = height;
                            childView.setLayoutParams(params);
                        }
                    }
                }
            });
            // The first indicators come from mImagemode, which is the default or the last reported
            // value.
            updatePopupImagemodeWindowView();
        }
    }

    /**
     *
     *            调色板
     *
     */

    private PALETTES mPalette = PALETTES.RAINBOW;//当前调色板
    /**
     * 调色板弹窗视图点击监听
     */
    private View.OnClickListener mPopupPaletteWindowViewClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onPopupPaletteViewClick(v);
        }
    };

    /**
     * 调色板视图弹窗选项点击事件
     *
     * @param view 选项视图
     */
    private void onPopupPaletteViewClick(View view) {
        // Same flow as the mode popup: not connected means a tip and a close, otherwise the choice
        // is sent, the indicators refresh and the popup closes.
        if (!checkConnectDevice()) {
            tipFailed(R.string.connection_device_failed);
            mPopupPaletteWindowView.dismiss();
            return;
        }
        switch (view.getId()) {
            case R.id.popup_palette_rainbow:
                mPalette = PALETTES.RAINBOW;
                break;
            case R.id.popup_palette_iron:
                mPalette = PALETTES.IRON;
                break;
            case R.id.popup_palette_cool:
                mPalette = PALETTES.COOL;
                break;
            case R.id.popup_palette_whitehot:
                mPalette = PALETTES.WHITEHOT;
                break;
            case R.id.popup_palette_blackhot:
                mPalette = PALETTES.BLACKHOT;
                break;
        }
        mSocketService.setPaletteParameter(mPalette);
        updatePopupPaletteWindowView();
        mPopupPaletteWindowView.dismiss();
    }

    /**
     * 刷新调色板弹窗视图
     */
    private void updatePopupPaletteWindowView() {
        // The five indicator views exist only once the popup is built; exactly the one matching
        // mPalette gets the focus icon.
        if (mPopupPaletteWindowView == null) return;
        mPopupPaletteRainbowSelect.setImageResource(
                mPalette == PALETTES.RAINBOW ?
                        R.mipmap.ic_popup_palette_select_focus :
                        R.mipmap.ic_popup_palette_select_normal);
        mPopupPaletteIronSelect.setImageResource(
                mPalette == PALETTES.IRON ?
                        R.mipmap.ic_popup_palette_select_focus :
                        R.mipmap.ic_popup_palette_select_normal);
        mPopupPaletteCoolSelect.setImageResource(
                mPalette == PALETTES.COOL ?
                        R.mipmap.ic_popup_palette_select_focus :
                        R.mipmap.ic_popup_palette_select_normal);
        mPopupPaletteWhitehotSelect.setImageResource(
                mPalette == PALETTES.WHITEHOT ?
                        R.mipmap.ic_popup_palette_select_focus :
                        R.mipmap.ic_popup_palette_select_normal);
        mPopupPaletteBlackhotSelect.setImageResource(
                mPalette == PALETTES.BLACKHOT ?
                        R.mipmap.ic_popup_palette_select_focus :
                        R.mipmap.ic_popup_palette_select_normal);
    }

    /**
     * 显示调色板模式弹窗视图
     */
    private void showPopupPaletteWindowView() {
        if (mPopupWindowBaseWidth <= 0 || mPopupWindowBaseHeight <= 0) return;
        // The device is asked for its palette each time. The PaletteEvent reply refreshes the
        // indicators.
        mSocketService.getPaletteParameter();
        makePopupPaletteWindowView();
        if (mPopupPaletteWindowView != null && !mPopupPaletteWindowView.isShowing()) {
            mPopupPaletteWindowView.showAsDropDown(mHomeRightMenuRoot, -mPopupWindowBaseWidth * 3 - 10, -mPopupWindowBaseHeight + 10, Gravity.LEFT);
        }
    }

    /**
     * 调色板弹窗视图初始化
     */
    private void makePopupPaletteWindowView() {
        if (mPopupPaletteWindowView == null) {
            int width = 3 * mPopupWindowBaseWidth;
            mPopupPaletteWindowView =
                    new CommonPopupWindow.Builder(XHelper.getLanguageContext(this, ShareHelper.getLanguage()))
                            .setView(R.layout.popup_palette_layout)
                            .setBackGroundLevel(1.0f)
                            .setWidthAndHeight(width, ViewGroup.LayoutParams.WRAP_CONTENT)
                            .setOutsideTouchable(true)
                            .create();
            mPopupPaletteWindowView.setFocusable(true);
            View rootView = mPopupPaletteWindowView.getContentView();
            mPopupPaletteLayout = rootView.findViewById(R.id.popup_palette_layout);
            mPopupPaletteRainbow = mPopupPaletteLayout.findViewById(R.id.popup_palette_rainbow);
            mPopupPaletteRainbow.setOnClickListener(mPopupPaletteWindowViewClick);
            mPopupPaletteRainbowSelect = mPopupPaletteLayout.findViewById(R.id.popup_palette_rainbow_select);
            mPopupPaletteIron = mPopupPaletteLayout.findViewById(R.id.popup_palette_iron);
            mPopupPaletteIron.setOnClickListener(mPopupPaletteWindowViewClick);
            mPopupPaletteIronSelect = mPopupPaletteLayout.findViewById(R.id.popup_palette_iron_select);
            mPopupPaletteCool = mPopupPaletteLayout.findViewById(R.id.popup_palette_cool);
            mPopupPaletteCool.setOnClickListener(mPopupPaletteWindowViewClick);
            mPopupPaletteCoolSelect = mPopupPaletteLayout.findViewById(R.id.popup_palette_cool_select);
            mPopupPaletteWhitehot = mPopupPaletteLayout.findViewById(R.id.popup_palette_whitehot);
            mPopupPaletteWhitehot.setOnClickListener(mPopupPaletteWindowViewClick);
            mPopupPaletteWhitehotSelect = mPopupPaletteLayout.findViewById(R.id.popup_palette_whitehot_select);
            mPopupPaletteBlackhot = mPopupPaletteLayout.findViewById(R.id.popup_palette_blackhot);
            mPopupPaletteBlackhot.setOnClickListener(mPopupPaletteWindowViewClick);
            mPopupPaletteBlackhotSelect = mPopupPaletteLayout.findViewById(R.id.popup_palette_blackhot_select);
            mPopupPaletteLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (mPopupPaletteLayout.getLayoutParams() == null) {
                        return;
                    }
                    // The listener removes itself once params exist, then sizes each row to (H −
                    // 20) / 8. For example, 800 gives 97.
                    mPopupPaletteLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (mPopupPaletteLayout instanceof ViewGroup) {
                        int height = (int) ((mPopupWindowBaseHeight - 20) / 8.0f);
                        for (int i = 0; i < ((ViewGroup) mPopupPaletteLayout).getChildCount(); i++) {
                            View childView = ((ViewGroup) mPopupPaletteLayout).getChildAt(i);
                            ViewGroup.LayoutParams params = childView.getLayoutParams();
                            if (params == null) {
                                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
                            }
                            params.height = height;
                            childView.setLayoutParams(params);
                        }
                    }
                }
            });
            updatePopupPaletteWindowView();
        }
    }

    /**
     *
     *            设置
     *
     */

    /**
     * 主设置弹窗点击监听
     */
    private View.OnClickListener mPopupSettingWindowViewClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onPopupSettingViewClick(v);
        }
    };

    /**
     * 主设置视图弹窗选项点击事件
     *
     * @param view 选项视图
     */
    private void onPopupSettingViewClick(View view) {
        // Search and devices share one case, and both close the settings popup afterwards. Search
        // is skipped while a search is already running.
        switch (view.getId()) {
            case R.id.popup_setting_search:
            case R.id.popup_setting_devices:
                if (view.getId() == R.id.popup_setting_search) {
                    show("搜索设备");
                    if (mSearchService != null && !mSearchService.isSearch()) {
                        mSearchService.searchDevice();
                    }
                } else if (view.getId() == R.id.popup_setting_devices) {
                    show("显示所有设备");
                    showPopupDevicesWindowView();
                }
                mPopupSettingWindowView.dismiss();
                break;
            // Sync time needs a connection. The popup closes either way.
            case R.id.popup_setting_synctime:
                if (!checkConnectDevice()) {
                    tipFailed(R.string.connection_device_failed);
                } else {
                    mSocketService.syncDeviceTime();
                }
                mPopupSettingWindowView.dismiss();
                break;
            case R.id.popup_setting_language_english:
            case R.id.popup_setting_language_russian:
            case R.id.popup_setting_language_chinese:
                // No explicit dismiss here: updateAppLanguageView already dismisses and drops this
                // popup along with the others.
                if (view.getId() == R.id.popup_setting_language_english) {
                    mLanguage = LANGUAGE.L_ENGLISH;
                } else if (view.getId() == R.id.popup_setting_language_russian) {
                    mLanguage = LANGUAGE.L_RUSSIAN;
                } else if (view.getId() == R.id.popup_setting_language_chinese) {
                    mLanguage = LANGUAGE.L_CHINESE;
                }
                updateAppLanguageView();
                break;
            // The popup closes before the version dialog opens. This call passes resolved strings
            // instead of resource ids.
            case R.id.popup_setting_version:
                mPopupSettingWindowView.dismiss();
                show_message_dialog(getStringValue(R.string.popup_setting_version_title),
                        String.format(getStringValue(R.string.popup_setting_version_message), "1.0.0.15.4"),
                        getStringValue(R.string.popup_setting_version_ok),
                        null,
                        getStringValue(R.string.popup_setting_version_cancel),
                        null,
                        true);
                break;
        }
    }

    /**
     * 刷新主设置弹窗视图
     */
    private void updatePopupSettingWindowView() {
        // Exactly one of the three language indicators gets the focus icon.
        if (mPopupSettingWindowView == null) return;
        mPopupSettingLanguageEnglishSelect.setImageResource(
                mLanguage == LANGUAGE.L_ENGLISH ?
                        R.mipmap.ic_popup_setting_select_focus :
                        R.mipmap.ic_popup_setting_select_normal);
        mPopupSettingLanguageRussianSelect.setImageResource(
                mLanguage == LANGUAGE.L_RUSSIAN ?
                        R.mipmap.ic_popup_setting_select_focus :
                        R.mipmap.ic_popup_setting_select_normal);
        mPopupSettingLanguageChineseSelect.setImageResource(
                mLanguage == LANGUAGE.L_CHINESE ?
                        R.mipmap.ic_popup_setting_select_focus :
                        R.mipmap.ic_popup_setting_select_normal);
    }

    /**
     * 显示主设置弹窗视图
     */
    private void showPopupSettingWindowView() {
        if (mPopupWindowBaseWidth <= 0 || mPopupWindowBaseHeight <= 0) return;
        makePopupSettingWindowView();
        if (mPopupSettingWindowView != null && !mPopupSettingWindowView.isShowing()) {
            mPopupSettingWindowView.showAsDropDown(mHomeRightMenuRoot, -mPopupWindowBaseWidth * 3 - 10, -mPopupWindowBaseHeight + 10, Gravity.LEFT);
        }
    }

    /**
     * 主设置弹窗视图初始化
     */
    private void makePopupSettingWindowView() {
        if (mPopupSettingWindowView == null) {
            int width = 3 * mPopupWindowBaseWidth;
            mPopupSettingWindowView =
                    new CommonPopupWindow.Builder(XHelper.getLanguageContext(this, ShareHelper.getLanguage()))
                            .setView(R.layout.popup_settings_layout)
                            .setBackGroundLevel(1.0f)
                            .setWidthAndHeight(width, ViewGroup.LayoutParams.WRAP_CONTENT)
                            .setOutsideTouchable(true)
                            .create();
            mPopupSettingWindowView.setFocusable(true);
            View rootView = mPopupSettingWindowView.getContentView();
            mPopupSettingLayout = rootView.findViewById(R.id.popup_setting_layout);
            mPopupSettingSearch = mPopupSettingLayout.findViewById(R.id.popup_setting_search);
            mPopupSettingSearch.setOnClickListener(mPopupSettingWindowViewClick);
            mPopupSettingDevices = mPopupSettingLayout.findViewById(R.id.popup_setting_devices);
            mPopupSettingDevices.setOnClickListener(mPopupSettingWindowViewClick);
            mPopupSettingSynctime = mPopupSettingLayout.findViewById(R.id.popup_setting_synctime);
            mPopupSettingSynctime.setOnClickListener(mPopupSettingWindowViewClick);
            mPopupSettingLanguageEnglish = mPopupSettingLayout.findViewById(R.id.popup_setting_language_english);
            mPopupSettingLanguageEnglish.setOnClickListener(mPopupSettingWindowViewClick);
            mPopupSettingLanguageEnglishSelect = mPopupSettingLayout.findViewById(R.id.popup_setting_language_english_select);
            mPopupSettingLanguageRussian = mPopupSettingLayout.findViewById(R.id.popup_setting_language_russian);
            mPopupSettingLanguageRussian.setOnClickListener(mPopupSettingWindowViewClick);
            mPopupSettingLanguageRussianSelect = mPopupSettingLayout.findViewById(R.id.popup_setting_language_russian_select);
            mPopupSettingLanguageChinese = mPopupSettingLayout.findViewById(R.id.popup_setting_language_chinese);
            mPopupSettingLanguageChinese.setOnClickListener(mPopupSettingWindowViewClick);
            mPopupSettingLanguageChineseSelect = mPopupSettingLayout.findViewById(R.id.popup_setting_language_chinese_select);
            mPopupSettingVersion = mPopupSettingLayout.findViewById(R.id.popup_setting_version);
            mPopupSettingVersion.setOnClickListener(mPopupSettingWindowViewClick);
            mPopupSettingLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Unlike the other popups, this waits for a nonzero measured size rather than
                    // just layout params before sizing its rows.
                    if (mPopupSettingLayout.getMeasuredWidth() * mPopupSettingLayout.getMeasuredHeight() <= 0) {
                        return;
                    }
                    mPopupSettingLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (mPopupSettingLayout instanceof ViewGroup) {
                        int height = (int) ((mPopupWindowBaseHeight - 20) / 8.0f);
                        for (int i = 0; i < ((ViewGroup) mPopupSettingLayout).getChildCount(); i++) {
                            View childView = ((ViewGroup) mPopupSettingLayout).getChildAt(i);
                            ViewGroup.LayoutParams params = childView.getLayoutParams();
                            if (params == null) {
                                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
                            }
                            params.height = height;
                            childView.setLayoutParams(params);
                        }
                    }
                }
            });
            updatePopupSettingWindowView();
        }
    }

    /**
     *
     *            设备
     *
     */
    /**
     * 设备弹窗视图点击监听
     */
    private View.OnClickListener mPopupDevicesWindowViewClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onPopupDevicesViewClick(v);
        }
    };

    /**
     * 设备弹窗视图选项点击事件
     *
     * @param view 选项视图
     */
    private void onPopupDevicesViewClick(View view) {
        // The devices dialog's search button leaves the dialog open, so the list refreshes in
        // place when SearchEvent code 2 arrives. Settings needs a connection; it opens the config
        // dialog and closes this one.
        switch (view.getId()) {
            case R.id.popup_devices_search:
                if (mSearchService != null && !mSearchService.isSearch()) {
                    mSearchService.searchDevice();
                }
                break;
            case R.id.popup_devices_settings:
                if (!checkConnectDevice()) {
                    tipFailed(R.string.connection_device_failed);
                    mPopupDevicesWindowView.dismiss();
                    return;
                }
                showPopupConfigWindowView();
                mPopupDevicesWindowView.dismiss();
                break;
        }
    }

    /**
     * 显示设备弹窗视图
     */
    private void showPopupDevicesWindowView() {
        if (mPopupWindowBaseWidth <= 0 || mPopupWindowBaseHeight <= 0) return;
        makePopupDevicesWindowView();
        // BottomDialog uses isShow/show instead of the popup windows' isShowing/showAsDropDown.
        if (mPopupDevicesWindowView != null && !mPopupDevicesWindowView.isShow()) {
            mPopupDevicesWindowView.show();
        }
    }

    /**
     * 设备弹窗视图初始化
     */
    private void makePopupDevicesWindowView() {
        // All the dialog's fields, its listeners and the adapter are set up in onBind. Callers
        // such as onSearchEvent check the adapter for null until then.
        if (mPopupDevicesWindowView == null) {
            mPopupDevicesWindowView =
                    BottomDialog.build(new OnBindView<BottomDialog>(R.layout.popup_devices_layout) {
                        @Override
                        public void onBind(BottomDialog dialog, View v) {
                            mPopupDevicesRoot = v;
                            mPopupDeviceListView = mPopupDevicesRoot.findViewById(R.id.popup_devices_listview);
                            mPopupDevicesSearch = mPopupDevicesRoot.findViewById(R.id.popup_devices_search);
                            mPopupDevicesSettings = mPopupDevicesRoot.findViewById(R.id.popup_devices_settings);
                            mPopupDevicesSearch.setOnClickListener(mPopupDevicesWindowViewClick);
                            mPopupDevicesSettings.setOnClickListener(mPopupDevicesWindowViewClick);
                            mPopupDevicesRootHeight = (int) (0.6f * mPopupWindowBaseHeight);
                            mPopupDevicesListViewHeight = mPopupDevicesRootHeight - getResources().getDimensionPixelSize(R.dimen.popup_devices_button_height);
                            // Waits for a nonzero size and layout params, then fixes the root
                            // height once and removes itself.
                            mPopupDevicesRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    if (mPopupDevicesRoot.getMeasuredWidth() * mPopupDevicesRoot.getMeasuredHeight() <= 0) {
                                        return;
                                    }
                                    if (mPopupDevicesRoot.getLayoutParams() == null) {
                                        return;
                                    }
                                    mPopupDevicesRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    ViewGroup.LayoutParams params = mPopupDevicesRoot.getLayoutParams();
                                    params.height = mPopupDevicesRootHeight;
                                    mPopupDevicesRoot.setLayoutParams(params);
                                }
                            });
                            // The list's height is fixed once, to the root height minus the button
                            // row, as soon as layout params exist.
                            mPopupDeviceListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    if (mPopupDeviceListView.getLayoutParams() == null) {
                                        return;
                                    }
                                    mPopupDeviceListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    ViewGroup.LayoutParams params = mPopupDeviceListView.getLayoutParams();
                                    params.height = mPopupDevicesListViewHeight;
                                    mPopupDeviceListView.setLayoutParams(params);
                                }
                            });
                            // The adapter starts from the current search results and the current
                            // connection device, so the connected entry can be told apart from the
                            // others.
                            mPopupDevicesAdapter = new DevicesAdapter(HomeActivity.this, mSearchService.getSearchDevices(), mPopupDevicesListViewHeight);
                            mPopupDevicesAdapter.setConnectionDevice(mSocketService.getConnectionDevice());
                            mPopupDeviceListView.setAdapter(mPopupDevicesAdapter);
                            mPopupDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // Entries with an empty host are ignored. Picking the already
                                    // connected host only closes the dialog. Any other pick stops
                                    // recording, releases the player and connects with the
                                    // non-automatic flag.
                                    RemoteDevice remoteDevice = mPopupDevicesAdapter.getItem(position);
                                    if (TextUtils.isEmpty(remoteDevice.host)) {
                                        //空名字选项
                                        show("点击空设备名选项，不处理");
                                        return;
                                    }
                                    if (mSocketService != null) {
                                        if (mSocketService.getConnectionDevice() != null &&
                                                mSocketService.getConnectionDevice().host.equals(remoteDevice.host)) {
                                            mPopupDevicesWindowView.dismiss();
                                            return;
                                        }
                                        stopRecord();
                                        mFFMpegHelper.release();
                                        mPopupDevicesWindowView.dismiss();
                                        mSocketService.connectDevice(remoteDevice, false);
                                    }
                                }
                            });
                        }
                    });
        }
    }

    /**
     *
     *            配置
     *
     */

    private RAConfig.CONNMODE mConnmode = RAConfig.CONNMODE.STA;
    /**
     * The mode the device last reported. Unlike mConnmode, it doesn't change when the user taps AP
     * or STA.
     */
    private RAConfig.CONNMODE mDeviceConnmode = RAConfig.CONNMODE.STA;
    /**
     * This and the next three fields hold the device's reported values with spaces removed. The
     * confirm check compares the inputs against them to skip unchanged settings.
     */
    private String mConnmodeApssid = "";//AP热点账号
    private String mConnmodeAppwd = "";//AP热点密码
    private String mConnmodeStassid = "";//STA热点账号
    private String mConnmodeStapwd = "";//STA热点密码
    /**
     * 配置弹窗视图点击监听
     */
    private View.OnClickListener mPopupConfigWindowViewClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onPopupConfigViewClick(v);
        }
    };
    /**
     * One watcher shared by all four config inputs. It acts on the Editable it receives.
     */
    private TextWatcher mConfigInputTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            //实时检查是否包含空格
            String str = s.toString();
            // Removes the first space. Editable.replace inside afterTextChanged calls the watcher
            // again, so every space goes; pasting "a b c" becomes "ab c" and then "abc".
            if (str.indexOf(" ") != -1) {
                int index = str.indexOf(" ");
                s.replace(index, index + 1, "");
            }
        }
    };

    /**
     * 配置视图弹窗选项点击事件
     *
     * @param view 选项视图
     */
    private void onPopupConfigViewClick(View view) {
        // AP and STA only change the local mConnmode and which inputs are visible. Nothing is sent
        // until confirm.
        switch (view.getId()) {
            case R.id.popup_config_ap:
            case R.id.popup_config_sta:
                if (view.getId() == R.id.popup_config_ap) {
                    mConnmode = RAConfig.CONNMODE.AP;
                } else {
                    mConnmode = RAConfig.CONNMODE.STA;
                }
                updatePopupConfigWindowView();
                break;
            case R.id.popup_config_confirm:
                onPopupConfigConfirmClick();
                break;
            case R.id.popup_config_cancel:
                mPopupConfigWindowView.dismiss();
                break;
        }
    }

    /**
     * 配置视图确认点击事件
     */
    private void onPopupConfigConfirmClick() {
        // The inputs for the selected mode are read and trimmed; the other mode's fields are
        // ignored.
        String ssid = "";
        String pwd = "";
        if (mConnmode == RAConfig.CONNMODE.AP) {
            ssid = mPopupConfigApssidInput.getText().toString().trim();
            pwd = mPopupConfigAppwdInput.getText().toString().trim();
        } else {
            ssid = mPopupConfigStassidInput.getText().toString().trim();
            pwd = mPopupConfigStapwdInput.getText().toString().trim();
        }
        // The SSID must be non-empty and at most 32 bytes in the default charset, UTF-8 on
        // Android. For example, eleven Chinese characters take 33 bytes and are rejected. An empty
        // password passes; otherwise it must be 8 to 16 characters.
        if (TextUtils.isEmpty(ssid)) {
            tipFailed(R.string.config_confirm_failed_ssid);
            return;
        }
        if (ssid.getBytes().length > 32) {
            tipFailed(R.string.config_confirm_failed_ssid_2);
            return;
        }
        if (!TextUtils.isEmpty(pwd)) {
            if (pwd.length() < 8 || pwd.length() > 16) {
                tipFailed(R.string.config_confirm_failed_pwd);
                return;
            }
        }
        //开始检查有无更改
        if (mConnmode == RAConfig.CONNMODE.AP) {
            if (ssid.equals(mConnmodeApssid) && pwd.equals(mConnmodeAppwd) &&
                    mDeviceConnmode == RAConfig.CONNMODE.AP) {
                mPopupConfigWindowView.dismiss();
                return;
            }
        } else {
            if (ssid.equals(mConnmodeStassid) && pwd.equals(mConnmodeStapwd)
                    && mDeviceConnmode == RAConfig.CONNMODE.STA) {
                mPopupConfigWindowView.dismiss();
                return;
            }
        }
        // Without a connection only a tip is shown, and the dialog closes in both cases. Success
        // comes back as ConnmodeEvent code 3.
        if (!checkConnectDevice()) {
            tipFailed(R.string.config_confirm_failed_notconnected);
        } else {
            mSocketService.setConnmodeParameter(mConnmode, ssid, pwd);
        }
        mPopupConfigWindowView.dismiss();
    }

    /**
     * 刷新配置弹窗视图
     */
    private void updatePopupConfigWindowView() {
        // Sets the selected indicator and shows only the matching input group.
        if (mPopupConfigWindowView == null) return;
        mPopupConfigApSelect.setImageResource(
                mConnmode == RAConfig.CONNMODE.AP ?
                        R.mipmap.ic_popup_config_select_focus :
                        R.mipmap.ic_popup_config_select_normal
        );
        mPopupConfigStaSelect.setImageResource(
                mConnmode == RAConfig.CONNMODE.STA ?
                        R.mipmap.ic_popup_config_select_focus :
                        R.mipmap.ic_popup_config_select_normal
        );
        mPopupConfigApInput.setVisibility(
                mConnmode == RAConfig.CONNMODE.AP ?
                        View.VISIBLE :
                        View.GONE
        );
        mPopupConfigStaInput.setVisibility(
                mConnmode == RAConfig.CONNMODE.STA ?
                        View.VISIBLE :
                        View.GONE
        );
    }

    /**
     * Copies the stored device values into all four inputs, whichever mode is selected. Does
     * nothing before the config dialog has been built.
     */
    private void updatePopupConfigConnmodeInputView() {
        if (mPopupConfigWindowView == null) return;
        mPopupConfigApssidInput.setText(mConnmodeApssid);
        mPopupConfigAppwdInput.setText(mConnmodeAppwd);
        mPopupConfigStassidInput.setText(mConnmodeStassid);
        mPopupConfigStapwdInput.setText(mConnmodeStapwd);
    }

    /**
     * 显示配置弹窗视图
     */
    private void showPopupConfigWindowView() {
        if (mPopupWindowBaseWidth <= 0 || mPopupWindowBaseHeight <= 0) return;
        // Asks for the device's network settings on every show. The ConnmodeEvent reply refills
        // the inputs and resets mConnmode to the device's mode.
        mSocketService.getConnmodeParameter();
        makePopupConfigWindowView();
        if (mPopupConfigWindowView != null && !mPopupConfigWindowView.isShow()) {
            mPopupConfigWindowView.show();
        }
    }

    /**
     * 配置弹窗视图初始化
     */
    private void makePopupConfigWindowView() {
        if (mPopupConfigWindowView == null) {
            mPopupConfigWindowView =
                    BottomDialog.build(new OnBindView<BottomDialog>(R.layout.popup_config_layout) {
                        @Override
                        public void onBind(BottomDialog dialog, View v) {
                            mPopupConfigAp = v.findViewById(R.id.popup_config_ap);
                            mPopupConfigAp.setOnClickListener(mPopupConfigWindowViewClick);
                            mPopupConfigApSelect = v.findViewById(R.id.popup_config_ap_select);
                            mPopupConfigSta = v.findViewById(R.id.popup_config_sta);
                            mPopupConfigSta.setOnClickListener(mPopupConfigWindowViewClick);
                            mPopupConfigStaSelect = v.findViewById(R.id.popup_config_sta_select);
                            mPopupConfigApInput = v.findViewById(R.id.popup_config_ap_inputlayout);
                            mPopupConfigApssidInput = v.findViewById(R.id.popup_config_ap_ssid_input);
                            mPopupConfigAppwdInput = v.findViewById(R.id.popup_config_ap_pwd_input);
                            mPopupConfigApssidInput.addTextChangedListener(mConfigInputTextWatcher);
                            mPopupConfigAppwdInput.addTextChangedListener(mConfigInputTextWatcher);
                            mPopupConfigStaInput = v.findViewById(R.id.popup_config_sta_inputlayout);
                            mPopupConfigStassidInput = v.findViewById(R.id.popup_config_sta_ssid_input);
                            mPopupConfigStapwdInput = v.findViewById(R.id.popup_config_sta_pwd_input);
                            mPopupConfigStassidInput.addTextChangedListener(mConfigInputTextWatcher);
                            mPopupConfigStapwdInput.addTextChangedListener(mConfigInputTextWatcher);
                            mPopupConfigConfirm = v.findViewById(R.id.popup_config_confirm);
                            mPopupConfigConfirm.setOnClickListener(mPopupConfigWindowViewClick);
                            mPopupConfigCancel = v.findViewById(R.id.popup_config_cancel);
                            mPopupConfigCancel.setOnClickListener(mPopupConfigWindowViewClick);
                            // When bound, the dialog shows the last stored mode and values until
                            // the fresh reply arrives.
                            updatePopupConfigWindowView();
                            updatePopupConfigConnmodeInputView();
                        }
                    });
        }
    }

}
