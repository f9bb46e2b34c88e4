/*
 * Shows one team's photos for the selected sub-directory as a four-column grid with day titles,
 * and keeps that grid in step with a local table and the server. The selection lives in
 * ShareDataUtil under keys such as teamId, stateId, stateName, fieldCode and fieldKey, and is read
 * again at each load. Loads run in one of two ways. getInitData reads the "imagethum" table
 * through InitTaskfromLocal once a sync timestamp is saved for the team. getWebData asks the
 * server only for changes since that timestamp, then writes them back on a worker thread. Header
 * pop lists, tabs, search, camera and gallery picks change the selection or fill a strip of
 * pending upload files. EventBus messages addressed to this class start further syncs or a fresh
 * login. onCreateView must run before the public methods that touch views.
 */
package com.lorvavex.app.bsai.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorvavex.app.bsai.AISearchActivity;
import com.lorvavex.app.bsai.BSApplication;
import com.lorvavex.app.bsai.MainActivity;
import com.lorvavex.app.bsai.MultiplePreviewActivity;
import com.lorvavex.app.bsai.R;
import com.lorvavex.app.bsai.adapter.PhotoAlbumAdapter;
import com.lorvavex.app.bsai.adapter.PopListAdapter;
import com.lorvavex.app.bsai.bean.MessageEvent;
import com.lorvavex.app.bsai.bean.PhotoBean;
import com.lorvavex.app.bsai.bean.Popitembean;
import com.lorvavex.app.bsai.bean.RootDirBean;
import com.lorvavex.app.bsai.bean.SubDirBean;
import com.lorvavex.app.bsai.database.DataBaseUtils;
import com.lorvavex.app.bsai.utils.CMApiManager;
import com.lorvavex.app.bsai.utils.OSSFileNameUtil;
import com.lorvavex.app.bsai.utils.ShareDataUtil;
import com.lorvavex.app.bsai.utils.UriUtil;
import com.lorvavex.app.bsai.view.list.GridSpaceItemDecoration;
import com.lorvavex.app.bsai.view.popwindow.CustomPopWindow;
import com.lorvavex.app.bsai.view.wheelview.WheelViewGroup;
import com.lorvavex.app.bsai.webapi.Webapi;
import com.bumptech.glide.Glide;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import fastdev.cn.hesc.editview.MMClearEditText;
import fastdev.cn.hesc.recycleview.recycleadapter.itemview.RecycleViewDivider;
import fastdev.cn.hesc.tools.BitMapUtils;
import fastdev.cn.hesc.tools.TimeUtils;
import fastdev.cn.hesc.tools.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import webutil.hesc.com.request.HttpRequest;

/**
 * A single onClick dispatches by view identity for every header, tool and search control. Loading
 * state is held in fields and in ShareDataUtil rather than passed between methods, so the order of
 * calls matters. The pull-to-refresh gesture runs reFlushTeam. Tab and pop list picks reload from
 * the local table. EventBus events are handled only while the fragment is registered between
 * onResume and onStop.
 */
@Deprecated
public class GalleryFragment2 extends Fragment implements View.OnClickListener {

    /**
     * The spinner is switched on before each local or web load and off when that load ends, so it
     * also shows the user that a load is running.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private FastScrollRecyclerView recyclerView;

    /**
     * Built on photoBeans itself, so every change to that list must be followed by clearTile,
     * addTitle for each day, and a notify, in that order.
     */
    private PhotoAlbumAdapter adapter;

    private Context mContext;

    /**
     * team and subteam show the saved teamName and stateName and open the team or sub-directory
     * pop list when tapped.
     */
    private TextView team;
    private TextView subteam;
    private RelativeLayout teamparent;
    private LinearLayout addwheelgroup;
    /**
     * Bottom-right tool bar; setShowBottomRighttool toggles it between VISIBLE and INVISIBLE, so
     * its space is kept when hidden.
     */
    private LinearLayout brtool;


    private TextView ok;
    private TextView cancel;


    /**
     * Covers the grid only while a full sync with timestamp 0 is running; getWebData hides it on
     * success or network error.
     */
    private TextView masktextview;
    private LinearLayout tabLayout;

    private TextView filename;
    private MMClearEditText querycontent;
    private ImageView search;
    private ImageView minicamera;

    private ImageView btntool;
    private ImageView camera;
    private ImageView photo;

    private LinearLayout uploadinghs;
    private LinearLayout containerly;

    private ImageView tagarrowr;

    /**
     * The photos shown in the grid, in adapter order without titles. Local loads replace it
     * wholesale; web syncs remove changed ids and put new items in front. It is also passed whole
     * to the preview screen.
     */
    private ArrayList<PhotoBean> photoBeans;

    /**
     * Maps a query fieldCode to its display fieldKey. reFlushTeam replaces it with a LinkedHashMap
     * so the pop list keeps server order, and search() adds entries to it, so it must be non-null
     * before a search or the query pop list is used.
     */
    private HashMap<String, String> queryField;


    private DataBaseUtils dataBaseUtils;

    private Webapi webapi;

    /**
     * Set by onClick just before a pop list is filled, and read again when a row is picked. At 0,
     * before any pop list is opened, displaydirs returns an empty list.
     */
    private int orgindex = 0;
    //1--team 2--subteam 3--query field
    private static final int FILECHOOSER_RESULTCODE = 101;

    /**
     * Distinct request codes let onActivityResult tell gallery picks, full camera shots and mini
     * shots apart.
     */
    private static final int REQUEST_CAPTURE_FILE = 102;
    /**
     * The file the camera writes a full shot to; openSysCamera makes a new one each time and
     * onActivityResult copies it out.
     */
    private Uri imageUri;


    /**
     * Public, but handled in this fragment's onActivityResult, which copies the shot from
     * miniImageUri and sends it to AI search instead of the upload strip.
     */
    public static final int REQUEST_CAPTURE_MINIFILE = 103;
    private Uri miniImageUri;
    /**
     * Receives the adapter's selection list through the forwarder set in initView; it must be set
     * before the user can select items.
     */
    private PhotoAlbumAdapter.WatchChooseListener watchChooseListener;

    /**
     * Recreated by each handleListView call together with popListAdapter, so callers fill it only
     * after showPopListView has run.
     */
    private List<Popitembean> popitembeans;
    private PopListAdapter popListAdapter;
    private CustomPopWindow mListPopWindow;
    /**
     * Holds the inflated pop list as its first child; poplinetoolAnimator slides that child and
     * fades this container.
     */
    private LinearLayout poplayout;

    /**
     * Set by search(); the next pull refresh then empties the grid before reloading.
     */
    private boolean isfromsmarttype = false;

    /**
     * When false, "fromweb" events log and skip the web sync. Picking a sub-directory or tab, a
     * pull refresh and refrushData clear it; getInitData and a team pick set it.
     */
    private boolean webbroatcastenable = true;

    private boolean isloadNew = false;//是否正在获取新数据

    /**
     * Set by searchGoods; cleared once the query box is emptied by deletion, which also starts a
     * local reload.
     */
    private boolean queryprocess = false;//处于查询状态中，作用是判断是否需要刷新普通列表

    /**
     * 浏览图片的动作类。通过一个回调实现当前fragment操作主界面的布局
     */
    public interface InvokeMasterListener{
        /**
         * Called on a long press with "allchoose" set to "1", after the adapter has entered
         * selection mode; the listener must be set before the grid can be long-pressed.
         */
        public void invoke(Map<String, String> params);
    }

    private InvokeMasterListener invokeMasterListener;

    public void setInvokeMasterListener(InvokeMasterListener invokeMasterListener) {
        this.invokeMasterListener = invokeMasterListener;
    }

    public void setWatchChooseListener(PhotoAlbumAdapter.WatchChooseListener watchChooseListener){

        this.watchChooseListener = watchChooseListener;
    }

