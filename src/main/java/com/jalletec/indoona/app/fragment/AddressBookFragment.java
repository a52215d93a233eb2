/*
 * Shows the address book as one RecyclerView list with a search box, an invite row and
 * alphabetical section headers. Contacts come from a ContactListLoader run through the activity's
 * LoaderManager. It starts once onReady fires and restarts whenever ContactsService broadcasts
 * that device, discovered, block-list, app or third-party contacts changed. Each finished load and
 * each change of search query goes through the adapter's setFilter, which rebuilds a flat item
 * list of invite entry, header strings and contact objects, then redraws all rows. The fragment
 * and adapter share searchQuery, the contacts list and the invite flag, so an active query is
 * re-applied after reloads, and row taps flow back from the view holders to onContactItemClick.
 */
package com.jalletec.indoona.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.activity.BaseActivity;
import com.jalletec.indoona.app.activity.BaseActivity2;
import com.jalletec.indoona.app.activity.ChatActivity;
import com.jalletec.indoona.app.activity.ChildActivity;
import com.jalletec.indoona.app.contacts.ContactListLoader;
import com.jalletec.indoona.app.dialog.BaseAlertDialog;
import com.jalletec.indoona.app.dialog.ShareDialog;
import com.jalletec.indoona.app.helpers.ViewUtils;
import com.jalletec.indoona.app.service.CallService;
import com.jalletec.indoona.app.ui.AvatarBuilder;
import com.jalletec.indoona.app.ui.analytics.AnalyticsFacade;
import com.jalletec.indoona.app.widget.RecyclerEmptyView;
import com.jalletec.indoona.core.model.ContactProfile;
import com.jalletec.indoona.core.model.DeviceContact;
import com.jalletec.indoona.core.model.Person;
import com.jalletec.indoona.core.model.UserAddress;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.util.ContactsUtils;
import com.jalletec.indoona.core.util.IntentUtils;
import com.jalletec.indoona.core.util.LinkUtils;
import com.jalletec.indoona.core.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Retained across configuration changes (see onCreate), so the adapter, loaded contacts and
 * loaderStarted outlive the activity; only views and menu references are rebuilt.
 */
public class AddressBookFragment extends BaseFragment implements BaseActivity2.ContactsFragmentListener, LoaderManager.LoaderCallbacks<List<Object>>{
	
	private RecyclerEmptyView recyclerView;
	ViewGroup stripeView;
    /**
     * Last query applied to the adapter; it starts empty, so an empty first query counts as no
     * change in filterContacts.
     */
    public String searchQuery = "";
    private MenuItem searchMenuItem;
    SearchView searchView;
    /**
     * Set from the loader's isAllAccepted after each load and read by onPrepareOptionsMenu to show
     * or hide the other-contacts item.
     */
    private boolean hasOtherContacts= false;

    private BroadcastReceiver receiver;
    /**
     * Lets loadContacts call initLoader only once per instance; later refreshes go through
     * reloadContacts instead.
     */
    private boolean loaderStarted = false;

    @Override
    public void onLoaderReset(Loader<List<Object>> loader) {
    }

    @Override
    public void onLoadFinished(Loader<List<Object>> loader, List<Object> data) {
        // Both the first load and every restarted load arrive here and go to onContactsLoaded.
        onContactsLoaded(loader, data);
    }

    /**
     * Created in the constructor and kept for the fragment's whole life; onCreateView attaches it
     * to each new RecyclerView.
     */
    private ContactsAdapter adapter;

    protected ContactsAdapter getAdapter()
    {
    	return adapter;
    }
    
    
    /**
     * Current loader result, replaced as a whole in onContactsLoaded rather than edited, and
     * shared by reference with the adapter.
     */
    public List<Object> contacts = new ArrayList<>();

