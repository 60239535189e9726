/*
 * Shows the valves of the connected sprinkler in a RecyclerView and lets the user rename a valve
 * or change its photo through chained SettingDialog and EditDialog choices. The valve list comes
 * from the SprinklerManager singleton, looked up by the activity's current MAC address in
 * onCreateView and by MainActivity.mConnectedDevice in update(). Name and photo edits are written
 * through SprinklerManager.updateValves, and the in-memory items are updated before the adapter is
 * told to redraw. Camera and gallery picks go out through startActivityForResult, and the chosen
 * valve is held in mSelectedValve so onActivityResult can finish the change; that valve and the
 * photo path are saved in the instance state to survive recreation. While the fragment is resumed,
 * a two-second timer redraws the whole list.
 */
package com.valtavia.app.aquastar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.valtavia.app.aquastar.data.ReadResult;
import com.valtavia.app.aquastar.data.SprinklerContent;
import com.valtavia.app.aquastar.data.SprinklerManager;
import com.valtavia.app.aquastar.data.ValveContent;
import com.valtavia.app.aquastar.db.AquaStarDBHelper;
import com.valtavia.app.aquastar.utils.FileUtils;
import com.valtavia.app.aquastar.view.EditDialog;
import com.valtavia.app.aquastar.view.SettingDialog;
import com.trello.rxlifecycle.android.FragmentEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class ValveFragment extends MyBaseFragment implements ValveRecyclerViewAdapter.ValveInteractionListener {

    /**
     * Bundle key written by newInstance and read back in onCreate.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String TAG = ValveFragment.class.getSimpleName();

    /**
     * At 1 or less onCreateView uses a linear list, above 1 a grid with that many columns; either
     * is replaced by MyLayoutManager once a sprinkler's valves are loaded.
     */
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;
    /**
     * After loading this is the sprinkler's own valves list, not a copy, so renaming an item here
     * also changes the object the sprinkler holds.
     */
    List<ValveContent.ValveItem> mValves = new ArrayList<>();
    private ValveRecyclerViewAdapter mAdapter;
    /**
     * Valve whose photo is being changed; set just before the camera or gallery is launched, read
     * in onActivityResult, and restored in onCreate after recreation.
     */
    ValveContent.ValveItem mSelectedValve;
    /**
     * FileProvider content URI that the camera is told to write the full-size image to.
     */
    Uri photoURI;
    RecyclerView recyclerView;

    private AquaStarDBHelper mDbHelper;
    private SprinklerManager mSprinklerManager;

    /**
     * Rebuilds the list for MainActivity.mConnectedDevice, sorting the sprinkler's valves in place
     * by id before a new adapter and MyLayoutManager are installed. recyclerView is assigned in
     * onCreateView, so this needs the view to exist; when no sprinkler matches the address, the
     * previous adapter stays.
     */
    @Override
    protected void update() {
        Log.d(TAG, "update");
        mSprinklerManager = SprinklerManager.Companion.getInstance(getActivity());

        SprinklerContent.Sprinkler sprinkler = mSprinklerManager.getSprinklerByMacAddress(MainActivity.mConnectedDevice);
        if (sprinkler != null) {
            sprinkler.valves.sort(new CustomComparator());
            mValves = sprinkler.valves;
            mAdapter = new ValveRecyclerViewAdapter(getContext(), mValves, this);
            recyclerView.setAdapter(mAdapter);
            recyclerView.setLayoutManager(new MyLayoutManager(getContext()));

            // Debug output only: each valve and how many cycles it holds.
            for (ValveContent.ValveItem valveItem : mValves) {
                Log.d(TAG, valveItem.toString() + ", cycles size:" + valveItem.myCycles.size());
            }
        }
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ValveFragment() {
    }

    /**
     * Stores the column count in the arguments, so the value survives recreation through the empty
     * constructor.
     */
    @SuppressWarnings("unused")
    public static ValveFragment newInstance(int columnCount) {
        ValveFragment fragment = new ValveFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
        mDbHelper = new AquaStarDBHelper(getContext());
        mSprinklerManager = SprinklerManager.Companion.getInstance(getActivity());
        // The camera or gallery may return to a recreated fragment.
        if (savedInstanceState != null && savedInstanceState.getString("valve_mac") != null) {
            // The valve is found again from the saved MAC and id, and the photo path is handed
            // back to FileUtils, where onActivityResult reads it after a camera capture.
            mSelectedValve = mSprinklerManager.getValveByValvePosition(savedInstanceState.getString("valve_mac"), savedInstanceState.getInt("valve_id"));
            FileUtils.setCurrentPhotoPath(savedInstanceState.getString("photo_path"));
        }
    }

    /**
     * State is saved only once a valve has been selected; the three keys must match the ones
     * onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mSelectedValve != null) {
            outState.putString("valve_mac", mSelectedValve.sprinklerMacAddress);
            outState.putInt("valve_id", mSelectedValve.id);
            outState.putString("photo_path", FileUtils.getCurrentPhotoPath());
        }
    }

    /**
     * Connection errors are only logged; nothing is retried here.
     */
    private void onConnectionFailure(Throwable throwable) {
        Log.d(TAG, "Connection error: " + throwable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_valve_list, container, false);

        // Set the adapter
        recyclerView = view.findViewById(R.id.list);

        // Change animations are turned off so rows redrawn by the two-second timer and by BLE
        // updates are replaced in place rather than cross-faded.
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        // For example, a column count of 3 gives a three-column grid; 0 or 1 gives a vertical
        // list.
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(view.getContext(), mColumnCount));
        }

        // With no current device the list is left empty; update() can fill it later.
        if (TextUtils.isEmpty(((MainActivity) getActivity()).getCurrentMacAddress())) {
            return view;
        }

        String currentAddress = ((MainActivity) getActivity()).getCurrentMacAddress();

        // Unlike update(), the valves are not sorted here, so they appear in whatever order the
        // sprinkler holds them.
        if (currentAddress != null) {
            SprinklerContent.Sprinkler sprinkler = mSprinklerManager.getSprinklerByMacAddress(currentAddress);
            if (sprinkler != null) {
                mValves = sprinkler.valves;
                mAdapter = new ValveRecyclerViewAdapter(getContext(), mValves, this);
                recyclerView.setAdapter(mAdapter);
                recyclerView.setLayoutManager(new MyLayoutManager(getContext()));
            }
        }
        return view;
    }


    /**
     * The host activity must implement the listener; any other host fails immediately with a
     * RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach");

        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");

        // Cleared so the fragment keeps no reference to the activity once detached.
        mListener = null;
    }

    @Override
    public void onEditClick(ValveContent.ValveItem item) {
        showEditDialog(item);
    }

    @Override
    public void onDetailClick(ValveContent.ValveItem item) {
        // Hands the tapped valve to the activity, which decides what detail to show.
        mListener.onListFragmentInteraction(item);
    }

    /**
     * Options are matched by their localized text, so the strings added to opts must be the same
     * ones compared in OnItemSelectionConfirm. The photo path first asks for storage permission
     * and opens the photo dialog only when it is granted.
     */
    public void showEditDialog(ValveContent.ValveItem item) {
        final ArrayList<String> opts = new ArrayList<>();
        opts.add(getString(R.string.change_photo));
        opts.add(getString(R.string.change_name));

        SettingDialog settingDialog = SettingDialog.newInstance(opts, new SettingDialog.OnItemSelectedListener() {
            @Override
            public void OnItemSelected(String option) {

            }

            @Override
            public void OnCancel(DialogFragment dialog, int position) {

            }

            @Override
            public void OnItemSelectionConfirm(String option, DialogFragment dialog, ArrayList<Boolean> selectedList) {
                // A null or empty option leaves the dialog open; any other option dismisses it,
                // including text that matches neither choice.
                if (option != null && !option.isEmpty()) {
                    if (option.equals(getString(R.string.change_name))) {
                        showUserNameDialog(item);

                    } else if (option.equals(getString(R.string.change_photo))) {
                        checkStoragePermission(new RxBleBaseAppCompatActivity.PermissionCallback() {
                            @Override
                            public void ok() {
                                showChangePhotoDialog(item);
                            }

                            @Override
                            public void fail() {
                                Toast.makeText(getActivity(), R.string.permission_not_granted, Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                    dialog.dismiss();
                }

            }


        });

        // The R.string.my_valve text is formatted into the R.string.profile_edit template to build
        // the title.
        String name = getString(R.string.my_valve);
        String dialogTitle = String.format(getString(R.string.profile_edit), name);
        settingDialog.setTitle(dialogTitle).show(getFragmentManager(), "SettingDialog");
    }

    /**
     * Offers camera, albums or the preset photo; the preset choice is the fallback branch, so any
     * option other than the first two clears the custom picture.
     */
    private void showChangePhotoDialog(ValveContent.ValveItem item) {
        final ArrayList<String> opts = new ArrayList<>();
        opts.add(getString(R.string.camera));
        opts.add(getString(R.string.albums));
        opts.add(getString(R.string.pre_set_photo));

        SettingDialog settingDialog = SettingDialog.newInstance(opts, new SettingDialog.OnItemSelectedListener() {
            @Override
            public void OnItemSelected(String option) {

            }

            @Override
            public void OnCancel(DialogFragment dialog, int position) {

            }

            @Override
            public void OnItemSelectionConfirm(String option, DialogFragment dialog, ArrayList<Boolean> selectedList) {
                if (option != null && !option.isEmpty()) {
                    if (option.equals(getString(R.string.camera))) {
                        dispatchTakePictureIntent(item);

                    } else if (option.equals(getString(R.string.albums))) {
                        dispatchSelectPhotoIntent(item);

                    } else {
                        // An empty pic is stored both in memory and through the manager, so the
                        // item's custom photo is removed.
                        item.pic = "";
                        mSprinklerManager.updateValves(item.id, item.sprinklerMacAddress, SprinklerManager.ValveProperty.Pic, "");

                        // The item's position is not tracked, so the whole list is redrawn.
                        mAdapter.notifyDataSetChanged();
                    }
                    dialog.dismiss();
                }

            }


        });

        settingDialog.setTitle(getString(R.string.change_photo))
                .show(getFragmentManager(), "SettingDialog");
    }

    /**
     * The edit dialog has one field keyed by the R.string.name text, which is also the key read
     * from config on confirm.
     */
    private void showUserNameDialog(ValveContent.ValveItem item) {
        final ArrayList<String> opts = new ArrayList<>();
        opts.add(getString(R.string.name));
        EditDialog editDialog = EditDialog.newInstance(getString(R.string.change_name), opts,
                new EditDialog.OnItemSelectedListener() {

                    @Override
                    public void OnConfirm(DialogFragment dialog, HashMap<String, String> config) {
                        String name = config.get(getString(R.string.name));
                        // An empty or unchanged name closes the dialog without writing anything.
                        if (TextUtils.isEmpty(name) || name.equals(item.getName())) {
                            dialog.dismiss();
                            return;
                        }
                        mSprinklerManager.updateValves(item.id, item.sprinklerMacAddress, SprinklerManager.ValveProperty.Name, name);

                        // The first item in mValves with the same id gets the new name, keeping
                        // the shown list in line with what was written.
                        for (ValveContent.ValveItem valveItem : mValves) {
                            if (valveItem.id == item.id) {
                                valveItem.setName(name);
                                break;
                            }
                        }

                        mAdapter.notifyDataSetChanged();
                        // Lets the activity refresh other views that show valve names.
                        mListener.onDataSetChanged();
                        dialog.dismiss();

                    }

                    @Override
                    public void OnCancel() {

                    }

                });

        editDialog
                .show(getFragmentManager(), "SettingDialog");
    }

    /**
     * If no camera app resolves, or the image file cannot be created, nothing is launched, but
     * mSelectedValve has already been set to this item.
     */
    private void dispatchTakePictureIntent(ValveContent.ValveItem item) {
        mSelectedValve = item;

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // On IOException photoFile stays null and no camera is launched; the error is
                // logged, and nothing is shown when no camera app resolves.
                photoFile = FileUtils.createImageFile(getContext());
            } catch (IOException ex) {
                Log.e(TAG, "e:" + ex.getMessage());
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority comes from FileUtils and must match the FileProvider declared for
                // the app. With EXTRA_OUTPUT the camera writes to this URI instead of returning
                // the image, which is why onActivityResult reads the path from FileUtils rather
                // than from the result intent.
                photoURI = FileProvider.getUriForFile(getContext(),
                        FileUtils.getAuthStr(getContext()),
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // Request codes are shared with SprinklerFragment, so onActivityResult compares
                // against the same constants.
                startActivityForResult(takePictureIntent, SprinklerFragment.REQUEST_TAKE_PHOTO);
            }
        }
    }

    private void dispatchSelectPhotoIntent(ValveContent.ValveItem item) {
        mSelectedValve = item;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // Any image type is accepted; the result is a content URI that onActivityResult turns into
        // a file path.
        startActivityForResult(intent, SprinklerFragment.PICK_IMAGE);
    }

    /**
     * Cancelled results and unknown request codes do nothing. Both handled branches rely on
     * mSelectedValve having been set by a dispatch method or restored in onCreate.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SprinklerFragment.REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            String mCurrentPhotoPath = FileUtils.getCurrentPhotoPath();

            mSelectedValve.pic = "file://" + mCurrentPhotoPath;

            mSprinklerManager.updateValves(mSelectedValve.id, mSelectedValve.sprinklerMacAddress, SprinklerManager.ValveProperty.Pic, mSelectedValve.pic);

            // A recreated page has no list until a timer is open again.
            if (mAdapter != null) mAdapter.notifyDataSetChanged();

        } else if (requestCode == SprinklerFragment.PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            // The gallery's content URI is resolved to a filesystem path; when that gives null,
            // the valve keeps its old picture.
            String imagePath = FileUtils.getPath(getContext(), data.getData());
            if (imagePath != null) {
                mSelectedValve.pic = "file://" + imagePath;

                mSprinklerManager.updateValves(mSelectedValve.id, mSelectedValve.sprinklerMacAddress, SprinklerManager.ValveProperty.Pic, mSelectedValve.pic);

                if (mAdapter != null) mAdapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        /**
         * Receives the valve whose detail button was tapped.
         */
        void onListFragmentInteraction(ValveContent.ValveItem item);

        /**
         * Called after a valve is renamed so the activity can refresh its other views.
         */
        void onDataSetChanged();

        void onBleDataChanged();
    }

    /**
     * Every 2000 ms the whole list is redrawn on the main thread. bindUntilEvent(PAUSE) ends the
     * timer on pause and onResume starts a new one, so one timer runs per resumed period. Errors
     * and completion are only printed.
     */
    private void monitor() {
        Observable.interval(2000, TimeUnit.MILLISECONDS)
                .compose(bindUntilEvent(FragmentEvent.PAUSE))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Long>() {
                    @Override
                    public void onCompleted() {
                        System.out.println("onCompleted");
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        System.out.println("onError -> " + throwable.getMessage());
                    }

                    @Override
                    public void onNext(Long l) {
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }

                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // The periodic redraw starts on each resume, matching the PAUSE binding in monitor().
        monitor();
    }

    /**
     * Redraws only the row at position 0; the other rows wait for the two-second timer.
     */
    @Override
    protected void updateRssi(int rssi) {
        if (mAdapter != null) {
            mAdapter.notifyItemChanged(0);
        }
    }

    /**
     * Relies on the host being MainActivity; any other activity would fail the cast.
     */
    @Override
    public String getCurrentDevice() {
        return ((MainActivity) getActivity()).getCurrentMacAddress();
    }

    /**
     * Like updateRssi, a new reading only redraws the row at position 0.
     */
    @Override
    protected void updateData(ReadResult result) {
        if (mAdapter != null) {
            mAdapter.notifyItemChanged(0);
        }
    }

    protected void updateSensor() {

    }

    /**
     * Orders valves by ascending id; for example ids 3 and 1 give 2, so the valve with id 1 sorts
     * first.
     */
    public class CustomComparator implements Comparator<ValveContent.ValveItem> {
        @Override
        public int compare(ValveContent.ValveItem o1, ValveContent.ValveItem o2) {
            return o1.id - o2.id;
        }
    }
}
