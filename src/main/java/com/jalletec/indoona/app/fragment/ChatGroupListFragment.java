/*
 * Lists the user's own roster entries as a group picker and, through a setup activity, creates a
 * new group chat. Loading runs through the support LoaderManager: onCreateLoader copies the
 * entries into the shared conversations list, ConversationLoader sorts its own copy in the
 * background, and showConversations copies the result back for the adapter. Tapping an entry hands
 * its local id to the host ChatMultiUserInitializerActivity, while the create row starts setup
 * with request code 10301. A successful setup result drives createGroup, which chains session,
 * avatar and member operations on OperationQueue and then returns the new group's local id to the
 * host.
 */
package com.jalletec.indoona.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.ChatMultiUserInitializerActivity;
import com.jalletec.indoona.app.ui.AvatarBuilder;
import com.jalletec.indoona.core.roster.RosterContact;
import com.jalletec.indoona.core.model.UserAddress;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.XmppGeneralManager;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.util.XmppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The host activity must be a ChatMultiUserInitializerActivity, because item clicks and group
 * creation cast getActivity() to it.
 */
public class ChatGroupListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<RosterContact>>, AdapterView.OnItemClickListener {

    private ListView listView;
    private View emptyView;    
    
    /**
     * Set to the remote id from the session operation once group creation succeeds; null until
     * then.
     */
    protected String groupJid = null;

