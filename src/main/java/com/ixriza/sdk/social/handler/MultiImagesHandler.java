/*
 * Serves two page actions: picking several images and uploading images. Picking first asks for
 * photo permission, then opens the system picker through responseHandler and turns each returned
 * Uri into a readable file path for the page. Uploading parses an UploadWrapper, shrinks every
 * file to bytes, sends them one after another with Observable.concat, and answers once every
 * upload has replied or at the first failure. Any action other than chooseMultiImages is treated
 * as an upload.
 */
package com.ixriza.sdk.social.handler;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.ixriza.sdk.component.http.IxriZaHttp;
import com.ixriza.sdk.component.permission.OnPermissionResultListener;
import com.ixriza.sdk.component.util.BitmapUtil;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.IxriZaPermission;
import com.ixriza.sdk.core.http.model.SdkHttpResult;
import com.ixriza.sdk.core.http.observer.SdkHttpResultObserver;
import com.ixriza.sdk.core.util.GsonUtil;
import com.ixriza.sdk.social.util.ContentUriUtil;
import com.ixriza.sdk.social.web.JsResponseHandler;
import com.ixriza.sdk.social.web.model.JsRequestDataWrapper;
import com.ixriza.sdk.social.web.model.UploadWrapper;
import com.ixriza.sdk.social.web.upload.WebUploadFileUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;

/**
 * chooseMultiImages：从相册选多张图片，答复 {result, list:[{path, contentPath}]}；
 * uploadMultiImages：依次上传 paths 中的图片，答复 {result, list:[每张的服务端 data]}
 */
public class MultiImagesHandler {
    /**
     * Request code under which responseHandler routes the picker result back to onChosen.
     */
    private static final int REQUEST_CODE_CHOOSE_MULTI = 8889;
    private final JsResponseHandler responseHandler;

    public MultiImagesHandler(JsResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
    }

    public void doRequest(String action, JsRequestDataWrapper wrapper) {
        if ("chooseMultiImages".equals(action)) {
            chooseImages(wrapper);
        } else {
            uploadImages(wrapper);
        }
    }

    private void chooseImages(final JsRequestDataWrapper wrapper) {
        IxriZaPermission.requestPhotoPermission(IxriZaCore.getApplicationContext(), new OnPermissionResultListener() {
            @Override
            public void onGranted() {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                // Pickers that support multiple selection return the images in ClipData; others
                // return a single one in getData.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                // The result comes back through this lambda registered with responseHandler, not
                // through an activity override.
                responseHandler.startActivityForResult(intent, REQUEST_CODE_CHOOSE_MULTI, (resultCode, data) -> onChosen(wrapper, resultCode, data));
            }

            @Override
            public void onDenied(List<String> deniedPermissions) {
                // A denial answers the page at once, and the picker is never opened.
                responseHandler.responseResult(wrapper, false, "permission denied");
            }
        });
    }

    private void onChosen(JsRequestDataWrapper wrapper, int resultCode, Intent data) {
        List<Uri> uris = new ArrayList<>();
        // A cancelled or empty result leaves the list empty and ends in the "no image chosen"
        // failure below.
        if (resultCode == Activity.RESULT_OK && data != null) {
            ClipData clipData = data.getClipData();
            // ClipData is read first; a single pick may arrive only through getData, so that is
            // the fallback.
            if (clipData != null) {
                for (int index = 0; index < clipData.getItemCount(); index++) {
                    uris.add(clipData.getItemAt(index).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Uri uri : uris) {
            // From Android Q, scoped storage limits direct file paths, so the content is copied
            // into the cache; older versions resolve the real path.
            String path = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? ContentUriUtil.copyToCache(IxriZaCore.getApplicationContext(), uri)
                    : BitmapUtil.getPath(IxriZaCore.getApplicationContext(), uri);
            // A Uri that gives no path is skipped, so the list can be shorter than the selection.
            if (!TextUtils.isEmpty(path)) {
                Map<String, Object> image = new HashMap<>();
                image.put("path", path);
                image.put("contentPath", "social-web-image://" + path);
                list.add(image);
            }
        }
        if (list.isEmpty()) {
            responseHandler.responseResult(wrapper, false, "no image chosen");
            return;
        }
        Map<String, Object> rspData = new HashMap<>();
        rspData.put("result", true);
        rspData.put("list", list);
        responseHandler.response(wrapper, rspData);
    }

    private void uploadImages(final JsRequestDataWrapper wrapper) {
        final UploadWrapper upload = GsonUtil.fromJsonStr(wrapper.getParams(), UploadWrapper.class);
        // A missing url or an empty path list is rejected before any image is read.
        if (upload == null || TextUtils.isEmpty(upload.getUrl()) || upload.getPaths() == null || upload.getPaths().isEmpty()) {
            responseHandler.responseResult(wrapper, false, "upload image params error");
            return;
        }
        // Width and height count only as a pair: if either is 0, both limits fall back to 1280, so
        // 800x0 gives 1280x1280 while 800x600 is kept.
        int maxWidth = upload.getWidth() == 0 || upload.getHeight() == 0 ? 1280 : upload.getWidth();
        int maxHeight = upload.getWidth() == 0 || upload.getHeight() == 0 ? 1280 : upload.getHeight();
        List<Observable<SdkHttpResult>> uploads = new ArrayList<>();
        for (String path : upload.getPaths()) {
            // Every file is compressed before any upload starts; if one fails, the page is
            // answered and nothing is sent.
            byte[] bytes = BitmapUtil.getBytes(path, maxWidth, maxHeight, 307200);
            if (bytes == null) {
                responseHandler.responseResult(wrapper, false, "bitmap optimize failed");
                return;
            }
            uploads.add(WebUploadFileUtil.uploadFile(upload.getUrl(), upload.getParams(), bytes));
        }
        final List<Object> list = new ArrayList<>();
        // concat subscribes to each upload only after the one before it completes, so replies
        // arrive in path order and the list matches paths index by index.
        IxriZaHttp.execute(Observable.concat(uploads), new SdkHttpResultObserver() {
            // Set on the first error, so that a late success cannot answer after a failure already
            // has.
            private boolean failed;

            @Override
            protected void onSuccess(String data) {
                // Each server data string is parsed into a map before it is kept.
                list.add(GsonUtil.parseToMap(data));
                // Answers only when the number of replies equals the number of uploads; with three
                // paths, the third success sends the list.
                if (!failed && list.size() == uploads.size()) {
                    Map<String, Object> rspData = new HashMap<>();
                    rspData.put("result", true);
                    rspData.put("list", list);
                    responseHandler.response(wrapper, rspData);
                }
            }

            @Override
            protected void onFailed(Throwable e) {
                // Only the first failure is reported; concat also stops at its first error, so the
                // uploads after it are not sent.
                if (failed) {
                    return;
                }
                failed = true;
                responseHandler.responseResult(wrapper, false, "upload image failed");
            }
        });
    }
}
