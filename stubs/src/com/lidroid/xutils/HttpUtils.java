// Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: real HTTP through
// HttpURLConnection on a pool of 3 worker threads (xUtils' default), the callback posted to the main thread.
// url.openConnection() honours the JVM proxy settings (-Dhttp.proxyHost/-Dhttp.proxyPort).
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpUtils {

	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, r -> {
		Thread t = new Thread(r, "xutils-http");
		t.setDaemon(true);
		return t;
	});

	public void send(HttpMethod method, String url, RequestCallBack<String> callBack) {
		send(method, url, null, callBack);
	}

	public void send(HttpMethod method, String url, RequestParams params, RequestCallBack<String> callBack) {
		String form = params == null ? null : params.encode();
		String target = method == HttpMethod.GET && form != null && !form.isEmpty()
				? url + (url.contains("?") ? "&" : "?") + form : url;
		Handler main = new Handler(Looper.getMainLooper());
		EXECUTOR.execute(() -> {
			try {
				String body = request(method, target, method == HttpMethod.POST ? form : null);
				main.post(() -> callBack.onSuccess(new ResponseInfo<>(body)));
			} catch (HttpException e) {
				main.post(() -> callBack.onFailure(e, e.getMessage()));
			}
		});
	}

	private static String request(HttpMethod method, String url, String form) throws HttpException {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method.name());
			if (form != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				try (OutputStream out = conn.getOutputStream()) {
					out.write(form.getBytes(StandardCharsets.UTF_8));
				}
			}
			int code = conn.getResponseCode();
			if (code / 100 != 2)
				throw new HttpException("HTTP " + code, null);
			try (InputStream in = conn.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new HttpException(String.valueOf(e), e);
		}
	}
}
