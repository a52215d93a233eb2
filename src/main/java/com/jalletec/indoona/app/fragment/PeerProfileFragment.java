package com.jalletec.indoona.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.ChatActivity;
import com.jalletec.indoona.app.ui.AvatarBuilder;

/**
 * Profile of a peer or a group, given by the ChatActivity.EXTRA_PEER_* arguments: its avatar and
 * its name, the address book's name when the peer is a known contact.
 */
public class PeerProfileFragment extends BaseFragment {
	private String peerXid;
	private String displayName;
	private String avatarUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			peerXid = args.getString(ChatActivity.EXTRA_PEER_XID);
			displayName = args.getString(ChatActivity.EXTRA_PEER_DISPLAY_NAME);
			avatarUrl = args.getString(ChatActivity.EXTRA_PEER_AVATAR_URL);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_peer_profile, container, false);
		String name = getContactData(peerXid, displayName).getDisplayName();
		((TextView) root.findViewById(R.id.name_tv)).setText(name);
		getActivity().setTitle(name);
		new AvatarBuilder(getActivity())
				.setFullName(peerXid, name)
				.setImageUrl(avatarUrl)
				.setSizeResource(R.dimen.user_avatar_big)
				.loadInto((ImageView) root.findViewById(R.id.avatar_iv));
		return root;
	}
}
