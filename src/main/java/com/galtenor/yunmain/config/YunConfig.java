/*
 * Compile-time constants for the cloud entry: two bitrate sets, int switches and delay values. As
 * static final primitives they are inlined into the classes that read them, so a changed value
 * takes effect only once those classes are rebuilt.
 */
package com.galtenor.yunmain.config;

/**
 * 云游入口配置
 */

public class YunConfig {

    public static final boolean SHOW_ERROR_MSG = true;

    /**
     * The normal set is 5,000,000, 2,000,000 and 3,000,000, with ORIGIN the largest.
     */
    public static final int BITRATE_ORIGIN = 5 * 1000 * 1000;
    public static final int BITRATE_NORMAL = 2 * 1000 * 1000;
    public static final int BITRATE_SUPER = 3 * 1000 * 1000;

    /**
     * The A/B-test set keeps ORIGIN at 5,000,000 and raises NORMAL and SUPER by 1,000,000 each.
     */
    public static final int AB_TEST_BITRATE_ORIGIN = 5 * 1000 * 1000;
    public static final int AB_TEST_BITRATE_NORMAL = 3 * 1000 * 1000;
    public static final int AB_TEST_BITRATE_SUPER = 4 * 1000 * 1000;

    //控制云游掉线页重启行为
    public static final int RESTART_TYPE = 1;

    /**
     * 控制移动网络弹窗提示类型
     */
    public static final int MOBILE_DATA_TIP_TYPE = 1;

    //控制 是否开启移动数据AB测试
    @Deprecated
    public static final int ENABLE_MOBILE_DATA_POPUP_AB_TEST = 1;

    /**
     * 控制 是否开启清晰度切换AB测试
     */
    public static final int ENABLE_SCREEN_QUALITY_AB_TEST = 1;

    //控制 是否开启网络不佳提示AB测试
    public static final int ENABLE_LOW_SPEED_POPUP_AB_TEST = 1;

    /**
     * 是否是本地调试模式
     */
    public static final int LOCAL_DEBUG_MODE = 1;

    /**
     *  重启延迟时间
     */
    public static final int RESTART_DELAY_TIME = 5 * 60;

    /**
     *  重启弹窗保留时间
     */
    public static final int RESTART_POPUP_KEEP_TIME = 3 * 60;

    /**
     *  是否打开低网速弹窗开关
     *  0: 关闭
     *  1: 打开
     */
    public static final int LOW_NETWORK_SPEED_DIALOG_SWITCH = 1;

    /**
     * 下载延迟时间
     */
    public static final int DOWNLOAD_DELAY_TIME = 0;
}
