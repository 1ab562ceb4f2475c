/*
 * Uploads a recorded file to the voice service and reports the returned fileid through
 * UploadFileHandler. The request is signed over the game app id and a millisecond timestamp. The
 * handler sees onStart before the request is sent, then onFinish, then success or failure.
 */
package com.ixriza.sdk.voice.msgvoice;

import com.ixriza.sdk.component.daemon.IxriZaDaemonUtil;
import com.ixriza.sdk.component.http.IxriZaHttp;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.http.SdkHttpUrlManager;
import com.ixriza.sdk.core.http.observer.SdkHttpResultObserver;

import org.json.JSONObject;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * 上传录音文件到语音服务，成功时得到远程语音 id（服务端返回的 fileid）
 */
public class MsgVoiceAudioUploadUtil {

    public interface UploadFileHandler {
        void onUploadSuccess(String remoteId);

        void onUploadFailed(Throwable t);

        void onStart();

        void onFinish();
    }

    public static void upload(File file, final UploadFileHandler handler) {
        String gameId = IxriZaCore.getGameAppId();
        String timestamp = String.valueOf(System.currentTimeMillis());
        // The signed string must match the appid and timestamp sent with the request, so both come
        // from the same variables.
        String sign = IxriZaDaemonUtil.signWithAppKey("appid=" + gameId + "&timestamp=" + timestamp);
        handler.onStart();
        // The file is sent as the body with type audio/amr, the format MsgVoiceAudioHelper
        // records.
        IxriZaHttp.execute(IxriZaHttp
                .getApiService(SdkHttpUrlManager.getBaseUrl(SdkHttpUrlManager.VOICE), MsgVoiceApiService.class)
                .upload(gameId, timestamp, sign, RequestBody.create(file, MediaType.get("audio/amr"))),
                new SdkHttpResultObserver() {
                    @Override
                    protected void onSuccess(String data) throws Exception {
                        String remoteId = new JSONObject(data).getString("fileid");
                        handler.onFinish();
                        handler.onUploadSuccess(remoteId);
                    }

                    @Override
                    protected void onFailed(Throwable e) {
                        handler.onFinish();
                        handler.onUploadFailed(e);
                    }
                });
    }
}
