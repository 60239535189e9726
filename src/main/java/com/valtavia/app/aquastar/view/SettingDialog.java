/*
 * Presents either a list of strings or a time picker in one frameless dialog, and reports choices
 * through one of two listener interfaces. A factory picks the mode and the listener, and for lists
 * it stores the items in the fragment arguments, which onCreate reads back. Chained setters then
 * set the title, button labels, defaults, height and multi-selection before the dialog is shown.
 * onCreateView builds the layout for the mode, and the adapter draws rows from the shared items
 * and selection fields. Item taps and the two buttons update those fields and call the listener.
 */
package com.valtavia.app.aquastar.view;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.valtavia.app.aquastar.R;
import com.valtavia.app.aquastar.ui.TimePicker;

import java.util.ArrayList;

public class SettingDialog extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * LIST and ONE_BTN both draw check marks. ONE_BTN and LIST_NO_SELECTION hide the confirm
     * button, leaving cancel alone. LIST_NO_SELECTION never marks rows. TIME_PICKER hides the list
     * and shows the picker instead.
     */
    public enum DIALOG_MODE {LIST, TIME_PICKER,LIST_NO_SELECTION,ONE_BTN}
    /**
     * Replaced in onCreate by the list stored in the arguments; factories without items leave it
     * empty.
     */
    ArrayList<String> items = new ArrayList<String>();
    String unit;

    boolean addMoreSpace=false;
    boolean oneButton=false;
    /**
     * Null means single selection. Otherwise it holds one flag per item, in item order, which taps
     * toggle and confirm hands back.
     */
    ArrayList<Boolean> multi_selected_items;
    String title;
    TextView mTitle;
    int title_id=-1;
    int left_btn_id=-1;
    int right_btn_id=-1;
    /**
     * Index of the chosen row, or -1 when none. The adapter constructor may also fill it from
     * single_selected_item_str.
     */
    int single_selected_item=-1;
    String single_selected_item_str;
    int defualt_hour =-1;
    int default_minutes =-1;
    /**
     * Row count the list may show before it scrolls; -1 selects the five-row default.
     */
    int max_height = -1;
    DIALOG_MODE mode=DIALOG_MODE.LIST;

    /**
     * The title's text colors, captured in onCreateView before the adapter exists and reused for
     * unselected rows.
     */
    ColorStateList oldColors;
    OnItemSelectedListener mSettingDialog;
    OnTimeChangedListener mTimeDialog;
    private static final String ARG_ITEMS = "ARG_ITEMS";
    TimePicker timePicker;
    MyAdapter myAdapter;

    public interface OnItemSelectedListener {
        void OnItemSelected(String item);
        void OnItemSelectionConfirm(String selected_item,DialogFragment dialog,ArrayList<Boolean> itemSelections);
        void OnCancel(DialogFragment dialog,int selected_item);
    }

    public interface OnTimeChangedListener{
        void OnTimeConfirm(DialogFragment dialog,int h,int m);
        void OnCancel(DialogFragment dialog);
    }




    /**
     * Only the time listener is set, so cancel reaches its OnCancel.
     */
    public static SettingDialog newTimeInstance(OnTimeChangedListener l) {
        SettingDialog fragment = new SettingDialog();
        fragment.setLeftBtn(R.string.back);
        fragment.setRightBtn(R.string.confirm);
        fragment.setListener(l);
        fragment.setMode(DIALOG_MODE.TIME_PICKER);
        return fragment;
    }

    /**
     * Items travel in the arguments bundle so that onCreate can read them back.
     */
    public static SettingDialog newInstance(ArrayList<String> items,OnItemSelectedListener l) {
        SettingDialog fragment = new SettingDialog();
        fragment.setLeftBtn(R.string.back);
        fragment.setRightBtn(R.string.confirm);
        fragment.setListener(l);
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_ITEMS,items);
        fragment.setArguments(args);
        return fragment;
    }

    public static SettingDialog newInstance(ArrayList<String> items,OnItemSelectedListener l,boolean oneButton) {
        SettingDialog fragment = new SettingDialog();
        fragment.setLeftBtn(R.string.back);
        fragment.setRightBtn(R.string.confirm);
        fragment.setListener(l);
        if(oneButton)
            fragment.setMode(DIALOG_MODE.ONE_BTN);
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_ITEMS,items);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * No arguments are set, so the item list stays empty.
     */
    public static SettingDialog newInstance(OnItemSelectedListener l) {
        SettingDialog fragment = new SettingDialog();
        fragment.setLeftBtn(R.string.back);
        fragment.setRightBtn(R.string.confirm);
        fragment.setListener(l);
        return fragment;
    }

    public SettingDialog setUnit(String s) {
        unit = s;
        return this;
    }

    /**
     * The flags are copied, so taps change this dialog's list rather than the caller's. The list
     * needs a flag for every item position.
     */
    public SettingDialog setMultiSel(ArrayList<Boolean> items) {
        multi_selected_items = new ArrayList<Boolean>(items);
        return this;
    }

    public SettingDialog setTitle(String s) {
        title = s;
        return this;
    }

    public SettingDialog addMoreSpace(boolean b) {
        addMoreSpace = b;
        return this;
    }

    public SettingDialog setTitle(int t) {
        title_id = t;
        return this;
    }

    public SettingDialog setMode(DIALOG_MODE m) {
        mode = m;
        return this;
    }

    /**
     * Applied only when both values are zero or more.
     */
    public SettingDialog setDefaultTime(int h,int m) {
        defualt_hour = h;
        default_minutes = m;
        return this;
    }

    public SettingDialog setRightBtn(int r) {
        right_btn_id = r;
        return this;
    }
    public SettingDialog setLeftBtn(int r) {
        left_btn_id=r;
        return this;
    }

    public SettingDialog setDefault(int d) {
        single_selected_item=d;
        return this;
    }
    /**
     * Resolved to an index when the adapter is created. If the text matches an item, it overrides
     * setDefault(int).
     */
    public SettingDialog setDefault(String d) {
        single_selected_item_str=d;
        return this;
    }


    /**
     * d is a row count, not pixels: once there are at least d items, the list height becomes d
     * single-row heights.
     */
    public SettingDialog setMaxHeigh(int d) {
        max_height =d;
        return this;
    }

    private void setListener(OnItemSelectedListener l) {
        mSettingDialog = l;
    }

    private void setListener(OnTimeChangedListener l) {
        mTimeDialog = l;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, the field's initial empty list is kept.
        if (getArguments() != null) {
            items = getArguments().getStringArrayList(ARG_ITEMS);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View rootView = inflater.inflate(R.layout.setting_dialog, container);
        // Do all the stuff to initialize your custom view

        mTitle=(TextView)rootView.findViewById(R.id.title);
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

        ListView list_view = rootView.findViewById(R.id.list_view);
        timePicker = rootView.findViewById(R.id.simpleTimePicker);

        // Follows the device's 12/24-hour setting.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        if(mode==DIALOG_MODE.LIST || mode ==DIALOG_MODE.LIST_NO_SELECTION|| mode ==DIALOG_MODE.ONE_BTN) {
            timePicker.setVisibility(View.GONE);
            list_view.setVisibility(View.VISIBLE);
            list_view.setAdapter(myAdapter = new MyAdapter());
            list_view.setOnItemClickListener(this);
            // With no max_height, five or more items fix the height to the five-row dimension.
            // With max_height set and at least that many items, the height is the single-row
            // dimension times max_height. Fewer items keep the layout's height.
            if(items.size()>=5&&max_height==-1){
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) list_view.getLayoutParams();
                params.height = (int) getResources().getDimension(R.dimen.list_view_height_5);
                list_view.setLayoutParams(params);
            }
            else if(items.size()>=max_height&&max_height!=-1){
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) list_view.getLayoutParams();
                // The cast truncates the single-row dimension before multiplying, so 48.5 px with
                // max_height 3 gives 48 × 3 = 144 px.
                params.height = (int) getResources().getDimension(R.dimen.list_view_single_item_height)*max_height;
                list_view.setLayoutParams(params);
            }
            // With the confirm button gone, cancel takes the rounded bottom background.
            if(mode ==DIALOG_MODE.LIST_NO_SELECTION||mode ==DIALOG_MODE.ONE_BTN) {
                rootView.findViewById(R.id.ok).setVisibility(View.GONE);
                rootView.findViewById(R.id.divider).setVisibility(View.GONE);
                rootView.findViewById(R.id.cancel).setBackgroundResource(R.drawable.round_corner_bottom);
            }
        }
        else if(mode==DIALOG_MODE.TIME_PICKER){
            list_view.setVisibility(View.GONE);
            timePicker.setVisibility(View.VISIBLE);
            // A negative hour or minute leaves the picker at its own starting time.
            if(defualt_hour >-1&&default_minutes >-1)
                timePicker.setTime(defualt_hour, default_minutes);
        }
        // In list modes the adapter was built above, so an index resolved from
        // single_selected_item_str is already in place here.
        if(single_selected_item!=-1)
            list_view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d("lai_test","onCreateView  single_selected_item:"+single_selected_item);
                    // Posting moves the scroll to a later message-loop pass. From index 3 on, the
                    // list scrolls so the chosen row sits third from the top; for example, index 7
                    // puts row 5 first. Lower indexes leave the list at the top.
                    if(single_selected_item>=3)
                        list_view.setSelection(single_selected_item-2);
                }
            },1);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.ok:
                // Confirm in these modes does not dismiss the dialog; the listener receives the
                // dialog and decides.
                if(mode==DIALOG_MODE.LIST||mode==DIALOG_MODE.ONE_BTN) {
                    if(multi_selected_items==null) {
                        // With single selection and nothing picked, the tap is ignored.
                        if (single_selected_item < 0)
                            return;
                        mSettingDialog.OnItemSelectionConfirm(items.get(single_selected_item), this, multi_selected_items);
                    }
                    else{
                        // In multi-selection the item text is empty, and the flag list carries the
                        // answer.
                        mSettingDialog.OnItemSelectionConfirm("", this, multi_selected_items);
                    }
                }
                else {
                    // Any other mode is handled as the time picker, which reports hour and minute
                    // and closes itself.
                    mTimeDialog.OnTimeConfirm(this, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                    dismiss();
                }
                break;
            case R.id.cancel:
                // The list listener is tried first. It receives the current selection index, which
                // is -1 when nothing is chosen.
                if (mSettingDialog != null)
                    mSettingDialog.OnCancel(this, single_selected_item);
                else if (mTimeDialog != null)
                    mTimeDialog.OnCancel(this);
                dismiss();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In every list mode, even where no mark is drawn, taps toggle a flag in multi-selection
        // and replace the index in single selection. The listener hears of each tap before the
        // rows are redrawn.
        if(multi_selected_items!=null){
            boolean old =multi_selected_items.get(position);
            multi_selected_items.set(position,!old);
        }
        else
            single_selected_item = position;
        mSettingDialog.OnItemSelected(items.get(position));
        myAdapter.notifyDataSetChanged();
    }


    class MyAdapter extends BaseAdapter {
        /**
         * Matching runs over all items without stopping, so with duplicate texts the last match
         * wins. With no match, the index stays as set before.
         */
        public MyAdapter() {
            if(single_selected_item_str!=null) {
                for(int i=0;i<items.size();i++){
                    if(single_selected_item_str.equals(items.get(i)))
                        single_selected_item = i;
                }
            }
        }
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // New rows are inflated once and keep their child views in a ViewHolder tag. Recycled
            // rows reuse it and keep whatever check visibility and text color they last had unless
            // a branch below sets them.
            if (convertView == null) {
                holder = new ViewHolder();
                // addMoreSpace picks the taller row layout.
                if(addMoreSpace)
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.setting_list_item_large, null);
                else
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.setting_list_item, null);
                holder.item_name = (TextView) convertView.findViewById(R.id.name);
                holder.check = convertView.findViewById(R.id.check);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();
            holder.item_name.setText(items.get(position));

            // Multi-selection shows the check from the row's flag and leaves the text color alone.
            if(multi_selected_items!=null){
                if(mode==DIALOG_MODE.LIST||mode==DIALOG_MODE.ONE_BTN)
                    holder.check.setVisibility(multi_selected_items.get(position)?View.VISIBLE:View.INVISIBLE);
            }
            else {
                // Single selection marks and colors only the chosen row, and only in LIST or
                // ONE_BTN. Every other row gets the title's original colors back.
                if((mode==DIALOG_MODE.LIST||mode==DIALOG_MODE.ONE_BTN)&&single_selected_item == position) {
                    holder.check.setVisibility(View.VISIBLE);
                    holder.item_name.setTextColor(getResources().getColor(R.color.selected));
                } else {
                    holder.check.setVisibility(View.INVISIBLE);
                    holder.item_name.setTextColor(oldColors);
                }
            }
            return convertView;
        }

        public class ViewHolder{
            TextView item_name;
            View check;
        }

    }
}
