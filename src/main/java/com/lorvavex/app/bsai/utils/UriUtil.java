/*
 * Produces image Uris for capture and turns content Uris into local files. createImageUri inserts
 * an empty MediaStore row, external when storage is mounted, else internal. getOutputMediaFileUri
 * points at Pictures/temp.jpg under the external storage root. On API 24 and above it wraps that
 * file as a FileProvider content Uri, and below that as a file Uri. uriToFileApiQ copies content
 * into the external cache dir and returns a file Uri, or null.
 */
package com.lorvavex.app.bsai.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileUtils;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class UriUtil {
    /*  在媒体库中新建一条图片记录并返回其Uri，
     * 有储存卡时使用外部存储，否则使用内部存储*/
    public static Uri createImageUri(Context mContext) {
        String status = Environment.getExternalStorageState();

        // 有储存卡时
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            // The new row has no values yet; its Uri is what the caller gets.
            return mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        } else {
            return mContext.getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, new ContentValues());
        }
    }

    /*  返回 Pictures/temp.jpg 的Uri
     * Build.VERSION.SDK_INT >= 24 时，通过FileProvider生成content Uri，
     * 否则直接使用file Uri*/
    public static Uri getOutputMediaFileUri(Context context) {
        File mediaFile = null;
        try {
            File mediaStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
            // Create the storage directory if it does not exist
            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) {
                    // A storage root that cannot be created yields null instead of a Uri.
                    return null;
                }
            }
            // Only the path is built here; the file is not created, and every call reuses the same
            // name.
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "Pictures/temp" + ".jpg");
            mediaFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority is the package name plus ".fileProvider", which must match a provider
            // declared for the app, or getUriForFile throws.
            return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileProvider", mediaFile);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return uriToFileApiQ(context,
                    FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileProvider", mediaFile));
        }
        return Uri.fromFile(mediaFile);
    }

    /*  Uri转本地文件Uri
     * content Uri 会复制到外部缓存目录，文件名前加随机数*/
    public static Uri uriToFileApiQ(Context context, Uri uri) {
        File file = null;
        // A file Uri needs no copy; its path is used as is.
        if (uri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
            file = new File(uri.getPath());
        } else if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            //把文件复制到沙盒目录
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(uri, null, null, null, null);

            if (cursor.moveToFirst()) {

                String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));

                // Math.random() is in [0, 1), so the prefix is rounded from [1000, 2000). For
                // example, 0.4567 gives 1457, and "photo.jpg" becomes "1457photo.jpg".
                File cache = new File(context.getExternalCacheDir().getAbsolutePath(), Math.round((Math.random() + 1) * 1000) + lastPathSegment(displayName));
                try (InputStream is = contentResolver.openInputStream(uri);
                     FileOutputStream fos = new FileOutputStream(cache)) {
                    // android.os.FileUtils.copy exists from API 29; try-with-resources closes both
                    // streams even when the copy fails.
                    FileUtils.copy(is, fos);
                    file = cache;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
        }
        // If the scheme is neither file nor content, or the query finds no row, or the copy fails,
        // file stays null and null is returned, as getOutputMediaFileUri does when it fails.
        return file == null ? null : Uri.fromFile(file);
    }

    /**
     * Keeps only the last path segment so the copy lands directly in the cache dir: "a/b/c.jpg"
     * gives "c.jpg", and null passes through.
     */
    private static String lastPathSegment(String name) {
        return name == null ? null : new File(name).getName();
    }
}
