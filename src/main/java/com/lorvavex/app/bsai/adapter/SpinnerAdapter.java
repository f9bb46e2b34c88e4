/*
 * Supplies rows for a Spinner from a generic list and reuses convertView when one is given. Each
 * row is labelled with getName() for a RootDirBean or a SubDirBean and with String.valueOf
 * otherwise, so a null item shows "null". BaseAdapter's default dropdown view delegates to
 * getView, so the dropdown shows the same rows.
 */
package com.lorvavex.app.bsai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvavex.app.bsai.R;
import com.lorvavex.app.bsai.bean.RootDirBean;
import com.lorvavex.app.bsai.bean.SubDirBean;

import java.util.List;

/**
 * Spinner rows showing the name of a team or a sub-directory (other items: toString()).
 */
public class SpinnerAdapter<T> extends BaseAdapter {

    private Context mContext;
    private List<T> data;

    public SpinnerAdapter(Context context, List<T> data) {
        this.mContext = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getItem and getView are not asked for rows of it.
        return data == null ? 0 : data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are plain positions and change when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.spinner_item, parent, false);
        }
        TextView title = convertView.findViewById(R.id.item_title);
        T item = data.get(position);
        String name;
        if (item instanceof RootDirBean) {
            name = ((RootDirBean) item).getName();
        } else if (item instanceof SubDirBean) {
            name = ((SubDirBean) item).getName();
        } else {
            name = String.valueOf(item);
        }
        title.setText(name);
        return convertView;
    }
}
