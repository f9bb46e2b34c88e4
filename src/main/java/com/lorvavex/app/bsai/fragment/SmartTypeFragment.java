/*
 * Hosts a web page in an ExtendsWebView and connects it to native Android features. The host calls
 * loadUrl to store the address, and onViewCreated loads it. The JavaScriptInterface registered
 * under the name Native is given this fragment as its ActionListener. onAction builds a
 * MessageHandler from the request's callbackId and routes it to the storage, native-action or link
 * handlers, which reply through webview.excuteJs. For file uploads, onShowFileChooser keeps the
 * page's callback in uploadMessage and shows mediatoolbar; the camera or gallery button starts an
 * activity, and onActivityResult hands the resulting URIs to the stored callback and clears it.
 */
package com.lorvavex.app.bsai.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import cn.com.solvitro.library.ActionListener;
import cn.com.solvitro.library.ActionType;
import cn.com.solvitro.library.ExtendsWebView;
import cn.com.solvitro.library.JavaScriptInterface;
import cn.com.solvitro.library.MessageHandler;
import cn.com.solvitro.library.WebViewClientSelf;
import cn.com.solvitro.library.entity.StorageBean;

import com.lorvavex.app.bsai.MainActivity;
import com.lorvavex.app.bsai.AISearchActivity;
import com.lorvavex.app.bsai.R;
import com.lorvavex.app.bsai.WechatServiceActivity;
import com.lorvavex.app.bsai.bean.JSBean;
import com.lorvavex.app.bsai.utils.FileSizeUtil;
import com.lorvavex.app.bsai.utils.ShareDataUtil;
import com.lorvavex.app.bsai.utils.ToolUtils;
import com.lorvavex.app.bsai.utils.UriUtil;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements ActionListener so that the JavaScript bridge created in webviewSetting can pass page
 * requests back to onAction here.
 */
public class SmartTypeFragment extends Fragment implements ActionListener {
    /**
     * Shared by the gallery pick and the legacy openFileChooser overloads; onActivityResult tells
     * them apart by which callback is non-null, checking mUploadMessage first.
     */
    private static final int FILECHOOSER_RESULTCODE = 101;
    /**
     * The camera result does not read the returned intent; it answers with the URI kept in
     * imageUri.
     */
    public final static int REQUEST_CAPTURE_FILE = 102;
    private static final int TAKE_PICTURE = 4;
    private static final int MULTIPLE_CHOISE = 5;
    private static final int PREVIEW_PICTURE = 6;
    /**
     * Its result branch expects a "pics" string-list extra holding file paths, and turns each one
     * into a URI.
     */
    public final static int REQUEST_SELECT_FILE = 100;
    private ExtendsWebView webview;
    /**
     * Set by loadUrl and read only in onViewCreated, so it must be set before the view is created.
     */
    private String baseUrl;
    private TextView navright;
    private FrameLayout mediatoolbar;
    private TextView tocapture, tomediachoose;
    /**
     * Pending callback from onShowFileChooser; every branch that answers it then sets it to null,
     * so the page gets at most one answer per request.
     */
    public ValueCallback<Uri[]> uploadMessage;
    /**
     * Single-Uri callback stored by the openFileChooser overloads and answered only in the
     * FILECHOOSER_RESULTCODE branch.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Kept in a field because the camera writes here and the capture result reads this URI, not
     * intent data.
     */
    private Uri imageUri;
    private ImageView devider;
    private MessageHandler captureMessageHandler, multiPictureMessageHandler;
    private Searchlistener searchlistener;
    private ReFlushTeamlistener reFlushTeamlistener;

    /**
     * Receives the listbysearch action; optString passes an empty string for any of the three
     * fields the page leaves out.
     */
    public interface Searchlistener {
        void search(String fieldcode, String value, String fieldName);
    }

    public void setSearchlistener(Searchlistener searchlistener) {
        this.searchlistener = searchlistener;
    }

    /**
     * Called when the page sends the reflushTeam action; with no listener set, the action does
     * nothing.
     */
    public interface ReFlushTeamlistener {
        void reFlushTeam();
    }

    public void setreFlushTeamlistener(ReFlushTeamlistener reFlushTeamlistener) {
        this.reFlushTeamlistener = reFlushTeamlistener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_smart_type, container, false);
        // Must run here so that webview and its clients exist before onViewCreated calls loadUrl
        // on it.
        initView(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webview.loadUrl(baseUrl);
    }

