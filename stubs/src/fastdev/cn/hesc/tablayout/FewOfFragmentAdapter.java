// Replacement, written from the app's callers, of the maker's tab pager adapter: a
// FragmentPagerAdapter over a fixed list of fragments, with one tab model per page and a custom
// tab view that the subclass builds.
package fastdev.cn.hesc.tablayout;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public abstract class FewOfFragmentAdapter<T> extends FragmentPagerAdapter {
    protected List<Fragment> fragments;
    protected List<T> tabContents;

    public FewOfFragmentAdapter(FragmentManager fm, List<Fragment> fragments, List<T> tabContents) {
        super(fm);
        this.fragments = fragments;
        this.tabContents = tabContents;
    }

    public abstract View getTabView(int position);

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
