/*
 * Drives the full-screen in-call screen: peer avatar and name, a status line that shows either the
 * call state or the running duration, a credit line, and the call controls (hang up, mute, keypad,
 * speaker or audio path, video upgrade, chat, minimize). Between onStart and onStop it observes
 * the current CallSession2, and each notification is posted to the handler and routed to
 * updateCallState or showCallDuration. Those methods enable controls as the call progresses and
 * disable them all on busy, failed or ending states. Button clicks delegate to the CallService
 * singleton. A video upgrade request arms a six-second timer, which a later
 * CallStateUpgradeToVideo state cancels.
 */
package com.jalletec.indoona.app.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MotionEventCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.activity.BaseActivity;
import com.jalletec.indoona.app.activity.CallActivity;
import com.jalletec.indoona.app.dialog.BaseAlertDialog;
import com.jalletec.indoona.app.dialog.SingleChoiceSelectorDialog;
import com.jalletec.indoona.app.helpers.DateUtils;
import com.jalletec.indoona.app.resultreceiver.SelectorDialogResultReceiver;
import com.jalletec.indoona.app.service.CallService;
import com.jalletec.indoona.app.ui.AvatarBuilder;
import com.jalletec.indoona.app.ui.BluetoothHeadsetManager;
import com.jalletec.indoona.app.ui.analytics.AnalyticsFacade;
import com.jalletec.indoona.app.widget.PhoneKeyboardView;
import com.jalletec.indoona.core.analytics.DtmfPlayer;
import com.jalletec.indoona.core.call.CallSession2;
import com.jalletec.indoona.core.call.SipController;
import com.jalletec.indoona.core.util.VoipConfig;
import com.jalletec.indoona.core.util.XmppUtils;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class EnlargedCallFragment extends BaseFragment implements BaseActivity.BackPressHandler, Observer {
    private static final String logTag = EnlargedCallFragment.class.getCanonicalName();
    /**
     * Read once in onCreate; when it is null, onCreateView wires no controls and onStart registers
     * nothing, so every view field below stays null.
     */
    private CallService callService;
    private ImageButton keypadButton;
    private PhoneKeyboardView keyboardView;
    private RelativeLayout keyboardContainer;
    private ImageButton videoCallButton;
    private ImageButton chatButton;
    private ImageButton minimizeButton;
    private ImageButton muteButton;
    private ImageButton speakerButton;
    private TextView creditInfoText;
    private TextView callStatusText;
    private CallActivity callActivity;
    private BroadcastReceiver callStateReceiver;
    /**
     * Created and cancelled only inside handler-posted code or lifecycle callbacks, so the main
     * thread is the only writer; null whenever no video upgrade timeout is pending.
     */
    private Timer upgradeTimer;
    /**
     * Snapshot of the audio path taken before the selector dialog opens; the dialog result
     * compares the chosen path against it to decide which toggles to call.
     */
    private AudioPath audioPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the host activity to be a CallActivity; any other host throws
        // ClassCastException here.
        callActivity = (CallActivity) getMainActivity();
        callService = CallService.getInstance();

        IntentFilter filter = new IntentFilter(BluetoothHeadsetManager.ACTION_SERVICE_CONNECTED);
        // Listens only for the Bluetooth headset service connecting, so the speaker button can
        // switch to the headset icon once the connection state is known.
        callStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateSpeakerIcon();
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(callStateReceiver, filter);

        // Initialize the DTMF player
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                DtmfPlayer.getInstance(Indoona.getAppContext());
            }
        });
    }

    @Override
    public void onDestroy() {
        // Stops any pending upgrade timeout so its callback cannot run against this fragment after
        // it is destroyed.
        cancelVideoUpgradeTimeout();

        // Uses getActivity(), so this must run while the fragment is still attached, before
        // super.onDestroy().
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(callStateReceiver);

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (callService != null) {

            CallSession2 call = callService.getCall();
            if (call != null) {
                // Applies the state the call already has, because the observer reports only later
                // changes.
                updateCallState(call.getState());

                if (call.getState() == CallSession2.CallStateHolder.CallState.CallStateInCall) {
                    // updateCallState sets no status message for CallStateInCall, so the elapsed
                    // time shown here stays on the status line.
                    showCallDuration(call.getDuration());
                }

                // Paired with removeObserver in onStop, so the fragment observes the call only
                // while it is started.
                call.addObserver(this);

                // Registered only when a call exists, but onStop removes it whenever callService
                // is non-null.
                callActivity.addBackPressHandler(this);
            }
        }
    }

    @Override
    public void onStop() {
        if (callService != null) {

            CallSession2 call = callService.getCall();
            if (call != null) {
                call.removeObserver(this);
            }

            callActivity.removeBackPressHandler(this);
        }

        super.onStop();
    }

    @Override
    public boolean consumesBackPress() {

        // Back is consumed only to close a visible keypad; otherwise the activity handles it as
        // usual.
        boolean consume = false;

        if (keyboardContainer != null && keyboardContainer.getVisibility() == View.VISIBLE) {
            consume = true;
            hideKeypad();
        }
        return consume;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_call_enlarged, container, false);

        // All control wiring below depends on callService; later methods that touch these views
        // assume this block ran.
        if (callService != null) {
            ImageView avatar  = (ImageView)view.findViewById(R.id.avatar_iv);
            // Session id, peer name and display name feed the avatar's identity and image URL, in
            // that order, exactly as CallService returns them.
            String authorId = callService.getSessionId();
            String nickname =  callService.getPeerName();
            String avatarUrl = callService.getDisplayName();

            new AvatarBuilder(getActivity())
                    .setFullName(authorId, nickname)
                    .setSizeResource(R.dimen.user_avatar_big)
                    .setImageUrl(avatarUrl)
                    .loadInto(avatar);

            ImageView bkgPic  = (ImageView)view.findViewById(R.id.bkg_pic);
            // Same identity as the small avatar, but with no shape and no initials, drawn as the
            // screen background.
            new AvatarBuilder(getActivity())
                    .setFullName(authorId, nickname)
                    .setSizeResource(R.dimen.user_avatar_blurred_background)
                    .setImageUrl(avatarUrl)
                    .setShape(AvatarBuilder.AvatarShape.NONE, 0)
                    .setShowInitials(false)
                    .setDefaultSize()
                    .loadInto(bkgPic);

            ((TextView) view.findViewById(R.id.display_name_tv)).setText(callService.getPeerName());

            view.findViewById(R.id.hangup_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callService.hangupCall();
                }
            });

            muteButton = (ImageButton) view.findViewById(R.id.mute_btn);
            // Stays disabled until the call reaches CallStateInCall, unless the microphone is
            // already muted, when it is enabled and shown as selected right away.
            muteButton.setEnabled(false);
            muteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selected state flips only when the service reports that the toggle
                    // succeeded, so the button keeps matching the real mute state.
                    if (callService.toggleMicrophoneMute()) {
                        muteButton.setSelected(!muteButton.isSelected());
                    }
                }
            });

            if (callService.isMicrophoneMuted()) {
                muteButton.setEnabled(true);
                muteButton.setSelected(true);
            }

            keyboardContainer = (RelativeLayout) view.findViewById(R.id.keyboardViewContainer);
            keyboardView = (PhoneKeyboardView) view.findViewById(R.id.keyboardView);
            setupKeypad(keyboardView);

            keypadButton = (ImageButton) view.findViewById(R.id.keypad_btn);
            // Enabled by updateCallState on CallStateEarlyMedia or CallStateInCall, when tones can
            // reach the far end.
            keypadButton.setEnabled(false);
            keypadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (keyboardContainer.getVisibility() == View.VISIBLE) {
                        hideKeypad();
                    } else {
                        showKeypad();
                    }
                }
            });

            speakerButton = (ImageButton) view.findViewById(R.id.speaker_btn);
            speakerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    BluetoothHeadsetManager manager = BluetoothHeadsetManager.getInstance();

                    // With a headset connected there are three possible paths, so the button opens
                    // a chooser; without one it flips the speakerphone, and the button changes
                    // only if the toggle succeeds.
                    if (manager.isHeadsetConnected()) {
                        showAudioPathSelector();
                    } else if (callService.toggleSpeakerPhone()) {
                        speakerButton.setSelected(!speakerButton.isSelected());
                    }
                }
            });
            // Picks the headset or speaker icon for the current Bluetooth state; callStateReceiver
            // repeats this when the headset service connects.
            updateSpeakerIcon();
            if (callService.isSpeakerOn()) {
                speakerButton.setSelected(true);
            }

            videoCallButton = (ImageButton) view.findViewById(R.id.videocall_btn);
            // Stays disabled until CallStateInCall, where it is enabled for paid calls or for
            // calls whose local domain is not local, and never on ARM CPUs.
            videoCallButton.setEnabled(false);
            videoCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsFacade analytics = AnalyticsFacade.getInstance();
                    analytics.sendEvent("Calls", "Upgrade", "Video");

                    // Disabled on click so repeated taps cannot send several upgrade requests;
                    // each failure path re-enables it.
                    videoCallButton.setEnabled(false);

                    final CallSession2 call = callService.getCall();
                    if (call != null) {

                        // If a video call already exists for this session, the fragment only turns
                        // on video sending and registers the ready receiver. Otherwise it asks the
                        // service to upgrade: success arms the timeout and marks the button
                        // selected, and failure shows an error and re-enables the button.
                        if (SipController.getInstance().getVideoCall(call.getSessionId()) != null) {
                            call.setVideoEnabled(true);
                            callService.requestSetVideoSending(true, getHandler(), null, null);
                            callActivity.registerReadyReceiver();
                        } else {
                            callService.upgradeToVideo(
                                    getHandler(),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scheduleVideoUpgradeTimeout();
                                            videoCallButton.setSelected(true);
                                        }
                                    },
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            if (callActivity != null) {
                                                callActivity.showErrorDialog(getString(R.string.call_message_upgrade_to_video_failed));
                                            }
                                            // The same rule as in updateCallState and
                                            // onVideoUpgradeFailed: enabled unless the device has
                                            // an ARM CPU.
                                            videoCallButton.setEnabled(!Indoona.isArmCpu());
                                        }
                                    }
                            );
                        }
                    }
                }
            });
            videoCallButton.setSelected(false);


            chatButton = (ImageButton) view.findViewById(R.id.chat_btn);
            chatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callActivity != null) {
                        callActivity.fireQueueServiceReady();
                    }
                }
            });

            // Enabled by updateCallState on CallStateRemoteRinging or CallStateInCall, and only
            // for paid calls or when the service has a session id.
            chatButton.setEnabled(false);

            callStatusText = (TextView) view.findViewById(R.id.call_status_tv);
            creditInfoText = (TextView) view.findViewById(R.id.credit_info_tv);

            minimizeButton = (ImageButton) view.findViewById(R.id.minimize_btn);
            // Enabled from CallStateRemoteRinging onward; a click asks the activity to clear its
            // current activity.
            minimizeButton.setEnabled(false);
            minimizeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callActivity.clearCurrentActivity();
                }
            });
        }

        return view;
    }

    /**
     * TimerTask runs on the Timer's own thread, so its body posts back to the handler before
     * touching views or upgradeTimer. The Timer itself is also created in a handler post, so
     * upgradeTimer is written only on that thread. After 6000 ms without a cancel, the upgrade is
     * reported as failed rather than rejected.
     */
    private void scheduleVideoUpgradeTimeout() {
        final TimerTask timeout = new TimerTask() {
            @Override
            public void run() {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Cancels and clears the timer before reporting, so the timer thread ends
                        // and a later cancel finds nothing.
                        cancelVideoUpgradeTimeout();
                        onVideoUpgradeFailed(false);
                    }
                });
            }
        };
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                upgradeTimer = new Timer();
                upgradeTimer.schedule(timeout, 6000);
            }
        });
    }

    /**
     * Does nothing when no timer is pending, so onDestroy, the timeout and CallStateUpgradeToVideo
     * can all call it.
     */
    private void cancelVideoUpgradeTimeout() {
        if (upgradeTimer != null) {
            upgradeTimer.cancel();
            upgradeTimer = null;
        }
    }

    /**
     * Fades the keypad out over 500 ms. The root touch listener is removed at the start, so
     * further taps do not trigger another hide, but the container becomes GONE only when the
     * animation ends. Until then it still reads as VISIBLE to the keypad button and to
     * consumesBackPress.
     */
    private void hideKeypad() {
        Animation anim = AnimationUtils.loadAnimation(getMainActivity(), R.anim.abc_fade_out);
        anim.setDuration(500);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                getView().setOnTouchListener(null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                keyboardContainer.setVisibility(View.GONE);
            }
        });
        keyboardContainer.startAnimation(anim);
        keypadButton.setSelected(false);
    }

    private void showKeypad() {
        // Showing is skipped when the keypad is already visible, so a second call does not restart
        // the animation or add another listener.
        if (keyboardContainer.getVisibility() != View.VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(getMainActivity(), R.anim.abc_fade_in);
            anim.setDuration(500);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Made visible at animation start, because a GONE view would show none of the
                    // fade-in.
                    keyboardContainer.setVisibility(View.VISIBLE);
                    // While the keypad is open, any ACTION_DOWN that reaches the fragment's root
                    // view closes it and is consumed; hideKeypad removes this listener again.
                    getView().setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            boolean consumed = false;

                            if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                                consumed = true;
                                hideKeypad();
                            }

                            return consumed;
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });
            keyboardContainer.startAnimation(anim);
            keypadButton.setSelected(true);
        }
    }

    private void updateSpeakerIcon() {
        // Null until onCreateView wires the button, and it stays null when callService was null;
        // the broadcast receiver can fire in either case.
        if (speakerButton != null) {
            BluetoothHeadsetManager manager = BluetoothHeadsetManager.getInstance();

            if (manager.isHeadsetConnected()) {
                speakerButton.setImageResource(R.drawable.call_button_bluetooth_selector);
            } else {
                speakerButton.setImageResource(R.drawable.call_button_speaker_selector);
            }
        }
    }

    /**
     * The ordinals must match the order of the options array in showAudioPathSelector, because the
     * dialog gets audioPath.ordinal() as its preselection and returns a selection index that is
     * mapped back through values().
     */
    private enum AudioPath {
        AUDIO_PATH_BLUETOOTH_HEADSET,
        AUDIO_PATH_PHONE_EARPIECE,
        AUDIO_PATH_PHONE_SPEAKER
    }

    /**
     * An active voice recognition link counts as the headset path. Otherwise the speakerphone flag
     * decides between speaker and earpiece, so this reflects device state rather than the last
     * choice made.
     */
    private void updateAudioPath() {
        if (BluetoothHeadsetManager.getInstance().isVoiceRecognitionActive()) {
            audioPath = AudioPath.AUDIO_PATH_BLUETOOTH_HEADSET;
        } else {
            audioPath = callService.isSpeakerOn() ?
                    AudioPath.AUDIO_PATH_PHONE_SPEAKER :
                    AudioPath.AUDIO_PATH_PHONE_EARPIECE;
        }
    }

    private void showAudioPathSelector() {
        if (callActivity != null) {
            // Refreshes the snapshot so both the preselected option and the result handling start
            // from the current device state.
            updateAudioPath();

            SelectorDialogResultReceiver receiver = new SelectorDialogResultReceiver(getHandler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    // Only an OK result that carries a selection changes anything; cancelling the
                    // dialog leaves the audio path as it is.
                    if (Activity.RESULT_OK == resultCode) {
                        if (callActivity != null && resultData.containsKey("KEY_RESULT_DATA_SELECTION")) {
                            int audioPathIndex = resultData.getInt("KEY_RESULT_DATA_SELECTION");

                            // Assumes the index is 0 to 2, one per option below; any other value
                            // would throw ArrayIndexOutOfBoundsException.
                            AudioPath newAudioPath = AudioPath.values()[audioPathIndex];
                            switch (newAudioPath) {
                                case AUDIO_PATH_BLUETOOTH_HEADSET:
                                    if (audioPath != AudioPath.AUDIO_PATH_BLUETOOTH_HEADSET) {
                                        // Moving to the headset from the speaker first turns the
                                        // speakerphone off, and voice recognition is toggled on
                                        // only if that succeeds. From the earpiece it is toggled
                                        // on directly; if the headset is already the path, nothing
                                        // changes.
                                        if (audioPath == AudioPath.AUDIO_PATH_PHONE_SPEAKER ? callService.toggleSpeakerPhone() : true) {
                                            BluetoothHeadsetManager.getInstance().toggleVoiceRecognition();
                                        }
                                    }
                                    break;

                                case AUDIO_PATH_PHONE_EARPIECE:
                                case AUDIO_PATH_PHONE_SPEAKER:
                                default:
                                    // Leaving the headset first toggles voice recognition off, and
                                    // only if that succeeds does the speakerphone get adjusted.
                                    // For example, choosing the speaker from the earpiece finds
                                    // isSpeakerOn false and toggles once, while choosing the
                                    // earpiece from the earpiece toggles nothing.
                                    if (audioPath == AudioPath.AUDIO_PATH_BLUETOOTH_HEADSET ?
                                            BluetoothHeadsetManager.getInstance().toggleVoiceRecognition() :
                                            true) {
                                        if (newAudioPath == AudioPath.AUDIO_PATH_PHONE_EARPIECE && callService.isSpeakerOn() ||
                                                newAudioPath == AudioPath.AUDIO_PATH_PHONE_SPEAKER && !callService.isSpeakerOn()) {
                                            callService.toggleSpeakerPhone();
                                        }
                                    }
                                    break;
                            }

                            // Re-reads the device state so the next dialog preselects the path
                            // that is actually in effect.
                            updateAudioPath();
                        }
                    }
                }
            };

            String[] options = new String[] {
                    getString(R.string.bluetooth_audio_path_selector_option_headset),
                    getString(R.string.bluetooth_audio_path_selector_option_earpiece),
                    getString(R.string.bluetooth_audio_path_selector_option_speaker)
            };

            // The current path's ordinal becomes the preselected option, and the receiver gets the
            // user's choice back on the handler.
            Bundle args = SingleChoiceSelectorDialog.createArguments(0,
                    getString(R.string.bluetooth_audio_path_selector_title),
                    options,
                    audioPath.ordinal(),
                    receiver,
                    getString(android.R.string.cancel)
            );

            BaseAlertDialog.showFragment(getFragmentManager(), SingleChoiceSelectorDialog.class.getCanonicalName(), args);
        }
    }

    private void setupKeypad(final PhoneKeyboardView keypad) {
        // The key layout comes from R.xml.keyboard; only onKey reacts, and every other listener
        // callback is empty.
        keypad.setKeyboard(new Keyboard(getActivity(), R.xml.keyboard));
        keypad.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {
            @Override
            public void onKey(int primaryCode, int[] keyCodes) {

                // toKeyIndex returns -1 for key codes that are not tones, and those keys are
                // ignored.
                int toneIndex = keypad.toKeyIndex(primaryCode);

                if (toneIndex != -1) {
                    // The tone plays locally even when no call exists; the DTMF digit is queued
                    // for the session only when one does.
                    DtmfPlayer.getInstance(callActivity).playTone(toneIndex);

                    CallSession2 call = callService.getCall();
                    if (call != null) {
                        DtmfPlayer.queueDtmf(call.getSessionId(), toneIndex);
                    }
                }
            }

            @Override
            public void onPress(int primaryCode) {
            }

            @Override
            public void onRelease(int primaryCode) {
            }

            @Override
            public void onText(CharSequence text) {
            }

            @Override
            public void swipeUp() {
            }

            @Override
            public void swipeRight() {
            }

            @Override
            public void swipeLeft() {
            }

            @Override
            public void swipeDown() {
            }
        });
    }

    private void updateCreditInfo() {
        // Three cases, checked in order: expiring free seconds show whole minutes left, a paid
        // call shows the per-minute cost, currency and formatted account, and anything else clears
        // the line. Integer division rounds down, so 119 free seconds show as 1.
        if (callService.isFreeSecondsExpiring()) {
            Log.d(logTag, "showFreeMinutes()");
            CallSession2 callSession = callService.getCall();

            String minutes = String.valueOf(callSession.getFreeSeconds() / 60);

            creditInfoText.setText(getString(R.string.credit_info_using_freeminutes, minutes));
        } else if (callService.isPayingCredit()) {
            Log.d(logTag, "showMinuteCost()");
            CallSession2 callSession = callService.getCall();

            String credit = String.valueOf(callSession.getMinuteCost());
            String account = VoipConfig.formatNational(callSession.getAccountUri());


            creditInfoText.setText(getString(R.string.credit_info_using_balance, credit, callSession.getCurrencySymbol(), account));
        } else {
            creditInfoText.setText("");
        }
    }

    /**
     * rejected is true when CallStateUpgradeToVideo arrives with no video call for the session,
     * and false when the six-second timeout fires. It picks the message, returns the call state to
     * CallStateInCall, and resets the video button to unselected, enabled unless the device has an
     * ARM CPU.
     */
    private void onVideoUpgradeFailed(boolean rejected) {
        if (callActivity != null) {
            if (getMainActivity() != null) {
                getMainActivity().showErrorDialog(getString(
                        rejected ?
                                R.string.call_message_upgrade_to_video_rejected :
                                R.string.call_message_upgrade_to_video_failed
                ));
            }
            CallSession2 call = callService.getCall();
            if (call != null) {
                call.setState(CallSession2.CallStateHolder.CallState.CallStateInCall);
            }
        }
        videoCallButton.setSelected(false);
        videoCallButton.setEnabled(!Indoona.isArmCpu());
    }

    /**
     * Does nothing without a current call. A null message leaves the status line as it is, which
     * is how CallStateInCall and CallStateUpgradeToVideo keep the duration text. Terminal states
     * disable every control before setting their message.
     */
    private void updateCallState(CallSession2.CallStateHolder.CallState state) {
        CallSession2 call = callService.getCall();
        if (call != null) {

            String message = null;

            switch (state) {
                case CallStateIdle:
                    message = "";
                    break;

                case CallStateCalling:
                    message = getString(R.string.call_state_calling);
                    break;

                case CallStateRemoteRinging:
                    message = getString(R.string.call_state_remote_ringing);

                    minimizeButton.setEnabled(true);
                    chatButton.setEnabled(callService.isPaid() || callService.getSessionId() != null);
                    break;

                case CallStateEarlyMedia:
                    message = getString(R.string.call_state_remote_ringing);
                    keypadButton.setEnabled(true);
                    break;

                case CallStateInCall:
                    muteButton.setEnabled(true);
                    keypadButton.setEnabled(true);

                    String authorId = call.getLocalId();
                    String realm = call.getLocalDomain();
                    // Video is offered for paid calls, or when a local id exists and its domain is
                    // not local. For example, a free call with a null local id keeps the button
                    // disabled.
                    if (callService.isPaid() || (authorId != null && !XmppUtils.isLocalDomain(realm))) {
                        videoCallButton.setEnabled(!Indoona.isArmCpu());
                    } else {
                        videoCallButton.setEnabled(false);
                    }

                    minimizeButton.setEnabled(true);
                    chatButton.setEnabled(callService.isPaid() || callService.getSessionId() != null);
                    break;

                case CallStateBusy:
                    disableCallControls();
                    message = getString(R.string.call_state_busy);
                    break;

                case CallStateNotAllowed:
                    disableCallControls();
                    message = getString(R.string.call_state_not_allowed);
                    break;

                case CallStateCanceled:
                    disableCallControls();
                    message = getString(R.string.call_state_canceled);
                    break;

                case CallStateFailed:
                    disableCallControls();
                    message = getString(R.string.call_state_failed);
                    break;

                case CallStateTerminating:
                case CallStateTerminated:
                    disableCallControls();
                    message = getString(
                            state == CallSession2.CallStateHolder.CallState.CallStateTerminating ?
                                    R.string.call_state_terminating :
                                    R.string.call_state_terminated
                    );
                    break;

                case CallStateUpgradeToVideo: {
                    cancelVideoUpgradeTimeout();

                    SipController sipController = SipController.getInstance();

                    // A video call for the session means the upgrade went through. Without one it
                    // counts as rejected, and the early return skips the credit and status
                    // updates.
                    if (sipController.getVideoCall(call.getSessionId()) == null) {
                        onVideoUpgradeFailed(true);
                        return;
                    }
                    break;
                }
            }

            // Re-evaluated on every state change, so the credit line follows the call from ringing
            // to connected.
            updateCreditInfo();

            if (message != null) {
                callStatusText.setText(message);
            }
        }
    }

    private void showCallDuration(long duration) {
        // Formats the value exactly as the call supplies it, and replaces any state text on the
        // status line.
        String durationString = DateUtils.formatElapsedClock(duration);
        callStatusText.setText(durationString);
    }

    private void disableCallControls() {
        // Disables every direct child of the button grid plus the hang-up button. It needs the
        // view to exist, so it must not run before onCreateView or after the view is destroyed.
        ViewGroup group = (ViewGroup) getView().findViewById(R.id.buttons_grid);

        for (int i = 0; i < group.getChildCount(); ++i) {
            View child = group.getChildAt(i);
            child.setEnabled(false);
        }
        View btn = getView().findViewById(R.id.hangup_btn);
        btn.setEnabled(false);
    }

    @Override
    public void onReady() {
    }

    @Override
    public void update(final Observable observable, Object data) {
        // Observer callbacks can arrive on any thread, so work is posted to the handler. The
        // getActivity() check drops updates that arrive after the fragment detaches.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    // Two observable types are handled: state holders update the state, and
                    // duration objects refresh the elapsed time. Any other observable is ignored.
                    if (observable instanceof CallSession2.CallStateHolder) {
                        CallSession2.CallStateHolder call = (CallSession2.CallStateHolder) observable;
                        CallSession2.CallStateHolder.CallState state = call.getState();

                        updateCallState(state);

                    } else if (observable instanceof CallSession2.CallDuration) {
                        CallSession2.CallDuration call = (CallSession2.CallDuration) observable;
                        showCallDuration(call.getDurationMillis());
                    }
                }
            }
        });
    }
}
