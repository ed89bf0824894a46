/*
 * Builds a PopupWindow from settings collected by a Builder. The builder's setters each return the
 * builder so they can be chained, and only create() builds the window, passing the whole builder
 * to the private constructor. The constructor inflates the chosen layout with no parent, sizes the
 * window, draws a black backdrop whose opacity comes from the level, and sets whether touches
 * outside the popup count.
 */
package com.xiao.hardware.ra.view.popupview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

/**
 * 通用弹窗
 */
public class CommonPopupWindow extends PopupWindow {
    private CommonPopupWindow(Builder builder) {
        // Inflating with a null root means the layout's own root layout parameters are not
        // applied; the window size comes only from mWidth and mHeight.
        super(LayoutInflater.from(builder.mContext).inflate(builder.mLayoutId, null), builder.mWidth, builder.mHeight);
        // The level is the opacity of the popup's backdrop, 1.0f being fully opaque.
        setBackgroundDrawable(new ColorDrawable(Color.argb(Math.round(builder.mLevel * 255), 0, 0, 0)));
        setOutsideTouchable(builder.mOutsideTouchable);
    }

    public static class Builder {
        private final Context mContext;
        private int mLayoutId;
        /**
         * Defaults to a fully opaque backdrop when setBackGroundLevel is never called.
         */
        private float mLevel = 1.0f;
        /**
         * Both size fields stay 0 unless setWidthAndHeight is called.
         */
        private int mWidth;
        private int mHeight;
        private boolean mOutsideTouchable;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setView(int layoutId) {
            mLayoutId = layoutId;
            return this;
        }

        public Builder setBackGroundLevel(float level) {
            mLevel = level;
            return this;
        }

        public Builder setWidthAndHeight(int width, int height) {
            mWidth = width;
            mHeight = height;
            return this;
        }

        public Builder setOutsideTouchable(boolean outsideTouchable) {
            mOutsideTouchable = outsideTouchable;
            return this;
        }

        public CommonPopupWindow create() {
            return new CommonPopupWindow(this);
        }
    }
}
