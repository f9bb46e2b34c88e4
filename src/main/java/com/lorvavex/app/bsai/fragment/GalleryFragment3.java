/*
 * Shows one team's photo categories as swipeable tabs, each a PhotolibFragment built from the
 * local "subdir" table. A drop-down lets the user switch team or category, and long-press
 * selection is tracked in hadCheck. An embedded web view toolbar sends JSON requests through
 * onAction to invokeNativeMethod or openActivity, and replies go back through excuteJs. Camera and
 * gallery results are copied into the app's external storage; mini-camera shots are compressed,
 * uploaded, then opened in AISearchActivity. A team change runs changeTeam, rewrites the table,
 * then calls initTabs and addTabandViewpager, which rebuild the fragments list that most handlers
 * index by the selected tab position.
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cn.com.solvitro.library.ActionListener;
import cn.com.solvitro.library.ActionType;
import cn.com.solvitro.library.ExtendsWebView;
import cn.com.solvitro.library.JavaScriptInterface;
import cn.com.solvitro.library.MessageHandler;

import com.lorvavex.app.bsai.AISearchActivity;
import com.lorvavex.app.bsai.BSApplication;
import com.lorvavex.app.bsai.Constant;
import com.lorvavex.app.bsai.MainActivity;
import com.lorvavex.app.bsai.MultiplePreviewActivity;
import com.lorvavex.app.bsai.R;
import com.lorvavex.app.bsai.SearchCenterActivity;
import com.lorvavex.app.bsai.UploadManagerActivity;
import com.lorvavex.app.bsai.adapter.PhotolibsAdapter;
import com.lorvavex.app.bsai.adapter.PopListAdapter;
import com.lorvavex.app.bsai.bean.JSBean;
import com.lorvavex.app.bsai.bean.MessageEvent;
import com.lorvavex.app.bsai.bean.PhotoBean;
import com.lorvavex.app.bsai.bean.Popitembean;
import com.lorvavex.app.bsai.bean.RootDirBean;
import com.lorvavex.app.bsai.bean.SubDirBean;
import com.lorvavex.app.bsai.utils.CMApiManager;
import com.lorvavex.app.bsai.utils.OSSFileNameUtil;
import com.lorvavex.app.bsai.utils.ShareDataUtil;
import com.lorvavex.app.bsai.utils.UriUtil;
import com.lorvavex.app.bsai.webapi.Webapi;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import fastdev.cn.hesc.editview.MMClearEditText;
import fastdev.cn.hesc.recycleview.recycleadapter.itemview.RecycleViewDivider;
import fastdev.cn.hesc.tools.BitMapUtils;
import fastdev.cn.hesc.tools.DisplayUtils;
import fastdev.cn.hesc.tools.ToastUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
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
 * Handles clicks for every view registered in initView, and receives bridge messages from the web
 * toolbar because initBottomToolbar passes this fragment to JavaScriptInterface.
 */
public class GalleryFragment3 extends Fragment implements View.OnClickListener, ActionListener {

    protected List<Fragment> mFragments = new ArrayList<>();
    private TabLayout tablayout;
    private ViewPager viewpage;
    private PhotolibsAdapter photolibsAdapter;
    private ImageView flag;
    private LinearLayout poplayout;
    private PopListAdapter popListAdapter;
    /**
     * Backing list of the drop-down adapter; handleListView replaces it with a new list each time
     * the drop-down is shown, so it must be refilled after showPopListView.
     */
    private List<Popitembean> popitembeans;
    /**
     * 1 means the drop-down lists teams, 2 means it lists categories; the item click handler
     * branches on it.
     */
    private int popType;
    private TextView team;
    private MMClearEditText querycontent;
    private ImageView minicamera;
    private LinearLayout toptool;
    private TextView cancelall;
    private TextView okall;
    private ExtendsWebView bottomtool;
    private ImageView btntool;
    private ImageView camera;
    private ImageView photo;
    private ImageView uploadcount;
    private TextView number;
    private TextView filename;
    private static final int FILECHOOSER_RESULTCODE = 101;
    /**
     * Output target of the repeating camera flow; onActivityResult reads it back under
     * REQUEST_CAPTURE_FILE.
     */
    private Uri imageUri;
    private static final int REQUEST_CAPTURE_FILE = 102;
    public static final int REQUEST_CAPTURE_MINIFILE = 103;
    /**
     * Set in onDestroy; the one-second refresh task in refrushUploadView checks it before
     * rescheduling itself.
     */
    private boolean isExit;
    /**
     * Bound to the main looper, so the delayed refresh runs on the UI thread and may touch views.
     */
    private Handler msgHandler = new Handler(Looper.getMainLooper());
    private TextView alltitle;
    private Context mContext;
    /**
     * Selected photos, keyed by photo id with the image source as value; a map keeps one entry per
     * id even if the same photo is reported twice.
     */
    private HashMap<String, String> hadCheck = new HashMap<>();
    /**
     * Output target of the mini-camera capture, read back under REQUEST_CAPTURE_MINIFILE.
     */
    private Uri miniImageUri;
    /**
     * One PhotolibFragment per category; its index matches the tab position because
     * addTabandViewpager creates tabs in list order.
     */
    private List<Fragment> fragments;
    /**
     * Set to the current time whenever changeBtntool runs.
     */
    long scrollEventTime = 0L;

