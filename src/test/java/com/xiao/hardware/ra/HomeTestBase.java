/*
 * Sets up, for every home screen test, what the system and the network would provide around
 * HomeActivity. startHost starts a ThermalCamera, reports Wi-Fi as connected and creates the two
 * services, registering their binders so the app's bindService calls reach them; stopHost tears
 * all of this down in reverse. launch builds the activity through its full start-up, and the
 * helpers then click views, read texts and popups, and poll with waitFor, which idles the main
 * looper between checks so callbacks posted from background threads run. Tests read state through
 * the protected fields, and may replace camera, which stopHost then stops.
 */
package com.xiao.hardware.ra;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.kongzue.dialogx.interfaces.BaseDialog;
import com.xiao.hardware.ra.service.SearchDeviceService;
import com.xiao.hardware.ra.service.SocketService;
import com.xiao.hardware.ra.ui.activity.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.device.ThermalCamera;

/**
 * Does the host's part: the camera stand-in on loopback, Wi-Fi reported connected, the app's
 * services bound as Android binds them, and HomeActivity launched as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public abstract class HomeTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every service created here, kept so stopHost can destroy each one.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    protected SearchDeviceService searchService;
    protected SocketService socketService;
    protected ThermalCamera camera;
    protected ActivityController<HomeActivity> controller;
    protected HomeActivity activity;

    @Before
    public void startHost() throws IOException {
        // The search address is set to loopback before any service is created.
        System.setProperty("ra.search.address", "127.0.0.1");
        // The camera starts before the services bind, so it can answer the first search.
        camera = ThermalCamera.start(devType());
        setWifi(true);
        searchService = bindService(SearchDeviceService.class);
        socketService = bindService(SocketService.class);
    }

    @After
    public void stopHost() {
        // The activity is destroyed before the services it uses, and dialogs are cleared last so
        // none carry into the next test.
        if (controller != null) controller.pause().stop().destroy();
        for (ServiceController<?> service : services) service.destroy();
        camera.stop();
        BaseDialog.cleanAll();
    }

    /**
     * Subclasses can override this to start the camera with another device type.
     */
    protected String devType() {
        return ThermalCamera.DEFAULT_DEV_TYPE;
    }

    /**
     * Creates the service, then registers its binder for an intent naming that class, so an app
     * bindService with that component receives this instance.
     */
    private <S extends Service> S bindService(Class<S> type) {
        ServiceController<S> service = Robolectric.buildService(type).create();
        services.add(service);
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service.get().onBind(intent));
        return service.get();
    }

    protected void setWifi(boolean connected) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /**
     * setup() runs the activity through create, start and resume, and idle() then runs what those
     * steps posted to the main looper.
     */
    protected void launch() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /** Launches and waits until the app has found, connected to and drawn the camera. */
    protected void launchPlaying() {
        launch();
        waitFor(this::frameDrawn);
    }

    protected boolean frameDrawn() {
        return frame() != null;
    }

    /** The frame that video_frame_view shows, or null. */
    protected Bitmap frame() {
        Drawable drawable = ((ImageView) activity.findViewById(R.id.video_frame_view)).getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /** Lets the app run for this long, idling its main looper. */
    protected void runFor(long ms) {
        // Waits by wall clock, not looper time, so background threads such as the stream reader
        // really run for this long.
        long end = System.currentTimeMillis() + ms;
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    /** Records for this long through the Record button. */
    protected void record(long ms) {
        click(R.id.home_record_icon);
        runFor(ms);
        click(R.id.home_record_icon);
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void waitFor(BooleanSupplier condition) {
        // Gives up after 15 seconds of wall time with a "timed out" failure.
        long end = System.currentTimeMillis() + 15000;
        // The looper is idled before the first check and after each sleep, so posted callbacks run
        // before the condition is read.
        for (idle(); !condition.getAsBoolean(); idle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // Sleeping 20 ms between checks lets background threads make progress.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the wait dialog or tip showing this string. */
    protected void waitForTip(int resId) {
        // String.valueOf turns a missing message into "null", which never equals a resource
        // string.
        waitFor(() -> app.getString(resId).equals(String.valueOf(WaitDialog.getMessage())));
    }

    /** Waits for the message dialog with this title. */
    protected MessageDialog waitForDialog(int titleId) {
        // A one-element array lets the lambda hand the found dialog back; if several match, the
        // last in the running list wins.
        MessageDialog[] found = new MessageDialog[1];
        waitFor(() -> {
            for (BaseDialog dialog : BaseDialog.getRunningDialogList()) {
                if (dialog instanceof MessageDialog && app.getString(titleId).equals(String.valueOf(((MessageDialog) dialog).getTitle()))) {
                    found[0] = (MessageDialog) dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** A view of the popup window shown last. */
    protected View popupView(int id) {
        return shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id);
    }

    protected void clickPopup(int id) {
        popupView(id).performClick();
        idle();
    }

    /** A view of a bottom dialog, which DialogX adds to the activity's window. */
    protected View dialogView(int id) {
        // Bottom dialog views are found through the activity's decor view, not through a popup.
        return activity.getWindow().getDecorView().findViewById(id);
    }

    /** Settings > Devices: the devices list in its bottom dialog. */
    protected ListView openDevicesList() {
        click(R.id.home_setting_icon);
        clickPopup(R.id.popup_setting_devices);
        return (ListView) dialogView(R.id.popup_devices_listview);
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
