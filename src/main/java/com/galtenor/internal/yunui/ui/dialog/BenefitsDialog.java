/*
 * Shows one or several benefit entries in a dialog and picks the title from the single entry's
 * state. On dismissal, a single entry in state 1 is moved to state 2 through BenefitsHelper. The
 * nested adapter draws each entry's icon and text, plus a copy control that puts the entry's code
 * on the clipboard. With more than one entry, the list is held to 160 dp and, after a short delay,
 * drawn into one bitmap by createBitmap and inserted into the device's image store. The static
 * saved flag is shared by every instance, so once a save succeeds no later dialog in the process
 * saves again.
 */
package com.galtenor.internal.yunui.ui.dialog;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galtenor.internal.yunui.benefits.BenefitsItem;
import com.galtenor.internal.yunui.ui.BenefitsHelper;
import com.galtenor.internal.yunui.utils.YunUtils;
import com.galtenor.yungame.weiduan.extension.SdkExtension;
import com.galtenor.yunmain.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BenefitsDialog extends Dialog {

    /**
     * Set only by the single-item constructor. It stays null when the dialog is built from a list,
     * so onCreate keeps the default title and the dismiss listener changes nothing.
     */
    BenefitsItem item;

    /**
     * Backing list for the adapter; the single-item constructor wraps item in an immutable
     * one-element list.
     */
    List<BenefitsItem> items;

    /**
     * Becomes true only when insertImage returns a URL, so a failed insert lets the next
     * multi-item dialog try again.
     */
    public static boolean saved = false;

    public BenefitsDialog(Context context, BenefitsItem item) {
        super(context, R.style.YunCustomDialog);
        this.item = item;
        this.items = Collections.singletonList(item);
    }

    public BenefitsDialog(Context context, List<BenefitsItem> items) {
        super(context, R.style.YunCustomDialog);
        this.items = items;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setBackgroundDrawable(null);
        setContentView(R.layout.yun_benefits_dialog);
        TextView title = findViewById(R.id.yun_title);
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(new SimpleAdapter(items));
        // Only multi-item lists get a fixed height and are exported; a single entry keeps the
        // layout's own size.
        if (items.size() > 1) {
            // -1 is MATCH_PARENT for the width; 160 dp is converted to pixels, e.g. 480 px at a
            // density of 3.
            listView.setLayoutParams(
                    new LinearLayout.LayoutParams(-1, YunUtils.dp2Px(160f, getContext())));
            saveToPhotos(listView);
        }
        // Used as is when item is null, which is the list-constructor case.
        int titleResId = R.string.yun_benefits_title_open;
        if (item != null) {
            switch (item.getState()) {
                case 0: {
                    titleResId = R.string.yun_benefits_title_pending;
                    break;
                }
                case 1: {
                    titleResId = R.string.yun_benefits_title_open;
                    break;
                }
                case 2: {
                    titleResId = R.string.yun_benefits_title_closed;
                    break;
                }
                // A state outside 0–2 closes the dialog and returns before the title, confirm
                // button and dismiss listener are set, so no state change follows.
                default: {
                    dismiss();
                    return;
                }
            }
        }
        title.setText(titleResId);
        findViewById(R.id.yun_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // State is read at dismissal time; only state 1 is moved to 2, any other value is
                // left alone.
                if (item != null && item.getState() == 1) {
                    BenefitsHelper.refreshState(item, 2);
                }
            }
        });
    }

    /**
     * The capture is posted 200 ms later on the list's queue; createBitmap sizes the image from
     * listView.getWidth(), which is zero until the list has been laid out.
     */
    private void saveToPhotos(final ListView listView) {
        if (!saved) {
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = createBitmap(listView);
                    String applicationLabel = String
                            .valueOf(getContext().getApplicationInfo().loadLabel(
                                    getContext().getPackageManager()));
                    String url = MediaStore.Images.Media.insertImage(
                            listView.getContext().getContentResolver(), bitmap,
                            applicationLabel, applicationLabel);
                    // Recycled right after the insert, whether or not it succeeded.
                    bitmap.recycle();
                    // A null URL means the insert failed; no message is sent and saved stays
                    // false.
                    if (url == null) {
                        return;
                    }
                    SdkExtension.sendMessage(R.string.yun_benefits_save_finish);
                    saved = true;
                }
            }, 200L);
        }
    }

    /**
     * Renders every adapter row, not just the visible ones, into one tall bitmap. Each row is
     * measured at the list's exact width with unbounded height, and the heights are summed; each
     * row is then laid out and its drawing cache drawn at the running top offset. Example: rows of
     * 120, 150 and 90 px give a 360 px bitmap with rows starting at 0, 120 and 270.
     */
    public static Bitmap createBitmap(ListView lv) {
        ListAdapter adapter = lv.getAdapter();
        // 将列表的所有item获取缓存到一个List中
        List<View> itemViews = new ArrayList<>(adapter.getCount());
        int totalHeight = 0;
        int width = lv.getWidth();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes getView inflate a new view for each row, so every row keeps
            // its own view until it is drawn.
            View listItem = adapter.getView(i, null, lv);
            listItem.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            itemViews.add(listItem);
            totalHeight += listItem.getMeasuredHeight();
        }
        Bitmap bitmap = Bitmap.createBitmap(lv.getWidth(), totalHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int top = 0;
        for (int i = 0; i < itemViews.size(); i++) {
            View listItem = itemViews.get(i);
            int measuredHeight = listItem.getMeasuredHeight();
            // These views are not attached to any parent, so they need this manual layout to get a
            // size before their cache can be built.
            listItem.layout(0, 0, width, measuredHeight);
            listItem.setDrawingCacheEnabled(true);
            listItem.buildDrawingCache();
            Bitmap pic = listItem.getDrawingCache();
            // A row without a cache is skipped but still moves top down, leaving a blank band of
            // its height.
            if (pic != null) {
                canvas.drawBitmap(pic, 0, top, new Paint());
            }
            top += measuredHeight;
        }
        canvas.save();
        canvas.restore();
        return bitmap;
    }

    /**
     * Binds BenefitsItem entries to the item layout; getItemId is simply the position.
     */
    private static class SimpleAdapter extends BaseAdapter {

        private final List<BenefitsItem> items;

        public SimpleAdapter(List<BenefitsItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.yun_benefits_item, parent, false);
            }
            ImageView iconView = view.findViewById(R.id.yun_icon);
            TextView description = view.findViewById(R.id.yun_description);
            TextView copy = view.findViewById(R.id.yun_copy);
            // The listener is attached only when the view is newly inflated. It reads the entry
            // from the view's tag, which is reset on every bind, so a recycled row copies its
            // current entry.
            if (convertView == null) {
                copy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BenefitsItem item = (BenefitsItem) v.getTag();
                        ClipboardManager clipboardManager = (ClipboardManager) v.getContext()
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        // With no clipboard service nothing is copied, no message is sent and
                        // nothing is reported.
                        if (clipboardManager != null) {
                            clipboardManager.setText(String.valueOf(item.code));
                            SdkExtension.sendMessage(R.string.yun_benefits_copy_finish);
                            YunUtils.reportBenefits(v.getContext(), String.valueOf(item.code));
                        }
                    }
                });
            }
            BenefitsItem item = (BenefitsItem) getItem(position);
            // Types 3 and 4 hide the icon and copy control; other types show them again, which
            // resets recycled views.
            if (item.type == 3 || item.type == 4) {
                iconView.setVisibility(View.GONE);
                copy.setVisibility(View.GONE);
            } else {
                iconView.setVisibility(View.VISIBLE);
                copy.setVisibility(View.VISIBLE);
            }
            // State 0 shows the default text and icon; any other state shows the code through the
            // format string.
            if (item.getState() == 0) {
                iconView.setImageResource(R.drawable.ic_benefits);
                description.setText(R.string.yun_benefits_detail_default);
            } else {
                iconView.setImageResource(R.drawable.ic_cdkey);
                description.setText(parent.getContext().getString(R.string.yun_benefits_format, item.code));
            }
            copy.setTag(item);
            return view;
        }
    }
}
