/*
 * Shows one sub-directory's photos in a four-column grid with date headers, and keeps an in-memory
 * list, a local table and a server in step. When the view is created, initData picks a starting
 * point. With no stored sync time for this team and sub-directory it fetches from the server;
 * otherwise it loads the local table and then starts a main-thread Handler loop that ticks every
 * delayTime. While the loop flag is on, each tick asks the server for changes since the stored
 * time, merges them into photoBeans, rebuilds the headers, saves the new time and writes the same
 * changes to the table on a worker thread. Pull-to-refresh runs the same merge once, outside the
 * loop, and taps, selection changes and scroll or data events go out to an OnItemEventListener or
 * over EventBus.
 */
package com.lorvavex.app.bsai.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorvavex.app.bsai.BSApplication;
import com.lorvavex.app.bsai.Constant;
import com.lorvavex.app.bsai.MultiplePreviewActivity;
import com.lorvavex.app.bsai.R;
import com.lorvavex.app.bsai.adapter.PhotoAlbumAdapter;
import com.lorvavex.app.bsai.bean.MessageEvent;
import com.lorvavex.app.bsai.bean.PhotoBean;
import com.lorvavex.app.bsai.database.DataBaseUtils;
import com.lorvavex.app.bsai.utils.ShareDataUtil;
import com.lorvavex.app.bsai.view.list.GridSpaceItemDecoration;
import com.lorvavex.app.bsai.webapi.Webapi;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import fastdev.cn.hesc.tools.TimeUtils;
import fastdev.cn.hesc.tools.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import webutil.hesc.com.request.HttpRequest;

public class PhotolibFragment extends Fragment implements Handler.Callback {
    /**
     * Used only in log lines here.
     */
    private String stateName;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private FastScrollRecyclerView recyclerView;
    private PhotoAlbumAdapter adapter;
    /**
     * Backing list given to the adapter in initView; after that it is changed in place and not
     * reassigned, so the adapter and any listener that received it keep seeing the current items.
     */
    private ArrayList<PhotoBean> photoBeans;
    /**
     * Load guard: while true, a second initial load or pull-to-refresh is refused. The load tasks
     * and the reply handlers clear it.
     */
    private boolean dataing = false;
    private Webapi webapi;
    private DataBaseUtils dataBaseUtils;
    private OnItemEventListener onItemEventListener;
    private TextView masktextview;
    /**
     * Static, so every instance of this fragment shares one value. A poll goes ahead only while it
     * is false, and both merge paths set it back to false.
     */
    private static boolean isrunning;
    /**
     * Decides whether a poll tick fetches. It starts false and is switched only by setLoopRunning,
     * and turned off again in onDetach.
     */
    private boolean isLoopRunning;
    /**
     * Binds the fragment to one sub-directory: stateId selects the table rows, the stored sync
     * time and the server query.
     */
    public PhotolibFragment(String stateId, String stateName) {
        this.stateId = stateId;
        this.stateName = stateName;
    }

    private String stateId;
    /**
     * Built on the main looper in onCreateView with this fragment as callback, so poll ticks run
     * handleMessage on the main thread and may touch views.
     */
    private Handler mHandler;
    /**
     * True from onCreateView until onDetach. While the loop flag is off it keeps idle ticks
     * re-queuing, so the chain survives until polling is switched on.
     */
    private boolean swichMsg;
    /**
     * 4 000 ms: both the gap between poll ticks and the quiet time required since
     * Constant.PreSyncImageTime before a poll may fetch.
     */
    private long delayTime = 1000 * 4;
    /**
     * Time of the last button event posted by the scroll listener, used to space such events at
     * least 500 ms apart.
     */
    long scrollEventTime = 0L;

    /**
     * Android recreates fragments through the no-argument constructor; an instance made this way
     * has null stateId and stateName until setStateIdAndName is called.
     */
    public PhotolibFragment(){

    }
    /**
     * Field initialisers run during construction, before the fragment is attached, so the working
     * context is set in initView instead.
     */
    private Context mContext = getContext();

