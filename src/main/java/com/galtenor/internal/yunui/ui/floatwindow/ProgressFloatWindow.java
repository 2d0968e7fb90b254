/*
 * Drives a floating progress widget for a background download and opens dialogs when it is tapped.
 * Progress, downloaded bytes and total bytes are written to the "lebian_module_dloadinfo"
 * preferences whenever they change, and show() reads them back before redrawing, so the widget
 * resumes with the last stored numbers. setDownloadStatus picks which panel and message are
 * visible, while doOpen asks the activity for the status and picks a restart dialog, a low-space
 * dialog or the multifunction dialog. The multifunction dialog reports clicks, starts downloads or
 * restarts, and stores the chosen bitrate. The benefits icon follows two observers tied to attach
 * and detach.
 */
package com.galtenor.internal.yunui.ui.floatwindow;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenor.internal.yunui.YunBaseActivity;
import com.galtenor.internal.yunui.benefits.Benefits;
import com.galtenor.internal.yunui.benefits.BenefitsItem;
import com.galtenor.internal.yunui.ui.BenefitsHelper;
import com.galtenor.internal.yunui.ui.dialog.YunMultifunctionDialog;
import com.galtenor.internal.yunui.utils.YunUtils;
import com.galtenor.lbsdk.preferences.PreferencesHelper;
import com.galtenor.yungame.connection.observable.Observer;
import com.galtenor.yungame.weiduan.ab.AbTestManager;
import com.galtenor.yungame.weiduan.ab.AbTestUtils;
import com.galtenor.yungame.weiduan.utils.YunGameUtils;
import com.galtenor.yunmain.R;

public class ProgressFloatWindow extends BaseFloatWindow {
    public static final String TAG = "lbclda:PFW";
    /**
     * The three bitrate levels are static, so each new instance's constructor overwrites them for
     * all instances; the dialog's quality buttons read them.
     */
    private static int BITRATE_ORIGIN;
    private static int BITRATE_SUPER;
    private static int BITRATE_NORMAL;
    /**
     * Static as well, so getProgress returns the last value set by any instance, and setProgress
     * compares new values against it before persisting.
     */
    private static int mProgress;
    private long mDownload;
    private long mTotal;
    private TextView mProgressTv;
    private TextView mFloatDownloadIc;
    private int mDownloadStatus;
    private LinearLayout mYunProgress;
    private LinearLayout mYunLoading;
    private YunBaseActivity mYunBaseActivity;
    private YunMultifunctionDialog mYunMultifunctionDialog;
    private AbTestManager mAbTestManager;
    /**
     * Set when doOpen meets status 5 and cleared when the multifunction dialog is shown; read
     * through isBlocked.
     */
    private boolean mBlocked;
    /**
     * setCurrentBitrate only stores this value; it reaches a dialog only when
     * showMultifunctionDialog next builds one.
     */
    private int mCurrentBitrate;
    private ImageView mBenefitsView;

    public ProgressFloatWindow(Context context, YunBaseActivity ctx) {
        super(context, ctx);
        mContext = context;
        mYunBaseActivity = ctx;
        mBlocked = false;
        mAbTestManager = AbTestManager.getInstance(context);
        // AB behavior 1 decides which key set and defaults apply; with it, the origin level falls
        // back to 5000000 instead of 3000000 when no config value exists, while normal falls back
        // to 1000000 in both branches.
        if (mAbTestManager.isCurrentBehavior(1)) {
            BITRATE_ORIGIN = AbTestUtils.getAbConfigInt(
                    context, "AB_TEST_BITRATE_ORIGIN", 5000000);
            BITRATE_SUPER = AbTestUtils.getAbConfigInt(
                    context, "AB_TEST_BITRATE_SUPER", 3000000);
            BITRATE_NORMAL = AbTestUtils.getAbConfigInt(
                    context, "AB_TEST_BITRATE_NORMAL", 1000000);
        } else {
            BITRATE_ORIGIN = AbTestUtils.getAbConfigInt(
                    context, "BITRATE_ORIGIN", 3000000);
            BITRATE_SUPER = AbTestUtils.getAbConfigInt(
                    context, "BITRATE_SUPER", 2000000);
            BITRATE_NORMAL = AbTestUtils.getAbConfigInt(
                    context, "BITRATE_NORMAL", 1000000);
        }
    }

    @Override
    protected View getLogoView(LayoutInflater inflater) {
        // setProgress and setDownloadStatus use the views kept here, so this must have run before
        // they touch them; setDownloadStatus checks mFloatDownloadIc for null, setProgress does
        // not check mProgressTv.
        View floatWindowView = inflater.inflate(mContext.getResources().getLayout(R.layout.yun_float_window), null);
        mProgressTv = floatWindowView.findViewById(R.id.lebian_float_progress_text);
        mFloatDownloadIc = floatWindowView.findViewById(R.id.lebian_download_ic);
        mYunProgress = floatWindowView.findViewById(R.id.yun_progress_fw);
        mYunLoading = floatWindowView.findViewById(R.id.yun_loading_fw);
        mBenefitsView = floatWindowView.findViewById(R.id.benefits);
        return floatWindowView;
    }

