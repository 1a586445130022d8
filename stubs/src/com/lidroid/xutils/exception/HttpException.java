// Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: a failed request (I/O error or a non-2xx answer).
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	public HttpException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
