/*
 * Main game activity: loads the native cocos2d library, sends device data and SDK results to
 * native code through static native methods, and forwards each lifecycle event to the SdkManager
 * singleton. Pressing Home calls sendMsg, which sets sendNotifications and calls
 * nativeSendNotification; sendNotification turns each future reminder into an alarm whose
 * PendingIntent is kept in intentArr. When the activity resumes or is destroyed, those alarms are
 * cancelled and shown notifications are cleared. The static sInstance, set in onCreate, is how
 * NotificationService and playVideo reach the running activity.
 */
package com.tencent.tmgp.zlcq.ll;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.cd.ll.game.sdk.SDKCallBackListener;
import com.cd.ll.game.sdk.SDKCallbackListenerNullException;
import com.bellalio.game.sdk.SDKStatusCode;
import com.bellalio.game.sdk.SdkManager;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

public class msanguo extends Cocos2dxActivity{
    
    static {
        // The static block runs when the class is first loaded, ahead of onCreate, so the library
        // is present before any native method below is called.
        System.loadLibrary("cocos2dcpp");
    }
    /**
     * Action of the broadcast the alarms fire; NotificationService reads the extras put on this
     * intent.
     */
    private final String MS_ACTION = "android.intent.action.START_MY_APP";
    /**
     * Set in onCreate; getInstance and playVideo read it, so both need onCreate to have run first.
     */
    private static msanguo sInstance;
    /**
     * Launcher intent returned by the overridden getIntent, which NotificationService uses so a
     * tapped notification reopens this activity.
     */
    private Intent intent = null;
    private static Intent sIntent;
    private NotificationManager mNotificationManager = null;
    /**
     * One shared broadcast intent; sendNotification overwrites its extras before each
     * PendingIntent is created from it.
     */
    private Intent msIntent = null;
    private AlarmManager mAlarmManager = null;
    private HomeWatcher mHomeWatcher = null;
    /**
     * True from a Home press until the next onResume, marking that alarms were scheduled and must
     * be withdrawn.
     */
    private boolean sendNotifications = false;
    /**
     * Every PendingIntent handed to the alarm manager, kept so onResume and onDestroy can cancel
     * them.
     */
    private ArrayList<PendingIntent> intentArr = null;
    
	private static native void nativeSetDeviceInfo(String platform, String phoneVersion);
	private static native void nativeSetDeviceId(String id);
	private static native void nativeSendNotification();
	private static native void nativeSetInfo(String token);
	private static native void nativePaySuccCallback();
	private static native void nativePayFailCallback();
	
	/**
	 * -1 until the login callback runs, then 1 on success, 0 on an error code, a failed listener
	 * or an unreadable response, and 999 for any other code.
	 */
	private int sdkLogin = -1;
	