    /**
     * Only what 0 is used. With the loop on, a tick calls getWebData, which queues the next tick
     * itself in most branches. With the loop off, the tick only re-queues while swichMsg is true.
     * Returning false lets the Handler's own handleMessage run too, which for a plain Handler does
     * nothing.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                String teamName = ShareDataUtil.getInstance(mContext).getString("teamName");
                if(isLoopRunning){
                    Log.e(PhotolibFragment.class.getSimpleName(), teamName + "," + stateName + "开启循环-------");
                    String teamId = ShareDataUtil.getInstance(mContext).getString("teamId");
                    // The key joins the stored team id and stateId, e.g. "t1@@##@@s2", and the
                    // time saved there is the point from which the server returns changes.
                    getWebData(ShareDataUtil.getInstance(mContext).getLong(teamId + "@@##@@" + stateId), stateId);
                }else{
                    if(swichMsg){
                        mHandler.sendEmptyMessageDelayed(0, delayTime);
                    }
                }
                break;

        }
        return false;
    }

    public boolean isLoopRunning() {
        return isLoopRunning;
    }

    /**
     * Only gates fetching. Ticks keep being queued while it is false, so turning it back on takes
     * effect at the next tick without restarting the loop.
     */
    public void setLoopRunning(boolean loopRunning) {
        isLoopRunning = loopRunning;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * swichMsg and mHandler are set before initView because initView starts initData, whose local
     * path ends by queuing a tick on mHandler.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("photolibfragment-create", "初始化二级目录：" + stateName + ",初始化二级目录id:" + stateId);
        View view = inflater.inflate(R.layout.fragment_photolib, container, false);
        swichMsg = true;

        mHandler = new Handler(Looper.getMainLooper(), this);
        this.initView(view);
        return view;
    }

    public void setOnItemEventListener(OnItemEventListener onItemEventListener) {
        this.onItemEventListener = onItemEventListener;
    }

