/*
 * Hosts a three-tab pager (a web-backed category page, the gallery page and a web-backed user
 * page) with a top selection bar and a bottom web toolbar that calls back into native code.
 * onCreate reads the "fields" map from the launching intent, builds the fragments and the tab
 * adapter in initPage, wires the views in initView, asks the server for the latest version and
 * starts UploadFileService, which onDestroy stops again. An update offer runs from checkVersion
 * through the dialog to updataSoft, whose download progress reaches mHandler as messages that
 * drive the dialog and finally open the package installer. Web toolbar requests arrive in onAction
 * and are dispatched by their "action" name in invokeNativeMethod. The selection state of
 * galleryFragment2, the toolbars' visibility and savedToolHeight are shared by the fragment
 * listeners, onClick and the web actions, which all show, hide or resize the same two toolbars.
 */
package com.lorvavex.app.bsai;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import cn.com.solvitro.library.ActionListener;
import cn.com.solvitro.library.ActionType;
import cn.com.solvitro.library.ExtendsWebView;
import cn.com.solvitro.library.JavaScriptInterface;
import cn.com.solvitro.library.MessageHandler;

import com.lorvavex.app.bsai.adapter.PhotoAlbumAdapter;
import com.lorvavex.app.bsai.bean.JSBean;
import com.lorvavex.app.bsai.bean.PhotoBean;
import com.lorvavex.app.bsai.fragment.GalleryFragment;
import com.lorvavex.app.bsai.fragment.GalleryFragment2;
import com.lorvavex.app.bsai.fragment.GalleryFragment3;
import com.lorvavex.app.bsai.fragment.SmartTypeFragment;
import com.lorvavex.app.bsai.service.UploadFileService;
import com.lorvavex.app.bsai.utils.ShareDataUtil;
import com.lorvavex.app.bsai.view.dialog.DialogWithProgress;
import com.lorvavex.app.bsai.view.tabitem.TabContent;
import com.lorvavex.app.bsai.webapi.HttpWebUtils;
import com.lorvavex.app.bsai.webapi.Webapi;
import com.google.android.material.tabs.TabLayout;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import fastdev.cn.hesc.tablayout.FewOfFragmentAdapter;
import fastdev.cn.hesc.tablayout.TablayoutWithNoScrollViewPager;
import fastdev.cn.hesc.tools.DisplayUtils;
import fastdev.cn.hesc.tools.SoftVersion;
import fastdev.cn.hesc.tools.ToastUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import webutil.hesc.com.request.HttpRequest;

public class GalleryMasterActivity extends BasicActivity implements View.OnClickListener, ActionListener {

    /**
     * Public so other code can reach the pager; it is bound to mFewOfFragmentAdapter in initView,
     * so initPage must have run first.
     */
    public TablayoutWithNoScrollViewPager mTablayoutWithViewPager;
    private FewOfFragmentAdapter mFewOfFragmentAdapter;
    private GalleryFragment3 galleryFragment3;
    private GalleryFragment2 galleryFragment2;
    private GalleryFragment galleryFragment;
    private SmartTypeFragment smartTypeFragment;
    /**
     * Pages in pager order; their index is the tab position that onTabSelected, onBackPressed and
     * mTabContents all rely on.
     */
    private List<Fragment> list = new ArrayList<>();
    /**
     * Tab icon and label for each page, kept index-aligned with list so getTabView can look up
     * entry N for page N.
     */
    private List<TabContent> mTabContents = new ArrayList<>();
    private LinearLayout toptool;
    private ProgressBar progressbar;
    private TextView cancelall;
    private TextView alltitle;
    private TextView updatenote;
    private TextView okall;
    private TextView progresstv;
    /**
     * Height of the bottom web toolbar recorded when galleryFragment2 enters selection mode, and
     * written back whenever that mode ends; it stays 0 until that listener has fired once.
     */
    private int savedToolHeight;
    /**
     * Web toolbar page that bridges JavaScript calls to onAction and receives replies through
     * excuteJs.
     */
    private ExtendsWebView bottomtool;
    /**
     * Query fields from the launching intent, handed to galleryFragment2 in initPage.
     */
    private HashMap<String, String> fields;
    /**
     * Position of the tab last selected, read by onBackPressed to decide who handles the back key.
     */
    private int checkTabIndex;
    private SoftVersion softVersion;
    private DialogWithProgress dialogWithProgress;
    /**
     * Absolute path of the APK being downloaded, set in updataSoft and read by mHandler once
     * progress reaches 100.
     */
    private String downloadApk;

