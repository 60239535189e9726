/*
 * Holds a static list and an id-keyed map of ten placeholder valves, built once in the static
 * initializer. ValveItem carries a valve's name, picture, sprinkler address, watering cycles and a
 * dirty flag that callers set and clear. sortCycle() normalizes the cycle list in place: it keeps
 * one cycle per start minute, sorts by start time, renumbers from 1 and shortens any cycle that
 * runs into the next one, including the last cycle into the next day's first.
 */
package com.valtavia.app.aquastar.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValveContent {
    /**
     * An array of sample (dummy) items.
     */
    public static final List<ValveItem> ITEMS = new ArrayList<>();

    /**
     * A map of sample (dummy) items, by ID.
     */
    public static final Map<Integer, ValveItem> ITEM_MAP = new HashMap<>();

    /**
     * Produces items with ids 1 through 10.
     */
    private static final int COUNT = 10;

    static {
        // Add some sample items.
        for (int i = 1; i <= COUNT; i++) {
            addItem(createDummyItem(i));
        }
    }

    private static void addItem(ValveItem item) {
        ITEMS.add(item);
        // The list and the map share the same objects; a repeated id would replace the map entry
        // while the list keeps both.
        ITEM_MAP.put(item.id, item);
    }

    private static ValveItem createDummyItem(int position) {
        // Arguments are (id, name, pic, mac), so position 3 gives name "3", pic "Item 3" and an
        // empty address.
        return new ValveItem(position, String.valueOf(position), "Item " + position, "");
    }


    /**
     * A dummy item representing a piece of content.
     */
    public static class ValveItem {
        public int id;
        public List<MyCycle> myCycles = new ArrayList<>();
        private String name;
        public String pic;
        public final String sprinklerMacAddress;
        /**
         * Changes only through setDirty() and resetDirty(); nothing in this class sets it
         * automatically.
         */
        private boolean dirty = false;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isCycleDirty() {
            return dirty;
        }

        public void resetDirty() {
            dirty = false;
        }

        public void setDirty() {
            dirty = true;
        }

        public ValveItem(int id, String name, String pic, String sprinklerMacAddress) {
            this.id = id;
            this.name = name;
            this.pic = pic;
            this.sprinklerMacAddress = sprinklerMacAddress;
        }

        @Override
        public String toString() {
            return (id + " " + name);
        }

        public class MyCycleCompare implements Comparator<MyCycle> {
            Calendar mCalendar;

            MyCycleCompare(Calendar c) {
                this.mCalendar = c;
            }

            @Override
            public int compare(MyCycle cycle1, MyCycle cycle2) {
                // Orders cycles by their start time for the shared calendar, earliest first.
                return (int) cycle1.wateringStartTimeInMillis(mCalendar) - (int) cycle2.wateringStartTimeInMillis(mCalendar);
            }
        }


        public void sortCycle() {
            // 相同開始時間的,保留duration較長的
            HashMap<Integer, MyCycle> s = new HashMap<>();
            for (MyCycle cycle : myCycles) {
                // Start time as minutes since midnight, for example 06:30 gives 390.
                int cycleStart = cycle.hour * 60 + cycle.minute;
                if (s.containsKey(cycleStart)) {
                    MyCycle previous = s.get(cycleStart);
                    // Because the check is <=, a later cycle with an equal duration replaces the
                    // earlier one; copies are stored, so the rebuilt list holds new objects.
                    if (previous.duration <= cycle.duration) {
                        MyCycle a = new MyCycle(cycle);
                        s.put(cycleStart, a);
                    }
                } else
                    s.put(cycleStart, new MyCycle(cycle));
            }
            // HashMap iteration order is not defined, so the sort below is what fixes the final
            // order.
            myCycles.clear();
            for (Map.Entry<Integer, MyCycle> entry : s.entrySet()) {
                MyCycle z = entry.getValue();
                myCycles.add(z);
            }
            Calendar calendar = Calendar.getInstance();
            MyCycleCompare comparator = new MyCycleCompare(calendar);
            Collections.sort(myCycles, comparator);
            MyCycle previous = null;
            int i = 1;
            for (MyCycle cycle : myCycles) {
                // Indexes follow the sorted order and start at 1.
                cycle.setIndex(i++);
                if (previous == null) {
                    previous = cycle;
                } else {

                    int preStart = previous.hour * 60 + previous.minute;
                    int preEnd = previous.hour * 60 + previous.minute + +previous.duration;
                    int start = cycle.hour * 60 + cycle.minute;
                    Log.d("lai_cycle", "preStart:" + preStart);
                    Log.d("lai_cycle", "preEnd:" + preEnd);
                    Log.d("lai_cycle", "start:" + start);
                    // Overlap trim, for example a cycle at 360 lasting 30 ends at 390; if the next
                    // one starts at 380, the earlier duration becomes 20.
                    if (preEnd >= start) {
                        previous.duration = start - preStart;
                    }
                    previous = cycle;
                }

            }
            if (myCycles.size() >= 2) {
                Log.d("lai_cycle", "3.check the last cycle");
                int last = myCycles.size() - 1;
                Log.d("lai_cycle", "last:" + last);
                int lastStart = myCycles.get(last).hour * 60 + myCycles.get(last).minute;
                int lastEnd = myCycles.get(last).hour * 60 + myCycles.get(last).minute + myCycles.get(last).duration;
                // The first cycle's start plus 1440 is its next-day start, used to catch a last
                // cycle that runs past midnight.
                int first = myCycles.get(0).hour * 60 + myCycles.get(0).minute + 1440;
                Log.d("lai_cycle", "last Start:" + lastStart);
                Log.d("lai_cycle", "last end:" + lastEnd);
                Log.d("lai_cycle", "firstStart:" + first);
                if (lastEnd >= first) {
                    // For example, a last cycle at 1410 lasting 60 ends at 1470; if the first
                    // starts at 20, giving 1460, the last duration becomes 50.
                    myCycles.get(last).duration = first - lastStart;
                }
                Log.d("lai_lai", "myCycles.get(last).duration :" + myCycles.get(last).duration);
            }
        }

    }
}
