/*
 * Tracks whether a Bluetooth headset is connected and, when given a SCO listener, brings the
 * headset's SCO audio link up and down. start() requests HEADSET and A2DP profile proxies. Once
 * the headset proxy arrives, a connection-state receiver feeds onHeadSetConnected and
 * onHeadSetDisconnected, which report to the HeadSetListener. With a SCO listener, a connect
 * schedules a delayed ScoHandler message that calls startBluetoothSco, and scoStateReceiver
 * reports SCO state changes back. The scoRequested and scoState flags keep SCO from being
 * requested twice and are reset by stop().
 */
package com.belrazo.audio2;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public final class BluetoothHeadsetManager {

	public static interface HeadSetListener {
		void onHeadSetAvailable();

		void onHeadSetUnavailable();
	}

	public static interface ScoListener {
		void onScoConnected();

		void onScoDisconnected();
	}

	private ScoListener scoListener = null;
	private HeadSetListener headSetListener = null;

	private BluetoothHeadset headset = null;
	private BluetoothA2dp a2dp = null;

	/**
	 * Set once this manager calls startBluetoothSco. It is cleared on SCO disconnect or error, on
	 * headset disconnect, and in stop(), so each stopBluetoothSco here matches a start.
	 */
	private boolean scoRequested = false;
	/**
	 * Last SCO state received; isScoAudioOn treats only CONNECTED as on.
	 */
	private int scoState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;

	private final Context context;
	private final BluetoothAdapter bluetoothAdapter;
	private final AudioManager audioManager;
	private final ScoHandler handler;

	private final BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {

		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			if (BluetoothProfile.HEADSET == profile) {
				Log.d("BluetoothHeadSetManager", "onServiceConnected: HEADSET, " + proxy);

				// Registers the receiver only while no headset proxy is held, so repeated
				// connections of the profile do not register it twice.
				if (headset == null) {
					context.registerReceiver(headsetStateReceiver, new IntentFilter(
							BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
				}

				headset = (BluetoothHeadset) proxy;

				// A headset that is already connected when the proxy arrives is reported
				// immediately, marked as the initial event.
				if (!headset.getConnectedDevices().isEmpty()) {
					onHeadSetConnected(true);
				}
			} else if (BluetoothProfile.A2DP == profile) {
				Log.d("BluetoothHeadSetManager", "onServiceConnected, A2DP, " + proxy);
				a2dp = (BluetoothA2dp) proxy;
			} else {
				Log.d("BluetoothHeadSetManager", "onServiceConnected, profile=" + profile + ", " + proxy);
			}
		}

		@Override
		public void onServiceDisconnected(int profile) {
			if (profile == BluetoothProfile.HEADSET) {
				Log.d("BluetoothHeadSetManager", "onServiceDisconnected: HEADSET");
				// Unregisters only when headset is non-null, which matches the registration above.
				if (headset != null) {
					context.unregisterReceiver(headsetStateReceiver);
					headset = null;
				}
				// Reports unavailability even if no headset was reported available.
				onHeadSetDisconnected();
			} else {
				Log.d("BluetoothHeadSetManager", "onServiceDisconnected: " + profile);
			}
		}
	};

	private final BroadcastReceiver headsetStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
				// Missing extras default to disconnected; intermediate connecting and
				// disconnecting states trigger nothing.
				int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
				int prevState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE,
						BluetoothProfile.STATE_DISCONNECTED);
				Log.d("BluetoothHeadSetManager", "headset profile connection state updates from " + prevState + " to "
						+ state);

				if (BluetoothProfile.STATE_CONNECTED == state) {
					onHeadSetConnected(false);
				} else if (state == BluetoothProfile.STATE_DISCONNECTED) {
					onHeadSetDisconnected();
				}
			}
		}
	};

	private final BroadcastReceiver noopReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	private final BroadcastReceiver scoStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
				scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,
						AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
				int prevState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE,
						AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
				Log.d("BluetoothHeadSetManager", "SCO audio state updates from " + prevState + " to " + scoState);

				if (AudioManager.SCO_AUDIO_STATE_CONNECTED == scoState) {
					if (scoListener != null) {
						scoListener.onScoConnected();
					}
				} else if (AudioManager.SCO_AUDIO_STATE_DISCONNECTED == scoState
						|| AudioManager.SCO_AUDIO_STATE_ERROR == scoState) {

					if (scoListener != null) {
						scoListener.onScoDisconnected();
					}

					if (scoRequested) {
						audioManager.stopBluetoothSco();
						scoRequested = false;
					}
				} else if (AudioManager.SCO_AUDIO_STATE_CONNECTING == scoState && scoRequested) {
				}
			}
		}
	};

	/**
	 * The no-argument Handler constructor binds to the constructing thread's Looper, so the
	 * manager must be created on a thread that has one.
	 */
	private class ScoHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (HANDLE_SCO_STARTUP == msg.what) {
				Log.d("BluetoothHeadSetManager", "start sco audio...");
				// audioManager is null only when there is no SCO listener, and in that case this
				// message is never sent.
				if (audioManager != null) {
					audioManager.startBluetoothSco();
					scoRequested = true;
				}
			}
		}

	}

	private final static int HANDLE_SCO_STARTUP = 0x1234;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            context
	 */
	public BluetoothHeadsetManager(Context context, HeadSetListener headSetStateListener,
			ScoListener scoAudioStateListener) {
		this.context = context;
		this.handler = new ScoHandler();
		this.headSetListener = headSetStateListener;
		this.scoListener = scoAudioStateListener;

		// The AudioManager is fetched only when SCO handling is wanted.
		if (this.scoListener != null) {

			this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		} else {

			this.audioManager = null;

		}

		// Null on devices without Bluetooth, in which case start() does nothing.
		this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	public void start() {
		if (bluetoothAdapter != null) {

			bluetoothAdapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET);
			// Both proxies are delivered asynchronously through profileListener.
			bluetoothAdapter.getProfileProxy(context, profileListener, BluetoothProfile.A2DP);

			if (scoListener != null) {
				context.registerReceiver(scoStateReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
			}
		}
	}

	public void stop() {
		// Drops a pending delayed SCO start so it cannot fire after stop.
		handler.removeMessages(HANDLE_SCO_STARTUP);

		if (scoListener != null) {
			if (isScoAudioOn()) {
				if (audioManager != null) {
					audioManager.stopBluetoothSco();
				}
			}
			// the receiver is only registered in start() when an adapter exists
			if (bluetoothAdapter != null) {
				context.unregisterReceiver(scoStateReceiver);
			}
		}

		// A non-null headset means the state receiver was registered in onServiceConnected.
		if (headset != null) {
			context.unregisterReceiver(headsetStateReceiver);
			bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
			headset = null;
		}

		if (a2dp != null) {
			bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dp);
		}

		scoRequested = false;
		scoState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
	}

	public boolean isScoAudioOn() {
		return (scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED);
	}

	private void onHeadSetConnected(boolean isInitial) {
		if (headSetListener != null) {
			headSetListener.onHeadSetAvailable();
		}

		if (scoListener != null) {
			// SCO is not scheduled when a start was already requested, when a non-initial event
			// finds SCO already connected, or when a start is already pending. Example: a headset
			// connects at t=0, the message fires at 1.5 s, startBluetoothSco runs and scoRequested
			// becomes true.
			if (scoRequested) {
				Log.d("BluetoothHeadSetManager", "onHeadSetAvailable, ignore: startBluetoothSco was already invoked");
			} else if (!isInitial && isScoAudioOn()) {
				Log.d("BluetoothHeadSetManager", "onHeadSetAvailable, ignore: SCO audio state is " + scoState);
			} else if (!handler.hasMessages(HANDLE_SCO_STARTUP)) {
				handler.sendEmptyMessageDelayed(HANDLE_SCO_STARTUP, 1500);
			}
		}
	}

	private void onHeadSetDisconnected() {
		if (headSetListener != null) {
			headSetListener.onHeadSetUnavailable();
		}

		if (scoListener != null) {

			// Reports SCO loss only if the last known state was connected, then forces the state
			// to disconnected so isScoAudioOn turns false immediately.
			if (isScoAudioOn()) {

				if (scoListener != null) {
					scoListener.onScoDisconnected();
				}
			}

			scoState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;

			handler.removeMessages(HANDLE_SCO_STARTUP);

			if (scoRequested) {

				// audioManager is non-null here because scoListener is non-null.
				audioManager.stopBluetoothSco();

				scoRequested = false;
			}
		}
	}

}
