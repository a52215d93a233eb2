package com.jalletec.indoona.app.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.BaseActivity;
import com.jalletec.indoona.app.adapter.ChatAdapter;
import com.jalletec.indoona.app.helpers.UiUtils;
import com.jalletec.indoona.app.service.CallService;
import com.jalletec.indoona.app.ui.MessageActionModeHelper;
import com.jalletec.indoona.app.ui.MessageSelectionHelper;
import com.jalletec.indoona.app.ui.SoftKeyboardToggle;
import com.jalletec.indoona.app.ui.ViewSwitcherPair;
import com.jalletec.indoona.app.ui.analytics.AnalyticsFacade;
import com.jalletec.indoona.app.ui.analytics.ExceptionLogger;
import com.jalletec.indoona.app.widget.StickyListHeadersSwipeRefreshLayout;
import com.jalletec.indoona.core.messaging.MessageRouter;
import com.jalletec.indoona.core.message.BaseStanza;
import com.jalletec.indoona.core.message.Message2;
import com.jalletec.indoona.core.model.ContactProfile;
import com.jalletec.indoona.core.model.Person;
import com.jalletec.indoona.core.model.UserAddress;
import com.jalletec.indoona.core.model.XmppUser;
import com.jalletec.indoona.core.operation.MessageSender;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.XmppGeneralManager;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.util.MediaUtils;
import com.jalletec.indoona.core.util.XmppUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Message chat screen.
 * 
 */