    @Override
    protected void onAttachToWindow() {
        super.onAttachToWindow();
        // observeOnce sets the benefits icon's visibility from the first value: shown only when
        // the list holds at least one item, hidden when it is null or empty.
        BenefitsHelper.benefits().observeOnce(new Observer<Benefits>() {
            @Override
            public void onChanged(Benefits benefits) {
                if (benefits != null && benefits.items.size() > 0) {
                    mBenefitsView.setVisibility(View.VISIBLE);
                } else {
                    mBenefitsView.setVisibility(View.GONE);
                }
            }
        });
        // The field observer is registered here and the same instance is removed in
        // onDetachToWindow, so it must stay the same object for removal to match.
        BenefitsHelper.availableBenefitsItem().observe(observer);
    }

    @Override
    protected void onDetachToWindow() {
        super.onDetachToWindow();
        BenefitsHelper.availableBenefitsItem().remove(observer);
    }

    /**
     * The EMPTY item, compared by identity, gives the disabled drawable; any other item gives the
     * closed drawable.
     */
    private Observer<BenefitsItem> observer = new Observer<BenefitsItem>() {
        @Override
        public void onChanged(BenefitsItem benefitsItem) {
            if (benefitsItem == BenefitsItem.EMPTY) {
                mBenefitsView.setImageResource(R.drawable.ic_benefits_disable);
            } else {
                mBenefitsView.setImageResource(R.drawable.ic_benefits_closed);
            }
        }
    };

    @Override
    protected void doOpen() {
        // Refreshes the status from the activity rather than relying on the last value passed to
        // setDownloadStatus; showMultifunctionDialog then uses this value.
        mDownloadStatus = mYunBaseActivity.getHotUpdateStatus();
        YunUtils.reportDialogClick(mContext,3, 0);
        switch (mDownloadStatus) {
            case 3:
            case 4:
                mYunBaseActivity.showRestartDialog(false, true, true);
                break;
            case 5:
                // Marks the window blocked until the multifunction dialog is next shown.
                mBlocked = true;
                mYunBaseActivity.showSpaceNoEnoughDialog();
                break;
            default:
                showMultifunctionDialog();
        }
    }

    @Override
    protected void doMultipleOpen(int counts) {
        // Acts only from the fifth count on: the Android ID is shown in a toast built from the
        // yun_copy_ready format and put on the clipboard as plain text.
        if (counts >= 5) {
            String str = YunGameUtils.getAndroidId(mContext);
            Toast.makeText(mContext, String.format(mContext.getString(R.string.yun_copy_ready), str), Toast.LENGTH_SHORT).show();
            ClipboardManager myClipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData myClip = ClipData.newPlainText("Label", str);
            myClipboard.setPrimaryClip(myClip);
        }
    }

    public void showMultifunctionDialog() {
        Log.d(TAG, "showMultifunctionDialog");
        // A dialog that is already showing is left untouched; otherwise a new dialog is built from
        // the current bitrate and status, replacing any earlier one that is no longer showing.
        if (mYunMultifunctionDialog == null || !mYunMultifunctionDialog.isShowing()) {
            mYunMultifunctionDialog = new YunMultifunctionDialog(mActivity);
            mYunMultifunctionDialog.updateQuality(mCurrentBitrate);
            // The playing-download option is enabled for every status other than 1.
            mYunMultifunctionDialog.setPlayingDownload(mDownloadStatus != 1);
            // Each button reports its own code under category 3 before acting: 1 full download, 6
            // playing download, 2 restart, 3 normal, 4 super, 5 origin.
            mYunMultifunctionDialog.setDialogListener(new YunMultifunctionDialog.MultifunctionClickListener() {
                @Override
                public void onFullDownloadClick() {
                    YunUtils.reportDialogClick(mContext,3, 1);
                    YunUtils.startDownloadDialogActivity(mContext,
                            mDownload, mTotal, 0);
                    mYunBaseActivity.checkNetWork();
                }

                @Override
                public void onPlayingDownloadClick() {
                    YunUtils.reportDialogClick(mContext,3, 6);
                    mYunBaseActivity.sendQueryUpdateMsg(false, 0L);
                }

                @Override
                public void onRestartYunGameClick() {
                    YunUtils.reportDialogClick(mContext,3, 2);
                    YunUtils.restartYunGame(mContext);
                }

                @Override
                public void onQualityNormalClick() {
                    YunUtils.reportDialogClick(mContext, 3, 3);
                    // Quality clicks store the choice before applying it, so the saved
                    // "user_bitrate" matches the level requested.
                    saveUserChoseQuality(mContext, BITRATE_NORMAL);
                    YunUtils.updateScreenQuality(mContext, BITRATE_NORMAL);
                }

                @Override
                public void onQualitySuperClick() {
                    YunUtils.reportDialogClick(mContext, 3, 4);
                    saveUserChoseQuality(mContext, BITRATE_SUPER);
                    YunUtils.updateScreenQuality(mContext, BITRATE_SUPER);
                }

                @Override
                public void onQualityOriginClick() {
                    YunUtils.reportDialogClick(mContext, 3, 5);
                    saveUserChoseQuality(mContext, BITRATE_ORIGIN);
                    YunUtils.updateScreenQuality(mContext, BITRATE_ORIGIN);
                }
            });
            mBlocked = false;
            mYunMultifunctionDialog.show();
            // Progress is pushed after show(); later updates arrive through setProgress, which
            // calls setProgress on whichever dialog mYunMultifunctionDialog references.
            mYunMultifunctionDialog.setProgress(getProgress());
        }
    }
    private void saveUserChoseQuality(Context context, int user_bitrate) {
        // apply() writes asynchronously, and the value goes to the default shared preferences, not
        // the download-info file.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putInt("user_bitrate", user_bitrate)
                .apply();
    }

