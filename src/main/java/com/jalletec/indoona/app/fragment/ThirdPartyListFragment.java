/*
 * Shows a chat list of roster entries kept by RosterContact.GroupContactFilter, headed by two
 * rows: one opens the third-party app store and one opens the app settings list. loadItems builds
 * the list and adds the two header rows, and the adapter gives header rows view type 0 and
 * contacts view type 1. When bound, each row view gets an id (0 or 1) that the click handlers read
 * to decide what to do. A long press on a contact opens a selector dialog and then a confirm
 * dialog, and onResult queues the chosen roster removal, putting the row back if it fails.
 */
package com.jalletec.indoona.app.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.activity.BaseActivity2;
import com.jalletec.indoona.app.activity.ChatActivity;
import com.jalletec.indoona.app.activity.ThirdPartyAppListSettingsActivity;
import com.jalletec.indoona.app.activity.ThirdPartyAppStoreActivity;
import com.jalletec.indoona.app.dialog.BaseAlertDialog;
import com.jalletec.indoona.app.dialog.ConditionAlertDialog;
import com.jalletec.indoona.app.dialog.SelectorDialog;
import com.jalletec.indoona.app.resultreceiver.AlertDialogResultReceiver;
import com.jalletec.indoona.app.resultreceiver.DialogsResultReceiver;
import com.jalletec.indoona.app.resultreceiver.SelectorDialogResultReceiver;
import com.jalletec.indoona.app.ui.analytics.AnalyticsFacade;
import com.jalletec.indoona.core.analytics.ThirdPartyAppsManager;
import com.jalletec.indoona.core.message.BaseStanza;
import com.jalletec.indoona.core.message.Message2;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.XmppGeneralManager;
import com.jalletec.indoona.core.roster.RosterContact;
import com.jalletec.indoona.core.util.CollectionUtils;
import com.jalletec.indoona.core.util.IntentUtils;
import com.jalletec.indoona.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ThirdPartyListFragment extends RosterListFragment implements BaseActivity2.ContactsFragmentListener
{
	/**
	 * Tag for the debug log line in onCreateOptionsMenu; it is built from
	 * ConversationListFragment's name, so those lines carry that class's tag.
	 */
	private static String logTag = ConversationListFragment.class.getCanonicalName();
	/**
	 * Set in onCreateOptionsMenu and cleared in onDestroyOptionsMenu, so both search fields are
	 * null whenever no options menu exists.
	 */
	private SearchView searchView;
	private MenuItem searchMenuItem;
	/**
	 * Empty-state panel found in onCreateView; it is null before that, so loadItems checks it
	 * before toggling visibility.
	 */
	private LinearLayout emptyView3;
	/**
	 * Placeholder roster row used only as a header; the adapter recognises it by its class and
	 * gives it view type 0.
	 */
	public class ThirdPartyHeaderItem extends RosterContact
	{
		private String title;

		protected ThirdPartyHeaderItem()
		{
		}
		public void setTitle(String t)
		{
			this.title = t;
		}
		public String getTitle()
		{
			return title;
		}
		/**
		 * Builds a new empty message on each call, stores it in the inherited content field and
		 * returns it, so a header always has non-null content whose timestamp is no earlier than
		 * any real message's.
		 */
		@Override
		public BaseStanza getContent()
		{
			Message2 message2 = Message2.createEmptyMessage("");
			message2.setTimestamp(Long.MAX_VALUE);
			content = message2;
			return content;
		}
	}
	@Override
	protected String getLoaderName()
	{
		return ThirdPartyListFragment.class.getCanonicalName();
	}

	@Override
	protected int getLoaderId()
	{
		// The same id is passed to restartLoader in addItem.
		return 40;
	}

	public ThirdPartyListFragment()
	{
		super();
		// Created here so it exists before onCreateView attaches it to recyclerView.
		adapter = new ThirdPartyListAdapter();
	}

	@Override
	protected boolean shouldReloadOnRosterUpdate()
	{
		return true;
	}
	@Override
	protected List<RosterContact> loadItems()
	{
		List<RosterContact> entries = new ArrayList<RosterContact>();
		// If the manager or the main activity is missing, the list stays empty; size 0 is not 2,
		// so the empty panel is hidden below.
		if (XmppGeneralManager.trimCompleted() != null && getMainActivity() != null)
		{
			entries = CollectionUtils.filter(XmppGeneralManager.trimCompleted().getAllEntries(), new RosterContact.GroupContactFilter());

			ThirdPartyHeaderItem itemHeader1 = new ThirdPartyHeaderItem();
			itemHeader1.setTitle(getString(R.string.third_party_apps_tab_store_word));
			ThirdPartyHeaderItem itemHeader2 = new ThirdPartyHeaderItem();
			itemHeader2.setTitle(getString(R.string.third_party_apps_tab_manage_word));
			// Headers are added only when there are filtered contacts or saved app settings. For
			// example, with no contacts but three app settings the list is exactly the two
			// headers.
			if (!entries.isEmpty() || !ThirdPartyAppsManager.getInstance().getThirdPartyAppsSettings().isEmpty())
			{
				// Store header must sit at index 0 and manage header at index 1, because
				// bindHeaderViewHolder and onItemClick choose icons and actions by these
				// positions.
				entries.add(0, itemHeader1);
				entries.add(1, itemHeader2);
			}
		}
		// A size of exactly 2 means only the headers are present, so the empty panel is shown
		// beneath them.
		if (emptyView3 != null && entries.size() != 2)
			emptyView3.setVisibility(View.GONE);
		else if(emptyView3 != null)
			emptyView3.setVisibility(View.VISIBLE);
		return entries;
	}
	@SuppressLint("NewApi")
	@Override	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		collapseSearchIfHidden(isVisibleToUser);
	}

	/**
	 * Does nothing while visible or while no menu exists; otherwise it collapses the search action
	 * view and empties the query text.
	 */
	private void collapseSearchIfHidden(boolean isVisibleToUser)
	{
		if(searchMenuItem != null && !isVisibleToUser)
		{
			MenuItemCompat.collapseActionView(searchMenuItem);
			searchView.setQuery("", true);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		// Drops search focus each time the menu is prepared; this relies on onCreateOptionsMenu
		// having set searchView.
		searchView.clearFocus();
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.chat_list_fragment, menu);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setQueryHint(Indoona.getAppContext().getString(R.string.word_search));
		// Both submitting a query and each text change filter the adapter at once.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{

			@Override
			public boolean onQueryTextSubmit(String query)
			{
				applySearchQuery(query);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText)
			{
				applySearchQuery(newText);
				return true;
			}

		});
		// The same search item as above, kept so collapseSearchIfHidden can collapse it later.
		searchMenuItem = menu.findItem(R.id.action_search);
		Logger.debug(logTag, "onCreateOptionsMenu() called");
	}

	@Override
	public void onDestroyOptionsMenu()
	{
		// Cleared so the null checks in collapseSearchIfHidden and onItemClick skip the destroyed
		// menu.
		searchView = null;
		searchMenuItem = null;
		super.onDestroyOptionsMenu();
	}
	@Override
	public void onResume()
	{
		super.onResume();
		// Passes false whatever the visibility, so any open search is collapsed and emptied on
		// every resume.
		collapseSearchIfHidden(false);
	}
	private void applySearchQuery(String query)
	{
		// Stores the query in the inherited searchQuery field and then filters the adapter's items
		// with it.
		searchQuery = query;
		adapter.applyFilter(searchQuery);
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem menuItem)
	{
		switch (menuItem.getItemId())
		{
			case R.id.info:	
				// The info item opens a dialog whose first button opens the developer site and
				// whose cancel button has no listener.
				if(getMainActivity() != null)
					getMainActivity().showCustomDialog(getString(R.string.third_party_directory),
														getString(R.string.third_party_directory_help_text),
														getString(R.string.third_party_directory_help_text_developer_site),
														new DialogInterface.OnClickListener()
														{
															@Override
															public void onClick(DialogInterface dialog, int which)
															{
																// Checked again because the click comes later, after
																// the activity may have gone.
																if (getMainActivity() != null)
																	IntentUtils.openUrl(getMainActivity(), getString(R.string.third_party_developer_site));
															}
														}, getString(R.string.word_cancel), null);
				return true;
				default:
					return super.onOptionsItemSelected(menuItem);
		}
	}

	@Override
	protected int getLayoutResId()
	{
		return R.layout.fragment_chat_thirdparty_list;
	}

	/**
	 * Holder for header rows; it stores the given listeners in the inherited fields so that taps
	 * reach the fragment's handlers.
	 */
	public static class ThirdPartyHeaderHolder extends ClickableViewHolder implements View.OnClickListener, View.OnLongClickListener
	{
		public TextView nameView;
		public ImageView avatarView;

		public ThirdPartyHeaderHolder(View itemView, OnItemClickListener itemClickListener, OnItemLongClickListener onItemLongClickListener)
		{
			super(itemView);

			nameView = (TextView) itemView.findViewById(R.id.name_tv);
			avatarView = (ImageView) itemView.findViewById(R.id.avatar_iv);
			clickListener = itemClickListener;
			longClickListener = onItemLongClickListener;
		}
	}

	@Override
	protected String getDisplayName(RosterContact contact)
	{
		// Header rows get an empty display name; their visible text comes from getTitle in
		// bindHeaderViewHolder.
		if (contact instanceof ThirdPartyHeaderItem)
			return "";
		else
			return super.getDisplayName(contact);
	}
	protected void bindHeaderViewHolder(RosterContact contact,ThirdPartyHeaderHolder holder,int position)
	{

		// Position 0 gets the apps icon and position 1 gets the my-apps icon, matching the header
		// order set in loadItems.
		if (position == 0)
		{
			holder.avatarView.setVisibility(View.VISIBLE);
			holder.avatarView.setImageResource(R.drawable.ic_action_apps);
		}
		else if (position == 1)
		{
			holder.avatarView.setVisibility(View.VISIBLE);
			holder.avatarView.setImageResource(R.drawable.ic_action_myapps);
		}
		holder.nameView.setText(((ThirdPartyHeaderItem)contact).getTitle());
		// the view id tells header rows (0) from roster rows (1) in the click handlers
		holder.itemView.setId(0);
	}
	@Override
	protected void bindRosterItem(RosterContact contact, ChatItemViewHolder holder, boolean showConversationAge)
	{
		// Makes preview and avatar visible before the base bind, then tags the view with id 1 so
		// the click handlers treat it as a contact row.
		holder.previewView.setVisibility(View.VISIBLE);
		holder.avatarView.setVisibility(View.VISIBLE);
		super.bindRosterItem(contact, holder, showConversationAge);
		holder.itemView.setId(1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Attaches the adapter built in the constructor.
		recyclerView.setAdapter(adapter);
		Button discoverApps = (Button) view.findViewById(R.id.discover_apps);
		discoverApps.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openAppStore();
			}
		});
		emptyView3 = (LinearLayout) view.findViewById(R.id.empty_chat_list);
		// Shows the panel for one or two items; for example, two header items give visible and an
		// empty list gives hidden, which matches loadItems for those sizes.
		if (items.size() <= 2 && items.size() != 0)
			emptyView3.setVisibility(View.VISIBLE);
		else
			emptyView3.setVisibility(View.GONE);
		return view;
	}
	private void openAppStore()
	{
		Intent i = new Intent(getActivity(), ThirdPartyAppStoreActivity.class);
		// Both header actions start their activity with the same request code, 65000.
		startActivityForResult(i, 65000);
	}


	/**
	 * Chooses an action from the view id and position: header 0 opens the store, header 1 logs an
	 * analytics event and opens the settings list, and a contact row starts a chat with that
	 * contact's roster entry.
	 */
	@Override
	public void onItemClick(RecyclerView.Adapter<?> adapter, View v, int position, long id)
	{
		// Looked up by adapter position; it is cast to RosterContact only in the contact-row
		// branch.
		Object item = this.adapter.getItem(position);

		if (searchView != null)
			searchView.clearFocus();

		if (v.getId() == 0 && position == 0)
			openAppStore();
		else if(v.getId() == 0 && position == 1)
		{
			AnalyticsFacade eventTracker = AnalyticsFacade.getInstance();
			eventTracker.sendEvent("ThirdParty", "Show", "AppList");
			Intent i = new Intent(getActivity(), ThirdPartyAppListSettingsActivity.class);
			startActivityForResult(i, 65000);
		}
		else if (v.getId() == 1 && getMainActivity() != null)
		{
			ChatActivity.startChatFromFragment(this, ((RosterContact) item).getRosterEntry());
		}
	}


	private void deleteChat(String jid)
	{
		// The row is removed before the server operation runs; realJid is a final copy for use
		// inside the callback.
		final RosterContact item = removeItem(jid);
		final String realJid = jid;

		// After the removal the first callback queues a single ListOperation request for the same
		// jid with no callbacks; the second shows the aborted-delete toast and re-adds the row.
		OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), new XmppGeneralManager.RosterRemoveOperation(jid), getHandler(), new Runnable()
		{
			@Override
			public void run()
			{
				OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), XmppGeneralManager.ListOperation.newSingleRequest(realJid), null, null, null, 0);
			}
		}, new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(Indoona.getAppContext(), R.string.conversation_aborted_delete_alert_message, Toast.LENGTH_LONG).show();
				addItem(item);
			}
		}, 0);

	}
	@Override
	protected void addItem(RosterContact item)
	{
		items.add(item);
		FragmentActivity activity = getActivity();

		if (activity == null)
			return;

		LoaderManager lm = activity.getSupportLoaderManager();

		if (lm == null)
			return;

		lm.restartLoader(getLoaderId(), null, this);
	}
	private void archiveChat(String jid)
	{
		// Same optimistic removal as deleteChat but with no follow-up request; on failure it shows
		// a generic error toast and restores the row.
		final RosterContact item = removeItem(jid);

		OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), new XmppGeneralManager.RosterRemoveOperation(jid), getHandler(), null, new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(Indoona.getAppContext(), R.string.word_error, Toast.LENGTH_LONG).show();
				addItem(item);
			}
		}, 0);
	}
	@Override
	public boolean onItemLongClick(RecyclerView.Adapter<?> adapter, View v, int position, long id)
	{
		Object item = this.adapter.getItem(position);
		// Only contact rows (view id 1) open the action selector; returning false for header rows
		// leaves the long press unconsumed.
		boolean isClickOnRosterItem = v.getId() == 1;
		if(isClickOnRosterItem)
		{
			SelectorDialogResultReceiver dialogObserver = new SelectorDialogResultReceiver(getHandler());
			// Option order sets the positions used in onResult: archive is 0 and delete is 1;
			// candidateIds refers to the same list object.
			dialogObserver.selectedIds = new ArrayList<Integer>();
			dialogObserver.selectedIds.add(R.string.roster_action_archive_chat);
			dialogObserver.selectedIds.add(R.string.roster_action_delete_chat);
			dialogObserver.candidateIds = dialogObserver.selectedIds;
			String tempJID = ((RosterContact)item).getRosterEntry().getUser();
			// The display name comes from the jid's local part, parsed with Smack's
			// StringUtils.parseName, together with the roster entry name.
			String rosterContactName = getContactData(org.jivesoftware.smack.util.StringUtils.parseName(tempJID), ((RosterContact)item).getRosterEntry().getName()).getDisplayName();
			ArrayList<String> jidAndName = new ArrayList<String>();
			jidAndName.add(tempJID);
			jidAndName.add(rosterContactName);
			// Payload is a two-element list, jid first and name second, and onResult reads it back
			// in that order.
			dialogObserver.setPayload(jidAndName);
			// The receiver is registered under its tag before the dialog is shown, so the tag can
			// be matched in onResult.
			showDialogForResult("DIALOG_TAG_SELECTOR_ROSTER_ITEM_ACTIONS", this, dialogObserver);
			Bundle savedState = SelectorDialog.createArguments(0, "", SelectorDialog.resolveStrings(getActivity(), dialogObserver.candidateIds), dialogObserver);
			BaseAlertDialog.showFragment(getFragmentManager(), SelectorDialog.class.getCanonicalName(), savedState);
		}
		return isClickOnRosterItem;
	}
	/**
	 * Adapter that maps header items to header holders and contacts to chat holders, and sends
	 * taps back to the fragment.
	 */
	public class ThirdPartyListAdapter extends ChatListAdapter
	{
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			return createChatViewHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			bindChatItem((ClickableViewHolder) holder, position);
		}

		@Override
		public ClickableViewHolder createChatViewHolder(ViewGroup parent, int viewType)
		{
			ClickableViewHolder.OnItemClickListener clickListener = new ClickableViewHolder.OnItemClickListener()
			{
				@Override
				public void onItemClick(View v, int position)
				{
					// Forwards the tap to the fragment together with this adapter and the item id
					// of the tapped position.
					ThirdPartyListFragment.this.onItemClick(ThirdPartyListAdapter.this, v, position, getItemId(position));
				}

			};

			ClickableViewHolder.OnItemLongClickListener longClickListener = new ClickableViewHolder.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(View v, int position)
				{
					return ThirdPartyListFragment.this.onItemLongClick(ThirdPartyListAdapter.this, v, position, getItemId(position));
				}

			};

			ClickableViewHolder holder = null;
			View itemView;
			// View type 0 inflates the header layout and view type 1 the standard chat row layout.
			switch (viewType)
			{
				case 0:
					itemView = inflater.inflate(R.layout.view_chat_list_third_party_header_item, parent, false);
					holder = new ThirdPartyHeaderHolder(itemView, clickListener, longClickListener);
					break;
				case 1:
					itemView = inflater.inflate(R.layout.view_chat_list_item, parent, false);
					holder = new ChatItemViewHolder(itemView, clickListener, longClickListener);
					break;

			}

			return holder;
		}

		@Override
		public void bindChatItem(ClickableViewHolder holderBase, int position)
		{
			RosterContact item = (RosterContact) getItem(position);

			if (holderBase instanceof ThirdPartyHeaderHolder)
			{
				ThirdPartyHeaderHolder holder = (ThirdPartyHeaderHolder) holderBase;
				bindHeaderViewHolder(item,holder,position);
			}
			else if (holderBase instanceof ChatItemViewHolder)
			{
				ChatItemViewHolder holder = (ChatItemViewHolder) holderBase;
				// The contact's isExternal flag is passed as the showConversationAge argument.
				bindRosterItem(item, holder, item.isExternal());
			}
		}

		@Override
		public int getItemViewType(int position) {
			// Chooses the type from the item's class alone: 0 for header items and 1 for
			// everything else.
			Object item = getItem(position);

			if (item instanceof ThirdPartyHeaderItem)
				return 0;
			else
				return 1;
		}

	}

	@Override
	public void onResult(DialogsResultReceiver dialogObserver,int resultCode, Bundle resultData)
	{
		if (dialogObserver instanceof SelectorDialogResultReceiver)
		{
			SelectorDialogResultReceiver actualObserver = (SelectorDialogResultReceiver) dialogObserver;
			int chosenActions = SelectorDialog.getSelection(resultData);
			// Turns the dialog selection into a position in the option list; with the list built
			// in onItemLongClick, 0 means archive and 1 means delete.
			int chosenActionPos = SelectorDialog.findPosition(chosenActions, actualObserver.candidateIds, actualObserver.selectedIds);
			if ("DIALOG_TAG_SELECTOR_ROSTER_ITEM_ACTIONS".equals(dialogObserver.getTag()))
			{
				ArrayList<String>jidAndName = (ArrayList<String>) actualObserver.getPayload();
				String jid = jidAndName.get(0);
				String rosterContactName = jidAndName.get(1);
				switch (chosenActionPos)
				{
					case 1:
						AlertDialogResultReceiver dialogResponseObserver = new AlertDialogResultReceiver(getHandler());
						dialogResponseObserver.setPayload(jid);
						showDialogForResult("DIALOG_TAG_ALERT_DELETE_CHAT_CONFIRM", this, dialogResponseObserver);
						// Asks to confirm deletion and carries the jid forward as the payload of
						// the new receiver.
						getMainActivity().showOkCancelResultDialog(getMainActivity().getString(R.string.alert_title_delete_item), getMainActivity().getString(R.string.roster_delete_conversations, rosterContactName), dialogResponseObserver);
						break;
					case 0:
						AlertDialogResultReceiver dialogResponseObserver2 = new AlertDialogResultReceiver(getHandler());
						dialogResponseObserver2.setPayload(jid);
						showDialogForResult("DIALOG_TAG_ALERT_ARCHIVE_CHAT_CONFIRM", this, dialogResponseObserver2);
						// Asks to confirm archiving in the same way, using the archive tag.
						getMainActivity().showOkCancelResultDialog(getMainActivity().getString(R.string.alert_title_store_item), getMainActivity().getString(R.string.roster_store_conversations, rosterContactName), dialogResponseObserver2);
						break;
				}
			}

		}
		else if (dialogObserver instanceof AlertDialogResultReceiver)
		{
			AlertDialogResultReceiver actualObserver = (AlertDialogResultReceiver) dialogObserver;
			// Only BUTTON_POSITIVE acts; any other button closes the dialog without changing
			// anything.
			int button = ConditionAlertDialog.getResultButton(resultData);
			if ("DIALOG_TAG_ALERT_ARCHIVE_CHAT_CONFIRM".equals(dialogObserver.getTag()))
				switch (button)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// Archiving sends an analytics event before the removal; deletion sends
						// none.
						AnalyticsFacade.getInstance().sendEvent("Chat", "Archive", "Conversation");
						archiveChat((String) actualObserver.getPayload());
						break;
				}
			else if ("DIALOG_TAG_ALERT_DELETE_CHAT_CONFIRM".equals(dialogObserver.getTag()))
				switch (button)
				{
					case DialogInterface.BUTTON_POSITIVE:
						deleteChat((String) actualObserver.getPayload());
						break;
				}
		}

		// Reached after every result, whichever receiver type it came from.
		registerResultReceiver(dialogObserver);
	}

	/**
	 * The page and FAB callbacks from ContactsFragmentListener do nothing in this fragment.
	 */
	@Override
	public void onPageReselect()
	{
	}

	@Override
	public void onPageShow()
	{
	}

	@Override
	public void onPageHide()
	{
	}

	@Override
	public void onFabClick(FloatingActionButton fab)
	{
	}
}
