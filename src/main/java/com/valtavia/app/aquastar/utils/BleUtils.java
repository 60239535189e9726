/*
 * Turns RxAndroidBle connection states and scan failures into text for the user. Connection states
 * become localized strings from the app's resources. Scan failures are mapped by reason code to a
 * fixed English message, which is both logged and shown as a short toast. The scan-throttle case
 * also works out how many seconds remain until the library's suggested retry time.
 */
package com.valtavia.app.aquastar.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.valtavia.app.aquastar.R;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.exceptions.BleScanException;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class BleUtils {
    /**
     * The state is compared by identity in a fixed order, so any value other than connected,
     * disconnected or connecting, null included, falls through to the disconnecting string.
     */
    public static String getBleConnectionStatus(Context context, RxBleConnection.RxBleConnectionState newState) {
        if (RxBleConnection.RxBleConnectionState.CONNECTED == newState) {
            return context.getString(R.string.connected);
        }
        if (RxBleConnection.RxBleConnectionState.DISCONNECTED == newState) {
            return context.getString(R.string.disconnected);
        }
        if (RxBleConnection.RxBleConnectionState.CONNECTING == newState) {
            return context.getString(R.string.connecting);
        } else {
            return context.getString(R.string.disconnecting);
        }
    }

    public static void handleBleScanException(Context context, final BleScanException exception) {
        final String text;
        // BLUETOOTH_CANNOT_START shares the default branch with every reason code not listed, so
        // unknown codes still get a message and text is always assigned before use.
        switch (exception.getReason()) {
            case BleScanException.BLUETOOTH_NOT_AVAILABLE:
                text = "Bluetooth is not available";
                break;
            case BleScanException.BLUETOOTH_DISABLED:
                text = "Enable bluetooth and try again";
                break;
            case BleScanException.LOCATION_PERMISSION_MISSING:
                text = "On Android 6.0 location permission is required. Implement Runtime Permissions";
                break;
            case BleScanException.LOCATION_SERVICES_DISABLED:
                text = "Location services needs to be enabled on Android 6.0";
                break;
            case BleScanException.SCAN_FAILED_ALREADY_STARTED:
                text = "Scan with the same filters is already started";
                break;
            case BleScanException.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                text = "Failed to register application for bluetooth scan";
                break;
            case BleScanException.SCAN_FAILED_FEATURE_UNSUPPORTED:
                text = "Scan with specified parameters is not supported";
                break;
            case BleScanException.SCAN_FAILED_INTERNAL_ERROR:
                text = "Scan failed due to internal error";
                break;
            case BleScanException.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES:
                text = "Scan cannot start due to limited hardware resources";
                break;
            case BleScanException.BLUETOOTH_CANNOT_START:
            default:
                text = "Unable to start scanning";
                break;
            case BleScanException.UNDOCUMENTED_SCAN_THROTTLE:
                // The suggested retry date is turned into whole seconds from now, so a retry date
                // 30 500 ms ahead prints 30.
                text = String.format(
                        Locale.getDefault(),
                        "Android 7+ does not allow more scans. Try in %d seconds",
                        secondsTill(exception.getRetryDateSuggestion())
                );
                break;
        }
        // The same text goes to the warning log, with the exception's stack trace, and to the
        // toast, so what the user saw can be matched in the log.
        Log.w("EXCEPTION", text, exception);
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    private static long secondsTill(Date retryDateSuggestion) {
        // TimeUnit truncates toward zero, so partial seconds are dropped, and a retry date already
        // past yields zero or a negative count.
        return TimeUnit.MILLISECONDS.toSeconds(retryDateSuggestion.getTime() - System.currentTimeMillis());
    }
}
