/*
 * Holds the action strings and extra keys for intents about download progress, errors, restarts,
 * installs and speed, plus keys for error messages and a return-game flag. Loading the class runs
 * a static block that adds the application's package name in front of eight of the actions, so
 * every read of those fields sees the prefixed value.
 */
package com.galtenor.internal.lebian;

import com.galtenor.yungame.weiduan.extension.SdkExtension;

public class LBIntent {

    /**
     * 下载进度Intent
     * 可通过{@link #EXTRA_SIZE}和{@link #EXTRA_DOWNLOADED}获取进度
     */
    public static String DOWNLOADED_INTENT = ".action.downloadcomponent.downloaded";

    /**
     * 下载错误Intent
     */
    public static String ERROR_INTENT = "com.galtenor.open.downloadcomponent.error";

    public static String OVERLAY_INSTALL = "com.galtenor.open.action.overlay_install";

    public static String QUERY_HOT_UPDATE = ".action.QUERY_HOT_UPDATE";

    public static String RESTART = "com.galtenor.open.action.restart";

    public static String SHOW_DOWNLOAD = ".action.SHOW_DOWNLOAD";

    /**
     * 下载速度Intent
     */
    public static String SPEED_INTENT = "com.galtenor.open.action.downloadcomponent.speed";

    public static String SPEED_MAX_INTENT = ".action.downloadcomponent.speed.max";

    public static String ACTION_UPDATE_INFO = "com.galtenor.open.action.updateInfo";

    // 以应用包名作为前缀
    static {
        // Runs once, when the class is loaded. SdkExtension.getApplication() must already return
        // the application at that point, since getPackageName is called on it. The fields above
        // are already initialized by then, so for a package x.y, SHOW_DOWNLOAD becomes
        // x.y.action.SHOW_DOWNLOAD.
        String appPkg = SdkExtension.getApplication().getPackageName();
        DOWNLOADED_INTENT = appPkg + DOWNLOADED_INTENT;
        ERROR_INTENT = appPkg + ERROR_INTENT;
        RESTART = appPkg + RESTART;
        SPEED_INTENT = appPkg + SPEED_INTENT;
        OVERLAY_INSTALL = appPkg + OVERLAY_INSTALL;
        SHOW_DOWNLOAD = appPkg + SHOW_DOWNLOAD;
        SPEED_MAX_INTENT = appPkg + SPEED_MAX_INTENT;
        QUERY_HOT_UPDATE = appPkg + QUERY_HOT_UPDATE;
    }

    /**
     * Declared after the static block, so this action and the next are used as written, without
     * the package prefix.
     */
    public static String ACTION_BITRATE_CHANGE = "com.excellience.yungame.BITRATE_CHANGE";

    public static String ACTION_STUCK_TIP_DOWNLOAD = "com.excellience.yungame.STUCK_TIP_DOWNLOAD";

    public static final String ERROR_MSG = "errorMsg";

    public static final String ERROR_DETAIL_MSG = "errorDetailMsg";

    /**
     * 下载总大小
     * 接受{@link #DOWNLOADED_INTENT}之后获取
     */
    public static final String EXTRA_SIZE = "size";

    /**
     * 已经下载的大小
     * 配合{@link #EXTRA_SIZE}计算下载进度，{@link LBProgress#progress}
     */
    public static final String EXTRA_DOWNLOADED = "downloaded";


    public static final String ENABLE_RETURN_GAME = "enableReturnGame";
}
