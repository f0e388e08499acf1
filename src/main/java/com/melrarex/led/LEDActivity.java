/*
 * Full-screen torch with two modes, a steady light and SOS blinking, which share one CloudLed and
 * are kept mutually exclusive through mLedOnOff and mSosOnOff. Camera open, release and
 * gesture-triggered lighting go through camHandler messages, so they run later on the main thread.
 * onResume schedules the open, and onPause releases the camera through turnoffLight. SOS blinking
 * toggles the flash from a self-reposting runnable every mSosTime milliseconds. A ringing or
 * active call, or a camera.open broadcast, shuts the light and finishes the activity.
 */
package com.melrarex.led;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

/** Main activity for the LED application. */
public class LEDActivity extends Activity {
    private final static String WAKELOCK_TAG = "LEDActivity";
    private final static String HALL_STATE_CHANGE = "xolo.action.HALL_STATE_CHANGE";
    private final static String HALL_DOWN_ACTION = "xolo.key.HALL_DOWN";
    private final static String HALL_UP_ACTION = "xolo.key.HALL_UP";
    private final static String RELEASE_CAMERA = "com.melrarex.led.releaseCamera";
    private final static String LED_PREFERENCES = "com.melrarex.led.preferences";
    private final static String PREFERENCES_EXTRA_LIGHT = "isLight";

