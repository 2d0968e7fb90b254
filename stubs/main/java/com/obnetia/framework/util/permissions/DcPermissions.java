package com.obnetia.framework.util.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the channel SDK's runtime-permission helper: asks the system for the permissions
 * not yet granted, through a headless fragment that receives the answer, and reports what was
 * granted and what was denied (and whether the system will no longer ask).
 */
public class DcPermissions {
    public interface DcOnPermissionCallback {
        void onGranted(List<String> granted, boolean all);

        void onDenied(List<String> denied, boolean never);
    }

    private static final int REQUEST_CODE = 0x4443;
    private final Activity mActivity;
    private final ArrayList<String> mPermissions = new ArrayList<String>();

    private DcPermissions(Activity activity) {
        mActivity = activity;
    }

    public static DcPermissions with(Activity activity) {
        return new DcPermissions(activity);
    }

    public DcPermissions permission(String permission) {
        mPermissions.add(permission);
        return this;
    }

    public void request(DcOnPermissionCallback callback) {
        ArrayList<String> missing = new ArrayList<String>();
        for (String permission : mPermissions) {
            if (mActivity.checkPermission(permission, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.onGranted(mPermissions, true);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onDenied(missing, true);
        } else {
            RequestFragment fragment = new RequestFragment();
            fragment.mRequested = missing;
            fragment.mCallback = callback;
            mActivity.getFragmentManager().beginTransaction().add(fragment, "DcPermissions").commitAllowingStateLoss();
        }
    }

    public static class RequestFragment extends Fragment {
        private ArrayList<String> mRequested;
        private DcOnPermissionCallback mCallback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (mRequested == null) {
                // Re-created by the system after the request was lost: nothing to answer.
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            requestPermissions(mRequested.toArray(new String[0]), REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE || mCallback == null) {
                return;
            }
            List<String> granted = new ArrayList<String>();
            List<String> denied = new ArrayList<String>();
            boolean never = false;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(permissions[i]);
                } else {
                    denied.add(permissions[i]);
                    never |= !shouldShowRequestPermissionRationale(permissions[i]);
                }
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (!granted.isEmpty()) {
                mCallback.onGranted(granted, denied.isEmpty());
            }
            if (!denied.isEmpty()) {
                mCallback.onDenied(denied, never);
            }
        }
    }
}
