/*
 * Stand-in for RxAndroidBle's client on a machine without Bluetooth: scans report the simulated
 * timers again and again, and connections read and write their characteristic tables. Only the
 * members that the app calls do anything.
 */
package com.valtavia.app.aquastar.sim;

import android.bluetooth.BluetoothAdapter;

import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleConnection.RxBleConnectionState;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.RxBleScanResult;
import com.polidea.rxandroidble.exceptions.BleScanException;
import com.polidea.rxandroidble.scan.ScanCallbackType;
import com.polidea.rxandroidble.scan.ScanFilter;
import com.polidea.rxandroidble.scan.ScanRecord;
import com.polidea.rxandroidble.scan.ScanResult;
import com.polidea.rxandroidble.scan.ScanSettings;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Scheduler;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subscriptions.Subscriptions;

public class SimulatedBleClient extends RxBleClient {
    /** Android 7 and later refuse a sixth scan start within 30 seconds. */
    private static final int SCANS_PER_WINDOW = 5;
    private static final long SCAN_WINDOW_MS = 30000;
    private static final long OPERATION_MS = 10, CONNECT_MS = 30;

    public final List<SimulatedTimer> timers;
    private final LinkedList<Long> scanStarts = new LinkedList<>();

    public SimulatedBleClient(List<SimulatedTimer> timers) {
        this.timers = new java.util.concurrent.CopyOnWriteArrayList<>(timers);
    }

    public SimulatedTimer timer(String macAddress) {
        for (SimulatedTimer timer : timers) {
            if (timer.macAddress.equals(macAddress)) return timer;
        }
        throw new IllegalArgumentException("no timer " + macAddress);
    }

    @Override
    public synchronized Observable<ScanResult> scanBleDevices(ScanSettings scanSettings, ScanFilter... scanFilters) {
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            return Observable.error(new BleScanException(BleScanException.BLUETOOTH_DISABLED));
        }
        long now = System.currentTimeMillis();
        while (!scanStarts.isEmpty() && now - scanStarts.getFirst() > SCAN_WINDOW_MS) scanStarts.removeFirst();
        if (scanStarts.size() >= SCANS_PER_WINDOW) {
            return Observable.error(new BleScanException(BleScanException.UNDOCUMENTED_SCAN_THROTTLE,
                    new Date(scanStarts.getFirst() + SCAN_WINDOW_MS)));
        }
        scanStarts.add(now);
        return Observable.interval(0, 1, TimeUnit.SECONDS).concatMap(tick -> Observable.from(new ArrayList<>(timers)))
                .map(timer -> new ScanResult(getBleDevice(timer.macAddress), timer.rssi, System.nanoTime(),
                        ScanCallbackType.CALLBACK_TYPE_ALL_MATCHES, proxy(ScanRecord.class, (p, m, a) -> {
                            if (m.getName().equals("getBytes")) return timer.advert();
                            throw new UnsupportedOperationException(m.getName());
                        })));
    }

    private final java.util.Map<String, RxBleDevice> devices = new java.util.HashMap<>();

    @Override
    public synchronized RxBleDevice getBleDevice(String macAddress) {
        RxBleDevice device = devices.get(macAddress);
        if (device == null) {
            device = device(timer(macAddress));
            devices.put(macAddress, device);
        }
        return device;
    }

    private static RxBleDevice device(SimulatedTimer timer) {
        BehaviorSubject<RxBleConnectionState> state = BehaviorSubject.create(RxBleConnectionState.DISCONNECTED);
        // Like a Bluetooth stack, the timer answers one operation at a time on a thread of its own.
        Scheduler gatt = Schedulers.from(Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "timer " + timer.macAddress);
            thread.setDaemon(true);
            return thread;
        }));
        int[] connections = {0};
        RxBleConnection connection = proxy(RxBleConnection.class, (p, m, a) -> {
            switch (m.getName()) {
                case "readCharacteristic":
                    return Observable.fromCallable(() -> {
                        takeTime(OPERATION_MS);
                        return timer.read((UUID) a[0]);
                    }).subscribeOn(gatt);
                case "writeCharacteristic":
                    return Observable.fromCallable(() -> {
                        takeTime(OPERATION_MS);
                        timer.write((UUID) a[0], (byte[]) a[1]);
                        return (byte[]) a[1];
                    }).subscribeOn(gatt);
                case "readRssi":
                    return Observable.just(timer.rssi).subscribeOn(gatt);
                default:
                    throw new UnsupportedOperationException(m.getName());
            }
        });
        Observable<RxBleConnection> establish = Observable.create(subscriber -> {
            synchronized (connections) {
                if (connections[0]++ == 0) {
                    state.onNext(RxBleConnectionState.CONNECTING);
                    takeTime(CONNECT_MS);
                    timer.connected();
                    state.onNext(RxBleConnectionState.CONNECTED);
                }
            }
            subscriber.add(Subscriptions.create(() -> {
                synchronized (connections) {
                    if (--connections[0] == 0) state.onNext(RxBleConnectionState.DISCONNECTED);
                }
            }));
            subscriber.onNext(connection);
        });
        Observable<RxBleConnection> connect = establish.subscribeOn(gatt);
        return proxy(RxBleDevice.class, (p, m, a) -> {
            switch (m.getName()) {
                case "establishConnection":
                    return connect;
                case "observeConnectionStateChanges":
                    return state.asObservable();
                case "getConnectionState":
                    return state.getValue();
                case "getMacAddress":
                    return timer.macAddress;
                default:
                    throw new UnsupportedOperationException(m.getName());
            }
        });
    }

    /** A Bluetooth operation takes a connection interval or more. */
    private static void takeTime(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** An object of the interface whose methods the handler answers; Object's own go to identity. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                switch (m.getName()) {
                    case "equals": return p == a[0];
                    case "hashCode": return System.identityHashCode(p);
                    default: return type.getSimpleName();
                }
            }
            return handler.invoke(p, m, a);
        });
    }

    @Override
    public Set<RxBleDevice> getBondedDevices() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Observable<RxBleScanResult> scanBleDevices(UUID... filterServiceUUIDs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Observable<State> observeStateChanges() {
        throw new UnsupportedOperationException();
    }

    @Override
    public State getState() {
        throw new UnsupportedOperationException();
    }
}