    /**
     * Wires the grid, refresh, scroll, click and selection listeners around photoBeans, then
     * starts the first load. The context comes from the inflated view, so it is valid from here
     * on.
     */
    private void initView(View view) {
        mContext = view.getContext();

        mSwipeRefreshLayout = view.findViewById(R.id.swipefresh);

        recyclerView = view.findViewById(R.id.recycler_view);
        // Four columns; the decoration gets the same count so its spacing follows the span.
        GridLayoutManager layoutManager = new GridLayoutManager(mContext, 4);
        recyclerView.addItemDecoration(new GridSpaceItemDecoration(4,
                mContext.getResources().getDimensionPixelOffset(R.dimen.divider), 10));

        recyclerView.setLayoutManager(layoutManager);

//---------------------------------------------下拉刷新-----------------------------------------------------
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // A pull that arrives while a load is in flight only drops the spinner. Otherwise the
            // spinner is hidden after one second whatever the reply, and dataing is cleared by the
            // reply handlers, not here.
            @Override
            public void onRefresh() {
                if (dataing) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    return;
                }
                dataing = true;
                String teamId = ShareDataUtil.getInstance(mContext).getString("teamId");
                long updateTime = ShareDataUtil.getInstance(mContext).getLong(teamId + "@@##@@" + stateId);
                getWebDataForRefrush(updateTime, stateId);
                // A Handler made without a looper binds to the calling thread's looper, here the
                // main thread that runs this view listener.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }, 1000);
            }
        });

        photoBeans = new ArrayList<>();
        adapter = new PhotoAlbumAdapter(mContext, photoBeans,recyclerView);

        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Coming to rest always posts the show event, with no throttle, and restarts the 500
            // ms window.
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    MessageEvent msg = new MessageEvent<>(PhotolibFragment.class.getName(), "showbottomright", "显示右下角按钮工具", null);
                    EventBus.getDefault().post(msg);
                    scrollEventTime = System.currentTimeMillis();
                }
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Every scroll step stamps this shared time, so a poll waits until scrolling has
                // been quiet for delayTime. E.g. last scroll at 10 000 and a tick at 12 000 give 2
                // 000 < 4 000, so that tick only re-queues.
                Constant.PreSyncImageTime = System.currentTimeMillis();
                // Show and hide events follow the direction but come at most once per 500 ms; e.g.
                // one posted at 1 000 blocks the next until after 1 500.
                if (dy > 0) {//向下滚动
                    if(System.currentTimeMillis() - scrollEventTime > 500){
                        MessageEvent msg = new MessageEvent<>(PhotolibFragment.class.getName(), "showbottomright", "显示右下角按钮工具", null);
                        EventBus.getDefault().post(msg);
                        scrollEventTime = System.currentTimeMillis();
                    }
                } else if (dy < 0) { // 向上滚动
                    if(System.currentTimeMillis() - scrollEventTime > 500) {
                        MessageEvent msg = new MessageEvent<>(PhotolibFragment.class.getName(), "hidbottomright", "隐藏右下角按钮工具", null);
                        EventBus.getDefault().post(msg);
                        scrollEventTime = System.currentTimeMillis();
                    }
                }
            }
        });
        // Puts the tapped item's id, URL and position into a Bundle and hands it, with the whole
        // live list, to the listener; with no listener set a tap has no effect here.
        adapter.setPlayVideoListener(new PhotoAlbumAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(getContext(), MultiplePreviewActivity.class);
                Bundle data = new Bundle();
                data.putString("imageId", photoBeans.get(position).getId());
                data.putString("imageUrl", photoBeans.get(position).getImageSrc());
                data.putInt("position", position);
                if (onItemEventListener != null) {
                    onItemEventListener.onItemClick(data, photoBeans);
                }
            }

            // Calls changeMode(false) on the adapter, checks the pressed item and redraws, then
            // tells the listener. It returns true to report the press as handled.
            @Override
            public boolean onItemLongClick(View view, int position) {
                adapter.changeMode(false);
                photoBeans.get(position).setCheck(true);
                adapter.notifyDataSetChanged();
                if (onItemEventListener != null) {
                    onItemEventListener.onLongClick(position, photoBeans.get(position));
                }
                return true;
            }

            @Override
            public void closeInputkey() {
            }

        });

        // Counts the checked items in the list the adapter reports. When none remain, including
        // for an empty list, it calls changeMode(true), the opposite of the long-press call, and
        // redraws before forwarding the list.
        adapter.setWatchChooseListener(new PhotoAlbumAdapter.WatchChooseListener() {
            @Override
            public void watchList(List<PhotoBean> data) {
                int size = 0;
                for (int i = 0; i < data.size(); i++) {
                    if (data.get(i).isCheck()) {
                        size++;
                    }
                }
                if (size == 0) {
                    adapter.changeMode(true);
                    adapter.notifyDataSetChanged();
                }
                if (onItemEventListener != null) {
                    onItemEventListener.watchList(data);
                }
            }
        });

        masktextview = view.findViewById(R.id.masktextview);

        initData();

    }

    /**
     * Clears every check mark, the same call allNotCheck makes.
     */
    public void resetCheckState() {
        adapter.setAllChoose(false);
    }


    /**
     * 全选
     */
    public void allCheckIn() {
        adapter.setAllChoose(true);
    }

    /**
     * 全不选
     */
    public void allNotCheck() {
        adapter.setAllChoose(false);
    }

    /**
     * Only changes the fields. Rows already loaded stay, and a queued tick reads the new id when
     * it runs.
     */
    public void setStateIdAndName(String stateId, String stateName) {
        this.stateId = stateId;
        this.stateName = stateName;
    }

    /**
     * Returns the live list, not a copy, so changes made through it reach the grid's data.
     */
    public ArrayList<PhotoBean> getPhotoBeans() {
        return photoBeans;
    }

    /**
     * 移出指定项目
     */
    public void removeSomeitems(List<String> ids) {
        // Each matching item is deleted from the imagethum table by id on the calling thread and
        // dropped through the iterator, which avoids a ConcurrentModificationException. An id that
        // matches no item is ignored, and contains on a List scans it, so the cost grows with
        // items times ids.
        Iterator<PhotoBean> iterator = photoBeans.iterator();
        PhotoBean data;
        while (iterator.hasNext()) {
            data = iterator.next();
            if (ids.contains(data.getId())) {
                HashMap<String, String> delValue = new HashMap<>();
                delValue.put("id", data.getId());
                BSApplication.getDBSignalInstance().deleteItem("imagethum", delValue);
                iterator.remove();
            }
        }
        // The date titles are rebuilt for the photos left, as the sync does.
        adapter.clearTile();
        Set<String> tagTitleSet = new HashSet<>();
        for (int i = 0; i < photoBeans.size(); i++) {
            // gmtCreate must hold a decimal millisecond count; Long.parseLong throws on anything
            // else.
            String time = TimeUtils.longToString(Long.parseLong(photoBeans.get(i).getGmtCreate()), "yyyy-MM-dd");
            if (!tagTitleSet.contains(time)) {
                // Each header takes an adapter row ahead of its group, so the index is shifted by
                // the number of headers already placed.
                adapter.addTitle(i + tagTitleSet.size(), time);
                tagTitleSet.add(time);
            }
        }
    }

    /**
     * The spinner is switched on before the dataing check, so a call during a running load leaves
     * it on until that load's completion turns it off.
     */
    private void initData() {
        dataBaseUtils = BSApplication.getDBSignalInstance();
        mSwipeRefreshLayout.setRefreshing(true);
        String teamId = ShareDataUtil.getInstance(mContext).getString("teamId");
        Log.e("photolibfragment", "初始化二级目录：" + stateName + ",初始化二级目录id:" + stateId);
        if (this.dataing) return;
        this.dataing = true;
        long updateTime = ShareDataUtil.getInstance(mContext).getLong(teamId + "@@##@@" + stateId);
        // A negative stored value counts as never synced. Zero takes the server path; any other
        // value loads the local table and then starts polling.
        updateTime =  updateTime < 0? 0:updateTime;
        if (updateTime == 0) {
            // The time is passed as a string because the task takes String parameters.
            new InitTaskfromWeb().execute(updateTime + "", stateId);
        } else {
            new InitTaskfromLocal().execute();
        }
    }

    /**
     * doInBackground always returns true, so onPostExecute always clears dataing, stops the
     * spinner and redraws once getWebData has returned.
     */
    private class InitTaskfromWeb extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... strings) {
            getWebData(Long.parseLong(strings[0]), stateId);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            dataing = false;
            mSwipeRefreshLayout.setRefreshing(false);
            adapter.notifyDataSetChanged();
        }
    }

    private class InitTaskfromLocal extends AsyncTask<Integer, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Integer... integers) {
            // The team id is read from shared preferences, the same source the stored-time key
            // uses.
            displayAllpicture(ShareDataUtil.getInstance(getContext()).getString("teamId"), stateId);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if (photoBeans.size() == 0) {
                masktextview.setVisibility(View.VISIBLE);
                masktextview.setText("暂无数据");
            } else {
                masktextview.setVisibility(View.GONE);
            }
            dataing = false;
            mSwipeRefreshLayout.setRefreshing(false);
            // Redraws and then queues the first poll tick delayTime later; from there
            // handleMessage and getWebData keep the chain going.
            adapter.notifyDataSetChanged();
            //获取最新远程数据
            mHandler.sendEmptyMessageDelayed(0, delayTime);
        }
    }

    /**
     * synchronized on the fragment, so a call from InitTaskfromWeb's worker and one from a
     * main-thread tick cannot run this body at the same time. The lock covers only the body of
     * this method.
     */
    private synchronized void getWebData(long updateTime, String stateId) {
        // Fetches only when isrunning is false and at least delayTime has passed since the last
        // scroll or sync; otherwise it just queues the next tick.
        if (!isrunning && System.currentTimeMillis() - Constant.PreSyncImageTime >= delayTime) {
            webapi = new Webapi(mContext);
            Log.e("gg", "查询的类别:" + stateId + "，查询的时间点:" + updateTime);
            webapi.imageSyncOfsubDir(updateTime, stateId, new HttpRequest.OnResponseLister<String>() {
                @Override
                public void onResponse(String result) {
                    Log.e("gg", "同步:" + result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if ("0".equals(jsonObject.optString("code"))) {
                            JSONObject data = jsonObject.optJSONObject("data");
                            if (data != null) {
                                // deleteID is this response's own set: the background thread
                                // below works on it even when another response lands meanwhile.
                                HashSet<String> deleteID = new HashSet<>();
                                // Ids the server reports as removed from this sub-directory.
                                JSONArray productIdList = data.optJSONArray("productIdList");
                                if (productIdList != null) {
                                    for (int i = 0; i < productIdList.length(); i++) {
                                        deleteID.add(productIdList.getString(i));
                                    }
                                }

                                Log.e("gg", "需要删除的数据" + deleteID.size() + "条");
                                Log.e("gg", "-------准备存入增量数据--------");
                                long insertTime = System.currentTimeMillis();
                                JSONArray productUpdateList = data.optJSONArray("productUpdateList");
                                Log.e("gg", "---------增量数据总数：" + (productUpdateList == null ? 0 : productUpdateList.length()));
                                List<Map<String, String>> insertItems = new ArrayList<Map<String, String>>();
                                List<PhotoBean> realAddbeanList = new ArrayList<>();
                                JSONObject object;
                                // The team id from the reply is used for the rows, the beans and
                                // the key the new time is saved under.
                                String teamId = data.optString("teamId");
                                if (productUpdateList != null) {
                                    for (int i = 0; i < productUpdateList.length(); i++) {
                                        object = productUpdateList.getJSONObject(i);
                                        Map<String, String> insertValue = new HashMap<String, String>();
                                        insertValue.put("id", object.optString("id"));
                                        // The reply's imageSrc is a relative path made absolute
                                        // with the image host prefix. The table stores the same
                                        // full URL, so rows loaded later need no prefix.
                                        insertValue.put("imageSrc", "https://img.photolib.example/" + object.optString("imageSrc"));
                                        insertValue.put("state", object.optString("state"));
                                        insertValue.put("teamId", teamId);
                                        insertValue.put("gmtCreate", object.optString("gmtCreate"));
                                        // grouptime holds the yyyy-MM-dd day of gmtCreate; optLong
                                        // gives 0 when the field is missing.
                                        insertValue.put("grouptime", TimeUtils.longToString(object.optLong("gmtCreate"), "yyyy-MM-dd"));
                                        insertValue.put("createtime", "" + System.currentTimeMillis());
                                        // userid matches the filter displayAllpicture queries
                                        // with, so these rows show up in later local loads.
                                        insertValue.put("userid", ShareDataUtil.getInstance(getContext()).getString("userId"));
                                        insertItems.add(insertValue);
                                        PhotoBean bean = new PhotoBean();
                                        bean.setCheck(false);
                                        bean.setGmtCreate(object.optString("gmtCreate"));
                                        bean.setId(object.optString("id"));
                                        bean.setState(object.optString("state"));
                                        bean.setImageSrc("https://img.photolib.example/" + object.optString("imageSrc"));
                                        bean.setTeamId(teamId);
                                        realAddbeanList.add(bean);
                                        // Each updated id also goes into deleteID, so an item that
                                        // already exists is removed and replaced by its new copy
                                        // rather than doubled, both in the list and in the table.
                                        deleteID.add(bean.getId());
                                    }
                                    Log.e("gg", "---------当前二级增量数据总数：" + realAddbeanList.size());
                                }
                                PhotoBean photoBean;
                                // Removes every deleted or updated item, then places the new ones
                                // at the front in reply order.
                                Iterator<PhotoBean> iterator = photoBeans.iterator();
                                while (iterator.hasNext()) {
                                    photoBean = iterator.next();
                                    if (deleteID.contains(photoBean.getId())) {
                                        iterator.remove();
                                    }
                                }
                                photoBeans.addAll(0, realAddbeanList);
                                adapter.clearTile();
                                Set<String> tagTitleSet = new HashSet<>();
                                for (int i = 0; i < photoBeans.size(); i++) {
                                    String time = TimeUtils.longToString(Long.parseLong(photoBeans.get(i).getGmtCreate()), "yyyy-MM-dd");
                                    if (!tagTitleSet.contains(time)) {
                                        // E.g. days A, A, B, C give headers at rows 0, 3 and 5: A
                                        // at 0+0, B at 2+1, C at 3+2, leaving photos at rows 1, 2,
                                        // 4 and 6. A day that reappears further down gets no
                                        // second header because the set already holds it.
                                        adapter.addTitle(i + tagTitleSet.size(), time);
                                        tagTitleSet.add(time);
                                    }
                                }
                                dataing = false;
                                if (photoBeans.size() == 0) {
                                    masktextview.setVisibility(View.VISIBLE);
                                    masktextview.setText("暂无数据");
                                } else {
                                    masktextview.setVisibility(View.GONE);
                                }
                                // The redraw is requested through EventBus and delivered on the
                                // main thread to each registered instance whose stateId matches,
                                // including this one. A reply that only removes items posts
                                // nothing.
                                if (realAddbeanList.size() > 0) {
                                    Map<String, String> eventData = new HashMap<String, String>();
                                    eventData.put("stateid", stateId);
                                    MessageEvent event = new MessageEvent<Map<String, String>>(PhotolibFragment.class.getName(), "adpter", "数据获取完成，刷新列表", eventData);
                                    EventBus.getDefault().post(event);
                                }
                                // Schedules the next poll. A network error or an unreadable reply
                                // schedules it too (onError, catch); a non-zero code or a missing
                                // data object schedules nothing, so the loop stops.
                                mHandler.sendEmptyMessageDelayed(0, delayTime);
                                isrunning = false;
                                Constant.PreSyncImageTime = System.currentTimeMillis();

                                // The server's updateTime becomes the start point of the next
                                // request. A reply without it stores 0, which sends the next
                                // initData down the server path.
                                long teamTime = data.optLong("updateTime");
                                ShareDataUtil.getInstance(mContext).saveLong(teamId + "@@##@@" + stateId, teamTime);
                                // Table writes run on a new thread after the list has been
                                // updated. Deletes go first because updated ids are also in
                                // deleteID; the other order would erase the rows just inserted.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //先清除数据
                                        if (deleteID.size() > 0) {
                                            dataBaseUtils.deleteByIds("imagethum", deleteID);
                                        }
                                        //异步保存数据
                                        if (insertItems.size() > 0) {
                                            dataBaseUtils.insertLargeItems2("imagethum", insertItems);
                                        }
                                    }
                                }).start();

                            }
                        } else if ("000002".equals(jsonObject.optString("code"))) {
                            // An expired-token code posts a loginagain event with
                            // GalleryFragment3's name as sender, and queues no further tick.
                            MessageEvent<Map<String, String>> event = new MessageEvent<Map<String, String>>(GalleryFragment3.class.getName(), "loginagain", "token过期重新登录", null);
                            EventBus.getDefault().post(event);
                        } else {
                            // Any other code shows the server's msg, or a default text when it has
                            // none, and queues no further tick.
                            ToastUtils.showLong(mContext, jsonObject.optString("msg", "图片同步异常"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessageDelayed(0, delayTime);
                    }
                }

                @Override
                public void onError(Object error) {
                    Log.e("imageSync GF2: ", String.valueOf(error));
                    mHandler.sendEmptyMessageDelayed(0, delayTime);
                }

                @Override
                public void onDownLoad(float percent, long download) {

                }
            });
        } else {
            // A skipped poll still keeps the chain alive by queuing the next tick.
            mHandler.sendEmptyMessageDelayed(0, delayTime);
        }
    }

    /**
     * 柔性刷新，没有进度
     */
    private void getWebDataForRefrush(long updateTime, String stateId) {
        // Unlike getWebData, it ignores the loop flag and the quiet-time check and queues no tick,
        // so a refresh starts no second polling chain; the merge that follows is the same.
        if (isrunning) return;
        webapi = new Webapi(mContext);
        Log.e("gg", "查询的类别:" + stateId + "，查询的时间点:" + updateTime);
        webapi.imageSyncOfsubDir(updateTime, stateId, new HttpRequest.OnResponseLister<String>() {
            @Override
            public void onResponse(String result) {
                Log.e("gg", "同步:" + result);
                // Clears the load flag set in onRefresh whatever the reply holds, so a failed
                // refresh does not leave further pulls ignored.
                dataing = false;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if ("0".equals(jsonObject.optString("code"))) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        if (data != null) {
                            HashSet<String> deleteID = new HashSet<>();
                            JSONArray productIdList = data.optJSONArray("productIdList");
                            if (productIdList != null) {
                                for (int i = 0; i < productIdList.length(); i++) {
                                    deleteID.add(productIdList.getString(i));
                                }
                            }

                            Log.e("gg", "需要删除的数据" + deleteID.size() + "条");
                            Log.e("gg", "-------准备存入增量数据--------");
                            long insertTime = System.currentTimeMillis();
                            JSONArray productUpdateList = data.optJSONArray("productUpdateList");
                            Log.e("gg", "---------增量数据总数：" + (productUpdateList == null ? 0 : productUpdateList.length()));
                            List<Map<String, String>> insertItems = new ArrayList<Map<String, String>>();
                            List<PhotoBean> realAddbeanList = new ArrayList<>();
                            JSONObject object;
                            String teamId = data.optString("teamId");
                            if (productUpdateList != null) {
                                for (int i = 0; i < productUpdateList.length(); i++) {
                                    object = productUpdateList.getJSONObject(i);
                                    Map<String, String> insertValue = new HashMap<String, String>();
                                    insertValue.put("id", object.optString("id"));
                                    insertValue.put("imageSrc", "https://img.photolib.example/" + object.optString("imageSrc"));
                                    insertValue.put("state", object.optString("state"));
                                    insertValue.put("teamId", teamId);
                                    insertValue.put("gmtCreate", object.optString("gmtCreate"));
                                    insertValue.put("grouptime", TimeUtils.longToString(object.optLong("gmtCreate"), "yyyy-MM-dd"));
                                    insertValue.put("createtime", "" + System.currentTimeMillis());
                                    insertValue.put("userid", ShareDataUtil.getInstance(getContext()).getString("userId"));
                                    insertItems.add(insertValue);
                                    PhotoBean bean = new PhotoBean();
                                    bean.setCheck(false);
                                    bean.setGmtCreate(object.optString("gmtCreate"));
                                    bean.setId(object.optString("id"));
                                    bean.setState(object.optString("state"));
                                    bean.setImageSrc("https://img.photolib.example/" + object.optString("imageSrc"));
                                    bean.setTeamId(teamId);
                                    realAddbeanList.add(bean);
                                    deleteID.add(bean.getId());
                                }
                                Log.e("gg", "---------当前二级增量数据总数：" + realAddbeanList.size());
                            }
                            PhotoBean photoBean;
                            Iterator<PhotoBean> iterator = photoBeans.iterator();
                            while (iterator.hasNext()) {
                                photoBean = iterator.next();
                                if (deleteID.contains(photoBean.getId())) {
                                    iterator.remove();
                                }
                            }
                            photoBeans.addAll(0, realAddbeanList);

                            adapter.clearTile();
                            Set<String> tagTitleSet = new HashSet<>();
                            for (int i = 0; i < photoBeans.size(); i++) {
                                String time = TimeUtils.longToString(Long.parseLong(photoBeans.get(i).getGmtCreate()), "yyyy-MM-dd");
                                if (!tagTitleSet.contains(time)) {
                                    adapter.addTitle(i + tagTitleSet.size(), time);
                                    tagTitleSet.add(time);
                                }
                            }
                            if (photoBeans.size() == 0) {
                                masktextview.setVisibility(View.VISIBLE);
                                masktextview.setText("暂无数据");
                            } else {
                                masktextview.setVisibility(View.GONE);
                            }
                            if (realAddbeanList.size() > 0) {
                                Map<String, String> eventData = new HashMap<String, String>();
                                eventData.put("stateid", stateId);
                                MessageEvent event = new MessageEvent<Map<String, String>>(PhotolibFragment.class.getName(), "adpter", "数据获取完成，刷新列表", eventData);
                                EventBus.getDefault().post(event);
                            }
                            // Clears isrunning and restamps the sync time as a poll does, so the
                            // next tick can fetch only once delayTime has passed since this
                            // refresh.
                            isrunning = false;
                            Constant.PreSyncImageTime = System.currentTimeMillis();
                            long teamTime = data.optLong("updateTime");
                            ShareDataUtil.getInstance(mContext).saveLong(teamId + "@@##@@" + stateId, teamTime);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    //先清除数据
                                    if (deleteID.size() > 0) {
                                        dataBaseUtils.deleteByIds("imagethum", deleteID);
                                    }

                                    //异步保存数据
                                    if (insertItems.size() > 0) {
                                        dataBaseUtils.insertLargeItems2("imagethum", insertItems);
                                    }
                                }
                            }).start();

                        }
                    } else if ("000002".equals(jsonObject.optString("code"))) {
                        MessageEvent<Map<String, String>> event = new MessageEvent<Map<String, String>>(GalleryFragment3.class.getName(), "loginagain", "token过期重新登录", null);
                        EventBus.getDefault().post(event);
                    } else {
                        ToastUtils.showLong(mContext, jsonObject.optString("msg", "图片同步异常"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Object error) {
                Log.e("imageSync GF2: ", String.valueOf(error));
                // A network failure clears the load flag, so the next pull is accepted; the list
                // and the stored time stay as they were.
                dataing = false;
            }

            @Override
            public void onDownLoad(float percent, long download) {

            }
        });
    }

    /**
     * Loads this team, sub-directory and user from the local table, newest first by gmtCreate, and
     * then rebuilds the date headers the same way the sync does. It runs on a background thread;
     * photoBeans and the headers, which the adapter reads, change on the main thread.
     */
    private void displayAllpicture(String teamId, String stateId) {
        // Rows are gathered into a local list off the main thread, and photoBeans is not touched
        // until the posted swap below.
        ArrayList<PhotoBean> loaded = new ArrayList<>();
        Map<String, String> queryMap = new HashMap<>();
        queryMap.put("teamId", teamId);
        queryMap.put("state", stateId);
        queryMap.put("userid", ShareDataUtil.getInstance(mContext).getString("userId"));
        // totalRows only feeds the timing log.
        int totalRows = dataBaseUtils.getCount("imagethum", queryMap);
        long starttime = System.currentTimeMillis();
        List<Map<String, String>> result = dataBaseUtils.queryColumn("imagethum",
                new String[]{"id", "imageSrc", "state", "teamId", "gmtCreate", "grouptime"}, queryMap, "gmtCreate", false);
        Log.e("gg", "查询" + totalRows + "条数据，共" + (System.currentTimeMillis() - starttime) + "毫秒");
        // A null result leaves the list empty, which InitTaskfromLocal then shows as the no-data
        // label.
        if (result != null) {
            PhotoBean bean;
            for (int i = 0; i < result.size(); i++) {
                Map<String, String> data = result.get(i);
                bean = new PhotoBean();
                bean.setCheck(false);
                bean.setGmtCreate(data.get("gmtCreate"));
                bean.setId(data.get("id"));
                bean.setState(data.get("state"));
                bean.setImageSrc(data.get("imageSrc"));
                bean.setTeamId(data.get("teamId"));
                loaded.add(bean);
            }
        }
        // Posted from here, before onPostExecute is, so it runs first.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Clear-and-add keeps the same list object the adapter holds instead of replacing
                // it.
                photoBeans.clear();
                photoBeans.addAll(loaded);
                adapter.clearTile();
                Set<String> tagTitleSet = new HashSet<>();
                for (int i = 0; i < photoBeans.size(); i++) {
                    String time = TimeUtils.longToString(Long.parseLong(photoBeans.get(i).getGmtCreate()), "yyyy-MM-dd");
                    if (!tagTitleSet.contains(time)) {
                        adapter.addTitle(i + tagTitleSet.size(), time);
                        tagTitleSet.add(time);
                    }
                }
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registers in onResume and unregisters in onStop. A resume with no stop before it finds
        // it still registered, and EventBus rejects a second register.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("PhotolibFragment", stateName + ":##$$##$--onDestroy");
    }

    /**
     * With both flags off, a tick that is still queued later does neither a fetch nor a re-queue.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        Log.e("PhotolibFragment", stateName + ":##$$##$--onDetach");
        setLoopRunning(false);
        swichMsg = false;
        if (mHandler != null) {
            // Drops the queued poll ticks. The handler stays, so a reply that lands later only
            // queues a tick that does nothing, both flags being off.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Undoes the registration made in onResume, so events posted while the fragment is stopped are
     * not delivered here.
     */
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Only the adpter action is handled. Its map must hold stateid, and only the instance showing
     * that sub-directory redraws. Other actions, such as the scroll events whose payload is null,
     * fall through the switch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent<Map<String, String>> event) {
        Log.e("gg-des", event.getDescription());
        switch (event.getAction()) {
            case "adpter":
                if (event.getObj().get("stateid").equals(stateId)) {
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * Implemented by the host to react to taps, long presses and selection changes; onItemClick
     * and watchList receive the items the fragment or adapter holds.
     */
    public interface OnItemEventListener {
        void onItemClick(Bundle data, ArrayList<PhotoBean> photoBeans);

        void onLongClick(int postion, PhotoBean photoBean);

        void watchList(List<PhotoBean> photoBeans);
    }

}
