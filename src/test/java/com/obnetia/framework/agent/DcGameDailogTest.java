package com.obnetia.framework.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.Gravity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DcGameDailogTest {

    @Test
    public void buttonsDismissAndCallTheirListener() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        final StringBuilder calls = new StringBuilder();
        DcGameDailog.GameDialogListener listener = new DcGameDailog.GameDialogListener() {
            @Override
            public void onclick() {
                calls.append("ok;");
            }

            @Override
            public void onCancelclick() {
                calls.append("cancel;");
            }
        };
        for (String button : new String[] {"sures", "cancels"}) {
            DcGameDailog dialog = new DcGameDailog(activity, Gravity.CENTER);
            dialog.setDialogListener(listener);
            dialog.show();
            dialog.findViewById(activity.getResources().getIdentifier(button, "id", activity.getPackageName())).performClick();
            assertFalse(dialog.isShowing());
        }
        assertEquals("ok;cancel;", calls.toString());
    }
}
