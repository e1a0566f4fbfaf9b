/*
 * Application object that starts the map SDK, the crash handler, the local stores and the
 * WebService app version before any screen appears. It then restores a saved login from the
 * BicycleXA.Config preferences into userEntity. setUserEntity and clearToken write those same
 * preferences, so they must not run before onCreate has assigned them. Activities register through
 * addActivity and removeActivity so that exitApp, killApp and the finish helpers can close them. A
 * lifecycle callback separately records each resumed activity in ActivityHolder, and a handler
 * given to setHandler receives toast requests as message 305.
 */
package com.torraren.bicyclexa;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.baidu.mapapi.CoordType;
import com.baidu.mapapi.SDKInitializer;
import com.torraren.bicyclexa.model.UserInfo;
import com.torraren.bicyclexa.service.WebService;
import com.torraren.bicyclexa.storage.BikePreferences;
import com.torraren.bicyclexa.storage.MessageDatabase;
import com.torraren.bicyclexa.storage.SearchHistory;

import app.update.ActivityHolder;
import app.update.AppLogger;
import app.update.CrashHandler;
import app.update.StringUtil;
import app.update.UpdateManager;
import app.update.VersionUtil;

import java.util.LinkedList;
import java.util.List;

public class UmApplication extends Application {

	private int userId;
	private String token;
	private String mobile;
    private boolean firstRun;
	private UserInfo userEntity = null;
	private SharedPreferences preferences = null;
	/**
	 * Holds the activities passed to addActivity. killApp sets exiting, and while it is set
	 * removeActivity leaves this list unchanged.
	 */
	private List<Activity> activities = new LinkedList<Activity>();
	private UpdateManager updateManager = null;
	private Handler handler = null;
    private boolean exiting = false;
    
    /**
     * Only onActivityResumed does any work: it hands the activity now in the foreground to
     * ActivityHolder.
     */
    private void registerActivityCallbacks() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                ActivityHolder.getInstance().setActivity(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

	public void addActivity(Activity activity) {
        activities.add(activity);
    }

    /**
     * The update manager is created once with the first context passed. Later calls return that instance
     * and ignore their context, and the no-argument getter returns null until then.
     */
    public UpdateManager getUpdateManager(Context context) {
        if (updateManager == null) {
        	this.updateManager = new UpdateManager(context);
        }
        return updateManager;
    }

    /**
     * While killApp is finishing activities, removals are ignored, so the list does not change
     * during its loop.
     */
    public void removeActivity(Activity activity) {
        if (this.exiting) {
            return;
        }
        activities.remove(activity);
    }

    /**
     * The process exit is in finally, so it runs even when finishing an activity throws.
     */
    public void exitApp() {
        try {
            for (Activity activity : activities) {
                if (activity != null) activity.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            System.exit(0);
        }
    }

    public void killApp() {
        this.exiting = true;
        for (Activity activity : activities) {
            if (activity != null) {
                activity.finish();
            }
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Matches the fully qualified class name, ignoring case, and finishes only the first match.
     * Breaking right after the remove ends the loop before the iterator can see the changed list.
     */
    public void finishActivity(String className) {
        try {
            for (Activity activity : activities) {
                if (activity != null) {
                    if (activity.getClass().getName().equalsIgnoreCase(className)) {
                        activity.finish();
                        activities.remove(activity);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishes every activity whose class name differs from keptClassName but leaves each one in
     * the list.
     */
    public void finishOtherActivities(String keptClassName) {
        try {
            for (Activity activity : activities) {
                if (activity != null) {
                    if (!activity.getClass().getName().equalsIgnoreCase(keptClassName)) {
                        activity.finish();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	public boolean isDebugMode() {
    	return false;
    }
	
	public UpdateManager getUpdateManager() {
		return this.updateManager;
	}
	
	public UserInfo getUserEntity() {
		return this.userEntity;
	}
	
	/**
	 * The text goes to the registered handler as message 305 in msg.obj; when no handler is set,
	 * the request is dropped.
	 */
	public void sendToastMessage(String message) {
		if(this.handler != null) {
			Message msg = this.handler.obtainMessage(305);
			msg.obj = message;
			msg.sendToTarget();
		}
	}
	
	public void setHandler(Handler h) {
		this.handler = h;
	}
	
	/**
	 * Only the stored token is blanked and userEntity in memory keeps its token. On the next
	 * start, onCreate sees an empty token and does not restore the login.
	 */
	public void clearToken() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("Token", "");
		editor.commit();
	}
	
	/**
	 * A null user is ignored. With saveValue, the id, token and mobile are stored and FirstRun is
	 * cleared, which lets the next start restore this login.
	 */
	public void setUserEntity(final UserInfo user, boolean saveValue) {
		if(user == null)
			return;
		AppLogger.debug("setUserEntity mUserEntity from " + this.userEntity + " to " + user);
		this.userEntity = user;
		if(!saveValue)
			return;

		SharedPreferences.Editor editor = preferences.edit();
	    editor.putInt("UserID", user.userId);
	    editor.putString("Token", user.token);
	    editor.putString("Mobile", user.mobile);
	    editor.putBoolean("FirstRun", false);
		editor.commit();
	}
    
	@Override
	public void onCreate() {
		super.onCreate();
		AppLogger.debug("UmApplication onCreate");
		SDKInitializer.setAgreePrivacy(this.getApplicationContext(), true);
		//在使用 SDK 各组件之前初始化 context 信息，传入 ApplicationContext
		SDKInitializer.initialize(this.getApplicationContext());
		//用此方法设置使用的坐标类型
		SDKInitializer.setCoordType(CoordType.BD09LL);
		
		new CrashHandler(this, false);// 设置程序崩溃收集
		
		SearchHistory.init(getApplicationContext());
		BikePreferences.init(this); 
		MessageDatabase.getInstance();
		MessageDatabase.init(this);
		
		this.registerActivityCallbacks();

		WebService.getInstance().setAppVersion(VersionUtil.getVersionName(this.getApplicationContext()));
		this.preferences = this.getSharedPreferences("BicycleXA.Config", Context.MODE_PRIVATE);
        // -1 marks a missing user id. A login is rebuilt only when FirstRun is false and the id,
        // token and mobile are all present; otherwise userEntity stays null until setUserEntity is
        // called.
        this.userId = this.preferences.getInt("UserID", -1);
        this.token = this.preferences.getString("Token", "");
        this.mobile = this.preferences.getString("Mobile", "");
        this.firstRun = this.preferences.getBoolean("FirstRun", true);
        if(!this.firstRun)
	    	if(this.userId != -1 && !StringUtil.isEmpty(this.token) && !StringUtil.isEmpty(this.mobile)) {
	    		this.userEntity = new UserInfo();
	    		this.userEntity.userId = this.userId;
	    		this.userEntity.token = this.token;
	    		this.userEntity.mobile = this.mobile;
	    	}
	}

}