	// LedPhoneStateListener class intercept the states of incoming calls to get close the light.
	class LedPhoneStateListener extends PhoneStateListener {
		public LedPhoneStateListener() {
			super();
		}
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			// Ringing and off-hook both end the screen; idle falls to default and leaves the light
			// alone. finish leads through onPause, which queues the camera release.
			case TelephonyManager.CALL_STATE_RINGING:
			case TelephonyManager.CALL_STATE_OFFHOOK:
				Log.d("LEDActivity", "====calling=====" + state);
			    // Force finish the led activity if there is an incoming call.
				finish();
				break;
			default:
				break;
			}
		}
	}

	// BroadcastReceiver class intercept the camera-open States of incoming action to get close the light.
	private BroadcastReceiver mCameraOpenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Registered in onCreate with a filter for this one action and unregistered in
			// onDestroy. turnoffLight queues the release before the activity finishes.
			if(intent.getAction().equals(CAMERA_OPEN)) {
            	Log.d("LEDActivity", "devuser ====calling=====");
                turnoffLight();
				finish();
            }

		}
	};
	// Message_what of Handler object
	private final int CAM_OPEN = 0x00;
	private final int CAM_RELEASE = 0x01;
	private final int CAM_LIGHT = 0x02;
	/**
	 * Posted by onResume only as a pending marker that onPause looks for; handleMessage has no
	 * case for it.
	 */
	private final int CAM_DONOT_CLOSE = 0x03;
	private CloudLed m_led;
	private static final String CAMERA_OPEN = "camera.open";

    private boolean mLedOnOff = false;
    private boolean mSosOnOff = false;
    /**
     * Half-period of the SOS blink in milliseconds: each tick flips the flash, so one on-off cycle
     * takes 1200 ms.
     */
    private int mSosTime = 600;
    private ImageView mLedbg;
    private ImageButton mLedbutton;
    private ImageButton mSosbutton;
    private TelephonyManager mTelephonyManager;
    private LedPhoneStateListener mPhoneStateListener;
    private Handler handler = null;
    /** Frees each click-sound player once it has played. */
    private final MediaPlayer.OnCompletionListener releaseOnCompletion = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.release();
        }
    };
    private Runnable runnable = null;
    private WakeLock mWakeLock = null;
    /**
     * True after a launch or a re-delivered intent carrying command "open".
     */
    private boolean isGestureIn = false;
    private SharedPreferences sharedPreferences = null;
    private boolean isHallDown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this screen is shown, separate from the partial wake lock
        // taken in openCamera.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.main);
        m_led = new CloudLed();
        mLedbg = findViewById(R.id.led_bg);
        mLedbutton = findViewById(R.id.led_button);
        mLedbutton.setSoundEffectsEnabled(false);
        mLedbutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		        int ringerMode = audioManager.getRingerMode();
		        // The click sound plays only in normal ringer mode and when the system touch-sound
		        // setting is 1. The button's own sound effect is disabled above, so only this
		        // sound plays.
		        if (ringerMode != AudioManager.RINGER_MODE_SILENT && ringerMode != AudioManager.RINGER_MODE_VIBRATE) {
		            try {
		                // getInt without a default throws when the setting is absent; the catch
		                // only logs, and the toggle below still runs.
		                if (Settings.System.getInt(getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED) == 1) {
		                    MediaPlayer mediaPlayer = MediaPlayer.create(LEDActivity.this, R.raw.keypress_spacebar);
		                    mediaPlayer.setOnCompletionListener(releaseOnCompletion);
		                    mediaPlayer.start();
		                }
		            } catch (SettingNotFoundException e) {
		                e.printStackTrace();
		            }
		        }
				onClickLedOnOffButton();
			}
		});
        mSosbutton = findViewById(R.id.sos_button);
        mSosbutton.setSoundEffectsEnabled(false);
        mSosbutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		        int ringerMode = audioManager.getRingerMode();
		        if (ringerMode != AudioManager.RINGER_MODE_SILENT && ringerMode != AudioManager.RINGER_MODE_VIBRATE) {
		            try {
		                if (Settings.System.getInt(getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED) == 1) {
		                    MediaPlayer mediaPlayer = MediaPlayer.create(LEDActivity.this, R.raw.keypress_spacebar);
		                    mediaPlayer.setOnCompletionListener(releaseOnCompletion);
		                    mediaPlayer.start();
		                }
		            } catch (SettingNotFoundException e) {
		                e.printStackTrace();
		            }
		        }
				onClickLedSosButton();
			}
		});
        handler = new Handler();
        // Flips the flash and reposts itself, so blinking continues until
        // removeCallbacks(runnable) is called by the SOS button, the LED button or turnoffLight.
        runnable = new Runnable(){
            public void run() {
                SosHandle();
                handler.postDelayed(this,mSosTime);
            }
        };
        Log.d("LEDActivity", "devuser ====onCreate 555=====");
		// Acquired in openCamera and released in turnoffLight, so the CPU stays running while the
		// camera is held.
		mWakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG);
		 Log.d("LEDActivity", "devuser ====onCreate 666=====");
		registerReceiver(mCameraOpenReceiver, new IntentFilter(CAMERA_OPEN));
		IntentFilter hallFilter = new IntentFilter(RELEASE_CAMERA);
		hallFilter.addAction(HALL_DOWN_ACTION);
		hallFilter.addAction(HALL_UP_ACTION);
		hallFilter.addAction(HALL_STATE_CHANGE);
		registerReceiver(hallReceiver, hallFilter);
		mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		mPhoneStateListener = new LedPhoneStateListener();
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // The command extra is read only when the launch intent has data. "open" posts CAM_LIGHT
        // 200 ms later, which opens the camera and switches the light on.
        if(getIntent().getData() != null) {
        	String command = getIntent().getStringExtra("command");
        	if("open".equals(command)) {
        		camHandler.sendEmptyMessageDelayed(CAM_LIGHT, 200);
        		isGestureIn = true;
        	} else {
        		isGestureIn = false;
        	}
        }
    }
    protected void onNewIntent(Intent intent) {
        Log.i("LEDActivity", "onNewIntent()");
    	String command = intent.getStringExtra("command");
    	// Unlike onCreate, a re-delivered intent is checked for the command even when it has no
    	// data.
    	if("open".equals(command)) {
    		Log.i("LEDActivity", "onNewIntent() command : " + command);
        	camHandler.sendEmptyMessageDelayed(CAM_LIGHT, 200);
        	isGestureIn = true;
        } else {
        	isGestureIn = false;
        }
    }
	@Override
	protected void onStart() {
        Log.d("LEDActivity", "devuser ====onStart 7777=====");
		super.onStart();
	}
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("LEDActivity","devuser onResume ");
        // If either mode is still flagged, only the CAM_DONOT_CLOSE marker is posted for 500 ms.
        // Otherwise the camera open is deferred by 1000 ms and the screen is shown in its off
        // state.
        if (mLedOnOff || mSosOnOff) {
            camHandler.sendEmptyMessageDelayed(CAM_DONOT_CLOSE,500);
        } else {
            camHandler.sendEmptyMessageDelayed(CAM_OPEN, 1000);
            mLedbutton.setImageResource(R.drawable.button_off);
            mLedbg.setImageResource(R.drawable.bg_off);
        }
    }
    @Override
    public void onBackPressed() {
    	Log.e("LEDActivity", "devuser ====onBackPressed()=====");
    	finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("LEDActivity", "devuser ====onPause====="+ isHallDown);
        if ((mLedOnOff || mSosOnOff) &&  !isHallDown) {
        	if(!camHandler.hasMessages(CAM_DONOT_CLOSE)) {
        		turnoffLight();
        	}
        }
        // Queues CAM_RELEASE, which also drops a CAM_OPEN still waiting from onResume.
        turnoffLight();
    }

    /**
     * The handle is fetched lazily and shared with getShared, and commit writes synchronously.
     */
    private void saveShared(int light) {
    	if(sharedPreferences == null) {
    		sharedPreferences = getSharedPreferences(LED_PREFERENCES, MODE_PRIVATE);
    	}
    	 SharedPreferences.Editor editor = sharedPreferences.edit();
         editor.putInt(PREFERENCES_EXTRA_LIGHT, light);
         editor.commit();
    }
    
    private int getShared() {
    	if(sharedPreferences == null) {
    		sharedPreferences = getSharedPreferences(LED_PREFERENCES, MODE_PRIVATE);
    	}
        // Returns 0 when nothing has been saved yet.
        return sharedPreferences.getInt(PREFERENCES_EXTRA_LIGHT, 0);
    }
    
	@Override
	protected void onStop() {
		super.onStop();
		 Log.e("LEDActivity", "devuser ====onStop=====");
	}
	@Override
	protected void onDestroy() {
		Log.e("LEDActivity", "devuser ====onDestroy=====");
		super.onDestroy();
		unregisterReceiver(mCameraOpenReceiver);
		unregisterReceiver(hallReceiver);
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        // Releases directly instead of through camHandler; CameraRelease does nothing if the
        // camera is already freed.
        m_led.CameraRelease();
	}
	
 	private void onClickLedOnOffButton() {
 		// Turning on opens the camera if needed and cancels any SOS blinking. A camera that
 		// can't be opened shows the busy toast and finishes, as in openCamera. Turning off leaves
 		// the camera open.
 		if (!mLedOnOff) {
 			Log.d("LEDActivity", "m_led.isOpen() : " + m_led.isOpen());
 			if (!openCameraOrFinish()){
 				return;
 			}
 			m_led.turnOn();
			mLedOnOff = true;
			mLedbutton.setImageResource(R.drawable.button_on);
			mLedbg.setImageResource(R.drawable.bg_on);
			if (mSosOnOff) {
			    mSosOnOff = false;
			    mSosbutton.setImageResource(R.drawable.sos_off);
			    handler.removeCallbacks(runnable);
			}
		} else {
			m_led.turnOff();
			mLedOnOff = false;
			mLedbutton.setImageResource(R.drawable.button_off);
			mLedbg.setImageResource(R.drawable.bg_off);
		}
    }

    private void onClickLedSosButton() {
    	// SosHandle runs before the camera-open check. With no open camera, that first toggle does
    	// nothing and the flash first lights on the tick 600 ms later. If the steady light was on,
    	// the first toggle turns the flash off instead.
    	if (!mSosOnOff) {
    	    SosHandle();
    		mSosOnOff = true;
    		mSosbutton.setImageResource(R.drawable.sos_on);
    		mLedbg.setImageResource(R.drawable.bg_on);
    		if (mLedOnOff) {
    		    mLedOnOff = false;
    		    mLedbutton.setImageResource(R.drawable.button_off);
    		}
    		Log.d("LEDActivity", "m_led.isOpen() : " + m_led.isOpen());
    		if (!openCameraOrFinish()){
    			return;
    		}
    		handler.postDelayed(runnable,mSosTime);
    	} else {
    		handler.removeCallbacks(runnable);
    		mSosOnOff = false;
    		mSosbutton.setImageResource(R.drawable.sos_off);
    		mLedbg.setImageResource(R.drawable.bg_off);
    		// Stopping SOS turns the flash off only if the last tick left it on; the camera stays
    		// open.
    		if (m_led.getIsOn()) {
    			m_led.turnOff();
    		}
    	}
    }

    private void SosHandle() {
        // Decides from CloudLed's own m_isOn rather than the activity flags. A failed turnOn
        // therefore leaves it false, and the next tick tries to turn on again.
        if (!m_led.getIsOn()) {
            m_led.turnOn();
        } else {
            m_led.turnOff();
        }
    }

    private void turnoffLight() {
        // The release is posted to camHandler and runs after the current callback, while the
        // button images and flags are reset at once.
        camHandler.sendEmptyMessage(CAM_RELEASE);
		mLedbutton.setImageResource(R.drawable.button_off);
        mLedbg.setImageResource(R.drawable.bg_off);
        mLedOnOff = false;
        if(mWakeLock.isHeld())
			mWakeLock.release();
        if (mSosOnOff) {
        	handler.removeCallbacks(runnable);
        	mSosOnOff = false;
            mSosbutton.setImageResource(R.drawable.sos_off);
            mLedbg.setImageResource(R.drawable.bg_off);
        }
    }
	
	private final BroadcastReceiver hallReceiver = new BroadcastReceiver() {
    	@Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // RELEASE_CAMERA shuts the light. Hall down and hall state change set isHallDown, and
            // hall up clears it; onPause reads this flag.
            if (RELEASE_CAMERA.equals(action)) {
                turnoffLight();
            } else if (HALL_DOWN_ACTION.equals(action)) {
            	isHallDown = true;
            }else if (HALL_UP_ACTION.equals(action)) {
            	isHallDown = false;
            }else if (HALL_STATE_CHANGE.equals(action)) {
            	isHallDown = true;
            }
            Log.d("LEDActivity", "action : " + action + "  ,  ==> " + isHallDown);
        }
    };
    
    private void openCamera(){
    	// A held wake lock also blocks the open, so a second call is skipped entirely. A
    	// RuntimeException from Camera.open, as when another app holds the camera, shows the busy
    	// toast and finishes the activity.
    	if (!mWakeLock.isHeld()) {
			mWakeLock.acquire();
			openCameraOrFinish();
		}
    }

    /** Opens the camera if needed; false after the busy toast and finish when it can't be opened. */
    private boolean openCameraOrFinish(){
    	try {
    		if (!m_led.isOpen()){
    			m_led.CameraOpen();
    		}
    	} catch (RuntimeException e) {
    		Toast.makeText(LEDActivity.this, R.string.device_busy, Toast.LENGTH_SHORT).show();
    		finish();
    		return false;
    	}
    	return true;
    }
    
    /**
     * Created during field initialization, so it binds to the looper of the thread constructing
     * the activity, the main thread.
     */
    private Handler camHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		switch(msg.what) {
    		case CAM_OPEN:
    			openCamera();
    			break;
    		case CAM_RELEASE:
    			// Dropping a pending CAM_OPEN keeps a delayed open from onResume from reclaiming
    			// the camera right after this release.
    			if(hasMessages(CAM_OPEN)) {
    				removeMessages(CAM_OPEN);
    			}
    			
    			m_led.CameraRelease();
    			break;
    		case CAM_LIGHT:
    			// The camera is opened first so the toggle finds it ready. Because
    			// onClickLedOnOffButton toggles, a CAM_LIGHT arriving while the light is already
    			// on turns it off.
    			openCamera();
    			onClickLedOnOffButton();
    			break;
    		default:
    			break;
    		}
    	}
    };
}
