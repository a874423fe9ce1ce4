/*
 * Supplies a Service whose onBind returns null, so clients get no binder and subclasses run as
 * started services.
 */
package com.quavenia.im_demo.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 服务类基类，用于长时间运行的服务类
 *
 * 其他必须在服务类中进行的操作可以放到此类中
 */
public class BaseService extends Service{

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
