/*
 * Binds a list of Popitembean to rows that show each name and a flag image on the chosen row, and
 * reports taps by adapter position to OnItemClickListener. The adapter only reads the beans, so a
 * change of choice shows only after the beans are updated and the adapter is notified.
 */
package com.lorvavex.app.bsai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavex.app.bsai.R;
import com.lorvavex.app.bsai.bean.Popitembean;

import java.util.List;

/**
 * Rows of the popup list: the name, and a mark on the chosen row.
 */
public class PopListAdapter extends RecyclerView.Adapter<PopListAdapter.ViewHolder> {

    private Context mContext;
    private List<Popitembean> popitembeans;
    private OnItemClickListener onItemClickListener;

    public PopListAdapter(Context context, List<Popitembean> popitembeans) {
        this.mContext = context;
        this.popitembeans = popitembeans;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.poplistitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        Popitembean item = popitembeans.get(position);
        holder.name.setText(item.getName());
        // INVISIBLE rather than GONE keeps the flag's space in the row, whether or not the row is
        // chosen.
        holder.chooseflag.setVisibility(item.isChooseFlag() ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so a row that moved since binding reports
                // its current index. A click is dropped when there is no listener or no position.
                int p = holder.getAdapterPosition();
                if (onItemClickListener != null && p != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClickListener(v, p);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return popitembeans.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        ImageView chooseflag;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            chooseflag = itemView.findViewById(R.id.chooseflag);
        }
    }

    /**
     * Receives the row's adapter position, which equals its index in popitembeans.
     */
    public interface OnItemClickListener {
        void onItemClickListener(View v, int position);
    }
}
