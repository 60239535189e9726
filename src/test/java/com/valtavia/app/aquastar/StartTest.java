package com.valtavia.app.aquastar;

import static com.valtavia.app.aquastar.Harness.*;
import static org.junit.Assert.*;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.valtavia.app.aquastar.data.SprinklerContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void listShowsTimersAndInitialisesTheNewOne() throws Exception {
        MainActivity activity = start("Ann", NEW_TIMER, LOCKED_TIMER).get();
        RecyclerView list = activity.findViewById(R.id.list);
        waitFor("both rows", () -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        waitFor("the new timer read", () -> manager().isSprinklerInDb("C0:FF:EE:00:00:01")
                && manager().getSprinklerByMacAddress("C0:FF:EE:00:00:01").getGw(0) != null && shown(activity, com.valtavia.app.aquastar.view.ProgressDialog.class) == null);
        assertNotEquals(0, timer("C0:FF:EE:00:00:01").clock());
        System.out.println(texts(activity.getWindow().getDecorView()));
    }
}