    /**
     * Renders the shared conversations list by position; any change to that list must be followed
     * by notifyDataSetChanged for the ListView to redraw.
     */
    private class ConversationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return conversations.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions yield null, which getView turns into a null row.
            if(position < 0 || position >= getCount())
                return null;
            return conversations.get(position);
        }

        @Override
        public long getItemId(int position) {
            if(position < 0 || position >= getCount())
                return -1;
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = getItem(position);

            if (item == null) {
                convertView = null;
            }
            else {
                RosterContact conversation = (RosterContact) item;

                // Recycled rows are rebound in place; a row is inflated only when none is offered,
                // using the inflater saved in onCreateView.
                if(convertView != null) {
                    bindConversation(conversation, convertView);
                }
                else {
                    convertView = inflater.inflate(R.layout.view_chat_list_item, parent, false);
                    bindConversation(conversation, convertView);
                }
            }
            return convertView;
        }
    }

    private ConversationAdapter adapter;
    /**
     * Makes startLoading call initLoader at most once per instance; onCreate reads it to restart
     * instead.
     */
    private boolean loadStarted = false;
    /**
     * Written by onCreateLoader, showConversations and the avatar refresh in createGroup, each
     * clearing and refilling it in place; read by the adapter.
     */
    private List<RosterContact> conversations = new ArrayList<>();
    private LayoutInflater inflater;

    /**
     * Sorts a private copy of the entries it is given, so the fragment's list is not reordered
     * during the background load.
     */
    static class ConversationLoader extends AsyncTaskLoader<List<RosterContact>> {

        public ConversationLoader(Context context, List<RosterContact> conversations) {
            super(context);
            // Field initializers run before this body, so the later-declared list already exists
            // here.
            this.conversations.addAll(conversations);
        }
        
        private List<RosterContact> conversations = new ArrayList<>();

        @Override
        public List<RosterContact> loadInBackground() {
            return getSortedConversations();
        }
        
        public List<RosterContact> getSortedConversations() {
            // Sorts in place and returns the same list object; createGroup also calls this
            // directly, without a load, to re-sort after an avatar change.
            Collections.sort(conversations, new RosterContact.ContactTimeComparator(false));
            return conversations;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // No result is cached here, so every start, including after restartLoader, forces a
            // fresh sort.
            forceLoad();
        }
    }

    public ChatGroupListFragment() {
        adapter = new ConversationAdapter();
    }

    @Override
    public void onLoadFinished(Loader<List<RosterContact>> loader, List<RosterContact> conversations) {
        showConversations(loader, conversations);
    }

    @Override
    public void onLoaderReset(Loader<List<RosterContact>> loader) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only true if startLoading already ran on this instance; the loader is then restarted to
        // pick up current roster entries.
        if (loadStarted) {
            restartLoading();
        }
    }

    @Override
    public void onReady() {
        startLoading();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View rv = inflater.inflate(R.layout.fragment_chat_multi_user_groups, container, false);
        
        listView = (ListView) rv.findViewById(R.id.conversations_lv);
        listView.setOnItemClickListener(this);
        emptyView = rv.findViewById(R.id.empty);
        listView.setEmptyView(emptyView);
        setHasOptionsMenu(true);
        RelativeLayout action = (RelativeLayout) rv.findViewById(R.id.action_create_rl);
                
        action.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				Intent intent = new Intent(getActivity(), ChatMultiUserInitializerActivity.class);
		    	// Tells ChatMultiUserInitializerActivity which fragment to show; 10301 is the
		    	// request code handleActivityResult checks.
		    	intent.putExtra("CHAT_MULTI_FRAGMENT", ChatMultiUserSetupFragment.class.getCanonicalName());
				startActivityForResult(intent, 10301);
				
			}
		});
        
        return rv;
    }
    
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    	Object item = adapter.getItem(position);
        if (item != null && item instanceof RosterContact) {
        	// parseName keeps only the part before '@', so an entry u1@host sends u1 to the host.
        	String jid = org.jivesoftware.smack.util.StringUtils.parseName(((RosterContact)item).getRosterEntry().getUser());
        	
        	List<String> jids = new ArrayList<>();
        	jids.add(jid);
        	
        	((ChatMultiUserInitializerActivity) getActivity()).returnResult(jids);   
        	
        } 
    }

    private void startLoading() {
        if(!loadStarted) {
            loadStarted = true;
            getActivity().getSupportLoaderManager().initLoader(0, null, this);
        }

    }

    private void restartLoading() {
        getActivity().getSupportLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Reuses the chat list row for a contact: badge, preview and date are hidden, leaving avatar
     * and display name.
     */
    protected void bindConversation(RosterContact conversation, View view) {


        org.jivesoftware.smack.RosterEntry entry = conversation.getRosterEntry();

        RelativeLayout conversationContainer = (RelativeLayout) view.findViewById(R.id.chat_list_item_container);
        // Without this the container would take the tap itself and the ListView's onItemClick
        // would not fire.
        conversationContainer.setClickable(false);
        conversationContainer.setFocusable(false);

        String userId = org.jivesoftware.smack.util.StringUtils.parseName(entry.getUser());

        String userName = this.getContactData(userId, entry.getName()).getDisplayName();
        String avatarUrl = entry.getAvatarUrl();

        ImageView avatarIv = (ImageView) view.findViewById(R.id.avatar_iv);
        AvatarBuilder avatarBuilder = new AvatarBuilder(getActivity());
        avatarBuilder
                .setFullName(userId, userName)
                .setImageUrl(avatarUrl)
                .setSizeResource(R.dimen.user_avatar_listing)
                .loadInto(avatarIv);

        View badge = view.findViewById(R.id.ivBadge);
        badge.setVisibility(View.GONE);

        TextView nameTv = ((TextView) view.findViewById(R.id.name_tv));
        nameTv.setText(userName);

        TextView previewTv = ((TextView) view.findViewById(R.id.message_preview_tv));
        TextView dateTv = ((TextView) view.findViewById(R.id.date_tv));

        previewTv.setVisibility(View.GONE);
        dateTv.setVisibility(View.GONE);
    }

    @Override
    public Loader<List<RosterContact>> onCreateLoader(int i, Bundle bundle) {

        // Snapshots the current own entries into the shared list before the loader copies them for
        // sorting.
        List<RosterContact> conversations = XmppGeneralManager.trimCompleted().getOwnEntries();

        // save into field
        this.conversations.clear();
        this.conversations.addAll(conversations);

        return new ConversationLoader(getActivity(), this.conversations);
    }

    public void showConversations(Loader<List<RosterContact>> conversationLoader,
                                  List<RosterContact> conversations) {

        // The loader returns its own list, so clearing the shared one first keeps the new data.
        this.conversations.clear();
        this.conversations.addAll(conversations);

        // The adapter is attached on the first result; later results only notify it.
        if (listView.getAdapter() == null) {
            listView.setAdapter(adapter);
        }
        else {
            adapter.notifyDataSetChanged();
        }
        
    }
    
    @Override
    protected void handleActivityResult(int request, int response, Intent intent) {
		super.handleActivityResult(request, response, intent);
		
		if (request == 10301) {
			
			if(response == Activity.RESULT_OK && intent != null) {				
				
	    		createGroup(intent);
	    		
	        } else {  
	        	// Any other outcome, including cancelled setup or OK without data, becomes the
	        	// host's own result and the host closes.
	        	getActivity().setResult(response, intent);
        		getActivity().finish();
	        }
    	}      
    }
    
      
    /**
     * Steps: the session operation yields the remote id, then an optional avatar update and member
     * invitations are queued, and the group's local id goes to the host without waiting for those
     * two.
     */
    private void createGroup(final Intent intent) {   	
    	
    	final String subject = intent.getStringExtra("CHAT_MULTI_SUBJECT");
    	final String avatarUrl = intent.getStringExtra("CHAT_MULTI_URL_AVATAR");
    	final String policy = intent.getStringExtra("CHAT_MULTI_POLICY");
    	final List<String> jids = intent.getStringArrayListExtra("RESULT_JIDS");    	
    	
    	final XmppGeneralManager.SessionOperation sessionOp = new XmppGeneralManager.SessionOperation(subject, policy);
		
		OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), sessionOp, getHandler(), new Runnable() {
			
			@Override
			public void run() {
				
				final String remoteId = sessionOp.getRemoteId();
				groupJid = remoteId;
				// Binds to the looper of the thread running this callback and carries the avatar
				// operation's callbacks.
				final Handler handler = new Handler();
				
				if(avatarUrl != null) {
					// Captured before the avatar operation runs; the refresh rebuilds the shared
					// list from this snapshot.
					final List<RosterContact> contacts = XmppGeneralManager.trimCompleted().getOwnEntries();
					
					XmppGeneralManager.ContactCreateOperation createOp = new XmppGeneralManager.ContactCreateOperation(remoteId, avatarUrl);
					
					OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), createOp, handler, new Runnable() {
						
						@Override
						public void run() {
							for (final RosterContact contact : contacts) {
								// Only the entry whose full address equals the remote id gets the
								// avatar URL; the loop stops at the first match.
								if(contact.getRosterEntry().getUser().equals(remoteId)) {
									
									contact.getRosterEntry().setAvatarUrl(avatarUrl);
									conversations.clear();
									conversations.addAll(contacts);
									
									if (getActivity() != null) {
										// Re-sorts through a throwaway ConversationLoader, which
										// sorts its own copy, so the result can be written back
										// into the shared list; when detached the list is shown
										// unsorted.
										List<RosterContact> sorted = new ConversationLoader(getActivity(), ChatGroupListFragment.this.conversations).getSortedConversations();
										conversations.clear();
										conversations.addAll(sorted);
									}
							        
							        adapter.notifyDataSetChanged();
								
									break;
								}
							}
						}
					}, new Runnable() {
						
						@Override
						public void run() {
							Logger.e("XMPP", "Chat group avatar no");
						}
					}, 0L);
				}
				
				String domain = XmppUtils.getConfigDomain(true);
				
				final List<String> usersJids = new ArrayList<>();				
		    	
		    	for (String user : jids) {
		    		usersJids.add(user + "@"+domain);
				}		    	
		    	
		    	final XmppGeneralManager.GroupMembersOperation membersOp = new XmppGeneralManager.GroupMembersOperation(remoteId, usersJids);				
								
				OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), membersOp, getHandler(), new Runnable() {
				
					@Override
					public void run() {

						ContactsService contactsService = ContactsService.getInstance();
						// A selected user is named only if the contact is known and its joined
						// address appears among the admin JIDs the member operation reports.
						List<String> adminJids = membersOp.getAdminJids();

						List<String> names = new ArrayList<String>();

						if (contactsService != null) {
							for (String user : jids) {

								UserAddress userAddress = contactsService.findContact(user);
								if (userAddress != null) {
									for (String jid : adminJids) {

										if (jid.equals(XmppUtils.joinJid(user, domain))) {
											names.add(userAddress.getName());
										}
									}
								}
							}
						}
						
						// Two or more names give a message listing them, such as "u1, u2"; exactly
						// one gives the single-contact message; none shows nothing.
						if (names.size() > 1) {
							if (getMainActivity() != null) {
								getMainActivity().showErrorDialog(getString(R.string.contacts_error_adding_contacts, TextUtils.join(", ", names))); 
							}
						} else if (!names.isEmpty()) {
							if (getMainActivity() != null) {
								getMainActivity().showErrorDialog(getString(R.string.contacts_error_adding_contact));
							}
						}
					}
				}, new Runnable() {	

						@Override
						public void run() {
							if (getMainActivity() != null) {
								getMainActivity().showErrorDialog(getString(R.string.contacts_error_adding_contact));
							}  
						}
				}, 0L);
				
				// Runs right after queuing, so the host receives parseName of the remote id while
				// the avatar and member operations may still be pending.
				List<String> returnJids = new ArrayList<>();
				
				String xmpp = org.jivesoftware.smack.util.StringUtils.parseName(remoteId);
	        	
				returnJids.add(xmpp);
				
			    if (getActivity() != null) { 
			        ((ChatMultiUserInitializerActivity) getActivity()).returnResult(returnJids);       
			    }	        	
				
			}
		}, new Runnable()
        {
            @Override
            public void run()
            {
            	// On session failure an OK dialog finishes the main activity when pressed, and the
            	// operation's error message, if any, is logged.
            	if (getMainActivity() != null) {
            	getMainActivity().showOkDialog(null, getString(R.string.group_creation_failed), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						getMainActivity().finish();
					}
				});
            	}
            	org.jivesoftware.smack.packet.XMPPError error = (org.jivesoftware.smack.packet.XMPPError) sessionOp.getError();
            	if (error != null) {
            		Logger.log("create", error.getMessage());
            	}
            }
        }, 0L);
			       
    }

}
