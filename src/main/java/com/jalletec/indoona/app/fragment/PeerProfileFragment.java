package com.jalletec.indoona.app.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rockerhieu.emojicon.EmojiconsFragment;
import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.ChatActivity;
import com.jalletec.indoona.app.activity.ChatMultiUserInitializerActivity;
import com.jalletec.indoona.app.helpers.UiUtils;
import com.jalletec.indoona.app.ui.AvatarBuilder;
import com.jalletec.indoona.app.ui.SoftKeyboardToggle;
import com.jalletec.indoona.core.call.SipController;
import com.jalletec.indoona.core.model.Person;
import com.jalletec.indoona.core.model.UserAddress;
import com.jalletec.indoona.core.model.XmppUser;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.XmppGeneralManager;
import com.jalletec.indoona.core.roster.RosterContact;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.util.ContactsUtils;
import com.jalletec.indoona.core.util.XmppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Profile of a peer or a group, given by the ChatActivity.EXTRA_PEER_* arguments. A peer shows its
 * name, number and avatar, and is blocked, unblocked or its chat deleted. A group shows its subject
 * (edited with the emoji keyboard, sent on the keyboard's done), its policy, its avatar and its
 * members, who are added and removed; the group is left, or cloned into a new group with the same
 * members. Each change goes to the server, and the activity's result carries the changed values
 * back to the chat: "EXTRA_STATUS" (EXTRA_STATUS_UPDATE, EXTRA_STATUS_DELETE or EXTRA_STATUS_CLONE),
 * "EXTRA_GALLERY_AVATAR_URL", "EXTRA_POLICY", "EXTRA_GALLERY_PEER_NAME" and "EXTRA_BLOCKED".
 */
public class PeerProfileFragment extends AvatarFragment implements EmojiconsFragment.OnEmojiconBackspaceClickedListener, com.rockerhieu.emojicon.EmojiconGridFragment.OnEmojiconClickedListener {
	private String peerJid;
	private String peerXid;
	private String displayName;
	private String policy;
	private boolean blocked;
	private boolean isGroupChat;
	private final List<XmppUser> members = new ArrayList<XmppUser>();
	private EditText subjectInput;
	private SoftKeyboardToggle emojiPanel;
	private LinearLayout membersLayout;
	private TextView blockButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			peerJid = args.getString(ChatActivity.EXTRA_PEER_JID);
			peerXid = args.getString(ChatActivity.EXTRA_PEER_XID);
			displayName = args.getString(ChatActivity.EXTRA_PEER_DISPLAY_NAME);
			avatarUrl = args.getString(ChatActivity.EXTRA_PEER_AVATAR_URL);
		}
		isGroupChat = XmppUtils.isLocalDomain(peerJid);
		blocked = isGroupChat ? false : ContactsUtils.isBlocked(peerXid);
		// the policy is not passed: it is the roster entry's, as the chat reads it
		if (isGroupChat && XmppGeneralManager.trimCompleted() != null) {
			RosterContact entry = XmppGeneralManager.trimCompleted().findEntry(peerJid);
			if (entry != null && entry.getRosterEntry() != null) {
				policy = entry.getRosterEntry().getPolicy();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_peer_profile, container, false);
		avatarView = (ImageView) root.findViewById(R.id.avatar_iv);
		subjectInput = (EditText) root.findViewById(R.id.subject_et);
		membersLayout = (LinearLayout) root.findViewById(R.id.members_ll);
		blockButton = (TextView) root.findViewById(R.id.action_block);
		TextView nameView = (TextView) root.findViewById(R.id.name_tv);
		TextView numberView = (TextView) root.findViewById(R.id.number_tv);
		final CheckBox policyBox = (CheckBox) root.findViewById(R.id.policy_cb);
		TextView deleteButton = (TextView) root.findViewById(R.id.action_delete);
		String name = displayName;
		if (isGroupChat) {
			nameView.setVisibility(View.GONE);
			numberView.setVisibility(View.GONE);
			blockButton.setVisibility(View.GONE);
			subjectInput.setText(displayName);
			subjectInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						renameGroup(subjectInput.getText().toString().trim());
					}
					return false;
				}
			});
			subjectInput.setOnTouchListener(new UiUtils.DrawableClickListener(subjectInput, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					emojiPanel.toggle();
				}
			}));
			emojiPanel = new SoftKeyboardToggle(getActivity(), (ViewGroup) root.findViewById(R.id.footer_panel), subjectInput, root, new SoftKeyboardToggle.KeyboardVisibilityListener() {
				@Override
				public void onVisibilityChanged(boolean visible) {
					subjectInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, visible ? R.drawable.ic_action_keyboard_inverse : R.drawable.ic_action_emoji_inverse, 0);
				}
			});
			// checked is the "close" policy
			policyBox.setChecked("close".equals(policy));
			policyBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					changePolicy(policyBox.isChecked() ? "close" : "open");
				}
			});
			avatarView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showAvatarOptionsDialog(getString(R.string.registration_avatar_select), getString(R.string.registration_avatar_cancel));
				}
			});
			root.findViewById(R.id.action_add_member).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pickMembers();
				}
			});
			root.findViewById(R.id.action_clone).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cloneGroup();
				}
			});
			deleteButton.setText(R.string.roster_action_leave_group);
			loadMembers();
		} else {
			subjectInput.setVisibility(View.GONE);
			policyBox.setVisibility(View.GONE);
			membersLayout.setVisibility(View.GONE);
			root.findViewById(R.id.action_add_member).setVisibility(View.GONE);
			root.findViewById(R.id.action_clone).setVisibility(View.GONE);
			name = getContactData(peerXid, displayName).getDisplayName();
			nameView.setText(name);
			UserAddress contact = ContactsService.getInstance() != null ? ContactsService.getInstance().findContact(peerXid) : null;
			numberView.setText(contact instanceof Person ? ((Person) contact).getPhone() : peerXid);
			updateBlockButton();
			blockButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmBlock();
				}
			});
			deleteButton.setText(R.string.roster_action_delete_chat);
		}
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDelete();
			}
		});
		getActivity().setTitle(name);
		new AvatarBuilder(getActivity())
				.setFullName(peerXid, name)
				.setImageUrl(avatarUrl)
				.setSizeResource(R.dimen.user_avatar_big)
				.loadInto(avatarView);
		return root;
	}

	/**
	 * Queues the operation on the XMPP queue; onSuccess runs on this fragment's handler, a failure
	 * shows an error.
	 */
	private void enqueue(OperationQueue.Operation<?, ?> operation, Runnable onSuccess) {
		OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), operation, getHandler(), onSuccess, new Runnable() {
			@Override
			public void run() {
				if (getMainActivity() != null) {
					getMainActivity().showErrorDialog(getString(R.string.alert_operation_failed));
				}
			}
		}, 0L);
	}

	/**
	 * The activity's result: the status and the values the chat shows. An update is set without
	 * finishing, so the chat gets the last one when the user goes back.
	 */
	private Intent setResult(String status) {
		Intent intent = new Intent();
		intent.putExtra("EXTRA_STATUS", status);
		intent.putExtra("EXTRA_GALLERY_AVATAR_URL", avatarUrl);
		intent.putExtra("EXTRA_POLICY", policy);
		intent.putExtra("EXTRA_GALLERY_PEER_NAME", displayName);
		intent.putExtra("EXTRA_BLOCKED", blocked);
		if (getActivity() != null) {
			getActivity().setResult(Activity.RESULT_OK, intent);
		}
		return intent;
	}

	private void finishWith(String status) {
		setResult(status);
		if (getActivity() != null) {
			getActivity().finish();
		}
	}

	private void renameGroup(final String subject) {
		if (subject.isEmpty()) {
			getMainActivity().showErrorDialog(getString(R.string.group_name_mandatory_alert));
			return;
		}
		enqueue(new XmppGeneralManager.ContactSearchOperation(peerJid, subject), new Runnable() {
			@Override
			public void run() {
				displayName = subject;
				if (getActivity() != null) {
					getActivity().setTitle(subject);
				}
				setResult("EXTRA_STATUS_UPDATE");
			}
		});
	}

	private void changePolicy(final String newPolicy) {
		enqueue(new XmppGeneralManager.ContactRenameOperation(peerJid, newPolicy), new Runnable() {
			@Override
			public void run() {
				policy = newPolicy;
				setResult("EXTRA_STATUS_UPDATE");
			}
		});
	}

	/**
	 * The members as the server lists them, one row each; a tap on a row other than mine removes
	 * that member once confirmed.
	 */
	private void loadMembers() {
		final XmppGeneralManager.LookupOperation lookup = new XmppGeneralManager.LookupOperation(peerJid);
		enqueue(lookup, new Runnable() {
			@Override
			public void run() {
				members.clear();
				if (lookup.getUsers() != null) {
					members.addAll(lookup.getUsers());
				}
				if (getActivity() == null) {
					return;
				}
				String me = XmppUtils.getLocalXid(true);
				membersLayout.removeAllViews();
				for (final XmppUser member : members) {
					TextView row = new TextView(getActivity());
					row.setPadding(0, 16, 0, 16);
					final String name = getContactData(member.getDisplayId(), member.getDisplayName()).getDisplayName();
					if (member.getDisplayId().equals(me)) {
						row.setText(R.string.group_participant_myself);
					} else {
						row.setText(name);
						row.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								getMainActivity().showOkCancelDialog(null, getString(R.string.peer_profile_remove_member_message, name),
										new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										removeMember(member);
									}
								}, null);
							}
						});
					}
					membersLayout.addView(row);
				}
			}
		});
	}

	private void removeMember(XmppUser member) {
		String memberJid = XmppUtils.joinJid(member.getDisplayId(), XmppUtils.getConfigDomain(true));
		enqueue(new XmppGeneralManager.ContactUpdateOperation(peerJid, memberJid), new Runnable() {
			@Override
			public void run() {
				loadMembers();
			}
		});
	}

	/**
	 * The members other than me, as the contact picker takes them: the known contact, or one made
	 * from the member.
	 */
	private ArrayList<UserAddress> otherMembers() {
		ArrayList<UserAddress> others = new ArrayList<UserAddress>();
		String me = XmppUtils.getLocalXid(true);
		for (XmppUser member : members) {
			UserAddress address = ContactsService.getInstance() != null ? ContactsService.getInstance().findContact(member.getDisplayId()) : null;
			if (address == null) {
				address = UserAddress.fromUser(member);
			}
			if (address != null && !member.getDisplayId().equals(me)) {
				others.add(address);
			}
		}
		return others;
	}

	/**
	 * The group screens of ChatMultiUserInitializerActivity, hosting the fragment with this group's
	 * subject, avatar, policy and members other than me; mode is CHAT_MULTI_CHAT_ADD or
	 * CHAT_MULTI_CHAT_CLONE.
	 */
	private Bundle groupExtras(String fragment, String mode) {
		Bundle bundle = new Bundle();
		bundle.putString("CHAT_MULTI_FRAGMENT", fragment);
		bundle.putString("CHAT_MULTI_SUBJECT", displayName);
		bundle.putString("CHAT_MULTI_URL_AVATAR", avatarUrl);
		bundle.putString("CHAT_MULTI_POLICY", policy);
		bundle.putBoolean(mode, true);
		bundle.putSerializable("CHAT_MULTI_XMPP_USERS", otherMembers());
		return bundle;
	}

	/** The app's contact picker, without the members; the picked ones are invited on its result. */
	private void pickMembers() {
		Bundle bundle = groupExtras(ChatMultiUserAddressBookFragment.class.getCanonicalName(), "CHAT_MULTI_CHAT_ADD");
		startActivityForResult(new Intent(getActivity(), ChatMultiUserInitializerActivity.class).putExtras(bundle), 10201);
	}

	/**
	 * The group setup in clone mode: it creates the new group with these members and opens its
	 * chat, and this chat closes.
	 */
	private void cloneGroup() {
		Bundle bundle = groupExtras(ChatMultiUserSetupFragment.class.getCanonicalName(), "CHAT_MULTI_CHAT_CLONE");
		startActivity(new Intent(getActivity(), ChatMultiUserInitializerActivity.class).putExtras(bundle));
		// the result the activity holds takes the setup's extras too
		setResult("EXTRA_STATUS_CLONE").putExtras(bundle);
		getActivity().finish();
	}

	@Override
	protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
		super.handleActivityResult(requestCode, resultCode, data);
		if (requestCode == 10201 && resultCode == Activity.RESULT_OK && data != null) {
			List<String> jids = new ArrayList<String>();
			for (String xid : data.getStringArrayListExtra("RESULT_JIDS")) {
				jids.add(XmppUtils.joinJid(xid, XmppUtils.getConfigDomain(true)));
			}
			enqueue(new XmppGeneralManager.GroupMembersOperation(peerJid, jids), new Runnable() {
				@Override
				public void run() {
					loadMembers();
				}
			});
		}
	}

	private void updateBlockButton() {
		blockButton.setText(blocked ? R.string.userinfo_unblock_user_action : R.string.peer_profile_block_action);
	}

	/** Blocks the peer (PeerStatusOperation) or unblocks it (PeerNameOperation), once confirmed. */
	private void confirmBlock() {
		String name = getContactData(peerXid, displayName).getDisplayName();
		getMainActivity().showOkCancelDialog(getString(R.string.roster_block_user_title),
				getString(blocked ? R.string.roster_unblock_user_message : R.string.peer_profile_block_message, name),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (blocked) {
					final XmppGeneralManager.PeerNameOperation op = new XmppGeneralManager.PeerNameOperation(peerJid);
					enqueue(op, new Runnable() {
						@Override
						public void run() {
							ContactsService service = ContactsService.getInstance();
							if (service != null) {
								service.removeBlockedUser(org.jivesoftware.smack.util.StringUtils.parseName(op.getPeerName()));
							}
							onBlockChanged(false);
						}
					});
				} else {
					final XmppGeneralManager.PeerStatusOperation op = new XmppGeneralManager.PeerStatusOperation(peerJid);
					enqueue(op, new Runnable() {
						@Override
						public void run() {
							ContactsService service = ContactsService.getInstance();
							if (service != null) {
								service.addBlockedContact(org.jivesoftware.smack.util.StringUtils.parseName(op.getPeerStatus()), peerXid);
							}
							onBlockChanged(true);
						}
					});
				}
			}
		}, null);
	}

	private void onBlockChanged(boolean nowBlocked) {
		blocked = nowBlocked;
		if (getActivity() != null) {
			updateBlockButton();
		}
		setResult("EXTRA_STATUS_UPDATE");
	}

	/**
	 * Once confirmed, a group is left (ContactInfoOperation) and a peer's chat deleted
	 * (RosterRemoveOperation) with its history; then the chat closes.
	 */
	private void confirmDelete() {
		String name = isGroupChat ? displayName : getContactData(peerXid, displayName).getDisplayName();
		getMainActivity().showOkCancelDialog(getString(isGroupChat ? R.string.group_leave_room_title : R.string.alert_title_delete_item),
				getString(isGroupChat ? R.string.group_leave_room_message : R.string.roster_delete_conversations, name),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (isGroupChat) {
					enqueue(new XmppGeneralManager.ContactInfoOperation(peerJid), new Runnable() {
						@Override
						public void run() {
							SipController.getInstance().hangUpPeer(peerJid);
							finishWith("EXTRA_STATUS_DELETE");
						}
					});
				} else {
					enqueue(new XmppGeneralManager.RosterRemoveOperation(peerJid), new Runnable() {
						@Override
						public void run() {
							// its history goes too, as a chat deleted from the list
							OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), XmppGeneralManager.ListOperation.newSingleRequest(peerJid), null, null, null, 0L);
							finishWith("EXTRA_STATUS_DELETE");
						}
					});
				}
			}
		}, null);
	}

	@Override
	public void prepareAvatar() {
		hideKeyboard();
	}

	@Override
	public String getAvatarUserId() {
		return peerXid;
	}

	/** The new avatar goes to the group (ContactCreateOperation). */
	@Override
	public void updateAvatarView() {
		if (avatarUrl.isEmpty()) {
			avatarView.setImageResource(R.drawable.ic_action_groupavatar);
		}
		enqueue(new XmppGeneralManager.ContactCreateOperation(peerJid, avatarUrl), new Runnable() {
			@Override
			public void run() {
				setResult("EXTRA_STATUS_UPDATE");
			}
		});
	}

	@Override
	public boolean hasAvatar() {
		return true;
	}

	@Override
	public void onEmojiconBackspaceClicked(View v) {
		EmojiconsFragment.backspace(subjectInput);
	}

	@Override
	public void onEmojiconClicked(com.rockerhieu.emojicon.emoji.Emojicon emojicon) {
		EmojiconsFragment.input(subjectInput, emojicon);
	}
}
