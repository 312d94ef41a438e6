/*
 * Tells whether an activity class is the base activity of a running task: it resolves an explicit
 * intent for the class, then compares that component with each task's base activity.
 */
package com.talbetro.v2.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class ViewUtils {
	/**
	 * 判断当前页是否已经启动
	 */
	public static boolean isLaunchedActivity(Context context, Class<?> cls) {
		try {
			Intent intent = new Intent(context, cls);
			// 获取判定的activity
			ComponentName componentName = intent.resolveActivity(context.getPackageManager());
			if (componentName != null) {
				ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				// Only up to ten running tasks are checked, so an activity rooting an older task
				// reports false.
				List<ActivityManager.RunningTaskInfo> info = activityManager.getRunningTasks(10);
				for (ActivityManager.RunningTaskInfo runningTaskInfo : info) {
					if (runningTaskInfo.baseActivity.equals(componentName)) {
						return true;
					}
				}
			}
			return false;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

}
