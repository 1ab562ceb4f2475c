/*
 * Keeps the downloaded bytes of web resources for one version in memory, keyed by full URL, and
 * builds a fresh WebResourceResponse from them on every request.
 */
package com.ixriza.sdk.component.preload;

import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import com.ixriza.sdk.component.http.IxriZaHttp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 一个版本的网页资源缓存：首次请求时下载，之后由内存答复；下载失败的资源交还给 WebView 自己加载
 */
public class SonicSession {
    /**
     * Compared by isVersion, which SonicEngine uses to decide whether to replace the session.
     */
    private final String version;
    private final Map<String, Resource> resources = new ConcurrentHashMap<>();

    private static final class Resource {
        final String mimeType;
        final String encoding;
        final byte[] bytes;

        Resource(String mimeType, String encoding, byte[] bytes) {
            this.mimeType = mimeType;
            this.encoding = encoding;
            this.bytes = bytes;
        }
    }

    SonicSession(String version) {
        this.version = version;
    }

    boolean isVersion(String version) {
        return TextUtils.equals(this.version, version);
    }

    /**
     * @return 资源的答复；不是 http(s) 或下载失败时为 null
     */
    public WebResourceResponse requestResource(String url) throws IOException {
        // Also rejects null; any URL beginning with "http", https included, is handled.
        if (url == null || !url.startsWith("http")) {
            return null;
        }
        Resource resource = resources.get(url);
        if (resource == null) {
            // Uses the shared SDK client and blocks the calling thread; an IOException from the
            // network reaches the caller.
            try (Response response = IxriZaHttp.getHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    // Failed responses are not cached, so the next request for that URL tries
                    // again.
                    return null;
                }
                MediaType type = body.contentType();
                // Without a content type the resource is served as text/html in UTF-8; "text/css;
                // charset=ISO-8859-1" gives text/css and ISO-8859-1.
                resource = new Resource(type == null ? "text/html" : type.type() + "/" + type.subtype(),
                        type == null || type.charset() == null ? "UTF-8" : type.charset().name(), body.bytes());
                resources.put(url, resource);
            }
        }
        // A new stream on each call lets many responses read the same cached bytes.
        return new WebResourceResponse(resource.mimeType, resource.encoding, new ByteArrayInputStream(resource.bytes));
    }
}
