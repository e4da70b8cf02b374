/*
 * Handles GCM callbacks for the app. On registration it saves the registration id locally and
 * queues a POST of that id with the package name, version name and a status read from the version
 * name. On an incoming message it returns at once if push is turned off in settings. Otherwise it
 * finds whether this app's process is in the foreground and stores the payload in shared
 * preferences. It then either opens TopActivity directly with an alert-dialog flag or posts a
 * status-bar notification that opens it when tapped.
 */
package com.quanovo.staffsnap;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.net.RequestPoolManager;
import com.quanovo.libv2.push.PushMessageManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.staffsnap.model.PushMessageModel;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.arnx.jsonic.JSON;

public class GCMIntentService extends GCMBaseIntentService {

    private static final String TAG = "GCMIntentService";

    private static final String PUSH_PREF_NAME = "push_pref";
    private static final String PREF_MAX_NUMBER = "max_number";
    private static final int NOTIFY_ID = 1;


    /**
     * デフォルトコンストラクタ
     * register()に渡す$senderIDが必須のため
     * プロジェクト番号
     */
    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    public void onRegistered(Context context, String registrationId) {
        String app_name = null;
        String app_version = null;
        String app_status = null;
        
		try {
			PackageManager packageManager  = getPackageManager();
			// If the package lookup fails, name, version and status all stay null; they are still
			// logged and put into the POST parameters.
			PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			app_name    = getPackageName();
			app_version = packageInfo.versionName;

			// バージョン名の"-"以降をステータスとみなす、なければproduction
			String[] s = app_version.split("-");
			if(s != null && s.length >= 2 && !"".equals(s[1])) {
				app_status = s[1];
			} else {
				app_status = "production";
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        
		Log.d(TAG, "registration id: "+registrationId);
		Log.d(TAG, "app_name: "+app_name);
		Log.d(TAG, "app_version: "+app_version);
		Log.d(TAG, "app_status: "+app_status);
		
		// レジストレーションIDが取得できれば、サーバへレジストレーションIDを送信
        if (registrationId != null && registrationId.length() > 0) {
        	
        	// ローカルにレジストレーションIDを記録
			AppSettingManager setting = new AppSettingManager(this);
			// The id is saved under "registrationId" before the network request is queued.
			setting.setString("registrationId", registrationId);
			
			// APIにPOST
			JsonCacheManager client = JsonCacheManagerBuilder.build(this);
			RequestPoolManager rpm = RequestPoolManager.getInstance(getApplicationContext(), client);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("pushtoken", registrationId);

			params.put("app_name", app_name);
			params.put("app_version", app_version);
			params.put("app_status", app_status);

			Log.d(TAG, "url:" + AppConfig.getURLUpdatePushTokenForPOST());
			// The POST is handed to RequestPoolManager, not sent here; the server-registered flag
			// below is set right after queuing, whatever the response turns out to be.
			rpm.addRequest(AppConfig.getURLUpdatePushTokenForPOST(), "POST" , params);

			// 登録完了状態にマーク
			if(!GCMRegistrar.isRegisteredOnServer(this)) {
				GCMRegistrar.setRegisteredOnServer(context, true);
			}
		}
    }
    
    @Override
    protected void onUnregistered(Context context, String registrationId) {
    	Log.d(TAG, "GCM Unregistered");
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.d(TAG, "err:" + errorId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {

    	Log.d(TAG,"onMessage");

        Log.e(TAG, "\u2605 PUSH 受信", null);
    	
    	// アラートを出すかどうか
    	AppSettingManager setting = new AppSettingManager(context);
    	// Push disabled in settings: nothing is stored and nothing is shown.
    	if(!setting.getBoolean("is_enable_push_message")) {
    		Log.d(TAG, "exit onMessage() why KEY_IS_ENABLE_PUSH_MESSAGE is false.");
    		return;
    	}

	    // アプリ稼動状態の認識
        ArrayList<String> appList = new ArrayList<String>();
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        
        // Stays 0 if no running process has this package's name, and 0 never equals
        // IMPORTANCE_FOREGROUND, so that case posts a notification.
        int startupStatus = 0;

        PackageManager packageManager = getPackageManager();
        ApplicationInfo applicationInfo;
        
        String packname = this.getPackageName();
        
        if(list != null) {
            for(ActivityManager.RunningAppProcessInfo runningAppProcessInfo : list) {
            	try {
            
            		// Matches the process named exactly as the package; break ends the scan, so
            		// appList holds only the processes listed before it.
            		if(packname.equals(runningAppProcessInfo.processName)) {
            			// このアプリ自体の稼動状態を取得する
                        startupStatus = runningAppProcessInfo.importance;
                        break;
            		}

            		// 他に稼動中のアプリ名を収集
            		applicationInfo = packageManager.getApplicationInfo(runningAppProcessInfo.processName, 0);
                    appList.add((String) packageManager.getApplicationLabel(applicationInfo));
            	} catch (PackageManager.NameNotFoundException e) {
            		e.printStackTrace();
            	}
            }
        }
		// ペイロードからPush情報を読み込み
		PushMessageModel push = PushMessageModel.from(intent);
		Log.d(TAG, "PushMessageModel: "+push);
		
		// push情報をSharedPreferencesに記録
		new PushMessageManager(GCMIntentService.this);
		// The payload is always written under key "0" with max_number 0, so each push overwrites
		// the previous one and only the latest is kept.
		SharedPreferences pref = context.getSharedPreferences(PUSH_PREF_NAME, Context.MODE_PRIVATE);
		synchronized (pref) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(String.valueOf(0), JSON.encode(push));
			editor.putInt(PREF_MAX_NUMBER, 0);
			editor.commit();
		}
		
        // Foreground: TopActivity is started at once with the dialog flag true. In any other state
        // a notification carries the same extras with the dialog flag false.
        if(startupStatus == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
    		// フォアグラウンドならダイアログ表示付きでTOP画面を直接起動
    		Intent notificationIntent = new Intent(context, TopActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationIntent.putExtra("extras_is_kicked_from_push",true);
            notificationIntent.putExtra("extras_push_alert_dialog_open",true);
            notificationIntent.putExtra("extras_push_id", push.getPushid());
            startActivity(notificationIntent);
    	} else {
    		generateNotification(context, push, startupStatus);
    	}
    }

    private static void generateNotification(Context context, PushMessageModel push , int startupStatus) {
        int icon = R.drawable.ic_launcher;
        long when = System.currentTimeMillis();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(icon, push.getAlert(), when);
        String title = context.getString(R.string.notification_title);
        
		Intent notificationIntent = new Intent(context, TopActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra("extras_is_kicked_from_push",true);
        notificationIntent.putExtra("extras_push_alert_dialog_open",false);
        notificationIntent.putExtra("extras_push_id", push.getPushid());

    	boolean isAllowVibrate = new AppSettingManager(context).getBoolean("is_enable_push_vibrate");

        // FLAG_CANCEL_CURRENT with the fixed request code NOTIFY_ID cancels the earlier pending
        // intent, so a tap always delivers the newest push id.
        PendingIntent intent = PendingIntent.getActivity(context, NOTIFY_ID, notificationIntent,PendingIntent.FLAG_CANCEL_CURRENT);
        
        notification.setLatestEventInfo(context, title, push.getAlert(), intent);
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
		if(isAllowVibrate) {
			notification.vibrate = AppConfig.PUSH_NOTIFY_VIBRATE_PATTERN;
		}
        
        // The fixed notification id 0 makes each new push replace the one already shown.
        nm.notify(0,notification);
    }
    
}
