/*
 * Address-book picker that puts an extra "new group" row at the top of the contact list. The
 * adapter inserts a placeholder object at index 0 each time the rows are rebuilt, reports view
 * type 3 for that position, and draws it with createNewGroupView. Every other row is drawn as an
 * XMPP or plain contact view. Tapping the top row opens ChatMultiUserInitializerActivity with
 * request code 10205, naming ChatMultiUserSetupFragment as the fragment to show; every click is
 * then also passed to the parent's handling.
 */
package com.jalletec.indoona.app.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.ChatMultiUserInitializerActivity;
import com.jalletec.indoona.core.model.UserAddress;
import com.jalletec.indoona.core.model.XmppUser;

public class ContactPickerFragment extends ChatMultiUserAddressBookFragment {

	
	/**
	 * Replaces the parent's adapter and hands it the parent's items and filterText, so filtering
	 * works as in the base fragment.
	 */
	public ContactPickerFragment() {
		super();
		adapter = new GroupContactsAdapter();
		adapter.setItems(items);
		adapter.setFilter(filterText);
	}

	public class GroupContactsAdapter extends ContactsAdapter {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			if (type == 2) {
				return getXmppUserView(position, convertView, parent);
			}
			else if (type == 3) {
				return createNewGroupView(convertView, parent);
			}
			else {
				return getContactView(position, convertView, parent);
			}
		}

		public View createNewGroupView(View convertView, ViewGroup parent) {
			View v;
			if (convertView == null) {
				// The layout is the one used for contact rows, so the divider, call icon and
				// number are hidden below and the label is made bold to set this row apart.
				v = inflater.inflate(R.layout.view_address_book_list_item, parent, false);
			}
			else {
				v = convertView;
			}
			v.findViewById(R.id.divider).setVisibility(View.GONE);
			v.findViewById(R.id.call_iv).setVisibility(View.GONE);
			TextView tv = (TextView) v.findViewById(R.id.display_name_tv);
			tv.setTypeface(null, Typeface.BOLD);
			// Without an attached activity the label keeps whatever text the layout or a recycled
			// view already held.
			if (getMainActivity() != null) {
				tv.setText(getMainActivity().getString(R.string.xmpp_action_new_group));
			}
			tv = (TextView) v.findViewById(R.id.msisdn_tv);
			tv.setVisibility(View.GONE);
			((ImageView) v.findViewById(R.id.avatar_iv)).setImageResource(R.drawable.ic_action_newgroup);
			return v;
		}

		// 3: "new group" row, 2: XMPP contact, 0: any other row
		@Override
		public int getItemViewType(int position) {
			int type;
			Object o = getItem(position);
			// Position is tested before type, so the placeholder Object at index 0 gets type 3
			// even though it is neither a UserAddress nor an XmppUser.
			if (position == 0) {
				type = 3;
			}
			else if (o instanceof UserAddress) {
				type = 0;
			}
			else if (o instanceof XmppUser) {
				type = 2;
			} else {
				type = 0;
			}
			return type;
		}

	
		@Override
		protected void rebuildSections(String filter) {
			super.rebuildSections(filter);
			// Inserted after the parent rebuilds the rows, so the "new group" row survives every
			// filter change and each contact moves down one position.
			rows.add(0, new Object());
		}


	}
	
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		if (position == 0) {
			Intent intent = new Intent(getActivity(), ChatMultiUserInitializerActivity.class);
			intent.putExtra("CHAT_MULTI_FRAGMENT", ChatMultiUserSetupFragment.class.getCanonicalName());
			getActivity().startActivityForResult(intent, 10205);
		}
		// The parent's click handling also runs for position 0, after the group setup activity has
		// been launched.
		super.onItemClick(l, v, position, id);
	}
	

}
