package com.ixriza.sdk.social.util;

import android.content.Context;

import com.ixriza.sdk.component.http.IxriZaHttp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 下载网页中的图片到 dir/name.jpg，在 io 线程执行，结果为文件路径
 */
public class ImageDownloadUtil {

    public static Observable<String> download(Context context, final String url, final String dir, final String name) {
        return Observable.fromCallable(() -> {
            try (Response response = IxriZaHttp.getHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    throw new IOException("download failed: " + response.code());
                }
                File folder = new File(dir);
                folder.mkdirs();
                File file = new File(folder, name + ".jpg");
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(response.body().bytes());
                }
                return file.getAbsolutePath();
            }
        }).subscribeOn(Schedulers.io());
    }
}
