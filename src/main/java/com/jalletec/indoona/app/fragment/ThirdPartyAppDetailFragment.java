/*
 * Shows details of a third-party app from a ContactProfile given under EXTRA_THIRD_PARTY_APP and
 * kept across recreation. The view shows the app's name, a long text with web links, a website
 * entry that opens the profile address, and a rounded avatar loaded from the profile's avatar URL.
 */
package com.jalletec.indoona.app.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.ui.AvatarBuilder;
import com.jalletec.indoona.app.widget.LinkifyedTextView;
import com.jalletec.indoona.core.model.ContactProfile;
import com.jalletec.indoona.core.util.IntentUtils;
import com.jalletec.indoona.core.util.LinkUtils;

public class ThirdPartyAppDetailFragment extends BaseFragment {
	private static final String TAG = ThirdPartyAppDetailFragment.class.getCanonicalName();
	private ContactProfile app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// Saved state wins over arguments; on first creation the arguments must hold the profile
		// or later calls throw.
		if (savedInstanceState != null) {
			app = (ContactProfile) savedInstanceState.getSerializable("EXTRA_THIRD_PARTY_APP");
		} else {
			Bundle args = getArguments();
			app = (ContactProfile) args.getSerializable("EXTRA_THIRD_PARTY_APP");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putSerializable("EXTRA_THIRD_PARTY_APP", app);
	}

	/**
	 * Left empty, so readiness triggers no work here.
	 */
	@Override
	public void onReady() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_third_party_app_peer_detail, container, false);

		android.support.v7.app.ActionBar actionBar = getMainActivity().getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		TextView textViewUrl = (TextView) root.findViewById(R.id.web_site);
		textViewUrl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Opens the profile address through IntentUtils; this is only reachable when the
				// check below keeps the view visible.
				IntentUtils.openUrl(getMainActivity(), app.getProfileAddress());
			}
		});
		// Hidden when the address is empty or is not a web URL, so only valid web addresses are
		// offered.
		if (LinkUtils.isEmpty((CharSequence) app.getProfileAddress()) || !LinkUtils.isWebUrl(app.getProfileAddress()))
			textViewUrl.setVisibility(View.GONE);
		actionBar.setTitle(getString(R.string.third_party_app_details));
		root.setFocusableInTouchMode(true);
		root.requestFocus();
		TextView name = (TextView) root.findViewById(R.id.app);
		final ImageView avatarView = (ImageView) root.findViewById(R.id.avatar_iv);
		name.setText(app.getName());
		LinkifyedTextView descriptionLongTextView = (LinkifyedTextView) root.findViewById(R.id.descriptionLong);
		// The lookup may return null for this layout, in which case the long text is skipped.
		if (descriptionLongTextView != null) {
			descriptionLongTextView.setAutoLinkMask(Linkify.WEB_URLS);
			descriptionLongTextView.setText(app.getProfileId());
			descriptionLongTextView.setLinksClickable(true);
			descriptionLongTextView.setLinkTextColor(getResources().getColor(R.color.blue_1374BC));
			// Setting text with an auto-link mask and clickable links installs a link movement
			// method; setting null afterwards removes it.
			descriptionLongTextView.setMovementMethod(null);
		}
		Drawable defaultAvatar = android.support.v4.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.defaultavatar_thirdparty_app, null);
		// Uses the application context, a rounded rectangle with the big logo corner radius and
		// the default overlay, then loads straight into the image view.
		new AvatarBuilder(Indoona.getAppContext()).setShape(AvatarBuilder.AvatarShape.ROUNDRECT,
				R.dimen.application_logo_big_corner_radius)
				.setFullName("", app.getProfileName())
				.setImageUrl(app.getProfileAvatar()).setShowInitials(false)
				.setShowOverlay(true).setOverlay(defaultAvatar)
				.setSizeResource(R.dimen.user_avatar_big).loadInto(avatarView);

		return root;
	}
}
