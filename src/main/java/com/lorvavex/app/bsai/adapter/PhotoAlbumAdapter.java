/*
 * Renders a grid in which full-width date rows sit between square photo cells. titles maps adapter
 * positions to day strings, and every other position maps to a data index by subtracting the
 * titles before it. The constructor installs a span lookup on the RecyclerView's
 * GridLayoutManager, so that manager must be set first. In normal mode a tap reports the photo to
 * OnItemClickListener; in choose mode it toggles the photo's check flag and passes the whole list
 * to WatchChooseListener. Callers change the list and the titles (clearTile, addTitle) themselves
 * and then notify the adapter.
 */
package com.lorvavex.app.bsai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.lorvavex.app.bsai.R;
import com.lorvavex.app.bsai.bean.PhotoBean;

import java.util.List;
import java.util.TreeMap;

/**
 * Photo grid with date-title rows. Titles sit at adapter positions (see addTitle); the listeners
 * get the index into the data list, titles not counted.
 */
public class PhotoAlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These are the view types from getItemViewType; any position that is a key of titles is a
     * title.
     */
    private static final int TYPE_TITLE = 0;
    private static final int TYPE_PHOTO = 1;

    private Context mContext;
    private List<PhotoBean> dataList;
    //adapter position -> day
    private final TreeMap<Integer, String> titles = new TreeMap<>();
    /**
     * Selects tap-to-open or tap-to-check behaviour, and whether check marks are drawn.
     */
    private boolean normalMode = true;
    private int spanCount;
    private OnItemClickListener onItemClickListener;
    private WatchChooseListener watchChooseListener;

    public PhotoAlbumAdapter(Context context, List<PhotoBean> data, RecyclerView recyclerView) {
        this.mContext = context;
        this.dataList = data;
        final GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
        // The span count is read once here and used by onCreateViewHolder to make the cells
        // square.
        spanCount = manager.getSpanCount();
        GridLayoutManager.SpanSizeLookup lookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A title takes every column of its row, so each day starts on a new row; a photo
                // takes one column.
                return isTitle(position) ? manager.getSpanCount() : 1;
            }
        };
        // Span indexes computed from this lookup are cached.
        lookup.setSpanIndexCacheEnabled(true);
        manager.setSpanSizeLookup(lookup);
    }

    public void setPlayVideoListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setWatchChooseListener(WatchChooseListener watchChooseListener) {
        this.watchChooseListener = watchChooseListener;
    }

    public void clearTile() {
        // Every read and write of titles goes through a block synchronized on the map itself.
        synchronized (titles) {
            titles.clear();
        }
    }

    /**
     * position is an adapter position that counts earlier titles; putting a day at a position that
     * already has one replaces it.
     */
    public void addTitle(int position, String day) {
        synchronized (titles) {
            titles.put(position, day);
        }
    }

    private boolean isTitle(int position) {
        synchronized (titles) {
            return titles.containsKey(position);
        }
    }

    /**
     * Index in the data list of the cell at this adapter position.
     */
    private int dataIndex(int position) {
        synchronized (titles) {
            // headMap(position) holds the titles strictly before position. Example: with titles at
            // 0 and 3, position 4 maps to 4 - 2 = 2 and position 1 maps to 1 - 1 = 0.
            return position - titles.headMap(position).size();
        }
    }

    /**
     * true: normal mode, false: choose mode. Back to normal mode nothing stays checked.
     */
    public void changeMode(boolean normal) {
        // Only the mode flag and the check flags change; nothing is redrawn until the caller
        // notifies the adapter.
        this.normalMode = normal;
        if (normal) {
            for (int i = 0; i < dataList.size(); i++) {
                dataList.get(i).setCheck(false);
            }
        }
    }

    public boolean isNormalMode() {
        return normalMode;
    }

    /**
     * Checks (true) or unchecks (false) every photo: true goes into choose mode, false back to
     * normal mode. The watch listener is told.
     */
    public void setAllChoose(boolean choose) {
        for (int i = 0; i < dataList.size(); i++) {
            dataList.get(i).setCheck(choose);
        }
        // Checking every photo switches to choose mode so the marks are drawn; unchecking every
        // photo returns to normal mode.
        normalMode = !choose;
        notifyDataSetChanged();
        if (watchChooseListener != null) {
            watchChooseListener.watchList(dataList);
        }
    }

    public void resetState() {
        for (int i = 0; i < dataList.size(); i++) {
            dataList.get(i).setCheck(false);
        }
        normalMode = true;
        notifyDataSetChanged();
    }

    public List<PhotoBean> getDataList() {
        return dataList;
    }

    @Override
    public int getItemViewType(int position) {
        return isTitle(position) ? TYPE_TITLE : TYPE_PHOTO;
    }

    @Override
    public int getItemCount() {
        synchronized (titles) {
            // The length is photos plus titles, the same numbering that the positions from
            // addTitle and the mapping in dataIndex use.
            return dataList.size() + titles.size();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        if (viewType == TYPE_TITLE) {
            return new TitleHolder(inflater.inflate(R.layout.item_grid_title, parent, false));
        }
        View view = inflater.inflate(R.layout.photoitem, parent, false);
        //正方形的格子，宽度未知时用布局里的高度
        int width = parent.getMeasuredWidth();
        // Example: a parent 1080 pixels wide with 4 spans makes each cell 270 pixels high.
        if (width > 0) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.height = width / spanCount;
            view.setLayoutParams(lp);
        }
        return new PhotoHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TitleHolder) {
            String day;
            synchronized (titles) {
                // The holder type came from isTitle, so this position is a key of titles.
                day = titles.get(position);
            }
            ((TitleHolder) holder).title.setText(day);
            return;
        }
        int index = dataIndex(position);
        // Positions that map outside the data list are left unbound.
        if (index < 0 || index >= dataList.size()) {
            return;
        }
        final PhotoHolder photoHolder = (PhotoHolder) holder;
        PhotoBean bean = dataList.get(index);
        Glide.with(mContext).load(bean.getImageSrc()).centerCrop().error(R.drawable.ic_defaultpic).into(photoHolder.imageview);
        // In normal mode the check mark is hidden; in choose mode it shows the pressed or the
        // plain image, following the photo's check flag.
        if (normalMode) {
            photoHolder.checkimg.setVisibility(View.GONE);
        } else {
            photoHolder.checkimg.setVisibility(View.VISIBLE);
            photoHolder.checkimg.setImageResource(bean.isCheck() ? R.drawable.gouxuan_pressed : R.drawable.gouxuan);
        }

        photoHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than taken from the bind, because
                // inserts before this cell can shift it without a rebind. NO_POSITION means the
                // cell is not currently laid out for an item.
                int adapterPosition = photoHolder.getAdapterPosition();
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                int p = dataIndex(adapterPosition);
                if (normalMode) {
                    if (onItemClickListener != null) {
                        // closeInputkey is called before onItemClick.
                        onItemClickListener.closeInputkey();
                        onItemClickListener.onItemClick(v, p);
                    }
                } else {
                    // The flag is flipped on the shared bean, so the owner of dataList sees the
                    // change. Only this cell is redrawn, and the watcher receives the whole list.
                    PhotoBean photoBean = dataList.get(p);
                    photoBean.setCheck(!photoBean.isCheck());
                    notifyItemChanged(adapterPosition);
                    if (watchChooseListener != null) {
                        watchChooseListener.watchList(dataList);
                    }
                }
            }
        });
        photoHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int adapterPosition = photoHolder.getAdapterPosition();
                //选择模式下长按当作点击
                if (adapterPosition == RecyclerView.NO_POSITION || !normalMode || onItemClickListener == null) {
                    return false;
                }
                // In normal mode a long press goes to the listener with the data index, and the
                // listener's return value decides whether the press is consumed.
                return onItemClickListener.onItemLongClick(v, dataIndex(adapterPosition));
            }
        });
    }

    static class TitleHolder extends RecyclerView.ViewHolder {
        TextView title;

        TitleHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_grid_item_title);
        }
    }

    static class PhotoHolder extends RecyclerView.ViewHolder {
        ImageView imageview;
        ImageView checkimg;

        PhotoHolder(View itemView) {
            super(itemView);
            imageview = itemView.findViewById(R.id.imageview);
            checkimg = itemView.findViewById(R.id.checkimg);
        }
    }

    /**
     * All three callbacks fire only in normal mode, and their positions are data indexes with
     * titles not counted.
     */
    public interface OnItemClickListener {
        void onItemClick(View v, int position);

        boolean onItemLongClick(View v, int position);

        void closeInputkey();
    }

    /**
     * Called after each toggle in choose mode and after setAllChoose, each time with the full list
     * rather than the changed item.
     */
    public interface WatchChooseListener {
        void watchList(List<PhotoBean> data);
    }
}
