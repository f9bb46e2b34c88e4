/*
 * Hosts a web page in a JavaScript-enabled WebView and answers its bridge calls natively. Each
 * request reaches onAction as JSON carrying a callbackId; the id is wrapped in a MessageHandler
 * and routed to key-value storage, link opening or a native action. Camera and gallery actions
 * park the handler in a field, launch a system activity and resume in onActivityResult. That step
 * copies and compresses the image, uploads it, and resolves the parked handler with the upload
 * response through excuteJs. Each field holds a single handler, so a new camera or gallery request
 * replaces any one still waiting.
 */
package com.lorvavex.app.bsai;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.com.solvitro.library.ActionListener;
import cn.com.solvitro.library.ActionType;
import cn.com.solvitro.library.ExtendsWebView;
import cn.com.solvitro.library.JavaScriptInterface;
import cn.com.solvitro.library.MessageHandler;
import cn.com.solvitro.library.WebViewClientSelf;
import cn.com.solvitro.library.entity.StorageBean;

import com.lorvavex.app.bsai.utils.CMApiManager;
import com.lorvavex.app.bsai.utils.OSSFileNameUtil;
import com.lorvavex.app.bsai.utils.ShareDataUtil;
import com.lorvavex.app.bsai.utils.UriUtil;

import fastdev.cn.hesc.tools.BitMapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

import webutil.hesc.com.request.HttpRequest;

