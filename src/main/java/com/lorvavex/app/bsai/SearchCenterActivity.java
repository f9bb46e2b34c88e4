/*
 * Runs a search screen in which the user picks a query field, types a value and gets matching
 * photos from a web API, shown in a four-column grid under date headers. initSearchField fetches
 * the team's query fields first and stores session values in ShareDataUtil; searchGoods then reads
 * the stored stateId to run each query. Past searches are kept as "code:name:value" strings in a
 * persisted set of at most 10 entries, shown as tappable labels that rerun a search or, in edit
 * mode, delete themselves. A long press on a photo enters a selection mode that shows a top bar
 * and an embedded web page at the bottom. That page sends its requests through onAction, which can
 * read the selection, resize or hide the page, remove photos, open links or share to WeChat, and
 * replies through the MessageHandler carrying the request's callbackId.
 */
package com.lorvavex.app.bsai;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.com.solvitro.library.ActionListener;
import cn.com.solvitro.library.ActionType;
import cn.com.solvitro.library.ExtendsWebView;
import cn.com.solvitro.library.JavaScriptInterface;
import cn.com.solvitro.library.MessageHandler;

import com.lorvavex.app.bsai.adapter.PhotoAlbumAdapter;
import com.lorvavex.app.bsai.adapter.PopListAdapter;
import com.lorvavex.app.bsai.bean.JSBean;
import com.lorvavex.app.bsai.bean.MessageEvent;
import com.lorvavex.app.bsai.bean.PhotoBean;
import com.lorvavex.app.bsai.bean.Popitembean;
import com.lorvavex.app.bsai.utils.ShareDataUtil;
import com.lorvavex.app.bsai.view.grid.FixGridLayout;
import com.lorvavex.app.bsai.view.list.GridSpaceItemDecoration;
import com.lorvavex.app.bsai.webapi.Webapi;
import com.google.gson.Gson;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import fastdev.cn.hesc.editview.MMClearEditText;
import fastdev.cn.hesc.recycleview.recycleadapter.itemview.RecycleViewDivider;
import fastdev.cn.hesc.tools.DisplayUtils;
import fastdev.cn.hesc.tools.TimeUtils;
import fastdev.cn.hesc.tools.ToastUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import webutil.hesc.com.request.HttpRequest;

/**
 * Acts as the click handler for every view that initView wires with setOnClickListener(this), and
 * as the ActionListener that receives requests from the embedded bottom page.
 */
