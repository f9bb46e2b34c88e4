/*
 * Shows the photos the server returns for the field code and value passed in the starting intent,
 * in a four-column grid grouped under date titles. onCreate reads the extras, builds the views and
 * calls searchGoods, which pull-to-refresh also calls. A response with code "0" clears the list
 * and the adapter titles, then displayAllpictureFromUrl fills photoBeans and inserts one title per
 * new day. An expired token is posted as an EventBus event addressed to this class, and
 * onMessageEvent handles it only while the activity is started. Tapping a photo opens
 * MultiplePreviewActivity.
 */
package com.lorvavex.app.bsai;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorvavex.app.bsai.adapter.PhotoAlbumAdapter;
import com.lorvavex.app.bsai.bean.MessageEvent;
import com.lorvavex.app.bsai.bean.PhotoBean;
import com.lorvavex.app.bsai.utils.ShareDataUtil;
import com.lorvavex.app.bsai.view.list.GridSpaceItemDecoration;
import com.lorvavex.app.bsai.webapi.Webapi;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import fastdev.cn.hesc.tools.TimeUtils;
import fastdev.cn.hesc.tools.ToastUtils;
import webutil.hesc.com.request.HttpRequest;

/**
 * The products found for one field and value, sent by the smart-classification page.
 */
public class SmartListActivity extends BasicActivity implements View.OnClickListener {

