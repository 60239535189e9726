/*
 * Shows a password prompt that also displays who updated last and when, and lets the caller react
 * to the outcome. newInstance fills all inputs as plain fields, and onCreateView binds them to the
 * layout. onClick checks the typed text against the expected password. A match calls OnClickR and
 * closes the dialog, while a mismatch only reveals the wrong-password view and keeps the dialog
 * open. The cancel button calls OnClickL and closes the dialog.
 */
package com.valtavia.app.aquastar.view;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.valtavia.app.aquastar.R;

public class PwErrorDialog extends DialogFragment implements View.OnClickListener {
    private final static String TAG = PwErrorDialog.class.getSimpleName();


    String title;
    TextView mTitle;
    /**
     * For these three ids, -1 means keep the layout's own text.
     */
    int title_id=-1;
    int left_btn_id=-1;
    int right_btn_id=-1;
    String lastUser;
    String updateTime;
    /**
     * Expected password, compared as an exact string in onClick.
     */
    String rightPw;


    EditText mPassword;
    View mWrongPw;
    ColorStateList oldColors;
    OnItemSelectedListener mSettingDialog;


    public interface OnItemSelectedListener {
        void OnClickR();
        void OnClickL();
    }


    /**
     * right labels the confirm button and left labels the cancel button; pass -1 to keep the
     * layout's label. Both buttons call the listener, so it has to be non-null.
     */
    public static PwErrorDialog newInstance(OnItemSelectedListener l,String t, String lastUser, String updateTime, String rightPw,int right,int left) {
        PwErrorDialog fragment = new PwErrorDialog();
        fragment.lastUser = lastUser;
        fragment.updateTime = updateTime;

        fragment.setLeftBtn(left);
        fragment.setRightBtn(right);
        fragment.setListener(l);
        fragment.title = t;
        fragment.rightPw = rightPw;
        return fragment;
    }

    public PwErrorDialog setTitle(String s) {
        title = s;
        return this;
    }

    public PwErrorDialog setTitle(int t) {
        title_id = t;
        return this;
    }

    public PwErrorDialog setRightBtn(int r) {
        right_btn_id = r;
        return this;
    }
    public PwErrorDialog setLeftBtn(int r) {
        left_btn_id= r;
        return this;
    }


    private void setListener(OnItemSelectedListener s) {
        mSettingDialog = s;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG,"onCreateView");

        // The window background and the no-title feature are set before the view is inflated.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View rootView = inflater.inflate(R.layout.error_password, container);
        // Do all the stuff to initialize your custom view

        mTitle=(TextView)rootView.findViewById(R.id.title);
        // A string title takes priority over the resource id.
        if(title!=null)
            mTitle.setText(title);
        else if(title_id!=-1)
            mTitle.setText(title_id);


        TextView mCancel = rootView.findViewById(R.id.cancel);
        TextView mOk = rootView.findViewById(R.id.ok);
        mOk.setOnClickListener(this);
        mCancel.setOnClickListener(this);
        if(right_btn_id!=-1)
            mOk.setText(right_btn_id);
        if(left_btn_id!=-1)
            mCancel.setText(left_btn_id);


        oldColors = mTitle.getTextColors();

        mPassword = rootView.findViewById(R.id.password_et);
        // Input is capped at four characters, so only an expected password of at most four
        // characters can ever match.
        mPassword.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(4) });
        mWrongPw = rootView.findViewById(R.id.wrong_password);
        TextView who = rootView.findViewById(R.id.who);
        // The string resources are format patterns. String.format prints a null lastUser or
        // updateTime as the text null.
        who.setText(String.format(getString(R.string.last_user),lastUser));

        TextView time = rootView.findViewById(R.id.time);
        time.setText(String.format(getString(R.string.update_time),updateTime));
        return rootView;
    }


    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.ok:
                // String.equals is case-sensitive and returns false for a null rightPw. On a match
                // the listener is called before dismiss. On a mismatch the wrong-password view
                // stays shown and the typed text is kept.
                if(mPassword.getText().toString().equals(rightPw)) {
                    mSettingDialog.OnClickR();
                    dismiss();
                }
                else
                    mWrongPw.setVisibility(View.VISIBLE);
                break;
            case R.id.cancel:
                // Cancel always reports and closes, whatever was typed.
                mSettingDialog.OnClickL();
                dismiss();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG,"onResume");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG,"onDestroyView");
    }


}
