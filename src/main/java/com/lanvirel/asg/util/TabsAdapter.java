/*
 * Keeps action-bar tabs and ViewPager pages in step. Each added tab carries a TabInfo as its tag
 * and a matching entry in the page list, so tab index and page index coincide. Selecting a tab
 * moves the pager and then notifies the activity if it implements OnTabChangedListener. Swiping to
 * a page selects the matching tab through the action bar. Pages are created on demand from the
 * stored class name and arguments.
 */
package com.lanvirel.asg.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;

/**
 * Joins the action bar's tabs to a ViewPager. FragmentPagerAdapter tags each page
 * "android:switcher:<pager id>:<index>". The activity hears of each tab change.
 */
public class TabsAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {

    public interface OnTabChangedListener {
        void onTabChanged();
    }

    private final SherlockFragmentActivity mActivity;
    private final ActionBar mActionBar;
    private final ViewPager mViewPager;
    /**
     * Page list in tab order. Index i is both the pager position and the tab index, because addTab
     * appends to both.
     */
    private final ArrayList<TabInfo> mTabs = new ArrayList<>();

    private static final class TabInfo {
        private final Class<?> mClass;
        private final Bundle mArgs;

        TabInfo(Class<?> clss, Bundle args) {
            mClass = clss;
            mArgs = args;
        }
    }

    public TabsAdapter(SherlockFragmentActivity activity, ViewPager pager) {
        super(activity.getSupportFragmentManager());
        mActivity = activity;
        mActionBar = activity.getSupportActionBar();
        mViewPager = pager;
        mViewPager.setAdapter(this);
        // The adapter attaches itself to the pager, so callers only construct it and then call
        // addTab.
        mViewPager.setOnPageChangeListener(this);
    }

    public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args) {
        TabInfo info = new TabInfo(clss, args);
        // onTabSelected matches this tag by identity to find the page index.
        tab.setTag(info);
        tab.setTabListener(this);
        mTabs.add(info);
        mActionBar.addTab(tab);
        // Tells the pager the count grew so that the new page can be created.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mTabs.size();
    }

    @Override
    public Fragment getItem(int position) {
        TabInfo info = mTabs.get(position);
        // Builds a fresh fragment from the class name and the stored Bundle. FragmentPagerAdapter
        // calls this only when its fragment manager holds no fragment under that position's tag.
        return Fragment.instantiate(mActivity, info.mClass.getName(), info.mArgs);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mActionBar.setSelectedNavigationItem(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        Object tag = tab.getTag();
        for (int i = 0; i < mTabs.size(); i++) {
            // Identity match: each addTab made its own TabInfo, so at most one index matches.
            if (mTabs.get(i) == tag) {
                mViewPager.setCurrentItem(i);
            }
        }
        // Fires on every selection, including one caused by a page swipe, so the activity can
        // react to each tab change.
        if (mActivity instanceof OnTabChangedListener) {
            ((OnTabChangedListener) mActivity).onTabChanged();
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
