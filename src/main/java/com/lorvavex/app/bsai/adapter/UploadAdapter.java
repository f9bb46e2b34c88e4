/*
 * Shows each File in the given list as a centre-cropped Glide thumbnail, with the default picture
 * when loading fails. Cells are made square from the parent's measured width divided by the grid's
 * span count. The list is read by position, and the grid is redrawn only when the adapter is
 * notified.
 */
package com.lorvavex.app.bsai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.lorvavex.app.bsai.R;

import java.io.File;
import java.util.List;

/**
 * Square thumbnails of the files waiting for upload.
 */
public class UploadAdapter extends RecyclerView.Adapter<UploadAdapter.ViewHolder> {

    private Context mContext;
    private List<File> files;

    public UploadAdapter(Context context, List<File> files) {
        this.mContext = context;
        this.files = files;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_grid_upload, parent, false);
        // The parent here is the RecyclerView itself, so the cast holds. The square height is
        // applied only when the width is known and the manager is a GridLayoutManager; otherwise
        // the layout's own height stays. Example: 720 pixels over 3 spans gives 240-pixel cells.
        int width = parent.getMeasuredWidth();
        RecyclerView.LayoutManager manager = ((RecyclerView) parent).getLayoutManager();
        if (width > 0 && manager instanceof GridLayoutManager) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.height = width / ((GridLayoutManager) manager).getSpanCount();
            view.setLayoutParams(lp);
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Glide.with(mContext).load(files.get(position)).centerCrop().error(R.drawable.ic_defaultpic).into(holder.imageview);
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageview;

        ViewHolder(View itemView) {
            super(itemView);
            imageview = itemView.findViewById(R.id.imageview);
        }
    }
}
