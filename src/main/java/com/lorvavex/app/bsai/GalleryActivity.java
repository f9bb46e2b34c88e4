/*
 * Shows a team's cached image thumbnails in a four-column grid, filtered by two dropdowns, next to
 * two web-view panes; three tabs switch between the panes. On creation it reads the stored team
 * id, creates three local tables, and fills both dropdowns from those tables. It then asks the
 * server for changes since the last saved sync time. The reply handler removes and re-inserts
 * thumbnail rows and saves the new sync time under the team id. When the reply names a different
 * team, it also rebuilds the team and state lists together with their tables, then reads the first
 * state's thumbnails from the database into the grid.
 */
package com.lorvavex.app.bsai;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.com.solvitro.library.ActionListener;
import cn.com.solvitro.library.ActionType;
import cn.com.solvitro.library.ExtendsWebView;
import cn.com.solvitro.library.JavaScriptInterface;
import cn.com.solvitro.library.MessageHandler;
import cn.com.solvitro.library.WebViewClientSelf;

import com.lorvavex.app.bsai.adapter.BSDatabaseHelper;
import com.lorvavex.app.bsai.adapter.PhotoAlbumAdapter;
import com.lorvavex.app.bsai.adapter.SpinnerAdapter;
import com.lorvavex.app.bsai.bean.PhotoBean;
import com.lorvavex.app.bsai.bean.RootDirBean;
import com.lorvavex.app.bsai.bean.SubDirBean;
import com.lorvavex.app.bsai.database.DataBaseUtils;
import com.lorvavex.app.bsai.utils.ShareDataUtil;
import com.lorvavex.app.bsai.view.tabitem.TabItem;
import com.lorvavex.app.bsai.webapi.Webapi;

import fastdev.cn.hesc.tools.DisplayUtils;
import fastdev.cn.hesc.tools.TimeUtils;
import fastdev.cn.hesc.tools.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import webutil.hesc.com.request.HttpRequest;

