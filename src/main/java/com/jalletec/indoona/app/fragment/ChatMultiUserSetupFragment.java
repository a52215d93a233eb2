/*
 * Collects the subject, avatar and open-or-close policy for a new group and passes them to the
 * address book step. State comes from the fragment arguments on first creation and from the
 * saved-instance bundle afterwards, with the policy starting as open. The subject is capped at 25
 * characters by an InputFilter and at 25 UTF-8 bytes by a TextWatcher, and submit checks the
 * trimmed length again. Continue starts ChatMultiUserInitializerActivity with
 * ChatMultiUserAddressBookFragment and every collected value, and cancel ends the host with
 * RESULT_CANCELED.
 */
package com.jalletec.indoona.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.rockerhieu.emojicon.EmojiconsFragment;
import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.activity.ChatMultiUserInitializerActivity;
import com.jalletec.indoona.app.helpers.UiUtils;
import com.jalletec.indoona.app.helpers.ViewUtils;
import com.jalletec.indoona.app.ui.SoftKeyboardToggle;
import com.jalletec.indoona.core.model.UserAddress;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Emoji picks and backspaces from the emoji panel are applied to subjectInput.
 */
public class ChatMultiUserSetupFragment extends AvatarFragment implements EmojiconsFragment.OnEmojiconBackspaceClickedListener, com.rockerhieu.emojicon.EmojiconGridFragment.OnEmojiconClickedListener {
	private EditText subjectInput;
	private SoftKeyboardToggle emojiPanel;
	private boolean chatClone;
	private ArrayList<String> xids;
	private View rootView;
	private ArrayList<UserAddress> xmppUsers;

