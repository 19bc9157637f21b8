/*
 * Tracks wired-headset and Bluetooth audio state in static fields that a broadcast receiver
 * updates, and routes audio to a wired headset, Bluetooth SCO or the speakerphone. Initialize
 * registers the receiver, which stores the activity, before it seeds state from AudioManager.
 * isBluetoothConnected and setMode do nothing until that activity is set. State-changing
 * broadcasts run the callback passed to Initialize. setMode works under one lock and starts or
 * stops SCO with minimum gaps between attempts, using the speaker until SCO is on.
 */
package com.elvovel.joinnet.fregment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.SystemClock;
import android.util.Log;

import com.elvovel.joinnet.JNUI.JNLog;

public class JNHeadset {
	public static boolean m_bHeadset = false, m_bBluetooth = false, m_bMicrophone = false;				// 헤드셋 or BT 연결 상태

	public enum Dest {UNKNOWN, WIRED_HEADSET, BLUETOOTH, SPEAKER_PHONE};
	public static Dest m_dest = Dest.UNKNOWN;					// 현재 출력이 나오고 있는 곳
	
	/**
	 * m_lScoTime holds the elapsedRealtime of setMode's last SCO start or stop, or of a connecting
	 * broadcast seen while a stop is pending. m_bRestartSco is true when setMode's next SCO
	 * attempt is a start and false when it is a stop.
	 */
	static long m_lScoTime;
	static boolean m_bRestartSco = true;
	static Object m_csLock = new Object();
	
	static Activity m_activity;
	public static void Initialize(Activity activity, Runnable onStateChange) {
		if (activity == null)
			return;
		try {
			m_Runnable = onStateChange;
			RegisterEventHandler(activity);
			
			AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
			if (am != null)
				m_bHeadset = am.isWiredHeadsetOn();
			m_bBluetooth = isBluetoothConnected();
		} catch (Exception e) {
			JNLog.ReportException(e, "JNHeadset::Initialize()");
		}
	}
	
