/*
 * Settings row that inflates a title, a middle TimeTextView, a checkbox and a delete button, then
 * uses its MODE to decide which parts show and which clicks and check changes reach the listener.
 * isChecked mirrors the checkbox, and both the check state and enable recolor the middle text
 * green or the title's default color. Callers configure a row through chained setters and receive
 * events through CheckboxLinearLayoutListener.
 */
package com.valtavia.app.aquastar.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.valtavia.app.aquastar.R;

public class CheckboxLinearLayout extends LinearLayout implements CompoundButton.OnCheckedChangeListener, View.OnClickListener{

    /**
     * Declaration order matters: the constructor turns an integer attribute into a MODE by its
     * ordinal.
     */
    enum MODE{
        TEXT,//类似NICK NAME
        CHECKBOX,//选中
        CHECKBOXTEXT,//选择模式下支持点击回调
        DROPDOWN,//可设置参数
    }

    private MODE mode;

    private TextView mTitle;
    private TimeTextView mMiddle;
    private AppCompatCheckBox mCheckBox;
    private View mDelete;

    /**
     * Kept in step with the checkbox by onCheckedChanged and both setChecked variants; middle-text
     * clicks in CHECKBOXTEXT read this copy.
     */
    private boolean isChecked;
    /**
     * Gates middle-text clicks and TEXT root clicks; DROPDOWN root clicks and the checkbox itself
     * ignore it.
     */
    private boolean enable;
    private boolean indent;// indent horizontally
    private boolean def_checked;// init checked state
    private boolean linkCheckbox;

    private CheckboxLinearLayoutListener mListener;

    private String first;
    private String second;

    public interface CheckboxLinearLayoutListener{
        void OnCheckedChanged(CheckboxLinearLayout layout, boolean isChecked);
        void OnClickTitle(CheckboxLinearLayout layout);
        void OnClick(CheckboxLinearLayout layout);
        void OnClickDelete(CheckboxLinearLayout layout);
    }

    @UiThread
    public CheckboxLinearLayout(@NonNull Context context) {
        super(context);
        inflate(context, R.layout.checkbox_text, this);
    }

