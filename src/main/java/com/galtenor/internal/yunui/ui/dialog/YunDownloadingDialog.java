/*
 * A non-cancelable progress dialog for a download. Callers push the total and downloaded bytes, a
 * percentage, error text and a back-button status; each setter stores its value and writes it to
 * its view once the view exists. onCreate replays the stored values through initView, so the
 * setters may be called before the dialog is shown. The back button dismisses the dialog and then
 * notifies the registered listener, and a benefits panel is filled once from BenefitsHelper's
 * data. Five or more quick taps on the title copy diagnostic text to the clipboard.
 */
package com.galtenor.internal.yunui.ui.dialog;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenor.internal.yunui.benefits.Benefits;
import com.galtenor.internal.yunui.ui.BenefitsHelper;
import com.galtenor.internal.yunui.utils.YunUtils;
import com.galtenor.yungame.connection.observable.Observer;
import com.galtenor.yunmain.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class YunDownloadingDialog extends Dialog implements View.OnClickListener {
    public static final int MAX_PROGRESS = 100;

    private onBackGameClickListener mOnClickListener;
    private ProgressBar progressBar;
    private TextView numTotalView;
    private TextView backView;
    private TextView errorMsg;
    private TextView textProgress;
    private Context mContext;
    private TextView mTitleView;

    private long mDownload;
    private long mTotal;
    private int mProgress;
    /**
     * Counts ACTION_DOWN events on the title; the main-looper handler below runs the delayed check
     * that reads and resets it.
     */
    private int mClickCount = 0;
    private Handler mClickHandler = new Handler(Looper.getMainLooper());
    private String mErrorMsg;
    private String mErrorDetailMsg;
    /**
     * Kept so initView can apply it after the views exist; 2 disables the button.
     */
    private int mBackBtnStatus;
    private ViewGroup mBenefitsContainer;

    public YunDownloadingDialog(Context context) {
        super(context, R.style.YunCustomDialog);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null){
            window.setBackgroundDrawable(null);
            window.setGravity(Gravity.CENTER);
        }
        setContentView(R.layout.yun_download_dialog);
        // The back key and outside taps do not close the dialog.
        setCancelable(false);
        numTotalView = findViewById(R.id.progress_msg);
        progressBar = findViewById(R.id.kewan_dl_progress_bar);
        backView = findViewById(R.id.tv_back_game);
        backView.setOnClickListener(this);
        errorMsg = findViewById(R.id.error_msg);
        textProgress = findViewById(R.id.textProgress);
        mTitleView = findViewById(R.id.lebian_float_dl_message);
        mTitleView.setOnTouchListener(mTouchListener);
        mBenefitsContainer = (ViewGroup) findViewById(R.id.benefits);
        initView();
        YunUtils.hideSystemUi(getWindow().getDecorView());
        // Fills the benefits container once, when BenefitsHelper delivers its data.
        BenefitsHelper.benefits().observeOnce(new Observer<Benefits>() {
            @Override
            public void onChanged(Benefits data) {
                BenefitsHelper.attach(mBenefitsContainer, data);
            }
        });
    }

    /**
     * setTotal must run before setDownload, because setDownload formats its text using mTotal.
     */
    private void initView() {
        setTotal(mTotal);
        setDownload(mDownload);
        setProgress(mProgress);
        switchBackGameBtnStatus(mBackBtnStatus);
        setErrorMsg(mErrorMsg);
    }

    /**
     * Only stores the value; the shown total changes on the next setDownload call.
     */
    public void setTotal(long total) {
        mTotal = total;
    }

    public void setErrorMsg(String errorMsg) {
        this.mErrorMsg = errorMsg;
        if (this.errorMsg != null) {
            this.errorMsg.setText(errorMsg);
        }
    }

    public void setErrorDetailMsg(String errorDetailMsg) {
        this.mErrorDetailMsg = errorDetailMsg;
    }

    public void setDownload(long download) {
        mDownload = download;
        if (numTotalView != null) {
            // Text is downloaded/total, each converted by YunUtils.byteToMb.
            numTotalView.setText(
                    YunUtils.byteToMb(mDownload) + "/" + YunUtils.byteToMb(mTotal));
        }
    }

    /**
     * Not stored in a field, so initView does not replay it; if called before onCreate,
     * numTotalView is null and nothing happens. The click dismisses the dialog, opens the
     * internal-storage settings screen and reports the click with arguments 2 and 1.
     */
    public void setDownloadPrepare(String msg) {
        if (numTotalView != null) {
            numTotalView.setText(Html.fromHtml(msg));
            numTotalView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    Intent intent = new Intent("android.settings.INTERNAL_STORAGE_SETTINGS");
                    mContext.startActivity(intent);
                    YunUtils.reportDialogClick(mContext, 2, 1);
                }
            });
        }
    }

    public void setBackGameBtnStatus(int status) {
        mBackBtnStatus = status;
        switchBackGameBtnStatus(status);
    }

    /**
     * Returns null when no value has been stored under that key.
     */
    public String getServerLogName() {
        Context context = mContext;
        SharedPreferences preference =
                PreferenceManager.getDefaultSharedPreferences(context);
        return preference.getString("logServerName", null);
    }

    /**
     * The file name is today's date in yyyyMMdd form, in the device's default time zone.
     */
    public String getLogDownloadUrl() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        Date now = new Date();
        String date = formatter.format(now);
        return "https://ks3-cn-shanghai.ksyun.com/playads/cloudgame/logcat/"+ date + ".zip";
    }

    private void switchBackGameBtnStatus(int status) {
        if (backView == null) {
            return;
        }
        // Status 2 disables the button and shows the wait text; any other value enables it with
        // the return text.
        if (status == 2) {
            backView.setEnabled(false);
            backView.setText(R.string.yun_wait_download);
            backView.setTextColor(Color.parseColor("#CCCCCC"));
        } else {
            backView.setEnabled(true);
            backView.setText(R.string.yun_return_game);
            backView.setTextColor(Color.parseColor("#4B76FB"));
        }
    }

    public void setProgress(int progress) {
        mProgress = progress;
        if (progressBar != null) {
            progressBar.setProgress(progress);
            textProgress.setText(getContext().getString(R.string.yun_text_progress, progress));
        }
    }

    public void setClickListener(onBackGameClickListener clickListener) {
        mOnClickListener = (clickListener);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_back_game) {
            // Dismisses the dialog before the listener runs.
            dismiss();
            if (mOnClickListener != null) {
                mOnClickListener.onBackGameClick();
            }
        }
    }

    public interface onBackGameClickListener {
        void onBackGameClick();
    }

    /**
     * The three parts are joined with semicolons; a value that was never set shows up as "null".
     * The toast is shown before the clip is written.
     */
    private void copyLogMsg() {
        Toast.makeText(mContext,
                mContext.getString(R.string.yun_error_log_copy_ready),
                Toast.LENGTH_SHORT).show();
        ClipboardManager clipboardManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("Label", mErrorDetailMsg + ";"
                + "SERVER_LOG_NAME:" + getServerLogName() + ";"
                + "SERVER_DOWNLOAD_URL:" + getLogDownloadUrl());
        clipboardManager.setPrimaryClip(clipData);
    }

    /**
     * Each press raises the count. Each release or cancel drops any pending check and schedules a
     * new one 300 ms later, so taps that follow within 300 ms keep adding up. When 300 ms pass
     * with no new release, a count of 5 or more copies the log text, and the count then resets.
     * Example: five taps 200 ms apart reach 5, and the copy runs 300 ms after the last release.
     * Returning true makes the title consume every touch event.
     */
    private final View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mClickCount++;
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    mClickHandler.removeCallbacksAndMessages(null);
                    mClickHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mClickCount >= 5) {
                                //copy log info.
                                copyLogMsg();
                            }
                            mClickCount = 0;
                        }
                    }, 300);
                    break;
            }
            return true;
        }
    };
}
