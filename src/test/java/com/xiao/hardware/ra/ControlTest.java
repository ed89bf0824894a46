/*
 * Checks the camera controls on HomeActivity against the ThermalCamera fields they change:
 * refresh, focus, image mode, palette, clock sync and the Wi-Fi mode dialog. Most tests first wait
 * until frames play, then act through the home icons, the popups they open or the devices bottom
 * dialog, and wait for the camera's fields to change. The helpers send raw touches, read the image
 * a popup row's mark was created from, and fill in and confirm the config dialog. The last test
 * turns Wi-Fi off so nothing connects, and expects each control to give a tip rather than reach
 * the camera.
 */
package com.xiao.hardware.ra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.kongzue.dialogx.dialogs.BottomDialog;
import com.kongzue.dialogx.interfaces.BaseDialog;

import org.junit.Test;

/** The camera controls, and the tips they give when not connected. */
public class ControlTest extends HomeTestBase {
    private void touch(View view, int action) {
        // The event has down and event times of 0 at position 0,0; only the action matters to the
        // focus buttons, which react to press and release.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        idle();
    }

    private int mark(int id) {
        // Returns the drawable resource the popup row's mark was created from, so focus and normal
        // marks can be told apart.
        return shadowOf(((ImageView) popupView(id)).getDrawable()).getCreatedFromResId();
    }

    private void openConfig() {
        // Settings > Devices, then the settings button of that dialog, opens the config form in
        // the same bottom dialog.
        openDevicesList();
        dialogView(R.id.popup_devices_settings).performClick();
        idle();
    }

    private void confirmConfig(String ssid, String pwd) {
        ((EditText) dialogView(R.id.popup_config_sta_ssid_input)).setText(ssid);
        ((EditText) dialogView(R.id.popup_config_sta_pwd_input)).setText(pwd);
        dialogView(R.id.popup_config_confirm).performClick();
        idle();
    }

    @Test
    public void refreshReachesTheCamera() {
        launchPlaying();
        click(R.id.home_blank_icon);
        // Exactly one refresh should reach the camera for one tap.
        waitFor(() -> camera.blankCount == 1);
    }

    @Test
    public void focusMovesWhileHeldAndStopsOnRelease() {
        launchPlaying();
        click(R.id.home_focusing_icon);
        View lower = popupView(R.id.popup_focusing_lower);
        touch(lower, MotionEvent.ACTION_DOWN);
        // Holding Lower drives the focus with focusing 1 and moves the position below 50.
        waitFor(() -> camera.focusing == 1 && camera.focusPosition < 50);
        touch(lower, MotionEvent.ACTION_UP);
        waitFor(() -> camera.focusing == 0);
        int position = camera.focusPosition;
        View plus = popupView(R.id.popup_focusing_plus);
        touch(plus, MotionEvent.ACTION_DOWN);
        // Holding Plus drives the focus with focusing 2 and must move it past where the release
        // left it.
        waitFor(() -> camera.focusing == 2 && camera.focusPosition > position);
        touch(plus, MotionEvent.ACTION_UP);
        waitFor(() -> camera.focusing == 0);
    }

    @Test
    public void imageModePopupShowsTheCamerasModeAndSendsTheChoice() {
        launchPlaying();
        // Set before the popup opens so the popup has to read it back: mode 2 marks the glimmer
        // row.
        camera.imagemode = 2;
        click(R.id.home_imagemode_icon);
        waitFor(() -> mark(R.id.popup_imagemode_glimmer_select) == R.mipmap.ic_popup_imagemode_select_focus);
        assertEquals(R.mipmap.ic_popup_imagemode_select_normal, mark(R.id.popup_imagemode_thermal_select));
        clickPopup(R.id.popup_imagemode_pip);
        // Choosing picture-in-picture sends mode 3, after which only the pip row carries the focus
        // mark.
        waitFor(() -> camera.imagemode == 3);
        assertEquals(R.mipmap.ic_popup_imagemode_select_focus, mark(R.id.popup_imagemode_pip_select));
        assertEquals(R.mipmap.ic_popup_imagemode_select_normal, mark(R.id.popup_imagemode_glimmer_select));
    }

