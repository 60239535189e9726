/*
 * Exercises SettingDialog, PwErrorDialog and EditDialog on their own, hosted in a bare
 * FragmentActivity, to pin down when each one's OK button calls its listener. show adds a dialog
 * and runs the main looper, so its view exists before the test clicks. The listeners write every
 * confirm and cancel into calls, and each test compares that list with the exact sequence it
 * expects. JUnit creates a new instance for every test method, so calls and activity start fresh
 * each time.
 */
package com.valtavia.app.aquastar;

import static com.valtavia.app.aquastar.Harness.shown;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.valtavia.app.aquastar.view.EditDialog;
import com.valtavia.app.aquastar.view.PwErrorDialog;
import com.valtavia.app.aquastar.view.SettingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** What each dialog's confirm accepts. */
@RunWith(RobolectricTestRunner.class)
public class DialogRulesTest {
    final List<String> calls = new ArrayList<>();
    /**
     * Built and taken through setup when the field is initialised, so each test has its own
     * running activity to host the dialog.
     */
    final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    View show(DialogFragment dialog) {
        dialog.show(activity.getSupportFragmentManager(), "dialog");
        // show commits its fragment transaction through the main looper; without this idle,
        // getView would still be null.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog.getView();
    }

    SettingDialog.OnItemSelectedListener listener() {
        return new SettingDialog.OnItemSelectedListener() {
            @Override
            public void OnItemSelected(String item) {
            }

            @Override
            public void OnItemSelectionConfirm(String item, DialogFragment dialog, ArrayList<Boolean> selections) {
                // Records the confirmed item and the selections; the single-choice test expects
                // the selections to be null.
                calls.add(item + " " + selections);
            }

            @Override
            public void OnCancel(DialogFragment dialog, int selected) {
                // Records the index that was selected when cancel was pressed.
                calls.add("cancel " + selected);
            }
        };
    }

    @Test
    public void aSingleChoiceNeedsASelection() {
        View view = show(SettingDialog.newInstance(new ArrayList<>(Arrays.asList("a", "b", "c")), listener()));
        view.findViewById(R.id.ok).performClick();
        // OK with nothing selected must not call the listener at all.
        assertTrue(calls.isEmpty());
        ((ListView) view.findViewById(R.id.list_view)).performItemClick(null, 1, 0);
        view.findViewById(R.id.ok).performClick();
        view.findViewById(R.id.cancel).performClick();
        // Item b is confirmed with null selections, and cancel then reports index 1, which is
        // still selected.
        assertEquals(Arrays.asList("b null", "cancel 1"), calls);
    }

    @Test
    public void aMultiChoiceTogglesACopyOfTheFlags() {
        ArrayList<Boolean> flags = new ArrayList<>(Arrays.asList(true, false));
        // setMultiSel returns the dialog, so it can be chained onto newInstance.
        View view = show(SettingDialog.newInstance(new ArrayList<>(Arrays.asList("a", "b")), listener()).setMultiSel(flags));
        ((ListView) view.findViewById(R.id.list_view)).performItemClick(null, 1, 0);
        ((ListView) view.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        view.findViewById(R.id.ok).performClick();
        // Clicking item 1 and then item 0 toggles both flags, so [true, false] becomes [false,
        // true]; the confirmed item comes through as an empty string.
        assertEquals(Arrays.asList(" [false, true]"), calls);
        // The caller's list keeps its values, so the dialog toggles its own copy.
        assertEquals(Arrays.asList(true, false), flags);
    }

    @Test
    public void thePasswordDialogAcceptsOnlyTheRightPassword() {
        PwErrorDialog dialog = PwErrorDialog.newInstance(new PwErrorDialog.OnItemSelectedListener() {
            @Override
            public void OnClickR() {
                calls.add("right");
            }

            @Override
            public void OnClickL() {
                calls.add("left");
            }
        }, "Password", "Ann", "2026/12/17 10:00:00", "1234", -1, -1);
        View view = show(dialog);
        ((EditText) view.findViewById(R.id.password_et)).setText("12345");
        // The field keeps at most four characters, so 12345 is cut to 1234.
        assertEquals("1234", ((EditText) view.findViewById(R.id.password_et)).getText().toString());
        ((EditText) view.findViewById(R.id.password_et)).setText("4321");
        view.findViewById(R.id.ok).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.wrong_password).getVisibility());
        // A wrong password shows the warning and calls neither listener method.
        assertTrue(calls.isEmpty());
        ((EditText) view.findViewById(R.id.password_et)).setText("1234");
        view.findViewById(R.id.ok).performClick();
        // Only the right-hand callback fires when the password matches.
        assertEquals(Arrays.asList("right"), calls);
    }

    @Test
    public void theEditDialogChecksTheCurrentPassword() {
        EditDialog dialog = EditDialog.newInstance("Change password", new ArrayList<>(Arrays.asList("Current", "New")),
                new EditDialog.OnItemSelectedListener() {
                    @Override
                    public void OnConfirm(DialogFragment d, HashMap<String, String> data) {
                        calls.add(data.get("Current") + ">" + data.get("New"));
                    }

                    @Override
                    public void OnCancel() {
                        calls.add("cancel");
                    }
                });
        // Gives the dialog the value that the Current field is checked against.
        dialog.setCurrentPw("1234");
        View view = show(dialog);
        View fields = view.findViewById(R.id.fields);
        // The fields are expected in the order of the label list, so child 0 is Current and child
        // 1 is New.
        EditText current = ((android.view.ViewGroup) fields).getChildAt(0).findViewById(R.id.value);
        EditText next = ((android.view.ViewGroup) fields).getChildAt(1).findViewById(R.id.value);
        current.setText("0000");
        next.setText("5678");
        view.findViewById(R.id.ok).performClick();
        // A wrong current password puts an error on that field, and the final list shows that no
        // confirm was recorded for it.
        assertNotNull(current.getError());
        current.setText("1234");
        view.findViewById(R.id.ok).performClick();
        view.findViewById(R.id.cancel).performClick();
        // Lets the dismissal from cancel finish, so the dialog is no longer found as shown.
        shadowOf(Looper.getMainLooper()).idle();
        // The data map is keyed by the field labels, so "Current" and "New" find the two typed
        // values.
        assertEquals(Arrays.asList("1234>5678", "cancel"), calls);
        assertNull(shown(activity, EditDialog.class));
    }
}