    @Override 
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        sIntent = new Intent(this, GameVideoActivity.class); 
        intent = new Intent(this, msanguo.class);
        intent.setAction("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        msIntent = new Intent(MS_ACTION);
        intentArr =  new ArrayList<PendingIntent>();
        sInstance = this;
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        mAlarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // onHomePressed runs sendMsg, which stops watching until onResume starts it again, so each
        // trip away from the game triggers one scheduling pass.
        mHomeWatcher = new HomeWatcher(this);
        mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
            	System.out.println("onHomePressed");
                sendMsg();
            }
            @Override
            public void onHomeLongPressed() {
            	System.out.println("onHomeLongPressed");
            }
        });
        mHomeWatcher.startWatch();//监听home键
        // Device data reaches native code before the SDK is initialised.
        getDeviceIdOrMac();
        getDeviceInfo();
		initSdk();
    }
    
    private void getDeviceIdOrMac(){
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = tm.getDeviceId();
        // Falls back to the Wi-Fi MAC address when the telephony id is null or empty; if that is
        // empty too, native code gets an empty string, never null.
        if (deviceId==null || deviceId.length()==0){
        	WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
	    	WifiInfo info = wifi.getConnectionInfo();
	    	deviceId = info.getMacAddress();
	    	if (deviceId==null || deviceId.length()==0){
	    		deviceId = "";
	    	}
        }
        nativeSetDeviceId(deviceId);
    }
    
    private void getDeviceInfo() {
    	String platform;
    	String phoneVersion;
		try {
			platform = Build.MODEL;
			phoneVersion = Build.VERSION.RELEASE;
		} catch (Exception e) {
			System.out.println(e);
			platform = "";
			phoneVersion = "";
		}
		nativeSetDeviceInfo(platform, phoneVersion);
	}
    
	public void openUrl(String url){
		// Opens the URL in whichever app handles ACTION_VIEW for it; startActivity throws
		// ActivityNotFoundException if no app does.
		Uri uri = Uri.parse(url);  
        Intent it = new Intent(Intent.ACTION_VIEW, uri);  
        startActivity(it);  
	}
	
	private void sendMsg(){
		System.out.println("send msg and stop watch");
		// Set before the native call so that the onResume following the player's return knows
		// there are alarms to cancel.
		sendNotifications = true;
		nativeSendNotification();
		// Watching stops until onResume, so a second Home press while away does not schedule the
		// reminders again.
		mHomeWatcher.stopWatch();
	}
	
	public void sendNotification(int id, int utcTime, String title, String content){
		// utcTime is in seconds; multiplying by the long 1000L keeps the product from overflowing
		// an int, which would happen for any value above 2147483 (e.g. 3000 becomes 3000000 ms).
		long sendTime = utcTime*1000L;
		// Times already in the past are skipped silently, so no alarm fires straight away.
		if(sendTime >= System.currentTimeMillis()){
			msIntent.putExtra("content", content);
			msIntent.putExtra("id", id);
			// The id is the request code, so each id gets its own pending intent; one that already
			// exists for the id takes the new content.
			PendingIntent pi = PendingIntent.getBroadcast(this, id, msIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// Kept for later cancellation; repeating an id adds another entry to the list.
			intentArr.add(pi);
			// RTC_WAKEUP counts in wall-clock milliseconds and wakes the device to deliver the
			// broadcast.
			mAlarmManager.set(AlarmManager.RTC_WAKEUP, sendTime, pi);
		}
	}
	
	@Override
	protected void onResume() {
		System.out.println("this is onResume");
		super.onResume();
        SdkManager.defaultSDK().onResume(this);
        if(sendNotifications){
        	System.out.println("resume watch");
        	sendNotifications = false;
        	// Clears notifications shown while the player was away, resumes Home watching and
        	// cancels every stored alarm, so no reminder fires while the game is in the
        	// foreground.
        	mNotificationManager.cancelAll();
        	mHomeWatcher.startWatch();
        	while(intentArr.size() > 0){
        		System.out.println("remove intentArr at "+intentArr.size());
        		PendingIntent pi = intentArr.remove(0);
        		mAlarmManager.cancel(pi);
        	}
        }
	}
	
    @Override 
    protected void onPause(){
        super.onPause();
        SdkManager.defaultSDK().onPause(this);
    }
    
    @Override
	protected void onRestart() {
    	super.onRestart();
        SdkManager.defaultSDK().onRestart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
        SdkManager.defaultSDK().onStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        SdkManager.defaultSDK().onDestroy(this);
        System.out.println("this is onDestroy");
		mHomeWatcher.stopWatch();
		// Same cleanup as onResume but run regardless of sendNotifications, so no alarm is left
		// behind after the activity is gone.
		mNotificationManager.cancelAll();
		while(intentArr.size() > 0){
    		PendingIntent pi = intentArr.remove(0);
    		mAlarmManager.cancel(pi);
    	}
	}
    
    @Override
	protected void onNewIntent(Intent intent) {  
        super.onNewIntent(intent);  
        SdkManager.defaultSDK().onNewIntent(this,intent);
    }
    
    public static String playVideo(){
    	// Starts the video activity built in onCreate with request code 0; this class does not
    	// override onActivityResult, and the return value is the same fixed string every time.
    	sInstance.startActivityForResult(sIntent, 0);
    	return "playVideo";
    }
    
    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // msanguo should create stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return glSurfaceView;
    }
   
	public static msanguo getInstance(){
		return sInstance;
	}
	
	@Override
	public Intent getIntent(){
		return intent;
	}
	
	public NotificationManager getNotificationManager(){
		return mNotificationManager;
	}
	
    
	//sdk 初始化  
    private void initSdk() {  
        try {  
            // The callback only logs INIT_SUCC or INIT_FAIL, so nothing else waits on or reacts to
            // the result of initialisation.
            SdkManager.defaultSDK().initSDK(this, false, new SDKCallBackListener() {  
                @Override  
                public void callBack(int code, String msg) {  
                    switch (code) {  
                    case SDKStatusCode.INIT_SUCC:  
                        System.out.println("=INIT_SUCC="+msg);  
                        break;  
                    case SDKStatusCode.INIT_FAIL:  
                        System.out.println("=INIT_FAIL="+msg);  
                        break;  
                    }  
                }  
            });  
        } catch (SDKCallbackListenerNullException e) {  
            e.printStackTrace();  
        }  
    }
    
    /**
     * Lets callers poll the login result; see sdkLogin for the meaning of each value.
     */
    public int getSdkLoginStatus(){
    	return sdkLogin;
    }
    
    
    /**
     * Starts the SDK login; the callback records the outcome in sdkLogin and, on success, passes
     * the response's sid to native code as the token.
     */
    private void Login(){  
        
    	System.out.println("=========Login========");
        try {  
            //登陆接口  
            SdkManager.defaultSDK().login(this, new SDKCallBackListener() {  
                @Override  
                public void callBack(int code, String msg) {  
                	System.out.println(code);
                	System.out.println(msg);
                    //code为210表示成功 
                    if(code == SDKStatusCode.LOGIN_SUCCESS){  
                        try {  
                        	// Set before parsing, so a JSONException below replaces it with 0.
                        	sdkLogin = 1;
                        	JSONObject jsonObject = new JSONObject(msg);  
                        	// A success response that has no sid key throws JSONException, so the
                        	// login counts as failed even though the SDK reported success.
                        	String token = (String)jsonObject.get("sid");
                        	System.out.println("token = "+token);
                        	nativeSetInfo(token);
                        } catch (JSONException e) {  
                        	sdkLogin = 0;
                            e.printStackTrace();  
                        }  
                    }else if(code == SDKStatusCode.LOGIN_ERROR){  //登陆失败 
                    	sdkLogin = 0;
                    }else {  //其他情况按失败处理 
                    	sdkLogin = 999;
                    }
                	
                }  
                  
            });  
              
        } catch (SDKCallbackListenerNullException e) {  
        	// An SDK that rejects the listener is treated as a failed login.
        	sdkLogin = 0;
            e.printStackTrace();  
        }      
    }
    
    /**
     * Logs the order fields and passes them to SdkManager.pay. Success and failure reach native
     * code through separate callbacks, while a cancel only shows a Toast, so native code hears
     * nothing for a cancel or an unknown code.
     */
    private void pay(String svrId,String rId,String rName,String itemName,String ext,int money){
    	// The int amount is widened to float for the SDK.
    	float price = money;
    	System.out.println("price = "+price);
    	System.out.println("productName = "+itemName);
    	System.out.println("serverId = "+svrId);
    	System.out.println("roleId = "+rId);
    	System.out.println("roleName = "+rName);
    	System.out.println(ext);
    	try {  
            //支付接口  
            SdkManager.defaultSDK().pay(this,price,itemName,svrId,rId,rName,ext, new SDKCallBackListener(){  
                  
                @Override  
                public void callBack(int code, String msg) {  
                    switch (code) {  
                    case SDKStatusCode.PAY_SUCCESS://支付成功 
                    	nativePaySuccCallback();                    	
                        break;  
                    case SDKStatusCode.PAY_ERROR://支付失败 
                        nativePayFailCallback(); 
                        break;  
                    case SDKStatusCode.PAY_CANCEL://支付取消  
                        Toast.makeText(msanguo.this, "支付已取消", Toast.LENGTH_LONG).show();  
                        break;  
                    default:  //未知错误
                        break;
                    }  
                }
            });    
        } catch (SDKCallbackListenerNullException e) {  
                e.printStackTrace();  
        } 
    }
    
}
