/*
 * Hosts a peer's profile screen in a single content frame and passes emoji keyboard events on to
 * it. The static starter looks the peer up through the contacts service, builds the peer's full
 * JID, name and avatar extras, and launches this activity for a result. onCreate turns those
 * extras into the arguments of a profile fragment, tagged with its class name. Both emoji
 * callbacks find that fragment by the same tag, so the tag set in showFragment and the one used in
 * the lookups must stay equal.
 */
package com.jalletec.indoona.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.rockerhieu.emojicon.EmojiconsFragment;
import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.fragment.PeerProfileFragment;
import com.jalletec.indoona.core.model.UserAddress;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.util.ContactsUtils;
import com.jalletec.indoona.core.util.XmppUtils;

public class PeerProfileActivity extends BaseActivity implements EmojiconsFragment.OnEmojiconBackspaceClickedListener, com.rockerhieu.emojicon.EmojiconGridFragment.OnEmojiconClickedListener{
    private static final String CLASS_NAME = PeerProfileActivity.class.getCanonicalName();

    /**
     * Quick static method to start PeerProfile
     * @param activity
     * @param peerXid
     */
    public static void startPeerProfile(BaseActivity activity, String peerXid, int requestCode){
        // Nothing is launched when the contacts service is unavailable or the xid is not a known
        // contact, and the caller gets no callback in either case.
        ContactsService contactsService = activity.getContactsService();
        if(contactsService != null) {
            UserAddress person = contactsService.findContact(peerXid);
            if(person != null) {
                // The JID is the xid joined with the configured domain. The extra keys are
                // ChatActivity's, so the profile fragment reads the same keys the chat screen
                // uses.
                String peerJid = XmppUtils.joinJid(peerXid, XmppUtils.getConfigDomain(true));
                ContactsUtils.isBlocked(peerXid);

                Bundle extras = new Bundle();
                extras.putString(ChatActivity.EXTRA_PEER_JID, peerJid);
                extras.putString(ChatActivity.EXTRA_PEER_XID, peerXid);
                extras.putString(ChatActivity.EXTRA_PEER_DISPLAY_NAME, person.getName());
                extras.putString(ChatActivity.EXTRA_PEER_AVATAR_URL, person.getAvatarUrl());

                // The intent is built on the application context, but it is started through the
                // caller's startActivityForResult, so the result comes back to that activity with
                // requestCode.
                Intent intent = new Intent(Indoona.getAppContext(), PeerProfileActivity.class);
                intent.putExtras(extras);
                activity.startActivityForResult(intent, requestCode);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_content_frame);
        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores it, and adding it again would put a second copy in the frame.
        if(savedInstanceState==null) {
            Bundle extras = getIntent().getExtras();
            showFragment(PeerProfileFragment.class.getCanonicalName(), extras );
        }
    }

    public void showFragment(String className, Bundle extras){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = Fragment.instantiate(this, className, extras);
        // The class name is the tag. The emoji callbacks look up PeerProfileFragment's name, so
        // forwarding only works when className is that fragment.
        fragmentTransaction.replace(R.id.content_frame, fragment, className);
        fragmentTransaction.commit();
    }

    @Override
    protected String getLogTag() {
        return CLASS_NAME;
    }


    @Override
    public void onEmojiconClicked(com.rockerhieu.emojicon.emoji.Emojicon emojicon) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // instanceof is false for null, so a missing fragment, or one that doesn't listen for
        // emoji, just drops the click.
        Fragment active = fragmentManager.findFragmentByTag(PeerProfileFragment.class.getCanonicalName());
        if(active instanceof com.rockerhieu.emojicon.EmojiconGridFragment.OnEmojiconClickedListener)
            ((com.rockerhieu.emojicon.EmojiconGridFragment.OnEmojiconClickedListener) active).onEmojiconClicked(emojicon);
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment active = fragmentManager.findFragmentByTag(PeerProfileFragment.class.getCanonicalName());
        // Same lookup as onEmojiconClicked, so backspace only reaches the profile fragment when it
        // implements the backspace listener.
        if(active instanceof EmojiconsFragment.OnEmojiconBackspaceClickedListener)
            ((EmojiconsFragment.OnEmojiconBackspaceClickedListener) active).onEmojiconBackspaceClicked(v);
    }
}
