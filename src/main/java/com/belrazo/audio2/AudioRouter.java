/*
 * Switches call or playback audio between the loudspeaker, the earpiece, a wired headset and a
 * Bluetooth headset. Wired-headset broadcasts, BluetoothHeadsetManager callbacks and proximity
 * readings each update a field and then call updateRoute. updateRoute picks an output by a fixed
 * priority order and calls setSpeakerOn, which applies it, sets the audio mode when not in VoIP
 * mode, and notifies speaker listeners. start() registers the plug receiver and starts the headset
 * manager; stop() undoes this and returns the audio mode to normal, so the two calls must be
 * paired. The proximity sensor is listened to only while a downstream proximity listener is set.
 */
package com.belrazo.audio2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class AudioRouter {

	public static interface SpeakerStateListener {
		void onSpeakerChanged(boolean newState);
	}

	private int callState = TelephonyManager.CALL_STATE_IDLE;
	private boolean wiredHeadsetPlugged = false;
	private boolean bluetoothHeadsetAvailable = false;
	private boolean scoOn = false;
	private boolean nearEar = false;

	private final Context context;
	private final AudioManager audioManager;
	private final TelephonyManager telephonyManager;
	private final SensorManager sensorManager;
	private final Sensor proximitySensor;
	private final BluetoothHeadsetManager headsetManager;
	private final boolean isVoIP;
	private final boolean hasEarphone;
	private final List<SpeakerStateListener> speakerListeners = new ArrayList<SpeakerStateListener>();

	/**
	 * null means automatic routing. TRUE puts audio on the speaker ahead of every other rule.
	 * FALSE keeps the speaker off only after the headset, Bluetooth and no-earpiece rules have
	 * been checked.
	 */
	private Boolean forcedSpeakerOn = null;

	private final BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
				int state = telephonyManager.getCallState();
				// Turns Bluetooth SCO back on when the call state goes from non-idle to idle while
				// SCO is marked on.
				if (state == TelephonyManager.CALL_STATE_IDLE && callState != TelephonyManager.CALL_STATE_IDLE && scoOn) {
					audioManager.setBluetoothScoOn(true);
				}
			}
		}
	};

	private final BroadcastReceiver headsetPlugReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
				// Only a "state" value of exactly 1 counts as plugged; a missing extra defaults to
				// 0, which counts as unplugged.
				int plugged = intent.getIntExtra("state", 0);
				String name = intent.getStringExtra("name");
				int hasMicrophone = intent.getIntExtra("microphone", 0);

				Log.d("AudioSession", "wired headset(name=" + name + ", microphone=" + hasMicrophone
						+ ") plugged state update to " + plugged);

				wiredHeadsetPlugged = (plugged == 1);
				// Passes true only on plug-in, so in the VoIP SCO branch a newly plugged wired
				// headset turns SCO off instead of on.
				updateRoute(wiredHeadsetPlugged);
			}
		}
	};

	private SensorEventListener proximityListener;
	private final SensorEventListener sensorListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			switch (event.sensor.getType()) {
			case Sensor.TYPE_PROXIMITY:

				if (proximityListener != null) {

					float[] values = event.values;

					// A first value of exactly 0 counts as near the ear; any other distance counts
					// as far.
					nearEar = (values[0] == 0.0);

					// The reading is forwarded, and the route recomputed, only when no
					// higher-priority output is in control. nearEar is still stored in every case,
					// so a later updateRoute uses the latest reading.
					if (!Boolean.TRUE.equals(forcedSpeakerOn) && !wiredHeadsetPlugged
							&& !(isVoIP && scoOn) && !(!isVoIP && bluetoothHeadsetAvailable)) {
						// With a FALSE force the route stays put, but the downstream listener
						// still receives the event.
						if (forcedSpeakerOn == null) {
							updateRoute(false);
						}

						proximityListener.onSensorChanged(event);
					}
				}

				break;
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			if (proximityListener != null) {
				proximityListener.onAccuracyChanged(sensor, accuracy);
			}
		}
	};

	private final BluetoothHeadsetManager.HeadSetListener headsetListener = new BluetoothHeadsetManager.HeadSetListener() {

		@Override
		public void onHeadSetAvailable() {
			bluetoothHeadsetAvailable = true;
			// In VoIP mode headset availability alone does not move audio; only the SCO callbacks
			// reroute.
			if (!isVoIP) {
				updateRoute(false);
			}
		}

		@Override
		public void onHeadSetUnavailable() {
			bluetoothHeadsetAvailable = false;
			if (!isVoIP) {
				updateRoute(false);
			}
		}

	};

	private final BluetoothHeadsetManager.ScoListener scoListener = new BluetoothHeadsetManager.ScoListener() {

		@Override
		public void onScoConnected() {
			scoOn = true;
			updateRoute(false);
		}

		@Override
		public void onScoDisconnected() {
			scoOn = false;
			updateRoute(false);
		}

	};

	public AudioRouter(Context context, boolean voiceModeOn, boolean hasEarphone) {
		this.context = context;
		isVoIP = voiceModeOn;
		this.hasEarphone = hasEarphone;

		audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);

		telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);

		sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);

		if (sensorManager != null) {
			proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		} else {
			proximitySensor = null;
		}

		// A SCO listener is passed only in VoIP mode, and it is what makes the manager request SCO
		// audio when a headset connects.
		if (isVoIP) {
			headsetManager = new BluetoothHeadsetManager(this.context, headsetListener, scoListener);
		} else {
			headsetManager = new BluetoothHeadsetManager(this.context, headsetListener, null);
		}
	}

	public void setProximityListener(SensorEventListener proximityListener) {

		// Without an earpiece, proximity never affects the route, so the sensor is never
		// registered.
		if (!hasEarphone) {
			return;
		}

		if (proximitySensor != null) {

			// The sensor is registered or unregistered only on null/non-null transitions, so
			// replacing one listener with another keeps a single registration.
			if (proximityListener == null) {

				if (AudioRouter.this.proximityListener != null) {
					sensorManager.unregisterListener(sensorListener);
				}

			} else {

				if (AudioRouter.this.proximityListener == null) {
					sensorManager.registerListener(sensorListener, proximitySensor, SensorManager.SENSOR_DELAY_UI);
				}
			}

			// Stored only when a sensor exists; otherwise proximityListener stays null and
			// updateRoute never reaches the proximity branch.
			AudioRouter.this.proximityListener = proximityListener;
		}

	}

	public void start(boolean voiceOverIPOn) {
		Log.d("AudioSession", "start...");

		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

		// Reads the current wired-headset state so the first updateRoute below reflects it.
		wiredHeadsetPlugged = audioManager.isWiredHeadsetOn();

		callState = telephonyManager.getCallState();

		context.registerReceiver(headsetPlugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

		if (headsetManager != null) {
			headsetManager.start();
		}

		updateRoute(false);
	}

	public void stop() {
		Log.d("AudioSession", "stop...");

		context.unregisterReceiver(headsetPlugReceiver);

		if (headsetManager != null) {
			// Clearing scoOn makes the next start begin without SCO routing.
			if (scoOn) {
				audioManager.setBluetoothScoOn(false);
				scoOn = false;
			}
			headsetManager.stop();
		}

		if (proximityListener != null) {
			sensorManager.unregisterListener(sensorListener);
			nearEar = false;
		}

		proximityListener = null;

		speakerListeners.clear();
		// The next session starts in automatic routing with no stale forced state.
		forcedSpeakerOn = null;
		wiredHeadsetPlugged = false;

		audioManager.setMode(AudioManager.MODE_NORMAL);
	}

	@SuppressWarnings("deprecation")
	private void setSpeakerOn(boolean on) {
		Log.d("AudioSession", "setSpeakerOn: " + on);

		// Listeners receive the value read back from AudioManager rather than the requested one.
		if (audioManager.isSpeakerphoneOn() != on) {
			audioManager.setSpeakerphoneOn(on);
		}

		boolean res = audioManager.isSpeakerphoneOn();

		// The earpiece is the only output given communication mode. Example: with the speaker off
		// and no headsets, the mode becomes MODE_IN_COMMUNICATION.
		if (!isVoIP) {
			audioManager
					.setMode(res || wiredHeadsetPlugged || bluetoothHeadsetAvailable ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_COMMUNICATION);
		}

		for (SpeakerStateListener listener : speakerListeners) {
			listener.onSpeakerChanged(res);
		}
	}

	public void forceSpeakerOn(boolean on) {
		Log.d("AudioSession", "forceSpeakerOn: " + on);

		// A request is dropped only when it is "off" on a device with no earpiece and no headset.
		// In that case updateRoute would choose the speaker through the !hasEarphone branch
		// anyway.
		if (hasEarphone || on || wiredHeadsetPlugged || bluetoothHeadsetAvailable) {
			forcedSpeakerOn = on;
			updateRoute(false);
		}
	}

	/**
	 * Off keeps the output where it is now (it is forced, so proximity no longer moves it); on
	 * lets the routing rules choose it again.
	 */
	public void setAutoSwitchEnabled(boolean enabled) {
		// Passing false while the speaker is on pins audio to the speaker even over headsets,
		// because the TRUE check comes first in updateRoute.
		forcedSpeakerOn = enabled ? null : isSpeakerOn();
		updateRoute(false);
	}

	public void addSpeakerListener(SpeakerStateListener listener) {
		// Duplicates are kept and each copy is notified; stop() clears the whole list.
		speakerListeners.add(listener);
	}

	public void removeSpeakerListener(SpeakerStateListener listener) {
		speakerListeners.remove(listener);
	}

	public boolean isSpeakerOn() {
		return audioManager.isSpeakerphoneOn();
	}

	/**
	 * The first matching branch wins. Example: with an earpiece, no headsets, no force, a
	 * proximity listener set and nearEar true, the route goes to the earpiece.
	 */
	private void updateRoute(boolean wiredHeadSetPluggedEvent) {

		if (Boolean.TRUE.equals(forcedSpeakerOn)) {
			setSpeakerOn(true);
			if (scoOn) {
				audioManager.setBluetoothScoOn(false);
			}
		} else if (isVoIP && scoOn) {
			setSpeakerOn(false);
			// SCO is switched off only for a wired plug-in event; every other caller turns it on.
			audioManager.setBluetoothScoOn(wiredHeadSetPluggedEvent ? false : true);
		} else if (!isVoIP && bluetoothHeadsetAvailable) {
			setSpeakerOn(false);
		} else if (wiredHeadsetPlugged) {
			setSpeakerOn(false);
		} else if (!hasEarphone) {
			setSpeakerOn(true);
		} else if (Boolean.FALSE.equals(forcedSpeakerOn)) {
			setSpeakerOn(false);
		} else if (proximityListener != null && nearEar) {
			setSpeakerOn(false);
		} else {
			setSpeakerOn(true);
		}
	}
}
