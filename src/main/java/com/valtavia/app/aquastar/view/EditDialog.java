/*
 * Shows a dialog with one labelled text field per item and passes the entered texts to a listener.
 * newInstance stores the title, labels and listener; onCreateView builds a row per label and keeps
 * each field in label order; onClick maps each label to its field's text. In password mode, set
 * with setCurrentPw before showing, the fields hide their text and take at most four characters,
 * and confirm is refused until the first field matches.
 */
package com.valtavia.app.aquastar.view;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.valtavia.app.aquastar.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One labelled text field per item. Confirm hands the texts to the listener keyed by item, which
 * closes the dialog itself; cancel closes it.
 */
public class EditDialog extends DialogFragment implements View.OnClickListener {
    String title;
    ArrayList<String> items = new ArrayList<>();
    /**
     * Same order as items, so field i holds the text for label i.
     */
    final ArrayList<EditText> fields = new ArrayList<>();
    /**
     * When set, the fields take 4-character passwords and the first one must match it.
     */
    String currentPw;
    OnItemSelectedListener mListener;

    public interface OnItemSelectedListener {
        void OnConfirm(DialogFragment dialog, HashMap<String, String> data);
        void OnCancel();
    }

    public static EditDialog newInstance(String title, ArrayList<String> items, OnItemSelectedListener l) {
        EditDialog fragment = new EditDialog();
        fragment.title = title;
        fragment.items = items;
        fragment.mListener = l;
        return fragment;
    }

    public void setCurrentPw(String pw) {
        currentPw = pw;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A transparent window background and no system title, so only the layout shows.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View rootView = inflater.inflate(R.layout.edit_dialog, container);
        ((TextView) rootView.findViewById(R.id.title)).setText(title);
        LinearLayout fieldsView = rootView.findViewById(R.id.fields);
        // Cleared because onCreateView runs again whenever the view is rebuilt, and stale fields
        // would shift the pairing with items.
        fields.clear();
        for (String item : items) {
            View row = inflater.inflate(R.layout.edit_dialog_item, fieldsView, false);
            ((TextView) row.findViewById(R.id.name)).setText(item);
            EditText field = row.findViewById(R.id.value);
            if (currentPw != null) {
                field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
            }
            fields.add(field);
            fieldsView.addView(row);
        }
        rootView.findViewById(R.id.ok).setOnClickListener(this);
        rootView.findViewById(R.id.cancel).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ok) {
            // A mismatch shows an error on the first field and keeps the dialog open without
            // calling the listener.
            if (currentPw != null && !currentPw.equals(fields.get(0).getText().toString())) {
                fields.get(0).setError(getString(R.string.wrong_password));
                return;
            }
            HashMap<String, String> data = new HashMap<>();
            for (int i = 0; i < items.size(); i++) {
                data.put(items.get(i), fields.get(i).getText().toString());
            }
            // The dialog stays open; the listener decides whether to dismiss it.
            mListener.OnConfirm(this, data);
        } else {
            mListener.OnCancel();
            dismiss();
        }
    }
}