    /**
     * A second SmartTypeFragment instance used as the third tab, loaded with the user page instead
     * of the category page.
     */
    private SmartTypeFragment userFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_master);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        softVersion = new SoftVersion(mContext);
        dialogWithProgress = new DialogWithProgress(mContext, R.style.MyDialog);

        // The launching intent must carry extras, because getSerializable is called on them
        // without a check.
        Bundle b = getIntent().getExtras();
        // Must be read before initPage, which passes this map to galleryFragment2.setQueryField.
        this.fields = (HashMap<String, String>) b.getSerializable("fields");

        // initPage builds mFewOfFragmentAdapter and the page list, which initView binds to the
        // pager, so this order cannot be swapped.
        initPage();
        initView();
        checkVersion();

        // The upload service lives as long as this activity: it is started here and stopped with
        // the same explicit, package-bound intent in onDestroy.
        Intent uploadServiceIntent = new Intent(mContext, UploadFileService.class);
        uploadServiceIntent.setPackage("com.lorvavex.app.bsai");
        startService(uploadServiceIntent);
    }

    @Override
    protected void onDestroy() {
        Intent uploadServiceIntent = new Intent(mContext, UploadFileService.class);
        uploadServiceIntent.setPackage("com.lorvavex.app.bsai");
        stopService(uploadServiceIntent);
        super.onDestroy();
    }

    /**
     * Downloads the update into the app's external Downloads folder and reports progress to
     * mHandler; an empty or null url does nothing.
     */
    private void updataSoft(String url) {
        if (!TextUtils.isEmpty(url)) {
            File downloadDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            // Stored in the field because the install step in mHandler runs later and needs the
            // same path.
            downloadApk = downloadDir.getAbsolutePath() + "/" + "basitemp.apk";
            new HttpWebUtils().downLoadFile(url, downloadDir.getAbsolutePath(), "basitemp.apk", new HttpRequest.OnResponseLister() {
                @Override
                public void onResponse(Object object) {
                    // Completion is reported as a progress of 100, the value mHandler waits for
                    // before it starts the installer.
                    Message message = mHandler.obtainMessage();
                    message.what = 2;
                    Bundle bundle = new Bundle();
                    bundle.putInt("result", 2);
                    bundle.putInt("progress", 100);
                    message.setData(bundle);
                    mHandler.sendMessage(message);
                }

                @Override
                public void onDownLoad(float present, long total) {
                    Message message = mHandler.obtainMessage();
                    message.what = 2;
                    Bundle bundle = new Bundle();
                    bundle.putInt("result", 2);
                    // present is a fraction, so 0.456 becomes 45; the int cast truncates rather
                    // than rounds.
                    bundle.putInt("progress", (int) (present * 100));
                    message.setData(bundle);
                    mHandler.sendMessage(message);
                }

                @Override
                public void onError(Object errorMsg) {
                    // 下载失败：提示并重新显示更新按钮，可再次下载
                    ToastUtils.showLong(mContext, "下载失败，请重试");
                    // The dialog's ok button calls updataSoft again, so showing it lets the same
                    // url be fetched once more.
                    dialogWithProgress.findViewById(R.id.ok).setVisibility(View.VISIBLE);
                }
            });
        }
    }

        /**
         * Compares the highest known version against the server's and, when the server is newer,
         * shows the update dialog; the cancel button is hidden when the version is below the
         * server's minimum.
         */
        private void checkVersion(){
                int vers = softVersion.getVersioncode();

                // Holds the server version the user last dismissed, so a dismissed release is not
                // offered again.
                int cachevers = ShareDataUtil.getInstance(mContext).getInteger("VERSIOIN");

                // The effective version is the larger of installed and dismissed; for installed 12
                // and dismissed 15, a server versionNum of 15 shows nothing while 16 shows the
                // dialog.
                if (vers <= cachevers){
                    vers = cachevers;
                }

                Webapi webapi = new Webapi(mContext);
                // Copied into a final local so the anonymous callback below can read it.
                int finalVers = vers;
                webapi.getVersion("bsai-android",new HttpRequest.OnResponseLister<String>(){

                    @Override
                    public void onResponse(String object) {

                        try {
                            JSONObject jo = new JSONObject(object);
                            // Only code "0" carries a version payload; a missing "data" object
                            // makes the lookups below throw, which the catch turns into a log
                            // entry.
                            if("0".equals(jo.optString("code"))){
                                final JSONObject jsonObject = jo.optJSONObject("data");

                                int versionLow = jsonObject.optInt("versionLow");
                                int versionNum = jsonObject.optInt("versionNum");
                                String versionDes = jsonObject.optString("versionDes");


                                // Example: effective version 12 and versionNum 14 opens the
                                // dialog; the url is read from the same data object only when the
                                // user taps ok.
                                if (finalVers < versionNum) {
                                    dialogWithProgress.setContent(versionDes);
                                    dialogWithProgress.setEventListener(new DialogWithProgress.EventListener() {
                                        @Override
                                        public void okBtnClick() {
                                            updataSoft(jsonObject.optString("url"));
                                        }

                                        @Override
                                        public void cancelBtnClick() {
                                            dialogWithProgress.cancel();
                                            // Saving versionNum here is what suppresses the prompt
                                            // for this release on the next launch through
                                            // cachevers.
                                            ShareDataUtil.getInstance(mContext).saveInteger("VERSIOIN",versionNum);
                                        }
                                    });
                                    dialogWithProgress.show();

                                    // versionLow is the minimum the server accepts; with effective
                                    // 12 and versionLow 14 the cancel button is removed so the
                                    // user can only update. The dismissed value counts here too,
                                    // since finalVers includes it.
                                    if (finalVers < versionLow){
                                        dialogWithProgress.getCancel().setVisibility(View.GONE);
                                    }
                                }
                            }else if ("000002".equals(jo.optString("code"))){
                                //token 过期
                                ShareDataUtil.getInstance(mContext).saveString("loginToken","");

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("mainacitivity",e.getMessage());
                        }
                    }

                    @Override
                    public void onDownLoad(float present, long total) {

                    }

                    @Override
                    public void onError(Object errorMsg) {

                    }
                });
            }

        /**
         * Built with the no-argument constructor during field initialisation, so it is bound to
         * the main looper and may update the dialog from the download callbacks.
         */
        private Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Only what 2 with result 2 is handled; every download event from updataSoft uses
                // these two values.
                if (msg.what == 2) {
                    int result = msg.getData().getInt("result");
                    if (result == 2) {
                        int progress = msg.getData().getInt("progress");
                        dialogWithProgress.setProgress(progress);
                        // Progress 100 closes the dialog and opens the installer for the
                        // downloaded file, if it exists.
                        if (progress == 100) {
                            if (dialogWithProgress != null && dialogWithProgress.isShowing()) {
                                dialogWithProgress.cancel();
                            }
                            File file = new File(downloadApk);
                            if (file.isFile() && file.exists()) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                Uri data = null;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判断版本大于等于7.0
                                    data = FileProvider.getUriForFile(mContext,
                                            getApplicationContext().getPackageName() + ".fileProvider",
                                            file);
                                    // Lets the installer read the content URI for the duration of
                                    // the started activity.
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                } else {
                                    data = Uri.fromFile(file);
                                }
                                intent.setDataAndType(data, "application/vnd.android.package-archive");
                                // The installer's result comes back under 9000, which
                                // onActivityResult below passes only to the superclass.
                                startActivityForResult(intent, 9000);
                            }
                        }
                    }

                }
            }
        };

        /**
         * Binds the pager to the adapter from initPage, styles the tabs, sets the start tab and
         * connects the toolbars and their buttons.
         */
        private void initView() {

            mTablayoutWithViewPager = findViewById(R.id.tablayoutwithpager);

            mTablayoutWithViewPager.setTop(false);
            // Requires mFewOfFragmentAdapter, which is null unless initPage has already run.
            mTablayoutWithViewPager.resetTab(mFewOfFragmentAdapter);

            mTablayoutWithViewPager.getTableLayout().setBackgroundResource(R.color.alpha);
            mTablayoutWithViewPager.getTableLayout().setTabGravity(TabLayout.GRAVITY_FILL);

            // No indicator line is drawn; the selected tab is shown by the icon and text colour
            // swaps in the listener below.
            mTablayoutWithViewPager.getTableLayout().setSelectedTabIndicatorHeight(0);

            mTablayoutWithViewPager.getTableLayout().setTabMode(TabLayout.MODE_FIXED);
            //Tablayout监听

            mTablayoutWithViewPager.getTableLayout().addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Recorded for onBackPressed before any page-specific work.
                    checkTabIndex = tab.getPosition();
                    if (tab.getPosition() == 0) {
                        ((ImageView) (tab.getCustomView().findViewById(R.id.tab_imageview))).setImageResource(R.drawable.home2);

                        // The category page is reloaded every time its tab is selected.
                        smartTypeFragment.reload();
                    } else if (tab.getPosition() == 1) {
                        ((ImageView) (tab.getCustomView().findViewById(R.id.tab_imageview))).setImageResource(R.drawable.photolib2);
                        // Position 1 holds galleryFragment3 in the pager, but selecting it calls
                        // synTeamandState on galleryFragment2.
                        galleryFragment2.synTeamandState();
                    } else if (tab.getPosition() == 2) {
                        ((ImageView) (tab.getCustomView().findViewById(R.id.tab_imageview))).setImageResource(R.drawable.user2);
                    }
                    ((TextView) (tab.getCustomView().findViewById(R.id.tab_textview))).setTextColor(getResources().getColor(R.color.colorPrimary));
                }
                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    // Undoes the selected styling: each position returns to its plain icon and the
                    // disabled text colour.
                    if (tab.getPosition() == 0) {
                        ((ImageView) (tab.getCustomView().findViewById(R.id.tab_imageview))).setImageResource(R.drawable.home);
                    } else if (tab.getPosition() == 1) {
                        ((ImageView) (tab.getCustomView().findViewById(R.id.tab_imageview))).setImageResource(R.drawable.photolib);
                    } else if (tab.getPosition() == 2) {
                        ((ImageView) (tab.getCustomView().findViewById(R.id.tab_imageview))).setImageResource(R.drawable.user);
                    }
                    ((TextView) (tab.getCustomView().findViewById(R.id.tab_textview))).setTextColor(getResources().getColor(R.color.btnunablecolor));
                }
                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
            // With three pages this limit keeps every page alive, so the web pages are not rebuilt
            // when the user moves between tabs.
            mTablayoutWithViewPager.getViewPager().setOffscreenPageLimit(list.size());

            // The listener is already attached, so selecting the middle tab runs onTabSelected for
            // position 1 and sets checkTabIndex before the user touches anything.
            mTablayoutWithViewPager.getTableLayout().getTabAt(1).select();

            toptool = findViewById(R.id.toptool);
            toptool.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    //屏蔽该控件下的Touch事件的向下传递
                    return true;
                }
            });


            // Loads the web toolbar before the select-all and cancel buttons are wired.
            initBottomToolbar();

            cancelall = findViewById(R.id.cancelall);
            cancelall.setOnClickListener(this);

            alltitle = findViewById(R.id.alltitle);
            okall = findViewById(R.id.okall);
            okall.setOnClickListener(this);
        }

        /**
         * 初始化底部工具条
         */
        private void initBottomToolbar() {
            // Turns on JavaScript and exposes a bridge named "Native" that is handed this
            // activity, which implements ActionListener and so receives onAction.
            bottomtool = findViewById(R.id.bottomtool);
            bottomtool.loadUrl("https://app.example/#/embed");

            bottomtool.getSettings().setJavaScriptEnabled(true);
            bottomtool.addJavascriptInterface(new JavaScriptInterface(this), "Native");

        }

        /**
         * 初始化fragment
         */
        private void initPage() {
            // Creates every fragment, wires their callbacks to this activity, and fills the page
            // and tab lists whose order fixes tab positions 0, 1 and 2.
            smartTypeFragment = new SmartTypeFragment();

            userFragment = new SmartTypeFragment();


            galleryFragment3 = new GalleryFragment3();
            galleryFragment2 = new GalleryFragment2();
            // galleryFragment2 is not placed in the page list; its listeners below still drive the
            // toolbars, and the web actions read its selection.
            galleryFragment2.setQueryField(fields);
            smartTypeFragment.setSearchlistener(new SmartTypeFragment.Searchlistener() {
                @Override
                public void search(final String fieldCode, final String fieldValue, final String fieldName) {
                    // runOnUiThread makes the new activity start on the main thread, whichever
                    // thread the fragment calls from.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Opens the list page for the chosen field with its query bar hidden
                            // through showquery false.
                            Intent i=new Intent(GalleryMasterActivity.this,SmartListActivity.class);
                            Bundle b=new Bundle();
                            b.putString("fieldCode",fieldCode);
                            b.putString("fieldValue",fieldValue);
                            b.putString("fieldName",fieldName);
                            b.putBoolean("showquery",false);
                            i.putExtras(b);
                            GalleryMasterActivity.this.startActivity(i);
                        }
                    });
                }
            });

            smartTypeFragment.setreFlushTeamlistener(new SmartTypeFragment.ReFlushTeamlistener() {
                @Override
                public void reFlushTeam() {


                    ShareDataUtil.getInstance(mContext).getString("loginToken");
                    ShareDataUtil.getInstance(mContext).getString("teamId");
                    ShareDataUtil.getInstance(mContext).getString("teamName");

                    runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                             // Run on the main thread so the gallery page can change its views
                             // when the web page switches team.
                             galleryFragment3.h5ChangeTeam();
                          }
                     });

                }
            });

            smartTypeFragment.loadUrl("https://app.example/#/classInfaction");
            userFragment.loadUrl("https://app.example/#/user");

            galleryFragment = new GalleryFragment();

            // Selecting all in this fragment only shows the two toolbars; unlike galleryFragment2
            // it does not record the toolbar height.
            galleryFragment.setInvokeMasterListener(new GalleryFragment.InvokeMasterListener() {
                @Override
                public void invoke(Map<String, String> map) {
                    if ("1".equals(map.get("allchoose"))) {
                        toptool.setVisibility(View.VISIBLE);
                        bottomtool.setVisibility(View.VISIBLE);
                    }

                }
            });
            galleryFragment2.setInvokeMasterListener(new GalleryFragment2.InvokeMasterListener() {
                @Override
                public void invoke(Map<String, String> map) {
                    if ("1".equals(map.get("allchoose"))) {
                        toptool.setVisibility(View.VISIBLE);
                        bottomtool.setVisibility(View.VISIBLE);
                        // The current height is saved so every exit from selection mode can
                        // restore the toolbar to it.
                        FrameLayout.LayoutParams toolparam = (FrameLayout.LayoutParams) bottomtool.getLayoutParams();
                        savedToolHeight = toolparam.height;
                    }

                }
            });

            // Called with the gallery data whenever the selection changes; null data is ignored.
            galleryFragment2.setWatchChooseListener(new PhotoAlbumAdapter.WatchChooseListener() {
                @Override
                public void watchList(List<PhotoBean> data) {
                    if (data != null) {
                        int count = 0;
                        for (int i = 0; i < data.size(); i++) {
                            if (data.get(i).isCheck()) {
                                count++;
                            }
                        }
                        // Unchecking the last picture ends selection mode: the adapter mode is
                        // reset, the toolbar height restored, the web toolbar reloaded and both
                        // toolbars hidden.
                        if (count == 0) {
                            galleryFragment2.getAdapter().changeMode(true);
                            galleryFragment2.setShowBottomRighttool(true);
                            FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) bottomtool.getLayoutParams();
                            param.height = savedToolHeight;

                            // Reloading the embed page resets the web toolbar before it is shown
                            // again next time.
                            bottomtool.loadUrl("https://app.example/#/embed");
                            bottomtool.setLayoutParams(param);
                            toptool.setVisibility(View.INVISIBLE);
                            bottomtool.setVisibility(View.INVISIBLE);

                            // The adapter refresh is posted 300 ms later on the main looper
                            // instead of running at once.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    galleryFragment2.getAdapter().notifyDataSetChanged();
                                }
                            }, 300);
                        } else {
                            // Otherwise the top bar shows the count, e.g. three checked pictures
                            // give "已选中3个图片".
                            alltitle.setText("已选中" + count + "个图片");
                        }
                    }
                }
            });
            // Position 0, the page that onBackPressed sends "classInfactionback" to.
            list.add(smartTypeFragment);
            TabContent item1 = new TabContent();
            item1.setText("智能分类");
            item1.setImageSrcid(R.drawable.home);
            mTabContents.add(item1);

            // Position 1, the only tab on which the back key can reach the default handling.
            list.add(galleryFragment3);
            TabContent item4 = new TabContent();
            item4.setText("商品中心");
            item4.setImageSrcid(R.drawable.photolib);
            mTabContents.add(item4);

            // Position 2, the page that receives "userback" on back.
            list.add(userFragment);
            TabContent item5 = new TabContent();
            item5.setText("我的");
            item5.setImageSrcid(R.drawable.user);
            mTabContents.add(item5);


            // Tab views are built from mTabContents while pages come from list, so both must have
            // the same length and order.
            mFewOfFragmentAdapter = new FewOfFragmentAdapter<TabContent>(getSupportFragmentManager(), list, mTabContents) {
                @Override
                public View getTabView(int position) {
                    // Inflated with no parent; the icon and label come from the entry at the same
                    // position and the position is kept as the view tag.
                    View v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.tabcontent, null);
                    ImageView iv = v.findViewById(R.id.tab_imageview);
                    iv.setImageResource(mTabContents.get(position).getImageSrcid());
                    TextView title = v.findViewById(R.id.tab_textview);
                    title.setText(mTabContents.get(position).getText());
                    v.setTag(position);

                    return v;
                }

                @Override
                public Fragment getItem(int position) {
                    // Returns the instance built above, so the fields and the pager share the same
                    // fragment objects.
                    return list.get(position);
                }

                @Override
                public int getCount() {
                    return list.size();
                }
            };


        }

        @Override
        public void onClick(View v) {
            // The label decides the action: "全选" selects every picture and switches the label to
            // "全不选", and any other label clears them and switches back.
            if (v == okall) {
                TextView conv = (TextView) v;
                if ("全选".equals(conv.getText().toString())) {
                    conv.setText("全不选");
                    galleryFragment2.setAllChoose(); //设置全选
                } else {
                    conv.setText("全选");
                    galleryFragment2.setALLCancel(); //设置全不选
                }
            } else if (v == cancelall) {
                // Cancelling ends selection mode the same way an empty selection does, except that
                // the adapter is not refreshed afterwards.
                galleryFragment2.setCancelAllChoose();
                galleryFragment2.setShowBottomRighttool(true);
                toptool.setVisibility(View.INVISIBLE);
                FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) bottomtool.getLayoutParams();
                param.height = savedToolHeight;
                bottomtool.loadUrl("https://app.example/#/embed");
                bottomtool.setLayoutParams(param);
                bottomtool.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onAction(ActionType actionType, String callback) {
            try {
                JSONObject param = new JSONObject(callback);
                MessageHandler messageHandler = new MessageHandler();
                // The unique id lets excuteJs match each reply to the JavaScript call that asked
                // for it.
                messageHandler.setUniqueId(param.getString("callbackId"));
                switch (actionType) {
                    case DEVICE_OPENWEB:
                        // Action types other than these two are ignored.
                        openActivity(messageHandler, callback);
                        break;
                    case NATIVE_METHOD:
                        invokeNativeMethod(messageHandler, callback);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Opens the AI search page on the "url" from the callback; no reply is sent back to the
         * page.
         */
        private void openActivity(MessageHandler messageHandler, String callback) {
            try {
                JSONObject o = new JSONObject(callback);
                String url = o.getString("url");
                Intent intent = new Intent(mContext, AISearchActivity.class);
                Bundle b = new Bundle();
                b.putString("aiurl", url);
                intent.putExtras(b);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Dispatches on param.action in the callback JSON; only choosepics, imageSync and screen
         * send a reply through excuteJs.
         */
        private void invokeNativeMethod(MessageHandler messageHandler, String callback) {
            try {
                JSONObject o = new JSONObject(callback);
                JSONObject param = o.getJSONObject("param");
                String act = param.getString("action");

                // Returns each checked picture as "id:imageSrc", e.g. id 42 with source a.jpg
                // gives "42:a.jpg"; an empty list is sent when nothing is checked.
                if ("choosepics".equals(act)) {
                    List<String> list = new ArrayList<>();
                    List<PhotoBean> data = galleryFragment2.getAdapter().getDataList();
                    if (data != null) {
                        for (int i = 0; i < data.size(); i++) {
                            PhotoBean pb = data.get(i);
                            if (pb.isCheck()) {
                                list.add(pb.getId() + ":" + pb.getImageSrc());
                            }
                        }
                    }

                    messageHandler.setRes(list);
                    messageHandler.setSuccess(true);
                    messageHandler.setRunning(false);
                    bottomtool.excuteJs(messageHandler);
                } else if ("addwebviewheight".equals(act)) {
                    // A missing height reads as 0, which selects the half-screen default below.
                    final int height = param.optInt("height");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) bottomtool.getLayoutParams();
                            DisplayUtils display = new DisplayUtils(mContext);

                            // Zero uses half the screen height, e.g. 960 on a 1920-pixel screen;
                            // any other value is used as a raw pixel height.
                            if (height == 0)
                                param.height = display.getHeight() / 2;
                            else
                                param.height = height;
                            bottomtool.setLayoutParams(param);
                        }
                    });

                } else if ("resetwebviewheight".equals(act)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) bottomtool.getLayoutParams();
                            param.height = savedToolHeight;
                            bottomtool.setLayoutParams(param);
                            toptool.setVisibility(View.INVISIBLE);
                            bottomtool.setVisibility(View.INVISIBLE);
                        }
                    });
                } else if ("cancel".equals(act)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            galleryFragment2.setCancelAllChoose();
                            FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) bottomtool.getLayoutParams();
                            param.height = savedToolHeight;
                            bottomtool.setLayoutParams(param);
                            toptool.setVisibility(View.INVISIBLE);
                            bottomtool.setVisibility(View.INVISIBLE);
                        }
                    });
                } else if ("tolink".equals(act)) {
                    // Opens the link in any app that handles it; if none does, the exception ends
                    // up in the catch below.
                    String url = param.getString("url");
                    Uri uri = Uri.parse(url);
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(it);
                } else if ("wechatshow".equals(act)) {
                    // Shares a web page card to a WeChat chat through the SDK; the API object is
                    // created for the given app id on each call.
                    String APP_ID = "YOUR_WECHAT_APP_ID";
                    IWXAPI api = WXAPIFactory.createWXAPI(this, APP_ID);
                    //初始化一个WXWebpageObject对象，填写分享的网页地址
                    WXWebpageObject webpag = new WXWebpageObject();
                    // An empty url falls back to the default page; a missing key makes getString
                    // throw, which ends the share in the catch.
                    String url = param.getString("url");
                    if (url == null || url.length() == 0)
                        url = "https://web.example";

                    webpag.webpageUrl = url;

                    //用WXWebpageObject对象初始化一个WXMediaMessage对象
                    WXMediaMessage msg = new WXMediaMessage(webpag);

                    msg.title = "您收到新的图片分享-示例相册";

                    // The url variable is reused for the picture count, e.g. num "5" gives
                    // "共有5张图片，立即查看", with "1" used when num is empty.
                    url = param.getString("num");
                    if (url == null || url.length() == 0)
                        url = "1";
                    msg.description = "共有" + url + "张图片，立即查看";

                    // The app logo, encoded as PNG bytes, becomes the card's thumbnail.
                    msg.thumbData = bmpToByteArray(BitmapFactory.decodeResource(getResources(), R.drawable.logot));

                    //构造一个Req
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransaction("webpage"); //transaction字段用于唯一标识一个请求
                    req.message = msg;
                    // WXSceneSession sends the card to a chat rather than to another share scene.
                    req.scene = SendMessageToWX.Req.WXSceneSession;

                    //调用api接口发送数据到微信
                    api.sendReq(req);

                } else if ("imageSync".equals(act)) {
                    // A missing ids array skips the refresh but still replies with success.
                    JSONArray ids = param.optJSONArray("ids");
                    if (ids != null) {
                        List<String> lis = new ArrayList<>();
                        for (int i = 0; i < ids.length(); i++) {
                            String id = ids.getString(i);
                            lis.add(id);
                        }
                        galleryFragment2.refrushData(lis);
                    }

                    messageHandler.setSuccess(true);
                    messageHandler.setRunning(false);
                    bottomtool.excuteJs(messageHandler);
                } else if ("screen".equals(act)) {
                    // Replies with the screen width and height wrapped in a JSBean whose page name
                    // is "screen".
                    DisplayUtils display = new DisplayUtils(mContext);
                    JSBean jsBean = new JSBean();
                    Map<String, Object> data = new HashMap<>();
                    data.put("width", display.getWidth());
                    data.put("height", display.getHeight());

                    jsBean.setData(data);
                    jsBean.setPageName("screen");

                    messageHandler.setRes(jsBean);

                    messageHandler.setSuccess(true);
                    messageHandler.setRunning(false);
                    bottomtool.excuteJs(messageHandler);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        /**
         * Finds the MediaStore row whose DATA column equals the file path and builds a content URI
         * from its id; without a row it inserts one for an existing file, and returns null for a
         * missing file.
         */
        public static Uri getImageContentUri(Context context, File imageFile) {
            String filePath = imageFile.getAbsolutePath();
            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] {MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
                    new String[] { filePath }, null);
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor
                        .getColumnIndex(MediaStore.MediaColumns._ID));
                // The cursor is closed on both branches before anything is returned.
                cursor.close();
                Uri baseUri = Uri.parse("content://media/external/images/media");
                return Uri.withAppendedPath(baseUri, "" + id);
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                if (imageFile.exists()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, filePath);
                    // The new row's URI comes from insert, which can return null if the provider
                    // rejects it.
                    return context.getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                } else {
                    return null;
                }
            }
        }

        //将bitmap转换成微信缩略图所需的byte[]
        public static byte[] bmpToByteArray(Bitmap bitmap) {

            // Encodes the bitmap fully in memory as PNG; PNG is lossless, so the quality of 100
            // has no effect.
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);

            return output.toByteArray();
        }

        @Override
        public void onBackPressed() {
            // Tabs 0 and 2 hand the back key to their web pages and never call the default
            // handling here.
            if (checkTabIndex == 0){
                smartTypeFragment.clickOnback("classInfactionback");
            }else if(checkTabIndex==2){
                userFragment.clickOnback("userback");
            }else {
                // On the gallery tab the first back press leaves choose mode, and only a press
                // outside it closes the activity.
                if (galleryFragment3.isChooseMode()) {
                    this.galleryFragment3.resetAllFragmentState();
                } else {
                    super.onBackPressed();
                }
            }
        }

        /**
         * Adds the current milliseconds to the type, e.g. "webpage" followed by the clock value,
         * or uses the clock value alone for a null type.
         */
        private String buildTransaction(final String type) {
            return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
        }

        /**
         * Prefix for cache file names built by createStableImageFile.
         */
        static String IMAGE_NAME = "iv_share";
        /**
         * Process-wide counter, starting at 0, that numbers those files; it restarts with the
         * process, so earlier names are reused and their files overwritten.
         */
        static int imageCounter;


        /**
         * 将imageUrl图片存储到sd卡
         *
         * @param context
         * @param imgUri
         * @return 如果成功返回file, 如果失败返回null
         */
        public static final File saveImageToSdCard(Context context, String imgUri) {
            // Downloads the image at imgUri and writes it as PNG into the next cache file; it uses
            // the network on the calling thread, so it cannot run on the main thread.
            boolean saved = false;
            File file = null;

            try {
                // 第一步：创建缓存文件
                file = createStableImageFile(context);
                // 第二步：保存图片到文件
                URL url = new URL(imgUri);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Both streams close when the block ends and the connection is released in
                // finally, even when decoding fails.
                try (InputStream stream = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(file)) {
                    Bitmap bitmap = BitmapFactory.decodeStream(stream);
                    // The file is named .jpg but its content is PNG.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                } finally {
                    conn.disconnect();
                }
                // Reached only after the file has been written, so any exception above leads to
                // the null return.
                saved = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (saved) {
                return file;
            }

            return null;
        }


        /**
         * Builds the path for the next numbered file, e.g. iv_share1.jpg on the first call, in the
         * app's external cache folder; the file itself is not created here.
         */
        public static File createStableImageFile(Context context) throws IOException {
            imageCounter++;

            String imageFileName = IMAGE_NAME + imageCounter + ".jpg";
            File storageDir = context.getExternalCacheDir();
            return new File(storageDir, imageFileName);

        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Only request code 10001 with RESULT_OK and a non-empty "ids" list refreshes
            // galleryFragment3; every other result is left to the superclass.
            if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
                if (data != null && data.getExtras() != null) {
                    ArrayList<String> ids = data.getExtras().getStringArrayList("ids");
                    if (ids != null && ids.size() > 0) {
                        galleryFragment3.refrushData(ids);
                    }
                }
            }

        }



    }
