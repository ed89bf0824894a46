/*
 * Holds the network constants, and enums whose value fields are the numbers exchanged with the
 * device. The int valueOf overloads map a reply number back to a constant and fall back to the
 * first constant for unknown numbers. CONNMODE differs: it treats anything but 0 as STA.
 */
package com.xiao.hardware.ra.helper;

/**
 * 设备协议常量：端口、支持的设备类型、以及各参数在协议中的取值
 */
public class RAConfig {
    public static final int SEARCH_PORT = 8600;//UDP搜索端口
    public static final int CONTROL_PORT = 8601;//TCP控制端口
    public static final int SEARCH_TIME = 2000;//搜索等待时长(ms)
    /**
     * Compared by exact string in XHelper.verificationDevType.
     */
    public static final String[] SUPPORT_DEV_TYPES = {"RA-T256", "RA-T384"};//支持的设备类型

    public enum FOCUSING {
        FOCUSING_STOP(0), FOCUSING_LOWER(1), FOCUSING_PLUS(2);
        public final int value;

        FOCUSING(int value) {
            this.value = value;
        }
    }

    public enum IMAGEMODE {
        THERMAL(0), BLEND(1), GLIMMER(2), PIP(3);
        public final int value;

        IMAGEMODE(int value) {
            this.value = value;
        }

        public static IMAGEMODE valueOf(int value) {
            // E.g. 3 gives PIP, while 7 gives THERMAL.
            for (IMAGEMODE mode : values()) if (mode.value == value) return mode;
            return THERMAL;
        }
    }

    public enum PALETTES {
        RAINBOW(0), IRON(1), COOL(2), WHITEHOT(3), BLACKHOT(4);
        public final int value;

        PALETTES(int value) {
            this.value = value;
        }

        public static PALETTES valueOf(int value) {
            for (PALETTES palette : values()) if (palette.value == value) return palette;
            return RAINBOW;
        }
    }

    public enum CONNMODE {
        AP(0), STA(1);
        public final int value;

        CONNMODE(int value) {
            this.value = value;
        }

        public static CONNMODE valueOf(int value) {
            return value == AP.value ? AP : STA;
        }
    }

    public enum LANGUAGE {
        L_ENGLISH("en"), L_RUSSIAN("ru"), L_CHINESE("zh");
        /**
         * Passed to Locale as a language code by XHelper.getLanguageContext.
         */
        public final String locale;

        LANGUAGE(String locale) {
            this.locale = locale;
        }
    }
}
