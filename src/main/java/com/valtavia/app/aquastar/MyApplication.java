package com.valtavia.app.aquastar;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.polidea.rxandroidble.RxBleClient;

/**
 * Holds the one RxBleClient of the app and sets up ImageLoader, which both list adapters use.
 */
public class MyApplication extends Application {
    private RxBleClient rxBleClient;

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static RxBleClient getRxBleClient(Context context) {
        MyApplication application = (MyApplication) context.getApplicationContext();
        if (application.rxBleClient == null) {
            application.rxBleClient = application.createRxBleClient();
        }
        return application.rxBleClient;
    }

    /**
     * Made once, on the first getRxBleClient call.
     */
    protected RxBleClient createRxBleClient() {
        return RxBleClient.create(this);
    }
}
