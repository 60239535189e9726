/*
 * Image-loading callback that fades a bitmap in over 500 ms the first time its URI finishes
 * loading, then shows later loads of the same URI without animation.
 */
package com.valtavia.app.aquastar.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Image loading listener that fades a loaded image in the first time its URI is displayed.
 */
 public class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
    /**
     * Static, so every listener instance shares one record of URIs already shown; the synchronized
     * wrapper makes each single call thread-safe, and entries are only ever added.
     */
    static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // A failed or empty load passes null, so nothing is animated or recorded; the view must be
        // an ImageView or the cast throws.
        if (loadedImage != null) {
            ImageView imageView = (ImageView) view;
            boolean firstDisplay = !displayedImages.contains(imageUri);
            if (firstDisplay) {
                FadeInBitmapDisplayer.animate(imageView, 500);
                displayedImages.add(imageUri);
            }
        }
    }
}