	static Runnable m_Runnable;
	static BroadcastReceiver m_Receiver;
	/**
	 * The receiver object is created only once and then reused. Each call registers it with the
	 * given activity and keeps that activity for UnregisterEventHandler.
	 */
	public static void RegisterEventHandler(Activity activity) {
		if (activity == null)
			return;
		if (m_Receiver == null) {
			m_Receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					try {
						String action = intent.getAction();
						Runnable onStateChange = null;
						if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) ||
							BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
							// ACL events from devices that IsAudioDevice rejects return early,
							// without running the callback.
							BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
							if (!IsAudioDevice(device))
								return;
						    if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
						    	m_bBluetooth = true;
						    	onStateChange = m_Runnable;
						    } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
						    	m_bBluetooth = false;
						    	onStateChange = m_Runnable;
						    }
						} else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action) ||
								   AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED.equals(action)) {
						    // A SCO disconnect or connect runs the callback. A connecting state
						    // only restamps m_lScoTime while a stop is pending, so the 5-second
						    // wait before stopping counts from the connect attempt. A missing
						    // extra (-1) matches nothing.
						    int scoAudioState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
						    if (scoAudioState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
						        onStateChange = m_Runnable;
						    } else if (scoAudioState == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
						    	if (!m_bRestartSco)
						    		m_lScoTime = SystemClock.elapsedRealtime();
						    } else if (scoAudioState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
						        onStateChange = m_Runnable;
						    }
						}
						
						else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
							// Without a state extra nothing changes. State 1 means headset plugged,
							// with the microphone extra telling whether it has one; 2 is taken as a
							// headset without one, and any other value means unplugged.
							if (!intent.hasExtra("state"))
								return;
							int iHeadset = intent.getIntExtra("state", -1);
							switch (iHeadset) {
								case 1: m_bHeadset = true; m_bMicrophone = (intent.getIntExtra("microphone", 0) == 1); break;
								case 2: m_bHeadset = true; m_bMicrophone = false; break;
								default: m_bHeadset = false; m_bMicrophone = false; break;
							}
							onStateChange = m_Runnable;
						}
						
						// Runs after the flags change, so the callback reads the new state;
						// broadcasts that change nothing leave it null.
						if (onStateChange != null)
							onStateChange.run();
					} catch (Exception e) {
						JNLog.ReportException(e, "JNHeadset::Initialize()::Receiver");
					}
				}
			};
		}
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		activity.registerReceiver(m_Receiver, filter);
		m_activity = activity;
	}
	
	public static void UnregisterEventHandler() {
		if ((m_activity != null) && (m_Receiver != null)) {
			m_activity.unregisterReceiver(m_Receiver);
			m_activity = null;
			m_Receiver = null;
		}
	}
    
	static BluetoothAdapter m_btAdapter;
	
	/**
	 * Accepts only audio/video devices whose class is hands-free, wearable headset, headphones,
	 * hi-fi, loudspeaker, portable audio or microphone. A null device or class gives false.
	 */
	static boolean IsAudioDevice(BluetoothDevice device) {
		boolean bAudioDevice = false;
		if (device != null) {
			BluetoothClass Class = device.getBluetoothClass();
			if ((Class != null) && (Class.getMajorDeviceClass() == BluetoothClass.Device.Major.AUDIO_VIDEO)) {
				int iClass = Class.getDeviceClass();
				JNLog.DEBUG_ARG_LOG(0, "The class of the Bluetooth device is "+iClass);
				if ((iClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) || (iClass== BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET)) {
					bAudioDevice = true;
				} else  if ((iClass == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES) ||
							(iClass == BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO) ||
							(iClass == BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER) ||
							(iClass == BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO)) {
					bAudioDevice = true;
				} else if (iClass == BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE) {
					bAudioDevice = true;
				}
			}
		}
		return bAudioDevice; 
	}
	
	/**
	 * True only when the headset profile is connected and AudioManager reports SCO usable off
	 * call. The adapter is looked up once and cached, and the result is false before an activity
	 * is registered.
	 */
	static boolean isBluetoothConnected() {
		boolean bConnected = false;
		if (m_activity != null) {
			if (m_btAdapter == null) {
				m_btAdapter = BluetoothAdapter.getDefaultAdapter();
			}
			if (m_btAdapter != null) {
				int a2dp = m_btAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
				if (a2dp == BluetoothProfile.STATE_CONNECTED) {
					AudioManager am = (AudioManager) m_activity.getSystemService(Context.AUDIO_SERVICE);
					if (am != null) {
						bConnected = am.isBluetoothScoAvailableOffCall();		// 전화를 끊은 상태에서도 bluetooth headset 사용 가능 여부를 취득
					}
				}
			}
		}
		return bConnected;
	}
	
	/**
	 * Returns false without changing anything when no activity is registered or the requested
	 * wired or Bluetooth device isn't connected. Otherwise it returns true once the route is in
	 * effect. Any destination other than WIRED_HEADSET or BLUETOOTH, UNKNOWN included, is routed
	 * to the speakerphone.
	 */
	public static boolean setMode(Dest dest) {
		AudioManager am;
		boolean bRet = false;
		if ((m_activity == null) || ((dest == Dest.WIRED_HEADSET) && (!m_bHeadset)) ||
									((dest == Dest.BLUETOOTH) && (!m_bBluetooth)))
			return bRet;
		
		am = (AudioManager) m_activity.getSystemService(Context.AUDIO_SERVICE);
		if (am == null)
			return bRet;
    	synchronized(m_csLock) {
    		if (dest == Dest.WIRED_HEADSET) {
    			if (dest == m_dest)
    				;
    			else {
   					am.stopBluetoothSco();
    				m_bRestartSco = true;			// for start sco (prevent continuous start/stop)
    				am.setSpeakerphoneOn(false);
    				am.setMode(AudioManager.MODE_NORMAL);
    				m_dest = dest;
    			}
    			bRet = true;
    		} else {
				if (dest == Dest.BLUETOOTH) {
					if (am.isBluetoothScoOn()) {
		    			if (dest == m_dest)
		    				;
		    			else {
		    				m_bRestartSco = false;		// for stop sco
		    				am.setSpeakerphoneOn(false);
		    				am.setMode(AudioManager.MODE_IN_COMMUNICATION);
		    				m_dest = dest;
		    			}
						bRet = true;
					} else {
						// With SCO off, calls alternate between starting it (at least 200 ms after
						// the last stop) and stopping it (at least 5 s after the last start), so a
						// start that never connects gets retried. For example, after a start at
						// t=0, a call at 3 s does nothing, a call at 6 s stops SCO, and a call at
						// 6.3 s starts it again.
						if (m_bRestartSco) {
							if (SystemClock.elapsedRealtime() - m_lScoTime < 200)
								;
							else {
								Log.d("JoinNet", "Start Sco");
								am.startBluetoothSco();
								m_lScoTime = SystemClock.elapsedRealtime();
								m_bRestartSco = (m_bRestartSco) ? false : true;
							}
						} else {
							if (SystemClock.elapsedRealtime() - m_lScoTime < 5000)
								;
							else {
								Log.d("JoinNet", "Stop Sco");
								am.stopBluetoothSco();
								m_lScoTime = SystemClock.elapsedRealtime();
								m_bRestartSco = (m_bRestartSco) ? false : true;
							}
						}
						// Until SCO is on, audio goes to the speakerphone and false is returned,
						// so a later call can finish the switch.
						bRet = false;
						dest = Dest.SPEAKER_PHONE;
					}
				} else {
					bRet = true;
				}
				
	    		if (dest != m_dest) {
    				am.setSpeakerphoneOn(true);
	    			am.setMode(AudioManager.MODE_NORMAL);
		    		m_dest = Dest.SPEAKER_PHONE;
	    		}
    		}
    	}
    	
    	return bRet;
	}
}