    @Override
    public void onClick(View v) {
        //点击事件
        if(v == team) {
            // showPopListView runs first because handleListView inside it creates fresh
            // popitembeans and popListAdapter; filling after it fills the list that the new
            // adapter shows.
            orgindex = 1;
            showPopListView(team);
            popitembeans.clear();
            popitembeans.addAll(displaydirs());
            popListAdapter.notifyDataSetChanged();
        }else if(v == subteam){
            orgindex = 2;
            showPopListView(subteam);
            popitembeans.clear();
            popitembeans.addAll(displaydirs());
            popListAdapter.notifyDataSetChanged();
        }else if(v == ok || v == cancel){
            //确定与取消不做处理
        }else if(v == camera){
            openSysCamera();
        }else if(v == photo){
            openSysPhotoAlum();
        }else if(v == btntool){

            // Each of camera and photo scales in when not VISIBLE and out when VISIBLE, so one tap
            // flips both buttons.
            btntoolAnimator(camera.getVisibility() != View.VISIBLE, camera);
            btntoolAnimator(photo.getVisibility() == View.VISIBLE ? false : true, photo);
        }else if(v == filename) {
            orgindex = 3;
            showPopListView(filename);
            popitembeans.clear();
            popitembeans.addAll(displaydirs());
            popListAdapter.notifyDataSetChanged();
        }else if(v == search) {
            searchGoods();
        }else if(v == minicamera){//截取小图

            // Android Q and above gets its output URI from UriUtil.createImageUri, older versions
            // from getOutputMediaFileUri; the result comes back under REQUEST_CAPTURE_MINIFILE.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                miniImageUri = UriUtil.createImageUri(mContext);
            }else{
                miniImageUri = UriUtil.getOutputMediaFileUri(mContext);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, miniImageUri);//图片路径
            intent.putExtra("android.intent.extra.quickCapture", true);
            // The write grant lets the camera app write into miniImageUri.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);//普通方式启动的activity需要设置读写权限
            startActivityForResult(intent, REQUEST_CAPTURE_MINIFILE);
        }
    }

    public void setQueryField(HashMap<String, String> queryField) {
        this.queryField = queryField;
    }

    /**
     * Runs the keyword query for the saved sub-directory and field and, on success, replaces the
     * grid with the server's results through displayAllpictureFromUrl. queryprocess is set before
     * any check, so it is true even when the type check below returns early.
     */
    private void searchGoods(){
        queryprocess = true;
        String querytext = querycontent.getText().toString();

        if(TextUtils.isEmpty(querytext)){
            querytext = "";
        }
        // While the field label still shows its fixed placeholder text, no request is sent and a
        // toast asks the user to pick a query type first.
        if("\u8bf7\u9009\u62e9\u7c7b\u578b".equals(filename.getText().toString())){
            ToastUtils.showLong(getContext(), "\u8bf7\u5148\u9009\u62e9\u67e5\u8be2\u7c7b\u578b");
            return;
        }
        // The saved stateId and fieldCode select what to search; querytext may be "".
        String fieldPre = ShareDataUtil.getInstance(getContext()).getString("stateId");
        String fieldCode = ShareDataUtil.getInstance(mContext).getString("fieldCode");

        webapi.queryFileList(fieldPre, fieldCode,  querytext, new HttpRequest.OnResponseLister<String>() {

            @Override
            public void onResponse(String result) {
                Log.e("queryFileList", result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Code "0" means success. A missing data array shows a toast and leaves the
                    // grid as it was.
                    if("0".equals(jsonObject.optString("code"))){
                        JSONArray jsonArray = jsonObject.optJSONArray("data");
                        if(jsonArray==null){
                            ToastUtils.showLong(getContext(), "\u6682\u672a\u67e5\u8be2\u5230\u7b26\u5408\u6761\u4ef6\u7684\u7269\u54c1");
                            return;
                        }
                        // The grid now holds only the search hits, until the query box is cleared
                        // or the user picks another sub-directory or tab.
                        displayAllpictureFromUrl(jsonObject.optJSONArray("data"));
                    }else
                    if("000002".equals(jsonObject.optString("code"))){
                        // Code "000002" posts a "loginagain" event addressed to this class.
                        // onMessageEvent then clears the saved token, finishes the activity and
                        // opens MainActivity, but only while the fragment is registered.
                        MessageEvent<Object> message = new MessageEvent<>(GalleryFragment2.class.getName(), "loginagain", "token\u8fc7\u671f\u91cd\u65b0\u767b\u5f55", null);
                        EventBus.getDefault().post(message);
                    }else{
                        // Any other code shows the server's msg, or a fixed fallback text when msg
                        // is absent.
                        ToastUtils.showLong(getContext(), jsonObject.optString("msg", "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }

            @Override
            public void onError(Object error) {

            }

            @Override
            public void onDownLoad(float rate, long currentSize) {

            }
        });
    }




    /**
     * Builds a one-wheel picker from the cached team names; with rootDirBeanList null the wheel
     * gets no data.
     */
    private WheelViewGroup displayRooddir(){


        WheelViewGroup wheelViewGroup = new WheelViewGroup(getContext());
        wheelViewGroup.setWheelCount(1);
        if(rootDirBeanList!=null){
            List<String> strdata = new ArrayList<>();
            for(int i = 0; i < rootDirBeanList.size(); i++){
                strdata.add(rootDirBeanList.get(i).getName());
            }

            wheelViewGroup.showData(wheelViewGroup.getFirstwheelview(), strdata);
        }

        return wheelViewGroup;
    }

    /**
     * Same as displayRooddir for the cached sub-directory names.
     */
    private WheelViewGroup displaySubdir(){


        WheelViewGroup wheelViewGroup = new WheelViewGroup(getContext());
        wheelViewGroup.setWheelCount(1);
        if(subDirBeanList!=null){
            List<String> strdata = new ArrayList<>();
            for(int i = 0; i < subDirBeanList.size(); i++){
                strdata.add(subDirBeanList.get(i).getName());
            }
            wheelViewGroup.showData(wheelViewGroup.getFirstwheelview(), strdata);
        }

        return wheelViewGroup;
    }


    private List<String> querynames;
    /**
     * Lists queryField keys, which are fieldCodes, in the map's iteration order and keeps them in
     * querynames as well as on the wheel.
     */
    private WheelViewGroup displayQuery(){


        WheelViewGroup wheelViewGroup = new WheelViewGroup(getContext());
        wheelViewGroup.setWheelCount(1);
        if(queryField!=null){
            querynames = new ArrayList<>();
            for(String key : queryField.keySet()){
                querynames.add(key);
            }
            wheelViewGroup.showData(wheelViewGroup.getFirstwheelview(), querynames);
        }

        return wheelViewGroup;
    }

    /**
     * Builds the rows for the open pop list from orgindex. Each row is marked chosen when its name
     * equals the saved teamName or stateName, or, for fields, the current filename label. Team and
     * sub-directory rows are read again from the local tables, and the caches are refreshed as a
     * side effect.
     */
    private List<Popitembean> displaydirs(){
        List<Popitembean> popitembeans = new ArrayList<>();
        if(orgindex == 1){
            rootDirBeanList = getRootDirBeanList();
            if(rootDirBeanList!=null){
                for(int i = 0; i < rootDirBeanList.size(); i++){
                    Popitembean popitembean = new Popitembean();
                    popitembean.setId(""+rootDirBeanList.get(i).getTeamId());
                    popitembean.setName(rootDirBeanList.get(i).getName());

                    // The int teamId becomes the row id as a decimal string, e.g. 12 becomes "12",
                    // which changeTeam later parses back with Long.parseLong.
                    if(rootDirBeanList.get(i).getName().equals(ShareDataUtil.getInstance(getContext()).getString("teamName"))) {
                        popitembean.setChooseFlag(true);
                    }else{
                        popitembean.setChooseFlag(false);
                    }
                    popitembeans.add(popitembean);
                }
            }
        }else if(orgindex == 2){
            //不应应用rootDirBeanList，切换tab应该为当前选中

            String teamcode = ShareDataUtil.getInstance(mContext).getString("teamId");
            // Sub-directory rows come from the saved teamId, so they follow the team last chosen
            // rather than the cached root list.
            subDirBeanList = getSubDirBeanList(teamcode);
            if(subDirBeanList!=null) {
                for (int i = 0; i < subDirBeanList.size(); i++) {
                    Popitembean popitembean = new Popitembean();
                    popitembean.setId(subDirBeanList.get(i).getState());
                    popitembean.setName(subDirBeanList.get(i).getName());

                    String stateName = ShareDataUtil.getInstance(getContext()).getString("stateName");

                    if(subDirBeanList.get(i).getName().equals(stateName)) {
                        popitembean.setChooseFlag(true);
                    }else{
                        popitembean.setChooseFlag(false);
                    }

                    popitembeans.add(popitembean);
                }
            }
        }else if(orgindex == 3) {
            // Row id is the fieldCode and row name the fieldKey. A pick then saves both and shows
            // the name.
            for (String key : queryField.keySet()) {
                Popitembean popitembean = new Popitembean();
                popitembean.setId(key);
                popitembean.setName(queryField.get(key));
                if(queryField.get(key).equals(filename.getText().toString())){
                    popitembean.setChooseFlag(true);
                }else{
                    popitembean.setChooseFlag(false);
                }
                popitembeans.add(popitembean);
            }
        }
        return popitembeans;
    }

    /**
     * Slides teamparent up by its own height to hide it and back to 0 to show it. Hidden ends as
     * INVISIBLE, so layout space is kept. If the view has not been laid out its height is 0 and
     * nothing moves.
     */
    private void teamAnimator(boolean isShow){
        ObjectAnimator moveAnim;
        if(isShow) {
            moveAnim = ObjectAnimator.ofFloat(teamparent, "translationY", -teamparent.getHeight(), 0);
        }else{
            moveAnim = ObjectAnimator.ofFloat(teamparent, "translationY", 0f, -teamparent.getHeight());
        }
        moveAnim.setDuration(300);
        moveAnim.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                teamparent.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
            }
        });
        moveAnim.start();
    }

    /**
     * The view is made VISIBLE before scaling so a scale-in is seen. The final visibility is set
     * only when the 200 ms animation ends, so callers that test visibility see VISIBLE during a
     * hide.
     */
    private void btntoolAnimator(boolean isShow, final View v){
        AnimatorSet animatorSet = new AnimatorSet();
        v.setVisibility(View.VISIBLE);
        ObjectAnimator scaleXanim;
        ObjectAnimator scaleYanim;
        if(isShow) {
            scaleXanim = ObjectAnimator.ofFloat(v, "scaleX", 0, 1);
            scaleYanim = ObjectAnimator.ofFloat(v, "scaleY", 0, 1);
        }else{
            scaleXanim = ObjectAnimator.ofFloat(v, "scaleX", 1, 0);
            scaleYanim = ObjectAnimator.ofFloat(v, "scaleY", 1, 0);
        }
        animatorSet.playTogether(scaleXanim, scaleYanim);
        animatorSet.setDuration(200);
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                v.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
            }
        });
        animatorSet.start();
    }

    /**
     * Shows or hides the pop container. Its first child slides between minus the container height
     * and 0 while the container fades, e.g. a 600 px container slides its list from -600 to 0 on
     * show. On hide the container ends GONE, which also stops it taking taps.
     */
    private void poplinetoolAnimator(boolean isShow, final ViewGroup vgp){
        AnimatorSet animatorSet = new AnimatorSet();
        vgp.setVisibility(View.VISIBLE);
        ObjectAnimator moveAnim;
        ObjectAnimator alphaAnim;


        if(isShow) {
            moveAnim = ObjectAnimator.ofFloat(vgp.getChildAt(0), "translationY", -vgp.getHeight(), 0f);
            alphaAnim = ObjectAnimator.ofFloat(vgp, "alpha", 0, 1);
        }else{
            moveAnim = ObjectAnimator.ofFloat(vgp.getChildAt(0), "translationY", 0f, -vgp.getHeight());
            alphaAnim = ObjectAnimator.ofFloat(vgp, "alpha", 1, 0);
        }
        animatorSet.playTogether(moveAnim, alphaAnim);
        animatorSet.setDuration(200);
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                vgp.setVisibility(isShow ? View.VISIBLE : View.GONE);
            }
        });
        animatorSet.start();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mContext = getContext();
        webapi = new Webapi(mContext);
        // The database must be ready before initView, because initView builds the tabs from the
        // local subdir table. getInitData comes after initView since it uses the spinner and mask
        // views.
        initDatabase();
        View root = inflater.inflate(R.layout.fragment_gallery2, container, false);
        initView(root);
        // The refresh spinner is started before loading; onPostExecute of the local task, a
        // successful web sync or a network error of it stops it.
        mSwipeRefreshLayout.setRefreshing(true);
        getInitData();
        return root;
    }

    @Override
    public void onResume() {
        // Each resume rebuilds the pending upload strip and asks the server for changes since the
        // team's saved timestamp. On first display this runs in addition to the load started from
        // onCreateView.
        super.onResume();
        //刷新相册
        reFlushUploadList();
        //加载网络新增数据
        getNewadddata();
        // Registration here is paired with unregister in onStop, so events are handled only
        // between resume and stop. A resume with no stop before it is already registered.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    //点击下拉刷新机制
    public void reFlushTeam() {
        // Clearing the box can fire the TextWatcher. If a query result was shown, it empties the
        // grid and starts a local reload 300 ms later.
        querycontent.setText("");
        if(isfromsmarttype){
            photoBeans.clear();
            adapter.clearTile();
            adapter.notifyDataSetChanged();
            isfromsmarttype = false;
        }
        ///刷新相册等等
        reFlushUploadList();
        // Later "fromweb" events only log until something sets the flag again.
        webbroatcastenable = false;
        // isloadNew blocks a second team request while one is running. It is cleared when
        // getWebData gets a successful response with data, or when either request fails.
        if(isloadNew) return;
        isloadNew = true;
        webapi.getTeamList(new HttpRequest.OnResponseLister<String>() {
            @Override
            public void onResponse(String result) {
                Log.e("getTeamList: ", result);
                //获取到数据之后与当前本地数据做对比同步更新本地即可
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // getString throws when "code" is missing. The catch below then clears
                    // isloadNew and stops the spinner.
                    if("0".equals(jsonObject.getString("code"))) {
                        String loginToken = jsonObject.getString("loginToken");
                        ShareDataUtil.getInstance(mContext).saveString("loginToken", loginToken);
                        JSONObject datajb = jsonObject.optJSONObject("data");
                        if(datajb != null) {

                            // The team table is emptied before teamList is checked, so a response
                            // without teamList leaves no local teams.
                            dataBaseUtils.clearTable("rootdir");
                            String oldteamid = ShareDataUtil.getInstance(mContext).getString("teamId");
                            String teamid = datajb.optString("teamId");
                            // Compared before teamId is overwritten, so sameTeam tells whether the
                            // server's current team differs from the one saved locally.
                            boolean sameTeam = teamid.equals(oldteamid);
                            ShareDataUtil.getInstance(mContext).saveString("teamId", teamid);
                            String teamName = datajb.optString("teamName");
                            ShareDataUtil.getInstance(getContext()).saveString("teamName", teamName);
                            team.setText(teamName);

                            if(datajb.optJSONArray("teamList") != null){
                                JSONArray jsonArray = datajb.getJSONArray("teamList");
                                for(int i = 0; i < jsonArray.length(); i++){
                                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                    Map<String, String> rootitemvalue = new HashMap<>();
                                    // teamId is read as an int and stored as text. chooseFlag is
                                    // stored as "1" or "0".
                                    rootitemvalue.put("teamId", ""+jsonObject1.optInt("teamId"));
                                    rootitemvalue.put("name", jsonObject1.optString("teamName"));
                                    boolean chooseFlag = jsonObject1.optBoolean("chooseFlag");
                                    rootitemvalue.put("chooseFlag", chooseFlag?"1":"0");
                                    rootitemvalue.put("createtime", ""+System.currentTimeMillis());
                                    rootitemvalue.put("userid", ShareDataUtil.getInstance(getContext()).getString("userId"));

                                    dataBaseUtils.insertItem("rootdir", rootitemvalue);
                                }
                                rootDirBeanList = getRootDirBeanList();

                            }
                            // The sub-directory table is also rebuilt from scratch, here from
                            // stateList.
                            dataBaseUtils.clearTable("subdir");
                            if(datajb.optJSONArray("stateList") != null){
                                JSONArray jsonArray = datajb.getJSONArray("stateList");
                                for(int i = 0; i < jsonArray.length(); i++){
                                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                    Map<String, String> subitem = new HashMap<>();
                                    subitem.put("state", jsonObject1.optString("state"));
                                    subitem.put("name", jsonObject1.optString("name"));
                                    subitem.put("teamName", jsonObject1.optString("teamName"));
                                    subitem.put("createtime", ""+System.currentTimeMillis());
                                    subitem.put("teamId", jsonObject1.optString("teamId"));
                                    subitem.put("userid", ShareDataUtil.getInstance(getContext()).getString("userId"));
                                    dataBaseUtils.insertItem("subdir", subitem);
                                }
                                //团队变化或没有已选子目录时，使用服务端返回的子目录
                                String oldStateId = ShareDataUtil.getInstance(mContext).getString("stateId");
                                // For example, if the team is unchanged and stateId "s3" is saved,
                                // "s3" stays; after a team change the server's stateId and
                                // stateName replace it.
                                if(!sameTeam||(oldStateId == null||oldStateId.equals(""))){
                                    String stateId = datajb.optString("stateId");
                                    ShareDataUtil.getInstance(getContext()).saveString("stateId", stateId);
                                    String stateName = datajb.optString("stateName");
                                    ShareDataUtil.getInstance(getContext()).saveString("stateName", stateName);
                                    subteam.setText(stateName);
                                }
                                subDirBeanList = getSubDirBeanList(ShareDataUtil.getInstance(getContext()).getString("teamId"));

                            }
                            //query projects
                            JSONArray fieldParams = datajb.optJSONArray("fieldParamList");

                            // The field label and saved fieldKey and fieldCode always take the
                            // server's defaults. queryField is replaced only when fieldParamList
                            // is present.
                            filename.setText(datajb.optString("fieldKey"));
                            ShareDataUtil.getInstance(mContext).saveString("fieldKey", datajb.optString("fieldKey"));
                            ShareDataUtil.getInstance(mContext).saveString("fieldCode", datajb.optString("fieldCode"));
                            if(fieldParams!=null) {
                                queryField = new LinkedHashMap<>();
                                for (int i = 0; i < fieldParams.length(); i++) {
                                    JSONObject json1 = fieldParams.getJSONObject(i);
                                    queryField.put(json1.optString("fieldCode"), json1.optString("fieldKey"));
                                }
                            }
                            // Starts the incremental image sync, whose success clears isloadNew
                            // and stops the spinner.
                            getNewadddata();

                        }else{
                            // A success code without data ends the refresh here.
                            isloadNew = false;
                            mSwipeRefreshLayout.setRefreshing(false);
                            ToastUtils.showLong(mContext, "\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5");
                        }
                    }else
                    if("000002".equals(jsonObject.optString("code"))){
                        MessageEvent<Object> message = new MessageEvent<>(GalleryFragment2.class.getName(), "loginagain", "token\u8fc7\u671f\u91cd\u65b0\u767b\u5f55", null);
                        EventBus.getDefault().post(message);
                    }else{
                        isloadNew = false;
                        mSwipeRefreshLayout.setRefreshing(false);
                        ToastUtils.showLong(mContext, jsonObject.optString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("\u4e0b\u62c9\u5237\u65b0", e.toString());
                    isloadNew = false;
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onError(Object error) {
                isloadNew = false;
                mSwipeRefreshLayout.setRefreshing(false);
                ToastUtils.showLong(mContext, "\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5");
            }

            @Override
            public void onDownLoad(float rate, long currentSize) {

            }
        });
    }

    /**
     * Runs a search on the UI thread with a field and value chosen elsewhere. fieldCode and
     * fieldName are saved and added to queryField, and the grid is emptied before the query. A
     * fieldName of the literal "null" leaves the label empty. queryField must already exist.
     */
    public void search(String fieldCode, String fieldValue, String fieldName){
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                isfromsmarttype = true;
                team.setText(ShareDataUtil.getInstance(mContext).getString("teamName"));
                subteam.setText(ShareDataUtil.getInstance(mContext).getString("stateName"));
                ShareDataUtil.getInstance(mContext).saveString("fieldCode", fieldCode);
                ShareDataUtil.getInstance(mContext).saveString("fieldKey", fieldName);
                queryField.put(fieldCode, fieldName);
                querycontent.setText(fieldValue);
                // The label is set after querycontent, so searchGoods' placeholder check reads the
                // new field name.
                filename.setText(fieldName.equals("null")?"":fieldName);
                photoBeans.clear();
                adapter.clearTile();
                adapter.notifyDataSetChanged();
                searchGoods();
            }
        });
    }

    /**
     * A fresh pop_list replaces the old content each time. The container toggles: if it is already
     * open, it animates closed even though its content has just been rebuilt.
     */
    private void showPopListView(View view) {
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.pop_list, null);
        //处理popWindow 显示内容
        handleListView(contentView);
        //创建并显示popWindow
        poplayout.removeAllViews();
        poplayout.addView(contentView);
        //提高pop展示动画效果

        poplinetoolAnimator(poplayout.getVisibility() != View.VISIBLE, poplayout);

    }

    /**
     * Creates the list, its divider and a new adapter over a new popitembeans. The click handler
     * acts on orgindex as it stands when a row is tapped.
     */
    private void handleListView(View contentView){
        //处理popWindow 显示内容
        RecyclerView rcyview = contentView.findViewById(R.id.recyclerView);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        rcyview.addItemDecoration(new RecycleViewDivider(mContext, LinearLayoutManager.VERTICAL,
                mContext.getResources().getDimensionPixelOffset(R.dimen.divider), mContext.getColor(R.color.toptool)));
        rcyview.setLayoutManager(manager);
        popitembeans = new ArrayList<>();
        popListAdapter = new PopListAdapter(getContext(), popitembeans);
        popListAdapter.setOnItemClickListener(new PopListAdapter.OnItemClickListener() {
            @Override
            public void onItemClickListener(View v, final int position) {
                // Team pick: the saved team, the label and an empty grid change at once. After 100
                // ms stateId is emptied and changeTeam asks the server for the team's
                // sub-directories, which then reloads photos.
                if(orgindex == 1){
                    team.setText(popitembeans.get(position).getName());
                    ShareDataUtil.getInstance(getContext()).saveString("teamId", popitembeans.get(position).getId());
                    ShareDataUtil.getInstance(getContext()).saveString("teamName", popitembeans.get(position).getName());
                    poplinetoolAnimator(false, poplayout);
                    photoBeans.clear();
                    adapter.clearTile();
                    adapter.notifyDataSetChanged();
                    // A team change may sync from the web again.
                    webbroatcastenable = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String teamcode = ShareDataUtil.getInstance(getContext()).getString("teamId");
                            ShareDataUtil.getInstance(getContext()).saveString("stateId", "");

                            changeTeam(teamcode);

                        }
                    }, 100);
                }else if(orgindex == 2){
                    // Sub-directory pick: saves its id and name, empties the grid and reloads only
                    // from the local table after 100 ms.
                    subteam.setText(popitembeans.get(position).getName());
                    //保存当前选中的ID
                    String stateid = popitembeans.get(position).getId();
                    ShareDataUtil.getInstance(getContext()).saveString("stateId", stateid);
                    String stateName = popitembeans.get(position).getName();
                    ShareDataUtil.getInstance(getContext()).saveString("stateName", stateName);
                    poplinetoolAnimator(false, poplayout);
                    photoBeans.clear();
                    adapter.clearTile();
                    adapter.notifyDataSetChanged();
                    webbroatcastenable = false;//只切换本地数据
                    //执行异步加载数据组件 initTaskfromLocal
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSwipeRefreshLayout.setRefreshing(true);
                            new InitTaskfromLocal().execute();
                        }
                    }, 100);

                }else if(orgindex == 3){
                    // Field pick: saves fieldCode and fieldKey and updates the label. No search
                    // runs until the search button or Enter is used.
                    poplinetoolAnimator(false, poplayout);
                    ShareDataUtil.getInstance(mContext).saveString("fieldCode", popitembeans.get(position).getId());
                    ShareDataUtil.getInstance(mContext).saveString("fieldKey", popitembeans.get(position).getName());
                    filename.setText(popitembeans.get(position).getName());
                    // If a query result is on screen, clearing the box here also triggers the
                    // TextWatcher reload.
                    querycontent.setText("");
                }
            }
        });
        rcyview.setAdapter(popListAdapter);

    }

    public PhotoAlbumAdapter getAdapter() {
        return adapter;
    }


    /**
     * Binds every view and listener, builds the grid and adapter, then builds the tabs from the
     * saved team's sub-directories with the first tab marked.
     */
    private void initView(View root) {
        poplayout = root.findViewById(R.id.poplayout);

        poplayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //解决点击空白区 poplayout消失
                poplinetoolAnimator(false, poplayout);
            }
        });

        team = root.findViewById(R.id.team);
        team.setOnClickListener(this);
        masktextview = root.findViewById(R.id.masktextview);//遮罩控件点击消费
        // Labels start from saved values, so they show the last selection before any network
        // reply.
        team.setText(ShareDataUtil.getInstance(getContext()).getString("teamName"));

        subteam = root.findViewById(R.id.subteam);
        subteam.setOnClickListener(this);
        subteam.setText(ShareDataUtil.getInstance(getContext()).getString("stateName"));

        teamparent = root.findViewById(R.id.teamparent);

        addwheelgroup = root.findViewById(R.id.addwheelgroup);
        brtool = root.findViewById(R.id.brrtool);

        ok = root.findViewById(R.id.ok);
        ok.setOnClickListener(this);

        cancel = root.findViewById(R.id.cancel);
        cancel.setOnClickListener(this);

        camera = root.findViewById(R.id.camera);
        camera.setOnClickListener(this);

        photo = root.findViewById(R.id.photo);
        photo.setOnClickListener(this);

        btntool = root.findViewById(R.id.btntool);
        btntool.setOnClickListener(this);

        filename = root.findViewById(R.id.filename);
        filename.setOnClickListener(this);



        querycontent = root.findViewById(R.id.querycontent);

        // Reacts only when the box becomes empty through deletion (before != 0) while a query
        // result is shown. For example, deleting the last character of "ab" gives length 0 with
        // before 1, and the local list is reloaded 300 ms later.
        querycontent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if(charSequence.length() == 0 && before != 0){
                    //如果文本发生了删除恢复普通列表
                    if(queryprocess){
                        queryprocess = false;
                        photoBeans.clear();
                        adapter.clearTile();
                        adapter.notifyDataSetChanged();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new InitTaskfromLocal().execute();
                            }
                        }, 300);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        querycontent.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Acts on ACTION_UP only, so one Enter press runs one search. Returning false lets
                // the key event continue to other handlers.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {

                    if (event.getAction() == KeyEvent.ACTION_UP) {

                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                        searchGoods();
                    }
                }
                return false;
            }
        });

        search = root.findViewById(R.id.search);
        search.setOnClickListener(this);


        minicamera = root.findViewById(R.id.minicamera);
        minicamera.setOnClickListener(this);

        mSwipeRefreshLayout = root.findViewById(R.id.swipefresh);

        recyclerView = root.findViewById(R.id.recycler_view);


        // Four columns. The decoration is given the same span count, the divider size and 10.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 4);
        recyclerView.addItemDecoration(new GridSpaceItemDecoration(4, mContext.getResources().getDimensionPixelOffset(R.dimen.divider), 10));


        recyclerView.setLayoutManager(gridLayoutManager);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                reFlushTeam();
            }
        });

        photoBeans = new ArrayList<>();
        adapter = new PhotoAlbumAdapter(mContext, photoBeans, recyclerView);

        recyclerView.setAdapter(adapter);

        // Throttles the tool buttons to one change per 500 ms. Scrolling down shows btntool if
        // hidden; scrolling up hides btntool, photo and camera. scrollEventTime is updated only
        // when one of these branches runs, e.g. an accepted event at 1000 ms blocks changes until
        // 1500 ms.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);


                if(System.currentTimeMillis() - scrollEventTime > 500) {

                    if (dy > 0 && btntool.getVisibility() != View.VISIBLE) {
                        //隐藏/可见
                        btntoolAnimator(true, btntool);
                        scrollEventTime = System.currentTimeMillis();
                    } else if (dy < 0) {
                        if (btntool.getVisibility() == View.VISIBLE) {
                            btntoolAnimator(false, btntool);
                        }

                        if (photo.getVisibility() == View.VISIBLE) {
                            btntoolAnimator(false, photo);
                        }

                        if (camera.getVisibility() == View.VISIBLE) {
                            btntoolAnimator(false, camera);
                        }


                        scrollEventTime = System.currentTimeMillis();
                    }
                }

            }

        });
        // Opens the preview with the tapped item and the whole photoBeans list. It is started
        // through the activity with 10001, so the result goes to the activity.
        adapter.setPlayVideoListener(new PhotoAlbumAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View v, int p) {
                //打开预览界面
                Intent intent = new Intent(getContext(), MultiplePreviewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("imageId", photoBeans.get(p).getId());
                bundle.putString("imageUrl", photoBeans.get(p).getImageSrc());
                bundle.putSerializable("allpic", photoBeans);
                bundle.putInt("position", p);
                intent.putExtras(bundle);
                getActivity().startActivityForResult(intent, 10001);
            }

            @Override
            public boolean onItemLongClick(View v, int p) {
                //设置底部工具栏
                setShowBottomRighttool(false);
                adapter.changeMode(false);
                photoBeans.get(p).setCheck(true);
                Map<String, String> params = new HashMap<>();
                params.put("allchoose", "1");
                invokeMasterListener.invoke(params);
                adapter.notifyDataSetChanged();
                return true;
            }

            @Override
            public void closeInputkey() {

            }
        });

        // Passes the adapter's selection straight on to watchChooseListener.
        adapter.setWatchChooseListener(new PhotoAlbumAdapter.WatchChooseListener() {
            @Override
            public void watchList(List<PhotoBean> data) {
                watchChooseListener.watchList(data);
            }
        });

        uploadinghs = root.findViewById(R.id.uploadinghs);
        containerly = root.findViewById(R.id.containerly);

        tagarrowr = root.findViewById(R.id.flag);

        tabLayout = root.findViewById(R.id.tab_layout);

        // The first tab is marked to match a stateId that, after changeTeam, is the first
        // sub-directory.
        addTabs();
        changeTabState(0);

    }

    /**
     * Rebuilds one tab per local sub-directory of the saved team. Each title TextView carries its
     * SubDirBean as tag for the click handler. A tap saves that sub-directory, empties the grid
     * and reloads only from the local table after 100 ms.
     */
    private void addTabs(){

        tabLayout.removeAllViews();
        String teamcode = ShareDataUtil.getInstance(mContext).getString("teamId");
        List<SubDirBean> subDirBeans = getSubDirBeanList(teamcode);

        String titlecontent = "";
        for (int i = 0; i < subDirBeans.size(); i++) {
            SubDirBean subDirBean = subDirBeans.get(i);
            titlecontent += subDirBean.getName();
            View view = LayoutInflater.from(getContext()).inflate(R.layout.galleryitem, null);

            TextView titletextview = view.findViewById(R.id.title);
            titletextview.setText(subDirBean.getName());
            titletextview.setTag(subDirBean);
            titletextview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The title's parent is the inflated item, which is the direct child of
                    // tabLayout, so this index matches changeTabState's numbering.
                    int index = tabLayout.indexOfChild((View)v.getParent());
                    changeTabState(index);

                    SubDirBean subDirBean = (SubDirBean) v.getTag();
                    //获取子目录ID

                    String state = subDirBean.getState();
                    ShareDataUtil.getInstance(getContext()).saveString("stateId", state);
                    String stateName = subDirBean.getName();
                    ShareDataUtil.getInstance(getContext()).saveString("stateName", stateName);
                    photoBeans.clear();
                    adapter.clearTile();
                    adapter.notifyDataSetChanged();
                    webbroatcastenable = false;//只切换本地数据
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSwipeRefreshLayout.setRefreshing(true);

                            initTaskfromLocal = new InitTaskfromLocal();
                            if(initTaskfromLocal.isCancelled()){
                                initTaskfromLocal.cancel(true);
                            }
                            initTaskfromLocal.execute();
                        }
                    }, 100);

                }
            });

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
            // Fixed 30 px margins on both sides of each tab.
            lp.setMargins(30, 0, 30, 0);
            tabLayout.addView(view, lp);

        }

        // Shows the arrow when the names' total length plus one per tab passes 22, e.g. five
        // 4-character names give 20 + 5 = 25, so it shows.
        if(titlecontent.length() + subDirBeans.size() > 22){
            tagarrowr.setVisibility(View.VISIBLE);
        }else{
            tagarrowr.setVisibility(View.GONE);
        }

    }

    /**
     * Each tab child must be a LinearLayout with the title TextView first and a view with id flag.
     * The chosen tab gets black text and a visible flag; the others get grayblack and an INVISIBLE
     * flag that keeps its space. A position outside the range leaves every tab unmarked.
     */
    private void changeTabState(int position){
        for(int i = 0; i < tabLayout.getChildCount(); i++){
            LinearLayout layout = (LinearLayout) tabLayout.getChildAt(i);
            TextView textView = (TextView)layout.getChildAt(0);
            if(position == i){
                textView.setTextColor(Color.BLACK);
                View imageView = layout.findViewById(R.id.flag);
                imageView.setVisibility(View.VISIBLE);
            } else {
                //该颜色需要适配暗黑模式
                textView.setTextColor(mContext.getResources().getColor(R.color.grayblack));
                View imageView = layout.findViewById(R.id.flag);
                imageView.setVisibility(View.INVISIBLE);
            }
        }
    }
    /**
     * INVISIBLE rather than GONE keeps the layout from shifting when the tool hides.
     */
    public void setShowBottomRighttool(boolean isshow){

        brtool.setVisibility(isshow?View.VISIBLE:View.INVISIBLE);
    }

    /**
     * A new output URI is made per shot. After a successful shot onActivityResult calls this
     * again, so capture continues until the user cancels.
     */
    private void openSysCamera(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            imageUri = UriUtil.createImageUri(mContext);
        }else{
            imageUri = UriUtil.getOutputMediaFileUri(mContext);
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);//图片路径
        intent.putExtra("android.intent.extra.quickCapture", true);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);//普通方式启动的activity需要设置读写权限
        startActivityForResult(intent, REQUEST_CAPTURE_FILE);

    }

    /**
     * The multiple-pick extra means the result may come back either as data.getData() or as
     * ClipData.
     */
    private void openSysPhotoAlum(){
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);

        startActivityForResult(intent, FILECHOOSER_RESULTCODE);
    }

    /**
     * 切换团队，之前状态不区分当前和其他的都需要执行此方法
     * @param teamid
     */
    private void changeTeam(String teamid){
        mSwipeRefreshLayout.setRefreshing(true);
        // teamid must parse as a long; an empty or non-numeric value throws before any request is
        // sent.
        webapi.changeTeam(Long.parseLong(teamid), new HttpRequest.OnResponseLister<String>() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    if ("0".equals(obj.optString("code"))) {
                        // The response carries a new loginToken for the switched team, which is
                        // saved before the team id.
                        ShareDataUtil.getInstance(getContext()).saveString("loginToken", obj.optString("loginToken"));
                        ShareDataUtil.getInstance(getContext()).saveString("teamId", teamid);

                        JSONArray jBjsonArray = obj.optJSONArray("data");
                        // The first returned sub-directory becomes stateId, which matches the
                        // first tab being marked below. With no sub-directory stateId stays empty.
                        if(jBjsonArray != null && jBjsonArray.length() > 0) {
                            JSONObject jBjsonObject = jBjsonArray.getJSONObject(0);
                            String state = jBjsonObject.getString("state");
                            ShareDataUtil.getInstance(getContext()).saveString("stateId", state);
                        }

                        // The table is cleared even when data is null, leaving the team with no
                        // tabs.
                        dataBaseUtils.clearTable("subdir");
                        if(obj.optJSONArray("data") != null){
                            JSONArray jsonArray = obj.getJSONArray("data");
                            for(int i = 0; i < jsonArray.length(); i++){
                                JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                Map<String, String> subitem = new HashMap<>();
                                subitem.put("state", jsonObject1.optString("state"));
                                subitem.put("name", jsonObject1.optString("name"));
                                subitem.put("teamName", jsonObject1.optString("teamName"));
                                subitem.put("createtime", ""+System.currentTimeMillis());
                                subitem.put("teamId", jsonObject1.optString("teamId"));
                                subitem.put("userid", ShareDataUtil.getInstance(mContext).getString("userId"));
                                dataBaseUtils.insertItem("subdir", subitem);
                            }

                        }
                        // Tabs are rebuilt from the table just written. getInitData then loads
                        // locally if a timestamp is saved for this team, or syncs from 0 if none
                        // is.
                        addTabs();
                        changeTabState(0);
                        getInitData();

                    }else
                    if("000002".equals(obj.optString("code"))){
                        MessageEvent<Object> message = new MessageEvent<>(GalleryFragment2.class.getName(), "loginagain", "token\u8fc7\u671f\u91cd\u65b0\u767b\u5f55", null);
                        EventBus.getDefault().post(message);
                    }else {
                        mSwipeRefreshLayout.setRefreshing(false);
                        ToastUtils.showLong(getContext(), obj.optString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Object error) {
                mSwipeRefreshLayout.setRefreshing(false);
                ToastUtils.showLong(mContext, "\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5");
            }

            @Override
            public void onDownLoad(float rate, long currentSize) {

            }
        });
    }

    /**
     * These three are guarded because adapter exists only after onCreateView.
     */
    public void setALLCancel(){

        if(adapter != null){
            adapter.setAllChoose(false);
        }
    }

    public void setAllChoose() {

        if(adapter != null){
            adapter.setAllChoose(true);
        }
    }

    public void setCancelAllChoose() {

        if(adapter != null){
            adapter.resetState();
        }
    }

    private void initDatabase(){
        Log.e("initDatabase", "\u521d\u59cb\u5316\u6570\u636e\u5e93");
        // The database object comes from the application and is shared, not created by this
        // fragment.
        dataBaseUtils = BSApplication.getDBSignalInstance();
    }

    /**
     * Handles photos deleted elsewhere. Each id's row is removed from imagethum on the calling
     * thread, the adapter leaves selection mode and the ids are dropped from photoBeans. "fromweb"
     * syncs are switched off until the next getInitData or team pick.
     */
    public void refrushData(List<String> deleteids){
        //资源删除后的通知
        for(int i = 0; i < deleteids.size(); i++) {
            String id = deleteids.get(i);
            HashMap<String, String> values = new HashMap<>();
            values.put("id", id);
            long result = dataBaseUtils.deleteItem("imagethum", values);
            Log.e("refrushData-delete", "\u5220\u9664\u7ed3\u679c\uff1a"+(result >= 0));
        }

        adapter.changeMode(true);
        webbroatcastenable = false;
        // Removing through the iterator avoids a ConcurrentModificationException while the list is
        // walked.
        for (Iterator<PhotoBean> it = photoBeans.iterator(); it.hasNext(); ) {
            if (deleteids.contains(it.next().getId())) {
                it.remove();
            }
        }
    }
    public void synTeamandState(){
        // Does nothing before onCreateView, when the labels do not exist yet.
        if(team!=null&&subteam!=null){
            team.setText(ShareDataUtil.getInstance(getContext()).getString("teamName"));
            subteam.setText(ShareDataUtil.getInstance(getContext()).getString("stateName"));
        }
    }



    /**
     * Time of the last accepted tool toggle; 0 lets the first qualifying scroll through.
     */
    long scrollEventTime = 0;

    private InitTaskfromLocal initTaskfromLocal;

    /**
     * Picks local or web loading from the sync timestamp saved under the team id. For example, a
     * saved value of 5000 runs the local task only; no saved value gives 0 and a full masked web
     * sync. Does nothing before onCreateView has created webapi.
     */
    public void getInitData() {
        if(webapi == null) return;
        // A new task each time: one AsyncTask instance can run only once.
        initTaskfromLocal = new InitTaskfromLocal();
        String teamcode = ShareDataUtil.getInstance(getContext()).getString("teamId");
        long tstamp = 0;
        if(!TextUtils.isEmpty(teamcode)){
            tstamp = ShareDataUtil.getInstance(mContext).getLong(teamcode);
            if(tstamp == Long.MIN_VALUE) tstamp = 0;//未存储数据的时候返回Long的最小值
        }
        // A fresh load re-enables web syncs for "fromweb" events.
        webbroatcastenable = true;
        if(tstamp != 0) {
            if (initTaskfromLocal.isCancelled()) {
                initTaskfromLocal.cancel(true);
            }
            initTaskfromLocal.execute();
        }else{
            getWebData(tstamp);
        }
    }

    /**
     * Fetches changes since tstamp and merges them into the grid and the local table. Changed
     * items for every sub-directory go to the table; only those of the saved stateId go to the
     * grid. The server's updateTime is saved under the response's teamId for the next call.
     * isloadNew is cleared only on a success with data or on a network error.
     */
    private void getWebData(long tstamp){
        Log.e("gg", "getWebData\u65f6\u95f4\u70b9:"+tstamp);
        mSwipeRefreshLayout.setRefreshing(true);
        //如果为0，就进行遮罩，如果不为0,就仅仅只是刷新动画
        if(tstamp==0)masktextview.setVisibility(View.VISIBLE);
        webapi.imageSync(tstamp,  new HttpRequest.OnResponseLister<String>() {

            @Override
            public void onResponse(String result) {
                Log.e("gg", "\u540c\u6b65:"+result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if("0".equals(jsonObject.optString("code"))){
                        JSONObject dataObj = jsonObject.optJSONObject("data");
                        if (dataObj!=null) {
                            // deleteID collects the server's deleted ids and also every updated
                            // id. Updated rows are then removed and written again, with no
                            // duplicate in the table or the grid. The set is this response's own,
                            // so the thread below keeps it when another response lands.
                            Set<String> deleteID = new HashSet<>();
                            JSONArray deletedata = dataObj.optJSONArray("productIdList");
                            if(deletedata!=null) {
                                for (int i = 0; i < deletedata.length(); i++) {
                                    deleteID.add(deletedata.getString(i));
                                }
                            }
                            Log.e("gg", "\u9700\u8981\u5220\u9664\u7684\u6570\u636e"+deleteID.size()+"\u6761");
                            Log.e("gg", "-------\u51c6\u5907\u5b58\u5165\u589e\u91cf\u6570\u636e--------");
                            JSONArray jsonArraydata = dataObj.optJSONArray("productUpdateList");
                            Log.e("gg", "---------\u589e\u91cf\u6570\u636e\u603b\u6570\uff1a"+(jsonArraydata == null ? 0 : jsonArraydata.length()));
                            List<Map<String, String>> items = new ArrayList<>();
                            List<PhotoBean> photoBeanList = new ArrayList<>();
                            String teamId = dataObj.optString("teamId");
                            if(jsonArraydata!=null){
                                for (int i = 0; i < jsonArraydata.length(); i++) {
                                    JSONObject jsondata = jsonArraydata.getJSONObject(i);
                                    Map<String, String> values = new HashMap<>();
                                    values.put("id", jsondata.optString("id"));
                                    // Stored image paths get a fixed base prefix, so the table and
                                    // grid hold full addresses.
                                    values.put("imageSrc", "https://img.gallery.example/"+jsondata.optString("imageSrc"));
                                    values.put("state", jsondata.optString("state"));
                                    values.put("teamId", teamId);
                                    values.put("gmtCreate", jsondata.optString("gmtCreate"));
                                    // grouptime is the day of gmtCreate as yyyy-MM-dd, so
                                    // gmtCreate is treated as epoch milliseconds.
                                    values.put("grouptime", TimeUtils.longToString(jsondata.optLong("gmtCreate"), "yyyy-MM-dd"));
                                    values.put("createtime", ""+System.currentTimeMillis());
                                    values.put("userid", ShareDataUtil.getInstance(getContext()).getString("userId"));
                                    items.add(values);
                                    deleteID.add(jsondata.optString("id"));

                                    // Items of other sub-directories are only written to the table
                                    // and will appear when that sub-directory is loaded locally.
                                    if( ShareDataUtil.getInstance(getContext()).getString("stateId").equals(jsondata.optString("state"))) {
                                        PhotoBean photoBean = new PhotoBean();
                                        photoBean.setCheck(false);
                                        photoBean.setGmtCreate(jsondata.optString("gmtCreate"));
                                        photoBean.setId(jsondata.optString("id"));
                                        photoBean.setState(jsondata.optString("state"));
                                        photoBean.setImageSrc("https://img.gallery.example/"+jsondata.optString("imageSrc"));
                                        photoBean.setTeamId(teamId);
                                        photoBeanList.add(photoBean);
                                    }
                                }
                                Log.e("gg", "---------\u5f53\u524d\u4e8c\u7ea7\u589e\u91cf\u6570\u636e\u603b\u6570\uff1a"+photoBeanList.size());
                            }

                            // Walking backward keeps the indices of unvisited items valid while
                            // items are removed.
                            for(int i = photoBeans.size() - 1; i >= 0; i--){
                                if(deleteID.contains(photoBeans.get(i).getId())){
                                    photoBeans.remove(i);
                                }
                            }
                            // New and updated items go in front, in response order.
                            photoBeans.addAll(0, photoBeanList);

                            adapter.clearTile();
                            Set<String> days = new HashSet<>();
                            for (int i = 0; i < photoBeans.size(); i++) {
                                String day = TimeUtils.longToString(Long.parseLong(photoBeans.get(i).getGmtCreate()), "yyyy-MM-dd");
                                if (!days.contains(day)) {
                                    // Each title added before an item shifts it one place in the
                                    // adapter. For days A, A, B the titles go to 0 and 2 + 1 = 3,
                                    // giving: title A, item 0, item 1, title B, item 2. A day that
                                    // comes back after another day gets no second title.
                                    adapter.addTitle(i + days.size(), day);
                                    days.add(day);
                                }
                            }
                            adapter.notifyDataSetChanged();
                            mSwipeRefreshLayout.setRefreshing(false);
                            masktextview.setVisibility(View.GONE);
                            isloadNew = false;
                            // A missing updateTime saves 0, so the next getInitData for this team
                            // runs a full masked sync.
                            long timestamp = dataObj.optLong("updateTime");
                            ShareDataUtil.getInstance(mContext).saveLong(teamId, timestamp);
                            //本地进行异步存储并且删除
                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    Log.e("gg", "\u540c\u6b65\u6570\u636e\u5220\u9664\u4e0d\u5339\u914d"+deleteID.size()+"\u6761");
                                    if(deleteID.size()>0){
                                        dataBaseUtils.deleteByIds("imagethum", deleteID);
                                    }

                                    Log.e("gg", "\u540c\u6b65\u6570\u636e\u63d2\u5165"+items.size()+"\u6761");
                                    if(items.size()>0){
                                        dataBaseUtils.insertLargeItems2("imagethum", items);
                                    }
                                }
                            }).start();
                        }
                    }else
                    if("000002".equals(jsonObject.optString("code"))){
                        MessageEvent<Object> message = new MessageEvent<>(GalleryFragment2.class.getName(), "loginagain", "token\u8fc7\u671f\u91cd\u65b0\u767b\u5f55", null);
                        EventBus.getDefault().post(message);
                    }else{
                        ToastUtils.showLong(mContext, jsonObject.optString("msg", "\u56fe\u7247\u540c\u6b65\u5f02\u5e38"));
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onError(Object error) {
                // Network failure ends both the spinner and the mask and allows a new team
                // request.
                Log.e("imageSync GF2: ", String.valueOf(error));
                mSwipeRefreshLayout.setRefreshing(false);
                masktextview.setVisibility(View.GONE);
                isloadNew = false;
                ToastUtils.showLong(mContext, "\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5");
            }

            @Override
            public void onDownLoad(float rate, long currentSize) {

            }
        });

    }



    /**
     * Reads the saved team and sub-directory from the local table on a worker thread; photoBeans
     * is replaced with them on the main thread. The adapter is notified on the main thread 10 ms
     * later, and the spinner stops in onPostExecute.
     */
    private class InitTaskfromLocal extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {

            long ms = System.currentTimeMillis();

            String teamId = ShareDataUtil.getInstance(getContext()).getString("teamId");
            String stateId = ShareDataUtil.getInstance(getContext()).getString("stateId");
            displayAllpicture(teamId, stateId);
            Log.e("gg", "\u52a0\u8f7d\u672c\u5730\u6570\u636e\u8017\u65f6:"+String.valueOf(System.currentTimeMillis()-ms));

            // Posted 10 ms later so it runs after the list replacement that displayAllpicture has
            // already posted to the main thread.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            }, 10);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean o) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Unlike getInitData, the saved value goes to getWebData as it is, so the mask shows only when
     * the stored value is exactly 0.
     */
    private void getNewadddata(){
        //包含和web服务器进行同步数据操作
        //1.根据当前团队id和初始时间戳从服务器获取当前时间戳之后的增量数据
        //2.将数据储存到数据库本地，并启动加载本地图片
        String teamcode = ShareDataUtil.getInstance(getContext()).getString("teamId");
        long tstamp = ShareDataUtil.getInstance(mContext).getLong(teamcode);

        getWebData(tstamp);
    }

    //只加载本地指定范围内的数据
    private void displayAllpicture(String teamid, String stateId){
        List<PhotoBean> loaded = new ArrayList<>();
        Map<String, String> param = new HashMap<>();
        param.put("teamId", teamid);
        param.put("state", stateId);
        param.put("userid", ShareDataUtil.getInstance(mContext).getString("userId"));
        int count = dataBaseUtils.getCount("imagethum", param);
        Log.e("gg", "\u672c\u5730\u6570\u636e\uff0c"+ShareDataUtil.getInstance(mContext).getString("teamName")+"-"+ShareDataUtil.getInstance(mContext).getString("stateName")+"\uff0c\u5171"+count+"\u6761\u6570\u636e");

        long querystart = System.currentTimeMillis();
        List<Map<String, String>> items = dataBaseUtils.queryColumn("imagethum", new String[]{"id", "imageSrc", "state", "teamId", "gmtCreate", "grouptime"}, param, null, false);
        long queryend = System.currentTimeMillis();
        Log.e("gg", "\u67e5\u8be2"+count+"\u6761\u6570\u636e\uff0c\u5171"+(queryend-querystart)+"\u6beb\u79d2");
        if(items!=null){
            for(int i = 0; i < items.size(); i++){
                Map<String, String> item = items.get(i);
                PhotoBean photoBean = new PhotoBean();
                photoBean.setCheck(false);
                photoBean.setGmtCreate(item.get("gmtCreate"));
                photoBean.setId(item.get("id"));
                photoBean.setState(item.get("state"));
                photoBean.setImageSrc(item.get("imageSrc"));
                photoBean.setTeamId(item.get("teamId"));
                loaded.add(photoBean);
            }
        }

        // The list and the titles the adapter reads change on the main thread only.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                photoBeans.clear();
                photoBeans.addAll(loaded);
                adapter.clearTile();
                Set<String> days = new HashSet<>();
                for(int i = 0; i < photoBeans.size(); i++){
                    String day = TimeUtils.longToString(Long.parseLong(photoBeans.get(i).getGmtCreate()), "yyyy-MM-dd");
                    if(!days.contains(day)){
                        adapter.addTitle(i +days.size(), day);
                        days.add(day);
                    }
                }
            }
        });

    }

    /**
     * Appends rows read page-wise onto photoBeans on the calling thread and rebuilds the titles.
     * It then posts "fromweb" to this class, which syncs from the web if webbroatcastenable is
     * true. count is the row total minus 100, e.g. 350 rows give 250.
     */
    private void displayOtherpicture(String teamid, String stateId){
        Map<String, String> param = new HashMap<>();
        param.put("teamId", teamid);
        param.put("state", stateId);
        param.put("userid", ShareDataUtil.getInstance(mContext).getString("userId"));
        int count = dataBaseUtils.getCount("imagethum", param);
        count = count - 100;

        List<Map<String, String>> items = dataBaseUtils.queryColumnOfPage("imagethum", new String[]{"id", "imageSrc", "state", "teamId", "gmtCreate", "grouptime"}, param, 2, count, "gmtCreate", false);
        if(items!=null){
            for(int i = 0; i < items.size(); i++){
                Map<String, String> item = items.get(i);
                PhotoBean photoBean = new PhotoBean();
                photoBean.setCheck(false);
                photoBean.setGmtCreate(item.get("gmtCreate"));
                photoBean.setId(item.get("id"));
                photoBean.setState(item.get("state"));
                photoBean.setImageSrc(item.get("imageSrc"));
                photoBean.setTeamId(item.get("teamId"));
                photoBeans.add(photoBean);
            }
        }
        Log.e("qq", "\u6700\u7ec8\u52a0\u8f7d\u4e86"+photoBeans.size()+"\u6761\u6570\u636e");
        adapter.clearTile();
        Set<String> days = new HashSet<>();
        for(int i = 0; i < photoBeans.size(); i++){
            String day = TimeUtils.longToString(Long.parseLong(photoBeans.get(i).getGmtCreate()), "yyyy-MM-dd");
            if(!days.contains(day)){
                adapter.addTitle(i +days.size(), day);
                days.add(day);
            }
        }
        //发起加载网络数据
        MessageEvent<String> sync = new MessageEvent<>(GalleryFragment2.class.getName(), "fromweb", "\u672c\u5730\u56fe\u7247\u5df2\u52a0\u8f7d\u5b8c\u6210\uff0c\u5f00\u542fweb\u67e5\u8be2", null);
        EventBus.getDefault().post(sync);
    }



    /**
     * Replaces the grid with search hits. imageSrc is used as returned without the sync's prefix,
     * and team id is not set. getLong and getString throw on a missing key; the catch then leaves
     * the entries parsed so far, with no titles rebuilt and no notify.
     */
    private void displayAllpictureFromUrl(JSONArray resultArray) {

        try {
        photoBeans.clear();
            for (int i = 0; i < resultArray.length(); i++) {
                JSONObject one = resultArray.getJSONObject(i);
                PhotoBean photoBean = new PhotoBean();
                photoBean.setCheck(false);
                photoBean.setGmtCreate(String.valueOf(one.getLong("gmtCreate")));
                photoBean.setId(one.getString("id"));
                // getString requires "state" in each hit.
                photoBean.setState(one.getString("state"));
                photoBean.setImageSrc(one.getString("imageSrc"));
                photoBeans.add(photoBean);
            }
            adapter.clearTile();
            Set<String> days = new HashSet<>();
            for (int i = 0; i < photoBeans.size(); i++) {
                String day = TimeUtils.longToString(Long.parseLong(photoBeans.get(i).getGmtCreate()), "yyyy-MM-dd");
                if (!days.contains(day)) {
                    adapter.addTitle(i + days.size(), day);
                    days.add(day);
                }
            }

            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //获取当前用户所有团队列表
    private List<RootDirBean> getRootDirBeanList(){
        List<RootDirBean> rootDirBeans = new ArrayList<>();
        Map<String, String> column = new HashMap<>();
        column.put("userid", ShareDataUtil.getInstance(mContext).getString("userId"));
        List<Map<String, String>> items = dataBaseUtils.queryColumn("rootdir",  new String[]{"teamId", "name", "chooseFlag"}, column, null, false);
        if(items!=null){
            for(int i = 0; i < items.size(); i++){
                Map<String, String> item = items.get(i);
                RootDirBean rootDirBean = new RootDirBean();
                rootDirBean.setTeamId(Integer.parseInt(item.get("teamId")));
                rootDirBean.setName(item.get("name"));
                rootDirBeans.add(rootDirBean);
            }
        }
        return rootDirBeans;
    }

    //获取当前团队所有子列表
    private List<SubDirBean> getSubDirBeanList(String teamid){
        List<SubDirBean> subDirBeans = new ArrayList<>();
        Map<String, String> column = new HashMap<>();
        column.put("teamId", teamid);
        column.put("userid", ShareDataUtil.getInstance(mContext).getString("userId"));
        List<Map<String, String>> items = dataBaseUtils.queryColumn("subdir",  new String[]{"name", "state"}, column, null, false);
        if(items!=null){
            for(int i = 0; i < items.size(); i++){
                Map<String, String> item = items.get(i);
                SubDirBean subDirBean = new SubDirBean();
                subDirBean.setState(item.get("state"));
                subDirBean.setName(item.get("name"));
                subDirBeans.add(subDirBean);
            }
        }
        return subDirBeans;
    }

    /**
     * Caches filled by displaydirs and reFlushTeam and read by the wheel builders; null until
     * first filled.
     */
    private List<RootDirBean> rootDirBeanList;
    private List<SubDirBean> subDirBeanList;


    /**
     * Delivered on the main thread. Only events whose className is this class are handled, and the
     * action must be non-null. "endupload" refreshes the strip and syncs; "fromweb" syncs only
     * while webbroatcastenable is true; "loginagain" ends the session.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent<Map<String, String>> event){
        if(GalleryFragment2.class.getName().equals(event.getClassName())){
            Log.e("gg", event.getDescription());
            if(event.getAction().equals("endupload")){
                //刷新所有列表
                Log.e("cc", "\u63a5\u53d7\u5230\u5237\u65b0\u901a\u77e5....");
                reFlushUploadList();
                getNewadddata();

            }else if("fromweb".equals(event.getAction())){
                if(webbroatcastenable) {
                    //同步网络
                    getWebData(ShareDataUtil.getInstance(mContext).getLong(ShareDataUtil.getInstance(getContext()).getString("teamId")));
                }else{
                    //只刷新本地记录
                    Log.e("gg", "\u53ea\u5237\u65b0\u672c\u5730\u8bb0\u5f55\uff0c\u4e0d\u83b7\u53d6web\u6570\u636e");
                }
            }else if("loginagain".equals(event.getAction())){
                // The token is cleared before MainActivity starts, so the next screen sees no
                // saved login.
                ShareDataUtil.getInstance(getContext()).saveString("loginToken", "");
                getActivity().finish();
                startActivity(new Intent(getActivity(), MainActivity.class));
            }
        }
    }

    /**
     * Gallery picks and camera shots are copied into the pending folder and shown in the strip. A
     * mini shot is copied, compressed and sent to AI search. Results other than RESULT_OK are
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case FILECHOOSER_RESULTCODE://从相册中选择图片
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    ClipData clipData = data.getClipData();

                    // A single pick comes as data.getData(); several picks come as ClipData items,
                    // and null URIs among them are skipped.
                    if(uri != null){//单文件
                        File file = saveFile(uri);
                        List<File> files = new ArrayList<>();
                        files.add(file);
                        addWillUploadFile(files);
                    }else if(clipData != null){//多例文件
                        int camount = clipData.getItemCount();

                        List<File> files = new ArrayList<>();
                        for(int i = 0; i < camount; i++){
                            Uri curi = clipData.getItemAt(i).getUri();
                            Log.e("gg", "\u9009\u62e9\u4e86" + curi);
                            if(curi!=null){
                                files.add(saveFile(curi));
                            }
                        }
                        addWillUploadFile(files);

                    }
                }
                break;
            case REQUEST_CAPTURE_FILE://相机返回结果
                if(resultCode == Activity.RESULT_OK) {
                    File file = saveFile(imageUri);
                    List<File> files = new ArrayList<>();
                    files.add(file);
                    addWillUploadFile(files);
                    // Reopens the camera after each kept shot, so shots continue one after another
                    // until the user cancels.
                    openSysCamera();
                }
                break;
            case REQUEST_CAPTURE_MINIFILE://截取小图
                if(resultCode == Activity.RESULT_OK){
                    //第一步，保存文件到指定记录位置，返回文件（已压缩）

                    //获取路径
                    try {
                        InputStream is = getContext().getContentResolver().openInputStream(miniImageUri);
                        // Stored under the alarms files folder, away from the pictures folder that
                        // reFlushUploadList lists, so mini shots never enter the pending strip.
                        File rootfile = getContext().getExternalFilesDir(Environment.DIRECTORY_ALARMS);
                        String fileName = System.currentTimeMillis() + ".jpg";

                        File torg = new File(rootfile.getAbsolutePath() + "/" + fileName);

                        FileOutputStream fos = new FileOutputStream(torg);
                        byte[] buffer = new byte[1024*4];
                        int len;
                        while((len = is.read(buffer))!=-1){
                            fos.write(buffer, 0, len);
                        }
                        fos.close();
                        is.close();
                        //原文件已经存好，接下来进行压缩

                        Log.e("srcifile", "" + torg.length());

                        // The file is decoded and then compressed in place at the same path by
                        // BitMapUtils.mixCompress, so the logged size after it is the compressed
                        // size.
                        Bitmap mbmp= BitmapFactory.decodeFile(torg.getAbsolutePath());

                        BitMapUtils.mixCompress(mbmp, torg.getAbsolutePath());

                        Log.e("minifile", torg.length()+"");

                        //上传后打开AI搜索
                        sendToAI(torg);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    //每次返回此页面都要刷新待上传图片列表
    public void reFlushUploadList(){
        File rootfilepic = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File[] files = rootfilepic.listFiles();
        if(files != null && files.length > 0){
            List<File> files1 = new ArrayList<>();
            for(int k = 0; k < files.length; k++){
                files1.add(files[k]);
            }
            addWillUploadFile(files1);
        }else{
            disshowUloadListView();
        }
    }
    //1.获取当前选择的文件（集合） 并且新增到待上传列表，并且与本地仓库对应上
    private void addWillUploadFile(List<File> selectedFiles){
        uploadinghs.setVisibility(View.VISIBLE);
        // A file that could not be saved (null) is not shown.
        selectedFiles.removeAll(Collections.singleton(null));

        //每次将先移除以前在展示的，再展示现在的。
        containerly.removeAllViews();
        for(int i = 0; i < selectedFiles.size(); i++) {
            File item = selectedFiles.get(i);
            View view;
            ImageView imageView;
            //第一张使用单独的布局
            if(i == 0) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.uploadimageviewone, null);

                imageView = view.findViewById(R.id.iconone);
            }else{
                view = LayoutInflater.from(getContext()).inflate(R.layout.uploadimageview, null);

                imageView = view.findViewById(R.id.icon);
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(getContext().getResources().getDimensionPixelOffset(R.dimen.willupload), getContext().getResources().getDimensionPixelOffset(R.dimen.willupload));
            lp.setMargins(getContext().getResources().getDimensionPixelOffset(R.dimen.willuploadspace), 0, 0, 0);// 设置边距
            view.setLayoutParams(lp);

            Glide.with(mContext).load(item).thumbnail(0.1f).error(R.drawable.ic_defaultpic).centerCrop().into(imageView);

            containerly.addView(view);

        }

        uploadinghs.postInvalidate();

    }

    /**
     * Fades and shrinks the strip vertically over 300 ms, then resets scale and alpha to 1 so the
     * next show starts at full size before setting GONE.
     */
    private void disshowUloadListView(){
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(uploadinghs, "alpha", 1, 0);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(uploadinghs, "scaleY", 1, 0);

        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.setDuration(300);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                containerly.removeAllViews();
                uploadinghs.setScaleX(1.0f);
                uploadinghs.setScaleY(1.0f);
                uploadinghs.setAlpha(1.0f);
                uploadinghs.setVisibility(View.GONE);
            }
        });

        animatorSet.playTogether(alphaAnim, scaleY);
        animatorSet.start();
    }

    //2.将选中的图片复制到待上传目录
    private File saveFile(Uri uri){
        try {
            InputStream is = getContext().getContentResolver().openInputStream(uri);
            File rootfilepic = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            String teamId = ShareDataUtil.getInstance(getContext()).getString("teamId");
            String stateId = ShareDataUtil.getInstance(getContext()).getString("stateId");
            String fileName = "IMG_" + System.currentTimeMillis() + "_" + teamId + "_" + stateId + ".jpg";
            File torg = new File(rootfilepic.getAbsolutePath() + "/" + fileName);
            FileOutputStream fos = new FileOutputStream(torg);
            byte[] buffer = new byte[1024*4];
            int len;
            while((len = is.read(buffer))!=-1){
                fos.write(buffer, 0, len);
            }
            fos.close();
            is.close();

            Log.e("file.size", ""+torg.length()/1024+"K");

            return torg;
        }catch (Exception e){
            e.printStackTrace();
            ToastUtils.showLong(getContext(), "\u56fe\u7247\u4fdd\u5b58\u5931\u8d25");
        }
        return null;
    }
    /**
     * 上传图片文件到OSS，成功后登记到当前子目录
     *
     * @param file 图片文件
     */
    private void sendFile(File file) {
        if(file == null || !file.exists() || file.length() == 0) return;

        String userid = ShareDataUtil.getInstance(getContext()).getString("userId");
        if(TextUtils.isEmpty(userid)) {
            userid = "72";
        }
        String teamId = ShareDataUtil.getInstance(getContext()).getString("teamId");
        String stateId = ShareDataUtil.getInstance(getContext()).getString("stateId");
        CMApiManager.uploadImage(getContext(), file.getAbsolutePath(), OSSFileNameUtil.picName(teamId, userid, ".jpg"), new HttpRequest.OnResponseLister<String>() {
            @Override
            public void onResponse(String result) {
                file.delete();
                Log.e("OSS-upload", result.toString());
                uploadFile(stateId, result);
            }

            @Override
            public void onError(Object error) {

            }

            @Override
            public void onDownLoad(float rate, long currentSize) {

            }
        });
    }

    /**
     * Uploads the mini shot the same way, then opens AISearchActivity with the upload result
     * appended as the query part of its page address. The local file is kept.
     */
    private void sendToAI(File file){
        if(file == null || !file.exists() || file.length() == 0) return;

        String userid = ShareDataUtil.getInstance(getContext()).getString("userId");
        if(TextUtils.isEmpty(userid)) {
            userid = "72";
        }
        String teamId = ShareDataUtil.getInstance(getContext()).getString("teamId");
        CMApiManager.uploadImage(getContext(), file.getAbsolutePath(), OSSFileNameUtil.picName(teamId, userid, ".jpg"), new HttpRequest.OnResponseLister<String>() {
            @Override
            public void onResponse(String result) {
                Log.e("OSS-upload", result.toString());
                Intent intent = new Intent(getContext(), AISearchActivity.class);
                Bundle extras = new Bundle();
                String url = "https://ai.gallery.example/#/searchPicture?"+result;
                extras.putString("aiurl", url);
                intent.putExtras(extras);
                startActivity(intent);
            }

            @Override
            public void onError(Object error) {

            }

            @Override
            public void onDownLoad(float rate, long currentSize) {

            }
        });
    }

    //3.登记已上传的文件
    private void uploadFile(String stateId, String fileUrl){
        webapi.addFile(stateId, fileUrl, new HttpRequest.OnResponseLister<String>() {
            @Override
            public void onResponse(String result) {
                //upload success
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if(!"0".equals(jsonObject.getString("code"))){
                        ToastUtils.showLong(getContext(), jsonObject.optString("msg", "\u4e0a\u4f20\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u62cd\u7167\u4e0a\u4f20"));
                    } else {
                        getInitData();
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }

            @Override
            public void onError(Object error) {

            }

            @Override
            public void onDownLoad(float rate, long currentSize) {

            }
        });
    }

    /**
     * Same shape as PhotoAlbumAdapter.WatchChooseListener; the field and setter above use the
     * adapter's type.
     */
    public interface WatchChooseListener {
        void watchList(List<PhotoBean> list);
    }

}
