/*
 * Keeps static, process-wide state for benefit items and shows them as icons along a progress bar.
 * attachBenefits publishes a set of items, attach lays out one ImageView per item at its progress
 * percentage, and each view is tracked so its icon follows the item's state. States run 0
 * (disabled), 1 (available) and 2 (opened); monitor moves items from 0 to 1 as progress rises, and
 * a grab through the callback moves them to 2, with each change saved to SharedPreferences keyed
 * by the item's progress value. A second observable holds the items now in state 1, or
 * BenefitsItem.EMPTY when there are none.
 */
package com.galtenor.internal.yunui.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galtenor.internal.yunui.benefits.Benefits;
import com.galtenor.internal.yunui.benefits.BenefitsCallback;
import com.galtenor.internal.yunui.benefits.BenefitsItem;
import com.galtenor.internal.yunui.ui.dialog.BenefitsDialog;
import com.galtenor.internal.yunui.ui.dialog.BenefitsMessageDialog;
import com.galtenor.internal.yunui.utils.YunUtils;
import com.galtenor.yungame.connection.observable.Observable;
import com.galtenor.yungame.connection.observable.PromiseObservable;
import com.galtenor.yungame.weiduan.extension.SdkExtension;
import com.galtenor.yungame.weiduan.work.AppExecutor;
import com.galtenor.yunmain.R;

import java.util.Map;
import java.util.WeakHashMap;

public class BenefitsHelper {

    /**
     * Set from outside; while it is null, tapping a type 3 item only shows the grab-failed
     * message.
     */
    private static BenefitsCallback benefitsCallback;

    public static BenefitsCallback getBenefitsCallback() {
        return benefitsCallback;
    }

    public static void setBenefitsCallback(BenefitsCallback benefitsCallback) {
        BenefitsHelper.benefitsCallback = benefitsCallback;
    }

    /**
     * Holds the latest published Benefits set; monitor(int) reads its value to find the items to
     * check.
     */
    private static Observable<Benefits> benefitsObservable = new Observable<>();
    /**
     * Holds the items currently in state 1, with BenefitsItem.EMPTY as a placeholder once the last
     * one leaves.
     */
    private static PromiseObservable<BenefitsItem> benefitsItemPromiseObservable = new PromiseObservable<>();
    /**
     * Weak keys let icons be collected once their layout drops them; each view maps to the item it
     * shows, and several views may share one item.
     */
    private static final WeakHashMap<ImageView, BenefitsItem> bindViews = new WeakHashMap<>();
    /**
     * When false, attachBenefits ignores every update, so neither observable receives it.
     */
    public static boolean showBenefits = true;

    /**
     * 发布/获取所有的套餐更新
     */
    public static Observable<Benefits> benefits() {
        return benefitsObservable;
    }

    /**
     * 发布套餐更新
     *
     * @param benefits 套餐更新
     */
    public static void attachBenefits(Benefits benefits) {
        if (!showBenefits) {
            return;
        }
        // A null or empty set is dropped, so the previously published value stays in place.
        if (benefits == null || benefits.items.isEmpty()) {
            return;
        }
        // Items are refreshed before the set is published, so bound icons and the available-item
        // observable are updated before subscribers of benefits() see the new set.
        for (BenefitsItem item : benefits.items) {
            refresh(item);
        }
        benefitsObservable.setValue(benefits);
    }

    /**
     * 发布/获取一个可用的福利项
     */
    public static Observable<BenefitsItem> availableBenefitsItem() {
        return benefitsItemPromiseObservable;
    }

    /**
     * 绑定/刷新一个福利项到布局
     */
    public static void attachBenefitsItem(ImageView imageView, BenefitsItem item) {
        // Later refreshes match items by identity, not equality, so refreshState must be given
        // this same object for the icon to update.
        bindViews.put(imageView, item);
        refresh(item);
    }

