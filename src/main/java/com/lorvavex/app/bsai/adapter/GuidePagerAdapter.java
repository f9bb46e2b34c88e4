/*
 * Supplies a ViewPager with one zoomable page per PhotoBean. Each page is inflated from
 * viewpage_item, given its position as view id, added to the container and returned as its own key
 * object. Glide loads imageSrc fit-centred into the PhotoView, with a default picture on failure,
 * and destroyItem removes exactly the view that instantiateItem returned.
 */
package com.lorvavex.app.bsai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.lorvavex.app.bsai.R;
import com.lorvavex.app.bsai.bean.PhotoBean;

import java.util.ArrayList;

import fastdev.cn.hesc.photoview.PhotoView;

/**
 * Preview pages. The page of position p has the view id p and is a FrameLayout whose child 0 is
 * the PhotoView (MultiplePreviewActivity finds it that way to load the original).
 */
public class GuidePagerAdapter extends PagerAdapter {

    private Context mContext;
    private ArrayList<PhotoBean> photoBeans;

    public GuidePagerAdapter(Context context, ArrayList<PhotoBean> photoBeans) {
        this.mContext = context;
        this.photoBeans = photoBeans;
    }

    @Override
    public int getCount() {
        return photoBeans.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself as the key, so an identity comparison
        // matches a page to its key.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        FrameLayout page = (FrameLayout) LayoutInflater.from(mContext).inflate(R.layout.viewpage_item, container, false);
        // The root of the layout must be a FrameLayout whose first child is a PhotoView, or the
        // casts here fail.
        page.setId(position);
        PhotoView photoView = (PhotoView) page.getChildAt(0);
        Glide.with(mContext).load(photoBeans.get(position).getImageSrc()).fitCenter().error(R.drawable.ic_defaultpic).into(photoView);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
