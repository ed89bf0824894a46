/*
 * Carries an imagemode reply; mode numbers IMAGEMODE doesn't know arrive as THERMAL.
 */
package com.xiao.hardware.ra.bean.eventbus;

import com.xiao.hardware.ra.helper.RAConfig;

public class ImagemodeEvent {
    public int code;
    public RAConfig.IMAGEMODE imagemode;

    public ImagemodeEvent(int code, RAConfig.IMAGEMODE imagemode) {
        this.code = code;
        this.imagemode = imagemode;
    }
}