@Deprecated
public class GalleryActivity extends BasicActivity implements View.OnClickListener, ActionListener {
    /**
     * Clicks on these three tabs reach onClick, which shows exactly one of the three panes
     * declared below.
     */
    private TabItem zhihuifenlei;
    private TabItem tukufenlei;
    private TabItem myfenlei;
    private LinearLayoutCompat zhihui;
    private LinearLayoutCompat tuku;
    private LinearLayoutCompat my;
    /**
     * Both web views get the same setup from webviewSetting, including a JavaScript bridge
     * registered as "Native".
     */
    private ExtendsWebView zhwebview;
    private ExtendsWebView mywebview;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private PhotoAlbumAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * The grid adapter is given this same list instance, so displayAllpicture adds beans here and
     * then notifies the adapter; replacing the list object would detach it from the grid.
     */
    private List<PhotoBean> photoBeans;
    private AppCompatSpinner rootdir;
    private SpinnerAdapter rootdirAdapter;
    /**
     * Loaded from the rootdir table at start and later cleared and refilled in place, so the
     * dropdown adapter keeps pointing at the same list.
     */
    private List<RootDirBean> rootDirBeanList;
    private AppCompatSpinner subdir;
    private SpinnerAdapter subdirAdapter;
    private List<SubDirBean> subDirBeanList;
    /**
     * Read from shared data under "teamId". It is also the shared-data key for this team's last
     * sync time, and a sync reply naming another team replaces it.
     */
    private String rootDirId;//团队ID
    private Webapi webapi;
    private BSDatabaseHelper dataBaseHelper;
    private DataBaseUtils dataBaseUtils;
    private Set<String> deleteID;
    /**
     * Maps each fieldKey to its fieldCode from the most recent reply that carried fieldParamList;
     * it stays null until such a reply arrives.
     */
    private Map<String, String> queryField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        // Order matters: initView reads rootDirId and the tables, so the team id and database must
        // be ready before it runs.
        webapi = new Webapi(mContext);
        rootDirId = ShareDataUtil.getInstance(mContext).getString("teamId");
        initDatabase();
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // Closes the helper opened in initDatabase; dataBaseUtils must not be used after this
        // point.
        dataBaseHelper.close();
        super.onDestroy();
    }

    private void initDatabase() {
        // The column arrays below must match the keys used later by insertItem and queryColumn,
        // since rows travel as column-name-to-string maps.
        dataBaseHelper = new BSDatabaseHelper(mContext, "baaidb", 1);
        dataBaseUtils = new DataBaseUtils(mContext, dataBaseHelper);
        dataBaseUtils.open();
        // In imagethum, grouptime holds only the day of gmtCreate, and createtime holds the local
        // clock in milliseconds at insertion.
        String[] IMAGETHUM = {"id", "imageSrc", "state", "teamId", "gmtCreate", "grouptime", "createtime"};
        dataBaseUtils.createTable("imagethum", IMAGETHUM);
        String[] ROOTDIR = {"teamId", "name", "chooseFlag", "createtime"};
        dataBaseUtils.createTable("rootdir", ROOTDIR);
        String[] SUBDIR = {"name", "state", "teamName", "teamId", "createtime"};
        dataBaseUtils.createTable("subdir", SUBDIR);
    }

    private void initView() {
        zhihuifenlei = findViewById(R.id.zhihuifenlei);
        zhihuifenlei.setOnClickListener(this);
        tukufenlei = findViewById(R.id.tukufenlei);
        tukufenlei.setOnClickListener(this);
        myfenlei = findViewById(R.id.myfenlei);
        myfenlei.setOnClickListener(this);

        zhihui = findViewById(R.id.zhihui);
        tuku = findViewById(R.id.tuku);
        my = findViewById(R.id.my);

        zhwebview = findViewById(R.id.zhwebview);
        webviewSetting(zhwebview);
        mywebview = findViewById(R.id.mywebview);
        webviewSetting(mywebview);

        mSwipeRefreshLayout = findViewById(R.id.swipefresh);
        recyclerView = findViewById(R.id.recycler_view);
        // Four thumbnails per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 4);
        recyclerView.setLayoutManager(gridLayoutManager);

        // Pull-to-refresh does not resync; it only hides the refresh indicator after one second.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A Handler built without a looper uses the current thread's looper, here the main
                // thread, so the indicator is changed on the UI thread.
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                },1000);
            }
        });

        photoBeans = new ArrayList<>();
        adapter = new PhotoAlbumAdapter(mContext, photoBeans,recyclerView);
        recyclerView.setAdapter(adapter);

        // The list is read from the cached table before any network call, so teams from the last
        // session appear at once.
        rootDirBeanList = getRootDirBeanList();
        rootdir = findViewById(R.id.rootdir);
        DisplayUtils displayUtils = new DisplayUtils(mContext);
        // The dropdown spans the display width and opens spinnerheight pixels below its anchor.
        rootdir.setDropDownWidth(displayUtils.getWidth());
        rootdir.setDropDownVerticalOffset(mContext.getResources().getDimensionPixelOffset(R.dimen.spinnerheight));
        rootdirAdapter = new SpinnerAdapter(mContext, rootDirBeanList);
        rootdir.setAdapter(rootdirAdapter);
        // Selection only logs the position; choosing another team does not reload the grid.
        rootdir.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
                Log.e("rootdir", position + "");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // States are filtered by the stored team id, so only rows tagged with that team in the
        // subdir table appear.
        subDirBeanList = getSubDirBeanList(rootDirId);
        subdir = findViewById(R.id.subdir);
        subdir.setDropDownWidth(new DisplayUtils(mContext).getWidth());
        subdir.setDropDownVerticalOffset(mContext.getResources().getDimensionPixelOffset(R.dimen.spinnerheight));
        subdirAdapter = new SpinnerAdapter(mContext, subDirBeanList);
        subdir.setAdapter(subdirAdapter);
        // As with the team dropdown, picking a state only logs it and does not refresh the
        // thumbnails.
        subdir.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
                Log.e("subdir", position + "");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The sync starts last because its reply handler notifies the adapters and spinners
        // created above.
        getInitData();
    }

    private void getInitData() {
        // A value of 0 is sent when no team is stored or no time was saved for it. For example, a
        // saved 5000 is sent as is, while Long.MIN_VALUE, which is treated as "nothing saved",
        // leaves 0.
        long updateTime = 0;
        if (!TextUtils.isEmpty(rootDirId)) {
            long requestTime = ShareDataUtil.getInstance(mContext).getLong(rootDirId);
            if (requestTime != Long.MIN_VALUE) {
                updateTime = requestTime;
            }
        }
        webapi.imageSync(updateTime, new HttpRequest.OnResponseLister<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("imageSync GA:",response);
                try {
                    // Only code "0" is handled as success; any other code shows the reply's msg,
                    // or a fallback text.
                    JSONObject jsonObject = new JSONObject(response);
                    if ("0".equals(jsonObject.optString("code"))) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        if (data != null) {
                            // Ids of the products deleted or changed on the server since the last
                            // sync. The set is rebuilt on every successful reply, and their cached
                            // rows are removed before the changed products go in again.
                            deleteID = new HashSet<>();
                            JSONArray productIdList = data.optJSONArray("productIdList");
                            if (productIdList != null) {
                                for (int i = 0; i < productIdList.length(); i++) {
                                    String id = productIdList.getString(i);
                                    deleteID.add(id);
                                }
                            }
                            // Deletion runs before insertion, so an id listed in both lists ends
                            // up with only its fresh row.
                            dataBaseUtils.deleteByIds("imagethum", deleteID);
                            JSONArray productUpdateList = data.optJSONArray("productUpdateList");
                            if (productUpdateList != null) {
                                for (int i = 0; i < productUpdateList.length(); i++) {
                                    JSONObject itemObject = productUpdateList.getJSONObject(i);
                                    Map<String, String> item = new HashMap<>();
                                    item.put("id", itemObject.optString("id"));
                                    item.put("imageSrc", itemObject.optString("imageSrc"));
                                    item.put("state", itemObject.optString("state"));
                                    item.put("teamId", itemObject.optString("teamId"));
                                    item.put("gmtCreate", itemObject.optString("gmtCreate"));
                                    // Only the day part of gmtCreate is kept, so images created on
                                    // the same day share one grouptime value.
                                    item.put("grouptime", TimeUtils.longToString(itemObject.optLong("gmtCreate"), "yyyy-MM-dd"));
                                    // displayAllpicture orders by this column.
                                    item.put("createtime", System.currentTimeMillis() + "");
                                    long insertret = dataBaseUtils.insertItem("imagethum", item);
                                    Log.e("insert", insertret + "");
                                }
                            }

                            JSONArray fieldParamList = data.optJSONArray("fieldParamList");
                            if (fieldParamList != null) {
                                queryField = new HashMap<>();
                                for (int i = 0; i < fieldParamList.length(); i++) {
                                    JSONObject field = fieldParamList.getJSONObject(i);
                                    queryField.put(field.optString("fieldKey"), field.optString("fieldCode"));
                                }
                            }

                            // The server's updateTime is saved under the reply's teamId, and the
                            // next getInitData for that team sends it. A missing teamId gives "",
                            // which never equals a stored id and so leads into the rebuild branch
                            // below.
                            String teamId = data.optString("teamId");
                            long updateTime = data.optLong("updateTime");
                            ShareDataUtil.getInstance(mContext).saveLong(teamId, updateTime);

                            if (!teamId.equals(rootDirId)) {//teamId不一致，说明切换了团队/新团队的第一次操作
                                rootDirId = data.optString("teamId");
                                ShareDataUtil.getInstance(mContext).saveString("teamId", rootDirId);
                                // The list and the table are both emptied, so they hold only the
                                // reply's teams; if teamList is absent, both stay empty.
                                rootDirBeanList.clear();
                                dataBaseUtils.clearTable("rootdir");
                                if (data.optJSONArray("teamList") != null) {//以全局为准 更新数据
                                    JSONArray teamList = data.getJSONArray("teamList");
                                    for (int i = 0; i < teamList.length(); i++) {
                                        JSONObject teamData = teamList.getJSONObject(i);
                                        RootDirBean rootDirBean = new RootDirBean();
                                        rootDirBean.setName(teamData.optString("name"));
                                        rootDirBean.setChooseFlag(teamData.optBoolean("chooseFlag"));
                                        // optInt gives 0 for a missing or non-numeric teamId.
                                        rootDirBean.setTeamId(teamData.optInt("teamId"));
                                        rootDirBeanList.add(rootDirBean);

                                        Map<String, String> params = new HashMap<>();
                                        params.put("teamId", teamData.optInt("teamId") + "");
                                        // The table was just cleared, so this count only skips a
                                        // team id that appears twice in the same teamList; the
                                        // in-memory list still gets both entries.
                                        long countRet = dataBaseUtils.getCount("rootdir", params);
                                        if (countRet == 0) {
                                            Map<String, String> item = new HashMap<>();
                                            item.put("teamId", teamData.optInt("teamId") + "");
                                            item.put("name", teamData.optString("name"));
                                            // chooseFlag is stored as "1" or "0";
                                            // getRootDirBeanList does not read it back.
                                            item.put("chooseFlag", teamData.optBoolean("chooseFlag") ? "1" : "0");
                                            item.put("createtime", System.currentTimeMillis() + "");
                                            long insertret = dataBaseUtils.insertItem("rootdir", item);
                                            Log.e("ROOTDIRTABLE", insertret + "");
                                        }
                                    }
                                }

                                rootdirAdapter.notifyDataSetChanged();
                                // Matching compares the string form of the int id, so a stored
                                // "12" matches teamId 12 but "012" would not. setSelection runs
                                // only when a match is found.
                                for (int i = 0; i < rootDirBeanList.size(); i++) {
                                    RootDirBean rootDirBean = rootDirBeanList.get(i);
                                    if (rootDirId.equals(String.valueOf(rootDirBean.getTeamId()))) {
                                        rootdir.setSelection(i, true);
                                        break;
                                    }
                                }

                                subDirBeanList.clear();
                                dataBaseUtils.clearTable("subdir");
                                if (data.optJSONArray("stateList") != null) {
                                    JSONArray stateList = data.getJSONArray("stateList");
                                    for (int i = 0; i < stateList.length(); i++) {
                                        JSONObject stateData = stateList.getJSONObject(i);
                                        SubDirBean subDirBean = new SubDirBean();
                                        subDirBean.setName(stateData.optString("name"));
                                        subDirBean.setState(stateData.optString("state"));
                                        subDirBean.setTeamName(stateData.optString("teamName"));
                                        subDirBeanList.add(subDirBean);

                                        Map<String, String> params = new HashMap<>();
                                        params.put("state", stateData.optString("state"));
                                        // Rows are deduplicated by state alone, so a state listed
                                        // twice gets one table row but two dropdown entries.
                                        long countRet = dataBaseUtils.getCount("subdir", params);
                                        if (countRet == 0) {
                                            Map<String, String> item = new HashMap<>();
                                            item.put("state", stateData.optString("state"));
                                            item.put("name", stateData.optString("name"));
                                            item.put("teamName", stateData.optString("teamName"));
                                            // Each row is tagged with the new team id so that
                                            // getSubDirBeanList(teamId) finds it on the next
                                            // start.
                                            item.put("teamId", rootDirId);
                                            item.put("createtime", System.currentTimeMillis() + "");
                                            long insertret = dataBaseUtils.insertItem("subdir", item);
                                            Log.e("SUBDIRTABLE", insertret + "");
                                        }
                                    }
                                    subdirAdapter.notifyDataSetChanged();

                                }
                            }


                            // This runs on every successful reply, including ones with an
                            // unchanged team, in which case the states come from the table read at
                            // start.
                            if (subDirBeanList.size() > 0) {//默认选中第一个条件，查询照片数据，进行展示
                                subdir.setSelection(0, true);
                                SubDirBean subDirBean = subDirBeanList.get(0);
                                displayAllpicture(teamId, subDirBean.getState());
                            }
                        }
                    } else {
                        ToastUtils.showLong(mContext, jsonObject.optString("msg", "图片同步异常"));
                    }
                } catch (Exception e) {
                    // An exception part way through leaves earlier deletes, inserts and saved
                    // values in place and skips the rest of the reply.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Object o) {
                // Network errors are only logged; the grid keeps whatever it already shows.
                Log.e("imageSync GA: ", o.toString());
            }

            @Override
            public void onDownLoad(float percent, long max) {

            }
        });
    }

    //展示图片数据
    private void displayAllpicture(String teamId, String state) {
        // Rows must match both teamId and state exactly.
        Map<String, String> params = new HashMap<>();
        params.put("teamId", teamId);
        params.put("state", state);
        // createtime is the order column, with false passed as the last argument; only these five
        // columns are copied into beans.
        List<Map<String, String>> maps = dataBaseUtils.queryColumn("imagethum", new String[]{"id", "imageSrc", "state", "teamId", "gmtCreate"}, params, "createtime", false);
        if (maps != null) {
            for (int i = 0; i < maps.size(); i++) {
                Map<String, String> stringStringMap = maps.get(i);
                PhotoBean pb = new PhotoBean();
                // Every bean starts unchecked.
                pb.setCheck(false);
                pb.setGmtCreate(stringStringMap.get("gmtCreate"));
                pb.setId(stringStringMap.get("id"));
                pb.setState(stringStringMap.get("state"));
                pb.setImageSrc(stringStringMap.get("imageSrc"));
                pb.setTeamId(stringStringMap.get("teamId"));
                // Beans are appended to the shared list, and one notify below redraws the whole
                // grid.
                photoBeans.add(pb);
            }
        }
        adapter.notifyDataSetChanged();
    }


    private List<RootDirBean> getRootDirBeanList() {
        List<RootDirBean> arr = new ArrayList<>();
        // chooseFlag is queried but not copied into the bean.
        List<Map<String, String>> maps = dataBaseUtils.queryColumn("rootdir", new String[]{"teamId", "name", "chooseFlag"}, null, null, false);
        if (maps != null) {
            for (int i = 0; i < maps.size(); i++) {
                Map<String, String> stringStringMap = maps.get(i);
                RootDirBean rd = new RootDirBean();
                // Integer.parseInt throws on a non-numeric teamId; rows written by this class
                // store the string form of an int.
                rd.setTeamId(Integer.parseInt(stringStringMap.get("teamId")));
                rd.setName(stringStringMap.get("name"));
                arr.add(rd);
            }
        }
        return arr;
    }

    private List<SubDirBean> getSubDirBeanList(String teamId) {
        List<SubDirBean> arr = new ArrayList<>();
        Map<String, String> params = new HashMap<>();
        params.put("teamId", teamId);
        // Only name and state are read, so teamName stays unset on these beans.
        List<Map<String, String>> maps = dataBaseUtils.queryColumn("subdir", new String[]{"name", "state"}, params, null, false);
        if (maps != null) {
            for (int i = 0; i < maps.size(); i++) {
                Map<String, String> stringStringMap = maps.get(i);
                SubDirBean sd = new SubDirBean();
                sd.setState(stringStringMap.get("state"));
                sd.setName(stringStringMap.get("name"));
                arr.add(sd);
            }
        }
        return arr;
    }


    private void webviewSetting(ExtendsWebView webView) {
        // JavaScript must be on for page scripts to reach the "Native" object registered below.
        webView.getSettings().setJavaScriptEnabled(true);
        // Both status callbacks are empty, so load success or failure causes no reaction here.
        webView.setWebViewClient(new WebViewClientSelf(GalleryActivity.this, new WebViewClientSelf.HttpStatusListener() {
            @Override
            public void onError(int errorCode) {

            }

            @Override
            public void onSuccess() {

            }
        }));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onHideCustomView() {
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {

            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
            }
        });
        // The bridge object is built with this activity, which implements ActionListener.
        webView.addJavascriptInterface(new JavaScriptInterface(this), "Native");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Exactly one pane is VISIBLE; the other two are INVISIBLE, so they keep their layout
        // space. Views with any other id change nothing.
        if (id == R.id.zhihuifenlei) {
            zhihui.setVisibility(View.VISIBLE);
            tuku.setVisibility(View.INVISIBLE);
            my.setVisibility(View.INVISIBLE);
        } else if (id == R.id.tukufenlei) {
            zhihui.setVisibility(View.INVISIBLE);
            tuku.setVisibility(View.VISIBLE);
            my.setVisibility(View.INVISIBLE);
        } else if (id == R.id.myfenlei) {
            zhihui.setVisibility(View.INVISIBLE);
            tuku.setVisibility(View.INVISIBLE);
            my.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAction(ActionType action, String params) {
        try {
            // params must be a JSON object with a string callbackId; otherwise getString throws,
            // and the catch below prints the trace.
            JSONObject jsonObject = new JSONObject(params);
            MessageHandler mh = new MessageHandler();
            mh.setUniqueId(jsonObject.getString("callbackId"));
            switch (action) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
