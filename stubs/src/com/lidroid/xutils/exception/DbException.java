// Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: a failed database operation.
package com.lidroid.xutils.exception;

public class DbException extends Exception {

	public DbException(Throwable throwable) {
		super(throwable);
	}
}
