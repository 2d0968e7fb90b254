/*
 * Shows a centered options dialog for a cloud game session: download mode, restarting the game and
 * choosing one of three stream quality levels. The constructor picks the three bitrate thresholds
 * from A/B config, and onCreate binds the views, then applies the stored quality and download-mode
 * state. Setters can be called before or after the dialog is created: they store state, and the
 * view updates skip themselves until onCreate has bound the views. Each button reports to the
 * listener set by setDialogListener and then dismisses the dialog.
 */
package com.galtenor.internal.yunui.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.internal.yunui.benefits.Benefits;
import com.galtenor.internal.yunui.ui.BenefitsHelper;
import com.galtenor.yungame.connection.observable.Observer;
import com.galtenor.yungame.weiduan.ab.AbTestManager;
import com.galtenor.yungame.weiduan.ab.AbTestUtils;
import com.galtenor.yunmain.R;

public class YunMultifunctionDialog extends Dialog implements View.OnClickListener {

    private MultifunctionClickListener mMultifunctionClickListener;
    private RelativeLayout rlFullDownload, llFullDownload;
    private Button btnFullDownload0;
    private Button btnPlayingDownload;
    private Button btnFullDownload;
    private Activity activity;
    private Button btnRestartGame, btnQualityNormal, btnQualitySuper, btnQualityOrigin;
    private boolean isShowPlayingDownload;
    private AbTestManager mAbTestManager;
    private int mCurrentQuality;
    private ProgressBar progressBar;
    private TextView textProgress;
    /**
     * The three thresholds are static, so every new instance overwrites them for all instances;
     * updateQualityUI compares against whatever the latest constructor loaded.
     */
    private static int BITRATE_ORIGIN;
    private static int BITRATE_SUPER;
    private static int BITRATE_NORMAL;

    public YunMultifunctionDialog(Context context) {
        super(context, R.style.YunCustomDialog);
        mAbTestManager = AbTestManager.getInstance(context);
        // The A/B branch only changes which config keys and defaults are read; for example, the
        // default origin threshold is 5000000 in the A/B branch and 3000000 otherwise.
        if (mAbTestManager.isCurrentBehavior(1)) {
            BITRATE_ORIGIN = AbTestUtils.getAbConfigInt(context, "AB_TEST_BITRATE_ORIGIN", 5000000);
            BITRATE_SUPER = AbTestUtils.getAbConfigInt(context, "AB_TEST_BITRATE_SUPER", 3000000);
            BITRATE_NORMAL = AbTestUtils.getAbConfigInt(context, "AB_TEST_BITRATE_NORMAL", 1000000);
        } else {
            BITRATE_ORIGIN = AbTestUtils.getAbConfigInt(context, "BITRATE_ORIGIN", 3000000);
            BITRATE_SUPER = AbTestUtils.getAbConfigInt(context, "BITRATE_SUPER", 2000000);
            BITRATE_NORMAL = AbTestUtils.getAbConfigInt(context, "BITRATE_NORMAL", 1000000);
        }
        // The dialog starts out treating the current quality as the origin level until
        // updateQuality reports otherwise.
        this.mCurrentQuality = BITRATE_ORIGIN;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            // Clearing the window background lets the layout's own drawable be the only visible
            // background.
            window.setBackgroundDrawable(null);
            window.setGravity(Gravity.CENTER);
        }
        setContentView(R.layout.yun_multifunction_dialog);
        rlFullDownload = findViewById(R.id.rl_full_speed_download);
        btnFullDownload0 = findViewById(R.id.btn_full_download0);
        llFullDownload = findViewById(R.id.ll_full_speed_download);
        btnFullDownload = findViewById(R.id.btn_full_download);
        btnPlayingDownload = findViewById(R.id.btn_playing_download);
        btnRestartGame = findViewById(R.id.btn_restart_game);
        btnQualityNormal = findViewById(R.id.btn_quality_normal);
        btnQualitySuper = findViewById(R.id.btn_quality_super);
        btnQualityOrigin = findViewById(R.id.btn_quality_origin);
        progressBar = (ProgressBar) findViewById(R.id.kewan_dl_progress_bar);
        textProgress = (TextView) findViewById(R.id.textProgress);
        btnFullDownload0.setOnClickListener(this);
        btnFullDownload.setOnClickListener(this);
        btnPlayingDownload.setOnClickListener(this);
        btnRestartGame.setOnClickListener(this);
        btnQualityNormal.setOnClickListener(this);
        btnQualitySuper.setOnClickListener(this);
        btnQualityOrigin.setOnClickListener(this);
        final ViewGroup container = findViewById(R.id.container);
        final ViewGroup benefit = findViewById(R.id.benefits);

