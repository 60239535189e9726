/*
 * Stand-in for RxPermissions (com.tbruyelle.rxpermissions2, not served): asks the system for the
 * permissions that are not granted yet, through a headless child fragment, and answers true only
 * when every permission asked for is granted.
 */
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class RxPermissions {
    private static final String TAG = "RxPermissions";
    private static final int REQUEST_CODE = 42;
    private final Fragment fragment;

    public RxPermissions(@NonNull Fragment fragment) {
        this.fragment = fragment;
    }

    public Observable<Boolean> request(final String... permissions) {
        return Observable.defer(() -> {
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(fragment.requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (missing.isEmpty()) {
                return Observable.just(true);
            }
            FragmentManager fm = fragment.getChildFragmentManager();
            PermissionsFragment asker = (PermissionsFragment) fm.findFragmentByTag(TAG);
            if (asker == null) {
                asker = new PermissionsFragment();
                fm.beginTransaction().add(asker, TAG).commitNow();
            }
            return asker.ask(missing.toArray(new String[0]));
        });
    }

    public static class PermissionsFragment extends Fragment {
        /**
         * One subject serves every request here, so requests that overlap each take whichever
         * answer arrives first, whereas RxPermissions itself keeps a separate subject for each
         * permission.
         */
        private final PublishSubject<Boolean> results = PublishSubject.create();

        Observable<Boolean> ask(String[] permissions) {
            Observable<Boolean> answer = results.take(1);
            requestPermissions(permissions, REQUEST_CODE);
            return answer;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            results.onNext(granted);
        }
    }
}