    public AddressBookFragment() {
    	// Invites start visible and the adapter points at the empty list; no rows exist until
    	// setFilter runs after the first load.
    	adapter = new ContactsAdapter(this);
    	adapter.setInvitesVisible(true);
        adapter.setContacts(contacts);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Retaining keeps adapter, contacts and loaderStarted across rotation, so the loader is
		// not initialised twice and the list refills from memory.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_address_book, container, false);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView = (RecyclerEmptyView) layout.findViewById(R.id.list);
		// The adapter inflates every row with this inflater, so it must be set before the
		// RecyclerView asks for view holders; it is reset here because the retained adapter may
		// still hold one from an earlier activity.
		adapter.setInflater(LayoutInflater.from(getActivity()));
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(layoutManager);
		stripeView = (ViewGroup) layout.findViewById(R.id.fragment_notifications_stripe);
		return layout;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// All five watched actions lead to the same full reload; the third-party branch is
		// separate but does exactly the same.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(ContactsService.ACTION_DEVICE_CONTACTS_UPDATED.equals(intent.getAction()) ||
						ContactsService.ACTION_DISCOVERED_CONTACTS_UPDATED.equals(intent.getAction()) ||
						ContactsService.ACTION_BLACK_LIST_UPDATED.equals(intent.getAction()) ||
						ContactsService.ACTION_INDOONA_CONTACTS_UPDATED.equals(intent.getAction())) {
					reloadContacts();
				}
				else if(ContactsService.ACTION_THIRD_PARTY_CONTACTS_UPDATED.equals(intent.getAction())) {
					reloadContacts();
				}
			}
		};
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction(ContactsService.ACTION_DEVICE_CONTACTS_UPDATED);
		intentfilter.addAction(ContactsService.ACTION_INDOONA_CONTACTS_UPDATED);
		intentfilter.addAction(ContactsService.ACTION_DISCOVERED_CONTACTS_UPDATED);
		intentfilter.addAction(ContactsService.ACTION_BLACK_LIST_UPDATED);
		intentfilter.addAction(ContactsService.ACTION_THIRD_PARTY_CONTACTS_UPDATED);

		// Registered with the local broadcast manager, so only in-process broadcasts sent through
		// it arrive; onDetach unregisters it.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, intentfilter);
	}

	@Override
	public void onDetach()
	{
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
		// Stops the activity from calling onReady, which starts the first load, on a detached
		// fragment.
		getMainActivity().removeServiceReadyListener(this);
		super.onDetach();
	}

    @Override
    public void onResume() {
        super.onResume();
        // Passing false means the search is collapsed and cleared on every resume, provided the
        // menu already exists.
        collapseSearch(false);
    }

    @SuppressLint("NewApi")
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only a hide (false) has an effect in collapseSearch; becoming visible leaves the search
        // as it was.
        collapseSearch(isVisibleToUser);
    }

    /**
     * Does nothing before onCreateOptionsMenu sets searchMenuItem or after onDestroyOptionsMenu
     * clears it. Collapsing fires the collapse listener, which resets the filter to empty with
     * invites, and setQuery then empties the text.
     */
    private void collapseSearch(boolean isVisibleToUser) {
        if (searchMenuItem != null) {
            if (!isVisibleToUser) {
                MenuItemCompat.collapseActionView(searchMenuItem);
                searchView.setQuery("", true);
            }
        }
    }

    @SuppressLint("NewApi")
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.address_book_fragment, menu);

        // The action view is read before searchMenuItem is assigned; both come from the same
        // action_search item.
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));

        searchView.setQueryHint(Indoona.getAppContext().getString(R.string.word_search));

        //search view config
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterContacts(query, false);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                boolean isEmpty = TextUtils.isEmpty(s);
                filterContacts(s, isEmpty);
                return true;
            }
        });
        searchMenuItem = menu.findItem(R.id.action_search);
        // On API 14 and up the expand and collapse events drive filtering; older versions rely on
        // the close listener below.
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    filterContacts("", true);
                    searchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    String s = searchView.getQuery().toString();
                    boolean isEmpty = TextUtils.isEmpty(s);
                    filterContacts(s, isEmpty);
                    return true;
                }
            });
        }
        else {
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    filterContacts("", true);
                    searchView.clearFocus();
                    // Returning false lets SearchView run its default close handling after the
                    // filter reset.
                    return false;
                }
            });
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Visibility mirrors hasOtherContacts from the last finished load.
        MenuItem otherContacts = menu.findItem(R.id.other_contacts);
        if (hasOtherContacts)
            otherContacts.setVisible(true);
        else
            otherContacts.setVisible(false);

        // Re-fetches the search view when onDestroyOptionsMenu has nulled it but the menu is
        // prepared again.
        if (searchView == null) {
            searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        }
        searchView.clearFocus();
    }

    @Override
    public void onDestroyOptionsMenu() {
        // With both references null, collapseSearch and onContactItemClick skip the search view
        // until the menu is recreated.
        searchView = null;
        searchMenuItem = null;
        super.onDestroyOptionsMenu();
    }

    /**
     * Acts only when query differs from searchQuery, so repeated events with the same text do not
     * rebuild the list. The invite flag must be set before setFilter, because rebuildItems reads
     * it to decide whether position 0 is the invite entry.
     */
    private void filterContacts(String query, boolean invitesVisible) {
        if (!this.searchQuery.equals(query)) {
            this.searchQuery = query;
            
            adapter.setInvitesVisible(invitesVisible);
            adapter.setFilter(searchQuery);
        }
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.add_contact:
		{
			AnalyticsFacade.getInstance().sendEvent("Contacts", "Add", "Contact");

			// The search view is iconified and made invisible; only selecting action_search makes
			// it visible again.
			if(searchView.getVisibility() == View.VISIBLE){
                searchView.setIconified(true);
                searchView.setVisibility(View.INVISIBLE);
			}
			// Request code 0 is what handleActivityResult checks to import the new contact; a null
			// intent starts nothing.
			Intent intent = IntentUtils.newContactIntent("", "","");
			if (intent != null) {
				startActivityForResult(intent, 0);
			}
			
			break;
		}
		case R.id.other_contacts:
		{
			AnalyticsFacade.getInstance().sendEvent("Contacts", "Enter", "Others");
            // This item is visible only while hasOtherContacts is true; it opens
            // OtherContactsFragment in a ChildActivity.
            ChildActivity.start(getActivity(), getActivity().getResources().getString(R.string.contact_other_contacts_title), OtherContactsFragment.class.getCanonicalName(), null, null);
			break;
		}
        case R.id.action_search:
        {
            searchView.setVisibility(View.VISIBLE);
            // Changes nothing when searchQuery is already empty; otherwise it clears the query and
            // hides the invite row.
            filterContacts("", false);
            // Returning false leaves the event unconsumed, so the menu item's own action-view
            // expansion still happens.
            return false;
        }

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void handleActivityResult(int requestCode, int resultCode, Intent intent) {
		super.handleActivityResult(requestCode, resultCode, intent);
		// Only request code 0, the add-contact editor, is handled; the returned data URI is read
		// back as device contacts and passed to ContactsService as pending, and a null or empty
		// result is ignored.
		if (requestCode == 0)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				if (intent != null)
				{
					ArrayList<DeviceContact> contacts = ContactsUtils.loadDeviceContact(getActivity(), intent.getData(), false, true, true);
					if (contacts != null && contacts.size() > 0 && getActivity() != null)
					{
						((BaseActivity) getActivity())
							.getContactsService()
							.setPendingDeviceContacts(contacts);
					}
				}
			}
		}
	}

    private void loadContacts () {
        // Needs an attached activity; loaderStarted makes repeated onReady calls harmless.
        // initLoader reuses an existing id-0 loader in the activity's manager, with its last
        // result, if one exists.
        if (getActivity() != null && !loaderStarted) {
            loaderStarted = true;
            getActivity().getSupportLoaderManager().initLoader(0, null, this);
        }
    }

    private void reloadContacts () {
        if (getActivity() != null) {
            // restartLoader drops any id-0 loader and builds a fresh one through onCreateLoader,
            // so every change broadcast causes a full new load; with no activity the broadcast is
            // ignored.
            getActivity().getSupportLoaderManager().restartLoader(0, null, this);
        }
    }

	@Override
	public Loader<List<Object>> onCreateLoader(int id, Bundle args) {
		// Assumes the host activity is a BaseActivity; the loader reads contacts from its
		// ContactsService.
		return new ContactListLoader (getActivity(), ((BaseActivity) getActivity()).getContactsService());
	}

	public void onContactsLoaded (Loader<List<Object>> loader, List<Object> data) {
        // The whole list is swapped and the current searchQuery re-applied, so an active search
        // survives a reload and invites show only when the query is empty.
        this.contacts = data;
        adapter.setContacts(this.contacts);
        boolean isEmpty = TextUtils.isEmpty(searchQuery);
        adapter.setInvitesVisible(isEmpty);
        adapter.setFilter(searchQuery);
        // hasOtherContacts becomes true exactly when the loader reports not all accepted; a loader
        // of another type leaves the flag as it was.
        if (loader instanceof ContactListLoader) {
            if(((ContactListLoader)loader).isAllAccepted())
                hasOtherContacts = false;
            else
                hasOtherContacts = true;
        }
    }
    /**
	 * RecyclerView adapters
	 */

	static abstract class BaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		/**
		 * Listeners receive getAdapterPosition(), which is -1 (RecyclerView.NO_POSITION) when the
		 * row has no adapter position; getItem returns null for it.
		 */
		interface OnItemClickListener { void onItemClick (View view, int position); }
		interface OnItemLongClickListener { boolean onItemLongClick (View view, int position); }
		protected OnItemClickListener clickListener;
		protected OnItemLongClickListener longClickListener;
		/**
		 * Every holder listens to taps on its whole row, but the listeners stay null unless a
		 * subclass constructor sets them, so such taps do nothing and long presses return false.
		 */
		public BaseViewHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
		}
		@Override
		public void onClick(View view) {
			if (this.clickListener != null)
				this.clickListener.onItemClick(view, getAdapterPosition());
		}
		@Override
		public boolean onLongClick(View view) {
			if (this.longClickListener != null)
				return this.longClickListener.onItemLongClick(view, getAdapterPosition());
			return false;
		}
	}

	/**
	 * Header rows set no listeners, so tapping them does nothing.
	 */
	static class HeaderViewHolder extends BaseViewHolder {
		TextView titleView;
		public HeaderViewHolder(View itemView) {
			super(itemView);
			this.titleView = (TextView) itemView.findViewById(R.id.view_list_header_title);
		}
	}

	static class ContactViewHolder extends BaseViewHolder {
		ImageView avatarView;
		ImageView badgeView;
		TextView numberView;
		TextView nameView;
		FrameLayout callButton;
		public ContactViewHolder(View itemView, OnItemClickListener clickListener, OnItemLongClickListener longClickListener) {
			super(itemView);
			this.avatarView = (ImageView) itemView.findViewById(R.id.avatar_iv);
			this.badgeView = (ImageView) itemView.findViewById(R.id.ivBadge);
			this.nameView = (TextView) itemView.findViewById(R.id.display_name_tv);
			this.numberView = (TextView) itemView.findViewById(R.id.msisdn_tv);
			this.callButton = (FrameLayout) itemView.findViewById(R.id.action_call_fl);
			// Until bindContact replaces it with a call action or null, the call button reports as
			// a row tap through this holder.
			this.callButton.setOnClickListener(this);
			this.clickListener = clickListener;
			this.longClickListener = longClickListener;
		}
	}

	static class ReducedViewHolder extends BaseViewHolder {
		ImageView iconView;
		TextView labelView;
		public ReducedViewHolder(View itemView, OnItemClickListener clickListener, OnItemLongClickListener longClickListener) {
			super(itemView);
			this.iconView = (ImageView) itemView.findViewById(R.id.icon);
			this.labelView = (TextView) itemView.findViewById(R.id.label);
			this.clickListener = clickListener;
			this.longClickListener = longClickListener;
		}
	}

    static class SpecialViewHolder extends BaseViewHolder {
        ImageView iconView;
        TextView titleView;
        public SpecialViewHolder(View itemView, OnItemClickListener clickListener, OnItemLongClickListener longClickListener) {
            super(itemView);
            this.iconView = (ImageView) itemView.findViewById(R.id.detail_iv);
            this.titleView = (TextView) itemView.findViewById(R.id.display_name_tv);
            this.clickListener = clickListener;
            this.longClickListener = longClickListener;
        }
    }

	/**
	 * Flattens the contact list into items: an Object at position 0 for the invite row when
	 * invites show, String section headers and the contact objects, rebuilt in full by every
	 * setFilter. View types are 0 header, 1 UserAddress, 2 DeviceContact, 3 invite row, and the
	 * section index maps each header to its position for SectionIndexer.
	 */
	public class ContactsAdapter extends RecyclerView.Adapter<BaseViewHolder> implements SectionIndexer {

		/**
		 * Filled by rebuildItems; "" maps to 0 whenever there are contacts, so section 0 reaches
		 * the top of the list.
		 */
		private Map<String, Integer> sectionIndex = new HashMap<String, Integer>();
		/**
		 * Sorted keys of sectionIndex, rebuilt together with it.
		 */
		private String[] sectionNames;
		boolean showInvites = true;
		boolean showCallButtons = true;

		private AddressBookFragment owner;
		private List<Object> contacts;
		private List<Object> items = new ArrayList<>();
		protected LayoutInflater inflater;

		public ContactsAdapter(AddressBookFragment owner) {
			this.owner = owner;
		}

		/**
		 * Both listeners route to the fragment's handlers with getItemId, which equals the
		 * position. Type 4 shares the special layout with type 3, though getItemViewType here
		 * yields only 0 to 3; any other type returns null.
		 */
		public BaseViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
			BaseViewHolder.OnItemClickListener clickListener = new BaseViewHolder.OnItemClickListener() {
				@Override
				public void onItemClick(View view, int position) {
					onContactItemClick(ContactsAdapter.this, view, position, getItemId(position));
				}
			};
			BaseViewHolder.OnItemLongClickListener longClickListener = new BaseViewHolder.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(View view, int position) {
					return onContactItemLongClick(ContactsAdapter.this, view, position, getItemId(position));
				}
			};

			BaseViewHolder result = null;
			View v = null;
			switch (viewType) {
                case 1:
                    v = inflater.inflate(R.layout.view_address_book_list_item, parent, false);
                    result = new ContactViewHolder(v, clickListener, longClickListener);
                    break;
                case 2:
                    v = inflater.inflate(R.layout.view_address_book_list_reduced_item, parent, false);
                    result = new ReducedViewHolder(v, clickListener, longClickListener);
                    break;
                case 3:
                case 4:
                    v = inflater.inflate(R.layout.view_address_book_list_special_item, parent, false);
                    result = new SpecialViewHolder(v, clickListener, longClickListener);
                    break;
                case 0:
                    v = inflater.inflate(R.layout.view_address_book_section_header, parent, false);
                    result = new HeaderViewHolder(v);
                    break;
                default:
                    break;
			}
			
			
			return result;
		}
		
		/**
		 * Dispatches on holder class rather than view type, testing SpecialViewHolder before the
		 * others.
		 */
		public void bindItemViewHolder(BaseViewHolder holder, int position) {
			if (holder instanceof HeaderViewHolder) {
				bindHeader(holder, position);
			}
			else
			if (holder instanceof SpecialViewHolder) {
                bindSpecial(holder, position);
            }
			else
			if (holder instanceof ReducedViewHolder) {
				bindReduced(holder, position);
			}
			else
			if (holder instanceof ContactViewHolder) {
				bindContact(holder, position);
			}
		}

		public boolean hasInvites() {
			return showInvites;
		}
		
		/**
		 * Takes effect only at the next rebuildItems via setFilter; the current items are not
		 * changed.
		 */
		public void setInvitesVisible(boolean visible) {
			showInvites = visible;
		}

        public void setCallButtonsVisible(boolean visible) {
            showCallButtons = visible;
        }

        /**
         * Stores the reference only; items stay as they were until setFilter rebuilds them.
         */
        public void setContacts(List<Object> contacts) {
            this.contacts = contacts;
        }

        protected List<Object> getContacts() {
            return this.contacts;
        }

        @SuppressLint("DefaultLocale")
		protected String getSectionName(Object o) {
			String name = "Indoona contacts";
			if (o instanceof DeviceContact) {
				String contactName = ((DeviceContact) o).getName();
				name = TextUtils.isEmpty(contactName) ? "#" : contactName.substring(0, 1).toUpperCase();
				if (!LinkUtils.isAlphabetic((CharSequence) name)) {
					name = "#";
				}
			}
			return name;
		}
		
		/**
		 * Rebuilds items and the section index from scratch, then reports a full data change;
		 * there is no incremental update.
		 */
		public void setFilter(String filter) {
			rebuildItems(filter);
			notifyDataSetChanged();
		}

		@SuppressLint("DefaultLocale")
		protected boolean matchesFilter(Object o, final String filter) {
			if (o instanceof DeviceContact) {
				DeviceContact contact = (DeviceContact) o;
				if (containsIgnoreCase(contact.getName(), filter))
					return true;
				if (contact.getEntries() != null) {
					for (DeviceContact.DeviceContactEntry entry : contact.getEntries()) {
						if (containsIgnoreCase(entry.getAddress(), filter))
							return true;
					}
				}
			}
			else if (o instanceof Person) {
				Person person = (Person) o;
				if (containsIgnoreCase(person.getName(), filter))
					return true;
				if (person.getTags() != null) {
					for (String tag : person.getTags()) {
						if (containsIgnoreCase(tag, filter))
							return true;
					}
				}
			}
			else if (o instanceof ContactProfile) {
				ContactProfile contact = (ContactProfile) o;
				if (containsIgnoreCase(contact.getName(), filter))
					return true;
				if (containsIgnoreCase(contact.getProfileName(), filter))
					return true;
			}
			return false;
		}
		
		private boolean containsIgnoreCase(String source, String query) {
			// A null source never matches; both sides are lowered with the default locale.
			return (source != null) && source.toLowerCase().contains(query.toLowerCase());
		}

		protected void bindHeader(BaseViewHolder holder, int position) {
			// Header items are the section-name Strings added by rebuildItems.
			HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
			if (viewHolder.titleView != null) {
				String title = (String) getItem(position);
				if (title != null) {
					viewHolder.titleView.setText(title);
				}
			}
		}

        private void bindSpecial(BaseViewHolder holder, int position) {
            SpecialViewHolder viewHolder = (SpecialViewHolder) holder;
            // Only position 0 gets the invite title and icon; the tag 3 equals the invite view
            // type.
            if(position == 0) {
                viewHolder.titleView.setText(R.string.contacts_invite_friends_action_sheet_title);
                viewHolder.iconView.setImageResource(R.drawable.ic_action_invite);
                viewHolder.itemView.setTag(3);
            }
        }

		private void bindContact(BaseViewHolder holder, int position) {
			ContactViewHolder viewHolder = (ContactViewHolder) holder;
            // The cast holds because type 1 is chosen only for UserAddress items; an out-of-range
            // position gives null and skips binding.
            final Object item = getItem(position);
            final UserAddress person = (UserAddress) item;

			if (person != null) {
                final String name = person.getName();
				// The second line shows a Person's first name or a ContactProfile's profile name
				// and is hidden when that is empty.
				String accountName = "";
				String status = "";

                if(person instanceof Person) {
                    accountName = ((Person)person).getFirstName();
                }
                else if(person instanceof ContactProfile) {
                    accountName = ((ContactProfile) person).getProfileName();
                    // The profile status is used below as the image URL for the badge.
                    status = ((ContactProfile) person).getProfileStatus();
                }

                String imageUrl = person.getAvatarUrl();
                // Gives the row an open-chat content description naming the contact.
                viewHolder.itemView.setContentDescription(getString(R.string.chat_action_open_chat, name));

                // Third-party profiles get an overlay drawable and no initials; other contacts use
                // the builder's defaults.
                if (person instanceof ContactProfile) {
                    final Drawable overlay = ResourcesCompat.getDrawable(getResources(), R.drawable.defaultavatar_thirdparty_contact, null);
                    new AvatarBuilder(getActivity())
                            .setFullName(person.getIdentifier(), name)
                            .setImageUrl(imageUrl)
                            .setFallbackUrl("")
                            .setShowInitials(false)
                            .setShowOverlay(true)
                            .setOverlay(overlay)
                            .setSizeResource(R.dimen.user_avatar_listing)
                            .loadInto(viewHolder.avatarView);
                }
                else {
                    new AvatarBuilder(getActivity())
                            .setFullName(person.getIdentifier(), name)
                            .setImageUrl(imageUrl)
                            .setFallbackUrl("")
                            .setSizeResource(R.dimen.user_avatar_listing)
                            .loadInto(viewHolder.avatarView);
                }

                viewHolder.nameView.setText(name);
                if (!TextUtils.isEmpty(accountName)) {
                    viewHolder.numberView.setText(accountName);
                    viewHolder.numberView.setVisibility(View.VISIBLE);
                }
                else {
                    viewHolder.numberView.setVisibility(View.GONE);
                }

                if(person instanceof ContactProfile) {
                    // A profile tagged "unique" hides both badge and second line, overriding the
                    // visibility set above.
                    if(((ContactProfile) person).hasTag("unique")) {
                        viewHolder.badgeView.setVisibility(View.GONE);
                        viewHolder.numberView.setVisibility(View.GONE);
                    } else {
                        // Without a status the badge shows the default third-party icon; otherwise
                        // Picasso loads the status URL, circle-cropped, with that icon as
                        // placeholder.
                        if(TextUtils.isEmpty(status)) {
                            viewHolder.badgeView.setImageResource(R.drawable.defaultavatar_thirdparty);
                            viewHolder.badgeView.setVisibility(View.VISIBLE);
                        } else {
                            com.squareup.picasso.Picasso.with(getActivity())
                                    .load(status)
                                    .placeholder(R.drawable.defaultavatar_thirdparty)
                                    .transform(new ViewUtils.CircleTransformation())
                                    .into(viewHolder.badgeView);
                            viewHolder.badgeView.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    viewHolder.badgeView.setVisibility(View.GONE);
                }

                // Listeners are set or cleared on each bind because holders are recycled, so a
                // call action from an earlier contact does not stay on a reused row.
                if (this.showCallButtons) {
                    viewHolder.callButton.setVisibility(View.VISIBLE);
                    if (person instanceof Person) {
                        viewHolder.callButton.setOnClickListener(new View.OnClickListener () {
                            @Override
                            public void onClick(View view) {
                                AnalyticsFacade.getInstance().sendEvent("Calls", "IndoonaCall", "Contacts");
                                // When ContactsUtils.isBlocked returns true for this identifier,
                                // only the blocked-user dialog is shown and no call starts.
                                if(ContactsUtils.isBlocked(person.getIdentifier())){
                                    showBlockedUserMessage(name);
                                } else {
                                    CallService.callContact(AddressBookFragment.this, (Person) person);
                                }
                            }
                        });
                        // The call button's spoken label joins the call string and the contact
                        // name.
                        viewHolder.callButton.setContentDescription(getString(R.string.action_call) + " " + name);
                    }
                    else if(person instanceof ContactProfile) {
                        viewHolder.callButton.setOnClickListener(null);
                        viewHolder.callButton.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.callButton.setVisibility(View.GONE);
                    viewHolder.callButton.setOnClickListener(null);
                }

			}
		}

		private void bindReduced(BaseViewHolder holder, int position) {
			ReducedViewHolder viewHolder = (ReducedViewHolder) holder;
			// Device contact rows show only a bold name; the icon is hidden on every bind.
			viewHolder.iconView.setVisibility(View.GONE);
			viewHolder.labelView.setTypeface(null, Typeface.BOLD);
            final DeviceContact contact = (DeviceContact) getItem(position);
			if (contact != null) {
				viewHolder.labelView.setText(contact.getName());
			}
		}

		@Override
		public int getItemViewType(int position) {
			int viewType = 0; 
			if (position == 0 && hasInvites()) {
				viewType = 3;
			}
			else {
				Object obj = getItem(position);
				if (obj instanceof DeviceContact) {
					viewType = 2;
				}
				else if (obj instanceof UserAddress) {
					viewType = 1;
				}
			}
			return viewType;
		}
		
		public Object getItem(int position) {
			// Out-of-range positions, including -1, return null instead of throwing.
			Object obj = null; 
			if (position >= 0 && this.items.size() > position) {
				obj = this.items.get(position);
			}
			return obj;
		}

		protected void rebuildItems(String filter) {
	        // Must follow setInvitesVisible, since the entry at position 0 and getItemViewType
	        // both depend on that flag.
	        items.clear();
	        sectionIndex.clear();
	        
	        if (hasInvites()) {
	        	// A bare Object fills position 0 for the invite row; it is bound through
	        	// SpecialViewHolder.
	        	items.add(new Object());
	        }
	
	        List<Object> source = getContacts();
	        if (source != null && !source.isEmpty()) {
	        	// Added only when there are contacts, so an empty source leaves the index and
	        	// sectionNames empty.
	        	sectionIndex.put("", 0);
	        	
	        	final String indoonaContactString = "Indoona contacts";
	        	// This start value differs from any one-letter or "#" name, so the first device
	        	// contact always opens a section. A header is added only when the name differs
	        	// from the last header, so each letter appears once only if the source is sorted
	        	// by name.
	        	String lastSectionName = "$$$";
	        	// Example: invites on and source [Person P, Anna, Alex, Bob] with no filter give
	        	// items [invite, P, "A", Anna, Alex, "B", Bob]; P is in "Indoona contacts" with no
	        	// header, and Alex shares "A" with Anna.
	        	for (int i = 0; i < source.size(); i++) {
	        		Object object = source.get(i);
					if (TextUtils.isEmpty(filter) || matchesFilter(object, filter)) {
	        			final String sectionName = getSectionName(object);
	        			if (sectionName.equalsIgnoreCase(indoonaContactString) || sectionName.equalsIgnoreCase(lastSectionName)) {
	        				items.add(object);
	        			} else {
	        				items.add(sectionName);
	        				items.add(object);
	        				// The stored value is the position of the header row in items. A
	        				// repeated section name keeps the last index. In the example above the
	        				// map ends as {"":0, "A":2, "B":5}.
	        				sectionIndex.put(sectionName, items.size() - 2);
	        				
	        				lastSectionName = sectionName;
	        			}
	        		}
	        	}
	        	
	        }
	        // Names sort as plain Strings: "" first, then "#", then letters by char value.
	        Set<String> sectionSet = sectionIndex.keySet();
	        ArrayList<String> sectionNameList = new ArrayList<>(sectionSet);
	        Collections.sort(sectionNameList);
	        
			sectionNames = new String[sectionNameList.size()];
			sectionNameList.toArray(sectionNames);
	        
		}

		@Override
		public int getItemCount() {
			return this.items.size();
		}
		
		public void setInflater(LayoutInflater inflater) {
			this.inflater = inflater;
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they change whenever items are rebuilt.
			return position;
		}

		@Override
		public Object[] getSections() {
			return sectionNames;
		}

		@Override
		public int getPositionForSection(int section) {
			// A section past the end maps to the last item. Other sections return the header
			// position stored by rebuildItems.
			return section >= sectionNames.length
					? getItemCount() - 1
					: sectionIndex.get(sectionNames[section]);
		}

		@Override
		public int getSectionForPosition(int position) {
			// Every position reports section 0.
			return 0;
		}

		@Override
		public void onBindViewHolder(BaseViewHolder holder, int position) {
			bindItemViewHolder(holder, position);
		}

		@Override
		public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createItemViewHolder(parent, viewType);
		}

	}
	
	/**
	 * These page callbacks take no action here; onReady is the one that starts loading.
	 */
	@Override
	public void onPageReselect() {
	}

    @Override
	public void onPageShow() {

	}

	@Override
	public void onReady() {
		// Starts the first load; later calls do nothing once loaderStarted is set.
		loadContacts();
	}

	@Override
	public void onPageHide() {

	}

	@Override
	public void onFabClick(FloatingActionButton fab) {
		// The FAB logs an analytics event and opens PhoneKeyboardFragment in a ChildActivity.
		AnalyticsFacade.getInstance().sendEvent("Calls", "Enter", "Keypad");
		ChildActivity.start(getActivity(), getString(R.string.contactspecialcell_name_title), PhoneKeyboardFragment.class.getCanonicalName(), null, null);
	}

	public void onContactItemClick(RecyclerView.Adapter<?> adapter, View view, int position, long id) {
        // Any row tap first drops focus from the search view.
        if (searchView != null) {
            searchView.clearFocus();
        }

		// Position 0 with invites shown is the invite row; it is handled before getItem because
		// its item is a bare Object.
		if (position == 0 && this.adapter.hasInvites()) {
			AnalyticsFacade.getInstance().sendEvent("Contacts", "Enter", "Invites");
			inviteFriends();
		}
		else
		{
            // == compares references; Integer.valueOf(4) comes from the small-integer cache, so it
            // matches a tag autoboxed from 4.
            if (view.getTag() == Integer.valueOf(4)) {
                Logger.log("INDOONA3", "Other contacts");
            } else {
                // A UserAddress opens a chat; a DeviceContact opens NativeContactsFragment with
                // the contact as a parcelable extra. Headers and null items do nothing.
                Object object = this.adapter.getItem(position);
                if (object instanceof UserAddress) {
                    UserAddress userAddress = (UserAddress) object;
                    if (getMainActivity() != null) {
                        AnalyticsFacade.getInstance().sendEvent("Chat", "Enter", "FromContacts");
                        ChatActivity.startChat(getMainActivity(), userAddress);
                    }
                } else if (object instanceof DeviceContact) {
                    DeviceContact deviceContact = (DeviceContact) object;
                    Bundle data = new Bundle();
                    data.putParcelable(NativeContactsFragment.EXTRA_CONTACT, deviceContact);
                    ChildActivity.start(getActivity(), deviceContact.getName(), NativeContactsFragment.class.getCanonicalName(), null, data);
                }
            }
		}
	}
	
	private void inviteFriends() {
		// Lists every activity that handles plain-text ACTION_SEND, removes the app's own package
		// and one other listed package, and passes the rest to ShareDialog with the invite texts.
		final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		List<ResolveInfo> resolvesAll = getActivity().getPackageManager().queryIntentActivities(shareIntent, 0);
		List<ResolveInfo> resolvesFiltered = new ArrayList<>();
		for (ResolveInfo resolveInfo : resolvesAll) {
			if ((resolveInfo.activityInfo.packageName.equals("com.jalletec.indoona") || resolveInfo.activityInfo.packageName.equals("com.google.android.apps.docs"))) {
				resolvesFiltered.add(resolveInfo);
			}
		}
		resolvesAll.removeAll(resolvesFiltered);
		if (getMainActivity() != null) {
			Bundle data = ShareDialog.newInstance(0, getString(R.string.contacts_invite_friends_action_sheet_title), 
					shareIntent.getType(),
					getString(R.string.contacts_hei_buddy_i_m_using_indoona),
					getString(R.string.invitecontacts_hei_buddy_i_m_using_indoona, "http://www.messenger.example"), null, 
					new ArrayList<>(resolvesAll));
			BaseAlertDialog.showFragment(getFragmentManager(), ShareDialog.class.getCanonicalName(), data);
		}
	}
	
	public boolean onContactItemLongClick(RecyclerView.Adapter<?> adapter, View view, int position, long id) {
		// Returning false leaves long presses unconsumed.
		return false;
	}

	/**
	 * Alert functions
	 */
	private void showBlockedUserMessage(String contactName) {
		// Shown instead of starting a call; the OK dialog has no click handler.
		String message = getString(R.string.userinfo_unable_start_conversation_blocked_user, contactName);
		getMainActivity().showOkDialog(null, message, (DialogInterface.OnClickListener) null);
	}

}
