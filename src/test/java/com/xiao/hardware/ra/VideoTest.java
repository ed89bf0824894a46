package com.xiao.hardware.ra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.kongzue.dialogx.dialogs.WaitDialog;
import com.xiao.hardware.ra.bean.RemoteDevice;
import com.xiao.hardware.ra.helper.XHelper;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

/** Live video, pictures and recording. */
public class VideoTest extends HomeTestBase {
    private File[] media(String suffix) {
        return XHelper.getMediaFolder().listFiles((dir, name) -> name.startsWith("127.0.0.1_") && name.endsWith(suffix));
    }

    @Test
    public void liveVideoDrawsTheCamerasFramesAndTheWatchdogReplaysAStall() {
        launchPlaying();
        runFor(500);
        Bitmap frame = frame();
        // Frames arrive at the camera's 320x240 size.
        assertEquals(320, frame.getWidth());
        assertEquals(240, frame.getHeight());
        // Five seconds of the app's clock without a frame: the watchdog starts the stream again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        waitFor(() -> frame() != frame);
    }

    @Test
    public void playbackWithoutAddressTipsAndAFailedStreamShowsThePlayButton() {
        setWifi(false);
        launch();
        // An empty stream address is refused with its tip.
        socketService.connectDevice(new RemoteDevice("Camera", "127.0.0.1", ""), false);
        waitForTip(R.string.play_video_address_error);
        // A stream that cannot be played still leaves the device connected, with the play button
        // shown and clickable.
        socketService.connectDevice(new RemoteDevice("Camera", "127.0.0.1", "http://127.0.0.1:9/stream"), false);
        View play = activity.findViewById(R.id.home_video_play_image);
        waitFor(() -> socketService.isConnect() && play.getVisibility() == View.VISIBLE && play.isClickable());
    }

    @Test
    public void captureSavesTheFrameAsAJpeg() throws Exception {
        launchPlaying();
        click(R.id.home_picture_icon);
        waitForTip(R.string.picture_take_success);
        File[] pictures = media(".jpg");
        assertEquals(1, pictures.length);
        BufferedImage picture = ImageIO.read(pictures[0]);
        assertEquals(320, picture.getWidth());
        assertEquals(240, picture.getHeight());
    }

    @Test
    public void recordWritesAnMp4WithItsTimerAndTipsWhenTooShort() throws Exception {
        launchPlaying();
        click(R.id.home_record_icon);
        assertEquals(app.getString(R.string.home_menu_record_stop), text(R.id.home_record_text));
        runFor(2500);
        // Advances looper time by 600 ms so the record timer posts its next update.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // After about 2.5 s the timer must read between 2 and 9 seconds, for example "00:00:02".
        assertTrue(text(R.id.home_video_record_time).matches("00:00:0[2-9]"));
        click(R.id.home_record_icon);
        assertEquals(app.getString(R.string.home_menu_record_start), text(R.id.home_record_text));
        assertEquals(View.GONE, activity.findViewById(R.id.home_video_record_time).getVisibility());
        File[] videos = media(".mp4");
        assertEquals(1, videos.length);
        // ISO-8859-1 maps each byte to one char, so string offsets equal byte offsets.
        String mp4 = new String(Files.readAllBytes(videos[0].toPath()), StandardCharsets.ISO_8859_1);
        // Bytes 4 to 8 of an MP4 hold the first box's type, which must be "ftyp".
        assertEquals("ftyp", mp4.substring(4, 8));
        assertTrue(mp4.contains("moov") && mp4.contains("avc1"));
        assertNotEquals(app.getString(R.string.record_video_nostart_error1), String.valueOf(WaitDialog.getMessage()));

        record(1500);
        // A 1500 ms recording is rejected as too short, with its tip.
        waitForTip(R.string.record_video_nostart_error1);
    }
}
