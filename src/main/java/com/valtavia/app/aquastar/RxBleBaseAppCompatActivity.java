/*
 * Base fragment that, on each resume, checks that a location provider is on and the location and
 * Bluetooth permissions are granted, and then calls the hook onCheckingLocationServiceDone(). If
 * location is off, a dialog offers the system location settings and the permission step waits for
 * a later resume. If permissions are refused, a toast is shown and the host activity finishes.
 * checkStoragePermission uses the same callback pattern for external storage.
 */
package com.valtavia.app.aquastar;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.tbruyelle.rxpermissions2.RxPermissions;
import com.trello.rxlifecycle.components.support.RxFragment;

public class RxBleBaseAppCompatActivity extends RxFragment{
    private static final String TAG = "RxBleBaseAppCompatActivity";
    @Override
    public void onResume() {
        super.onResume();
        if (checkLocationService()) {
            checkPermission(new PermissionCallback() {
                @Override
                public void ok() {
                    onCheckingLocationServiceDone();
                }

                @Override
                public void fail() {
                    Toast.makeText(getActivity(), R.string.permission_not_granted, Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                }
            });
        }
    }

    /**
     * Checks whether location service is turned on. Shows a dialog allowing to enter settings if it's turned off.
     *
     * @return true if the GPS or network location provider is enabled
     */
    private boolean checkLocationService() {
        final LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        boolean gps_enabled = false;
        boolean network_enabled = false;

        // A provider whose check throws counts as disabled, and the other provider is still
        // checked.
        try {
            gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }

        try {
            network_enabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }


        if (gps_enabled || network_enabled) {
            return true;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.ls_alert_title);
            builder.setMessage(R.string.ls_alert_body);
            builder.setPositiveButton(R.string.open_location_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    getContext().startActivity(intent);
                }
            });
            builder.show();
        }

        // Reached only when neither provider is on, after the dialog is shown; onResume then skips
        // the permission request.
        return false;
    }

    /**
     * ok() runs when every requested permission is granted, fail() otherwise.
     */
    public interface PermissionCallback {
        void ok();

        void fail();
    }

    private void checkPermission(PermissionCallback permissionCallback) {
        Log.d(TAG, "checkPermission()");
        RxPermissions rxPermissions = new RxPermissions(this);
        // RxPermissions' request emits one combined result, true only if all three permissions are
        // granted.
        rxPermissions.request(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH
        ).subscribe(granted -> {
            if (granted) {
                permissionCallback.ok();
            } else {
                permissionCallback.fail();
            }
        });
    }

    /**
     * Empty here; subclasses override it to act once location service and permissions are in
     * place.
     */
    public void onCheckingLocationServiceDone() {

    }

    /**
     * Independent of the onResume flow; it follows the same rule that both permissions must be
     * granted for ok().
     */
    public void checkStoragePermission(PermissionCallback permissionCallback) {
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(granted -> {
                    if (granted) {
                        permissionCallback.ok();
                    } else {
                        permissionCallback.fail();
                    }
                });
    }
}
