/*
 * Carries a palette reply; numbers outside PALETTES arrive as RAINBOW.
 */
package com.xiao.hardware.ra.bean.eventbus;

import com.xiao.hardware.ra.helper.RAConfig;

public class PaletteEvent {
    public int code;
    public RAConfig.PALETTES palette;

    public PaletteEvent(int code, RAConfig.PALETTES palette) {
        this.code = code;
        this.palette = palette;
    }
}