    @Test
    public void palettePopupShowsTheCamerasPaletteAndSendsTheChoice() {
        launchPlaying();
        // Palette 4 is marked on the black-hot row; choosing iron sends palette 1.
        camera.palette = 4;
        click(R.id.home_palette_icon);
        waitFor(() -> mark(R.id.popup_palette_blackhot_select) == R.mipmap.ic_popup_palette_select_focus);
        clickPopup(R.id.popup_palette_iron);
        waitFor(() -> camera.palette == 1);
        assertEquals(R.mipmap.ic_popup_palette_select_focus, mark(R.id.popup_palette_iron_select));
        assertEquals(R.mipmap.ic_popup_palette_select_normal, mark(R.id.popup_palette_blackhot_select));
    }

    @Test
    public void syncTimeSetsTheCamerasClock() {
        launchPlaying();
        waitFor(() -> camera.syncedTime > 0);
        // Clearing syncedTime and skewing the camera clock by 99999 ms makes the check below prove
        // that a new sync happened and corrected the clock.
        camera.syncedTime = 0;
        camera.clockOffset = 99999;
        click(R.id.home_setting_icon);
        clickPopup(R.id.popup_setting_synctime);
        waitFor(() -> camera.syncedTime > 0);
        // After the sync the camera clock must lie within 5 seconds of the host's.
        assertTrue(Math.abs(camera.clockOffset) < 5000);
    }

    @Test
    public void wifiModeDialogChecksTheInputAndSendsAChange() {
        launchPlaying();
        openConfig();
        // Waits until the form shows the STA SSID HomeWifi, with RA-CAM as the AP SSID.
        waitFor(() -> "HomeWifi".equals(((EditText) dialogView(R.id.popup_config_sta_ssid_input)).getText().toString()));
        assertEquals("RA-CAM", ((EditText) dialogView(R.id.popup_config_ap_ssid_input)).getText().toString());
        // An empty SSID is refused with its own tip.
        confirmConfig("", "password1");
        waitForTip(R.string.config_confirm_failed_ssid);
        // 11 characters of 3 bytes each: over the 32-byte limit.
        confirmConfig("热热热热热热热热热热热", "password1");
        waitForTip(R.string.config_confirm_failed_ssid_2);
        // A 7-character password is refused, while the 9-character "password1" is accepted and
        // closes the dialog.
        confirmConfig("HomeWifi", "1234567");
        waitForTip(R.string.config_confirm_failed_pwd);
        confirmConfig("HomeWifi", "password1");
        waitFor(() -> BaseDialog.getRunningDialogList().stream().noneMatch(d -> d instanceof BottomDialog && d.isShow()));

        openConfig();
        // Choosing AP mode shows the AP inputs in place of the STA ones.
        dialogView(R.id.popup_config_ap).performClick();
        assertEquals(View.VISIBLE, dialogView(R.id.popup_config_ap_inputlayout).getVisibility());
        ((EditText) dialogView(R.id.popup_config_ap_ssid_input)).setText("New AP");
        ((EditText) dialogView(R.id.popup_config_ap_pwd_input)).setText("abcdefgh");
        dialogView(R.id.popup_config_confirm).performClick();
        waitForTip(R.string.config_confirm_success);
        // AP mode reaches the camera as connmode 0, and the SSID "New AP" arrives with its space
        // removed as "NewAP".
        assertEquals(0, camera.connmode);
        assertEquals("NewAP", camera.apSsid);
        assertEquals("abcdefgh", camera.apPwd);
        // Playback stopped; the play button starts it again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_video_play_image).getVisibility());
        // The last frame is kept so that a new frame object after tapping Play proves playback
        // restarted.
        android.graphics.Bitmap stopped = frame();
        click(R.id.home_video_play_image);
        waitFor(() -> frame() != stopped);
    }

    @Test
    public void controlsTipWhenNotConnected() {
        // With Wi-Fi down no search runs, so the app has no connection when each control is used.
        setWifi(false);
        launch();
        click(R.id.home_blank_icon);
        waitForTip(R.string.connection_device_failed);
        click(R.id.home_picture_icon);
        waitForTip(R.string.picture_noplay_error);
        click(R.id.home_focusing_icon);
        touch(popupView(R.id.popup_focusing_plus), MotionEvent.ACTION_DOWN);
        waitForTip(R.string.connection_device_failed);
        click(R.id.home_record_icon);
        waitForTip(R.string.record_video_noplay_error);
        click(R.id.home_palette_icon);
        clickPopup(R.id.popup_palette_cool);
        waitForTip(R.string.connection_device_failed);
        // Palette 0 shows nothing was sent to the camera.
        assertEquals(0, camera.palette);
        click(R.id.home_video_play_image);
        waitForTip(R.string.play_failed_notconnected_message);
    }
}
