/*
 * Shows the files in XHelper's media folder as a list, newest first, and opens a tapped one in
 * another app. onInitData lists and sorts the folder once, and the same sorted array feeds both
 * the adapter and the click listener, so a list position always names the same file in both. Each
 * row shows a reduced JPEG thumbnail or a play icon, depending only on the ".jpg" suffix that
 * isPicture checks. openMedia turns the file into a content URI from this package's FileProvider
 * and grants the viewer read access to it.
 */
package com.xiao.hardware.ra.ui.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.xiao.hardware.ra.R;
import com.xiao.hardware.ra.base.BaseActivity;
import com.xiao.hardware.ra.helper.XHelper;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Gallery: the pictures and videos in XHelper's media folder, newest first. A tap opens the item
 * with ACTION_VIEW through the FileProvider.
 */
public class MediaActivity extends BaseActivity {
    private ListView mMediaListView;//媒体列表视图

    @Override
    protected int onLayout() {
        return R.layout.activity_media;
    }

    @Override
    protected void onInitView() {
        mMediaListView = findViewById(R.id.media_listview);
    }

    @Override
    protected void onInitData() {
        // The folder is read once when the screen is set up, so files saved later only appear when
        // the activity is created again.
        File[] files = XHelper.getMediaFolder().listFiles();
        // Sorting by modification time in reverse puts the newest file at position 0, which is the
        // order the click listener relies on.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        // A resource id of 0 is passed because getView inflates its own row layout rather than
        // letting ArrayAdapter use one.
        mMediaListView.setAdapter(new ArrayAdapter<File>(this, 0, files) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused as they come, so every field below must be set on each
                // call or a row would keep an old file's thumbnail or name.
                if (convertView == null) {
                    convertView = LayoutInflater.from(MediaActivity.this).inflate(R.layout.item_media_layout, parent, false);
                }
                File file = getItem(position);
                ImageView thumbnail = convertView.findViewById(R.id.item_media_thumbnail);
                if (isPicture(file)) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decodes at a quarter of the width and height: a 320x240 picture becomes an
                    // 80x60 bitmap, one sixteenth of the pixels, which keeps scrolling memory low.
                    options.inSampleSize = 4;
                    thumbnail.setImageBitmap(BitmapFactory.decodeFile(file.getPath(), options));
                } else {
                    thumbnail.setImageResource(android.R.drawable.ic_media_play);
                }
                ((TextView) convertView.findViewById(R.id.item_media_name)).setText(file.getName());
                return convertView;
            }
        });
        // Indexes the same sorted array the adapter was built from, so position 1 opens the second
        // newest file.
        mMediaListView.setOnItemClickListener((parent, view, position, id) -> openMedia(files[position]));
    }

    /**
     * 打开媒体文件
     */
    private void openMedia(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The authority is the package name plus ".fileprovider", so the URI only resolves if a
        // provider with that authority is declared for this package.
        intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file),
                isPicture(file) ? "image/jpeg" : "video/mp4");
        // Without this flag the receiving app could not read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    private static boolean isPicture(File file) {
        return file.getName().endsWith(".jpg");
    }
}
