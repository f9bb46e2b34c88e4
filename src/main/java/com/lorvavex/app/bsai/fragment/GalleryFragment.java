package com.lorvavex.app.bsai.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorvavex.app.bsai.BSApplication;
import com.lorvavex.app.bsai.R;
import com.lorvavex.app.bsai.adapter.PhotoAlbumAdapter;
import com.lorvavex.app.bsai.adapter.SpinnerAdapter;
import com.lorvavex.app.bsai.bean.PhotoBean;
import com.lorvavex.app.bsai.bean.RootDirBean;
import com.lorvavex.app.bsai.bean.SubDirBean;
import com.lorvavex.app.bsai.database.DataBaseUtils;
import com.lorvavex.app.bsai.utils.ShareDataUtil;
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
public class GalleryFragment extends Fragment implements View.OnClickListener {

    private AppCompatSpinner rootdir, subdir;
    private TextView team, subteam;
    private HashMap<String, String> teamMap, subteamMap;
    private RecyclerView recyclerView;
    private PhotoAlbumAdapter adapter;

    private Context mContext;
    private Webapi webapi;
    private String rootDirId;
    private List<RootDirBean> rootDirBeanList;
    private List<SubDirBean> subDirBeanList;
    private SpinnerAdapter rootdirAdapter;
    private SpinnerAdapter subdirAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;// 滑动刷新
    private InvokeMasterListener invokeMasterListener;
    private String subDirId;
    private DataBaseUtils dataBaseUtils;
    private List<PhotoBean> photoBeans;
    private Set<String> deleteID;
    private Map<String, String> queryField;

    public void setInvokeMasterListener(InvokeMasterListener invokeMasterListener) {
        this.invokeMasterListener = invokeMasterListener;
    }

