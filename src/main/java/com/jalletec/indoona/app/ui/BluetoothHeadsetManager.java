/*
 * Keeps one process-wide tracker of a Bluetooth headset. connectHeadset picks a bonded device
 * offering the audio service and asks for a headset profile proxy. Once the proxy reports a
 * connected device, the manager registers for connection and audio intents, starts voice
 * recognition and announces its state through local broadcasts. The receiver keeps
 * headsetConnected and voiceRecognitionActive in step with system intents. The
 * voiceToggleRequested flag, set by toggleVoiceRecognition and cleared by the receiver, separates
 * audio drops the app asked for from ones it reports as a main button press.
 */
package com.jalletec.indoona.app.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.ui.analytics.AnalyticsFacade;

import java.util.HashSet;
import java.util.Set;

public class BluetoothHeadsetManager {

    private BluetoothHeadset headset;
    private BluetoothDevice device;
    private boolean headsetConnected = false;
    private boolean voiceRecognitionActive = false;
    private boolean voiceToggleRequested = false;
    private static BluetoothHeadsetManager instance;
    private final static String CLASS_NAME = BluetoothHeadsetManager.class.getCanonicalName();
    public static final String ACTION_AUDIO_CONNECTION_CHANGED = CLASS_NAME + ".ACTION_HEADSET_AUDIO_CONNECTION_STATUS_CHANGED";
    public static final String ACTION_SERVICE_CONNECTED = CLASS_NAME + ".ACTION_BLUETOOTH_SERVICE_CONNECTED";
    public static final String EXTRA_AUDIO_CONNECTION_STATUS = CLASS_NAME + ".EXTRA_HEADSET_AUDIO_CONNECTION_STATUS";
    public static final String ACTION_MAIN_BUTTON_PRESSED = CLASS_NAME + ".ACTION_HEADSET_MAIN_BUTTON_PRESSED";

    /**
     * Lazily creates the instance without locking; the first call also loads the bonded devices.
     */
    public static BluetoothHeadsetManager getInstance() {
        if (instance == null)
            instance = new BluetoothHeadsetManager();
        return instance;
    }

    private BluetoothHeadsetManager() {
        loadBondedDevices();
    }

    public boolean isHeadsetConnected() {
        return headsetConnected;
    }

    public boolean isVoiceRecognitionActive() {
        return voiceRecognitionActive;
    }
    
    /**
     * Every intent clears voiceToggleRequested after saving it, so a successful toggle suppresses
     * the button broadcast for the next intent only. Intents are ignored while no device has been
     * bound by the proxy listener.
     */
    protected BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action;
            int previousState;
            int newState;
            boolean previousVoiceToggleRequest = voiceToggleRequested;
            voiceToggleRequested = false;