    /**
     * This is the constructor XML inflation calls, and it alone looks up the child views, reads
     * the attributes and attaches the click and check listeners.
     */
    @UiThread
    public CheckboxLinearLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.checkbox_text, this);

        findViewById(R.id.root).setOnClickListener(this);
        mTitle = findViewById(R.id.title);
        mMiddle = findViewById(R.id.middle_text);
        mCheckBox = findViewById(R.id.checkbox);
        mDelete = findViewById(R.id.delete);

        // Attributes are read by position in the styleable array, so these indices must follow the
        // attribute order declared for it.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CheckboxLinearLayout);
        first = attributes.getString(6);
        second = attributes.getString(5);
        // An integer of 2 gives CHECKBOXTEXT, and the default 0 gives TEXT; a value outside 0–3
        // throws ArrayIndexOutOfBoundsException.
        mode = MODE.values()[attributes.getInt(4, 0)];
        indent = attributes.getBoolean(1, false);
        def_checked = attributes.getBoolean(2, false);
        linkCheckbox = attributes.getBoolean(3, true);
        enable = attributes.getBoolean(0, true);

        mTitle.setText(first);
        mMiddle.setText(second);
        // TEXT keeps the checkbox INVISIBLE so it still takes up space, whereas DROPDOWN removes
        // it with GONE and shows a down arrow instead.
        if(mode == MODE.CHECKBOX){
            mMiddle.setVisibility(GONE);
            mCheckBox.setVisibility(VISIBLE);
        }else if(mode ==MODE.CHECKBOXTEXT){
            mCheckBox.setVisibility(VISIBLE);
        }else if(mode == MODE.TEXT){
            mCheckBox.setVisibility(INVISIBLE);
        } else if(mode == MODE.DROPDOWN){
            mCheckBox.setVisibility(GONE);
            mMiddle.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.arrow_down_green,0);
        }
        if(indent) mTitle.setPadding((int) getResources().getDimension(R.dimen.setting_padding_l),0,0,0);
        // set listeners
        mMiddle.setOnClickListener(this);
        mCheckBox.setOnCheckedChangeListener(this);
        // set default state
        mCheckBox.setChecked(def_checked);
        // In CHECKBOXTEXT the middle color follows the check state; in every other mode it follows
        // enable.
        if(mode == MODE.CHECKBOXTEXT)
            mMiddle.setTextColor(def_checked ? getResources().getColor(R.color.green):mTitle.getTextColors().getDefaultColor());
        else
            mMiddle.setTextColor(enable ? getResources().getColor(R.color.green):mTitle.getTextColors().getDefaultColor());

        mDelete.setOnClickListener(this);
    }

    @UiThread
    public CheckboxLinearLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.checkbox_text, this);
    }

    @UiThread
    public CheckboxLinearLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflate(context, R.layout.checkbox_text, this);
    }

    public CheckboxLinearLayout setListener(CheckboxLinearLayoutListener listene){
        mListener = listene;
        return this;
    }

    public CheckboxLinearLayout setText(String firstText){
        this.first = firstText;
        mTitle.setText(this.first);
        return this;
    }

    public CheckboxLinearLayout setSecondText(String text){
        this.second = text;
        mMiddle.setText(second);
        return this;
    }

    /**
     * Only the TimeTextView stores the time, so getHour and getMinute read it back, while the
     * second field keeps its earlier text.
     */
    public CheckboxLinearLayout setSecondText(int hour, int minute){
        mMiddle.setTime(hour,minute);
        return this;
    }

    /**
     * @see TimeTextView
     */
    public int getHour(){
        return mMiddle.getHour();
    }

    /**
     * @see TimeTextView
     */
    public int getMinute(){
        return mMiddle.getMinute();
    }

    /**
     * Detaches the check listener around the change so neither onCheckedChanged nor mListener
     * fires, and sets the color from the check state whatever the mode.
     */
    public CheckboxLinearLayout setCheckedNoLinsten(boolean isChecked){
        this.isChecked = isChecked;
        mMiddle.setTextColor(this.isChecked ? getResources().getColor(R.color.green):mTitle.getTextColors().getDefaultColor());
        mCheckBox.setOnCheckedChangeListener(null);
        mCheckBox.setChecked(this.isChecked);
        mCheckBox.setOnCheckedChangeListener(this);
        return this;
    }

    /**
     * Unlike setCheckedNoLinsten, an actual state change runs onCheckedChanged, which notifies the
     * listener in CHECKBOX and CHECKBOXTEXT modes.
     */
    public CheckboxLinearLayout setChecked(boolean isChecked){
        this.isChecked = isChecked;
        mCheckBox.setChecked(this.isChecked);
        return this;
    }

    /**
     * Recolors by enable, then reapplies the stored check state; the checkbox fires its callback
     * only if its state differs from isChecked.
     */
    public CheckboxLinearLayout enable(boolean enable){
        this.enable = enable;
        mMiddle.setTextColor(this.enable ? getResources().getColor(R.color.green):mTitle.getTextColors().getDefaultColor());
        mCheckBox.setChecked(isChecked);
        return this;
    }

    public void setTitleIcon(@DrawableRes int resId){
        mTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId,0);
    }

    public String getSecondText(){
        return mMiddle.getText().toString();
    }

    /**
     * Hiding delete sets the checkbox VISIBLE, even in TEXT or DROPDOWN where the constructor had
     * hidden it.
     */
    public void showDelete(boolean delete){
        mCheckBox.setVisibility(delete ? GONE:VISIBLE);
        mDelete.setVisibility(delete ? VISIBLE:GONE);
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.isChecked = isChecked;
        if(mode == MODE.CHECKBOXTEXT){
            mMiddle.setTextColor(this.isChecked ? getResources().getColor(R.color.green):mTitle.getTextColors().getDefaultColor());
            if(mListener != null) mListener.OnCheckedChanged(this,isChecked);
        }else if(mode == MODE.CHECKBOX){
            if(mListener != null) mListener.OnCheckedChanged(this,isChecked);
        }
    }

    @Override
    public void onClick(View v) {
        if(v.equals(mMiddle)){
            Log.d("CheckboxLinearLayout","isChecked:"+isChecked+", enable:"+enable);
            if(!enable) return;
            if(mode == MODE.CHECKBOXTEXT){
                if(isChecked) if(mListener != null) mListener.OnClick(this);
            }else if(mode == MODE.DROPDOWN || mode == MODE.TEXT){
                if(mListener != null) mListener.OnClick(this);
            }
        }else if(v.equals(mTitle)){
            if(mode == MODE.CHECKBOX){
                if(mListener != null) mListener.OnClickTitle(this);
            }
        }else if(v.equals(mDelete)){
            if(mListener != null) mListener.OnClickDelete(this);
        }
        // For example, tapping an unchecked CHECKBOX row flips the checkbox to true, which runs
        // onCheckedChanged and sends OnCheckedChanged(this, true). CHECKBOXTEXT checks the live
        // checkbox state here, not the isChecked copy.
        if(v.getId() == R.id.root){
            Log.d("CheckboxLinearLayout","mode:"+mode+", enable:"+enable);
            switch (mode){
                case TEXT:if(!enable) break;
                    if(mListener != null)  mListener.OnClick(this);
                    break;
                case CHECKBOX:mCheckBox.setChecked(!mCheckBox.isChecked());
                    break;
                case DROPDOWN:if(mListener != null) mListener.OnClick(this);
                    break;
                case CHECKBOXTEXT:if(mCheckBox.isChecked()) if(mListener != null)  mListener.OnClick(this);
                    break;
            }
        }
    }
}