        // Fills the benefits area from the observed Benefits value; the container becomes visible
        // only after a value arrives, so with no benefits it keeps its layout visibility.
        BenefitsHelper.benefits().observeOnce(new Observer<Benefits>() {
            @Override
            public void onChanged(Benefits benefits) {
                container.setVisibility(View.VISIBLE);
                BenefitsHelper.attach(benefit, benefits);
            }
        });
        // Applies state that setters may have stored before the views existed.
        initView();
        showPlayingDownload();

    }

    private void initView() {
        updateQualityUI(this.mCurrentQuality);
    }

    /**
     * 更新显示当前播放质量
     * @param quality
     */
    public void updateQuality(int quality) {
        this.mCurrentQuality = quality;
        updateQualityUI(quality);
    }

    /**
     * 更新UI 显示当前播放质量
     * @param quality
     */
    private void updateQualityUI(int quality) {
        // The guard lets updateQuality run before onCreate; the stored mCurrentQuality is applied
        // later through initView.
        if (btnQualityNormal == null || btnQualitySuper == null || btnQualityOrigin == null) {
            return;
        }
        // Each quality falls into the first band whose threshold it does not exceed and that
        // button is tinted blue, the others white. With thresholds 1000000/2000000/3000000, a
        // quality of 1500000 highlights super, and 2500000 or anything above 3000000 highlights
        // origin.
        if (quality <= BITRATE_NORMAL) {
            btnQualityOrigin.setTextColor(getContext().getResources().getColor(com.galtenor.yungame.R.color.white));
            btnQualitySuper.setTextColor(getContext().getResources().getColor(com.galtenor.yungame.R.color.white));
            btnQualityNormal.setTextColor(getContext().getResources().getColor(R.color.blue));
        } else if (quality <= BITRATE_SUPER) {
            btnQualityOrigin.setTextColor(getContext().getResources().getColor(com.galtenor.yungame.R.color.white));
            btnQualitySuper.setTextColor(getContext().getResources().getColor(R.color.blue));
            btnQualityNormal.setTextColor(getContext().getResources().getColor(com.galtenor.yungame.R.color.white));
        } else {
            btnQualityOrigin.setTextColor(getContext().getResources().getColor(R.color.blue));
            btnQualitySuper.setTextColor(getContext().getResources().getColor(com.galtenor.yungame.R.color.white));
            btnQualityNormal.setTextColor(getContext().getResources().getColor(com.galtenor.yungame.R.color.white));
        }
    }

    public void setPlayingDownload(Boolean isShow) {
        this.isShowPlayingDownload = isShow;
        showPlayingDownload();
    }

    public void showPlayingDownload() {
        // Before onCreate these views are null; the flag set by setPlayingDownload is applied when
        // onCreate calls this method.
        if (rlFullDownload == null || llFullDownload == null || btnPlayingDownload == null) {
            return;
        }
        // The two download layouts are mutually exclusive: play-while-downloading mode shows
        // llFullDownload with its extra button, otherwise only rlFullDownload with
        // btnFullDownload0 is shown.
        if (isShowPlayingDownload) {
            rlFullDownload.setVisibility(View.GONE);
            llFullDownload.setVisibility(View.VISIBLE);
            btnPlayingDownload.setVisibility(View.VISIBLE);
        } else {
            rlFullDownload.setVisibility(View.VISIBLE);
            llFullDownload.setVisibility(View.GONE);
            btnPlayingDownload.setVisibility(View.GONE);
        }
    }

    public void setDialogListener(MultifunctionClickListener listener) {
        this.mMultifunctionClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Both full download buttons lead to the same callback; which one is visible depends on
        // showPlayingDownload.
        if (id == R.id.btn_full_download0) {
            //全文件下载
            mMultifunctionClickListener.onFullDownloadClick();
            dismiss();
        } else if (id == R.id.btn_full_download) {
            //全文件下载
            mMultifunctionClickListener.onFullDownloadClick();
            dismiss();
        } else if (id == R.id.btn_playing_download) {
            //边玩边下
            mMultifunctionClickListener.onPlayingDownloadClick();
            dismiss();
        } else if (id == R.id.btn_restart_game) {
            //重启安卓云游戏
            mMultifunctionClickListener.onRestartYunGameClick();
            dismiss();
        } else if (id == R.id.btn_quality_normal) {
            //降低画质
            updateQualityUI(BITRATE_NORMAL);
            mMultifunctionClickListener.onQualityNormalClick();
            dismiss();
        }
        else if (id == R.id.btn_quality_super) {
            //切换为超清画质
            updateQualityUI(BITRATE_SUPER);
            mMultifunctionClickListener.onQualitySuperClick();
            dismiss();
        }
        else if (id == R.id.btn_quality_origin) {
            //切换为原画画质
            updateQualityUI(BITRATE_ORIGIN);
            mMultifunctionClickListener.onQualityOriginClick();
            dismiss();
        }
    }


    /**
     * Needs onCreate to have run so progressBar and textProgress are bound; the same value drives
     * the bar and the formatted progress text.
     */
    public void setProgress(int progress) {
        this.progressBar.setProgress(progress);
        this.textProgress.setText(getContext().getString(R.string.yun_text_progress, progress));
    }

    public interface MultifunctionClickListener {

        void onFullDownloadClick();

        void onPlayingDownloadClick();

        void onRestartYunGameClick();

        void onQualityNormalClick();

        void onQualitySuperClick();

        void onQualityOriginClick();
    }

}