            if (device != null) {
                action  = intent.getAction();
                if (action.equals(android.bluetooth.BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                    previousState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, 0);
                    newState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
                    // A new state of 0 (BluetoothProfile.STATE_DISCONNECTED) marks the headset
                    // disconnected. Other connection states change nothing.
                    if (newState == 0) {
                        // Device is disconnecting
                        headsetConnected = false;
                        broadcastAudioStatus();
                    }
                } else {
                    // Any other action is read as an audio state change, with AUDIO_DISCONNECTED
                    // as the default when the extra is missing.
                    previousState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, 
                            BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
                    newState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 
                            BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
                    if (newState == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
                        voiceRecognitionActive = false;
                        // The connection flag is re-queried from the proxy rather than taken from
                        // the intent.
                        headsetConnected = headset.getConnectionState(device) == BluetoothHeadset.STATE_CONNECTED;
                        broadcastAudioStatus();
                        // An audio drop not caused by toggleVoiceRecognition is broadcast as a
                        // main button press.
                        if (!previousVoiceToggleRequest)
                            broadcastMainButtonPressed();
                    } else if (newState == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                        headsetConnected = headset.getConnectionState(device) == BluetoothHeadset.STATE_CONNECTED;
                        broadcastAudioStatus();
                    }
                }
            }
        }
    };
    
    /**
     * Candidate devices for connectHeadset; it shrinks as unconnected devices are dropped and is
     * refilled only by loadBondedDevices.
     */
    Set<BluetoothDevice> bondedDevices = new HashSet<BluetoothDevice>();
    
    /**
     * Clears the set and refills it; with no adapter, or a null bonded set, it stays empty.
     */
    private void loadBondedDevices() {
        bondedDevices.clear();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            Set<BluetoothDevice> tmp = bluetoothAdapter.getBondedDevices();
            if (tmp != null)
                bondedDevices.addAll(tmp);
        }
    }
    /**
     * Attempts a headphone connection by scanning all permanently bonded headset or handsfree devices
     */
    public void connectHeadset() {
        // Only the first bonded device offering the audio service is tried per call. When no bonded
        // device offers it, the devices are reloaded but no connection is attempted, so a later
        // call is needed.
        if (org.doubango.ngn.NgnApplication.getSDKVersion() >= 11) { // Honeycomb: 3.0
            if (!bondedDevices.isEmpty()) {
                boolean requested = false;
                // HashSet order decides which audio device is tried first, not bonding order.
                for (BluetoothDevice device : bondedDevices) {
                    BluetoothClass bt = device.getBluetoothClass();
                    if (bt != null && bt.hasService(BluetoothClass.Service.AUDIO)) {
                        requestHeadsetProxy(Indoona.getAppContext(), device);
                        requested = true;
                        break;
                    }
                }
                if (!requested)
                    loadBondedDevices();
            } else 
                loadBondedDevices();
        }
    }
    
    /**
     * The proxy arrives asynchronously through the listener. It is reached only when bondedDevices
     * is non-empty, which loadBondedDevices allows only when a default adapter exists.
     */
    private void requestHeadsetProxy(Context applicationContext, final BluetoothDevice target) {
        if (org.doubango.ngn.NgnApplication.getSDKVersion() >= 11) { // Honeycomb: 3.0
            BluetoothAdapter.getDefaultAdapter().getProfileProxy(applicationContext, 
                new BluetoothProfile.ServiceListener() {

                    @Override
                    public void onServiceDisconnected(int profile) {
                        // unregisterReceiver throws IllegalArgumentException when the receiver was
                        // never registered, as happens when the device was not connected. Voice
                        // recognition is stopped before headset and device are nulled, because
                        // stopping needs both.
                        if (profile == BluetoothHeadset.HEADSET) {
                            if (headsetReceiver != null) {
                                try {
                                    Indoona.getAppContext().unregisterReceiver(headsetReceiver);
                                } catch (IllegalArgumentException e) {
                                    // ignore
                                }
                            }
                            stopVoiceRecognition();
                            headsetConnected = false;
                            broadcastAudioStatus();
                            headset = null;
                            device = null;
                        }
                    }

                    @Override
                    public void onServiceConnected(int profile,
                            BluetoothProfile proxy) {
                        // The device is recorded before the profile check, so the receiver and
                        // voice calls use this target.
                        device = target;
                        if (profile == BluetoothHeadset.HEADSET) {
                            // Any earlier proxy is closed before the new one replaces it.
                            if (headset != null)
                                BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, headset);
                            headset = (BluetoothHeadset) proxy;
                            headsetConnected = headset.getConnectionState(device) == BluetoothHeadset.STATE_CONNECTED;
                            broadcastAudioStatus();
                            if (headsetConnected) {
                                IntentFilter filter = new IntentFilter();
                                filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
                                filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
                                Indoona.getAppContext().registerReceiver(headsetReceiver, filter);
                                startVoiceRecognition();
                                // Service-connected is announced only when voice recognition
                                // actually started.
                                if (voiceRecognitionActive)
                                    broadcastServiceConnected();
                            } else {
                                // The unconnected device is dropped and the next one is tried. The
                                // retries end when no remaining device offers the audio service.
                                BluetoothHeadsetManager.this.bondedDevices.remove(device);
                                // Try again
                                connectHeadset();
                                // connectHeadset returns after only queuing a proxy request, so
                                // this reset runs before any new listener callback.
                                voiceRecognitionActive = false;
                            }
                        }
                    }
            }, BluetoothProfile.HEADSET);
        }        
    }

    /**
     * Local broadcasts reach only receivers inside this app; the extra carries the current
     * headsetConnected value.
     */
    private void broadcastAudioStatus() {
        Intent intent = new Intent(ACTION_AUDIO_CONNECTION_CHANGED);
        intent.putExtra(EXTRA_AUDIO_CONNECTION_STATUS, headsetConnected);
        android.support.v4.content.LocalBroadcastManager.getInstance(Indoona.getAppContext()).sendBroadcast(intent);
    }

    private void broadcastServiceConnected() {
        Intent intent = new Intent(ACTION_SERVICE_CONNECTED);
        android.support.v4.content.LocalBroadcastManager.getInstance(Indoona.getAppContext()).sendBroadcast(intent);
    }

    private void broadcastMainButtonPressed() {
        Intent intent = new Intent(ACTION_MAIN_BUTTON_PRESSED);
        android.support.v4.content.LocalBroadcastManager.getInstance(Indoona.getAppContext()).sendBroadcast(intent);
    }

    /**
     * The analytics event is sent on every attempt, even when no device or proxy exists or the
     * headset refuses.
     */
    private boolean startVoiceRecognition() {
        AnalyticsFacade.getInstance().sendEvent("Calls", "Headphones", "Remote");
        boolean result = false;
        if ((device != null) && (headset != null)) {
            result = headset.startVoiceRecognition(device);
            if (result)
                voiceRecognitionActive = true;
        }
        return result;
    }
    
    private boolean stopVoiceRecognition() {
        boolean result = false;
        // The assignment inside the condition keeps the headset's answer as the result and clears
        // the flag only on success.
        if ((device != null) && (headset != null))
            if (result = headset.stopVoiceRecognition(device))
                voiceRecognitionActive = false;
        return result;
    }

    /**
     * voiceToggleRequested is set only on success, so a failed toggle does not hide the next audio
     * drop from the button broadcast.
     */
    public boolean toggleVoiceRecognition() {
        boolean result;
        if (voiceRecognitionActive) {
            result = stopVoiceRecognition();
        } else {
            result = startVoiceRecognition();
        }
        voiceToggleRequested  = result;
        return result;
    }
}
