/*
 * Replacement for the XXPermissions library (com.hjq.permissions), which no registry here serves,
 * written from this app's calls. Permissions already held are answered at once; the rest are asked
 * of the user through a headless fragment of the activity, and the answer is split into granted
 * and denied.
 */
package com.hjq.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

public final class XXPermissions {
    private final Activity activity;
    private List<String> permissions = new ArrayList<>();

    private XXPermissions(Activity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(List<String> permissions) {
        this.permissions = new ArrayList<>(permissions);
        return this;
    }

    public void request(OnPermissionCallback callback) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.onGranted(permissions, true);
            return;
        }
        // The fragment is added on the UI thread, whatever thread the request comes from.
        activity.runOnUiThread(() -> {
            RequestFragment fragment = new RequestFragment();
            fragment.permissions = permissions;
            fragment.callback = callback;
            FragmentManager manager = activity.getFragmentManager();
            manager.beginTransaction().add(fragment, RequestFragment.class.getName()).commitAllowingStateLoss();
            manager.executePendingTransactions();
            fragment.requestPermissions(missing.toArray(new String[0]), RequestFragment.REQUEST_CODE);
        });
    }

    /** The request code of the settings page, whose result the activity handles. */
    public static final int REQUEST_CODE = 1025;

    /**
     * Opens the system settings page of the app, where the user can grant what was denied; its
     * return reaches the activity's onActivityResult with REQUEST_CODE.
     */
    public static void startPermissionActivity(Activity activity, List<String> permissions) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public static final class RequestFragment extends Fragment {
        static final int REQUEST_CODE = 1024;
        List<String> permissions;
        OnPermissionCallback callback;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] requested, int[] grantResults) {
            Activity activity = getActivity();
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (callback == null) {
                return;
            }
            List<String> granted = new ArrayList<>();
            List<String> denied = new ArrayList<>();
            boolean never = false;
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                    granted.add(permission);
                } else {
                    denied.add(permission);
                    // No rationale to show after a denial: the system won't ask again.
                    never |= !activity.shouldShowRequestPermissionRationale(permission);
                }
            }
            if (denied.isEmpty()) {
                callback.onGranted(granted, true);
                return;
            }
            if (!granted.isEmpty()) {
                callback.onGranted(granted, false);
            }
            callback.onDenied(denied, never);
        }
    }
}
