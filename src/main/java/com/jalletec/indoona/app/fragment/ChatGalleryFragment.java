/*
 * Shows the media exchanged with one chat peer as a swipeable pager, with share, save and delete
 * actions on the item in view. State comes from the saved bundle or the fragment arguments in
 * onCreate. onReady then loads the stored gallery and asks the messaging service for the first
 * page; later pages are fetched when the last page is selected. Loaded pages go through
 * appendMediaList and mergeMediaList, which put the pager back on the item named by mediaId
 * through updatePager. The static currentPosition is the shared index that the page listener, the
 * menu actions and the delete flow all read and move.
 */
package com.jalletec.indoona.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.activity.ChatActivity;
import com.jalletec.indoona.app.activity.ChatGalleryActivity;
import com.jalletec.indoona.app.dialog.BaseAlertDialog;
import com.jalletec.indoona.app.helpers.ViewUtils;
import com.jalletec.indoona.app.ui.AvatarBuilder;
import com.jalletec.indoona.app.ui.analytics.AnalyticsFacade;
import com.jalletec.indoona.app.widget.ExtendedViewPager;
import com.jalletec.indoona.app.widget.ZoomableImageView;
import com.jalletec.indoona.core.messaging.MessageRouter;
import com.jalletec.indoona.core.message.Message2;
import com.jalletec.indoona.core.model.ContactProfile;
import com.jalletec.indoona.core.model.UserAddress;
import com.jalletec.indoona.core.operation.GraphicQueue;
import com.jalletec.indoona.core.operation.MessageSender;
import com.jalletec.indoona.core.operation.MessagingService;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.SqliteOperationHandler;
import com.jalletec.indoona.core.operation.StorageManager;
import com.jalletec.indoona.core.operation.XmppGeneralManager;
import com.jalletec.indoona.core.parser.MediaParser;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.util.CacheFiles;
import com.jalletec.indoona.core.util.IntentUtils;
import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.util.MediaUtils;
import com.jalletec.indoona.core.util.XmppUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class ChatGalleryFragment extends BaseFragment implements ChatGalleryActivity.GalleryCallbacks {

	//region PRIVATE FIELDS
	private static final int ACTION_SHARE = 111;

	private ExtendedViewPager viewPager;
	private GalleryPagerAdapter pagerAdapter;

	/**
	 * Static, so every instance shares it: the target file of the latest save or open.
	 * downloadAndOpen resets it to null, and it is set to a file only when fileInDir accepts the
	 * name.
	 */
	private static File lastFile;

	/**
	 * Name of the item to show. It comes from the arguments or saved state and follows the
	 * selected page. mergeMediaList uses it to find the position again after each list load.
	 */
	private String mediaId;
	/**
	 * Only "picture" enables the action-bar auto-hide. It is read from the arguments or saved
	 * state and is not updated when the page changes.
	 */
	private String mediaType;

	private String peerXid;
	private String peerJid;
	private String peerName;
	/**
	 * Paging cursor passed to ChatMessagesRequest. It is null for the first page, then the
	 * mimeType field of the last item of the latest non-empty page.
	 */
	private String maxId;
	/**
	 * Always created as an ArrayList in this class, which the Serializable cast in
	 * onSaveInstanceState depends on. The pager adapter reads it directly, so changes must be
	 * followed by updatePager.
	 */
	private List<Message2.TransferInfo> mediaList;

	/**
	 * Public and static, so all instances share one index. It is saved and restored with the
	 * state, set from the selected page and from mergeMediaList, and lowered by the delete flow.
	 */
	public static int currentPosition = 0;

	/**
	 * Set by any scroll-state change, so a later page selection counts as browsing. A selection
	 * made before any scroll does not.
	 */
	private boolean pageScrolled;

	private String avatarUrl;
	private UserAddress contact;

	private MenuItem shareMenuItem;

	private View rootView;
	/**
	 * Carries only the pending auto-hide, so clearing all of its callbacks cancels just that hide.
	 */
	private Handler handler3;

	private ActionBar actionBar;

	/**
	 * When true, onDestroy reports a gallery browse event to analytics.
	 */
	private boolean mediaBrowsed;

	/**
	 * Derived from peerJid in onCreate. It chooses the delete target JID and whether the avatar
	 * comes from a contact lookup.
	 */
	private boolean isPeerGroup;

	//endregion

	//region LIFECYCLE

	private static final String TAG = ChatGalleryFragment.class.getCanonicalName();
	/**
	 * Index of mediaId found by the last merge, or -1 when it is absent.
	 */
	private int matchIndex;
	private TextView subtitleView;
	private TextView titleView;
	private ImageView iconView;

	@Override
    public void onCreate(Bundle savedInstanceState) {
	    // A saved bundle wins over the arguments, so a recreated fragment keeps its list, cursor
	    // and position. onReady reloads only when no list was saved.
	    if(savedInstanceState != null) {
            List<Message2.TransferInfo> mediaList1 = (List<Message2.TransferInfo>) savedInstanceState.getSerializable("EXTRA_GALLERY_FILES");
            if (mediaList1 != null) {
                // The restored list is copied into a new ArrayList because it is later cleared,
                // appended to and shrunk in place.
                this.mediaList = new ArrayList<Message2.TransferInfo>();
                this.mediaList.addAll(mediaList1);
            }

            this.peerXid = savedInstanceState.getString("EXTRA_GALLERY_XID");
            this.peerJid = savedInstanceState.getString("EXTRA_GALLERY_JID");
            this.peerName = savedInstanceState.getString("EXTRA_GALLERY_PEER_NAME");
            this.maxId = savedInstanceState.getString("EXTRA_GALLERY_MAX_ID");
            this.mediaId  = savedInstanceState.getString("EXTRA_CHAT_MEDIA_ID");
            // getInt falls back to 0 when the key is missing.
            currentPosition = savedInstanceState.getInt("EXTRA_GALLERY_POSITION");
            this.mediaType = savedInstanceState.getString("EXTRA_CHAT_MEDIA_TYPE");
	    } else {
	        Bundle arguments = this.getArguments();
	        if (arguments != null && arguments.containsKey("EXTRA_CHAT_MEDIA_ID")) {
	            this.mediaId = arguments.getString("EXTRA_CHAT_MEDIA_ID");
	        }

	        this.peerXid = arguments.getString(ChatActivity.EXTRA_PEER_XID);
	        this.peerJid = arguments.getString(ChatActivity.EXTRA_PEER_JID);
	        this.peerName = arguments.getString(ChatActivity.EXTRA_PEER_DISPLAY_NAME);
	        this.mediaType = arguments.getString("EXTRA_CHAT_MEDIA_TYPE");
	    }

		// Peers whose JID is in the local domain are treated as groups.
		this.isPeerGroup = XmppUtils.isLocalDomain(this.peerJid);

	    this.pageScrolled = false;
	    this.mediaBrowsed = false;

	    // Created on the thread running this lifecycle callback, so the hide runnable later
	    // touches the action bar on that same thread.
	    this.handler3 = new Handler();

	    super.onCreate(savedInstanceState);

	    // Not retained: a configuration change recreates the fragment, and its state travels only
	    // through onSaveInstanceState.
	    this.setRetainInstance(false);

	    // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
	    this.setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Only a ChatGalleryActivity host receives this fragment as its gallery callbacks.
		if (activity instanceof ChatGalleryActivity) {
			((ChatGalleryActivity) activity).setGalleryCallbacks(this);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Update action bar visibility. If the current media is a picture schedule
	 * the auto-hide after 3 seconds
	 */
	public void updateActionBar() {
		// The field stays null until onCreateView runs setupActionBar, and until then nothing
		// happens.
		if(this.actionBar != null) {
			this.actionBar.show();
			boolean isPicture = "picture".equals(this.mediaType);
			if (isPicture) {
				scheduleActionBarHide();
			}
		}
	}

	/**
	 * Schedule the auto-hide of the action bar after 3 seconds
	 */
	public void scheduleActionBarHide() {
		if(this.actionBar != null) {
			// cancel pending hide callback
			this.handler3.removeCallbacksAndMessages(null);

			// Passing null to removeCallbacksAndMessages drops everything queued. Each call
			// therefore restarts the 3000 ms timer instead of stacking hides.
			handler3.postDelayed(new Runnable() {
				@Override
				public void run() {
					// mediaType and the bar's visibility are checked again when the timer fires,
					// because either may have changed during the delay.
					boolean isPicture = "picture".equals(mediaType);
					if (isPicture && actionBar.isShowing()) {
						actionBar.hide();
					}
				}
			}, 3000);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Each start shows the bar again and, for pictures, restarts the auto-hide.
		updateActionBar();
	}

	@Override
	public void onDestroy() {

		// Only a page selection that follows a scroll sets this flag, so opening the gallery
		// without swiping sends no event.
		if (this.mediaBrowsed) {
			AnalyticsFacade.getInstance().sendEvent("Chat", "Browse", "Gallery");
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The list is saved only once it has loaded. When it is absent, onReady loads it again
		// after recreation.
		if(mediaList != null) {
			outState.putSerializable("EXTRA_GALLERY_FILES", (Serializable) mediaList);
		}

		outState.putInt("EXTRA_GALLERY_POSITION", currentPosition);

		outState.putString("EXTRA_GALLERY_XID", this.peerXid);
		outState.putString("EXTRA_GALLERY_JID", this.peerJid);
		outState.putString("EXTRA_GALLERY_PEER_NAME", this.peerName);

		outState.putString("EXTRA_CHAT_MEDIA_ID", mediaId);
		outState.putString("EXTRA_CHAT_MEDIA_TYPE", mediaType);

		// Skipped when null, and a missing key reads back as null, so both cases restore the same
		// cursor.
		if(maxId != null)
			outState.putString("EXTRA_GALLERY_MAX_ID", maxId);
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_chat_gallery_layout, container, false);

		// Runs before the pager is built, so titleView and iconView exist by the time showAvatar
		// needs them.
		setupActionBar();

		viewPager = (ExtendedViewPager) rootView.findViewById(R.id.swipe_pager);

		viewPager.setPageTransformer(true, new ViewUtils.ZoomOutPageTransformer());

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				if(pageScrolled) {
					mediaBrowsed = true;
				}
				if(position >= 0) {
					ChatGalleryFragment.currentPosition = position;
					// Keeping mediaId in step with the page lets the next merge put the pager back
					// on this same item after new data arrives.
					mediaId = mediaList.get(position).name;
					// Reaching the last item asks for the next page from maxId. isFirstFetch false
					// appends, and updatePager false only notifies the adapter. Example: with 100
					// items, selecting index 99 triggers the fetch.
					if(position == mediaList.size() - 1) {
						fetchMediaPage(peerXid, maxId, false, null, false);
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				pageScrolled = true;
			}
		});

		// The adapter is built here only for a list restored from saved state. Otherwise the first
		// load creates it through updatePager.
		if (mediaList != null) {
            pagerAdapter = new GalleryPagerAdapter(ChatGalleryFragment.this.getChildFragmentManager());
            updatePager(true);
		}

		return rootView;
	}

	/**
	 * needSort true replaces the whole list and false appends to it. Duplicates are kept, and the
	 * first item whose name equals mediaId wins. Example: list [a, b, c] with mediaId "b" gives
	 * matchIndex 1 and currentPosition 1. When mediaId is null or not found, neither
	 * currentPosition nor the pager changes.
	 */
	private void mergeMediaList(List<Message2.TransferInfo> media, boolean needSort, boolean updatePager) {
		if(this.mediaList == null)
			this.mediaList = new ArrayList<>();
		if(needSort)
			this.mediaList.clear();
		this.mediaList.addAll(media);

		matchIndex = -1;
		for (int i = 0; i < mediaList.size(); i++) {
			if(mediaId != null && mediaList.get(i).name != null && mediaId.equals(mediaList.get(i).name)) {
				matchIndex = i;
				break;
			}
		}

		if(matchIndex >= 0) {
			ChatGalleryFragment.currentPosition = matchIndex;
			updatePager(updatePager);
		}
	}

	/**
	 * Reads the gallery stored for peerXid, then always asks the server for the first page, so
	 * cached items are shown before the server answers. On a read success the cached result
	 * replaces the list and is handed on as the fallback. On a read failure the server fetch runs
	 * with no fallback.
	 */
	public void loadMedia(final String peer) {
		final StorageManager.GalleryReadOperation readOp = new StorageManager.GalleryReadOperation(peerXid);

		OperationQueue.enqueueOn(StorageManager.trimCompleted(),
				readOp,
				getHandler(),
				new Runnable() {
					@Override
					public void run() {
						List<Message2.TransferInfo> result = (List<Message2.TransferInfo>)readOp.getResult();
						if (result!= null) {
							mergeMediaList(result, true, true);
						}
						ChatGalleryFragment.this.fetchMediaPage(peer, ChatGalleryFragment.this.maxId, true, result, true);
					}
				},
				new Runnable() {
					@Override
					public void run() {
						ChatGalleryFragment.this.fetchMediaPage(peer, ChatGalleryFragment.this.maxId, true, null, true);
					}
				},0);
	}

	/**
	 * Sends a ChatMessagesRequest for jid with "100" and the given cursor, and parses the JSON
	 * answer into transfer items. A first fetch replaces the list, while later pages are appended.
	 */
	public void fetchMediaPage(final String jid, String maxId, final boolean isFirstFetch, final List<Message2.TransferInfo> cachedResults, final boolean updatePager) {
		final MessagingService.ChatMessagesRequest request = new MessagingService.ChatMessagesRequest(jid, "100", maxId, null);

		OperationQueue.enqueueOn(MessagingService.trimCompleted(),
				request,
				getHandler(),
				new Runnable() {
					@Override
					public void run() {
						JSONObject genGalleryResult = (JSONObject) request.getResult();
						Logger.debug(TAG, "XMessagingFileGalleryOperation success with result " + request.getResult());
						List<Message2.TransferInfo> mediaList = MediaParser.parseFileList(genGalleryResult);
						if(isFirstFetch) {
							// Reset before appendMediaList, which sets it again from this page. An
							// empty page leaves it null.
							ChatGalleryFragment.this.maxId = null;
							StorageManager.GalleryWriteOperation writeOp = new StorageManager.GalleryWriteOperation(mediaList, jid);
							// The parsed page becomes the stored gallery. The write is queued with
							// no callbacks, so a failed write is not reported.
							OperationQueue.enqueueOn(StorageManager.trimCompleted(), writeOp, getHandler(), null, null, 0);
						}
						appendMediaList(mediaList, isFirstFetch, updatePager);
					}
				},
				new Runnable() {
					@Override
					public void run() {
						Integer error = (Integer) request.getError();
						// On failure, cached results, when given, are applied as a full
						// replacement so the stored gallery stays on screen. Otherwise only the
						// error is logged.
						if(cachedResults != null) {
							ChatGalleryFragment.this.maxId = null;
							appendMediaList(cachedResults, true, updatePager);
						}
						Logger.error(TAG, "XMessagingFileGalleryOperation failed with error " + error);
					}
				}, 0);
	}

	private void appendMediaList(List<Message2.TransferInfo> newList, boolean needSort, boolean updatePager) {
		if(newList != null && newList.size() > 0) {
			// The cursor for the next fetch is the mimeType field of the last item. A null or
			// empty page changes neither the cursor nor the list.
			final String localMax = newList.get(newList.size() - 1).mimeType;

			maxId = localMax;

			mergeMediaList(newList, needSort, updatePager);
		}
	}

	@Override
	public void refresh() {
		this.updateActionBar();
	}

	@Override
	public void openFile(String type, String uri) {
		this.downloadAndOpen(type, uri);
	}

	@Override
	public void playMedia(String type, String uri) {
		// matches tests the whole string as a regex, so these literal patterns act like equals.
		// Any other type does nothing.
		if(type.matches("movie")) {
			boolean hasVideoActivity = playVideo(uri);
			if (!hasVideoActivity && getMainActivity() != null) {
				getMainActivity().showErrorDialog(getString(R.string.error_show_video));
			}
		}
		else if (type.matches("sound")) {
			boolean hasAudioActivity = playAudio(uri);
			if (!hasAudioActivity && getMainActivity() != null) {
				getMainActivity().showErrorDialog(getString(R.string.error_playing_audio));
			}
		}
	}

	public boolean playVideo(String uri)
	{
		boolean isIntentSafe = false;
		Uri videoUri = null;

		if (uri != null) {
			videoUri = Uri.parse(uri);
		}

		if (videoUri != null) {
			Intent videoIntent = new Intent(Intent.ACTION_VIEW);
			try {
				videoIntent.setDataAndType(videoUri, "video/*");
				videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				Indoona.getAppContext().startActivity(videoIntent);

				isIntentSafe = true;
			} catch(Exception e) { }
		}

		return isIntentSafe;
	}

	public boolean playAudio(String uri)
	{
		boolean isIntentSafe = false;
		Uri videoUri = null;

		if (uri != null) {
			videoUri = Uri.parse(uri);
		}


		if (videoUri != null) {
			Intent videoIntent = new Intent(Intent.ACTION_VIEW);
			try {
				videoIntent.setDataAndType(videoUri, "audio/*");
				videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				Indoona.getAppContext().startActivity(videoIntent);

				isIntentSafe = true;
			} catch(Exception e) { }
		}

		return isIntentSafe;
	}
	//endregion

	//region OPTIONS MENU

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
		menuInflater.inflate(R.menu.chat_gallery_menu, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Every item is made visible each time the menu is prepared.
		for ( int q = 0; q < menu.size(); q++ ) {
			MenuItem menuItem = menu.getItem(q);
			menuItem.setVisible(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both guards run before the switch. While the list is null or empty, or the position is
		// -1, any item, the up button included, only shows the toast.
		if(mediaList == null) {
			if(this.getMainActivity() != null) {
				Toast.makeText(getMainActivity(), getString(R.string.alert_media_invalid_message), Toast.LENGTH_SHORT).show();
			}
		}
		else if(mediaList.isEmpty() || currentPosition == -1 || mediaList.get(currentPosition) == null) {
			if(this.getMainActivity() != null) {
				Toast.makeText(getMainActivity(), getString(R.string.alert_media_invalid_message), Toast.LENGTH_SHORT).show();
			}
		}
		else {
			switch (item.getItemId()) {


				case R.id.menu_item_share:
					this.shareMenuItem = item;
					// The share item stays disabled until the ACTION_SHARE result comes back in
					// handleActivityResult, or until the share cannot be started.
					this.shareMenuItem.setEnabled(false);
					shareMedia();
					break;

				case R.id.menu_item_save:
					saveMedia();
					break;

				case R.id.menu_item_delete:
					// Group media is deleted against the group JID. For a one-to-one chat the JID
					// is built from peerXid and the configured domain. The item's mimeType field
					// is passed as the message id.
					if(this.isPeerGroup) {
						deleteMedia(peerJid, mediaList.get(currentPosition).mimeType);
					}
					else {
						deleteMedia(XmppUtils.joinJid(peerXid, XmppUtils.getConfigDomain(true)), mediaList.get(currentPosition).mimeType);
					}
					break;

				// Any other id, such as the home button, leaves the gallery through the activity's
				// back handling.
				default:
					if(this.getMainActivity() != null){
						getActivity().onBackPressed();
					}
					break;

			}
		}

		// The event is always reported as handled.
		return true;
	}

	//endregion

	//region ACTION BAR

	@Override
	public void onReady() {
		super.onReady();
		this.loadContactInfo();
		// A list restored from saved state is reused; only a fresh fragment loads media.
		if(mediaList == null){
			loadMedia(peerXid);
		}
	}

	private void loadContactInfo() {

		// For groups the display name from XmppGeneralManager is used as the avatar URL and
		// contact stays null.
		if (isPeerGroup) { // Peer is GROUP
			avatarUrl = XmppGeneralManager.trimCompleted().getDisplayName(peerXid);
		} else {
			ContactsService contactsServiceService = ContactsService.getInstance();
			if (contactsServiceService != null) {
				contact = contactsServiceService.findContact(peerXid);
			}

			if (contact != null) {
				avatarUrl = contact.getAvatarUrl();
			}
		}

		showAvatar(avatarUrl, contact);
	}

	/**
	 * Chooses between three sources. A non-empty URL is loaded with Picasso and cropped to a
	 * circle. A ContactProfile without a URL gets a generated avatar with no initials and the
	 * third-party badge overlaid. Anything else gets a generated avatar from peerXid and peerName.
	 * iconView is checked each time because it exists only after setupActionBar found an action
	 * bar.
	 */
	private void showAvatar(String avatarUrl, UserAddress contact) {

		if (!TextUtils.isEmpty(avatarUrl)) {

			com.squareup.picasso.Target target = new com.squareup.picasso.Target() {

				@Override
				public void onBitmapLoaded(Bitmap bitmap, com.squareup.picasso.Picasso.LoadedFrom from) {
					if (iconView != null) {
						iconView.setImageBitmap(bitmap);
					}
				}

				@Override
				public void onBitmapFailed(Drawable errorDrawable) {
					// The fallback avatar needs the activity, so it is skipped once the fragment
					// has no main activity.
					if (getMainActivity() != null) {
						// avatar could not be loaded from its URL: generate it from the peer's name
						Drawable drawable = new AvatarBuilder(getActivity())
								.setFullName(peerXid, peerName)
								.setSizeResource(R.dimen.user_avatar_action_bar)
								.getDrawable();
						if (iconView != null) {
							iconView.setImageDrawable(drawable);
						}
					}
				}

				@Override
				public void onPrepareLoad(Drawable placeHolderDrawable) {
				}
			};

			com.squareup.picasso.Picasso.with(Indoona.getAppContext()).
					load(avatarUrl).
					transform(new ViewUtils.CircleTransformation()).
					into(target);

		} else if (contact instanceof ContactProfile) {
			Drawable badge = ResourcesCompat.getDrawable(getResources(), R.drawable.defaultavatar_thirdparty_contact, null);
			Drawable drawable = new AvatarBuilder(getActivity())
					.setFullName(peerXid, peerName)
					.setShowInitials(false)
					.setShowOverlay(true)
					.setOverlay(badge)
					.setSizeResource(R.dimen.user_avatar_action_bar)
					.getDrawable();
			if (iconView != null) {
				iconView.setImageDrawable(drawable);
			}

		} else {
			Drawable drawable = new AvatarBuilder(getActivity())
					.setFullName(peerXid, peerName)
					.setSizeResource(R.dimen.user_avatar_action_bar)
					.getDrawable();
			if (iconView != null) {
				iconView.setImageDrawable(drawable);
			}
		}
	}

	/**
	 * Replaces the title with a custom view holding a title, a subtitle and an icon. showAvatar
	 * runs here with whatever avatarUrl and contact already hold, and loadContactInfo calls it
	 * again after its lookup.
	 */
	private void setupActionBar() {
		actionBar = this.getMainActivity().getSupportActionBar();

		if(actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);

			View v = View.inflate(getMainActivity(), R.layout.view_chat_ab_custom_view, null);
			v.setClickable(false);
			actionBar.setCustomView(v);

			titleView = (TextView) v.findViewById(R.id.action_bar_title);
			titleView.setText(peerName);
			subtitleView = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_subtitle);

			iconView = (ImageView) v.findViewById(R.id.action_bar_icon);

			v.setClickable(false);

			showAvatar(avatarUrl, contact);
		}
	}
	//endregion

	//region GALLERY MENU ITEMS METHODS

	public void saveMedia() {
		// The item's url field selects the kind: "movie", "picture" and "audio" have their own
		// branches. Anything else is saved as a generic file when its name has an extension. Each
		// file branch names the target with the item's localPath inside the matching directory and
		// downloads original.name into it.
		if(mediaList.get(currentPosition).url.equalsIgnoreCase("movie")) {
			final String fileName = mediaList.get(currentPosition).localPath;
			String path = MediaUtils.getVideoDir();

			// fileInDir returns null for a name that resolves outside the directory, and then
			// nothing is saved.
			lastFile = fileInDir(path, fileName);

			// download the video to local storage
			if (lastFile != null) {
				MediaUtils.saveImageToGallery(mediaList.get(currentPosition).original.name, lastFile, getHandler(), true);
			}

		}
		else if(mediaList.get(currentPosition).url.equalsIgnoreCase("picture")) {
			// Pictures are downloaded and re-encoded by saveImage, which builds its own file name.
			saveImage(mediaList.get(currentPosition).original.name, mediaList.get(currentPosition).original.name);
		}
		else if(mediaList.get(currentPosition).url.equalsIgnoreCase("audio")) {
			// if the url points to a file then download the audio to local storage
			if(mediaList.get(currentPosition).original.name!= null && MimeTypeMap.getFileExtensionFromUrl(mediaList.get(currentPosition).original.name)!= null){

				final String fileName = mediaList.get(currentPosition).localPath;
				String path = MediaUtils.getAudioDir();

				lastFile = fileInDir(path, fileName);
				if (lastFile != null) {
					MediaUtils.saveImageToGallery(mediaList.get(currentPosition).original.name, lastFile, getHandler(), true);
				}
			}
		}
		// if the url points to a file then download it to local storage
		else if(mediaList.get(currentPosition).original.name!= null && MimeTypeMap.getFileExtensionFromUrl(mediaList.get(currentPosition).original.name)!= null){

			final String fileName = mediaList.get(currentPosition).localPath;
			String path = MediaUtils.getFilesDir();

			lastFile = fileInDir(path, fileName);
			if (lastFile != null) {
				MediaUtils.saveImageToGallery(mediaList.get(currentPosition).original.name, lastFile, getHandler(), true);
			}
		}
	}

	/**
	 * Keeps a child name inside dir by comparing canonical paths. The separator is appended so
	 * that a sibling such as /data/VideoX is not taken as inside /data/Video. Example: dir
	 * /data/Video with name clip.mp4 resolves to /data/Video/clip.mp4 and is returned. The name
	 * ../clip.mp4 resolves to /data/clip.mp4 and yields null. A path that cannot be resolved is
	 * logged and also yields null.
	 */
	private static File fileInDir(String dir, String name) {
		File base = new File(dir);
		File file = new File(base, name);
		try {
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			if (file.getCanonicalPath().startsWith(basePath)) {
				return file;
			}
		} catch (IOException e) {
			Logger.error(TAG, "Cannot resolve file path " + e);
		}
		return null;
	}

	/**
	 * The index is checked against the list before use. Movies are downloaded to a file named
	 * "MV_" plus day, month, year, hour and minute, so two shares in the same minute reuse one
	 * name. Pictures go through the asynchronous shareImage. Other kinds share only the item's
	 * original.name as plain text, with no stream.
	 */
	public void shareMedia() {
		File shareFile;
		Uri shareUri = null;

		if(mediaList != null && mediaList.size()>currentPosition && currentPosition >= 0) {
			if(mediaList.get(currentPosition).url.equalsIgnoreCase("movie")) {
				//salva movie
				String fileName = "MV_" + new SimpleDateFormat("ddMMyyyy_HHmm").format(new Date()) + ".mp4";
				String folder = MediaUtils.getVideoDir() + fileName;
				shareFile = new File(folder);
				MediaUtils.saveImageToGallery(mediaList.get(currentPosition).original.name, shareFile, getHandler(), false);
				shareUri = Uri.fromFile(shareFile);

				if (this.getMainActivity() != null) {
					Intent intent = createShareIntent(this.getMainActivity().getApplicationContext(), this.getMainActivity().getPackageName(), "video/*", shareUri, mediaList.get(currentPosition).original.name);
					startShare(intent);
				}

			}
			else if(mediaList.get(currentPosition).url.equalsIgnoreCase("picture")) {
				shareImage(mediaList.get(currentPosition));
			}
			else {
				if (this.getMainActivity() != null) {
					Intent intent = createShareIntent(this.getMainActivity().getApplicationContext(), this.getMainActivity().getPackageName(), "text/plain", shareUri, mediaList.get(currentPosition).original.name);
					startShare(intent);
				}
			}
		}
	}

	/**
	 * A null intent means no app can take the share and no result will arrive, so the share item
	 * is enabled here instead.
	 */
	private void startShare(Intent intent) {
		if (intent != null) {
			startActivityForResult(intent, ACTION_SHARE);
		} else if (shareMenuItem != null) {
			shareMenuItem.setEnabled(true);
		}
	}

	@Override
	protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
		super.handleActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK and RESULT_CANCELED re-enable the share item.
		if (requestCode == ACTION_SHARE) {
			if (resultCode == Activity.RESULT_OK) {
				if (shareMenuItem != null) {
					shareMenuItem.setEnabled(true);
				}
			}
			else if (resultCode == Activity.RESULT_CANCELED) {
				if (shareMenuItem != null) {
					shareMenuItem.setEnabled(true);
				}
			}
		}
	}

	/**
	 * Downloads url into the files directory under documentName, but only when the URL yields an
	 * extension. It then opens the file with ACTION_VIEW and the MIME type guessed from that
	 * extension. The paths that produce no file leave lastFile null and skip the opening. When no
	 * app can view the type, the missing-app dialog offers a store search.
	 */
	public void downloadAndOpen(String url, String documentName) {
		String extension = null;
		lastFile = null;
		if(url != null) {
			extension = MimeTypeMap.getFileExtensionFromUrl(url);
			if (extension != null) {
				String path = MediaUtils.getFilesDir();

				lastFile = fileInDir(path, documentName);
				if (lastFile != null) {
					MediaUtils.saveImageToGallery(url, lastFile, getHandler(), false);
				}
			} else {
				documentName = null;
			}
		} else {
			documentName = null;
		}


		if(lastFile != null) {
			Uri fileUri = Uri.fromFile(lastFile);

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(fileUri, getMimeType(url));
			// Needed because the intent is started from the application context rather than an
			// Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			try {
				Indoona.getAppContext().startActivity(intent);
			} catch(ActivityNotFoundException e) {
				showMissingAppDialog(extension, documentName);
			}
		}
	}

	/**
	 * The search term is the extension when it is not empty, otherwise the document name. OK opens
	 * a market search from the dialog's owner activity; cancel does nothing.
	 */
	public void showMissingAppDialog(String extension, final String documentNameAux) {
		String toastAux = extension;

		if (!TextUtils.isEmpty(extension)) {
			toastAux = extension;
		} else {
			toastAux = documentNameAux;
		}

		final String toast = toastAux;

		if (this.getMainActivity() != null) {
			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Activity a = BaseAlertDialog.ownerActivityOf(dialog);
					IntentUtils.openMarketSearch(a, toast);
				}
			};
			this.getMainActivity().showOkCancelDialog(getString(R.string.alert_missing_app_title), getString(R.string.alert_missing_app_text), okListener, null);
		}
	}

	/**
	 * Looks up the MIME type for the URL's extension in the platform table. Returns null when the
	 * extension is null or unknown.
	 */
	public static String getMimeType(String url)
	{
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
		return type;
	}

	/**
	 * Asks for confirmation, then deletes the cached file and sends the server request. Only on
	 * success does it remove the message locally: the database row, a local broadcast, the list
	 * entry and the stored gallery. The item is taken when the delete is requested, so the
	 * callbacks act on that item even if the page changes meanwhile.
	 */
	private void deleteMedia(final String jid,final String mediaId){
		final Message2.TransferInfo item = mediaList.get(currentPosition);
		DialogInterface.OnClickListener YESListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				@SuppressWarnings("unused")
				Activity a = BaseAlertDialog.ownerActivityOf(dialog);

				File cacheFile = CacheFiles.getCacheFile(peerXid, item);
				if(cacheFile!= null) {
					if (cacheFile.exists()) {
						cacheFile.delete();
					}
				}

				// The request carries the JID, the message id and the item's length field.
				OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(),
						XmppGeneralManager.ListOperation.newSinceRequest(jid, mediaId, item.length),
						getHandler(),
						new Runnable() {
							@Override
							public void run() {
								// The database delete is queued with no handler or callbacks, and
								// the broadcast below does not wait for it.
								OperationQueue.enqueueOn(SqliteOperationHandler.trimCompleted(),
										SqliteOperationHandler.DeleteMessagesOp.forMessageId(item.mimeType),
										null, null, null, 0);

								Intent deleteIntent = new Intent(MessageSender.ACTION_DELETE_XMPP_MESSAGE);

								deleteIntent.putExtra(MessageRouter.EXTRA_MESSAGE_TIME, item.length);
								deleteIntent.putExtra(MessageRouter.EXTRA_MESSAGE_ID, mediaId);
								deleteIntent.putExtra(MessageSender.EXTRA_MESSAGE_FROM, jid);

								// Receivers registered with LocalBroadcastManager for
								// ACTION_DELETE_XMPP_MESSAGE get the time, id and sender.
								LocalBroadcastManager.getInstance(Indoona.getAppContext()).sendBroadcast(deleteIntent);

								// remove(Object) takes out the first element equal to item.
								mediaList.remove(item);

								final StorageManager.GalleryWriteOperation writeOp = new StorageManager.GalleryWriteOperation(mediaList, peerXid);
								OperationQueue.enqueueOn(StorageManager.trimCompleted(), writeOp, getHandler(), null, null, 0);

								// Dropping the adapter makes updatePager build a new one and call
								// setAdapter, so the pager rebuilds its pages from the shorter
								// list.
								pagerAdapter = null;

								// The position steps back one when possible: deleting at index 3
								// of 5 shows index 2. At index 0 with nothing left, the activity
								// finishes. At index 0 with items left, the pager stays at 0,
								// which now holds the next item.
								if (currentPosition != 0) {
									currentPosition--;
									updatePager(true);

									if(getMainActivity() != null) {
										Toast.makeText(getMainActivity(), getString(R.string.screen_chat_media_gallery_delete_toast), Toast.LENGTH_LONG).show();
									}
								}
								else if (mediaList.size() == 0) {
									if(getMainActivity() != null) {
										Toast.makeText(getMainActivity(), getString(R.string.screen_chat_media_gallery_delete_toast), Toast.LENGTH_LONG).show();
										getMainActivity().finish();
									}
								} else {
									updatePager(true);

									if(getMainActivity() != null) {
										Toast.makeText(getMainActivity(), getString(R.string.screen_chat_media_gallery_delete_toast), Toast.LENGTH_LONG).show();
									}
								}
							}
						}, new Runnable() {
							@Override
							public void run() {
								if(getMainActivity() != null) {
									getMainActivity().showErrorDialog(getString(R.string.chat_gallery_aborted_delete_media));
								}
							}
						}, 0);

			}
		};

		this.getMainActivity().showOkCancelDialog(getString(R.string.alert_title_delete_item), getString(R.string.gallery_delete_item_alert), YESListener, null);
	}

	/**
	 * Downloads the bitmap from url and writes it as a JPEG at quality 60 into the images
	 * directory. The file is named "MI_" plus day, month, year, hour and minute. A failed download
	 * only shows the saving alert toast.
	 */
	public void saveImage(String url, String fileName) {
		final GraphicQueue.DownloadBitmapTask task = new GraphicQueue.DownloadBitmapTask(url);

		OperationQueue.enqueueOn(GraphicQueue.trimCompleted(), task,
				getHandler(),
				new Runnable() {
					@Override
					public void run() {
						Bitmap bitmap = (Bitmap) task.getResult();
						String fileName = "MI_" + new SimpleDateFormat("ddMMyyyy_HHmm").format(new Date()) + ".jpg";
						String folder = MediaUtils.getImagesDir();

						MediaUtils.saveBitmap(bitmap, folder, fileName, Bitmap.CompressFormat.JPEG, 60);

						//Index image in external storage
						MediaUtils.scanImageFile(new File(folder, fileName).getPath());
						if(getMainActivity() != null) {
							Toast.makeText(getMainActivity(), getString(R.string.screen_chat_media_gallery_save_toast), Toast.LENGTH_LONG).show();
						}
					}
				},
				new Runnable() {
					@Override
					public void run() {
						if(getMainActivity() != null) {
							Toast.makeText(getMainActivity(), getString(R.string.alert_media_saving), Toast.LENGTH_LONG).show();
						}
					}
				}, 0);
	}

	/**
	 * Same download and naming as saveImage. The Uri returned by saveBitmap becomes the share
	 * stream, and the item's URL is sent as text. If the download fails, the share item is
	 * enabled again.
	 */
	public void shareImage(final Message2.TransferInfo imageBubble) {

		final GraphicQueue.DownloadBitmapTask task = new GraphicQueue.DownloadBitmapTask(imageBubble.original.name);
		OperationQueue.enqueueOn(GraphicQueue.trimCompleted(),
				task,
				getHandler(),
				new Runnable() {
					@Override
					public void run() {
						Bitmap bitmap = (Bitmap) task.getResult();
						String fileName = "MI_" + new SimpleDateFormat("ddMMyyyy_HHmm").format(new Date()) + ".jpg";
						String folder = MediaUtils.getImagesDir();
						Uri shareUri = MediaUtils.saveBitmap(bitmap, folder, fileName, Bitmap.CompressFormat.JPEG, 60);
						MediaUtils.scanImageFile(new File(folder, fileName).getPath());

						if (ChatGalleryFragment.this.getMainActivity() != null) {
							Intent intent = createShareIntent(ChatGalleryFragment.this.getMainActivity().getApplicationContext(), ChatGalleryFragment.this.getMainActivity().getPackageName(), "image/*", shareUri, mediaList.get(currentPosition).original.name);
							startShare(intent);
						}

					}
				},
				new Runnable() {
					@Override
					public void run() {
						if (shareMenuItem != null) {
							shareMenuItem.setEnabled(true);
						}
					}
				},
				0);
	}

	/**
	 * Builds one ACTION_SEND intent per activity that can take this type, text and stream, each
	 * pinned to that activity's package. The first becomes the chooser's target and the rest go
	 * into EXTRA_INITIAL_INTENTS. With three matches, the chooser gets one target and two initial
	 * intents. Returns null when nothing matches, which startShare treats as a share that cannot
	 * start.
	 */
	public Intent createShareIntent(Context context, String szPackageName, String szMimeType, Uri shareUri, String szText)
	{
		// lista di elementi condivisibili
		List<Intent> targetShareIntents = new ArrayList<Intent>();
		// intent generico di condivisione
		Intent shareIntent = new Intent(Intent.ACTION_SEND);

		Intent chooserIntent;
		shareIntent.setType(szMimeType);// aggiorno il mimetype in base al
		// contenuto

		// recupero tutti gli activity che mi permettono la condivisione
		List<ResolveInfo> resInfo = context.getPackageManager()
				.queryIntentActivities(buildShareIntent(szMimeType, szText, shareUri), 0);

		if (!resInfo.isEmpty()) {
			// ciclo tutti i risultati per cercare tutte le app che possono
			// gestire il tipo di contenuto
			for (ResolveInfo resolveInfo : resInfo) {
				Intent intent = buildShareIntent(szMimeType, szText, shareUri);
				intent.setPackage(resolveInfo.activityInfo.packageName);
				targetShareIntents.add(intent);// aggiungo l'intent
			}
			// creo l'intent choser con il titolo
			chooserIntent = Intent.createChooser(targetShareIntents.remove(0), getString(R.string.dialog_share_title));
			// aggiungo le alternative
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
					targetShareIntents.toArray(new Parcelable[]{}));
		} else
			chooserIntent = null;// nel caso in cui non c'è nessuna
		// possibilità di condividere

		return chooserIntent;
	}

	/**
	 * EXTRA_TEXT and EXTRA_STREAM are added only when given. The subject is always the app's
	 * share-action string.
	 */
	private static Intent buildShareIntent(String mimeType,  String text, Uri param)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(mimeType);
		if (text != null) {
			intent.putExtra(Intent.EXTRA_TEXT, text);
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, Indoona.getAppContext().getString(R.string.chat_share_action));

		if (param != null) {
			intent.putExtra(Intent.EXTRA_STREAM, param);
		}
		return intent;
	}
	//endregion

	//region ADAPTER

	public class GalleryPagerAdapter extends FragmentStatePagerAdapter implements ZoomableImageView.ZoomListener, ExtendedViewPager.ZoomState {

		/**
		 * True while the image is scaled above 1.0: a scale of 1.5 sets it, and 1.0 or less clears
		 * it. It is exposed through the ExtendedViewPager.ZoomState interface.
		 */
		private boolean zooming;

		/**
		 * Initialize this adapter with a fragment manager.
		 *
		 * @param fragmentManager the fragment manager.
		 */
		public GalleryPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public int getCount() {
			// Reads the live list, so any change to it must be followed by notifyDataSetChanged or
			// a new adapter before the pager next lays out.
			return mediaList.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Each page fragment gets its item and this adapter as its zoom listener.
			return SwipeGalleryItemFragment.newInstance(mediaList.get(position), getZoomListener());
		}

		@Override
		public int getItemPosition(Object object) {
			// Finds the page's item by name in the current list. An item still present keeps its
			// fragment at its new index. A missing one returns POSITION_NONE, so
			// notifyDataSetChanged removes that page.
			if (object instanceof SwipeGalleryItemFragment) {
				Message2.TransferInfo descriptor = ((SwipeGalleryItemFragment) object).getDescriptor();
				int position = -1;
				for (int i = 0; i < mediaList.size(); i++) {
					if (mediaList.get(i).name.equals(descriptor.name)) {
						position = i;
						break;
					}
				}
				return position >= 0 ? position : POSITION_NONE;
			}
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// An IllegalStateException from the state adapter is printed and swallowed, so tearing
			// down a page does not abort the pager.
			try {
				super.destroyItem(container, position, object);
			} catch (IllegalStateException ex) {
				ex.printStackTrace();
			}
		}

		public boolean isZooming() {
			return zooming;
		}

		@Override
		public void onZoomChanged(float scaleFactor) {
			if (scaleFactor > 1.0f) {
				zooming = true;
			} else {
				zooming = false;
			}
		}

		public ZoomableImageView.ZoomListener getZoomListener() {
			return this;
		}
	}

	//endregion

	//region VIEWPAGER
	public void updatePager(boolean adapterChanges) {
		// Skipped while the fragment is not added or has no main activity, so results arriving
		// then change only the list.
		if ((this.getMainActivity() != null) && isAdded()) {
			if (pagerAdapter == null) {
				pagerAdapter = new GalleryPagerAdapter(ChatGalleryFragment.this.getChildFragmentManager());
			}

			// true sets the adapter, which rebuilds every page. false only notifies, which suits
			// pages appended by a later fetch.
			if(adapterChanges) {
				if(viewPager != null) {
					viewPager.setAdapter(pagerAdapter);
				}
			}
			else {
				if (pagerAdapter != null) {
					pagerAdapter.notifyDataSetChanged();
				}
			}

			if(viewPager != null) {
				// Jumps without animation to the shared index; -1 leaves the current page.
				if (currentPosition >= 0) {
					viewPager.setCurrentItem(currentPosition, false);
				}
			}
		}
	}
	//endregion
}
