/*
 * Checks HomeActivity's start screen: its menu texts, the search that Wi-Fi starts, the language
 * setting and the version dialog. Wi-Fi is reported through HomeTestBase's setWifi and announced
 * with a connectivity broadcast. Tests that do not need the camera turn Wi-Fi off first so no
 * search disturbs them. The label helper reads a popup row's text from its last child.
 */
package com.xiao.hardware.ra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.xiao.hardware.ra.helper.RAConfig;
import com.xiao.hardware.ra.helper.XHelper;

import org.junit.Test;

/** The home screen, its language and version, and the search that Wi-Fi coming up starts. */
public class HomeScreenTest extends HomeTestBase {
    private String label(int rowId) {
        ViewGroup row = (ViewGroup) popupView(rowId);
        // The row's text is taken as its last child view, so this depends on the row layout
        // putting its TextView last.
        return ((TextView) row.getChildAt(row.getChildCount() - 1)).getText().toString();
    }

    @Test
    public void startShowsBothMenusAndSearchesWithWifiUp() {
        launch();
        assertEquals(app.getString(R.string.home_menu_gallery), text(R.id.home_gallery_text));
        assertEquals(app.getString(R.string.home_menu_record_start), text(R.id.home_record_text));
        assertEquals(app.getString(R.string.home_menu_setting), text(R.id.home_setting_text));
        waitForTip(R.string.search_wait_message);
        waitFor(this::frameDrawn);
    }

    @Test
    public void wifiComingUpStartsTheSearch() {
        setWifi(false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        launch();
        // With Wi-Fi down at launch no wait message shows, so the tip awaited below can only come
        // from the later broadcast.
        assertNull(WaitDialog.getMessage());
        setWifi(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitForTip(R.string.search_wait_message);
    }

    @Test
    public void languageSwitchesAtOnceAndStaysAfterRestart() {
        setWifi(false);
        launch();
        click(R.id.home_setting_icon);
        assertEquals("English", label(R.id.popup_setting_language_english));
        clickPopup(R.id.popup_setting_language_russian);
        // Strings are compared against a context for the chosen language, not against hard-coded
        // Russian text.
        android.content.Context russian = XHelper.getLanguageContext(app, RAConfig.LANGUAGE.L_RUSSIAN);
        assertEquals(russian.getString(R.string.home_menu_gallery), text(R.id.home_gallery_text));
        // Ensures the Russian string differs from the default one, or the check above would pass
        // without any switch.
        assertTrue(!russian.getString(R.string.home_menu_gallery).equals(app.getString(R.string.home_menu_gallery)));
        click(R.id.home_palette_icon);
        assertEquals(russian.getString(R.string.popup_palette_iron), label(R.id.popup_palette_iron));

        // Destroying and relaunching the activity shows that the chosen language is kept across
        // restarts.
        controller.pause().stop().destroy();
        launch();
        assertEquals(russian.getString(R.string.home_menu_setting), text(R.id.home_setting_text));
        click(R.id.home_setting_icon);
        clickPopup(R.id.popup_setting_language_chinese);
        assertEquals(XHelper.getLanguageContext(app, RAConfig.LANGUAGE.L_CHINESE).getString(R.string.home_menu_setting),
                text(R.id.home_setting_text));
    }

    @Test
    public void versionDialogShowsTheVersion() {
        setWifi(false);
        launch();
        click(R.id.home_setting_icon);
        clickPopup(R.id.popup_setting_version);
        MessageDialog dialog = waitForDialog(R.string.popup_setting_version_title);
        // The expected message is the version "1.0.0.15.4" formatted into the localized message
        // string.
        assertEquals(String.format(app.getString(R.string.popup_setting_version_message), "1.0.0.15.4"),
                dialog.getMessage().toString());
    }
}
