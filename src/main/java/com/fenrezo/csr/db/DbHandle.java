/*
 * Creates the local database named Constants.DB_NAME at version 1 and makes sure the four entity
 * tables exist, including the EquipLocationInfo table that TargetFragment.setLocation queries. A
 * failure while creating tables is only printed, so init returns normally even then.
 */
package com.fenrezo.csr.db;

import android.content.Context;

import com.fenrezo.csr.constant.Constants;
import com.fenrezo.csr.entity.EquipLocationInfo;
import com.fenrezo.csr.entity.NoTroubleArea;
import com.fenrezo.csr.entity.NoTroubleTime;
import com.fenrezo.csr.entity.OneArea;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;

public class DbHandle {

	public Context context;
	public DbHandle(Context context) {
		this.context = context;
	}
	public void init(){
		DbUtils.DaoConfig config = new DbUtils.DaoConfig(context);
		config.setDbName(Constants.DB_NAME);
		config.setDbVersion(1);
		DbUtils db = DbUtils.create(config);
		// Each call is a no-op for a table that already exists, so init can safely run more than
		// once.
		try {
			//创建设备信息表
			db.createTableIfNotExist(EquipLocationInfo.class);
			db.createTableIfNotExist(OneArea.class);
			db.createTableIfNotExist(NoTroubleArea.class);
			db.createTableIfNotExist(NoTroubleTime.class);
		} catch (DbException e) {
			System.out.println("创建设备表失败");
			e.printStackTrace();
		}
	}
}