    public void setTotal(long total) {
        // Writes only on change, so repeated identical totals cause no preferences write;
        // setDownload follows the same rule.
        if (total != mTotal) {
            mTotal = total;
            PreferencesHelper.putLong(mContext, "lebian_module_dloadinfo", "downloaded_size_total", total);
        }
    }

    public void setDownload(long download) {
        if (download != mDownload) {
            mDownload = download;
            PreferencesHelper.putLong(mContext, "lebian_module_dloadinfo", "downloaded_size_downloaded", download);
        }
    }

    public void setProgress(int progress) {
        // Only a changed value is persisted, but the text and any dialog are refreshed on every
        // call; for example 42 shows "42%".
        if (progress != mProgress) {
            mProgress = progress;
            PreferencesHelper.putInt(mContext, "lebian_module_dloadinfo", "downloaded_size_float_progress", mProgress);
        }
        mProgressTv.setText(String.valueOf(mProgress + "%"));
        if (mYunMultifunctionDialog != null) {
            // Passes the argument, which equals mProgress at this point.
            mYunMultifunctionDialog.setProgress(progress);
        }
    }

    /**
     * 隐藏多功能对话框
     */
    public void dismissDialogIfNeed() {
        if (mYunMultifunctionDialog != null && mYunMultifunctionDialog.isShowing()) {
            mYunMultifunctionDialog.dismiss();
        }
    }

    public void setDownloadStatus(int downloadStatus) {
        mDownloadStatus = downloadStatus;
        if (mFloatDownloadIc != null) {
            // Statuses 0 to 5 keep the progress panel visible and change only the message, 6 swaps
            // to the loading panel, and any other value leaves the views as they were. Status 3 or
            // 4 also forces progress to 100 through setProgress, which persists it.
            switch (mDownloadStatus) {
                case 1: //download
                    mYunProgress.setVisibility(View.VISIBLE);
                    mYunLoading.setVisibility(View.GONE);
                    mFloatDownloadIc.setText(R.string.yun_download_status_downloading_msg);
                    break;
                case 0:
                case 5: // pause
                    mYunProgress.setVisibility(View.VISIBLE);
                    mYunLoading.setVisibility(View.GONE);
                    mFloatDownloadIc.setText(R.string.yun_download_status_pause_msg);
                    break;
                case 3:
                case 4: // finished
                    mYunProgress.setVisibility(View.VISIBLE);
                    mYunLoading.setVisibility(View.GONE);
                    setProgress(100);
                    mFloatDownloadIc.setText(R.string.yun_download_status_finish_msg);
                    break;
                case 2: // download error
                    mYunProgress.setVisibility(View.VISIBLE);
                    mYunLoading.setVisibility(View.GONE);
                    mFloatDownloadIc.setText(R.string.yun_download_status_fail_msg);
                    break;
                case 6: // loading
                    mYunProgress.setVisibility(View.GONE);
                    mYunLoading.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    public void setCurrentBitrate(int bitrate) {
        mCurrentBitrate = bitrate;
    }

    public int getDownloadStatus() {
        return mDownloadStatus;
    }

    public long getDownload() {
        return mDownload;
    }

    public int getProgress() {
        return mProgress;
    }

    @Override
    public void show() {
        super.show();
        // Restored values default to zero when nothing was stored; setProgress then finds the
        // value unchanged and only redraws.
        mProgress = PreferencesHelper.getInt(mContext, "lebian_module_dloadinfo", "downloaded_size_float_progress", 0);
        mDownload = PreferencesHelper.getLong(mContext, "lebian_module_dloadinfo", "downloaded_size_downloaded", 0l);
        mTotal = PreferencesHelper.getLong(mContext, "lebian_module_dloadinfo", "downloaded_size_total", 0l);
        setProgress(mProgress);
        // The status comes from the activity, not preferences, so setDownloadStatus redraws
        // against the current state.
        mDownloadStatus = mYunBaseActivity.getHotUpdateStatus();
        setDownloadStatus(mDownloadStatus);
    }

    public boolean isBlocked() {
        return mBlocked;
    }
}
