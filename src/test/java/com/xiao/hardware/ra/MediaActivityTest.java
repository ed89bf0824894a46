/*
 * Takes a picture and records a video through HomeActivity, then opens the gallery the Gallery
 * icon starts and checks its order and what tapping an item sends. The gallery intent is taken
 * from the started activities and used to build MediaActivity, so the gallery reads the same media
 * folder the home screen wrote to. Native graphics mode is used so real bitmaps are produced,
 * among them the thumbnail decoded for the picture row.
 */
package com.xiao.hardware.ra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.xiao.hardware.ra.ui.activity.MediaActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The gallery lists what Capture and Record saved, newest first, and opens an item. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaActivityTest extends HomeTestBase {
    @Test
    public void galleryListsPicturesAndVideosNewestFirstAndOpensThem() {
        launchPlaying();
        click(R.id.home_picture_icon);
        // A 2500 ms recording made after the picture, so the video is the newer file.
        record(2500);
        click(R.id.home_gallery_icon);
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        MediaActivity media = Robolectric.buildActivity(MediaActivity.class, gallery).setup().get();
        ListView list = media.findViewById(R.id.media_listview);
        // Newest first puts the mp4 at position 0 and the jpg at position 1.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(((File) list.getAdapter().getItem(0)).getName().endsWith(".mp4"));
        assertTrue(((File) list.getAdapter().getItem(1)).getName().endsWith(".jpg"));
        list.performItemClick(null, 1, 1);
        Intent view = shadowOf(media).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/jpeg", view.getType());
        // The content URI is the package authority with the file under the media path.
        assertEquals("content://com.xiao.hardware.ra.fileprovider/media/" + ((File) list.getAdapter().getItem(1)).getName(),
                view.getData().toString());
    }
}
