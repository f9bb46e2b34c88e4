/*
 * Hosts a web page in a WebView and links it to native storage, file picking, the camera and login
 * routing. On a first launch it shows a policy page with agree and exit buttons. Otherwise
 * loginSystem runs at once: with a stored login token it fetches team data over HTTP, caches it in
 * shared preferences and two database tables, and opens GalleryMasterActivity; without a token it
 * loads the login page and wires the media toolbar. Requests from page scripts arrive in onAction,
 * and each handler answers through webview.excuteJs tagged with the request's callbackId. File
 * requests from the page are held in uploadMessage or mUploadMessage until onActivityResult hands
 * over the picked or captured URIs.
 */
package com.lorvavex.app.bsai;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import cn.com.solvitro.library.ActionListener;
import cn.com.solvitro.library.ActionType;
import cn.com.solvitro.library.ExtendsWebView;
import cn.com.solvitro.library.JavaScriptInterface;
import cn.com.solvitro.library.MessageHandler;
import cn.com.solvitro.library.WebViewClientSelf;
import cn.com.solvitro.library.entity.StorageBean;

import com.lorvavex.app.bsai.database.DataBaseUtils;
import com.lorvavex.app.bsai.utils.ShareDataUtil;
import com.lorvavex.app.bsai.utils.UriUtil;
import com.lorvavex.app.bsai.webapi.Webapi;
import com.google.gson.Gson;

import belrario.hesc.com.materialdialogs.HescMaterialDialog;

import fastdev.cn.hesc.tools.ToastUtils;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import webutil.hesc.com.request.HttpRequest;

public class MainActivity extends BasicActivity implements ActionListener
{
    /**
     * Hosts both the policy and login pages, and also carries every reply back to page scripts
     * through excuteJs.
     */
    private ExtendsWebView webview;
    /**
     * Row holding the agree and exit buttons; made visible only while the policy page is shown on
     * a first launch.
     */
    private LinearLayout agreeline;
    private Button agree,exit;
    /**
     * Set in onCreate before initView; getTeamList clears and refills its rootdir and subdir
     * tables.
     */
    private DataBaseUtils dataBaseUtils;
    private ImageView devider;


