/*
 * Shows a frameless, transparent, non-cancelable progress dialog. When a listener is given, it
 * counts a value up on a main-thread handler, reports each step, and then closes itself. A static
 * field holds the latest instance: newInstance dismisses any earlier one, and getCurInstance
 * returns it. Callers chain setListener and setTitle before showing the dialog. onStart begins the
 * ticking and onStop cancels pending ticks.
 */
package com.valtavia.app.aquastar.view;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.valtavia.app.aquastar.R;

public class ProgressDialog extends DialogFragment {
    TextView mTitle;
    String title;
    int title_id=-1;
    private static final int MAX = 100;
    private static final int INTERVAL = 1;
    private static final int DELAY = 10;
    /**
     * Latest instance made by newInstance, shared by every caller in the process. Nothing here
     * sets it back to null after that dialog closes.
     */
    private static ProgressDialog fragment;
    private static final String ARG_ITEMS = "ARG_ITEMS";
    /**
     * onStart does not reset this, so a dialog that is stopped and started again resumes counting
     * where it left off.
     */
    int mCurrentProgress = 0; // 0~100
    private OnProgressChangeListener mListener;
    private Handler mHandlerTime = new Handler();

    /**
     * Dismisses the previously tracked dialog, if there is one, so at most one dialog made this
     * way is tracked. The caller still has to show the returned instance.
     */
    public static ProgressDialog newInstance() {
        if(fragment!=null)
            fragment.dismiss();
        fragment = new ProgressDialog();
        return fragment;
    }

    public static ProgressDialog getCurInstance() {
        return fragment;
    }

    public ProgressDialog setListener(OnProgressChangeListener progressDialog) {
        mListener = progressDialog;
        return this;
    }

    public ProgressDialog setTitle(String s) {
        this.title = s;
        return this;
    }

    public ProgressDialog setTitle(int t) {
        title_id = t;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set before the dialog is created to take effect.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent);
    }

    /**
     * With a listener set, the progress runs from 0 past MAX in steps of INTERVAL every DELAY ms,
     * reporting each step; the dialog closes once it has passed MAX.
     */
    private final Runnable mProgressRun = new Runnable() {
        @Override
        public void run() {
            // The listener sees 1, 2, … 101, including 101. That is 101 calls at least 10 ms
            // apart, so the dialog stays open for roughly one second before it closes.
            mCurrentProgress += INTERVAL;
            mListener.OnProgressChange(mCurrentProgress);
            if (mCurrentProgress <= MAX)
                mHandlerTime.postDelayed(this, DELAY);
            else
                dismiss();
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Without a listener no tick is ever posted, so the runnable never calls a null listener,
        // and the dialog stays until it is dismissed from outside.
        if (mListener != null)
            mHandlerTime.postDelayed(mProgressRun, DELAY);
    }

    @Override
    public void onStop() {
        // Dropping pending ticks here stops the runnable from reporting or dismissing while the
        // fragment is not started.
        mHandlerTime.removeCallbacks(mProgressRun);
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.progress_bar_dialog_new, container);
        // Do all the stuff to initialize your custom view

        mTitle=(TextView)rootView.findViewById(R.id.title);
        // A string title wins over a resource id, and -1 marks the id as unset. With neither set,
        // the layout's own text stays.
        if(title!=null)
            mTitle.setText(title);
        else if(title_id!=-1)
            mTitle.setText(title_id);

        // Neither an outside tap nor back closes it; it ends only through the timer or an explicit
        // dismiss.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Zero dim leaves the screen behind the dialog fully visible.
        getDialog().getWindow().setDimAmount(0f);
        return rootView;
    }

    public interface OnProgressChangeListener {
        /**
         * Receives the int progress widened to float.
         */
        void OnProgressChange(float progress);
    }
}