	public ChatMultiUserSetupFragment() {
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A saved bundle takes precedence over the arguments; the arguments path leaves avatarUrl
		// as inherited.
		if (savedInstanceState != null) {
			this.xids = savedInstanceState.getStringArrayList("CHAT_MULTI_XIDS");			
			// avatarTitles holds the group policy, "open" or "close", and is stored under the
			// policy key.
			this.avatarTitles = savedInstanceState.getString("CHAT_MULTI_POLICY");
			this.avatarUrl = savedInstanceState.getString("CHAT_MULTI_URL_AVATAR");
			this.chatClone = savedInstanceState.getBoolean("CHAT_MULTI_CHAT_CLONE");
			this.xmppUsers = (ArrayList<UserAddress>) savedInstanceState.getSerializable("CHAT_MULTI_XMPP_USERS");			
        }
        else {
            // A new setup starts open; getArguments() must be non-null here.
            this.avatarTitles = "open";
			this.xids = getArguments().getStringArrayList("CHAT_MULTI_XIDS");
			this.chatClone = getArguments().getBoolean("CHAT_MULTI_CHAT_CLONE");
			this.xmppUsers = (ArrayList<UserAddress>) getArguments().getSerializable("CHAT_MULTI_XMPP_USERS");			
        }
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    outState.putStringArrayList("CHAT_MULTI_XIDS", this.xids);
	    outState.putString("CHAT_MULTI_POLICY", this.avatarTitles);
	    outState.putString("CHAT_MULTI_URL_AVATAR", this.avatarUrl);
	    outState.putBoolean("CHAT_MULTI_CHAT_CLONE", this.chatClone);
	    outState.putSerializable("CHAT_MULTI_XMPP_USERS", this.xmppUsers);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				
		rootView = (View) inflater.inflate(R.layout.fragment_chat_multi_user_initializer, container, false);
		
		subjectInput = (EditText) rootView.findViewById(R.id.etChatMUSubject);
		
		InputFilter[] fArray = new InputFilter[1]; 
		// The filter caps characters; the watcher below caps bytes, which is stricter for
		// multi-byte text.
		fArray[0] = new InputFilter.LengthFilter(25); 
		subjectInput.setFilters(fArray);	
		
		// Taps on the field's compound drawable toggle the emoji panel.
		subjectInput.setOnTouchListener(new UiUtils.DrawableClickListener(subjectInput, new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
		
                emojiPanel.toggle();
			}
		}));
		
		ViewGroup emojiContainer = (ViewGroup) rootView.findViewById(R.id.footer_panel);
        
        emojiPanel = new SoftKeyboardToggle(getActivity(), emojiContainer, subjectInput, rootView, new SoftKeyboardToggle.KeyboardVisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                // The drawable tapped to toggle the panel shows the keyboard icon when visible is
                // reported and the emoji icon otherwise.
                if (visible) {
                	subjectInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_keyboard_inverse, 0);
                } else {
                	subjectInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_emoji_inverse, 0);                    
                }
            }
        });				
		
		TextWatcher textWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
				int textLength = 0;
				if (subjectInput != null) {
					
					try { 
						String text = subjectInput.getText().toString(); 
						byte[] utf8Bytes = text.getBytes("UTF-8"); 
						textLength = utf8Bytes.length;
						
					} catch (UnsupportedEncodingException e) { 
						e.printStackTrace(); 
					}
				}
				
				// the subject is limited to 25 UTF-8 bytes
				if (textLength > 25) {
					// Example: 13 two-byte characters total 26 bytes, so one delete is sent,
					// removing the character before the cursor and leaving 24; the deletion is
					// itself a change that calls this watcher again.
					subjectInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {				
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {				
			}
		};		
		
		subjectInput.addTextChangedListener(textWatcher);
		
		avatarView = (ImageView) rootView.findViewById(R.id.avatar_iv);
		// The group placeholder is shown first and replaced only when an avatar URL was restored.
		avatarView.setImageResource(R.drawable.ic_action_groupavatar);
	
		avatarView.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View view) {                                     
    			showAvatarOptionsDialog(getString(R.string.registration_avatar_select), getString(R.string.registration_avatar_cancel));
    			
    		}
    	});
		
		if (avatarUrl != null) {
			ViewUtils.loadImage(getActivity(), avatarUrl, avatarView);
		}
		
		final CheckBox detailBox = (CheckBox)rootView.findViewById(R.id.cbDetail);
		detailBox.setVisibility(View.VISIBLE);
		// Checked means the close policy.
		detailBox.setChecked(this.avatarTitles.equals("close") ? true : false);
		detailBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				
				// The CheckBox has already toggled when this runs: unchecking from close switches
				// straight to open, while checking asks for confirmation.
				if (avatarTitles.equals("close")) {
					avatarTitles = "open";
					detailBox.setChecked(false);
				} else {

					getMainActivity().showOkCancelDialog(null, getString(R.string.group_policy_change_message), new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							getMainActivity();

							// On OK the policy follows the box, which the click just checked, so
							// it becomes close.
							avatarTitles = ((CheckBox) v).isChecked() ? "close"
									: "open";
						}
					}, new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							getMainActivity();

							// On cancel the box is reset to match the unchanged policy.
							detailBox.setChecked(avatarTitles.equals("close") ? true : false);
						}
					});

				}
			}
		});				
    		
		Button btnCancel = (Button)rootView.findViewById(R.id.action_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Ends the host with RESULT_CANCELED; ChatGroupListFragment, which starts this
				// step with request 10301, then finishes its own host as well.
				clearAvatarImage();
				
			}
		});
		
		Button btnContinue = (Button)rootView.findViewById(R.id.action_continue);
		btnContinue.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submit();
				
			}
		});
		
		return rootView;
	}
	
	private void clearAvatarImage() {  
		
		if (getActivity() != null) {     
	    	
	        Intent intent = new Intent();
	        getActivity().setResult(Activity.RESULT_CANCELED, intent);
	        getActivity().finish();  
	        
	    }
	}
	
	private void submit() {
		
		if (getMainActivity() != null) {
			
			int textLength = 0;
			if (subjectInput != null) {
				
				try { 
					String text = subjectInput.getText().toString().trim(); 
					byte[] utf8Bytes = text.getBytes("UTF-8"); 
					textLength = utf8Bytes.length;
					
				} catch (UnsupportedEncodingException e) { 
					e.printStackTrace(); 
				}
			}
			
			// Bytes are counted on the trimmed text, which is also what gets sent.
			if (textLength > 0 && textLength <= 25) {
				
				// Example: "  Team  " trims to 4 bytes and proceeds; a trimmed subject over 25
				// bytes is neither sent nor reported.
				Intent i = new Intent(getActivity(), ChatMultiUserInitializerActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("CHAT_MULTI_SUBJECT", subjectInput.getText().toString().trim());
				bundle.putString("CHAT_MULTI_FRAGMENT", ChatMultiUserAddressBookFragment.class.getCanonicalName());
				bundle.putString("CHAT_MULTI_URL_AVATAR", this.avatarUrl);
				bundle.putString("CHAT_MULTI_POLICY", this.avatarTitles);
	        	bundle.putBoolean("CHAT_MULTI_CHAT_CLONE", this.chatClone);
	        	bundle.putStringArrayList("CHAT_MULTI_XIDS", this.xids);
				bundle.putString("CHAT_MULTI_TITLE", Indoona.getAppContext().getString(R.string.group_creation_invite_user_title));
				bundle.putSerializable("CHAT_MULTI_XMPP_USERS", this.xmppUsers);
				
				i.putExtras(bundle);
				// Started through the activity, so the 10207 result reaches the activity's
				// onActivityResult rather than this fragment.
				getActivity().startActivityForResult(i, 10207);
				
			} else if (textLength == 0) {
				getMainActivity().showErrorDialog(getString(R.string.group_name_mandatory_alert));
			}
		}
	}
	
	@Override
	public void prepareAvatar() {
		// Runs before avatar selection, hiding the keyboard from the subject field.
		if (subjectInput != null) {
			this.hideSoftInput(subjectInput);
		}		
	}
	
	public void hideSoftInput(View view ){
	  InputMethodManager imm =  (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	  imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	@Override
	public String getAvatarUserId() {
		// The trimmed subject serves as the avatar's user id.
		return (subjectInput != null) ? subjectInput.getText().toString().trim() : null; 
	}

	@Override
	public void onReady() {
	}
	
	@Override
	public void updateAvatarView() {

	    // Restores the group placeholder only when avatarUrl is empty; avatarUrl must be non-null
	    // here.
	    if (avatarView != null && avatarUrl.isEmpty()) {
            avatarView.setImageResource(R.drawable.ic_action_groupavatar);
        }
	}
	
	@Override
	public boolean hasAvatar() {
		// Returns true regardless of avatarUrl.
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
