/*
 * Lets the user pick a contact to share and returns it to the caller as a Serializable under
 * EXTRA_CONTACT with RESULT_OK. Once the queue service is ready it shows the address book. Picking
 * an app contact returns it at once. Picking a device contact pushes a share fragment onto the
 * back stack, and that fragment's onShareContact returns a new DeviceContact built from the chosen
 * contact. The state bundle from onCreate is kept so the address book is added only on first
 * creation.
 */
package com.jalletec.indoona.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.fragment.AddressBookFragment2;
import com.jalletec.indoona.app.fragment.NativeContactsFragment;
import com.jalletec.indoona.app.fragment.ShareContactFragment;
import com.jalletec.indoona.core.model.DeviceContact;
import com.jalletec.indoona.core.model.Person;

import java.io.Serializable;

public class ShareContactActivity extends BaseActivity implements AddressBookFragment2.ContactSelectionListener, ShareContactFragment.ShareContactListener{
    private static final String TAG = ShareContactActivity.class.getCanonicalName();

    public static final String EXTRA_TITLE = TAG + ".EXTRA_TITLE";
    public static final String EXTRA_CONTACT = TAG + ".EXTRA_CONTACT";
    /**
     * Set in onCreate and read in onQueueServiceReady, which the base class calls later, once the
     * service is ready.
     */
    Bundle savedState;

    public static void startShareContact(Fragment fragment, String targetNumber, int requestCode){
        // A null fragment launches nothing. The title extra carries targetNumber, which becomes
        // the activity title.
        if(fragment!=null) {
            Intent intent = new Intent(fragment.getActivity(), ShareContactActivity.class);
            intent.putExtra(EXTRA_TITLE, targetNumber);
            fragment.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedState = savedInstanceState;
        setContentView(R.layout.activity_share_contact);
        // The title is changed only when the extra is present. Otherwise the default title stays.
        if(getIntent().hasExtra(EXTRA_TITLE))
            setTitle(getIntent().getExtras().getString(EXTRA_TITLE));



    }

    @Override
    protected void onQueueServiceReady() {
        super.onQueueServiceReady();
        // On recreation the fragment manager restores the existing fragments, so skipping the add
        // avoids a second address book.
        if(savedState==null) {
            String classname = AddressBookFragment2.class.getCanonicalName();
            addFragment(R.id.frame_content, classname, null, classname, false);
        }
    }

    private void addFragment(int layoutResId, String className, Bundle extras, String tag, boolean addToBackStack){
        // If the container is not in the current layout, the call does nothing.
        if(findViewById(layoutResId)!=null) {
            Fragment fragment = Fragment.instantiate(this, className);
            // Arguments are attached only when given, so the address book fragment is created with
            // none.
            if (extras != null)
                fragment.setArguments(extras);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(layoutResId, fragment, tag);

            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // Only the device-contact share screen uses the back stack, so back from it returns to
            // the address book instead of closing the activity.
            if (addToBackStack)
                fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    /**
     * Shared by both selection paths. It wraps the item in a result intent with RESULT_OK and
     * closes the activity.
     */
    private void returnResult(Serializable item){
        Intent data = new Intent();
        Bundle extras = new Bundle();
        extras.putSerializable(EXTRA_CONTACT, item);
        data.putExtras(extras);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onContactSelected(Person item) {
        returnResult(item);
    }

    @Override
    public void onDeviceContactSelected(DeviceContact contact) {
        Bundle extras = new Bundle();
        // The contact is handed to ShareContactFragment under NativeContactsFragment's key, so
        // both fragments read the same argument.
        extras.putParcelable(NativeContactsFragment.EXTRA_CONTACT, contact);
        String classname = ShareContactFragment.class.getCanonicalName();
        addFragment(R.id.frame_content, classname, extras, classname, true);
    }

    @Override
    public void onShareContact(DeviceContact contact) {
        // The result is a new DeviceContact made from three values: the title, the surname (or
        // null) and the visible entries.
        DeviceContact result = new DeviceContact(contact.getTitle(), contact.getSurnameOrNull(), contact.getVisibleEntries());
        returnResult(result);
    }
}