    private String fieldCode;
    private String fieldValue;
    private String fieldName;
    private TextView back;
    private TextView title;
    private TextView masktextview;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView recyclerView;
    private ArrayList<PhotoBean> photoBeans;
    private PhotoAlbumAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_list);
        // The extras must carry fieldCode, fieldValue and fieldName, and they are read before
        // initView because the title it builds uses fieldName and fieldValue.
        Bundle b = getIntent().getExtras();
        fieldCode = b.getString("fieldCode");
        fieldValue = b.getString("fieldValue");
        fieldName = b.getString("fieldName");
        initView();
        // The mask stays over the grid until displayAllpictureFromUrl finds at least one item;
        // empty responses replace its text instead of hiding it.
        masktextview.setText("数据加载中，请稍候");
        masktextview.setVisibility(View.VISIBLE);
        searchGoods();
    }

    private void initView() {
        back = findViewById(R.id.back);
        back.setOnClickListener(this);
        title = findViewById(R.id.title);
        title.setText(fieldName + ": " + fieldValue);
        masktextview = findViewById(R.id.masktextview);

        mSwipeRefreshLayout = findViewById(R.id.swipefresh);
        // A pull reruns the whole query, and searchGoods clears the old items on success, so
        // refreshing does not append duplicates.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                searchGoods();
            }
        });

        recyclerView = findViewById(R.id.recycler_view);
        GridLayoutManager layoutManager = new GridLayoutManager(mContext, 4);
        // The decoration is given 4 columns, the same span count as the layout manager.
        recyclerView.addItemDecoration(new GridSpaceItemDecoration(4,
                mContext.getResources().getDimensionPixelOffset(R.dimen.divider), 10));
        // The layout manager is set before the adapter is built because PhotoAlbumAdapter's
        // constructor reads it from the RecyclerView, casts it to GridLayoutManager and installs
        // its span lookup on it.
        recyclerView.setLayoutManager(layoutManager);
        // photoBeans is the same list the adapter renders, so this class changes it directly and
        // then notifies the adapter.
        photoBeans = new ArrayList<>();
        adapter = new PhotoAlbumAdapter(mContext, photoBeans, recyclerView);
        recyclerView.setAdapter(adapter);
        adapter.setPlayVideoListener(new PhotoAlbumAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                //点击图片跳转到图片浏览界面
                Constant.previewphotoBeans = photoBeans;
                // The adapter reports the index into photoBeans with titles not counted, so
                // get(position) picks the tapped photo. The whole list goes through
                // Constant.previewphotoBeans, and the bundle carries the same index.
                Intent intent = new Intent(mContext, MultiplePreviewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("imageId", photoBeans.get(position).getId());
                bundle.putString("imageUrl", photoBeans.get(position).getImageSrc());
                bundle.putInt("position", position);
                intent.putExtras(bundle);
                startActivityForResult(intent, 10001);
            }

            @Override
            public boolean onItemLongClick(View v, int position) {
                // Returning false leaves the long press unconsumed.
                return false;
            }

            @Override
            public void closeInputkey() {
            }
        });
    }

    private void searchGoods() {
        // The query is scoped by the state id saved in shared preferences under "stateId".
        String state = ShareDataUtil.getInstance(mContext).getString("stateId");
        Webapi webapi = new Webapi(mContext);
        webapi.queryFileList(state, fieldCode, fieldValue, new HttpRequest.OnResponseLister<String>() {
            @Override
            public void onResponse(String result) {
                // The spinner is stopped first, so it ends on every response, including one that
                // fails to parse.
                mSwipeRefreshLayout.setRefreshing(false);
                try {
                    JSONObject response = new JSONObject(result);
                    if ("0".equals(response.optString("code"))) {
                        // The list, the titles and the view are reset together before parsing.
                        // This keeps getItemCount (data plus titles) in step with the positions
                        // that addTitle records.
                        photoBeans.clear();
                        adapter.clearTile();
                        adapter.notifyDataSetChanged();
                        JSONArray jsonArray = response.optJSONArray("data");
                        // optJSONArray gives null when data is missing or is not an array; the
                        // list is already empty at this point, and only the no-goods message is
                        // shown.
                        if (jsonArray == null) {
                            ToastUtils.showLong(mContext, "暂未查询到符合条件的物品");
                            masktextview.setText("暂无商品");
                            masktextview.setVisibility(View.VISIBLE);
                            return;
                        }
                        displayAllpictureFromUrl(jsonArray);
                    } else if ("000002".equals(response.optString("code"))) {
                        // The event names this class and the action "loginagain", the pair that
                        // onMessageEvent checks. While the activity is stopped it is unregistered,
                        // and this handler does not receive the event.
                        MessageEvent msgEvent = new MessageEvent(SmartListActivity.class.getName(), "loginagain", "token过期重新登录", null);
                        EventBus.getDefault().post(msgEvent);
                    } else {
                        // For any other code, the server's msg is shown, or a generic network
                        // message when msg is absent.
                        ToastUtils.showLong(mContext, response.optString("msg", "网络连接失败，请稍后再试"));
                    }
                } catch (Exception e) {
                    // Parse errors are only printed; the mask and the list keep their previous
                    // state.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Object error) {
                // A network error only stops the refresh spinner and logs; the current grid stays
                // as it is.
                mSwipeRefreshLayout.setRefreshing(false);
                Log.e("smartlist", String.valueOf(error));
            }

            @Override
            public void onDownLoad(float rate, long fileSize) {
            }
        });
    }

    private void displayAllpictureFromUrl(JSONArray data) {
        // An empty array keeps the mask visible with a no-data text, and no titles are added.
        if (data.length() == 0) {
            masktextview.setText("未查询到相关数据");
            masktextview.setVisibility(View.VISIBLE);
            return;
        }
        masktextview.setVisibility(View.GONE);
        try {
            // Each item needs gmtCreate, id, state and imageSrc. The get calls throw on a missing
            // key, which ends the loop and skips the title pass, but the adapter is still notified
            // below.
            for (int i = 0; i < data.length(); i++) {
                JSONObject object = data.getJSONObject(i);
                PhotoBean photoBean = new PhotoBean();
                photoBean.setCheck(false);
                long gmtcreate = object.getLong("gmtCreate");
                // The creation time is kept as the decimal string of the long value and parsed
                // back below to derive its day.
                photoBean.setGmtCreate(String.valueOf(gmtcreate));
                photoBean.setId(object.getString("id"));
                photoBean.setState(object.getString("state"));
                photoBean.setImageSrc(object.getString("imageSrc"));
                photoBeans.add(photoBean);
            }

            // Titles are stored as adapter positions. Photo j sits after the days.size() titles
            // already placed, so a new day's title goes at j + days.size(). Example: days A, A, B
            // put a title at 0 (j=0) and then at 2+1=3 (j=2), giving title A, photo 0, photo 1,
            // title B, photo 2. A photo whose day already has a title gets none and shows under
            // the nearest title before it.
            Set<String> days = new HashSet<>();
            for (int j = 0; j < photoBeans.size(); j++) {
                String day = TimeUtils.longToString(Long.parseLong(photoBeans.get(j).getGmtCreate()), "yyyy-MM-dd");
                if (!days.contains(day)) {
                    adapter.addTitle(days.size() + j, day);
                    days.add(day);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so the token-expiry event is handled only
        // while this screen is started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent<Map<String, String>> event) {
        // Every posted MessageEvent reaches this subscriber, so the class name and the action are
        // checked to react only to the event that searchGoods posts.
        if (SmartListActivity.class.getName().equals(event.getClassName())
                && "loginagain".equals(event.getAction())) {
            Log.e("smartlist", event.getDescription());
            // The saved login token is overwritten with an empty string, then this screen closes
            // and MainActivity is started.
            ShareDataUtil.getInstance(mContext).saveString("loginToken", "");
            finish();
            startActivity(new Intent(mContext, MainActivity.class));
        }
    }
}
