// Replacement, written from the app's callers, of the maker's tabs-plus-pager layout: a
// RelativeLayout holding a TabLayout and a ViewPager that does not swipe, the tabs above or
// below the pager, each tab showing the custom view its FewOfFragmentAdapter builds.
package fastdev.cn.hesc.tablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class TablayoutWithNoScrollViewPager extends RelativeLayout {
    private TabLayout tabLayout;
    private NoScrollViewPager viewPager;

    public TablayoutWithNoScrollViewPager(Context context) {
        this(context, null);
    }

    public TablayoutWithNoScrollViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TablayoutWithNoScrollViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        tabLayout = new TabLayout(context);
        tabLayout.setId(generateViewId());
        viewPager = new NoScrollViewPager(context);
        // FragmentPagerAdapter needs the pager to have an id to hold its fragments.
        viewPager.setId(generateViewId());
        addView(tabLayout);
        addView(viewPager);
        setTop(true);
    }

    public void setTop(boolean top) {
        LayoutParams tabParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tabParams.addRule(top ? ALIGN_PARENT_TOP : ALIGN_PARENT_BOTTOM);
        LayoutParams pagerParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        pagerParams.addRule(top ? BELOW : ABOVE, tabLayout.getId());
        tabLayout.setLayoutParams(tabParams);
        viewPager.setLayoutParams(pagerParams);
    }

    public void resetTab(PagerAdapter adapter) {
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setCustomView(((FewOfFragmentAdapter) adapter).getTabView(i));
        }
    }

    public TabLayout getTableLayout() {
        return tabLayout;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    /** A ViewPager that pages only when told to (by its tabs), never by a swipe. */
    public static class NoScrollViewPager extends ViewPager {

        public NoScrollViewPager(Context context) {
            super(context);
        }

        public NoScrollViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return false;
        }

        @Override
        public void setCurrentItem(int item) {
            super.setCurrentItem(item, false);
        }
    }
}
