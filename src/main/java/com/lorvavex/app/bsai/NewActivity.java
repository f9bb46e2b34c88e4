/*
 * Serves as the login screen: it shows a web page in a WebView and answers that page's bridge
 * calls and file requests. If a login token is already stored, it opens the gallery screen at once
 * and closes itself. Otherwise the page talks to native code through the "Native" interface, and
 * onAction routes each message to a storage or link handler, which replies through
 * webview.excuteJs. When the page asks for a file, its callback is stored and a toolbar offers
 * camera or gallery. onActivityResult then hands the chosen URIs to the stored callback and clears
 * it, so only one request is pending at a time.
 */
package com.lorvavex.app.bsai;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import cn.com.solvitro.library.ActionListener;
import cn.com.solvitro.library.ActionType;
import cn.com.solvitro.library.ExtendsWebView;
import cn.com.solvitro.library.JavaScriptInterface;
import cn.com.solvitro.library.MessageHandler;
import cn.com.solvitro.library.WebViewClientSelf;
import cn.com.solvitro.library.entity.StorageBean;

import com.lorvavex.app.bsai.utils.ShareDataUtil;
import com.lorvavex.app.bsai.utils.UriUtil;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

/**
 * Receives the page's bridge messages through onAction, because it is passed to
 * JavaScriptInterface as the listener.
 */
