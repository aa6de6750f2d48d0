/*
 * Shows a fixed set of views in a ViewPager, one page per view, in list order. instantiateItem
 * adds the view for a position to the container and returns that same view as the page key, and
 * destroyItem removes it again. The adapter never creates views, so each page keeps its state
 * while it is off screen.
 */
package com.md.mdmusic.appfree;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.Vector;

/**
 * Pager over ready-made views: the main screen's cover page and song list.
 */
public class CustomPagerAdapter extends PagerAdapter {

    private Vector<View> pages;

    public CustomPagerAdapter(Context context, Vector<View> pages) {
        this.pages = pages;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = pages.get(position);
        container.addView(page);
        return page;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key from instantiateItem is the view itself, so equality finds the page.
        return view.equals(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
