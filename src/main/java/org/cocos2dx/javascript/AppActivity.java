/*
 * Connects a Cocos2d-x JavaScript game to a billing SDK for buying lives, and also sets up the
 * screen, reads the Wi-Fi IP address and handles exit on the back key. A purchase passes through
 * handler messages: payAction posts what 100 to mHandler, handleMessage shows Alertview, and that
 * dialog's confirm button posts what 110, which turns the type into a pay code and calls
 * doBilling. payCallback maps the billing result back into script calls run on the GL thread. The
 * static app and mHandler are only set in onCreate, so payAction and the callbacks need onCreate
 * to have run first.
 */
package org.cocos2dx.javascript;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import cn.cmgame.billing.api.GameInterface;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class AppActivity extends Cocos2dxActivity {
    /**
     * Set in onCreate so the static and anonymous code can reach runOnGLThread.
     */
    private static AppActivity app = null;
    /**
     * Static so payAction, which has no instance, can post to it; it stays null until onCreate
     * creates it.
     */
    static Handler mHandler;

	public static void payAction(int type){
		/**
		 * type决定购买的商品(1到5对应不同金额的生命包)，先弹出确认框
		 */
		Message m = Message.obtain();
		m.arg1 = type;
		m.what = 100;
		mHandler.sendMessage(m);
		Log.e("payAction", ">>>>>>>"+type);
	}
	
	/**
	 * Ignores type and returns 1 when the SDK reports music enabled, otherwise 0.
	 */
	public static int gameSound(int type){
		return GameInterface.isMusicEnabled() ? 1:0;
	}
	
	/**
	 * Turns a zero-based index into a one-based pay code of at least three digits: 0 gives "001",
	 * 8 gives "009" and 9 gives "010".
	 */
	private String getBillingIndex(int index) {
        String billingIndex = "";
        if (index < 9) {
            billingIndex = "00" + (index + 1);
        } else {
            billingIndex = "0" + (index + 1);
        }
        return billingIndex;
    }
	
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        app = this; //直接启动Activity中获得Activity对象

        // SDK初始化
        GameInterface.initializeApp(this);
        
		// Receives each doBilling result: resultCode 1 grants lives, 2 shows a failure toast, and
		// any other code is handled as a cancel.
		GameInterface.IPayCallback payCallback = new GameInterface.IPayCallback() {

			@Override
			public void onResult(int resultCode, String billingIndex, Object obj) {
				// 返回码
				String result = "";
				switch (resultCode) {
				//购买成功
				case 1:
					// billingIndex is the pay code string, for example "003", which parses to 3
					// and selects addLife(45); codes outside 1 to 5 grant nothing.
					switch (Integer.parseInt(billingIndex)){
					case 1:
						// evalString is posted with runOnGLThread because the script engine runs
						// on the GL thread.
						AppActivity.app.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								Cocos2dxJavascriptJavaBridge.evalString("menuViewLayer.addLife(1)");
							}
						});
						break;
					case 2:
						AppActivity.app.runOnGLThread(new Runnable() {

							@Override
							public void run() {
								Cocos2dxJavascriptJavaBridge.evalString("menuViewLayer.addLife(22)");
							}
						});
						break;
					case 3:
						AppActivity.app.runOnGLThread(new Runnable() {

							@Override
							public void run() {
								Cocos2dxJavascriptJavaBridge.evalString("menuViewLayer.addLife(45)");
							}
						});
						break;
					case 4:
						AppActivity.app.runOnGLThread(new Runnable() {

							@Override
							public void run() {
								Cocos2dxJavascriptJavaBridge.evalString("menuViewLayer.addLife(70)");
							}
						});
						break;
					case 5:
						AppActivity.app.runOnGLThread(new Runnable() {

							@Override
							public void run() {
								Cocos2dxJavascriptJavaBridge.evalString("menuViewLayer.addLife(100)");
							}
						});
						break;
					}
					
					
					break;
				//购买失败
				case 2:
					result = "购买道具失败！";
					Toast.makeText(AppActivity.this, result, Toast.LENGTH_SHORT).show();
					break;
				//取消购买
				default:
					result = "购买道具取消！";
					Toast.makeText(AppActivity.this, result, Toast.LENGTH_SHORT).show();
					if(billingIndex=="1"){						
						AppActivity.app.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								Cocos2dxJavascriptJavaBridge.evalString("m_helloworldLayer.progress.resume();");
							}
						});
					}		
					break;
				}

				
			}
        };
        
        // Created in onCreate on the thread running it; what 100 opens the confirm dialog, what
        // 110 starts billing, and other codes go to the default handler.
        mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 100:
					Alertview(msg.arg1);
					break;
				case 110:
					// arg1 holds the one-based type, so subtracting 1 before getBillingIndex gives
					// a matching code: type 3 becomes index 2, which becomes "003".
					final String payCode = getBillingIndex(msg.arg1-1);
					GameInterface.doBilling(AppActivity.this, false, true, payCode, null, payCallback);
					break;
				default:
					super.handleMessage(msg);
				}
			}
        };
	

        if(nativeIsLandScape()) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        if (nativeIsDebug()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Read once at startup; getLocalIpAddress returns this cached value afterwards.
        hostIPAdress = getHostIpAddress();
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // Requests RGB 565 color with no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        return glSurfaceView;
    }

    private static native boolean nativeIsLandScape();
    private static native boolean nativeIsDebug();

    /**
     * Returned by getLocalIpAddress until onCreate replaces it.
     */
    static String hostIPAdress = "0.0.0.0";
    
    public String getHostIpAddress() {              
  	 WifiManager wifiMgr = (WifiManager) this.getSystemService(WIFI_SERVICE);              
  	 
  	 WifiInfo wifiInfo = wifiMgr.getConnectionInfo();              
  	 
  	 // The IPv4 address comes as an int with the first octet in the low byte, so octets are read
  	 // from low to high: 0x0100A8C0 prints as 192.168.0.1.
  	 int ip = wifiInfo.getIpAddress();              
  	 return ((ip & 0xFF) + "." +              
  			((ip >>> 8) & 0xFF) + "." +              
  			((ip >>> 16) & 0xFF) + "." +              
  			((ip >>> 24) & 0xFF));          
  	} 
    
    
    
    // 返回onCreate中获取并缓存的IP地址
    public static String getLocalIpAddress() {              
    	return hostIPAdress;    	
    } 
	
    
	/**
	 * Shows the price for types 1 to 5; for any other type the title and message stay null.
	 * Confirm reposts the same type as what 110, so billing starts from handleMessage.
	 */
	public void Alertview(final int type){
		String title = null;
		String info = null;
		if (type == 1){
			title = "购买生命";
			info = "你确定要花0.1元购买1条命吗？";
		}
		else if (type == 2){
			title = "购买生命";
			info = "你确定要花2元购买22条命吗？";
		}
		else if (type == 3){
			title = "购买生命";
			info = "你确定要花4元购买45条命吗？";
		}
		else if (type == 4){
			title = "购买生命";
			info = "你确定要花6元购买70条命吗？";
		}
		else if (type == 5){
			title = "购买生命";
			info = "你确定要花8元购买100条命吗？";
		}
		new AlertDialog.Builder(this)
		.setTitle(title).setMessage(info).setPositiveButton("确定",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Message m = Message.obtain();
				m.arg1 = type;
				m.what = 110;
				mHandler.sendMessage(m);
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				// Only type 1 calls progress.resume() in the script on cancel, as payCallback also
				// does for a cancelled purchase.
				if (type==1){
					AppActivity.app.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							Cocos2dxJavascriptJavaBridge.evalString("m_helloworldLayer.progress.resume();");
						}
					});
				}
			}
		}).show();
	}
	private void exitGame() {
		// The SDK shows its own exit prompt; confirming finishes the activity and ends the process
		// with System.exit(0), and cancelling does nothing.
		GameInterface.exit(this,new GameInterface.GameExitCallback() {
			public void onConfirmExit() {
				// 重写游戏退出的方法--用户选择确定退出游戏时，游戏需要做的操作
				AppActivity.this.finish();
				System.exit(0);
				return;
			}

			public void onCancelExit() {
				// 用户选择取消退出游戏时，游戏需要做的操作
				return;
			}
		});
	}
	
	
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the first down event of the back key is consumed; repeats, key-up events and other
        // keys go to the default dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0) {
            // 重写游戏退出的方法
        	exitGame();
            return true;
        }else{
            return super.dispatchKeyEvent(event);
        }
    }
	
}
