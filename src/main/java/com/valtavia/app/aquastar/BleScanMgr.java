/*
 * Keeps one shared Bluetooth LE scan and fans its results out to registered listeners. startScan
 * registers a listener, then starts an RxAndroidBle scan bound to the fragment's lifecycle. Scan
 * records are filtered by a hex string cut from their raw bytes, and the survivors are handed to
 * SprinklerManager on the main thread. The index it returns decides whether listeners hear
 * OldDevice or OnNewDevice. When the scan subscription ends, every listener gets OnScanStop and
 * the list is emptied, so callers must register again with each startScan.
 */
package com.valtavia.app.aquastar;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.valtavia.app.aquastar.data.SprinklerManager;
import com.valtavia.app.aquastar.utils.BleUtils;
import com.valtavia.app.aquastar.utils.ByteUtils;
import com.valtavia.app.aquastar.utils.DataUtils;
import com.valtavia.app.aquastar.utils.ModelHelper;
import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.exceptions.BleScanException;
import com.polidea.rxandroidble.scan.ScanResult;
import com.polidea.rxandroidble.scan.ScanSettings;
import com.trello.rxlifecycle.android.FragmentEvent;
import com.trello.rxlifecycle.components.support.RxFragment;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

class BleScanMgr {
	public interface IScanResult {
		void OldDevice(int deviceNumberIndex);
		void OnNewDevice();
		void OnScanStop();
	}

	private static BleScanMgr ourInstance;

	private static final String TAG = "BleScanMgr";
	private Context _context;
	private SprinklerManager mSprinklerManager;
	public RxBleClient rxBleClient;
	private Subscription scanSubscription;
	private List<IScanResult> mListeners = new ArrayList<>();

	/**
	 * Lazily created; later calls ignore their context argument and return the instance built with
	 * the first one.
	 */
	public static BleScanMgr getInstance(Context context) {
		if (ourInstance == null) {
			ourInstance = new BleScanMgr(context);
		}

		return ourInstance;
	}

	private BleScanMgr(Context context) {
		_context = context;
		rxBleClient = MyApplication.getRxBleClient(context);
		mSprinklerManager = SprinklerManager.Companion.getInstance(context);
	}

	public Subscription startScan(RxFragment fragment, IScanResult listener) {
		// Unsubscribing runs scanClearSubscription through doOnUnsubscribe, which notifies and
		// drops the old listeners and nulls the field; a new scan is started below only if the
		// field is null by then.
		if (scanSubscription != null) {
			scanSubscription.unsubscribe();
		}

		// Added after the unsubscribe so that clearing the old listeners does not remove this one.
		mListeners.add(listener);
		if (scanSubscription == null) {
			final BleScanMgr mgr = this;
			// The scan stops on the fragment's PAUSE event, and results are dropped rather than
			// buffered when the main thread falls behind.
			scanSubscription = rxBleClient.scanBleDevices(
					new ScanSettings.Builder()
							.setScanMode(ScanSettings.SCAN_MODE_BALANCED)
							.build()
			)
					.compose(fragment.bindUntilEvent(FragmentEvent.PAUSE))
					.onBackpressureDrop()
					.map(scanResult -> {
						byte[] bytes = scanResult.getScanRecord().getBytes();
						// Filtered-out records are emitted as null instead of being removed;
						// addScanResult discards them.
						if (bytes == null) return null;
						byte[] macBytes = ByteUtils.subbytes(bytes, 7, 9);
						if (macBytes == null) return null;
						String macStr = DataUtils.getHexString(macBytes);
						if (!ModelHelper.Companion.getInstance(_context).isValidDevice(macStr)) {
							return null;
						}
						return scanResult;
					})
					.observeOn(AndroidSchedulers.mainThread())
					.doOnUnsubscribe(() -> mgr.scanClearSubscription())
					.subscribe(scanResult -> {
						addScanResult(scanResult, fragment);
					}, throwable -> {
						onScanFailure(throwable, fragment);
					});
		}

		return scanSubscription;
	}

	private void addScanResult(ScanResult result, RxFragment fragment) {
		if (result == null) return;

		// A non-negative result is the index of an already-known device; a negative one means
		// SprinklerManager took the result as new.
		int oldIndex = mSprinklerManager.onReceivedDevice(result, fragment.getFragmentManager());
		for (IScanResult listener : mListeners) {
			if (oldIndex >= 0) {
				listener.OldDevice(oldIndex);
			} else {
				listener.OnNewDevice();
			}
		}
	}

	private void onScanFailure(Throwable throwable, RxFragment fragment) {
		Log.e(TAG, "onScanFailure:" + throwable.getMessage());
		throwable.printStackTrace();
		if (throwable instanceof BleScanException) {
			BleScanException ex = (BleScanException)throwable;
			// Bluetooth being off is answered by asking the user to turn it on, and the result comes
			// back to the activity under REQUEST_ENABLE_BT. Failures that are not a
			// BleScanException are only logged.
			if (ex.getReason() == BleScanException.BLUETOOTH_DISABLED) {
				Intent turnOnBt = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				fragment.getActivity().startActivityForResult(turnOnBt, SprinklerFragment.REQUEST_ENABLE_BT);
			} else {
				BleUtils.handleBleScanException(fragment.getActivity(), ex);
			}
		}
	}

	/**
	 * Runs whenever the scan subscription ends, whether by pause, error or an explicit
	 * unsubscribe.
	 */
	private void scanClearSubscription() {
		for (IScanResult listener : mListeners) {
			listener.OnScanStop();
		}
		scanSubscription = null;
		mListeners.clear();
	}
}
