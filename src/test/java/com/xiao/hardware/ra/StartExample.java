/*
 * Runs the app the way a user would see it at start and records the result. After launchPlaying
 * the window's decor view is drawn into a bitmap and written as a PNG, and the camera type, frame
 * size and both menu rows are printed. Native graphics mode is needed so drawing produces real
 * pixels.
 */
package com.xiao.hardware.ra;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start example: the host's part (HomeTestBase), then HomeActivity left to search, connect
 * and play; saves a PNG of the window to target/home.png and prints what the screen shows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends HomeTestBase {
    @Test
    public void start() throws Exception {
        launchPlaying();
        View window = activity.getWindow().getDecorView();
        // The bitmap matches the laid-out window size, in landscape from HomeTestBase's
        // configuration.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            // PNG is lossless, so the quality value 100 does not change the output.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // After launchPlaying the frame view holds a bitmap, so this cast does not meet a missing
        // frame.
        Bitmap frame = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.video_frame_view)).getDrawable()).getBitmap();
        System.out.println("Camera found and connected: " + camera.devType + " at 127.0.0.1, playing "
                + frame.getWidth() + "x" + frame.getHeight() + " frames");
        System.out.println("Left menu: " + text(R.id.home_gallery_text) + " | " + text(R.id.home_picture_text) + " | "
                + text(R.id.home_record_text) + " | " + text(R.id.home_blank_text));
        System.out.println("Right menu: " + text(R.id.home_focusing_text) + " | " + text(R.id.home_imagemode_text) + " | "
                + text(R.id.home_palette_text) + " | " + text(R.id.home_setting_text));
        System.out.println("Screen saved to target/home.png");
    }
}