@SuppressLint("NewApi")
public class ChatFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object>, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
                                                          EmojiconsFragment.b_2, com.rockerhieu.emojicon.b_2.a_2, BaseActivity.BackPressHandler,
                                                          MessageSelectionHelper.SelectionHost, StickersFragment.OnStickerSelectedListener,
                                                          XmppGeneralManager.Listener, MessageSender.MessageSenderListener, MessageRouter.MessageListener {

    /**
     * ChatFragment MessageList Loader. Sort the message list on the Loader worker thread.
     */
    private static class MessageListLoader extends AsyncTaskLoader<Object> {

        /**
         * This is the caller's list itself. It must not change while loadInBackground iterates it
         * on the worker thread, or the loop can throw ConcurrentModificationException.
         */
        private List<BaseStanza> messages;

        public MessageListLoader(Context context, List<BaseStanza> messages) {
            super(context);
            this.messages = messages;
        }

        /**
         * @return sorted message list without null entries.
         */
        public List<BaseStanza> getSortedMessages() {
            // Null entries are dropped before sorting because Collections.sort calls compareTo on
            // each element, and a null would throw NullPointerException. Sorting happens on this
            // new list, so the passed list keeps its order. An empty input gives an empty result.
            List<BaseStanza> filteredList = new ArrayList<BaseStanza>();
            for (BaseStanza stanza : messages) {
                if (stanza != null) {
                    filteredList.add(stanza);
                }
            }
            Collections.sort(filteredList);
            return filteredList;
        }

        @Override
        public Object loadInBackground() {
            return getSortedMessages();
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // AsyncTaskLoader does not run a load by itself when started. Without forceLoad(),
            // loadInBackground would never be called. No result is cached, so every start sorts
            // the list again.
            forceLoad();
        }
    }

    private enum InputMode {
        NONE, EMOJI, STICKER
    };

    private static String forwardTargetJid;

    private static List<Message2> messageBuffer = new ArrayList<Message2>();

    public static final String ACTION_PRESENCE_SENSING = TAG + ".ACTION_PRESENCE_SENSING";

    private EditText messageInput;
    private File audioFile;
    private ViewSwitcherPair voiceRecorder;
    private Chronometer recordingChronometer;

    private ImageView backgroundImage;
    private RelativeLayout emojiPanel;
    private RelativeLayout blockedContainer;

    private SoftKeyboardToggle keyboardToggle;
    private ViewSwitcherPair emojiStickerPanel;
    private ImageButton emojiButton;
    private ImageButton emojiButton2;
    private TextView blockedHint;
    private TextView infoMessageText;
    private TextView actionBarTitle;
    private TextView actionBarSubtitle;
    
    private View mediaButtonsBar;
    private ImageButton mediaBarToggle;

    android.support.v4.app.n dialogFragment;

    private String chatId2;

    private String groupId;
    private String displayName;

    private String avatarUrl;

    private ImageView avatarView;

    private List<BaseStanza> messages = new ArrayList<BaseStanza>();
    private List<BaseStanza> allMessages = new ArrayList<BaseStanza>();
    private ChatAdapter messageAdapter;
    private MessageActionModeHelper chatNotifier;
    private StickyListHeadersListView messageList;
    private StickyListHeadersSwipeRefreshLayout refreshLayout;

    private ArrayList<Integer> selectedPositions;

    private int unreadCount = 0;

    private long chatId;

    private boolean blocked;

    private ArrayList<UserAddress> addedContacts;

    private ArrayList<XmppUser> roster;

    private boolean hasLoaded = false;

    private boolean firstPage = true;
    private boolean isMessageSending = false;

    private boolean historyExhausted;

    private boolean canLoadMore = false;

    private InputMode inputMode = InputMode.NONE;

    private boolean isRecording = false;

    /**
     * There is one recorder per fragment, and it also serves as the lock for the recording state.
     */
    private final MediaRecorder mediaRecorder = new MediaRecorder();

    private long lastSeenId = -1;

    private boolean isSendingAudio = false;

    /**
     * Only users with no contact found are returned; known contacts are skipped, so the result can
     * be empty. External users become a ContactProfile named after the user with the display id as
     * identifier. Others become a Person with the display id as email and the display name as last
     * name. For type "e164" the domain is also used as first name.
     */
    private List<UserAddress> toContactEntries(final List<XmppUser> contacts) {
        List<UserAddress> addresses = new ArrayList<UserAddress>();
        for (XmppUser user : contacts) {
            UserAddress ua = null;
            // With no activity or no contacts service, every user is treated as unknown and gets a
            // placeholder.
            if (getActivity() != null) {
                ContactsService contactsService = ((BaseActivity) getActivity()).getContactsService();
                if (contactsService != null) {
                    ua = contactsService.findContact(user.getDisplayId());
                }
            }
            if (ua == null) {
                UserAddress currentContact = null;
                if (user.isExternal()) {
                    ContactProfile p = new ContactProfile(user.getName());
                    p.setIdentifier(user.getDisplayId());
                    currentContact = p;
                } else {
                    Person p = new Person();
                    p.setEmail(user.getDisplayId());
                    p.setLastName(user.getDisplayName());
                    if ("e164".equals(user.getType())) {
                        p.setFirstName(user.getDomain());
                    }
                    currentContact = p;
                }
                addresses.add(currentContact);
            }
        }
        return addresses;
    }

    private void syncContacts() {
        // The callback runs through getHandler(). addedContacts and roster must already be
        // non-null when it runs.
        final XmppGeneralManager.LookupOperation lookup = new XmppGeneralManager.LookupOperation(groupId);
        OperationQueue.enqueueOn(XmppGeneralManager.getOrCreate(), lookup, getHandler(), new Runnable() {

            @Override
            public void run() {
                final List<XmppUser> contactsWithinGroup = lookup.getUsers();
                collectContacts(contactsWithinGroup, true);
                // Both lists are cleared and rebuilt, so repeated syncs do not add duplicates.
                addedContacts.clear();
                roster.clear();
                roster.addAll(contactsWithinGroup);
                ContactsService contactsService = ContactsService.getInstance();
                // If the service is missing, addedContacts stays empty while roster is still
                // refilled.
                if (contactsService != null) {
                    List<String> externalContacts = new ArrayList<String>();
                    List<String> indoonaContacts = new ArrayList<String>();
                    for (XmppUser user : contactsWithinGroup) {
                        UserAddress ua = contactsService.findContact(user.getDisplayId());
                        // Found contacts are added as they are; unknown ones get a placeholder
                        // built below.
                        if (ua == null) {
                            if (user.isExternal()) {
                                ContactProfile cp = new ContactProfile(user.getName());
                                cp.setIdentifier(user.getDisplayId());
                                ua = cp;
                                // Only external ids that are not yet discovered are queued for
                                // fetchContacts.
                                if (contactsService.lookupDiscovered(user.getDisplayId(), false) == null) {
                                    // Not cached yet.
                                    externalContacts.add(user.getDisplayId());
                                }
                            } else if (XmppUtils.isXPrefixed(user.getDisplayId())) {
                                ContactProfile cp = new ContactProfile(user.getName());
                                cp.setIdentifier(user.getDisplayId());
                                ua = cp;
                                if (contactsService.lookupDiscovered(user.getDisplayId(), false) == null) {
                                    // Not cached yet.
                                    externalContacts.add(user.getDisplayId());
                                }
                            } else {
                                Person p = new Person();
                                p.setEmail(user.getDisplayId());
                                p.setLastName(user.getDisplayName());
                                if ("e164".equals(user.getType())) {
                                    p.setFirstName(user.getDomain());
                                }
                                ua = p;
                                // Non-external unknown ids are always queued for fetchUsers,
                                // whether cached or not.
                                indoonaContacts.add(user.getDisplayId());
                            }
                        }
                        addedContacts.add(ua);
                    }
                    // Request contact profiles update.
                    XmppGeneralManager.getOrCreate().fetchContacts(externalContacts, null, null);
                    // Refresh profiles.
                    XmppGeneralManager.getOrCreate().fetchUsers(indoonaContacts, null, null);
                }
            }

        }, null, 0L);

    }

    private void startCall() {
        ContactsService contactsService = getMainActivity().getContactsService();
        // Nothing happens when chatId2 or the contacts service is null. A known contact is called
        // directly; otherwise the user is fetched first.
        if (chatId2 != null && contactsService != null) {
            Person p = contactsService.getIndoonaContactById(chatId2);
            if (p != null) {
                CallService.callContact(this, p);
            } else {
                List<String> contacts = new ArrayList<String>();
                contacts.add(chatId2);
                final XmppGeneralManager.FetchUsersOperation task = new XmppGeneralManager.FetchUsersOperation(contacts);
                OperationQueue.enqueueOn(XmppGeneralManager.getOrCreate(), task, getHandler(), new Runnable() {

                    @Override
                    public void run() {
                        List<XmppUser> users = task.getUsers();
                        // Only the first fetched user is called. An empty result starts no call.
                        if (users.size() > 0) {
                            XmppUser user = users.get(0);
                            CallService.callNumberWithLookup(ChatFragment.this, user.getDomain(), user.getDisplayName(), user.getDisplayId());
                        }
                    }
                }, null, 0L);
            }
        }
    }

    private void showBlockedUserDialog() {
        if (getMainActivity() != null) {
            getMainActivity().showOkDialog(null, getString(R.string.userinfo_unable_start_conversation_blocked_user, displayName),
                    (DialogInterface.OnClickListener) null);
        }
    }

    /**
     * Starts the audio recording operation.
     */
    private void startAudioRecording() {

        new Thread(new Runnable() {

            @Override
            public void run() {
                // The recorder is the lock shared with stopAudioRecording. Checking isRecording
                // and setting it up therefore happen as one step, and a start call made while
                // already recording does nothing.
                synchronized (mediaRecorder) {
                    if (!isRecording) {
                        // reset() returns the recorder to its initial state so it can be set up
                        // again after an earlier recording or failure. MediaRecorder needs its
                        // setters in this order: source, format, encoder, output file, prepare,
                        // start.
                        mediaRecorder.reset();
                        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                        // Below API 10 the encoder stays 0, the same value as
                        // AudioEncoder.DEFAULT.
                        int encoder = 0;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                            try {
                                // AAC is read by reflection. If the field is missing, the catch
                                // falls back to DEFAULT. Channel count, sample rate and bit rate
                                // are only set on this path: mono, 11025 Hz, 20000 bit/s. At 2500
                                // bytes per second, a full minute is about 150000 bytes of audio.
                                encoder = MediaRecorder.AudioEncoder.class.getDeclaredField("AAC").getInt(null);
                                mediaRecorder.setAudioChannels(1);
                                mediaRecorder.setAudioSamplingRate(11025);
                                mediaRecorder.setAudioEncodingBitRate(20000);
                            } catch (Exception e) {
                                ExceptionLogger.getInstance().logException("General", "Audio note, failed to set AAC, using default one", e);
                                encoder = MediaRecorder.AudioEncoder.DEFAULT;
                            }
                        }
                        mediaRecorder.setAudioEncoder(encoder);
                        // Recording is capped at 60 * 1000 = 60000 ms, one minute.
                        mediaRecorder.setMaxDuration(60 * 1000);
                        try {
                            audioFile = MediaUtils.createSoundTempFile();
                            mediaRecorder.setOutputFile(audioFile.getAbsolutePath());
                            mediaRecorder.prepare();
                            // lastSeenId holds the wall-clock start time in milliseconds.
                            // stopAudioRecording measures the duration from it, and -1 means no
                            // recording was started.
                            lastSeenId = System.currentTimeMillis();
                            mediaRecorder.start();
                            // isRecording becomes true only after start() returns. If prepare() or
                            // start() throws, it stays false and the block below restores the
                            // compose view.
                            isRecording = true;
                            // This code runs on a background thread, so the chronometer is started
                            // through the handler on the UI thread.
                            getHandler().post(new Runnable() {

                                @Override
                                public void run() {
                                    recordingChronometer.setBase(SystemClock.elapsedRealtime());
                                    recordingChronometer.start();
                                }
                            });
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // This is reached whenever an IllegalStateException or IOException left
                        // isRecording false. It switches back to the compose view and shows the
                        // error on the UI thread.
                        if (!isRecording) {
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (voiceRecorder != null) {
                                        voiceRecorder.showFirst();
                                    }
                                    getMainActivity().showErrorDialog(getString(R.string.alert_audio_recording_error));
                                }
                            });
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Stops the audio recording if any. Sends the audio note if long enough otherwise asks the user if
     * he wants to submit the audio note.
     * 
     * @param deleteData
     *            when true the recording is stopped without being sent
     */
    private void stopAudioRecording(boolean deleteData) {
        // time stays 0 when no recording was started. Resetting lastSeenId to -1 makes a second
        // stop call compute 0 again.
        long time = 0;
        if (lastSeenId >= 0) {
            // We started recording, not if we stopped.
            time = System.currentTimeMillis() - lastSeenId;
        }
        lastSeenId = -1;

        boolean isStopped = false;
        synchronized (mediaRecorder) {
            if (isRecording) {
                try {
                    // MediaRecorder.stop() throws a RuntimeException when no valid data was
                    // recorded, for example when it is called right after start(). The finally
                    // block clears the flag either way, so the next start is not blocked.
                    mediaRecorder.stop();
                } catch (RuntimeException re) {
                    re.printStackTrace();
                } finally {
                    isRecording = false;
                }
                isStopped = true;
            }
        }

        // The note is only handled when this call actually stopped a recording, deleteData is
        // false and an activity is present. In every other case nothing is sent.
        if (!deleteData && isStopped && getMainActivity() != null) {
            recordingChronometer.stop();
            // Recordings of at least 1500 ms are sent at once. Shorter ones, including a time of
            // 0, ask for confirmation first. For example, a stop after 1200 ms shows the dialog.
            if (time >= 1500) {
                sendAudioNote();
            } else {
                getMainActivity().showOkCancelDialog("", getString(R.string.alert_audio_recording_send_text), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendAudioNote();
                    }
                }, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling clears isSendingAudio. sendAudioNote clears it on the
                        // confirming path, so both choices reset the flag.
                        isSendingAudio = false;
                    }
                });
            }
        }
    }

    private void sendAudioNote() {
        isSendingAudio = false;
        // If audioFile was never created, nothing is sent.
        if (audioFile != null) {
            Uri audioAttachment = Uri.fromFile(audioFile);
            // The same id is passed to the local file message and to the attachment request, so
            // both refer to one message.
            String messageId = XmppUtils.randomUuid();
            sendFileMessage(messageId, "voice", audioAttachment);
            sendAttachmentRequest(messageId, new Message2.Attachment("voice", audioAttachment, null));
        }
    }

    private void sendComposedMessage() {
        if (messageInput != null && messageInput.getText() != null) {
            // Input is trimmed, so whitespace-only text is not sent and stays in the field. The
            // field is cleared before sending.
            String text = messageInput.getText().toString().trim();
            if (!TextUtils.isEmpty(text)) {
                // Commit message.
                messageInput.setText("");
                // The same id links the local text message and the chat request.
                String messageId = XmppUtils.randomUuid();
                stopRecorder();
                sendTextMessage(messageId, text);
                sendChatRequest(messageId, text);
            }
        }
    }

    @Override
    @SuppressLint({ "InlinedApi", "NewApi" })
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_chat, container, false);

        // Checked positions are restored only from HONEYCOMB on, the same condition under which
        // multi-choice modal mode is set below.
        if (savedInstanceState != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            selectedPositions = (ArrayList<Integer>) savedInstanceState.get("KEY_CHECKED_ITEMS");
        }

        emojiPanel = (RelativeLayout) v.findViewById(R.id.write_interface_ll);

        blockedContainer = (RelativeLayout) v.findViewById(R.id.info_message_interface_rl);
        infoMessageText = (TextView) v.findViewById(R.id.info_message_tv);
        blockedHint = (TextView) v.findViewById(R.id.info_message_button_tv);
        blockedHint.setText(getString(R.string.userinfo_unblock_user_action).toUpperCase());
        blockedHint.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmUnblockUser();
            }
        });
        
        backgroundImage = (ImageView) v.findViewById(R.id.conversation_iv);
        backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        refreshLayout = (StickyListHeadersSwipeRefreshLayout) v.findViewById(R.id.swipe_refresh);
        // Pull-to-refresh is enabled only after the first page and while older history remains.
        refreshLayout.setEnabled(!firstPage && !historyExhausted);
        refreshLayout.setColorSchemeResources(R.color.primary, R.color.light_green_600, R.color.red_600);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                if (messageAdapter != null) {
                    // The current item count is stored before the older page is requested.
                    unreadCount = messageAdapter.getCount();
                }
                AnalyticsFacade.getInstance().sendEvent("Chat", "Request", "OldHistory");
                canLoadMore = true;
                loadHistoryPage(chatId, false);
            }
        });
        messageList = (StickyListHeadersListView) v.findViewById(R.id.conversation_lv);
        messageList.setOnItemClickListener(this);
        messageList.setOnItemLongClickListener(this);
        // The list starts at the newest message at the bottom. With TRANSCRIPT_MODE_NORMAL it
        // scrolls to new items only when already at the bottom.
        messageList.setStackFromBottom(true);
        messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        messageList.setDivider(null);
        // A cache color hint of 0 is transparent, so the background image stays visible while
        // scrolling.
        messageList.getWrappedList().setCacheColorHint(0);
        messageList.getWrappedList().setScrollingCacheEnabled(false);
        refreshLayout.setStickyListHeadersListView(messageList);

        // CHOICE_MODE_MULTIPLE_MODAL needs API 11, so older platforms fall back to single choice.
        // chatNotifier must be non-null here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            messageList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        } else {
            messageList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            messageList.setMultiChoiceModeListener(chatNotifier.getCallback());
        }

        ViewSwitcher messageVS = (ViewSwitcher) v.findViewById(R.id.toggle_compose_message_vs);
        voiceRecorder = new ViewSwitcherPair(getActivity(), messageVS, R.id.compose_message_ll, R.id.audio_recording_ll);
        voiceRecorder.showFirst();

        ViewSwitcher recordViewSwitcher = (ViewSwitcher) v.findViewById(R.id.toggle_send_button_vs);
        final ViewSwitcherPair recordPair = new ViewSwitcherPair(getActivity(), recordViewSwitcher, R.id.record_audio_ib, R.id.send_ib);
        recordPair.showFirst();
        ((ImageButton) recordPair.getFirstView()).setOnTouchListener(new RecordButtonTouchListener(getActivity()));
        recordingChronometer = (Chronometer) v.findViewById(R.id.audio_recording_time_tv);
        messageInput = (EditText) v.findViewById(R.id.compose_et);
        messageInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count > 0 means characters were inserted; deletions do not trigger this.
                if (count > 0) {
                    startRecorder();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // noop
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text shows the record button, otherwise the send button. Clearing the
                // field after sending brings the record button back.
                if (s.length() == 0) {
                    recordPair.showFirst();
                } else {
                    recordPair.showSecond();
                }
            }
        });

        ((ImageButton) recordPair.getSecondView()).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendComposedMessage();
            }
        });

        mediaButtonsBar = v.findViewById(R.id.media_buttons_bar);
        mediaBarToggle = (ImageButton) v.findViewById(R.id.toggle_media_bar_ib);
        mediaBarToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMediaBar(false);
            }
        });

        emojiButton = (ImageButton) v.findViewById(R.id.action_sticker);
        emojiButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (keyboardToggle.isVisible()) {
                    switch (inputMode) {
                        case EMOJI:
                            // Switch to sticker panel.
                            AnalyticsFacade.getInstance().sendEvent("Chat", "Enter", "Stickers");
                            setInputMode(InputMode.STICKER);
                            break;
                        case STICKER:
                            // Toggle to soft keyboard.
                            keyboardToggle.toggle();
                            break;
                        default:
                            // Switch to sticker panel and toggle to sticker panel.
                            AnalyticsFacade.getInstance().sendEvent("Chat", "Enter", "Stickers");
                            setInputMode(InputMode.STICKER);
                            keyboardToggle.toggle();
                            break;
                    }
                } else {
                    // Switch to sticker panel and show it.
                    AnalyticsFacade.getInstance().sendEvent("Chat", "Enter", "Stickers");
                    setInputMode(InputMode.STICKER);
                    keyboardToggle.toggle();
                }
            }
        });

        initPhotoButton(v);
        initVideoButton(v);
        initContactButton(v);
        initFileButton(v);
        initGalleryButton(v);
        initLocationButton(v);
        initPaymentButton(v);
        initEmojiButton(v);

        ViewSwitcher footerSwitcher = (ViewSwitcher) v.findViewById(R.id.footer_panel);
        emojiStickerPanel = new ViewSwitcherPair(getActivity(), footerSwitcher, R.id.stickers_fragment, R.id.emoji_fragment);

        keyboardToggle = new SoftKeyboardToggle(getActivity(), footerSwitcher, messageInput, v, new SoftKeyboardToggle.KeyboardVisibilityListener() {

            @Override
            public void onVisibilityChanged(boolean visible) {
                if (visible) {
                    switch (inputMode) {
                        case STICKER:
                            // Toggled to sticker panel. Show Keyboard.
                            emojiButton.setImageResource(R.drawable.ic_action_keyboard_inverse);
                            emojiButton2.setImageResource(R.drawable.ic_action_emoji_inverse);
                            break;
                        case EMOJI:
                            // Toggled to emoji panel, show stickers.
                            emojiButton.setImageResource(R.drawable.ic_action_stickers);
                            emojiButton2.setImageResource(R.drawable.ic_action_keyboard_inverse);
                            break;
                        default:
                            // Toggled to Keyboard, show stickers and emojis.
                            emojiButton.setImageResource(R.drawable.ic_action_stickers);
                            emojiButton2.setImageResource(R.drawable.ic_action_emoji_inverse);
                            break;
                    }
                } else {
                    emojiButton.setImageResource(R.drawable.ic_action_stickers);
                    emojiButton2.setImageResource(R.drawable.ic_action_emoji_inverse);
                }
                
                if (visible && inputMode == InputMode.EMOJI) {
                    // Auto-close the attachments bar when keyboard is toggled.
                    toggleMediaBar(true);
                }
            }
        });

        setupActionBar();
        if (blocked) {
            updateBlockedView(true);
        }

        ContactsService contactsService = ContactsService.getInstance();
        // Only contacts that are a ContactProfile and not blocked have their state refreshed.
        if (contactsService != null && contactsService.findContact(chatId2) != null && !blocked) {
            UserAddress ua = contactsService.findContact(chatId2);
            if (ua instanceof ContactProfile) {
                refreshContactState((ContactProfile) ua);
            }
        }

        UiUtils.hideKeyboard(getActivity(), messageInput);
        dialogFragment = null;
        messageAdapter = new ChatAdapter(getMainActivity(), getHandler(), groupId, messageList.getWrappedList(), allMessages);
        return v;
    }
    private void toggleMediaBar(boolean mustHide) {
        // mustHide forces the bar closed whatever its current visibility. In sticker mode the
        // keyboard toggle is hidden as well.
        if (mustHide || mediaButtonsBar.getVisibility() == View.VISIBLE) {
            mediaButtonsBar.setVisibility(View.GONE);
            mediaBarToggle.setImageResource(R.drawable.ic_action_attachments);
            if (inputMode == InputMode.STICKER) {
                //We should close the keyboard in this case
                keyboardToggle.setVisible(false);
            }
        } else {
            mediaButtonsBar.setVisibility(View.VISIBLE);
            mediaBarToggle.setImageResource(R.drawable.ic_action_attachments);
        }
    }


    private void updateTitle() {
        // When the fragment is not added or the custom title is not inflated, the activity title
        // is set instead.
        if (isAdded() && actionBarTitle != null) {
            actionBarTitle.setText(displayName);
        } else {
            if (getMainActivity() != null) {
                getMainActivity().setTitle(displayName);
            }
        }

    }

    private void updateSubtitle() {
        if (isAdded() && actionBarSubtitle != null) {
            UserAddress ua = null;
            ContactsService cs = getMainActivity().getContactsService();
            if (cs != null) {
                ua = cs.findContact(chatId2);
            }
            // Contacts that are not a ContactProfile leave the subtitle unchanged. The "unique"
            // tag hides it.
            if (ua instanceof ContactProfile) {
                if (((ContactProfile) ua).hasTag("unique")) {
                    actionBarSubtitle.setVisibility(View.GONE);
                } else {
                    actionBarSubtitle.setText(((ContactProfile) ua).getProfileName());
                    actionBarSubtitle.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    /**
     * Sets up the action bar with the custom chat title view.
     */
    public void setupActionBar() {
        // The activity and its support action bar are used without null checks.
        final BaseActivity activity = getMainActivity();
        final ActionBar actionBar = activity.getSupportActionBar();
        actionBar.e(true);
        actionBar.b(true);
        actionBar.d(true);
        actionBar.c(false);
        // A new custom view is inflated on every call. It replaces the previous one and rebinds
        // the title, subtitle and avatar fields.
        final View customView = View.inflate(getActivity(), R.layout.view_chat_ab_custom_view, null);
        customView.setClickable(false);
        actionBar.setCustomView(customView);
        View titles = customView.findViewById(R.id.wrapper);
        titles.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openContactInfo();
            }
        });
        actionBarTitle = (TextView) customView.findViewById(R.id.action_bar_title);
        actionBarSubtitle = (TextView) customView.findViewById(R.id.action_bar_subtitle);
        avatarView = (ImageView) customView.findViewById(R.id.action_bar_icon);
        // The fields are assigned above first because updateTitle and updateSubtitle skip or fall
        // back when they are null.
        updateTitle();
        updateSubtitle();
        showAvatar2(avatarUrl);
    }

    // Intentionally empty.
    private void noop() {}

}