public class SearchCenterActivity extends BasicActivity implements View.OnClickListener, ActionListener {
    private static final String WE_CHAT_APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * Grid holding one label per saved history entry; hidden once the last entry is deleted in
     * edit mode.
     */
    private FixGridLayout history;
    private String[] mVals;
    /**
     * Labels built from the history at startup; the edit toggle walks this list to add or remove
     * the delete icon.
     */
    private List<TextView> textViewList = new ArrayList<>();
    /**
     * True while history labels delete themselves on tap instead of starting a search.
     */
    private boolean isEdit;
    private ImageView historyedit;
    private TextView querybtn;
    /**
     * Saved searches as "fieldCode:fieldName:value" strings, persisted under the key "HISTORY";
     * adding code keeps it at 10 entries or fewer.
     */
    private HashSet<String> historyset;
    private MMClearEditText querycontent;
    private LinearLayout querylayout;
    private TextView filename;
    private LinearLayout poplayout;
    private TextView alltitle;
    private TextView okall;
    private ImageView searchimg;
    private TextView cancelall;
    private LinearLayout toptool;
    private FastScrollRecyclerView recyclerView;
    private ArrayList<PhotoBean> photoBeans;
    private PhotoAlbumAdapter adapter;
    private PopListAdapter popListAdapter;
    private List<Popitembean> popitembeans;
    /**
     * Maps each query field's code to the display name the server sent as fieldKey; it fills the
     * field picker.
     */
    private HashMap<String, String> queryField = new HashMap<>();
    /**
     * Currently selected query field. It defaults to the first server entry and is changed by the
     * picker or by a history tap.
     */
    private String mfieldCode;
    private String mfieldName;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView masktextview;
    private ExtendsWebView bottomtool;
    /**
     * Height the bottom web view had when selection mode began; the page's reset and cancel
     * actions restore it.
     */
    private int savedToolHeight;
    private String mfieldValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_center2);
        // The history must be loaded before initView, which builds the labels from it and reads
        // its size straight away.
        historyset = (HashSet<String>) ShareDataUtil.getInstance(mContext).getSet("HISTORY");
        initView();
        // Runs after the views exist; the response only fills fields and shared preferences, so
        // the first search needs it to have arrived.
        initSearchField();
    }


    /**
     * Asks the server for the team's settings and stores the login token, team, state and field
     * values in ShareDataUtil. It rebuilds queryField and picks the first listed field as the
     * current one.
     */
    private void initSearchField() {

        Webapi webapi = new Webapi(mContext);
        webapi.getTeamList(new HttpRequest.OnResponseLister<String>() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject response = new JSONObject(result);
                    // Any code other than "0" is ignored silently, with no toast and no stored
                    // values.
                    if ("0".equals(response.getString("code"))) {
                        // getString throws when loginToken is absent, and the catch below then
                        // skips everything else in this response.
                        String loginToken = response.getString("loginToken");
                        ShareDataUtil.getInstance(mContext).saveString("loginToken", loginToken);
                        JSONObject dataObj = response.optJSONObject("data");
                        if (dataObj != null) {
                            String teamId = dataObj.optString("teamId");
                            ShareDataUtil.getInstance(mContext).saveString("teamId", teamId);
                            String teamName = dataObj.optString("teamName");
                            ShareDataUtil.getInstance(mContext).saveString("teamName", teamName);
                            String stateId = dataObj.optString("stateId");
                            ShareDataUtil.getInstance(mContext).saveString("stateId", stateId);
                            String stateName = dataObj.optString("stateName");
                            ShareDataUtil.getInstance(mContext).saveString("stateName", stateName);

                            String fieldCode = dataObj.optString("fieldCode");
                            ShareDataUtil.getInstance(mContext).saveString("fieldCode", fieldCode);
                            String fieldKey = dataObj.optString("fieldKey");
                            ShareDataUtil.getInstance(mContext).saveString("fieldKey", fieldKey);

                            //保存所支持的筛选项
                            queryField.clear();
                            // A missing fieldParamList leaves queryField empty and mfieldCode
                            // unchanged, so the picker shows nothing.
                            JSONArray jsonArray = dataObj.optJSONArray("fieldParamList");
                            if (jsonArray != null) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject fieldobj = jsonArray.getJSONObject(i);
                                    queryField.put(fieldobj.optString("fieldCode"), fieldobj.optString("fieldKey"));
                                    // Only the first entry sets the default field. With entries A
                                    // then B, searches start on A until the user picks another.
                                    if (i == 0) {
                                        mfieldCode = fieldobj.optString("fieldCode");
                                        mfieldName = fieldobj.optString("fieldKey");
                                    }
                                }
                                // The whole code-to-name map is also stored as JSON under
                                // "fieldinfo".
                                String fieldInfoJson = new Gson().toJson(queryField);
                                ShareDataUtil.getInstance(mContext).saveString("fieldinfo", fieldInfoJson);
                            }
                        } else {
                            // Reached when code is "0" but "data" is missing or not an object.
                            ToastUtils.showLong(mContext, "服务异常请联系管理员");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void onError(Object error) {
                // Network failures only raise a toast; queryField stays as it was.
                ToastUtils.showLong(mContext, "网络连接失败，请稍后再试");
            }

            @Override
            public void onDownLoad(float rate, long fileSize) {

            }
        });
    }

    /**
     * Finds every view, builds the history labels and their tap handling, and wires the input, the
     * result grid, the selection listeners and the bottom web page.
     */
    private void initView() {
        history = findViewById(R.id.history);
        querylayout = findViewById(R.id.querylayout);
        Log.e("historyset", "读取总量：" + historyset.size() + "个");
        // With no history the whole history section is hidden and no labels are built.
        if (historyset.size() == 0) {
            querylayout.setVisibility(View.GONE);
        } else {
            mVals = historyset.toArray(new String[0]);
            textViewList.clear();
            for (int i = 0; i < mVals.length; i++) {
                TextView viewitem = (TextView) LayoutInflater.from(mContext).inflate(
                        R.layout.search_lable_tv, history, false);
                String val = mVals[i];
                // The label drops the field code. "c1:Color:red" shows as "Color:red", and the
                // full string stays in the tag for removal and replay.
                viewitem.setText(val.substring(val.indexOf(":") + 1));
                viewitem.setTag(mVals[i]);
                viewitem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String tag = (String) v.getTag();
                        // In edit mode a tap deletes the entry from the set, the grid and storage
                        // at once.
                        if (isEdit) {
                            //编辑状态
                            historyset.remove(tag);
                            history.removeView(v);
                            // Only the label grid is hidden here; querylayout keeps its
                            // visibility.
                            if (historyset.size() == 0) {
                                history.setVisibility(View.GONE);
                            }
                            Log.e("historyset", "移除：" + tag + "，剩" + historyset.size() + "个");
                            ShareDataUtil.getInstance(mContext).saveSet("HISTORY", historyset);
                        } else {
                            querylayout.setVisibility(View.GONE);
                            // Replay needs exactly three parts. "c1:Color:red" splits into c1,
                            // Color and red, but a value with its own colon gives four parts and
                            // the tap does nothing.
                            String[] resval = tag.split(":");
                            if (resval.length == 3) {
                                mfieldCode = resval[0];
                                mfieldName = resval[1];
                                filename.setText(mfieldName);
                                String field = resval[2];
                                querycontent.setText(field);
                                searchGoods(mfieldCode, field, mfieldName);
                            }
                        }
                    }
                });
                textViewList.add(viewitem);

                history.addView(viewitem);
            }
        }
        historyedit = findViewById(R.id.historyedit);
        historyedit.setOnClickListener(this);

        querybtn = findViewById(R.id.querybtn);
        querybtn.setOnClickListener(this);
        cancelall = findViewById(R.id.cancelall);
        cancelall.setOnClickListener(this);

        querycontent = findViewById(R.id.querycontent);
        // Focuses the input so typing can start at once.
        querycontent.requestFocus();
        querycontent.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // onKey fires for both key down and key up; acting only on ACTION_UP runs one
                    // search per Enter press.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(SearchCenterActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                        String con = querycontent.getText().toString();
                        Log.e("historyset", "添加：" + mfieldCode + ":" + mfieldName + ":" + con);

                        HashSet<String> tempset = new HashSet<>();
                        if (!TextUtils.isEmpty(con)) {
                            // A new entry is added while the set is below 10. A repeat is allowed
                            // at any size because adding a string already present does not change
                            // a set.
                            if (historyset.size() < 10 || historyset.contains(mfieldCode + ":" + mfieldName + ":" + con)) {
                                historyset.add(mfieldCode + ":" + mfieldName + ":" + con);
                            } else {
                                // At 10 entries one element is removed before adding, so the size
                                // stays 10. HashSet keeps no insertion order, so the removed entry
                                // is whichever the iterator yields first.
                                Iterator<String> iterator = historyset.iterator();
                                if (iterator.hasNext()) {
                                    iterator.next();
                                    iterator.remove();
                                }
                                historyset.add(mfieldCode + ":" + mfieldName + ":" + con);
                            }
                        }
                        Log.e("historyset", "总量：" + historyset.size() + "进行保存");
                        // The set is saved and the search still runs when the text is empty; only
                        // the history update is skipped.
                        ShareDataUtil.getInstance(mContext).saveSet("HISTORY", historyset);
                        querylayout.setVisibility(View.GONE);
                        masktextview.setText("数据加载中，请稍候");
                        masktextview.setVisibility(View.VISIBLE);
                        searchGoods(mfieldCode, con, mfieldName);
                    }
                }
                // Returning false lets the key event continue to the edit text's default handling.
                return false;
            }
        });
        querycontent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int length = s.length();
                // Fires only when text that had characters becomes empty, for example clearing
                // "red" gives length 0 with before 3. It then empties the grid and its date
                // headers; typing into an empty box does not.
                if (length == 0 && before != 0) {
                    photoBeans.clear();
                    adapter.clearTile();
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        filename = findViewById(R.id.filename);
        filename.setOnClickListener(this);
        poplayout = findViewById(R.id.poplayout);
        poplayout.setOnClickListener(this);

        alltitle = findViewById(R.id.alltitle);
        masktextview = findViewById(R.id.masktextview);
        masktextview.setOnClickListener(this);
        searchimg = findViewById(R.id.searchimg);
        searchimg.setOnClickListener(this);
        okall = findViewById(R.id.okall);
        okall.setOnClickListener(this);
        toptool = findViewById(R.id.toptool);
        mSwipeRefreshLayout = findViewById(R.id.swipefresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh does not reload data; it only stops the spinner after one
                // second.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }, 1000);
            }
        });

        recyclerView = findViewById(R.id.recycler_view);
        // Four columns, matching the span count given to the spacing decoration.
        GridLayoutManager layoutManager = new GridLayoutManager(mContext, 4);
        float dividerPx = mContext.getResources().getDimensionPixelOffset(R.dimen.divider);
        recyclerView.addItemDecoration(new GridSpaceItemDecoration(4, (int) dividerPx, 10));
        recyclerView.setLayoutManager(layoutManager);
        photoBeans = new ArrayList<>();
        adapter = new PhotoAlbumAdapter(mContext, photoBeans, recyclerView);
        recyclerView.setAdapter(adapter);

        adapter.setPlayVideoListener(new PhotoAlbumAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                //点击图片跳转到图片浏览界面
                Constant.previewphotoBeans = photoBeans;
                // The full result list is handed over through the static
                // Constant.previewphotoBeans, and the extras name the tapped photo.
                Intent intent = new Intent(mContext, MultiplePreviewActivity.class);
                Bundle bundle = new Bundle();
                String id = photoBeans.get(position).getId();
                bundle.putString("imageId", id);
                String imageSrc = photoBeans.get(position).getImageSrc();
                bundle.putString("imageUrl", imageSrc);
                bundle.putInt("position", position);
                intent.putExtras(bundle);
                // Request code 10001 identifies this preview when it returns a result.
                startActivityForResult(intent, 10001);
            }

            @Override
            public boolean onItemLongClick(View v, int position) {
                //长按
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) bottomtool.getLayoutParams();
                // Stores the web view's current height before selection starts so the page's reset
                // or cancel can restore it later.
                savedToolHeight = lp.height;
                // changeMode(false) puts the adapter into selection mode; onBackPressed checks
                // isNormalMode to tell the two modes apart.
                adapter.changeMode(false);
                photoBeans.get(position).setCheck(true);
                adapter.notifyDataSetChanged();

                toptool.setVisibility(View.VISIBLE);
                alltitle.setText("已选中1个图片");
                bottomtool.setVisibility(View.VISIBLE);
                return true;
            }

            @Override
            public void closeInputkey() {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(SearchCenterActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        adapter.setWatchChooseListener(new PhotoAlbumAdapter.WatchChooseListener() {
            @Override
            public void watchList(List<PhotoBean> photoBS) {
                // Recounts checked photos on each change instead of tracking a running total.
                int count = 0;
                for (int i = 0; i < photoBS.size(); i++) {
                    if (photoBS.get(i).isCheck())
                        count++;
                }
                // Unchecking the last photo leaves selection mode and hides both toolbars.
                if (count == 0) {
                    adapter.changeMode(true);
                    toptool.setVisibility(View.GONE);
                    bottomtool.setVisibility(View.GONE);
                    alltitle.setText("已选中0个图片");

                    Handler handler = new Handler(Looper.getMainLooper());
                    // The refresh after leaving selection mode is deferred by 30 ms instead of
                    // running immediately.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    }, 30);
                } else {
                    // For example, three checked photos give the title with the number 3.
                    alltitle.setText("已选中" + count + "个图片");
                }
            }
        });
        initBottomToolbar();
    }

    /**
     * Loads the remote page into the bottom web view, turns on JavaScript and exposes a
     * JavaScriptInterface under the name "Native". That interface is built with this activity, the
     * ActionListener whose onAction handles the page's requests.
     */
    private void initBottomToolbar() {
        bottomtool = findViewById(R.id.bottomtool);
        bottomtool.loadUrl("https://ai.example/#/embed");
        WebSettings ws = bottomtool.getSettings();
        ws.setJavaScriptEnabled(true);
        bottomtool.addJavascriptInterface(new JavaScriptInterface(this), "Native");
    }

    /**
     * Builds one picker row per query field from queryField. HashMap order decides the row order.
     */
    private List<Popitembean> displaydirs() {
        List<Popitembean> dirs = new ArrayList<>();
        Set<String> strings = queryField.keySet();
        for (String key : strings) {
            Popitembean dir = new Popitembean();
            dir.setId(key);
            dir.setName(queryField.get(key));
            // A row is marked chosen when its display name equals the field label's text. The
            // label holds a name, not a code, so two fields sharing a name would both be marked.
            if (queryField.get(key).equals(filename.getText().toString())) {
                dir.setChooseFlag(true);
            } else {
                dir.setChooseFlag(false);
            }
            dirs.add(dir);
        }
        return dirs;
    }

    /**
     * Replaces the panel's content with a freshly inflated list, then slides the panel in, or out
     * if it is already visible.
     */
    private void showPopListView(View v) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.pop_list, null);
        handleListView(view);
        poplayout.removeAllViews();
        DisplayUtils displayUtils = new DisplayUtils(mContext);
        poplayout.addView(view);
        // The panel's current visibility decides the direction, so the same call opens or closes
        // it.
        poplinetoolAnimator(!(poplayout.getVisibility() == View.VISIBLE), poplayout);
    }

    /**
     * Sets up the picker list with a vertical layout and dividers, and creates the list and
     * adapter that onClick fills afterward.
     */
    private void handleListView(View view) {
        RecyclerView popListView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager manager = new LinearLayoutManager(mContext);
        manager.setOrientation(LinearLayoutManager.VERTICAL);

        RecycleViewDivider primarydivider = new RecycleViewDivider(mContext, DividerItemDecoration.VERTICAL,
                mContext.getResources().getDimensionPixelOffset(R.dimen.divider), mContext.getColor(R.color.toptool));
        popListView.addItemDecoration(primarydivider);

        popListView.setLayoutManager(manager);

        // Each call replaces popitembeans and popListAdapter, so they must be filled after
        // showPopListView, as the filename click does.
        popitembeans = new ArrayList<>();
        popListAdapter = new PopListAdapter(mContext, popitembeans);
        popListAdapter.setOnItemClickListener(new PopListAdapter.OnItemClickListener() {
            @Override
            public void onItemClickListener(View view, int position) {

                // Picking a field closes the panel and makes the chosen field current for the next
                // search.
                poplinetoolAnimator(false, poplayout);

                mfieldCode = popitembeans.get(position).getId();
                mfieldName = popitembeans.get(position).getName();
                filename.setText(popitembeans.get(position).getName());
                // Clearing the input also triggers the text watcher, which empties the result grid
                // if the box had text.
                querycontent.setText("");
            }
        });

        popListView.setAdapter(popListAdapter);
    }

    /**
     * Animates a panel over 200 ms at constant speed: its first child slides down from one panel
     * height above while the panel fades in, or the reverse when hiding.
     */
    private void poplinetoolAnimator(boolean isShow, ViewGroup panel) {
        AnimatorSet set = new AnimatorSet();
        // The panel must be visible before animating, otherwise the fade-in would not be seen.
        panel.setVisibility(View.VISIBLE);
        if (isShow) {
            set.playTogether(
                    ObjectAnimator.ofFloat(panel.getChildAt(0), "translationY", -panel.getHeight(), 0f),
                    ObjectAnimator.ofFloat(panel, "alpha", 0f, 1.0f)
            );
        } else {
            set.playTogether(
                    ObjectAnimator.ofFloat(panel.getChildAt(0), "translationY", 0f, -panel.getHeight()),
                    ObjectAnimator.ofFloat(panel, "alpha", 1.0f, 0f)
            );
        }

        set.setDuration(200);
        set.setInterpolator(new LinearInterpolator());
        set.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Only when a hide ends is the panel set to GONE, so it stops taking touches; a
                // show leaves it visible.
                panel.setVisibility(isShow ? View.VISIBLE : View.GONE);
            }
        });
        set.start();
    }

    /**
     * Empties the grid immediately, then after 300 ms queries the API with the stored stateId, the
     * field code and the value. The mask text shows the outcome.
     */
    private void searchGoods(final String fieldCode, final String fieldValue, final String fieldName) {
        Log.e("searchGoods", "fieldCode:" + fieldCode + ",fieldValue:" + fieldValue + ",fieldName:" + fieldName);
        // Clearing first leaves no stale photos from the last query while the request runs.
        photoBeans.clear();
        adapter.notifyDataSetChanged();

        Handler handler = new Handler();
        // new Handler() uses the calling thread's looper, so this must be called from the UI
        // thread, as every caller here does.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // stateId comes from initSearchField's response; before it arrives, the query gets
                // whatever ShareDataUtil returns for a missing key.
                String state = ShareDataUtil.getInstance(mContext).getString("stateId");
                Webapi webapi = new Webapi(mContext);
                webapi.queryFileList(state, fieldCode, fieldValue, new HttpRequest.OnResponseLister<String>() {
                    @Override
                    public void onResponse(String result) {
                        Log.e("queryFileList", result);
                        //解析返回结果并显示出来
                        try {
                            JSONObject response = new JSONObject(result);
                            // On code "0" a missing "data" array shows a toast and the no-results
                            // mask; otherwise the array goes to displayAllpictureFromUrl.
                            if ("0".equals(response.optString("code"))) {
                                JSONArray jsonArray = response.optJSONArray("data");
                                if (jsonArray == null) {
                                    ToastUtils.showLong(mContext, "暂未查询到符合条件的物品");
                                    masktextview.setText("暂无商品");
                                    return;
                                }
                                displayAllpictureFromUrl(response.optJSONArray("data"));
                            } else if ("000002".equals(response.optString("code"))) {
                                MessageEvent msgEvent = new MessageEvent(SmartListActivity.class.getName(), "loginagain", "token过期重新登录", null);
                                EventBus.getDefault().post(msgEvent);
                                SearchCenterActivity.this.finish();
                            } else {
                                // Any other code shows the server's msg, or a default network
                                // message if msg is absent.
                                ToastUtils.showLong(mContext, response.optString("msg", "网络连接失败，请稍后再试"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Object error) {
                        // Request failures are only logged, so the loading mask stays as it was.
                        Log.e("smartlist", String.valueOf(error));
                    }

                    @Override
                    public void onDownLoad(float rate, long fileSize) {
                    }
                });

            }
        }, 300);

    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; ids with no case are ignored.
        switch (v.getId()) {
            case R.id.querybtn:
                String con = querycontent.getText().toString();
                Log.e("historyset", "添加：" + mfieldCode + ":" + mfieldName + ":" + con);
                if (!TextUtils.isEmpty(con)) {
                    // Same 10-entry history rule as the Enter-key path, with one arbitrary entry
                    // removed when full and the new one is not already present.
                    if (historyset.size() < 10 || historyset.contains(mfieldCode + ":" + mfieldName + ":" + con)) {
                        historyset.add(mfieldCode + ":" + mfieldName + ":" + con);
                    } else {
                        Iterator<String> iterator = historyset.iterator();
                        if (iterator.hasNext()) {
                            iterator.next();
                            iterator.remove();
                        }
                        historyset.add(mfieldCode + ":" + mfieldName + ":" + con);
                    }
                }
                Log.e("historyset", "总量：" + historyset.size() + "进行保存");
                ShareDataUtil.getInstance(mContext).saveSet("HISTORY", historyset);
                querylayout.setVisibility(View.GONE);

                masktextview.setText("数据加载中，请稍候");
                masktextview.setVisibility(View.VISIBLE);
                searchGoods(mfieldCode, con, mfieldName);
                break;
            // showPopListView must run first because it creates the list and adapter filled on the
            // next lines.
            case R.id.filename:
                showPopListView(filename);
                popitembeans.clear();
                popitembeans.addAll(displaydirs());
                popListAdapter.notifyDataSetChanged();
                break;
            case R.id.poplayout:
                poplinetoolAnimator(false, poplayout);
                break;
            case R.id.okall:
                TextView ok = (TextView) v;
                String oktext = ok.getText().toString();
                // The button's own text holds the state: from "全选" it selects all and changes the
                // text; otherwise it clears all and changes it back.
                if ("全选".equals(oktext)) {
                    ok.setText("全不选");
                    adapter.setAllChoose(true);
                } else {
                    ok.setText("全选");
                    adapter.setAllChoose(false);
                }

                break;
            case R.id.cancelall:
                // Clears every selection and hides both toolbars.
                adapter.setAllChoose(false);
                toptool.setVisibility(View.GONE);
                bottomtool.setVisibility(View.GONE);
                break;
            case R.id.historyedit:
                // Switches edit mode and swaps the history icon to match.
                isEdit = !isEdit;
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                        isEdit ? R.drawable.historydel : R.drawable.history);
                historyedit.setImageBitmap(bitmap);
                Drawable drawable = getDrawable(R.drawable.remove);
                for (int i = 0; i < textViewList.size(); i++) {
                    TextView viewitem = textViewList.get(i);
                    // setCompoundDrawables uses the drawable's bounds, so they must be set; one
                    // drawable instance is shared by every label.
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    viewitem.setCompoundDrawables(null, null, isEdit ? drawable : null, null);
                    if (isEdit) {
                        viewitem.setCompoundDrawablePadding(10);
                    }
                }
                break;
            case R.id.searchimg:
                finish();
                break;
            case R.id.masktextview:
                // Tapping the mask only hides the soft keyboard.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(SearchCenterActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                break;
        }
    }

    /**
     * Turns the API's photo array into PhotoBeans and adds a date header for each new day. An
     * empty array only changes the mask text and leaves it showing.
     */
    private void displayAllpictureFromUrl(JSONArray data) {
        if (data.length() == 0) {
            masktextview.setText("未查询到相关数据");
            return;
        }
        masktextview.setVisibility(View.GONE);
        try {
            // Any malformed item, such as a missing gmtCreate, throws and stops parsing, leaving
            // the items read so far in the list without headers.
            photoBeans.clear();
            for (int i = 0; i < data.length(); i++) {
                JSONObject object = data.getJSONObject(i);
                PhotoBean photoBean = new PhotoBean();
                photoBean.setCheck(false);
                long gmtcreate = object.getLong("gmtCreate");
                photoBean.setGmtCreate(String.valueOf(gmtcreate));
                photoBean.setId(object.getString("id"));
                photoBean.setState(object.getString("state"));
                photoBean.setImageSrc(object.getString("imageSrc"));
                photoBeans.add(photoBean);
            }

            adapter.clearTile();
            Set<String> days = new HashSet<>();
            for (int j = 0; j < photoBeans.size(); j++) {
                // Each photo is keyed by its gmtCreate formatted as year-month-day, and the first
                // photo of each new day gets a header.
                String day = TimeUtils.longToString(Long.parseLong(photoBeans.get(j).getGmtCreate()), "yyyy-MM-dd");
                if (!days.contains(day)) {
                    // The position counts each earlier header as one slot. With three photos on
                    // day A and then one on day B, headers go at 0 (0 headers plus j 0) and 4 (1
                    // header plus j 3).
                    adapter.addTitle(days.size() + j, day);
                    days.add(day);
                }
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //更新图库
    public void refrushData(List<String> photoids) {
        //根据id集合从数据库中移除
        for (int i = 0; i < photoids.size(); i++) {
            String id = photoids.get(i);
            HashMap<String, String> map = new HashMap<>();
            map.put("id", id);
            // Deletes the row with this id from the local "imagethum" table; a negative result is
            // logged as a failure and the loop continues.
            long delete = BSApplication.getDBSignalInstance().deleteItem("imagethum", map);
            Log.e("refrushData-delete", "删除结果：" + (delete < 0 ? false : true));
        }

        // Removes the same ids from the shown list with the iterator, which avoids a
        // ConcurrentModificationException while removing during the loop.
        Iterator<PhotoBean> iterator = photoBeans.iterator();
        while (iterator.hasNext()) {
            PhotoBean next = iterator.next();
            String id = next.getId();
            if (photoids.contains(id)) {
                iterator.remove();
            }
        }
        // Returns the adapter to normal mode after the removal.
        adapter.changeMode(true);
        adapter.notifyDataSetChanged();

    }

    /**
     * Bitmap转byte[]
     */
    public static byte[] bmpToByteArray(Bitmap bmp) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        return output.toByteArray();
    }

    /**
     * Makes a request id by adding the current millisecond count to the type, for example
     * "webpage" followed by the digits; a null type gives the digits alone.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    @Override
    public void onBackPressed() {
        // In selection mode, back clears the selection and hides the toolbars instead of leaving
        // the screen.
        if (adapter.isNormalMode()) {
            super.onBackPressed();
        } else {
            adapter.setAllChoose(false);
            toptool.setVisibility(View.GONE);
            bottomtool.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAction(ActionType action, String param) {
        // param must be JSON with a "callbackId". Without it getString throws and nothing is
        // dispatched.
        try {
            JSONObject obj = new JSONObject(param);
            MessageHandler handler = new MessageHandler();
            // The callbackId is kept in the MessageHandler so a later excuteJs reply reaches the
            // page callback that made the request.
            handler.setUniqueId(obj.getString("callbackId"));
            // Only NATIVE_METHOD and DEVICE_OPENWEB are handled; other action types are ignored.
            switch (action) {
                case NATIVE_METHOD:
                    invokeNativeMethod(handler, param);
                    break;
                case DEVICE_OPENWEB:
                    openActivity(handler, param);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens AISearchActivity with the request's "url" passed as the "aiurl" extra; a missing url
     * throws and is only logged.
     */
    private void openActivity(MessageHandler handler, String param) {
        try {
            JSONObject jsonParam = new JSONObject(param);
            String url = jsonParam.getString("url");
            Intent intent = new Intent(mContext, AISearchActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("aiurl", url);
            intent.putExtras(bundle);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the nested "param" object and branches on its "action" string. Some branches reply
     * through excuteJs; others only change the UI or start an activity.
     */
    private void invokeNativeMethod(MessageHandler handler, String param) {
        try {
            JSONObject jsonParam = new JSONObject(param);
            JSONObject jsonObject = jsonParam.getJSONObject("param");
            String action = jsonObject.getString("action");
            // Replies with one "id:imageSrc" string per checked photo, or an empty list if none
            // are checked or the data list is null.
            if ("choosepics".equals(action)) {
                List<String> paths = new ArrayList<>();
                //获取回调数据并返回
                List<PhotoBean> dataList = adapter.getDataList();
                if (dataList != null) {
                    for (int i = 0; i < dataList.size(); i++) {
                        PhotoBean photoBean = dataList.get(i);
                        if (photoBean.isCheck()) {
                            paths.add(photoBean.getId() + ":" + photoBean.getImageSrc());
                        }
                    }
                }
                handler.setRes(paths);
                handler.setSuccess(true);
                handler.setRunning(false);
                bottomtool.excuteJs(handler);
            } else if ("addwebviewheight".equals(action)) {
                //增加webView的高度
                int height = jsonObject.optInt("height");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Layout changes are posted to the UI thread because views may only be
                        // changed there.
                        LinearLayout.LayoutParams webparam = (LinearLayout.LayoutParams) bottomtool.getLayoutParams();
                        DisplayUtils display = new DisplayUtils(mContext);
                        webparam.height = height == 0 ? (display.getHeight() / 2) : height;
                        bottomtool.setLayoutParams(webparam);
                    }
                });


            } else if ("resetwebviewheight".equals(action)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayout.LayoutParams webparam = (LinearLayout.LayoutParams) bottomtool.getLayoutParams();
                        // Restores the height saved at the long press and hides both toolbars,
                        // leaving the selection state unchanged.
                        webparam.height = savedToolHeight;
                        bottomtool.setLayoutParams(webparam);
                        toptool.setVisibility(View.GONE);
                        bottomtool.setVisibility(View.GONE);
                    }
                });

            } else if ("cancel".equals(action)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Unlike the reset action, cancel also resets the adapter's state before
                        // restoring the height and hiding the toolbars.
                        adapter.resetState();
                        LinearLayout.LayoutParams webparam = (LinearLayout.LayoutParams) bottomtool.getLayoutParams();
                        webparam.height = savedToolHeight;
                        bottomtool.setLayoutParams(webparam);
                        toptool.setVisibility(View.GONE);
                        bottomtool.setVisibility(View.GONE);
                    }
                });

            } else if ("tolink".equals(action)) {

                // Opens the given URL with ACTION_VIEW; a missing "url" throws and is only logged.
                String linkUrl = jsonObject.getString("url");
                Uri uri = Uri.parse(linkUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } else if ("wechatshow".equals(action)) {

                // Shares a webpage message to a WeChat chat session, using the app id constant.
                IWXAPI wxapi = WXAPIFactory.createWXAPI(this, WE_CHAT_APP_ID);
                WXWebpageObject webpage = new WXWebpageObject();
                String urlstr = jsonObject.optString("url");
                // optString returns an empty string for a missing key, so the length check picks
                // the default page URL.
                urlstr = (urlstr == null || urlstr.length() == 0) ? "https://web.example" : urlstr;
                webpage.webpageUrl = urlstr;
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = "您收到新的图片分享-云图AI";
                String numstr = jsonObject.optString("num");
                // The count defaults to 1 when "num" is missing or empty.
                msg.description = "共有" + ((numstr == null || numstr.length() == 0) ? "1" : numstr) + "张图片，立即查看";
                Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.logot);
                // The thumbnail is the app logo resource, converted to PNG bytes.
                msg.thumbData = bmpToByteArray(thumb);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("webpage");
                req.message = msg;
                req.scene = SendMessageToWX.Req.WXSceneSession;
                wxapi.sendReq(req);
            } else if ("imageSync".equals(action)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Reads the ids on the UI thread and passes them to refrushData; a
                            // missing "ids" array does nothing.
                            JSONArray ids = jsonObject.optJSONArray("ids");
                            if (ids != null) {
                                List<String> photoids = new ArrayList<>();
                                for (int i = 0; i < ids.length(); i++) {
                                    String id = ids.getString(i);
                                    photoids.add(id);
                                }
                                refrushData(photoids);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

                // The success reply is sent right away and may reach the page before the posted
                // removal has run.
                handler.setSuccess(true);
                handler.setRunning(false);
                bottomtool.excuteJs(handler);
            } else if ("screen".equals(action)) {
                // Replies with the screen width and height from DisplayUtils in a JSBean whose
                // page name is "screen".
                DisplayUtils displayUtils = new DisplayUtils(mContext);
                JSBean jsBean = new JSBean();
                Map<String, Object> data = new HashMap<>();
                data.put("width", displayUtils.getWidth());
                data.put("height", displayUtils.getHeight());
                jsBean.setData(data);
                jsBean.setPageName("screen");

                handler.setRes(jsBean);
                handler.setSuccess(true);
                handler.setRunning(false);
                bottomtool.excuteJs(handler);
            } else if ("listbysearch".equals(action)) {
                String fieldCode = jsonObject.optString("fieldCode");
                String fieldValue = jsonObject.optString("fieldValue");
                String fieldName = jsonObject.optString("fieldName");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