    @Override
    public void onAction(ActionType action, String message) {
        // A message without "callbackId" throws here; the catch only prints the stack trace, so
        // nothing is dispatched.
        try {
            JSONObject jsonObject = new JSONObject(message);
            String callbackId = jsonObject.getString("callbackId");
            // The handler carries the caller's callback id, so a later excuteJs reply is matched
            // to the right request on the page.
            MessageHandler messageHandler = new MessageHandler();
            messageHandler.setUniqueId(callbackId);
            switch (action) {
                case NATIVE_METHOD:
                    invokeNativeMethod(messageHandler, message);
                    break;
                case DEVICE_OPENWEB:
                    openActivity(messageHandler, message);
                    break;
                default:
                    break;

            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.flag:
                // popType is set before showing, so the item click handler knows which list was
                // opened.
                popType = 2;
                showPopListView(flag);
                // The list is filled after showPopListView because that call creates a fresh list
                // and adapter; anything added before would go into the discarded list.
                popitembeans.clear();
                popitembeans.addAll(displaysubdirs());
                popListAdapter.notifyDataSetChanged();
                break;
            case R.id.team:
                popType = 1;
                showPopListView(team);
                popitembeans.clear();
                popitembeans.addAll(displaydirs());
                popListAdapter.notifyDataSetChanged();
                break;
            case R.id.querycontent:
            case R.id.filename:
                final Intent intent = new Intent(mContext, SearchCenterActivity.class);
                Bundle bundle = new Bundle();
                // Stored field info is parsed into a map, and only the first key in the map's
                // iteration order is used as the search field; an empty map passes two empty
                // strings.
                String fieldinfo = ShareDataUtil.getInstance(mContext).getString("fieldinfo");
                HashMap<String, String> fmap = new Gson().fromJson(fieldinfo, HashMap.class);
                Set<String> strings = fmap.keySet();
                String fieldCode = "";
                String fieldName = "";
                for (String fieldC : strings) {  //返回第一个就结束
                    fieldCode = fieldC;
                    fieldName = fmap.get(fieldC);
                    break;
                }
                bundle.putString("fieldCode", fieldCode);
                bundle.putString("fieldValue", "");
                bundle.putString("fieldName", fieldName);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.poplayout:
                poplinetoolAnimator(false, poplayout);
                break;
            case R.id.minicamera:
                Intent minicameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // On Android 10 and later the image URI is created through UriUtil.createImageUri,
                // and on older versions through getOutputMediaFileUri.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    miniImageUri = UriUtil.createImageUri(mContext);
                } else {
                    miniImageUri = UriUtil.getOutputMediaFileUri(mContext);
                }

                minicameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        miniImageUri);
                // Asks the camera app to return right after one shot; the write grant lets it
                // write into the URI we own.
                minicameraIntent.putExtra("android.intent.extra.quickCapture", true);
                minicameraIntent.addFlags(
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(minicameraIntent, REQUEST_CAPTURE_MINIFILE);
                break;
            case R.id.cancelall:
                resetAllFragmentState();
                break;
            case R.id.okall:
                int selectedTabPosition = tablayout.getSelectedTabPosition();
                PhotolibFragment photolibFragment = (PhotolibFragment) fragments.get(selectedTabPosition);
                // The selection state lives only in the button label: the first label selects
                // every photo in the current tab and switches the label, and the other label
                // undoes it.
                if ("全选".equals(okall.getText().toString())) {
                    okall.setText("全不选");
                    photolibFragment.allCheckIn();
                } else {
                    okall.setText("全选");
                    photolibFragment.allNotCheck();
                }
                break;
            case R.id.btntool:
                // Each button checks its own visibility, so camera and photo toggle independently;
                // a half-shown pair flips each one separately.
                btntoolAnimator(camera.getVisibility() != View.VISIBLE, camera);
                btntoolAnimator(photo.getVisibility() != View.VISIBLE, photo);

                break;
            case R.id.camera:
                openSysCamera();
                break;
            case R.id.photo:
                openSysPhotoAlum();
                break;
            case R.id.uploadcount:
                Intent uploading = new Intent(mContext, UploadManagerActivity.class);
                startActivity(uploading);
                break;
        }
    }

