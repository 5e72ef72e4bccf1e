/*
 * Feeds a ViewPager with ITabView pages that are themselves views. Each page object is added to
 * the container and returned as its own key, so isViewFromObject is an identity check and
 * destroyItem removes that same view.
 */
package com.pe.downloader.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.pe.downloader.view.ITabView;

import java.util.List;

public class TabPageAdapter extends PagerAdapter {

    private Context context;
    private List<ITabView> data = null;

    public TabPageAdapter(Context context,
                          List<ITabView> itabViews) {
        this.context = context;
        this.data = itabViews;
    }


    @Override
    public int getCount() {
        if (data != null)
            return data.size();
        return 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        try {
            // An error while adding is only printed, and the page is still returned as the key.
            container.addView(data.get(position));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
