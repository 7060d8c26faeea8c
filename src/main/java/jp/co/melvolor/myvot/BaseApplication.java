/*
 * Sets up app-wide services when the process starts: it mutes all Logger output, initializes the
 * ThreeTen time library, opens the private "myvot.sp" preferences and seeds a stored UUID and zero
 * points once. Static helpers then expose the instance, the preferences, the version name, string
 * resources and two lazily built handlers. The constructor sets the instance, but sp is set only
 * in onCreate, so the preference helpers need onCreate to have run first.
 */
package jp.co.melvolor.myvot;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.jakewharton.threetenabp.AndroidThreeTen;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;

import java.util.UUID;

import jp.co.melvolor.myvot.common.CryptUtil;

public class BaseApplication extends Application {
    public final static String TAG = "BaseApplication";

    private static BaseApplication instance;
    private static SharedPreferences sp;

    private static Handler mainHandler;
    private static Handler backgroundHandler;

    /**
     * getInstance works from construction onward, before onCreate.
     */
    public BaseApplication(){
        instance = this;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //Logger設定
        //ログを残さない
        Logger.addLogAdapter(new AndroidLogAdapter() {
            @Override
            public boolean isLoggable(int priority, String tag) {
                return false;
            }
        });
        AndroidThreeTen.init(this);
        //SharedPreferences
        sp = getSharedPreferences("myvot.sp", MODE_PRIVATE);
        generateUUID();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }


    public static BaseApplication getInstance(){
        return instance;
    }

    public static SharedPreferences getAppPreferences() {
        return sp;
    }

    public static SharedPreferences.Editor getAppEditor() {
        return sp.edit();
    }

    /**
     * Drops member, credential and point keys but keeps KEY_API_KEY, KEY_AUTH_TOKEN and
     * KEY_FINISH_TUTORIAL; commit writes synchronously on the calling thread.
     */
    public static void clearAuthData() {
        SharedPreferences.Editor edit = sp.edit();
        edit.remove("KEY_MEMBER_ID");
        edit.remove("KEY_EMAIL");
        edit.remove("KEY_PASSWORD");
        edit.remove("KEY_MEMBER_STATUS");
        edit.remove("KEY_MEMBER_RANK");
        edit.remove("KEY_POINT");
        edit.remove("KEY_EXPIRED_POINT");
        edit.remove("KEY_EXPIRED_DATE");
        edit.remove("KEY_FINISH_PREPARE");
        edit.commit();
    }

    /**
     * Removes everything clearAuthData does, plus the API key, auth token and tutorial flag.
     */
    public static void clearAllData() {
        SharedPreferences.Editor edit = sp.edit();
        edit.remove("KEY_API_KEY");
        edit.remove("KEY_AUTH_TOKEN");
        edit.remove("KEY_MEMBER_ID");
        edit.remove("KEY_EMAIL");
        edit.remove("KEY_PASSWORD");
        edit.remove("KEY_MEMBER_STATUS");
        edit.remove("KEY_MEMBER_RANK");
        edit.remove("KEY_POINT");
        edit.remove("KEY_EXPIRED_POINT");
        edit.remove("KEY_EXPIRED_DATE");
        edit.remove("KEY_FINISH_PREPARE");
        edit.remove("KEY_FINISH_TUTORIAL");
        edit.commit();
    }

    public static String getVersionName() {
        Context appContext = getInstance().getApplicationContext();
        PackageManager pm = appContext.getPackageManager();
        String versionName = "";
        try {
            PackageInfo packageInfo = pm.getPackageInfo(appContext.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static Handler getMainHandler(){
        // Built on first call without synchronization.
        if(mainHandler == null){
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public static Handler getBackgroundHandler(){
        if(backgroundHandler == null) {
            HandlerThread handlerThread = new HandlerThread("background");
            // The thread must be started before getLooper, or no looper exists yet; every post
            // then runs one at a time on this single thread.
            handlerThread.start();
            backgroundHandler = new Handler(handlerThread.getLooper());
        }
        return backgroundHandler;
    }

    public static String getResourceString(int resID){
        return getInstance().getString(resID);
    }


    private void generateUUID() {
        // Runs only while KEY_UUID is empty, so points are reset to "0" on first launch and not on
        // later starts.
        if(TextUtils.isEmpty(CryptUtil.get("KEY_UUID"))) {
            CryptUtil.save("KEY_UUID", UUID.randomUUID().toString());
            //pointをInitialize
            CryptUtil.save("KEY_POINT", "0");
        }
    }
}