    public interface InvokeMasterListener{
        void invoke(Map<String, String> map);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The context and stored ids are read here, before initDatabase and initView, because both
        // depend on them.
        mContext = getContext();
        webapi = new Webapi(mContext);
        // teamId and stateId from preferences seed the current folder until a sync or selection
        // changes them.
        rootDirId = ShareDataUtil.getInstance(mContext).getString("teamId");
        subDirId = ShareDataUtil.getInstance(mContext).getString("stateId");
        initDatabase();
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        team = view.findViewById(R.id.team);
        team.setOnClickListener(this);
        teamMap = new HashMap<>();
        subteam = view.findViewById(R.id.subteam);
        subteam.setOnClickListener(this);
        subteamMap = new HashMap<>();
        mSwipeRefreshLayout = view.findViewById(R.id.swipefresh);
        recyclerView = view.findViewById(R.id.recycler_view);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 4);
        recyclerView.setLayoutManager(gridLayoutManager);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getInitData();
                // The spinner is stopped after a fixed second, whether or not the sync has
                // finished.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }, 1000);
            }
        });
        photoBeans = new ArrayList<>();
        adapter = new PhotoAlbumAdapter(mContext, photoBeans, recyclerView);
        recyclerView.setAdapter(adapter);
        adapter.setPlayVideoListener(new PhotoAlbumAdapter.OnItemClickListener() {
            @Override
            public boolean onItemLongClick(View view, int position) {
                // A long press switches the whole grid into choose-all mode and tells the host
                // with "allchoose" = "1".
                adapter.setAllChoose(true);
                Map<String, String> map = new HashMap<>();
                map.put("allchoose","1");
                // invokeMasterListener is used without a null check, so it must be set before any
                // long click.
                invokeMasterListener.invoke(map);
                return true;
            }

            @Override
            public void closeInputkey() {

            }

            @Override
            public void onItemClick(View view, int position) {

            }
        });
        rootDirBeanList = getRootDirBeanList();
        rootdir = view.findViewById(R.id.rootdir);
        rootdir.setDropDownWidth(new DisplayUtils(mContext).getWidth());
        rootdir.setDropDownVerticalOffset(mContext.getResources().getDimensionPixelOffset(R.dimen.spinnerheight));
        rootdirAdapter = new SpinnerAdapter<>(mContext, rootDirBeanList);
        rootdir.setAdapter(rootdirAdapter);
        for (int i = 0; i < rootDirBeanList.size(); i++) {
            if (String.valueOf(rootDirBeanList.get(i).getTeamId()).equals(rootDirId)) {
                rootdir.setSelection(i);
                break;
            }
        }
        rootdir.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Log.e("rootdir", i + "");
                // The spinner index maps directly into rootDirBeanList, so that list must be
                // mutated in place and kept in step with rootdirAdapter.
                final int teamId = rootDirBeanList.get(i).getTeamId();
                rootDirId = String.valueOf(teamId);
                webapi.changeTeam(teamId, new HttpRequest.OnResponseLister<String>() {
                    @Override
                    public void onResponse(String value) {//changeTeam
                        try {
                            JSONObject jsonObject = new JSONObject(value);
                            String code = jsonObject.optString("code");
                            if ("0".equals(code)) {
                                // A successful team change returns a new login token that replaces
                                // the stored one; the chosen team is saved only now.
                                ShareDataUtil.getInstance(getContext()).saveString("loginToken", jsonObject.optString("loginToken"));
                                ShareDataUtil.getInstance(getContext()).saveString("teamId", "" + teamId);
                                JSONArray jsonArray = jsonObject.optJSONArray("data");
                                if (jsonArray != null) {
                                    // The in-memory list and the table are only emptied when the
                                    // response contains a data array; otherwise the old states
                                    // stay.
                                    subDirBeanList.clear();
                                    dataBaseUtils.clearTable("subdir");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject o = jsonArray.getJSONObject(i);
                                        SubDirBean subDirBean = new SubDirBean();
                                        subDirBean.setName(o.optString("name"));
                                        subDirBean.setState(o.optString("state"));
                                        subDirBean.setTeamName(o.optString("teamName"));
                                        subDirBean.setTeamId(o.optString("teamId"));
                                        subDirBeanList.add(subDirBean);
                                        Map<String, String> col = new HashMap<String, String>();
                                        col.put("state", o.optString("state"));
                                        // A row is inserted only when no row with this state
                                        // exists, so a state seen under another team keeps its
                                        // first team's values.
                                        int count = dataBaseUtils.getCount("subdir", col);
                                        if (count == 0) {
                                            col.put("name", o.optString("name"));
                                            col.put("teamName", o.optString("teamName"));
                                            col.put("createtime", System.currentTimeMillis() + "");
                                            col.put("teamId", o.optString("teamId"));
                                            long l = dataBaseUtils.insertItem("subdir", col);
                                            Log.e("SUBDIRTABLE", "" + l);
                                        }
                                    }
                                    subdirAdapter.notifyDataSetChanged();
                                }
                                // When the new team has states, the first one becomes current and
                                // its photos are shown.
                                if (subDirBeanList.size() > 0) {
                                    subDirId = subDirBeanList.get(0).getState();
                                    displayAllpicture(String.valueOf(teamId), subDirBeanList.get(0).getState());
                                }
                            } else {
                                ToastUtils.showLong(getContext(), jsonObject.optString("msg"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onDownLoad(float percent, long count) {

                    }

                    @Override
                    public void onError(Object error) {
                        ToastUtils.showLong(mContext, "网络异常，请稍后再试");
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // This list is read before getInitData runs, so at first it comes from the local table for
        // the team saved in preferences.
        subDirBeanList = getSubDirBeanList(rootDirId);
        subdir = view.findViewById(R.id.subdir);
        subdir.setDropDownWidth(new DisplayUtils(mContext).getWidth());
        subdir.setDropDownVerticalOffset(mContext.getResources().getDimensionPixelOffset(R.dimen.spinnerheight));
        subdirAdapter = new SpinnerAdapter(mContext, subDirBeanList);
        subdir.setAdapter(subdirAdapter);
        subdir.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Log.e("subdir", i + "");
                // subDirBeanList must be the same instance the adapter shows, which is why sync
                // code clears and refills it instead of reassigning.
                subDirId = subDirBeanList.get(i).getState();
                displayAllpicture(rootDirId, subDirBeanList.get(i).getState());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        getInitData();
    }

    public void setALLCancel() {
        if(adapter!=null){
            adapter.setAllChoose(false);
        }
    }

    public void setAllChoose() {
        if(adapter!=null) {
            adapter.setAllChoose(true);
        }
    }

    private void initDatabase() {
        // Every fragment view creation uses the app's one open database and ensures its three
        // tables exist before any list is read.
        dataBaseUtils = BSApplication.getDBSignalInstance();
        dataBaseUtils.createTable("imagethum",
                new String[]{"id", "imageSrc", "state", "teamId", "gmtCreate", "grouptime", "createtime"});
        dataBaseUtils.createTable("rootdir", new String[]{"teamId", "name", "chooseFlag", "createtime"});
        dataBaseUtils.createTable("subdir", new String[]{"name", "state", "teamName", "teamId", "createtime"});
    }

    private void getInitData() {
        long updateTime = 0, requestTime=0;
        // With no team chosen yet, the sync always starts from 0.
        if(!TextUtils.isEmpty(rootDirId)) {
             requestTime = ShareDataUtil.getInstance(mContext).getLong(rootDirId);
            // Long.MIN_VALUE is treated as "no stored time", so the first sync for a team asks
            // from 0, which means everything.
            updateTime = requestTime==Long.MIN_VALUE?0:requestTime;
        }
        webapi.imageSync(updateTime, new HttpRequest.OnResponseLister<String>() {
            @Override
            public void onResponse(String value) {
                Log.i("imageSync GF:", value);
                try {
                    JSONObject jsonObject = new JSONObject(value);
                    String code = jsonObject.optString("code");
                    if ("0".equals(code)) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        if (data != null) {
                            // deleteID is replaced on every successful sync with data, not merged
                            // with the previous set.
                            deleteID = new HashSet<>();
                            JSONArray productIdList = data.optJSONArray("productIdList");
                            if (productIdList != null) {
                                for (int i = 0; i < productIdList.length(); i++) {
                                    String id = productIdList.getString(i);
                                    deleteID.add(id);
                                }
                            }
                            JSONArray productUpdateList = data.optJSONArray("productUpdateList");
                            if (productUpdateList != null) {
                                for (int i = 0; i < productUpdateList.length(); i++) {
                                    JSONObject object = productUpdateList.getJSONObject(i);
                                    Map<String, String> col = new HashMap<String, String>();
                                    col.put("id", object.optString("id"));
                                    // An updated photo replaces its older row, so an id is stored
                                    // only once across syncs.
                                    dataBaseUtils.deleteItem("imagethum", col);
                                    col.put("imageSrc", "https://img.example/" + object.optString("imageSrc"));
                                    col.put("state", object.optString("state"));
                                    col.put("teamId", object.optString("teamId"));
                                    col.put("gmtCreate", object.optString("gmtCreate"));
                                    // grouptime holds only the day, derived from gmtCreate in
                                    // milliseconds, for example a value on a given day becomes
                                    // "yyyy-MM-dd" of that day.
                                    col.put("grouptime",
                                            TimeUtils.longToString(
                                                    object.optLong("gmtCreate"),
                                                    "yyyy-MM-dd"));
                                    col.put("createtime", System.currentTimeMillis() + "");
                                    long l = dataBaseUtils.insertItem("imagethum", col);
                                    Log.e("insert", l + "");
                                }
                            }
                            JSONArray fieldParamList = data.optJSONArray("fieldParamList");
                            if (fieldParamList != null) {
                                // The map is only replaced when the response carries a field list;
                                // otherwise the previous mapping stays in use.
                                queryField = new HashMap<>();
                                for (int i = 0; i < fieldParamList.length(); i++) {
                                    JSONObject object = fieldParamList.getJSONObject(i);
                                    queryField.put(object.optString("fieldKey"), object.optString("fieldCode"));
                                }
                            }
                            String teamId = data.optString("teamId");
                            long updateTime = data.optLong("updateTime");
                            // The sync timestamp is stored under the team id itself as the key,
                            // and read back by getInitData on the next sync for that team.
                            ShareDataUtil.getInstance(mContext).saveLong(teamId, updateTime);
                            // Team and state lists are only rebuilt when the server reports a team
                            // other than the current one; a sync for the same team leaves both
                            // spinners as they are.
                            if (!teamId.equals(rootDirId)) {
                                rootDirId = data.optString("teamId");
                                ShareDataUtil.getInstance(mContext).saveString("teamId", rootDirId);
                                ShareDataUtil.getInstance(getContext()).saveString("loginToken", jsonObject.optString("loginToken"));
                                rootDirBeanList.clear();
                                dataBaseUtils.clearTable("rootdir");
                                JSONArray teamList = data.optJSONArray("teamList");
                                if (teamList != null) {
                                    teamList = data.getJSONArray("teamList");
                                    for (int i = 0; i < teamList.length(); i++) {
                                        JSONObject o = teamList.getJSONObject(i);
                                        RootDirBean rootDirBean = new RootDirBean();
                                        rootDirBean.setName(o.optString("name"));
                                        rootDirBean.setChooseFlag(o.optBoolean("chooseFlag"));
                                        rootDirBean.setTeamId(o.optInt("teamId"));
                                        rootDirBeanList.add(rootDirBean);
                                        Map<String, String> col = new HashMap<String, String>();
                                        col.put("teamId", "" + o.optInt("teamId"));
                                        int count = dataBaseUtils.getCount("rootdir", col);
                                        if (count == 0) {
                                            col.put("name", o.optString("name"));
                                            col.put("chooseFlag", o.optBoolean("chooseFlag") ? "1" : "0");
                                            col.put("createtime", System.currentTimeMillis() + "");
                                            long l = dataBaseUtils.insertItem("rootdir", col);
                                            Log.e("ROOTDIRTABLE", "" + l);
                                        }
                                    }
                                }
                                rootdirAdapter.notifyDataSetChanged();
                                for (int i = 0; i < rootDirBeanList.size(); i++) {
                                    RootDirBean rootDirBean = rootDirBeanList.get(i);
                                    if (rootDirId.equals(String.valueOf(rootDirBean.getTeamId()))) {
                                        // Selecting with animate=true fires onItemSelected, which
                                        // calls changeTeam for the chosen team and reloads its
                                        // states.
                                        rootdir.setSelection(i, true);
                                        break;
                                    }
                                }
                                // Both the state list and its table are emptied even when
                                // stateList is absent, leaving the state spinner empty.
                                subDirBeanList.clear();
                                dataBaseUtils.clearTable("subdir");
                                JSONArray stateList = data.optJSONArray("stateList");
                                if (stateList != null) {
                                    stateList = data.getJSONArray("stateList");
                                    for (int i = 0; i < stateList.length(); i++) {
                                        JSONObject o = stateList.getJSONObject(i);
                                        SubDirBean subDirBean = new SubDirBean();
                                        subDirBean.setName(o.optString("name"));
                                        subDirBean.setState(o.optString("state"));
                                        subDirBean.setTeamName(o.optString("teamName"));
                                        subDirBean.setTeamId(o.optString("teamId"));
                                        subDirBeanList.add(subDirBean);
                                        Map<String, String> col = new HashMap<String, String>();
                                        col.put("state", o.optString("state"));
                                        int count = dataBaseUtils.getCount("subdir", col);
                                        if (count == 0) {
                                            col.put("name", o.optString("name"));
                                            col.put("teamName", o.optString("teamName"));
                                            col.put("createtime", System.currentTimeMillis() + "");
                                            col.put("teamId", o.optString("teamId"));
                                            long l = dataBaseUtils.insertItem("subdir", col);
                                            Log.e("SUBDIRTABLE", "" + l);
                                        }
                                    }
                                    subdirAdapter.notifyDataSetChanged();
                                }
                            }
                            // After any sync the first state of the list is shown, so a user's
                            // earlier state choice is replaced.
                            if (subDirBeanList.size() > 0) {
                                subDirId = subDirBeanList.get(0).getState();
                                displayAllpicture(teamId, subDirBeanList.get(0).getState());
                            }
                        }
                    } else {
                        // When the server sends no message, this fixed text is shown instead.
                        ToastUtils.showLong(mContext, jsonObject.optString("msg", "图片同步异常"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Object error) {
                Log.e("imageSync GF: ", error.toString());
            }

            @Override
            public void onDownLoad(float percent, long count) {

            }
        });
    }

    private void displayAllpicture(String teamID, String stateId) {
        Map<String, String> queryMap = new HashMap<>();
        queryMap.put("teamId", teamID);
        queryMap.put("state", stateId);
        // The adapter holds this same list instance, so it is cleared and refilled in place rather
        // than replaced.
        photoBeans.clear();
        // Photos for one team and state come back newest-inserted first, ordered by the local
        // createtime column rather than by gmtCreate.
        List<Map<String, String>> maps = dataBaseUtils.queryColumn("imagethum", new String[]{"id", "imageSrc", "state", "teamId", "gmtCreate"},
                queryMap, "createtime", false);
        if (maps != null) {
            for (int i = 0; i < maps.size(); i++) {
                Map<String, String> map = maps.get(i);
                PhotoBean photoBean = new PhotoBean();
                photoBean.setCheck(false);
                photoBean.setGmtCreate(map.get("gmtCreate"));
                photoBean.setId(map.get("id"));
                photoBean.setState(map.get("state"));
                photoBean.setImageSrc(map.get("imageSrc"));
                photoBean.setTeamId(map.get("teamId"));
                photoBeans.add(photoBean);
            }
        }
        // Titles from the previous folder are dropped before new ones are added, otherwise their
        // positions would no longer match the rebuilt list.
        adapter.clearTile();
        // one date title per day, inserted ahead of that day's first photo
        Set<String> grouptimes = new HashSet<>();
        for (int i = 0; i < photoBeans.size(); i++) {
            // gmtCreate is parsed as a long; an empty or non-numeric value here throws, since this
            // loop has no catch.
            String s = TimeUtils.longToString(Long.parseLong(photoBeans.get(i).getGmtCreate()), "yyyy-MM-dd");
            if (!grouptimes.contains(s)) {
                // The index is shifted by the number of titles already inserted, so each title
                // lands ahead of its day's first photo in the combined list. Example: photos on
                // days A, A, B give titles at 0 and 3 (1 earlier title + index 2).
                adapter.addTitle(grouptimes.size() + i, s);
                grouptimes.add(s);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {

    }

    private List<RootDirBean> getRootDirBeanList() {
        List<RootDirBean> rootDirBeanList = new ArrayList<RootDirBean>();
        List<Map<String, String>> maps = dataBaseUtils.queryColumn("rootdir", new String[]{"teamId", "name", "chooseFlag"},
                null, null, false);
        if (maps != null) {
            for (int i = 0; i < maps.size(); i++) {
                Map<String, String> map = maps.get(i);
                RootDirBean rootDirBean = new RootDirBean();
                // teamId is parsed as an int; a non-numeric stored value throws here.
                rootDirBean.setTeamId(Integer.parseInt(map.get("teamId")));
                rootDirBean.setName(map.get("name"));
                rootDirBeanList.add(rootDirBean);
            }
        }
        return rootDirBeanList;
    }

    /**
     * Only name and state are loaded, so these beans have no team fields set.
     */
    private List<SubDirBean> getSubDirBeanList(String teamId) {
        List<SubDirBean> subDirBeanList = new ArrayList<SubDirBean>();
        Map<String, String> queryMap = new HashMap<>();
        queryMap.put("teamId", teamId);
        List<Map<String, String>> maps = dataBaseUtils.queryColumn("subdir", new String[]{"name", "state"},
                queryMap, null, false);
        if (maps != null) {
            for (int i = 0; i < maps.size(); i++) {
                Map<String, String> map = maps.get(i);
                SubDirBean subDirBean = new SubDirBean();
                subDirBean.setState(map.get("state"));
                subDirBean.setName(map.get("name"));
                subDirBeanList.add(subDirBean);
            }
        }
        return subDirBeanList;
    }

}