    /**
     * For this code onActivityResult reads a "pics" list of file paths from the result extras and
     * turns each into a URI for uploadMessage.
     */
    private static final int REQUEST_SELECT_FILE = 100;
    /**
     * Shared by the gallery pick and the three openFileChooser overloads; onActivityResult tells
     * them apart by checking mUploadMessage first, then uploadMessage.
     */
    private final static int FILECHOOSER_RESULTCODE = 101;
    /**
     * The camera writes to imageUri instead of returning data, so the result handler for this code
     * answers with imageUri.
     */
    private static final int REQUEST_CAPTURE_FILE = 102;
    private String mediaUrl;
    private MessageHandler multiPictureMessageHandler;
    private TextView navright;
    private MessageHandler captureMessageHandler;
    private static final int  TAKE_PICTURE = 4;
    private static final int MULTIPLE_CHOISE = 5;
    private static final int PREVIEW_PICTURE = 6;
    /**
     * Single-URI callback stored by the openFileChooser overloads; set to null once it has been
     * answered.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Multi-URI callback from onShowFileChooser; every path that finishes a request answers it
     * once and then sets it to null.
     */
    public ValueCallback<Uri[]> uploadMessage;
    /**
     * Set just before the camera intent starts and read back when REQUEST_CAPTURE_FILE returns.
     */
    private Uri imageUri;
    /**
     * Overlay holding the capture and gallery options; assigned, with tocapture and tomediachoose,
     * only in the no-token branch of loginSystem.
     */
    private FrameLayout mediatoolbar;
    private TextView tocapture;
    private TextView tomediachoose;
    private HescMaterialDialog mHescMaterialDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        long timeStamp = System.currentTimeMillis();
        Log.e("MainActivity", "" + timeStamp);
        // Must be assigned before initView, because initView can reach getTeamList, which writes
        // to these tables.
        dataBaseUtils = BSApplication.getDBSignalInstance();
        mHescMaterialDialog = new HescMaterialDialog(mContext);
        initView();

    }

    /**
     * Calls the team-list API. Code "0" saves loginToken and the fields of data, rebuilds the
     * local tables, and moves on to GalleryMasterActivity. Code "000002" clears the token and
     * calls loginSystem again. Any other code only shows the server's msg, and any exception shows
     * a generic toast.
     */
    private void getTeamList()
    {
        new Webapi(mContext).getTeamList(new HttpRequest.OnResponseLister<String>() {
            @Override
            public void onError(Object tag)
            {

            }

            @Override
            public void onResponse(String response)
            {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getString throws if "code" is absent, which lands in the catch block and its
                    // generic toast.
                    if("0".equals(jsonObject.getString("code")))
                    {
                        // getString makes loginToken required here; if it is missing nothing is
                        // saved and the catch block runs.
                        String loginToken = jsonObject.getString("loginToken");
                        ShareDataUtil.getInstance(mContext).saveString("loginToken",loginToken);
                        JSONObject data = jsonObject.optJSONObject("data");
                        if(data != null)
                        {
                            // optString gives an empty string for an absent field, so a missing
                            // field overwrites the saved value with an empty one.
                            String teamId = data.optString("teamId");
                            ShareDataUtil.getInstance(mContext).saveString("teamId",teamId);
                            String teamName = data.optString("teamName");
                            ShareDataUtil.getInstance(mContext).saveString("teamName",teamName);
                            String stateId = data.optString("stateId");
                            ShareDataUtil.getInstance(mContext).saveString("stateId",stateId);
                            String stateName = data.optString("stateName");
                            ShareDataUtil.getInstance(mContext).saveString("stateName",stateName);
                            String fieldCode = data.optString("fieldCode");
                            ShareDataUtil.getInstance(mContext).saveString("fieldCode",fieldCode);
                            String fieldKey = data.optString("fieldKey");
                            ShareDataUtil.getInstance(mContext).saveString("fieldKey",fieldKey);

                            // Cleared even when teamList is absent, in which case the table stays
                            // empty.
                            dataBaseUtils.clearTable("rootdir");
                            if(data.optJSONArray("teamList") != null)
                            {
                                JSONArray teamList = data.getJSONArray("teamList");
                                for (int i = 0; i < teamList.length(); i++) {
                                    JSONObject jsonObject1 = teamList.getJSONObject(i);
                                    Map content = new HashMap();
                                    // Read as an int and then turned into text; a value of 12 is
                                    // stored as "12", and a missing or non-numeric value becomes
                                    // "0".
                                    content.put("teamId", "" + jsonObject1.optInt("teamId"));
                                    content.put("name", jsonObject1.optString("teamName"));
                                    // Stored as the text "1" or "0"; a missing flag reads as false
                                    // and is stored as "0".
                                    content.put("chooseFlag", jsonObject1.optBoolean("chooseFlag") ? "1" : "0");
                                    content.put("createtime", "" + System.currentTimeMillis());
                                    // Each row is tagged with the userId kept in preferences.
                                    content.put("userid", ShareDataUtil.getInstance(mContext).getString("userId"));
                                    dataBaseUtils.insertItem("rootdir", content);
                                }

                            }
                            dataBaseUtils.clearTable("subdir");
                            if(data.optJSONArray("stateList") != null)
                            {
                                JSONArray stateList = data.getJSONArray("stateList");
                                for (int i = 0; i < stateList.length(); i++) {
                                    JSONObject jsonObject1 = stateList.getJSONObject(i);
                                    Map content = new HashMap();
                                    content.put("state", jsonObject1.optString("state"));
                                    content.put("name", jsonObject1.optString("name"));
                                    content.put("teamName", jsonObject1.optString("teamName"));
                                    content.put("createtime", "" + System.currentTimeMillis());
                                    // Unlike the rootdir rows, teamId is copied here as the raw
                                    // string, not through optInt.
                                    content.put("teamId", jsonObject1.optString("teamId"));
                                    content.put("userid", ShareDataUtil.getInstance(mContext).getString("userId"));
                                    dataBaseUtils.insertItem("subdir", content);
                                }
                            }

                            JSONArray fieldList = data.optJSONArray("fieldParamList");
                            // Created outside the null check, so a missing fieldParamList still
                            // sends an empty map to the next screen while leaving the stored
                            // fieldinfo untouched.
                            Map<String,String> content = new HashMap();
                            if(fieldList != null)
                            {
                                for (int i = 0; i < fieldList.length(); i++) {
                                    JSONObject jsonObject1 = fieldList.getJSONObject(i);
                                    // A repeated fieldCode overwrites the earlier entry; codes A:x
                                    // then A:y leave A mapped to y.
                                    content.put(jsonObject1.optString("fieldCode"), jsonObject1.optString("fieldKey"));
                                }
                                // Saved as a JSON object string, e.g. {"A":"y"}.
                                ShareDataUtil.getInstance(mContext).saveString("fieldinfo",new Gson().toJson(content));
                            }

                            Bundle bundle = new Bundle();
                            // The cast works because the map is a HashMap, which is Serializable.
                            bundle.putSerializable("fields", (Serializable) content);
                            Intent intent = new Intent(mContext, GalleryMasterActivity.class);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            // Finishing removes this screen, so Back from the gallery does not
                            // return to it.
                            finish();
                        }else
                        {
                            // Shown when the code is "0" but the response has no data object.
                            ToastUtils.showLong(mContext,"服务异常请联系管理员");
                        }
                    }else
                    {
                        ToastUtils.showLong(mContext,jsonObject.optString("msg"));
                        if("000002".equals(jsonObject.getString("code")))
                        {
                            // The token is emptied first so that loginSystem takes its login-page
                            // branch instead of calling getTeamList again.
                            ShareDataUtil.getInstance(mContext).saveString("loginToken","");
                            loginSystem();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.showLong(mContext,"服务异常请联系管理员");
                }

            }

            @Override
            public void onDownLoad(float p, long sum)
            {

            }
        });
    }

    private void initView() {

        webview = findViewById(R.id.webview);
        // Sets up JavaScript, the clients and the bridge before either branch below loads a page.
        webviewSetting();

        agreeline = findViewById(R.id.agreeline);
        exit = findViewById(R.id.exit);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        agree = findViewById(R.id.agree);
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreeline.setVisibility(View.GONE);
                // Consent is recorded so later launches skip the policy page and go straight to
                // loginSystem.
                ShareDataUtil.getInstance(mContext).saveBoolean("firstlogin",false);
                loginSystem();

            }
        });

        // While firstlogin is true, the policy page and the agree/exit row are shown and login
        // waits for agree.
        if(ShareDataUtil.getInstance(mContext).getBoolean("firstlogin"))
        {
            agreeline.setVisibility(View.VISIBLE);
            webview.loadUrl("https://app.example/#/policy");
        }else {
            loginSystem();
        }


    }

    /**
     * A non-empty stored token sends control to getTeamList; otherwise the login page loads and
     * the media toolbar and its two options are looked up and wired here.
     */
    private void loginSystem()
    {
        if(!TextUtils.isEmpty(ShareDataUtil.getInstance(mContext).getString("loginToken")))
        {
            getTeamList();
        }else
        {
            webview.loadUrl("https://app.example/#/login");

            mediatoolbar = findViewById(R.id.mediatoolbar);
            mediatoolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the overlay outside the options cancels the pending request by
                    // sending null, which the WebView expects when a chooser is dismissed.
                    if (uploadMessage != null) {
                        uploadMessage.onReceiveValue(null);
                        uploadMessage = null;
                    }
                    mediatoolbar.setVisibility(View.GONE);
                }
            });
            tocapture = findViewById(R.id.tocapture);
            tocapture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mediatoolbar.setVisibility(View.GONE);
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // On Android 10 and above the URI comes from UriUtil.createImageUri; on older
                    // releases it comes from getOutputMediaFileUri.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        imageUri = UriUtil.createImageUri(mContext);
                    } else {
                        imageUri = UriUtil.getOutputMediaFileUri(mContext);// create a file to save the image
                    }
                    // With EXTRA_OUTPUT the camera saves the full image at this URI and returns no
                    // data, which is why the result is taken from imageUri.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);// set the image output location
                    takePictureIntent.putExtra("android.intent.extra.quickCapture", true);
                    // Lets the camera app write to the URI passed above.
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivityForResult(takePictureIntent, REQUEST_CAPTURE_FILE);
                }
            });
            tomediachoose = findViewById(R.id.tomediachoose);
            tomediachoose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picked image's URI comes back as intent data under
                    // FILECHOOSER_RESULTCODE; the toolbar is hidden there, not here.
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, FILECHOOSER_RESULTCODE);
                }
            });
        }
    }

    private void webviewSetting() {
        // JavaScript is required for the pages and for the Native bridge registered below.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebViewClientSelf(this,new WebViewClientSelf.HttpStatusListener() {
            @Override
            public void onSuccess() {

            }
            @Override
            public void onError(int code) {

            }
        }));
        webview.setWebChromeClient(new WebChromeClient() {

            // These three callbacks are overridden with empty bodies, so custom views, hiding them
            // and load progress are not handled.
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
            }

            @Override
            public void onHideCustomView() {
            }

            @Override
            public void onProgressChanged(WebView webView, int progress) {

            }


            // Any request still pending is answered with null before the new callback is stored.
            // Returning true tells the WebView the app will answer through that callback.
            // fileChooserParams is not read, so the page's accepted types do not narrow the
            // choices.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }
                uploadMessage = filePathCallback;
                mediatoolbar.setVisibility(View.VISIBLE);
                tocapture.setVisibility(View.VISIBLE);
                tomediachoose.setVisibility(View.VISIBLE);
                return true;
            }

            // This overload and the two below are not public WebChromeClient overrides; older
            // platform WebViews look them up by name. Each stores the single-URI callback and
            // opens a chooser for any openable content type.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(Intent.createChooser(intent, "File Browser"), FILECHOOSER_RESULTCODE);
            }

            protected void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                mUploadMessage = uploadMsg;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(Intent.createChooser(intent, "File Browser"), FILECHOOSER_RESULTCODE);
            }

            protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mUploadMessage = uploadMsg;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(Intent.createChooser(intent, "File Chooser"), FILECHOOSER_RESULTCODE);
            }


        });
        // Page scripts reach this object as window.Native; it is built with this activity as its
        // ActionListener.
        webview.addJavascriptInterface(new JavaScriptInterface(this), "Native");
    }

    /**
     * param must be JSON with a callbackId, which tags the reply. If param cannot be parsed or
     * callbackId is missing, the exception is only logged and the page gets no reply. Action types
     * other than these four get no reply either.
     */
    @Override
    public void onAction(ActionType actionType, String param) {
        try
        {
            JSONObject jsonObject = new JSONObject(param);
            MessageHandler messageHandler = new MessageHandler();

            messageHandler.setUniqueId(jsonObject.getString("callbackId"));

            switch (actionType) {
                case DEVICE_GETDATA:
                    getPrivateData(messageHandler,param);
                    break;
                case DEVICE_SAVEDATA:
                setPrivateData(messageHandler,param);
                    break;
                case DEVICE_REMOVEDATA:
                    removePrivateData(messageHandler,param);
                    break;
                case DEVICE_OPENWEB:
                    openLink(messageHandler,param);
                    break;
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void openLink(MessageHandler messageHandler, String param)
    {
        try {
            JSONObject jsonObject = new JSONObject(param);
            String url = jsonObject.getString("url");
            // "topic" re-runs getTeamList. A URL containing "tolink" opens whatever follows its
            // first "tolink" in an outside app; "open:tolinktel:123" opens "tel:123".
            if("topic".equals(url))
            {
                getTeamList();
            }else if(url.contains("tolink"))
            {
                url = url.substring(url.indexOf("tolink")+"tolink".length());
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                // If no app can handle the URI, startActivity throws and the catch block replies
                // with success false.
                startActivity(intent);

            }

            // The reply carries only the callbackId; success is not set on this path.
            webview.excuteJs(messageHandler);
        }catch (Exception e)
        {
            e.printStackTrace();
            messageHandler.setSuccess(false);
            webview.excuteJs(messageHandler);
        }
    }

    /**
     * Returns the preference stored under "name" as the value of a StorageBean. If "name" is
     * missing, the exception is only logged and no reply is sent.
     */
    private void getPrivateData(MessageHandler messageHandler,String param)
    {
        try {
            JSONObject jsonObject = new JSONObject(param);
            String key = jsonObject.getString("name");
            String shareData = ShareDataUtil.getInstance(mContext).getString(key);
            StorageBean storageBean = new StorageBean();
            storageBean.setResult(true);
            storageBean.setValue(shareData);

            messageHandler.setSuccess(true);
            messageHandler.setRes(storageBean);
            webview.excuteJs(messageHandler);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Removal writes an empty string under the key rather than deleting it, so a later get returns
     * an empty value. A missing "name" or unparsable input is answered with success false and a
     * message.
     */
    private void removePrivateData(MessageHandler messageHandler,String param)
    {
        try {
            JSONObject jsonObject = new JSONObject(param);
            String key;
            if(jsonObject.has("name"))
            {
                key= jsonObject.getString("name");
                ShareDataUtil.getInstance(mContext).saveString(key,"");
                StorageBean storageBean = new StorageBean();
                storageBean.setResult(true);
                messageHandler.setSuccess(true);
                messageHandler.setRes(storageBean);
                webview.excuteJs(messageHandler);
            }else
            {
                messageHandler.setRes("缺乏key");
                messageHandler.setSuccess(false);
                webview.excuteJs(messageHandler);
            }


        }catch (Exception e)
        {
            e.printStackTrace();
            messageHandler.setRes("数据格式错误");
            messageHandler.setSuccess(false);
            webview.excuteJs(messageHandler);
        }
    }

    /**
     * Needs both "name" and "value". getString turns non-string values into text, so 5 is stored
     * as "5".
     */
    private void setPrivateData(MessageHandler messageHandler,String param)
    {
        try {
            JSONObject jsonObject = new JSONObject(param);
            String key;
            if(jsonObject.has("name") && jsonObject.has("value"))
            {
                key = jsonObject.getString("name");
                // Double quotes become single quotes before saving, so {"a":1} is stored and
                // echoed back as {'a':1}.
                String value = jsonObject.getString("value").replaceAll("\"","'");
                ShareDataUtil.getInstance(mContext).saveString(key,value);
                StorageBean storageBean = new StorageBean();
                storageBean.setResult(true);
                storageBean.setValue(value);
                messageHandler.setSuccess(true);
                messageHandler.setRes(storageBean);
                webview.excuteJs(messageHandler);
            }else
            {
                messageHandler.setRes("缺乏key或者value");
                messageHandler.setSuccess(false);
                webview.excuteJs(messageHandler);
            }


        }catch (Exception e)
        {
            e.printStackTrace();
            messageHandler.setRes("数据格式错误");
            messageHandler.setSuccess(false);
            webview.excuteJs(messageHandler);
        }

    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results for request code 9000 are handled apart from the file requests: a cancel
        // finishes the activity, and any result returns before the switch.
        if (requestCode == 9000) {
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
            return;
        }
        Uri result;
        switch (requestCode) {
            case REQUEST_SELECT_FILE:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (uploadMessage == null) {
                        return;
                    }
                    Bundle bundle = intent.getExtras();
                    // Expects a "pics" list of file paths; if it is absent the method returns
                    // without answering uploadMessage or hiding the toolbar.
                    List<String> arrayList = bundle.getStringArrayList("pics");
                    if (arrayList == null) {
                        return;
                    } else {
                        Uri[] uris = new Uri[arrayList.size()];
                        for (int i = 0; i < arrayList.size(); i++) {
                            File file = new File(arrayList.get(i));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                // On Android 7 and above each path is wrapped as a content URI;
                                // the authority must match a provider declared as
                                // <package>.fileProvider.
                                uris[i] = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".fileProvider", file);
                            } else {
                                uris[i] = Uri.fromFile(file);
                            }
                        }
                        uploadMessage.onReceiveValue(uris);
                        uploadMessage = null;
                        mediatoolbar.setVisibility(View.GONE);
                        //  结果返回到H5的值结束
                    }
                }
                break;

            case FILECHOOSER_RESULTCODE:
                // The legacy single-URI callback is checked first; a result that is not RESULT_OK
                // delivers null.
                if (mUploadMessage != null) {
                    result = resultCode != RESULT_OK ? null : intent.getData();
                    mUploadMessage.onReceiveValue(result);
                    mUploadMessage = null;
                } else {
                    Uri[] uris = null;
                    if (uploadMessage != null) {
                        // A successful pick gives a one-element array holding the chosen URI; a
                        // cancel sends null, which cancels the page's request.
                        if (resultCode == RESULT_OK) {
                            result = intent.getData();
                            uris = new Uri[]{result};
                            uploadMessage.onReceiveValue(uris);
                        }else {
                            uploadMessage.onReceiveValue(uris);
                        }
                        uploadMessage = null;
                    }

                }
                // Hidden whichever callback was answered, including when neither was pending.
                mediatoolbar.setVisibility(View.GONE);
                break;
            case REQUEST_CAPTURE_FILE:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (uploadMessage == null) {
                        return;
                    } else {
                        Uri[] uris = new Uri[1];
                        uris[0] = imageUri;
                        // imageUri is delivered only on RESULT_OK; a cancelled capture sends null.
                        if (resultCode == RESULT_OK) {
                            uploadMessage.onReceiveValue(uris);
                        }else {
                            uploadMessage.onReceiveValue(null);
                        }
                        uploadMessage = null;
                        mediatoolbar.setVisibility(View.GONE);
                        //  结果返回到H5的值结束
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back steps through the WebView's history first and leaves the activity only when there
        // is none.
        if(webview.canGoBack())
        {
            webview.goBack();
        }else
        {
            super.onBackPressed();
        }
    }
}