public class NewActivity extends BasicActivity implements ActionListener{
    private ExtendsWebView webview;
    /**
     * Multi-URI callback from onShowFileChooser. It must be answered once, with URIs or null, and
     * then set to null; every path that answers it also clears it.
     */
    public ValueCallback<Uri[]> uploadMessage;
    /**
     * Handled in onActivityResult, where the result intent is expected to carry a "pics" list of
     * file paths.
     */
    private final static int REQUEST_SELECT_FILE = 100;
    private final static int TAKE_PICTURE = 4;
    private final static int MULTIPLE_CHOISE = 5;
    private final static int PREVIEW_PICTURE = 6;
    private FrameLayout mediatoolbar;
    private ImageView devider;
    private TextView tomediachoose;
    private TextView navright;
    private TextView tocapture;
    private String mediaUrl;
    /**
     * Single-URI callback set by the openFileChooser overloads. FILECHOOSER_RESULTCODE checks it
     * before uploadMessage.
     */
    private ValueCallback<Uri> mUploadMessage;
    private final static int FILECHOOSER_RESULTCODE = 101;
    private final static int REQUEST_CAPTURE_FILE = 102;
    private MessageHandler multiPictureMessageHandler;
    /**
     * Output location given to the camera before capture. The same URI is returned to the page
     * when REQUEST_CAPTURE_FILE comes back, so it must stay unchanged in between.
     */
    private Uri imageUri;
    private MessageHandler captureMessageHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new);
        initView();
    }

    private void initView() {
        // A non-empty stored token means the user is already logged in. The early return skips all
        // view setup, so the WebView and toolbar fields stay unset for this short-lived instance.
        if (!TextUtils.isEmpty(ShareDataUtil.getInstance(mContext).getString("loginToken"))) {
            startActivity(new Intent(mContext, GalleryMasterActivity.class));
            finish();
            return;
        }
        webview = findViewById(R.id.webview);
        // Settings and the bridge are applied before loadUrl, so the login page has JavaScript and
        // the "Native" object from its first script.
        webviewSetting();
        webview.loadUrl("https://ai.vendor.example/#/login");
        mediatoolbar = findViewById(R.id.mediatoolbar);
        mediatoolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the toolbar background cancels the page's file request by answering
                // null, then hides the toolbar.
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
                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Chooses the URI helper by API level. Either way, the URI is stored in imageUri
                // so onActivityResult can return it.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {//android 10 及以上
                    imageUri = UriUtil.createImageUri(mContext);
                } else {
                    imageUri = UriUtil.getOutputMediaFileUri(mContext);
                }
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                captureIntent.putExtra("android.intent.extra.quickCapture",true);
                // Lets the camera app write the photo into imageUri.
                captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(captureIntent, REQUEST_CAPTURE_FILE);
            }
        });


        tomediachoose = findViewById(R.id.tomediachoose);
        tomediachoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gallery result comes back under FILECHOOSER_RESULTCODE. Since no single-URI
                // callback is pending on this path, the picked URI goes to uploadMessage as a
                // one-element array.
                Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                NewActivity.this.startActivityForResult(i, FILECHOOSER_RESULTCODE);
            }
        });
    }

    private void webviewSetting() {
        webview.getSettings().setJavaScriptEnabled(true);
        // The status callbacks are empty, so load success or HTTP errors have no native effect
        // here.
        webview.setWebViewClient(new WebViewClientSelf(this, new WebViewClientSelf.HttpStatusListener() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(int code) {

            }
        }));

        webview.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {

            }

            // These openFileChooser overloads have no @Override. Each stores a single-URI callback
            // and opens a system picker for any MIME type, and the result arrives under
            // FILECHOOSER_RESULTCODE.
            protected void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                NewActivity.this.startActivityForResult(
                        Intent.createChooser(i, "File Browser"),
                        FILECHOOSER_RESULTCODE);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                NewActivity.this.startActivityForResult(
                        Intent.createChooser(i, "File Browser"),
                        FILECHOOSER_RESULTCODE);
            }

            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // An earlier request that was never answered is cancelled with null before the new
                // callback replaces it.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }
                uploadMessage = filePathCallback;
                mediatoolbar.setVisibility(View.VISIBLE);
                tocapture.setVisibility(View.VISIBLE);
                tomediachoose.setVisibility(View.VISIBLE);
                // Returning true tells WebView the app owns this request and will answer
                // filePathCallback later. The answer comes from the toolbar or onActivityResult.
                return true;
            }

            protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                NewActivity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE );

            }

            @Override
            public void onHideCustomView() {

            }


            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {

            }
        });

        // 添加js监听
        webview.addJavascriptInterface(new JavaScriptInterface(this), "Native");
    }

    /**
     * Each bridge message is JSON with a "callbackId", which is copied into a fresh MessageHandler
     * so the page can match the reply. If the JSON does not parse or callbackId is missing, the
     * exception is only logged and no reply is sent. Types not listed in the switch are ignored.
     */
    @Override
    public void onAction(ActionType type, String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            MessageHandler messageHandler = new MessageHandler();
            messageHandler.setUniqueId(jsonObject.getString("callbackId"));
            switch (type) {
                case DEVICE_GETDATA:
                    getPrivateData(messageHandler,data);
                    break;
                case DEVICE_SAVEDATA:
                    setPrivateData(messageHandler,data);
                    break;
                case DEVICE_REMOVEDATA:
                    removePrivateData(messageHandler,data);
                    break;
                case DEVICE_OPENWEB:
                    openLink(messageHandler,data);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If url equals "topic", the gallery opens and this screen finishes. If it contains "tolink",
     * everything after the first "tolink" is opened as a URI; for example, "xtolinkfoo:bar" opens
     * "foo:bar". A reply is sent in every case, and a parse failure marks it as failed.
     */
    private void openLink(MessageHandler messageHandler,String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String url = jsonObject.getString("url");
            if ("topic".equals(url)) {
                startActivity(new Intent(mContext,GalleryMasterActivity.class));
                finish();
            } else if (url.contains("tolink")) {
                int index = url.indexOf("tolink");
                Uri uri = Uri.parse(url.substring(index + "tolink".length()));
                startActivity(new Intent(Intent.ACTION_VIEW,uri));
            }
            webview.excuteJs(messageHandler);
        } catch (Exception e) {
            e.printStackTrace();
            messageHandler.setSuccess(false);
            webview.excuteJs(messageHandler);
        }
    }

    /**
     * Reads the value stored under "name" and returns it in a StorageBean with result true. If
     * "name" is missing, getString throws, and the error is only logged with no reply.
     */
    private void getPrivateData(MessageHandler messageHandler,String data){
        try {
            JSONObject jsonObject = new JSONObject(data);
            String key = jsonObject.getString("name");
            String value = ShareDataUtil.getInstance(mContext).getString(key);
            StorageBean dataBean = new StorageBean();
            dataBean.setResult(true);
            dataBean.setValue(value);
            messageHandler.setSuccess(true);
            messageHandler.setRes(dataBean);
            webview.excuteJs(messageHandler);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Removal stores an empty string under the key rather than deleting it. A missing "name" and
     * unparsable JSON each send a failure reply with its own message.
     */
    private void removePrivateData(MessageHandler messageHandler,String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            if (jsonObject.has("name")) {
                ShareDataUtil.getInstance(mContext).saveString(
                        jsonObject.getString("name"), "");
                StorageBean dataBean = new StorageBean();
                dataBean.setResult(true);
                messageHandler.setSuccess(true);
                messageHandler.setRes(dataBean);
                webview.excuteJs(messageHandler);
            }else{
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

    private void setPrivateData(MessageHandler messageHandler,String data){
        try {
            JSONObject jsonObject = new JSONObject(data);
            // Both "name" and "value" are required; if either is missing, a failure reply is sent
            // and nothing is saved.
            if (jsonObject.has("name")&&jsonObject.has("value")) {
                String value = jsonObject.getString("value");
                // Double quotes are turned into single quotes before saving. For example, {"a":1}
                // is stored and echoed back as {'a':1}.
                value = value.replaceAll("\"", "'");
                ShareDataUtil.getInstance(mContext).saveString(
                        jsonObject.getString("name"), value);
                StorageBean dataBean = new StorageBean();
                dataBean.setResult(true);
                dataBean.setValue(value);
                messageHandler.setSuccess(true);
                messageHandler.setRes(dataBean);
                webview.excuteJs(messageHandler);
            }else{
                messageHandler.setRes("缺乏key或者value");
                messageHandler.setSuccess(false);
                webview.excuteJs(messageHandler);
            }

        }catch (Exception e){
            e.printStackTrace();
            messageHandler.setRes("数据格式错误");
            messageHandler.setSuccess(false);
            webview.excuteJs(messageHandler);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_SELECT_FILE: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (uploadMessage == null){
                        return;
                    }
                    // The extra holds absolute file paths. A missing list returns early and leaves
                    // the callback pending with the toolbar still visible.
                    List<String> pics = data.getExtras().getStringArrayList("pics");
                    if (pics == null){
                        return;
                    }
                    Uri[] uris = new Uri[pics.size()];
                    for (int i=0;i<pics.size();i++) {
                        File file = new File(pics.get(i));
                        //File的路径给过来后，转uri
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uris[i] = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".fileProvider", file);
                        } else {
                            uris[i] = Uri.fromFile(file);
                        }
                    }
                    uploadMessage.onReceiveValue(uris);
                    uploadMessage = null;
                    mediatoolbar.setVisibility(View.GONE);
                }
                break;
            }

            case FILECHOOSER_RESULTCODE:
                // Only one callback is answered, the legacy one first. A cancelled pick answers
                // null so the page is not left waiting.
                if (null != mUploadMessage) {
                    if(resultCode == RESULT_OK){
                        Uri result = data.getData();
                        mUploadMessage.onReceiveValue(result);
                    }else{
                        mUploadMessage.onReceiveValue(null);
                    }
                    mUploadMessage = null;
                } else if (null != uploadMessage) {
                    if(resultCode == RESULT_OK){
                        Uri result = data.getData();
                        // A single picked URI is wrapped in a one-element array for the multi-URI
                        // callback.
                        uploadMessage.onReceiveValue(new Uri[]{result});
                    }else{
                        uploadMessage.onReceiveValue(null);
                    }
                    uploadMessage = null;
                }
                // The toolbar is hidden even when no callback was pending.
                mediatoolbar.setVisibility(View.GONE);
                break;
            case REQUEST_CAPTURE_FILE:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // With no pending callback, this returns before the toolbar is hidden.
                    if (uploadMessage == null){
                        return;
                    }
                    // Returns the URI the camera was told to write to, since the capture result is
                    // read from imageUri rather than from the result intent.
                    Uri[] uris = new Uri[]{imageUri};
                    if(resultCode == RESULT_OK){
                        uploadMessage.onReceiveValue(uris);
                    }else{
                        uploadMessage.onReceiveValue(null);
                    }
                    uploadMessage = null;
                    mediatoolbar.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the web page history first and leaves the activity only when there is
        // none.
        if(webview.canGoBack()){
            webview.goBack();
        }else{
            super.onBackPressed();
        }

    }
}
