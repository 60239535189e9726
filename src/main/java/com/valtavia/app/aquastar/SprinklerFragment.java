/*
 * Shows the stored sprinklers in a RecyclerView and passes item clicks to the hosting activity
 * through OnListFragmentInteractionListener. The edit flow chains dialogs: a settings menu leads
 * to rename, password, photo, about or delete, and each choice writes through the SprinklerManager
 * and then refreshes the adapter. Photo changes leave the app for the camera or a picker, so the
 * target MAC address and the photo path are kept in fields and in saved state, then read back in
 * onActivityResult by request code. While resumed, a timer polls the manager to show or hide a
 * progress view, and BleScanMgr scan callbacks refresh the list.
 */
package com.valtavia.app.aquastar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.valtavia.app.aquastar.data.Constants;
import com.valtavia.app.aquastar.data.ReadResult;
import com.valtavia.app.aquastar.data.SprinklerContent;
import com.valtavia.app.aquastar.data.SprinklerManager;
import com.valtavia.app.aquastar.db.AquaStarDBHelper;
import com.valtavia.app.aquastar.utils.FileUtils;
import com.valtavia.app.aquastar.view.EditDialog;
import com.valtavia.app.aquastar.view.ProgressDialog;
import com.valtavia.app.aquastar.view.SettingDialog;
import com.trello.rxlifecycle.android.FragmentEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class SprinklerFragment extends MyBaseFragment implements SprinklerRecyclerViewAdapter.SprinklerInteractionListener, BleScanMgr.IScanResult
{
    private static final String TAG = SprinklerFragment.class.getSimpleName();
    private static final Boolean DEBUG = true;

    /**
     * Bundle key for the column count that newInstance writes and onCreate reads; mColumnCount
     * stays 1 when no arguments were set.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;
    private SprinklerRecyclerViewAdapter mAdapter;
    private AquaStarDBHelper mDbHelper;
    private SprinklerManager mSprinklerManager;
    /**
     * Handle of the polling subscription started by monitor; it is unsubscribed before a new one
     * is created, so only one timer runs at a time.
     */
    private Subscription listRefresh;
    /**
     * MAC address of the sprinkler whose photo is being changed. It is set just before the camera
     * or picker is launched and read in onActivityResult, and it is saved in instance state so it
     * survives a recreation while the other app is in front.
     */
    String mSelectSprinkler;

    private View progress;
    private RecyclerView recyclerView;

    /**
     * Request codes that onActivityResult uses to tell the camera, picker and Bluetooth-enable
     * results apart.
     */
    static final int REQUEST_TAKE_PHOTO = 1;
    static final int PICK_IMAGE = 2;
    final static int REQUEST_ENABLE_BT = 3;
    /**
     * FileProvider URI handed to the camera as EXTRA_OUTPUT; the result handler builds its stored
     * value from FileUtils' current photo path instead.
     */
    Uri photoURI;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SprinklerFragment()
    {
    }

    /**
     * Arguments go in a Bundle rather than a constructor so the framework can restore them when it
     * recreates the fragment through the empty constructor.
     */
    @SuppressWarnings("unused")
    public static SprinklerFragment newInstance(int columnCount)
    {
        SprinklerFragment fragment = new SprinklerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
        {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
        // Every read and update of sprinkler data in this fragment goes through this manager
        // instance.
        mSprinklerManager = SprinklerManager.Companion.getInstance(getContext());
        mDbHelper = new AquaStarDBHelper(getContext());
        // The camera or album may return to a recreated fragment.
        if (savedInstanceState != null)
        {
            mSelectSprinkler = savedInstanceState.getString("select_sprinkler");
            // Puts the camera file path back into FileUtils so the REQUEST_TAKE_PHOTO branch reads
            // the file created before the fragment was recreated.
            FileUtils.setCurrentPhotoPath(savedInstanceState.getString("photo_path"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate, or the pending photo target is lost
        // after recreation.
        outState.putString("select_sprinkler", mSelectSprinkler);
        outState.putString("photo_path", FileUtils.getCurrentPhotoPath());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_sprinkler_list, container, false);
        Context context = view.getContext();
        recyclerView = (RecyclerView) view.findViewById(R.id.list);

        if (mColumnCount <= 1)
        {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        }
        else
        {
            recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }

        mAdapter = new SprinklerRecyclerViewAdapter(this, context);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(new MyLayoutManager(getContext()));
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        // Change animations are turned off because the polling timer calls notifyDataSetChanged on
        // every tick, which would otherwise cross-fade every row again and again.
        if (animator instanceof SimpleItemAnimator)
        {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        progress = view.findViewById(R.id.progress);
        ProgressBar marker_progress = (ProgressBar) view.findViewById(R.id.marker_progress);
        // SRC_IN tints only the spinner's visible pixels with the green color and leaves its
        // transparent areas alone.
        marker_progress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_IN);
        return view;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host must implement the listener, otherwise attaching fails at once; so mListener is
        // non-null from onAttach until onDetach clears it.
        if (context instanceof OnListFragmentInteractionListener)
        {
            mListener = (OnListFragmentInteractionListener) context;
        }
        else
        {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onEditClick(String macAddress)
    {
        if (DEBUG) Log.d(TAG, "onEditClick: " + macAddress);
        // The activity decides whether editing may go ahead and runs the callback, which opens the
        // edit menu for the same address, only when it allows it.
        mListener.onEditClick(macAddress, () -> showSprinklerEditDialog(macAddress));
    }

    @Override
    public void onDetailClick(String macAddress)
    {
        mListener.onSprinklerItemClicked(macAddress);
    }

    private void showSprinklerEditDialog(final String sprinkler_mac_address)
    {
        if (DEBUG) Log.d(TAG, "showSprinklerEditDialog: " + sprinkler_mac_address);

        // data.name is dereferenced directly, so the address must belong to a sprinkler the
        // manager holds.
        SprinklerContent.Sprinkler data = mSprinklerManager.getSprinklerByMacAddress(sprinkler_mac_address);
        String title = data.name;
        // The confirm handler matches the chosen item by comparing its text with these same string
        // resources, so labels and comparisons must use identical resources.
        ArrayList<String> items = new ArrayList<>();
        items.add(getString(R.string.change_photo));
        items.add(getString(R.string.change_name));
        items.add(getString(R.string.change_password));
        items.add(getString(R.string.about));
        items.add(getString(R.string.delete_device));

        SettingDialog.newInstance(items, new SettingDialog.OnItemSelectedListener()
        {
            @Override
            public void OnItemSelected(String item)
            {

            }

            @Override
            public void OnItemSelectionConfirm(String item, DialogFragment dialog, ArrayList<Boolean> selectedItems)
            {
                // An empty selection returns before dismiss, so the menu stays open.
                if (item == null || item.isEmpty())
                {
                    return;
                }

                if (item.equals(getString(R.string.change_name)))
                {
                    showUserNameDialog(sprinkler_mac_address);
                }
                else if (item.equals(getString(R.string.change_password)))
                {
                    showPwdDialog(sprinkler_mac_address);
                }
                else if (item.equals(getString(R.string.change_photo)))
                {
                    // The photo source menu opens only after the permission callback reports ok;
                    // on fail the user sees a toast and no menu.
                    checkStoragePermission(new RxBleBaseAppCompatActivity.PermissionCallback()
                    {
                        @Override
                        public void ok()
                        {
                            showChangePhotoDialog(sprinkler_mac_address);
                        }

                        @Override
                        public void fail()
                        {
                            Toast.makeText(getActivity(), R.string.permission_not_granted, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                else if (item.equals(getString(R.string.about)))
                {
                    mListener.onShowAbout(sprinkler_mac_address);
                }
                else if (item.equals(getString(R.string.delete_device)))
                {
                    mListener.onClickDelete(sprinkler_mac_address);

                }

                // Reached for every non-empty item, including one that matches no branch, so the
                // menu closes after any real choice.
                dialog.dismiss();
            }

            @Override
            public void OnCancel(DialogFragment dialog, int which)
            {

            }
        }).setTitle(String.format(getString(R.string.profile_edit), title)).show(getFragmentManager(), "SettingDialog");


    }

    private void showUserNameDialog(final String macAddress)
    {
        ArrayList<String> items = new ArrayList<>();

        items.add(getString(R.string.name));
        EditDialog.newInstance(getString(R.string.change_name), items, new EditDialog.OnItemSelectedListener()
        {
            @Override
            public void OnConfirm(DialogFragment dialog, HashMap<String, String> data)
            {
                // Field values are keyed by their label text; an empty name closes the dialog
                // without changing anything.
                String name = data.get(getString(R.string.name));
                if (TextUtils.isEmpty(name))
                {
                    dialog.dismiss();
                    return;
                }
                // The stored name is updated first, then both this list and the activity are told
                // to redraw.
                mSprinklerManager.updateSprinkler(macAddress, SprinklerManager.SprinklerProperty.Name, name);
                mAdapter.notifyDataSetChanged();
                mListener.onDataSetChanged();
                dialog.dismiss();
            }

            @Override
            public void OnCancel()
            {

            }
        }).show(getFragmentManager(), "SettingDialog");
    }

    private void showPwdDialog(final String macAddress)
    {
        ArrayList<String> items = new ArrayList<>();

        items.add(getString(R.string.current_password));
        items.add(getString(R.string.new_password));
        EditDialog ed = EditDialog.newInstance(getString(R.string.change_password), items, new EditDialog.OnItemSelectedListener()
        {
            @Override
            public void OnConfirm(DialogFragment dialog, HashMap<String, String> data)
            {
                String pwd2 = data.get(getString(R.string.new_password));
                // Only a new password of exactly four characters is accepted: "1234" is stored and
                // the dialog closes, while "123" or an empty field leaves the dialog open and
                // unchanged.
                if (!TextUtils.isEmpty(pwd2) && pwd2.length() == 4)
                {
                    // The manager is updated before the activity's write call with the PW property
                    // on the next line; that line casts the host to MainActivity.
                    mSprinklerManager.updateSprinkler(macAddress, SprinklerManager.SprinklerProperty.Pw, pwd2);
                    ((MainActivity) getActivity()).write(Constants.BleUUID.Property.PW);
                    dialog.dismiss();
                }
            }

            @Override
            public void OnCancel()
            {
            }
        });
        // Fills the dialog with the sprinkler's current password as a string; the dialog must be
        // configured before show.
        ed.setCurrentPw(mSprinklerManager.getSprinklerByMacAddress(macAddress).getPwInString());
        ed.show(getFragmentManager(), "SettingDialog");
    }


    private void showChangePhotoDialog(final String mac_address)
    {
        ArrayList<String> items = new ArrayList<>();
        items.add(getString(R.string.camera));
        items.add(getString(R.string.albums));
        items.add(getString(R.string.pre_set_photo));
        SettingDialog.newInstance(items, new SettingDialog.OnItemSelectedListener()
        {
            @Override
            public void OnItemSelected(String item)
            {

            }

            @Override
            public void OnItemSelectionConfirm(String item, DialogFragment dialog, ArrayList<Boolean> selectedItems)
            {
                if (item == null || item.isEmpty())
                {
                    return;
                }

                // Camera and album leave the app and finish in onActivityResult; any other choice,
                // the preset option, stores an empty picture value at once and redraws.
                if (item.equals(getString(R.string.camera)))
                {
                    dispatchTakePictureIntent(mac_address);
                }
                else if (item.equals(getString(R.string.albums)))
                {
                    dispatchSelectPhotoIntent(mac_address);
                }
                else
                {
                    mSprinklerManager.updateSprinkler(mac_address, SprinklerManager.SprinklerProperty.Pic, "");
                    mAdapter.notifyDataSetChanged();
                }

                dialog.dismiss();
            }

            @Override
            public void OnCancel(DialogFragment dialog, int which)
            {

            }
        }).setTitle(getString(R.string.change_photo)).show(getFragmentManager(), "SettingDialog");
    }

    private void dispatchTakePictureIntent(String mac_address)
    {
        mSelectSprinkler = mac_address;
        // When no installed app can handle the capture intent, the method returns quietly and the
        // menu has already closed.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null)
        {
            // Create the File where the photo should go
            File photoFile = null;
            try
            {
                // On IOException the error is only logged and photoFile stays null, so the camera
                // is not started.
                photoFile = FileUtils.createImageFile(getContext());
            }
            catch (IOException ex)
            {
                Log.e(TAG, "e:" + ex.getMessage());
            }
            // Continue only if the File was successfully created
            Log.d(TAG, "file path:" + FileUtils.getCurrentPhotoPath());
            if (photoFile != null)
            {
                // The camera runs in another app, so it gets a content URI from FileProvider; the
                // authority string from FileUtils must match the provider declared in the
                // manifest.
                photoURI = FileProvider.getUriForFile(getContext(), FileUtils.getAuthStr(getContext()), photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        photoURI);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    private void dispatchSelectPhotoIntent(String mac_address)
    {
        mSelectSprinkler = mac_address;

        // GET_CONTENT limited to image types, and CATEGORY_OPENABLE asks only for items that can
        // be opened as a stream, which FileUtils.getPath then resolves.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, PICK_IMAGE);
    }

    @Override
    public void onDestroy()
    {
        mDbHelper.close();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK)
        {
            // The picture value is stored first, and only then is the sprinkler serialized into
            // Data, so the JSON already includes the new picture.
            String file_path = "file://" + FileUtils.getCurrentPhotoPath();
            mSprinklerManager.updateSprinkler(mSelectSprinkler, SprinklerManager.SprinklerProperty.Pic, file_path);
            mSprinklerManager.updateSprinkler(mSelectSprinkler, SprinklerManager.SprinklerProperty.Data, mSprinklerManager.getSprinklerByMacAddress(mSelectSprinkler).toJson());

            mAdapter.notifyDataSetChanged();
        }
        else if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK)
        {
            // The picker returns a content URI; when FileUtils cannot turn it into a path, the
            // sprinkler is left unchanged.
            String path = FileUtils.getPath(getContext(), data.getData());
            if (path != null)
            {
                mSprinklerManager.updateSprinkler(mSelectSprinkler, SprinklerManager.SprinklerProperty.Pic, "file://" + path);
                mSprinklerManager.updateSprinkler(mSelectSprinkler, SprinklerManager.SprinklerProperty.Data, mSprinklerManager.getSprinklerByMacAddress(mSelectSprinkler).toJson());

                mAdapter.notifyDataSetChanged();
            }
        }
        else if (requestCode == REQUEST_ENABLE_BT)
        {
            // Scanning restarts whatever result code the Bluetooth request returned.
            BleScanMgr.getInstance(getContext()).startScan(this, this);
        }
    }

    private void galleryAddPic(String path)
    {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(path);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.getActivity().sendBroadcast(mediaScanIntent);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        /* check Sprinkler connected status */
        monitor();
    }

    @Override
    public String getConnectedDevice()
    {
        // The host must be MainActivity; the adapter uses this address to tell which row is
        // connected.
        return ((MainActivity) getActivity()).getCurrentMacAddress();
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void monitor()
    {
        if (listRefresh != null)
        {
            listRefresh.unsubscribe();
        }

        // Emits every Constants.BEACON_LIST_REFRESH milliseconds and is bound to the PAUSE event,
        // so it stops in onPause and onResume starts a new one; errors and completion are ignored.
        listRefresh = Observable.interval(Constants.BEACON_LIST_REFRESH, TimeUnit.MILLISECONDS)
                .compose(this.<Long>bindUntilEvent(FragmentEvent.PAUSE))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Long>()
                {
                    @Override
                    public void onCompleted()
                    {

                    }

                    @Override
                    public void onError(Throwable e)
                    {

                    }

                    @Override
                    public void onNext(Long value)
                    {
                        // Ticks that arrive before onCreateView has built the adapter are skipped.
                        if (mAdapter == null) return;
                        boolean is_pairing = false;
                        // A sprinkler counts as found when its scan result is valid, or when it
                        // has an invalid scan result but is the currently connected device; the
                        // first match stops the loop.
                        for (SprinklerContent.Sprinkler data : mSprinklerManager.getList())
                        {
                            if (data.getScanResult() != null && data.getScanResult().isVaild())
                            {
                                is_pairing = true;
                                break;
                            }
                            else if (data.getScanResult() != null && data.getScanResult().isVaild() == false)
                            {
                                /* the connected device also counts as found */
                                if (data.macAddress.equals(getConnectedDevice()))
                                {
                                    is_pairing = true;
                                    break;
                                }
                            }
                        }

                        // Found: hide the progress view. Not found while a ProgressDialog is
                        // visible: hide it, so it does not show under the dialog. Not found with
                        // no dialog, or a dialog that exists but is not visible: show it.
                        if (is_pairing == true)
                        {
                            progress.setVisibility(View.GONE);
                        }
                        else if (is_pairing == false && ProgressDialog.getCurInstance() != null)
                        {
                            if (ProgressDialog.getCurInstance().isVisible() == false)
                            {
                                progress.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                progress.setVisibility(View.GONE);
                            }
                        }
                        else if (is_pairing == false && ProgressDialog.getCurInstance() == null)
                        {
                            progress.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            progress.setVisibility(View.GONE);
                        }


                        // Redraws all rows on every tick so connection and scan state in the rows
                        // stay current even when visibility does not change.
                        mAdapter.notifyDataSetChanged();
                    }
                });
    }

    @Override
    public void OnNewDevice()
    {
        // A newly scanned device can add a row, so both this list and the activity are refreshed.
        mAdapter.notifyDataSetChanged();
        mListener.onDataSetChanged();

    }

    @Override
    public void OnScanStop()
    {
    }

    @Override
    public void update()
    {
        // Override do nothing
    }

    @Override
    protected void updateData(ReadResult readResult)
    {
        // Override do nothing
    }

    @Override
    protected void updateRssi(int rssi)
    {
        // Override do nothing
    }

    @Override
    public void OldDevice(int position)
    {
        // A device already in the list only refreshes its own row, at the position the scanner
        // reports.
        mAdapter.notifyItemChanged(position);
    }

    @Override
    public void onCheckingLocationServiceDone()
    {
        if (DEBUG) Log.d(TAG, "onCheckingLocationServiceDone");
        // Once the location service check completes, scanning starts with this fragment passed as
        // both arguments.
        BleScanMgr.getInstance(getContext()).startScan(this, this);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener
    {
        /**
         * The activity runs the callback when it allows editing of this sprinkler, and skips it
         * otherwise.
         */
        void onEditClick(String sprinkler_mac_address, MainActivity.MyCallback callback);

        void onSprinklerItemClicked(String mSprinklerData);

        /**
         * Lets this fragment ask the activity to refresh a single row by its adapter position.
         */
        void notifyItemChanged(int position);

        void onClickDelete(String mac_address);

        void onShowAbout(String mac_address);

        /**
         * Called after a name change or a new device so the activity can refresh views outside
         * this list.
         */
        void onDataSetChanged();
    }
}