    public static void attach(final ViewGroup container, Benefits benefits) {
        // Posting runs the layout later on the container's UI thread, once it normally has a
        // width; a width of 0 would put every marker at the left edge.
        container.post(new Runnable() {
            @Override
            public void run() {
                int containerWidth = container.getWidth();
                // Old icons are removed from the layout, but their bindViews entries remain until
                // the views are collected.
                container.removeAllViews();
                int imageSize = YunUtils.dp2Px(28f, container.getContext());
                for (final BenefitsItem item : benefits.items) {
                    // Progress is a percentage of the width; with progress 50 in a 600 px
                    // container left is 300, then half the icon size is subtracted so the icon is
                    // centred on that point.
                    int left = item.progress * containerWidth / 100;
                    left -= imageSize / 2;
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(new ViewGroup.LayoutParams(imageSize, imageSize));
                    params.leftMargin = left;
                    ImageView imageView = new ImageView(container.getContext());
                    imageView.setLayoutParams(params);
                    attachBenefitsItem(imageView, item);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showGrabBenefitsDialog(imageView, item);
                        }
                    });
                    container.addView(imageView, params);
                }
            }
        });
    }

    /**
     * Type 3 items are grabbed through the callback before their dialog shows, type 4 shows a
     * message dialog without the item, and every other type shows the item dialog directly.
     */
    private static void showGrabBenefitsDialog(ImageView imageView, BenefitsItem item) {
        if (item.type == 3) {
            BenefitsCallback callback = getBenefitsCallback();
            if (callback == null) {
                SdkExtension.sendMessage(R.string.yun_benefits_grab_fail);
                return;
            }
            // Only a state 1 item is grabbed: the callback runs through getAsyncMainExecutor, and
            // on success the move to state 2 and the dialog run through getMainExecutor; states 0
            // and 2 show the dialog at once.
            if (item.getState() == 1) {
                AppExecutor.getAsyncMainExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (callback.onGrabBenefitItem(item)) {
                            AppExecutor.getMainExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    refreshState(item, 2);
                                    new BenefitsDialog(imageView.getContext(), item).show();
                                }
                            });
                        } else {
                            // On failure the state stays 1, so the item remains available and can
                            // be tapped again.
                            SdkExtension.sendMessage(R.string.yun_benefits_grab_fail);
                        }
                    }
                });
            } else {
                new BenefitsDialog(imageView.getContext(), item).show();
            }
        } else if (item.type == 4) {
            new BenefitsMessageDialog(imageView.getContext()).show();
        } else {
            new BenefitsDialog(imageView.getContext(), item).show();
        }
    }

    /**
     * Does nothing when the state is unchanged, skipping both the preference write and the
     * refresh.
     */
    public static void refreshState(BenefitsItem item, int state) {
        if (item.getState() == state) {
            return;
        }
        item.setState(state);
        saveLocalState(item);
        refresh(item);
    }

    /**
     * 获取到本地状态
     */
    public static int getLocalState(int progress) {
        // Keyed by the item's progress value, so two items with the same progress share one saved
        // state; an unsaved key reads as 0.
        return SdkExtension.getApplication().getSharedPreferences("benefits", Context.MODE_PRIVATE).getInt(String.valueOf(progress), 0);
    }

    public static void saveLocalState(BenefitsItem item) {
        // commit writes synchronously on the calling thread, which after a grab is the
        // getMainExecutor thread.
        SdkExtension.getApplication().getSharedPreferences("benefits", Context.MODE_PRIVATE).edit()
                .putInt(String.valueOf(item.progress), item.getState())
                .commit();
    }

    private static void refreshState(ImageView imageView, BenefitsItem item) {
        if (imageView == null) {
            return;
        }
        int state = item.getState();
        // State 2 shows the open icon, 1 the closed one and 0 the disabled one; any other value
        // leaves the image as it was.
        if (state == 2) {
            imageView.setImageResource(R.drawable.ic_benefits_open);
        } else if (state == 1) {
            imageView.setImageResource(R.drawable.ic_benefits_closed);
        } else if (state == 0) {
            imageView.setImageResource(R.drawable.ic_benefits_disable);
        }
    }

    private static void refresh(BenefitsItem item) {
        // Scans every bound view because one item may be shown by several icons.
        for (Map.Entry<ImageView, BenefitsItem> entry : bindViews.entrySet()) {
            if (entry.getValue() == item) {
                refreshState(entry.getKey(), item);
            }
        }
        int state = item.getState();
        // A state 1 item is added once and EMPTY is removed; any other state removes the item, and
        // if nothing is left EMPTY is set so getValue does not return null after this path.
        if (state == 1) {
            if (!benefitsItemPromiseObservable.contains(item)) {
                benefitsItemPromiseObservable.remove(BenefitsItem.EMPTY);
                benefitsItemPromiseObservable.setValue(item);
            }
        } else {
            benefitsItemPromiseObservable.remove(item);
            if (benefitsItemPromiseObservable.getValue() == null) {
                benefitsItemPromiseObservable.setValue(BenefitsItem.EMPTY);
            }
        }
    }

    /**
     * Moves a state 0 item to 1 once progress reaches its threshold, e.g. threshold 30 switches at
     * 30 or more; items in state 1 or 2 are left alone, so this never moves a state backwards.
     */
    public static void monitor(BenefitsItem item, int progress) {
        int state = item.getState();
        if (state == 0) {
            if (progress >= item.progress) {
                refreshState(item, 1);
            }
        }
    }

    public static void monitor(int progress) {
        // Does nothing until attachBenefits has published a set.
        Benefits benefits = benefits().getValue();
        if (benefits != null) {
            for (BenefitsItem item : benefits.items) {
                monitor(item, progress);
            }
        }
    }
}