    public void reload() {
        // Calls the page function reloadHomewaterfell with a bean whose pageName is "me" and whose
        // data map holds name = "110".
        JSBean jsBean = new JSBean();
        jsBean.setPageName("me");
        HashMap hashMap = new HashMap();
        hashMap.put("name", "110");
        jsBean.setData(hashMap);
        ToolUtils.excuteJs(jsBean, webview, "reloadHomewaterfell");
    }

    /**
     * Binds the web view first, then the toolbar and its camera and gallery buttons, each with a
     * click handler.
     */
    private void initView(View view) {
        webview = view.findViewById(R.id.webview);
        webviewSetting();
        mediatoolbar = view.findViewById(R.id.mediatoolbar);
        mediatoolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the toolbar backdrop cancels: the pending callback gets null, so the
                // page's file input finishes and can be used again.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }
                mediatoolbar.setVisibility(View.GONE);
            }
        });
        tocapture = view.findViewById(R.id.tocapture);
        tocapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the toolbar before launching the camera; uploadMessage stays pending until
                // the capture result arrives.
                mediatoolbar.setVisibility(View.GONE);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // Android Q and later get the target URI from createImageUri; older versions use
                // getOutputMediaFileUri.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    imageUri = UriUtil.createImageUri(getContext());
                } else {
                    imageUri = UriUtil.getOutputMediaFileUri(getContext());
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                // Lets the camera app write the photo into imageUri.
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(intent, REQUEST_CAPTURE_FILE);
            }
        });
        tomediachoose = view.findViewById(R.id.tomediachoose);
        tomediachoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Uses FILECHOOSER_RESULTCODE, so the picked image reaches uploadMessage through
                // that branch when no legacy callback is pending.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, FILECHOOSER_RESULTCODE);
            }
        });

    }

    private void webviewSetting() {
        // JavaScript is needed both for the page and for the Native bridge added at the end of
        // this method.
        webview.getSettings().setJavaScriptEnabled(true);
        // Both status callbacks are empty, so load success or HTTP errors change nothing in this
        // fragment.
        webview.setWebViewClient(new WebViewClientSelf(getContext(), new WebViewClientSelf.HttpStatusListener() {
            @Override
            public void onError(int status) {

            }

            @Override
            public void onSuccess() {
            }
        }));

        webview.setWebChromeClient(new WebChromeClient() {
            // Each openFileChooser overload stores a single-Uri callback in mUploadMessage and
            // opens a system chooser for openable content of any type; the answer comes back under
            // FILECHOOSER_RESULTCODE.
            protected void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(Intent.createChooser(intent, "File Browser"), FILECHOOSER_RESULTCODE);

            }

            protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
            }


            public void onProgressChanged(WebView view, int progress) {
            }


            // The accept types and capture hints in fileChooserParams are not read; the user
            // always chooses via the toolbar.
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams
            ) {
                // A request still pending from earlier is answered with null before being
                // replaced, so it is not left waiting.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }
                uploadMessage = filePathCallback;

                // Let the user pick between camera and gallery via the toolbar
                mediatoolbar.setVisibility(View.VISIBLE);
                tocapture.setVisibility(View.VISIBLE);
                tomediachoose.setVisibility(View.VISIBLE);
                // Returning true tells WebView that this code will call filePathCallback later,
                // from onActivityResult or the toolbar's cancel tap.
                return true;
            }
        });
        // Page scripts reach the bridge as a global object named Native.
        webview.addJavascriptInterface(new JavaScriptInterface(this), "Native");
    }


    /**
     * Only stores the address; calling it after the view is created does not change the loaded
     * page.
     */
    public void loadUrl(String url) {
        baseUrl = url;
    }


    @Override
    public void onAction(ActionType actionType, String param) {
        try {
            JSONObject jsonObject = new JSONObject(param);
            MessageHandler messageHandler = new MessageHandler();
            // A missing callbackId makes getString throw, which the catch below swallows, so no
            // handler runs and the page gets no reply.
            messageHandler.setUniqueId(jsonObject.getString("callbackId"));
            switch (actionType) {
                case DEVICE_GETDATA:
                    getPrivateData(messageHandler, param);
                    break;
                case DEVICE_SAVEDATA:
                    setPrivateData(messageHandler, param);
                    break;
                case DEVICE_REMOVEDATA:
                    removePrivateData(messageHandler, param);
                    break;
                case NATIVE_METHOD:
                    invokeNativeMethod(messageHandler, param);
                    break;
                case DEVICE_OPENWEB:
                    openLink(messageHandler, param);
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * URLs containing "wechat" open no activity, but the reply is still sent in both cases so the
     * page's callback completes.
     */
    private void openLink(MessageHandler messageHandler, String param) {
        try {
            JSONObject jsonObject = new JSONObject(param);
            String url = jsonObject.getString("url");
            if (!url.contains("wechat")) {
                //打开新窗口
                Intent intent = new Intent(getContext(), AISearchActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("aiurl", url);
                intent.putExtras(bundle);
                startActivity(intent);
            }

            webview.excuteJs(messageHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the action from the nested "param" object; only datasize and clearcache send a reply,
     * and unknown actions do nothing.
     */
    private void invokeNativeMethod(MessageHandler messageHandler, String param) {
        try {
            JSONObject jsonObject = new JSONObject(param);
            JSONObject paramJSONobject = jsonObject.getJSONObject("param");
            String action = paramJSONobject.getString("action");
            if ("exit".equals(action)) {
                // exit clears the stored login token, finishes the current activity and starts
                // MainActivity; loginout below clears and finishes without starting anything.
                ShareDataUtil.getInstance(getContext()).saveString("loginToken", "");
                getActivity().finish();
                startActivity(new Intent(getActivity(), MainActivity.class));
            } else if ("datasize".equals(action)) {
                // Reports the size of the app-specific Pictures directory, as formatted by
                // FileSizeUtil.
                String size = FileSizeUtil.getAutoFileOrFilesSize(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath());
                StorageBean storageBean = new StorageBean();
                storageBean.setResult(true);
                storageBean.setValue(size);
                messageHandler.setSuccess(true);
                messageHandler.setRes(storageBean);
                webview.excuteJs(messageHandler);
            } else if ("clearcache".equals(action)) {
                // Deletes only plain files directly in that directory; subdirectories and their
                // contents stay.
                File[] tempFileList = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
                for (int i = 0; i < tempFileList.length; i++) {
                    File file = tempFileList[i];
                    if (file.isFile()) {
                        //如果是文件则将其删除
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
                messageHandler.setSuccess(true);
                messageHandler.setRunning(false);
                webview.excuteJs(messageHandler);
            } else if ("listbysearch".equals(action)) {
                String fieldCode = paramJSONobject.optString("fieldCode");
                String value = paramJSONobject.optString("fieldValue");
                String fieldName = paramJSONobject.optString("fieldName");
                if (searchlistener != null) {
                    searchlistener.search(fieldCode, value, fieldName);
                }
            } else if ("tolink".equals(action)) {
                String url = paramJSONobject.getString("url");
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } else if ("reflushTeam".equals(action)) {
                if (reFlushTeamlistener != null) {
                    reFlushTeamlistener.reFlushTeam();
                }
            } else if ("wechatkefu".equals(action)) {
                // A new API handle is made on each call; the customer-service request is sent only
                // when getWXAppSupportAPI reports at least the number checked, and otherwise
                // nothing happens.
                IWXAPI api = WXAPIFactory.createWXAPI(getContext(), "YOUR_WECHAT_APP_ID");
                int wxSdkVersion = api.getWXAppSupportAPI();
                if (wxSdkVersion >= 671090490) {
                    WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
                    req.corpId = "YOUR_CORP_ID"; // 企业ID
                    req.url = "https://work.weixin.qq.com/kfid/YOUR_KF_ID"; // 客服URL
                    api.sendReq(req);

                }
            } else if ("loginout".equals(action)) {
                ShareDataUtil.getInstance(getContext()).saveString("loginToken", "");
                getActivity().finish();
            } else if ("close".equals(action)) {
                getActivity().finish();
            } else if ("wechatservice".equals(action)) {
                startActivity(new Intent(getContext(), WechatServiceActivity.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the key from the top-level "name" field, not from the nested param object; any error
     * replies with success false and an error string.
     */
    private void getPrivateData(MessageHandler messageHandler, String param) {
        try {
            JSONObject jsonObject = new JSONObject(param);
            String key = jsonObject.getString("name");
            String value = ShareDataUtil.getInstance(getContext()).getString(key);
            StorageBean storageBean = new StorageBean();
            storageBean.setResult(true);
            storageBean.setValue(value);
            messageHandler.setSuccess(true);
            messageHandler.setRes(storageBean);
            webview.excuteJs(messageHandler);
        } catch (Exception e) {
            e.printStackTrace();
            messageHandler.setRes("数据格式错误");
            messageHandler.setSuccess(false);
            webview.excuteJs(messageHandler);
        }
    }

    /**
     * A key is removed by saving an empty string under it rather than deleting the entry; a
     * missing "name" gets a failure reply.
     */
    private void removePrivateData(MessageHandler messageHandler, String param) {
        try {
            JSONObject jsonObject = new JSONObject(param);
            if (jsonObject.has("name")) {
                ShareDataUtil.getInstance(getContext()).saveString(jsonObject.getString("name"), "");
                StorageBean storageBean = new StorageBean();
                storageBean.setResult(true);
                messageHandler.setSuccess(true);
                messageHandler.setRes(storageBean);
                webview.excuteJs(messageHandler);
            } else {
                messageHandler.setRes("缺乏key");
                messageHandler.setSuccess(false);
                webview.excuteJs(messageHandler);
            }
        } catch (Exception e) {
            e.printStackTrace();
            messageHandler.setRes("数据格式错误");
            messageHandler.setSuccess(false);
            webview.excuteJs(messageHandler);
        }
    }

    private void setPrivateData(MessageHandler messageHandler, String param) {
        try {
            JSONObject jsonObject = new JSONObject(param);
            if (jsonObject.has("name") && jsonObject.has("value")) {
                // Double quotes become single quotes before saving, so a value {"a":1} is stored
                // and echoed back as {'a':1}.
                String value = jsonObject.getString("value").replaceAll("\"", "'");
                ShareDataUtil.getInstance(getContext()).saveString(jsonObject.getString("name"), value);
                StorageBean storageBean = new StorageBean();
                storageBean.setResult(true);
                storageBean.setValue(value);
                messageHandler.setSuccess(true);
                messageHandler.setRes(storageBean);
                webview.excuteJs(messageHandler);
            } else {
                messageHandler.setRes("缺乏key或者value");
                messageHandler.setSuccess(false);
                webview.excuteJs(messageHandler);
            }
        } catch (Exception e) {
            e.printStackTrace();
            messageHandler.setRes("数据格式错误");
            messageHandler.setSuccess(false);
            webview.excuteJs(messageHandler);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Each branch answers one pending callback, clears it and hides the toolbar, except where
        // it returns early.
        switch (requestCode) {
            case REQUEST_SELECT_FILE:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // No pending callback, or no "pics" list, returns without hiding the toolbar;
                    // on versions below Lollipop the branch is skipped.
                    if (uploadMessage == null) return;
                    List arrayList = intent.getExtras().getStringArrayList("pics");
                    if (arrayList == null) return;
                    Uri[] results = new Uri[arrayList.size()];
                    for (int i = 0; i < arrayList.size(); i++) {
                        File file = new File((String) arrayList.get(i));
                        //判断7.0版本
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            //通过FileProvider创建一个content类型的Uri（适配7.0修改的地方）
                            results[i] = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".fileProvider", file);
                        } else {
                            results[i] = Uri.fromFile(file);
                        }
                    }

                    uploadMessage.onReceiveValue(results);
                    uploadMessage = null;
                    mediatoolbar.setVisibility(View.GONE);
                }

                break;

            case FILECHOOSER_RESULTCODE:
                // The legacy callback wins; if both are pending, only mUploadMessage is answered
                // and uploadMessage stays pending.
                if (mUploadMessage != null) {
                    if (resultCode == Activity.RESULT_OK) {
                        mUploadMessage.onReceiveValue(intent.getData());
                    } else {
                        mUploadMessage.onReceiveValue(null);
                    }
                    mUploadMessage = null;
                } else if (uploadMessage != null) {
                    if (resultCode == Activity.RESULT_OK) {
                        // Wraps the one URI from getData in a one-element array, as the array
                        // callback requires.
                        uploadMessage.onReceiveValue(new Uri[]{intent.getData()});
                    } else {
                        uploadMessage.onReceiveValue(null);
                    }
                    uploadMessage = null;
                }
                // Runs whether or not a callback was pending, so the toolbar is always closed
                // after a gallery or chooser result.
                mediatoolbar.setVisibility(View.GONE);
                break;

            case REQUEST_CAPTURE_FILE:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (uploadMessage == null) return;
                    // The result code alone decides the answer: OK sends imageUri, anything else
                    // sends null.
                    Uri[] results = new Uri[]{imageUri};
                    if (resultCode == Activity.RESULT_OK) {
                        uploadMessage.onReceiveValue(results);
                    } else {
                        uploadMessage.onReceiveValue(null);
                    }
                    uploadMessage = null;
                    mediatoolbar.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Sends a bean with pageName "back" to the page function named by functionName, through the
     * same ToolUtils.excuteJs path that reload uses.
     */
    public void clickOnback(String functionName) {
        JSBean jsBean = new JSBean();
        jsBean.setPageName("back");
        ToolUtils.excuteJs(jsBean, webview, functionName);
    }
}