public class AISearchActivity extends BasicActivity implements ActionListener {
    /**
     * Request code for the gallery pick; onActivityResult matches on it to tell gallery results
     * from camera results.
     */
    private static final int FILECHOOSER_RESULTCODE = 101;
    /**
     * Pending callbacks for camera and gallery requests; they are set when the system activity is
     * launched and cleared once resolved, cancelled or failed.
     */
    private MessageHandler cameraHandler, photoAlumnHandler;
    private static final int REQUEST_CAPTURE_FILE = 102;
    /**
     * Where the camera is told to write its photo; it is set just before launch and read back when
     * the capture result arrives.
     */
    private Uri imageUri;
    public static final int REQUEST_CAPTURE_MINIFILE = 103;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aisearch);
        // Expects the launching intent to carry extras holding an aiurl string, which becomes the
        // first page loaded.
        Bundle bundle = getIntent().getExtras();
        String aiurl = bundle.getString("aiurl");
        webview = findViewById(R.id.webview);
        // Settings and the bridge must be in place before loadUrl, so the first page can already
        // call Native.
        webviewSetting();
        webview.loadUrl(aiurl);
    }

    private ExtendsWebView webview;

    private void webviewSetting() {
        webview.getSettings().setJavaScriptEnabled(true);
        // Both status callbacks are empty, so load errors are not surfaced natively.
        webview.setWebViewClient(new WebViewClientSelf(AISearchActivity.this, new WebViewClientSelf.HttpStatusListener() {
            @Override
            public void onError(int errorcode) {
            }

            @Override
            public void onSuccess() {
            }
        }));
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
            }

            @Override
            public void onHideCustomView() {

            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {

            }
        });
       // The bridge object is built with this activity, which implements ActionListener, and is
       // exposed to page scripts under the name Native.
       webview.addJavascriptInterface(new JavaScriptInterface(this), "Native");
    }


    @Override
    public void onAction(ActionType at, String content) {
        try {
            // A payload without callbackId throws here and is only logged, so such a request gets
            // no reply.
            JSONObject rsJson = new JSONObject(content);
            MessageHandler handler = new MessageHandler();
            handler.setUniqueId(rsJson.getString("callbackId"));
            switch (at) {
                case DEVICE_GETDATA:
                    getPrivateData(handler, content);
                    break;
                case DEVICE_SAVEDATA:
                    setPrivateData(handler, content);
                    break;
                case DEVICE_REMOVEDATA:
                    removePrivateData(handler, content);
                    break;
                case DEVICE_OPENWEB:
                    openLink(handler, content);
                    break;
                case NATIVE_METHOD:
                    invokeNativeMethod(handler, content);
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void invokeNativeMethod(MessageHandler hanler, String content) {
        try {
            // Double quotes become single quotes before parsing, which the JSON parser also
            // accepts as string delimiters. An action other than camera, photo or close is
            // silently ignored.
            content = content.replaceAll("\"", "'");
            JSONObject jSONObject = new JSONObject(content);
            JSONObject jSONObject2 = jSONObject.getJSONObject("param");
            String action = jSONObject2.getString("action");
            if ("camera".equals(action)) {
                // The handler is stored before launching, because the reply is sent much later
                // from the upload callback.
                cameraHandler = hanler;
                //原生camera
                openSysCamera();
            } else if ("photo".equals(action)) {
                //原生相册
                photoAlumnHandler = hanler;
                openSysPhotoAlum();
            } else if ("close".equals(action)) {
                // Close ends the activity without replying to the page.
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //系统相机
    private void openSysCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // From Android 10 on, the output Uri comes from createImageUri; older versions use
        // getOutputMediaFileUri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            imageUri = UriUtil.createImageUri(mContext);
        } else {
            imageUri = UriUtil.getOutputMediaFileUri(mContext);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);//设置Uri
        // Asks the camera app to return right after one shot; the write grant lets it save into
        // imageUri.
        intent.putExtra("android.intent.extra.quickCapture", true);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAPTURE_MINIFILE);
    }

    //系统相册
    private void openSysPhotoAlum() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, FILECHOOSER_RESULTCODE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case FILECHOOSER_RESULTCODE: {
                // Only the single Uri from getData is processed; if it is null, nothing is sent
                // and the gallery handler stays set.
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = intent.getData();
                    ClipData clip = intent.getClipData();
                    if (uri != null) {
                        compressAndSendoss(uri);
                    }

                } else {
                    // A cancelled pick drops the handler without telling the page.
                    photoAlumnHandler = null;
                }
                break;
            }
            case REQUEST_CAPTURE_MINIFILE: {
                if (resultCode == Activity.RESULT_OK) {
                    // The camera result intent is not read; the photo was already written to
                    // imageUri before the result arrived.
                    compressAndSendoss(imageUri);
                } else {
                    cameraHandler = null;
                }
                break;
            }

        }

    }

    private void compressAndSendoss(Uri uri) {
        try {
            // The copy goes into the app's own external files area under a name made from the
            // current milliseconds plus .jpg.
            File dirpath = mContext.getExternalFilesDir(Environment.DIRECTORY_ALARMS);
            String filename = System.currentTimeMillis() + ".jpg";
            File newminifile = new File(dirpath.getAbsolutePath() + "/" + filename);
            // Copies the picked content into a local file in 4096-byte chunks, since the source
            // may be a content Uri rather than a file path.
            try (InputStream input = mContext.getContentResolver().openInputStream(uri);
                 FileOutputStream output = new FileOutputStream(newminifile)) {
                byte buffer[] = new byte[4096];
                int hadreadnum = 0;
                while ((hadreadnum = input.read(buffer)) != -1) {
                    output.write(buffer, 0, hadreadnum);
                }
            }
            Log.e("srcifile", newminifile.length() + "");
            // Decodes the copy and passes the same path to mixCompress; the two logged sizes show
            // the file size before and after that step.
            Bitmap bitmap = BitmapFactory.decodeFile(newminifile.getAbsolutePath());
            BitMapUtils.mixCompress(bitmap, newminifile.getAbsolutePath());
            Log.e("minifile", newminifile.length() + "");
            saveAndSend(newminifile);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure in copying or compressing resolves the waiting handler with a fixed
            // failure text.
            sendError("图片处理失败");
        }
    }

    /**
     * Same copy-and-compress steps as compressAndSendoss, but the source is the imageUri field;
     * returns the compressed file, or null on any exception.
     */
    private File compress(Uri uri) {
        try {
            InputStream input = mContext.getContentResolver().openInputStream(imageUri);
            File dirpath = mContext.getExternalFilesDir(Environment.DIRECTORY_ALARMS);
            String filename = System.currentTimeMillis() + ".jpg";
            File newminifile = new File(dirpath.getAbsolutePath() + "/" + filename);
            FileOutputStream output = new FileOutputStream(newminifile);
            byte buffer[] = new byte[4096];
            int hadreadnum = 0;
            while ((hadreadnum = input.read(buffer)) != -1) {
                output.write(buffer, 0, hadreadnum);
            }
            output.close();
            input.close();
            Log.e("srcifile", newminifile.length() + "");
            Bitmap bitmap = BitmapFactory.decodeFile(newminifile.getAbsolutePath());
            BitMapUtils.mixCompress(bitmap, newminifile.getAbsolutePath());
            Log.e("minifile", newminifile.length() + "");
            return newminifile;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private void saveAndSend(final File file) {
        // A null, missing or empty file makes no upload and no reply, so the pending handler stays
        // set.
        if (file != null && file.exists() && file.length() != 0) {
            String userid = ShareDataUtil.getInstance(mContext).getString(Constant.USERID);
            // With no stored user id, the fixed value 72 is used in the upload file name.
            if (TextUtils.isEmpty(userid)) {
                userid = "72";
            }
            String teamid = ShareDataUtil.getInstance(mContext).getString(Constant.ROOTDIROFUSER);
            // The upload name comes from the stored team id and the user id; the team id key is
            // the same one used for the root directory table.
            CMApiManager.uploadImage(mContext, file.getAbsolutePath(), OSSFileNameUtil.picName(teamid, userid, ".jpg"), new HttpRequest.OnResponseLister<String>() {
                @Override
                public void onDownLoad(float progress, long total) {
                }

                @Override
                public void onResponse(String commomResponse) {
                    // The local copy is deleted as soon as any response arrives, before the
                    // response is checked.
                    file.delete();
                    Log.e("OSS-upload", commomResponse.toString());
                    // An empty response leaves both handlers set and sends nothing to the page.
                    if (!TextUtils.isEmpty(commomResponse)) {
                        // The camera handler is checked first, so if both are set, only the camera
                        // request gets this response.
                        if (cameraHandler != null) {
                            StorageBean storageBean = new StorageBean();
                            storageBean.setResult(true);
                            storageBean.setValue(commomResponse);
                            cameraHandler.setSuccess(true);
                            cameraHandler.setRes(storageBean);
                            webview.excuteJs(cameraHandler);
                            cameraHandler = null;
                        } else if (photoAlumnHandler != null) {
                            StorageBean storageBean = new StorageBean();
                            storageBean.setResult(true);
                            storageBean.setValue(commomResponse);
                            photoAlumnHandler.setSuccess(true);
                            photoAlumnHandler.setRes(storageBean);
                            webview.excuteJs(photoAlumnHandler);
                            photoAlumnHandler = null;
                        }
                    }
                }

                @Override
                public void onError(Object errorMsg) {
                    // Upload errors go through sendError, which picks the camera handler first and
                    // then clears both.
                    sendError(String.valueOf(errorMsg));
                }
            });
        }
    }

    //告知等待中的页面回调失败
    private void sendError(String res) {
        // Only one handler is answered; the camera one wins if both are set, yet both fields are
        // cleared either way.
        MessageHandler handler = cameraHandler != null ? cameraHandler : photoAlumnHandler;
        if (handler != null) {
            handler.setRes(res);
            handler.setSuccess(false);
            webview.excuteJs(handler);
        }
        cameraHandler = null;
        photoAlumnHandler = null;
    }


    private void openLink(MessageHandler hanler, String content) {
        try {
            JSONObject jSONObject = new JSONObject(content);
            String url = jSONObject.getString("url");
            // Everything after the first tolink in the url becomes the target; for example,
            // xtolinky opens y, and a url without tolink is opened as given.
            Uri tolink = Uri.parse(url.contains("tolink") ? url.substring(url.indexOf("tolink") + "tolink".length()) : url);
            Intent i = new Intent(Intent.ACTION_VIEW, tolink);
            startActivity(i);
            // The handler is sent back without setting success or a result.
            webview.excuteJs(hanler);
        } catch (Exception e) {
            e.printStackTrace();
            // A bad payload or no activity able to view the link replies with success set to
            // false.
            hanler.setSuccess(false);
            webview.excuteJs(hanler);
        }
    }


    private void getPrivateData(MessageHandler handler, String content) {
        try {
            JSONObject jSONObject = new JSONObject(content);
            // The value read under name is returned even if empty; a missing name throws and is
            // only logged, so the page gets no reply.
            String name = jSONObject.getString("name");
            String value = ShareDataUtil.getInstance(mContext).getString(name);
            StorageBean storageBean = new StorageBean();
            storageBean.setResult(true);
            storageBean.setValue(value);
            handler.setSuccess(true);
            handler.setRes(storageBean);
            webview.excuteJs(handler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void removePrivateData(MessageHandler handler, String content) {
        try {
            JSONObject jSONObject = new JSONObject(content);
            if (jSONObject.has("name")) {
                String name = jSONObject.getString("name");
                // Removal writes an empty string under the key rather than deleting it, so a later
                // read returns an empty value.
                ShareDataUtil.getInstance(mContext).saveString(name, "");
                StorageBean storageBean = new StorageBean();
                storageBean.setResult(true);
                handler.setSuccess(true);
                handler.setRes(storageBean);
                webview.excuteJs(handler);
            } else {
                // A payload without name is answered with a fixed error text and success false.
                handler.setRes("缺乏key");
                handler.setSuccess(false);
                webview.excuteJs(handler);
            }
        } catch (Exception e) {
            e.printStackTrace();
            handler.setRes("数据格式错误");
            handler.setSuccess(false);
            webview.excuteJs(handler);
        }
    }


    private void setPrivateData(MessageHandler handler, String content) {
        try {
            JSONObject jSONObject = new JSONObject(content);
            if (jSONObject.has("name") && jSONObject.has("value")) {
                String value = jSONObject.getString("value");
                // Double quotes in the value are stored as single quotes, and the changed value is
                // what gets echoed back.
                value = value.replaceAll("\"", "'");
                ShareDataUtil.getInstance(mContext).saveString(jSONObject.getString("name"), value);
                StorageBean storageBean = new StorageBean();
                storageBean.setResult(true);
                storageBean.setValue(value);
                handler.setSuccess(true);
                handler.setRes(storageBean);
                webview.excuteJs(handler);
            } else {
                handler.setRes("缺乏key或者value");
                handler.setSuccess(false);
                webview.excuteJs(handler);
            }
        } catch (Exception e) {
            e.printStackTrace();
            handler.setRes("数据格式错误");
            handler.setSuccess(false);
            webview.excuteJs(handler);
        }
    }


    @Override
    public void onBackPressed() {
        // Back first steps through the page's own history and leaves the activity only when none
        // remains.
        if (webview.canGoBack()) {
            webview.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
