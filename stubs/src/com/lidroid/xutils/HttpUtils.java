// Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: the request runs on a pool of 3 worker
// threads (xUtils' default) through the app's own HttpClientUtil (HttpURLConnection, which honours the JVM proxy
// settings -Dhttp.proxyHost/-Dhttp.proxyPort), and the callback is posted to the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.fenrezo.csr.base.abst.ApiNotAvailableException;
import com.fenrezo.csr.util.HttpClientUtil;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpUtils {

	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, r -> {
		Thread t = new Thread(r, "xutils-http");
		t.setDaemon(true);
		return t;
	});

	public void send(HttpMethod method, String url, RequestCallBack<String> callBack) {
		send(method, url, new RequestParams(), callBack);
	}

	public void send(HttpMethod method, String url, RequestParams params, RequestCallBack<String> callBack) {
		Map<String, String> form = params.getBodyParams();
		Handler main = new Handler(Looper.getMainLooper());
		EXECUTOR.execute(() -> {
			try {
				String body = method == HttpMethod.POST ? HttpClientUtil.makePost(url, form)
						: HttpClientUtil.makeGet(url, form);
				main.post(() -> callBack.onSuccess(new ResponseInfo<>(body)));
			} catch (ApiNotAvailableException e) {
				HttpException error = new HttpException(e.getMessage(), e);
				main.post(() -> callBack.onFailure(error, error.getMessage()));
			}
		});
	}
}