    /**
     * Opens the system picker for images with multiple selection allowed; setAction replaces
     * ACTION_PICK with ACTION_GET_CONTENT, so any app offering content can answer.
     */
    private void openSysPhotoAlum() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setAction(Intent.ACTION_GET_CONTENT);//各种app匹配
        intent.setType("image/*");//选择图片
        startActivityForResult(intent, FILECHOOSER_RESULTCODE);
    }

    /**
     * Same capture setup as the mini camera but with its own URI and request code;
     * onActivityResult calls this again after each successful shot, so the camera reopens for
     * continuous shooting.
     */
    private void openSysCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            imageUri = UriUtil.createImageUri(mContext);
        } else {
            imageUri = UriUtil.getOutputMediaFileUri(mContext);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        intent.putExtra("android.intent.extra.quickCapture", true);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAPTURE_FILE);
    }

    /**
     * Scales a view between 0 and 1 over 200 ms. The view is made visible first so a hide
     * animation can be seen, and the end listener leaves it INVISIBLE, which keeps its layout
     * space.
     */
    private void btntoolAnimator(boolean show, final View view) {
        AnimatorSet animSet = new AnimatorSet();
        view.setVisibility(View.VISIBLE);
        if (show) {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 0.f, 1.f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 0.f, 1.f);
            animSet.playTogether(scaleX, scaleY);
        } else {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1.f, 0.f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1.f, 0.f);
            animSet.playTogether(scaleX, scaleY);
        }
        animSet.setDuration(200);
        animSet.setInterpolator(new LinearInterpolator());
        animSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        });
        animSet.start();
    }

    /**
     * Web toolbar height captured when selection mode starts; "resetwebviewheight" and "cancel"
     * restore it. It stays 0 until the first long-press.
     */
    private int savedToolHeight;

    public interface WatchChooseListener {
        void watchList(List<PhotoBean> list);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView runs before mContext is assigned, which is why code reached from it (initTabs,
        // getSubDirBeanList, addTabandViewpager) uses getContext() instead.
        View view = inflater.inflate(R.layout.fragment_gallery3, container, false);
        initView(view);
        mContext = getContext();
        // Starts the self-rescheduling upload badge refresh, which keeps running until onDestroy.
        refrushUploadView();
        return view;
    }

    /**
     * Reads every rootdir row for the stored user id; a teamId value that is not an integer throws
     * NumberFormatException out of this method.
     */
    private List<RootDirBean> getRootDirBeanList() {
        List<RootDirBean> list = new ArrayList<>();
        Map<String, String> queryMap = new HashMap<>();
        queryMap.put("userid", ShareDataUtil.getInstance(mContext).getString("userId"));
        List<Map<String, String>> queryList = BSApplication.getDBSignalInstance().queryColumn("rootdir", new String[]{"teamId", "name", "chooseFlag"}, queryMap, null, false);
        if (queryList != null) {
            for (int i = 0; i < queryList.size(); i++) {
                Map<String, String> root = queryList.get(i);

                RootDirBean rootDirBean = new RootDirBean();
                rootDirBean.setTeamId(Integer.parseInt(root.get("teamId")));
                rootDirBean.setName(root.get("name"));

                list.add(rootDirBean);
            }
        }
        return list;
    }

    /**
     * Marks as chosen the team whose name equals the stored teamName; the match is by name, so
     * teams sharing a name would all be marked.
     */
    private List<Popitembean> displaydirs() {
        List<Popitembean> list = new ArrayList<>();

        List<RootDirBean> rootDirBeans = getRootDirBeanList();
        if (rootDirBeans != null) {
            for (int i = 0; i < rootDirBeans.size(); i++) {
                Popitembean popitembean = new Popitembean();
                popitembean.setId(rootDirBeans.get(i).getTeamId() + "");
                popitembean.setName(rootDirBeans.get(i).getName());
                if (rootDirBeans.get(i).getName().equals(ShareDataUtil.getInstance(getContext()).getString("teamName"))) {
                    popitembean.setChooseFlag(true);
                } else {
                    popitembean.setChooseFlag(false);
                }
                list.add(popitembean);
            }
        }
        return list;
    }

    /**
     * Marks as chosen the category whose state equals the "id" argument of the fragment in the
     * selected tab. The lookup repeats for each item but gives the same value each time.
     */
    private List<Popitembean> displaysubdirs() {
        List<Popitembean> list = new ArrayList<>();
        List<SubDirBean> subDirBeans = getSubDirBeanList(ShareDataUtil.getInstance(mContext).getString("teamId"));
        if (subDirBeans != null) {
            for (int i = 0; i < subDirBeans.size(); i++) {
                Popitembean popitembean = new Popitembean();
                popitembean.setId(subDirBeans.get(i).getState() + "");
                popitembean.setName(subDirBeans.get(i).getName());

                int selectedTabPosition = tablayout.getSelectedTabPosition();
                String idcurrent = ((PhotolibFragment) fragments.get(selectedTabPosition)).getArguments().getString("id");

                if (subDirBeans.get(i).getState().equals(idcurrent)) {
                    popitembean.setChooseFlag(true);
                } else {
                    popitembean.setChooseFlag(false);
                }
                list.add(popitembean);
            }
        }
        return list;
    }

    /**
     * Inflates new list content on each call, replacing the old one. The top margin depends on the
     * anchor: the flag list sits lower (doublespinnerheight) than the team list (spinnerheight).
     * If the panel is already visible, this call hides it instead.
     */
    private void showPopListView(View anchorView) {
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.pop_list, null);
        handleListView(contentView);

        poplayout.removeAllViews();
        poplayout.addView(contentView);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) poplayout.getLayoutParams();
        if (anchorView == flag) {
            layoutParams.topMargin = mContext.getResources().getDimensionPixelOffset(R.dimen.doublespinnerheight);
        } else {
            layoutParams.topMargin = mContext.getResources().getDimensionPixelOffset(R.dimen.spinnerheight);
        }
        poplayout.setLayoutParams(layoutParams);

        poplinetoolAnimator(poplayout.getVisibility() != View.VISIBLE, poplayout);
    }

    /**
     * Builds a vertical list with dividers and a fresh adapter. Team picks save the id and name
     * and then call changeTeam. Category picks select the tab whose fragment "id" equals the item
     * id, falling back to tab 0 when none matches.
     */
    private void handleListView(View contentView) {
        RecyclerView recyclerView = contentView.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        //设置分割线
        RecycleViewDivider divider = new RecycleViewDivider(mContext, DividerItemDecoration.VERTICAL, mContext.getResources().getDimensionPixelOffset(R.dimen.divider), mContext.getColor(R.color.toptool));
        recyclerView.addItemDecoration(divider);
        recyclerView.setLayoutManager(linearLayoutManager);

        popitembeans = new ArrayList<>();
        popListAdapter = new PopListAdapter(mContext, popitembeans);
        popListAdapter.setOnItemClickListener(new PopListAdapter.OnItemClickListener() {
            @Override
            public void onItemClickListener(View view, int position) {

                if (popType == 1) {
                    poplinetoolAnimator(false, poplayout);
                    team.setText(popitembeans.get(position).getName());
                    ShareDataUtil.getInstance(getContext()).saveString("teamId", popitembeans.get(position).getId());
                    ShareDataUtil.getInstance(getContext()).saveString("teamName", popitembeans.get(position).getName());
                    // The id is read back from storage, so changeTeam receives exactly the value
                    // just saved.
                    String teamId = ShareDataUtil.getInstance(getContext()).getString("teamId");
                    changeTeam(teamId);
                } else if (popType == 2) {
                    poplinetoolAnimator(false, poplayout);
                    int tab = 0;
                    for (int i = 0; i < fragments.size(); i++) {
                        PhotolibFragment photolibFragment = (PhotolibFragment) fragments.get(i);
                        Bundle arguments = photolibFragment.getArguments();
                        String id = arguments.getString("id");
                        if (id.equals(popitembeans.get(position).getId())) {
                            tab = i;
                            break;
                        }
                    }

                    // Selecting the tab fires onTabSelected, which clears selection, switches the
                    // running loop and stores stateId and stateName.
                    tablayout.getTabAt(tab).select();//选中
                }
            }
        });
        recyclerView.setAdapter(popListAdapter);
    }


    /**
     * Asks the server for the current team. Code "0" stores the new loginToken and, when data is
     * present, the team id and name, then reloads categories through changeTeam. Code "000002"
     * posts a "loginagain" event, and any other code shows the server's msg.
     */
    public void h5ChangeTeam() {
        Webapi webapi = new Webapi(mContext);
        webapi.getTeamList(new HttpRequest.OnResponseLister<String>() {
            @Override
            public void onResponse(String s) {
                Log.e("getTeamList: ", "response received");
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    String code = jsonObject.getString("code");
                    if ("0".equals(code)) {
                        // getString throws when "loginToken" is absent; the catch below only logs
                        // it, so no team data is applied.
                        String loginToken = jsonObject.getString("loginToken");
                        ShareDataUtil.getInstance(mContext).saveString("loginToken", loginToken);
                        JSONObject jsonObjectdata = jsonObject.optJSONObject("data");
                        if (jsonObjectdata != null) {
                            String teamId = jsonObjectdata.optString("teamId");

                            ShareDataUtil.getInstance(mContext).saveString("teamId", teamId);
                            String teamName = jsonObjectdata.optString("teamName");
                            ShareDataUtil.getInstance(getContext()).saveString("teamName", teamName);
                            team.setText(teamName);
                            changeTeam(teamId);
                        }

                    } else {
                        if ("000002".equals(jsonObject.optString("code"))) {
                            MessageEvent<String> messageEvent = new MessageEvent<>(GalleryFragment2.class.getName(), "loginagain", "token过期重新登录", null);
                            EventBus.getDefault().post(messageEvent);
                        } else {
                            ToastUtils.showLong(mContext, jsonObject.optString("msg"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("下拉刷新", e.toString());
                }
            }

            @Override
            public void onError(Object o) {
            }

            @Override
            public void onDownLoad(float v, long l) {
            }
        });
    }

    /**
     * Long.parseLong runs before the request, so an empty or non-numeric teamId throws here and no
     * request is sent. On code "0" the token and team are stored, the subdir table is rebuilt from
     * "data", and the tabs are recreated.
     */
    private void changeTeam(String teamId) {
        Webapi webapi = new Webapi(mContext);
        webapi.changeTeam(Long.parseLong(teamId), new HttpRequest.OnResponseLister<String>() {
            @Override
            public void onResponse(String s) {
                Log.e("changeTeam", "response received");
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    String code = jsonObject.optString("code");
                    if ("0".equals(code)) {
                        ShareDataUtil.getInstance(getContext()).saveString("loginToken", jsonObject.optString("loginToken"));
                        ShareDataUtil.getInstance(getContext()).saveString("teamId", teamId);

                        BSApplication.getDBSignalInstance().clearTable("subdir");//先清空，后赋值
                        if (jsonObject.optJSONArray("data") != null) {
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            // Each category row records state, name, team, the current user id and
                            // an insert timestamp.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                Map<String, String> map = new HashMap<>();

                                map.put("state", object.optString("state"));
                                map.put("name", object.optString("name"));
                                map.put("teamName", object.optString("teamName"));
                                map.put("createtime", System.currentTimeMillis() + "");
                                map.put("teamId", object.optString("teamId"));
                                map.put("userid", ShareDataUtil.getInstance(mContext).getString("userId"));

                                BSApplication.getDBSignalInstance().insertItem("subdir", map);
                            }
                        }

                        // Reads back from the table just written, so the tabs reflect exactly what
                        // was stored for this team and user.
                        List<SubDirBean> subDirBeans = getSubDirBeanList(ShareDataUtil.getInstance(getContext()).getString("teamId"));

                        // The first category becomes the current stateId; for example, with
                        // categories A and B stored, A's state is saved, and with none an empty
                        // string is saved.
                        String state = subDirBeans.isEmpty() ? "" : subDirBeans.get(0).getState();
                        ShareDataUtil.getInstance(getContext()).saveString("stateId", state);

                        initTabs(subDirBeans);

                    } else {
                        if ("000002".equals(jsonObject.optString("code"))) {
                            MessageEvent<String> messageEvent = new MessageEvent<>(GalleryFragment3.class.getName(), "loginagain", "token过期重新登录", null);
                            EventBus.getDefault().post(messageEvent);
                        } else {
                            ToastUtils.showLong(getContext(), jsonObject.optString("msg"));
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Object o) {
                ToastUtils.showLong(mContext, "网络异常，请稍后再试");
            }

            @Override
            public void onDownLoad(float v, long l) {

            }
        });
    }

    /**
     * Slides the panel's first child down from minus its height to 0 while fading the container
     * in, or the reverse. It needs a child view, which showPopListView adds. Hiding ends with
     * GONE, so the panel takes no space and stops catching clicks.
     */
    private void poplinetoolAnimator(boolean show, final ViewGroup view) {
        AnimatorSet animSet = new AnimatorSet();
        view.setVisibility(View.VISIBLE);
        if (show) {
            ObjectAnimator translationY = ObjectAnimator.ofFloat(view.getChildAt(0), "translationY", -view.getHeight(), 0);
            ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
            animSet.playTogether(translationY, alpha);
        } else {
            ObjectAnimator translationY = ObjectAnimator.ofFloat(view.getChildAt(0), "translationY", 0, -view.getHeight());
            ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 1, 0);
            animSet.playTogether(translationY, alpha);
        }
        animSet.setDuration(200);
        animSet.setInterpolator(new LinearInterpolator());
        animSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
        animSet.start();
    }

    /**
     * flag and viewpage are looked up before initTabs because initTabs uses them; the views the
     * tab listener touches (toptool, bottomtool) are found before any tab event can fire.
     */
    private void initView(View contentView) {
        tablayout = contentView.findViewById(R.id.tablayout);
        tablayout.setBackgroundResource(R.color.alpha);
        tablayout.setSelectedTabIndicatorHeight(0);//关闭下划线

        viewpage = contentView.findViewById(R.id.viewpage);
        flag = contentView.findViewById(R.id.flag);
        flag.setOnClickListener(this);
        initTabs(getSubDirBeanList(ShareDataUtil.getInstance(getContext()).getString("teamId")));

        team = contentView.findViewById(R.id.team);
        team.setText(ShareDataUtil.getInstance(getContext()).getString("teamName"));
        team.setOnClickListener(this);
        poplayout = contentView.findViewById(R.id.poplayout);
        poplayout.setOnClickListener(this);

        querycontent = contentView.findViewById(R.id.querycontent);
        querycontent.setOnClickListener(this);
        minicamera = contentView.findViewById(R.id.minicamera);
        minicamera.setOnClickListener(this);

        toptool = contentView.findViewById(R.id.toptool);
        alltitle = contentView.findViewById(R.id.alltitle);
        initBottomToolbar(contentView);
        cancelall = contentView.findViewById(R.id.cancelall);
        cancelall.setOnClickListener(this);
        okall = contentView.findViewById(R.id.okall);
        okall.setOnClickListener(this);
        btntool = contentView.findViewById(R.id.btntool);
        btntool.setOnClickListener(this);
        camera = contentView.findViewById(R.id.camera);
        camera.setOnClickListener(this);
        photo = contentView.findViewById(R.id.photo);
        photo.setOnClickListener(this);
        uploadcount = contentView.findViewById(R.id.uploadcount);
        uploadcount.setOnClickListener(this);

        filename = contentView.findViewById(R.id.filename);
        filename.setOnClickListener(this);
        number = contentView.findViewById(R.id.number);
    }

    /**
     * Loads the toolbar page, enables JavaScript and exposes the bridge under the name "Native";
     * page calls reach onAction.
     */
    private void initBottomToolbar(View contentView) {
        bottomtool = contentView.findViewById(R.id.bottomtool);
        bottomtool.loadUrl("https://portal.example/#/embed");

        WebSettings settings = bottomtool.getSettings();
        settings.setJavaScriptEnabled(true);
        JavaScriptInterface javaScriptInterface = new JavaScriptInterface(this);
        bottomtool.addJavascriptInterface(javaScriptInterface, "Native");
    }

    /**
     * Creates one fragment per category with "id" and "name" arguments, which the tab listener,
     * displaysubdirs and saveFile later read. Only the first fragment starts with its loop
     * running, and the offscreen limit equal to the count keeps every page alive.
     */
    private void initTabs(List<SubDirBean> subDirBeans) {
        fragments = new ArrayList<>();
        for (int i = 0; i < subDirBeans.size(); i++) {
            SubDirBean subDirBean = subDirBeans.get(i);
            PhotolibFragment photolibFragment = new PhotolibFragment(subDirBean.getState(), subDirBean.getName());
            Bundle bundle = new Bundle();
            bundle.putString("id", subDirBean.getState());
            bundle.putString("name", subDirBean.getName());
            photolibFragment.setArguments(bundle);
            photolibFragment.setStateIdAndName(subDirBean.getState(), subDirBean.getName());
            if (i == 0) {
                photolibFragment.setLoopRunning(true);
            }

            photolibFragment.setOnItemEventListener(new PhotolibFragment.OnItemEventListener() {

                @Override
                public void onLongClick(int position, PhotoBean photoBean) {

                    // The height is saved before selection mode so the web page can later ask for
                    // it to be restored.
                    savedToolHeight = ((LinearLayout.LayoutParams) bottomtool.getLayoutParams()).height;

                    toptool.setVisibility(View.VISIBLE);
                    // A long-press starts selection with the pressed photo as the only one
                    // selected.
                    alltitle.setText("已选中1个图片");
                    bottomtool.setVisibility(View.VISIBLE);
                    hadCheck.put(photoBean.getId(), photoBean.getImageSrc());

                }

                @Override
                public void watchList(List<PhotoBean> photoBeans) {
                    // Rebuilds the selection from each photo's check flag; for example, three
                    // checked photos give a count of 3 in the title, and zero hides both toolbars,
                    // ending selection mode.
                    hadCheck.clear();
                    for (int i = 0; i < photoBeans.size(); i++) {
                        PhotoBean photoBean = photoBeans.get(i);
                        if (photoBean.isCheck()) {
                            hadCheck.put(photoBean.getId(), photoBean.getImageSrc());
                        }
                    }

                    if (hadCheck.size() == 0) {
                        toptool.setVisibility(View.GONE);
                        bottomtool.setVisibility(View.GONE);
                        alltitle.setText("已选中0个图片");
                    } else {
                        alltitle.setText("已选中" + hadCheck.size() + "个图片");
                    }
                }

                @Override
                public void onItemClick(Bundle bundle, ArrayList<PhotoBean> previewphotoBeans) {
                    // The preview list is handed over through a static field rather than the
                    // intent; the activity, not this fragment, receives the 10001 result.
                    Constant.previewphotoBeans = previewphotoBeans;
                    Intent intent = new Intent(getContext(), MultiplePreviewActivity.class);
                    intent.putExtras(bundle);
                    getActivity().startActivityForResult(intent, 10001);
                }
            });
            fragments.add(photolibFragment);
        }

        addTabandViewpager(fragments);
        viewpage.setOffscreenPageLimit(fragments.size());

        flag.setVisibility(fragments.size() > 4 ? View.VISIBLE : View.GONE);
    }

    /**
     * Selection mode is defined by the top toolbar being visible.
     */
    public boolean isChooseMode() {
        return toptool.getVisibility() == View.VISIBLE;//true编辑状态，普通模式
    }

    /**
     * Returns rows of the subdir table for the given team and the stored user; when the query
     * yields nothing the list is empty, not null.
     */
    private List<SubDirBean> getSubDirBeanList(String teamId) {
        List<SubDirBean> list = new ArrayList<>();
        Map<String, String> queryMap = new HashMap<>();
        queryMap.put("teamId", teamId);
        queryMap.put("userid", ShareDataUtil.getInstance(getContext()).getString("userId"));
        List<Map<String, String>> queryList = BSApplication.getDBSignalInstance().queryColumn("subdir", new String[]{"name", "state"}, queryMap, null, false);
        if (queryList != null) {
            for (int i = 0; i < queryList.size(); i++) {
                Map<String, String> subdir = queryList.get(i);

                SubDirBean subDirBean = new SubDirBean();
                subDirBean.setState(subdir.get("state"));
                subDirBean.setName(subdir.get("name"));
                list.add(subDirBean);
            }
        }
        return list;
    }

    /**
     * Counts files in the app's external Pictures folder, where saveFile writes pending uploads.
     * When any exist it shows the count and plays a pulse: shrink and fade for 300 ms, then
     * restore for 300 ms, chained with after(). For example, 3 files show "3". It then reschedules
     * itself one second later.
     */
    private void refrushUploadView() {
        File externalFilesDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (externalFilesDir.exists()) {
            String[] list = externalFilesDir.list();
            if (list.length > 0) {

                ObjectAnimator scaleX1 = ObjectAnimator.ofFloat(uploadcount, "scaleX", 1.0f, 0.6f);
                ObjectAnimator scaleY1 = ObjectAnimator.ofFloat(uploadcount, "scaleY", 1.0f, 0.6f);
                ObjectAnimator alpha1 = ObjectAnimator.ofFloat(uploadcount, "alpha", 1.0f, 0.4f);

                ObjectAnimator scaleX2 = ObjectAnimator.ofFloat(uploadcount, "scaleX", 0.6f, 1.0f);
                ObjectAnimator scaleY2 = ObjectAnimator.ofFloat(uploadcount, "scaleY", 0.6f, 1.0f);
                ObjectAnimator alpha2 = ObjectAnimator.ofFloat(uploadcount, "alpha", 0.4f, 1.0f);

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.setInterpolator(new LinearInterpolator());
                animatorSet.play(scaleX1).with(scaleY1).with(alpha1);
                animatorSet.play(scaleX2).with(scaleY2).with(alpha2).after(scaleX1);
                animatorSet.setDuration(300);
                animatorSet.start();
                number.setText(list.length + "");
                number.setVisibility(View.VISIBLE);
            } else {
                number.setText("");
                number.setVisibility(View.INVISIBLE);
            }
        }

        msgHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isExit) return;
                refrushUploadView();
            }
        }, 1000);
    }

    @Override
    public void onDestroy() {
        // Stops the refresh loop: a callback already posted still runs once, sees the flag and
        // does not reschedule.
        isExit = true;
        super.onDestroy();
    }

    /**
     * Removes old tabs, binds a new adapter using the child fragment manager, and lets
     * setupWithViewPager create one tab per page. Each tab then gets a custom title view tagged
     * with its fragment, and the first is styled as selected. Each call adds another selection
     * listener to the same TabLayout.
     */
    private void addTabandViewpager(List<Fragment> fragmentList) {
        tablayout.removeAllTabs();
        if (photolibsAdapter != null) {
            photolibsAdapter = null;
        }
        photolibsAdapter = new PhotolibsAdapter(getChildFragmentManager(), fragmentList);
        viewpage.setAdapter(photolibsAdapter);
        tablayout.setupWithViewPager(viewpage);
        tablayout.setTabMode(TabLayout.MODE_SCROLLABLE);


        for (int i = 0; i < fragmentList.size(); i++) {
            Fragment fragment = fragmentList.get(i);
            TabLayout.Tab tab = tablayout.getTabAt(i);
            tab.setTag(fragment);
            View tab_item = LayoutInflater.from(getContext()).inflate(R.layout.galleryitem2, null);
            TextView title = tab_item.findViewById(R.id.title);
            ImageView bottomline = tab_item.findViewById(R.id.bottomline);
            title.setText(fragment.getArguments().getString("name"));
            if (i == 0) {
                title.setTextColor(getResources().getColor(R.color.colorPrimary));
                bottomline.setVisibility(View.VISIBLE);
            }
            tab.setCustomView(tab_item);
        }
        tablayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Any tab change discards the current selection and leaves selection mode before
                // switching.
                hadCheck.clear();
                toptool.setVisibility(View.GONE);
                bottomtool.setVisibility(View.GONE);
                int selectedTabPosition = tablayout.getSelectedTabPosition();
                changFragmentsLoop(selectedTabPosition);
                PhotolibFragment fragment = (PhotolibFragment) tab.getTag();
                LinearLayout tab_item = (LinearLayout) tab.getCustomView();
                if (tab_item == null) {
                    return;
                }
                // The casts rely on galleryitem2 having the title as child 0 and the bottom line
                // as child 1.
                TextView title = (TextView) tab_item.getChildAt(0);
                title.setTextColor(getResources().getColor(R.color.colorPrimary));
                ImageView bottomline = (ImageView) tab_item.getChildAt(1);
                bottomline.setVisibility(View.VISIBLE);


                // The stored stateId and stateName follow the visible tab; other code reads them
                // as the current category.
                ShareDataUtil.getInstance(mContext).saveString("stateName", fragment.getArguments().getString("name"));
                ShareDataUtil.getInstance(mContext).saveString("stateId", fragment.getArguments().getString("id"));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                hadCheck.clear();
                toptool.setVisibility(View.GONE);
                bottomtool.setVisibility(View.GONE);
                LinearLayout tab_item = (LinearLayout) tab.getCustomView();
                if (tab_item == null) {
                    return;
                }
                TextView title = (TextView) tab_item.getChildAt(0);
                title.setTextColor(getResources().getColor(R.color.btnunablecolor));
                ImageView bottomline = (ImageView) tab_item.getChildAt(1);
                bottomline.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Only the fragment at the selected position keeps its loop running; all others are stopped.
     */
    private void changFragmentsLoop(int selectedTabPosition) {
        for (int i = 0; i < fragments.size(); i++) {
            PhotolibFragment fragment = (PhotolibFragment) fragments.get(i);
            if (i == selectedTabPosition) {
                fragment.setLoopRunning(true);
            } else {
                fragment.setLoopRunning(false);
            }
        }
    }

    /**
     * Removes the given photo ids from the current tab only, then clears selection everywhere.
     */
    public void refrushData(List<String> ids) {
        int selectedTabPosition = tablayout.getSelectedTabPosition();
        ((PhotolibFragment) fragments.get(selectedTabPosition)).removeSomeitems(ids);

        resetAllFragmentState();
    }

    /**
     * Clears selection, hides both toolbars and resets each fragment's checks; it also turns on
     * fragment 0's loop without stopping the others.
     */
    public void resetAllFragmentState() {
        hadCheck.clear();
        toptool.setVisibility(View.GONE);
        bottomtool.setVisibility(View.GONE);

        for (int i = 0; i < fragments.size(); i++) {
            PhotolibFragment photolibFragment = (PhotolibFragment) fragments.get(i);
            photolibFragment.resetCheckState();
            if (i == 0) {
                photolibFragment.setLoopRunning(true);
            }
        }
    }


    /**
     * Delivered on the main thread. "loginagain" clears the token, closes the activity and opens
     * MainActivity; the other two actions show or hide the floating button.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent<Map<String, String>> event) {
        if ("loginagain".equals(event.getAction())) {
            Log.e("gg", event.getDescription());
            ShareDataUtil.getInstance(getContext()).saveString("loginToken", "");
            getActivity().finish();
            startActivity(new Intent(getActivity(), MainActivity.class));
        } else if ("showbottomright".equals(event.getAction())) {
            Log.e("gg", event.getDescription());
            changeBtntool(true);
        } else if ("hidbottomright".equals(event.getAction())) {
            Log.e("gg", event.getDescription());
            changeBtntool(false);
        }
    }

    /**
     * Only views whose visibility differs from the request are animated, so repeated events do not
     * replay the animation; hiding also collapses the camera and photo buttons.
     */
    private void changeBtntool(boolean show) {
        if (show) {
            if (btntool.getVisibility() != View.VISIBLE) {
                btntoolAnimator(true, btntool);
            }
        } else {
            if (btntool.getVisibility() == View.VISIBLE) {
                btntoolAnimator(false, btntool);
            }
            if (photo.getVisibility() == View.VISIBLE) {
                btntoolAnimator(false, photo);
            }
            if (camera.getVisibility() == View.VISIBLE) {
                btntoolAnimator(false, camera);
            }
        }
        scrollEventTime = System.currentTimeMillis();
    }


    @Override
    public void onResume() {
        super.onResume();
        // The check avoids registering twice, which EventBus rejects with an exception; with
        // onStop unregistering, events are only received between resume and stop.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        Log.e("galleryf3", "onresume");
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        Log.e("galleryf3", "onStop");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Gallery picks arrive either as one URI in getData or as several in ClipData; each is
        // copied by saveFile into the Pictures folder, where the upload badge counts it.
        switch (requestCode) {
            case FILECHOOSER_RESULTCODE://选择相册
                if (resultCode == Activity.RESULT_OK) {
                    Uri fileUri = data.getData();
                    ClipData clipData = data.getClipData();
                    if (fileUri != null) {
                        File file = saveFile(fileUri);
                        List<File> files = new ArrayList<>();
                        files.add(file);
                    } else if (clipData != null) {
                        int itemCount = clipData.getItemCount();
                        List<File> files = new ArrayList<>();
                        for (int i = 0; i < itemCount; i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            Uri uri = item.getUri();
                            Log.e("gg", "选择了" + uri);
                            if (uri != null) {
                                File file = saveFile(uri);
                                files.add(file);
                            }
                        }
                    }
                }
                break;
            case REQUEST_CAPTURE_FILE://相机
                if (resultCode == Activity.RESULT_OK) {
                    File file = saveFile(imageUri);
                    List<File> files = new ArrayList<>();
                    files.add(file);
                    // Reopens the camera after each saved shot, so the user keeps shooting until
                    // they cancel.
                    openSysCamera();
                }
                break;
            case REQUEST_CAPTURE_MINIFILE:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // The mini shot goes to the Alarms folder, not Pictures, so the upload
                        // badge in refrushUploadView does not count it.
                        File docf = getContext().getExternalFilesDir(Environment.DIRECTORY_ALARMS);
                        String sfile = System.currentTimeMillis() + ".jpg";
                        File ifile = new File(docf.getAbsolutePath() + "/" + sfile);
                        try (InputStream inStream = getContext().getContentResolver().openInputStream(miniImageUri);
                             FileOutputStream fileOutputStream = new FileOutputStream(ifile)) {
                            // Copies in 4 KB chunks; try-with-resources closes both streams even
                            // when a read or write fails.
                            byte[] buffer = new byte[1024 * 4];
                            int hasReadlen;
                            while ((hasReadlen = inStream.read(buffer)) != -1) {
                                fileOutputStream.write(buffer, 0, hasReadlen);
                            }
                        }

                        Log.e("srcifile", ifile.length() + "");

                        //压缩后再存一次
                        Bitmap bitmap = BitmapFactory.decodeFile(ifile.getAbsolutePath());
                        // Decodes the copy and writes the compressed result back to the same path;
                        // the two log lines show the size before and after.
                        BitMapUtils.mixCompress(bitmap, ifile.getAbsolutePath());

                        Log.e("minifile", ifile.length() + "");

                        //发给AI
                        sendToAI(ifile);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Copies a content URI into the Pictures folder as IMG_<millis>_<teamId>_<stateId>.jpg, taking
     * stateId from the current tab; with teamId "12" and state "5" the name ends in "_12_5.jpg".
     * Any failure returns null.
     */
    private File saveFile(Uri fileUri) {
        try {
            File docf = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            String teamid = ShareDataUtil.getInstance(getContext()).getString("teamId");
            int selectedTabPosition = tablayout.getSelectedTabPosition();
            String stateId = ((PhotolibFragment) fragments.get(selectedTabPosition)).getArguments().getString("id");
            String sfile = "IMG_" + System.currentTimeMillis() + "_" + teamid + "_" + stateId + ".jpg";
            Log.e("gg", "本地图片明称:" + sfile);
            File ifile = new File(docf.getAbsolutePath() + "/" + sfile);
            try (InputStream inStream = getContext().getContentResolver().openInputStream(fileUri);
                 FileOutputStream fileOutputStream = new FileOutputStream(ifile)) {
                byte[] buffer = new byte[1024 * 4];
                int hasReadlen;
                while ((hasReadlen = inStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, hasReadlen);
                }
            }

            Log.e("file.size", ifile.length() / 1024 + "K");
            return ifile;
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Only an existing, non-empty file is uploaded. Both the success and error callbacks delete
     * the local copy. On success the response text is appended as the query of the search page URL
     * opened in AISearchActivity.
     */
    private void sendToAI(final File file) {
        if (file != null) {
            if (file.exists() && file.length() != 0) {
                //上传图片至云存储

                String userid = ShareDataUtil.getInstance(getContext()).getString("userId");
                // With no stored user id, a fixed id is used so the upload name can still be
                // built.
                userid = TextUtils.isEmpty(userid) ? "72" : userid;
                String teamid = ShareDataUtil.getInstance(getContext()).getString("teamId");

                String ossName = OSSFileNameUtil.picName(teamid, userid, ".jpg");

                CMApiManager.uploadImage(getContext(), file.getAbsolutePath(), ossName, new HttpRequest.OnResponseLister<String>() {
                    @Override
                    public void onResponse(String s) {
                        if (file.exists() && file.isFile()) {
                            file.delete();
                        }
                        Log.e("OSS-upload", s.toString());

                        Intent intent = new Intent(getContext(), AISearchActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("aiurl", "https://portal.example/#/searchPicture?" + s);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }

                    @Override
                    public void onError(Object o) {
                        if (file.exists() && file.isFile()) {
                            file.delete();
                        }
                        ToastUtils.showLong(mContext, "图片上传失败，请重新拍摄");
                    }

                    @Override
                    public void onDownLoad(float v, long l) {

                    }
                });
            }
        }
    }

    /**
     * Opens the "url" field of the message in AISearchActivity; a missing field throws and only
     * the stack trace is printed.
     */
    private void openActivity(MessageHandler messageHandler, String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            String url = jsonObject.getString("url");

            Intent intent = new Intent(mContext, AISearchActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("aiurl", url);
            intent.putExtras(bundle);
            startActivity(intent);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Dispatches on param.action. Replies go through excuteJs with the callback id, and layout
     * changes are posted to the UI thread because views must be changed there.
     */
    private void invokeNativeMethod(MessageHandler messageHandler, String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            JSONObject param = jsonObject.getJSONObject("param");
            String action = param.getString("action");
            if ("choosepics".equals(action)) {
                List<String> strings = new ArrayList<>();
                Set<String> keySet = hadCheck.keySet();
                for (String id : keySet) {
                    // Each entry joins id and path with a colon; for example, id "7" with source
                    // "/a.jpg" gives "7:/a.jpg".
                    strings.add(id + ":" + hadCheck.get(id));//拼上路径
                }

                messageHandler.setRes(strings);
                messageHandler.setSuccess(true);
                messageHandler.setRunning(false);
                bottomtool.excuteJs(messageHandler);
            } else if ("addwebviewheight".equals(action)) {
                int height = param.optInt("height");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bottomtool.getLayoutParams();
                        // A height of 0, which optInt also returns when the key is missing, means
                        // half the screen: on a 1920-pixel-tall display the toolbar becomes 960
                        // pixels.
                        layoutParams.height = height == 0 ? new DisplayUtils(mContext).getHeight() / 2 : height;
                        bottomtool.setLayoutParams(layoutParams);
                    }
                });

            } else if ("resetwebviewheight".equals(action)) {
                //webview高度调回
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bottomtool.getLayoutParams();
                        layoutParams.height = savedToolHeight;
                        bottomtool.setLayoutParams(layoutParams);
                        toptool.setVisibility(View.GONE);
                        bottomtool.setVisibility(View.GONE);
                    }
                });
            } else if ("cancel".equals(action)) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bottomtool.getLayoutParams();
                        layoutParams.height = savedToolHeight;
                        bottomtool.setLayoutParams(layoutParams);

                        toptool.setVisibility(View.GONE);
                        bottomtool.setVisibility(View.GONE);

                        // Unlike "resetwebviewheight", cancelling also clears every fragment's
                        // checked photos.
                        resetAllFragmentState();
                    }
                });
            } else if ("tolink".equals(action)) {
                //跳转外链
                Uri uri = Uri.parse(param.getString("url"));
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } else if ("wechatshow".equals(action)) {
                IWXAPI api = WXAPIFactory.createWXAPI(mContext, "YOUR_WECHAT_APP_ID");
                WXWebpageObject webpage = new WXWebpageObject();
                String url = param.optString("url");
                // optString returns an empty string for a missing key, so an absent url falls back
                // to the default share address.
                url = url == null || url.length() == 0 ? "https://share.example" : url;
                webpage.webpageUrl = url;
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = "您收到新的图片分享-示例AI";
                String num=param.optString("num");
                // The photo count defaults to "1" when the page sends none.
                num=num==null||num.length()==0?"1":num;
                msg.description = "共有"+num+"张图片，立即查看";
                Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.logot);
                // The thumbnail is the app logo encoded as PNG bytes.
                msg.thumbData = bmpToByteArray(thumb);
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("webpage");
                req.message = msg;
                // Targets a chat session rather than a timeline post.
                req.scene = SendMessageToWX.Req.WXSceneSession;
                api.sendReq(req);
            } else if ("imageSync".equals(action)) {
                // Replies before removing the ids, so the page is answered even if the later UI
                // work fails.
                messageHandler.setSuccess(true);
                messageHandler.setRunning(false);
                bottomtool.excuteJs(messageHandler);

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONArray jsonArray = param.optJSONArray("ids");
                            if (jsonArray != null) {
                                List<String> ids = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    ids.add(jsonArray.getString(i));
                                }
                                refrushData(ids);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else if ("screen".equals(action)) {
                // Replies with the display width and height wrapped in a JSBean named "screen".
                DisplayUtils displayUtils = new DisplayUtils(mContext);
                JSBean jsBean = new JSBean();
                HashMap<String, Integer> screenMap = new HashMap<>();
                screenMap.put("width", displayUtils.getWidth());
                screenMap.put("height", displayUtils.getHeight());
                jsBean.setData(screenMap);
                jsBean.setPageName("screen");

                messageHandler.setRes(jsBean);
                messageHandler.setSuccess(true);
                messageHandler.setRunning(false);
                bottomtool.excuteJs(messageHandler);
            } else if ("listbysearch".equals(action)) {
                String fieldCode = param.optString("fieldCode");
                String fieldValue = param.optString("fieldValue");
                String fieldName = param.optString("fieldName");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Encodes the bitmap as PNG; PNG is lossless, so the quality value 100 has no effect on the
     * bytes.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        return output.toByteArray();
    }

    /**
     * Makes a transaction tag from the type plus the current millisecond time, such as "webpage"
     * followed by the digits; a null type gives only the time.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
