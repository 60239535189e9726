/*
 * Backs a ViewPager with a list of prebuilt views, shown in list order. instantiateItem attaches
 * the view at a position and destroyItem detaches it. getItemPosition reports views no longer in
 * the list as POSITION_NONE, so the pager drops them.
 */
package com.valtavia.app.aquastar;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class MyPagerAdapter extends PagerAdapter {

    private ArrayList<View> views = new ArrayList<View>();

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page key is the view itself, as returned by instantiateItem.
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        final int index = views.indexOf(object);
        if (index == -1)
            return POSITION_NONE;
        else
            return index;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = views.get(position);
        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(views.get(position));
    }

    public int addView(View v) {
        return addView(v, views.size());
    }

    /**
     * Inserting shifts later views up by one; no change notification is sent here.
     */
    public int addView(View v, int position) {
        views.add(position, v);
        return position;
    }

    /**
     * Removes the view at the position indexOf finds for v.
     */
    public int removeView(ViewPager pager, View v) {
        return removeView(pager, views.indexOf(v));
    }

    public int removeView(ViewPager pager, int position) {
        // ViewPager has no remove method; detaching and re-attaching the
        // adapter makes it rebuild its pages from the updated list.
        pager.setAdapter(null);
        views.remove(position);
        pager.setAdapter(this);
        return position;
    }

    public View getView(int position) {
        return views.get(position);
    }

    @Override
    public int getCount() {
        return views.size();
    }
}
