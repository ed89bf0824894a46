/*
 * Drives the search and connect path of HomeActivity against a ThermalCamera served on loopback.
 * Each test changes when the camera is running, then launches the app, and reads the result from
 * the tips, message dialogs and service state that the app shows. Tests that need a different
 * camera stop the one HomeTestBase started and assign a new one to camera, so that teardown stops
 * the one still running. The two helpers read the devices list's bottom dialog and the selection
 * mark drawn on a row.
 */
package com.xiao.hardware.ra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.kongzue.dialogx.dialogs.BottomDialog;
import com.kongzue.dialogx.interfaces.BaseDialog;
import com.xiao.hardware.ra.adapter.DevicesAdapter;
import com.xiao.hardware.ra.bean.RemoteDevice;

import org.junit.Test;

import stubs.device.ThermalCamera;

/** Search, connect, losing the camera, the devices list, the type check. */
public class ConnectionTest extends HomeTestBase {
    /**
     * True while any DialogX bottom dialog is showing, which is how the devices list is shown
     * here.
     */
    private boolean devicesDialogShown() {
        return BaseDialog.getRunningDialogList().stream().anyMatch(d -> d instanceof BottomDialog && d.isShow());
    }

    private int markOf(DevicesAdapter adapter, int position, ListView list) {
        ImageView mark = adapter.getView(position, null, list).findViewById(R.id.item_devices_select);
        // Returns the resource the row's mark was created from, or 0 when the row draws no mark at
        // all.
        return mark.getDrawable() == null ? 0 : shadowOf(mark.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void searchFindsTheCameraWhichConnectsSyncsAndPlays() {
        launch();
        waitForTip(R.string.connection_success_tip);
        RemoteDevice found = searchService.getSearchDevices().get(0);
        assertEquals("127.0.0.1", found.host);
        assertEquals("http://127.0.0.1:8602/stream", found.rtsp);
        // A synced time above zero shows the app set the camera's clock after connecting.
        waitFor(() -> camera.syncedTime > 0);
        waitFor(this::frameDrawn);
    }

    @Test
    public void searchFindingNothingShowsTheDialogWhoseRetrySearchesAgain() throws Exception {
        // The camera is stopped before launch so the first search gets no answer.
        camera.stop();
        launch();
        View retry = waitForDialog(R.string.search_failed_title).getDialogImpl().btnSelectPositive;
        // The camera is started again before Retry is tapped, so the second search can find it.
        camera = ThermalCamera.start(ThermalCamera.DEFAULT_DEV_TYPE);
        retry.performClick();
        waitFor(this::frameDrawn);
    }

    @Test
    public void failedConnectsShowTheDialogWhenAutomaticAndTheTipWhenTapped() throws Exception {
        launch();
        // The camera goes away between answering the search and the automatic connect.
        while (searchService.isSearch()) Thread.sleep(20);
        camera.stop();
        // A failed connect that the app started on its own ends in a message dialog.
        waitForDialog(R.string.connection_failed_title);
        ListView list = openDevicesList();
        // Tapping the camera's row connects by hand, and that failure shows a tip instead of a
        // dialog.
        list.performItemClick(null, 0, 0);
        waitForTip(R.string.connection_failed_tip);
        camera = ThermalCamera.start(ThermalCamera.DEFAULT_DEV_TYPE);
        list = openDevicesList();
        list.performItemClick(null, 0, 0);
        waitForTip(R.string.connection_success_tip);
        waitFor(this::frameDrawn);
    }

    @Test
    public void losingTheCameraShowsTheDialogAndStopsRecordingAndPlayback() {
        launchPlaying();
        click(R.id.home_record_icon);
        assertEquals(app.getString(R.string.home_menu_record_stop), text(R.id.home_record_text));
        camera.stop();
        waitForDialog(R.string.disconnection_failed_title);
        waitFor(() -> activity.findViewById(R.id.home_video_play_image).getVisibility() == View.VISIBLE);
        assertTrue(activity.findViewById(R.id.home_video_play_image).isClickable());
        assertFalse(socketService.isConnect());
    }

    @Test
    public void devicesListMarksTheConnectedCameraAndIgnoresBlankRows() {
        launchPlaying();
        ListView list = openDevicesList();
        DevicesAdapter adapter = (DevicesAdapter) list.getAdapter();
        // Four rows: row 0 is the found camera and row 1 has an empty host.
        assertEquals(4, adapter.getCount());
        assertEquals("127.0.0.1", adapter.getItem(0).host);
        assertEquals(R.mipmap.ic_popup_config_select_focus, markOf(adapter, 0, list));
        assertEquals("", adapter.getItem(1).host);
        assertEquals(0, markOf(adapter, 1, list));
        // Tapping the blank row must leave the dialog open, and only tapping the camera's row
        // closes it.
        list.performItemClick(null, 1, 1);
        idle();
        assertTrue(devicesDialogShown());
        list.performItemClick(null, 0, 0);
        waitFor(() -> !devicesDialogShown());
        assertTrue(socketService.isConnect());
    }

    @Test
    public void anUnsupportedCameraShowsTheSupportFailedDialog() throws Exception {
        camera.stop();
        // A camera reporting device type "XX-0" is answered with the support failed dialog.
        camera = ThermalCamera.start("XX-0");
        launch();
        waitForDialog(R.string.support_failed_title);
    }
}
