/*
 * Builds a mixed contact list on a background thread. Contacts from getIndoonaContacts and
 * getThirdPartyContacts are sorted together by name, with the current user and invisible people
 * removed, and device contacts that are not all-default follow them. loadInBackground delegates to
 * loadContacts, which recomputes allAccepted before collecting the list, so isAllAccepted reflects
 * the latest load. The ContactsService sits in a static field that each new instance overwrites,
 * so all instances share the last one given.
 */
package com.jalletec.indoona.app.contacts;

import android.content.Context;

import com.jalletec.indoona.core.model.ContactProfile;
import com.jalletec.indoona.core.model.DeviceContact;
import com.jalletec.indoona.core.model.NamedItem;
import com.jalletec.indoona.core.model.Person;
import com.jalletec.indoona.core.model.UserAddress;
import com.jalletec.indoona.core.operation.ApiAuthManager;
import com.jalletec.indoona.core.service.ContactsService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ContactListLoader extends android.support.v4.content.AsyncTaskLoader<List<Object>> {
	
	private String currentUserId;
	private Context context;
	
	/**
	 * Becomes false after a load if any contact from getIndoonaContacts is not visible; without a
	 * service it keeps its previous value.
	 */
	boolean allAccepted = true;
	
	static ContactsService contactsService;
	
	public ContactListLoader(Context context, ContactsService contactsService){
		super(context);
		this.context = context;
		ContactListLoader.contactsService = contactsService;
		// The account's phone number, compared against each Person's first name to drop the user's
		// own entry.
		this.currentUserId = ApiAuthManager.getMsisdn();
	}
	

    public List<Object> loadContacts(){
    	// Stays null when no service was given, so callers receive null rather than an empty list.
    	List<Object> sortedContacts = null;
		if(contactsService != null){
			updateAllAccepted();
			sortedContacts = collectContacts();
		}
		return sortedContacts;
	}
	
    private List<Object> collectContacts(){
    	List<DeviceContact> deviceContacts = new ArrayList<DeviceContact>();
    	List<UserAddress> sortedContacts = new ArrayList<UserAddress>();
    	List<Object> indoonaContacts = new ArrayList<Object>();
    	
    	deviceContacts.addAll(contactsService.getDeviceContacts());
        sortedContacts.addAll(contactsService.getIndoonaContacts().values());
        sortedContacts.addAll(contactsService.getThirdPartyContacts().values());
       
        
		if(sortedContacts != null) {
			Collections.sort(sortedContacts, new NamedItem.NamedItemComparator());
			
			// Persons are kept only if visible and not the current user, ContactProfiles are
			// always kept, and any other UserAddress type is dropped.
			for (UserAddress contInd : sortedContacts) {
				if (contInd instanceof Person) {
					if(((Person)contInd).getFirstName().equals(currentUserId))
						continue;
					if(!((Person)contInd).isVisible())
						continue;
					indoonaContacts.add(contInd);
				} else if (contInd instanceof ContactProfile)
					indoonaContacts.add(contInd);
			}
		}
		
		synchronized (deviceContacts) {
			// Add only device contact which is not completely
			// HIDDEN, after the Indoona contacts
			if(deviceContacts != null) {
				// Device contacts are not sorted here and keep the order the service returned them
				// in.
				for(DeviceContact dc : deviceContacts)
					if(!dc.allDefault())
						indoonaContacts.add(dc);
			}
		}
		
		return indoonaContacts;
	}

	@Override
	public List<Object> loadInBackground() {
		return loadContacts();
	}

    @Override
    protected void onStartLoading(){
        super.onStartLoading();

        // Any instance holding a service reloads on every start, not only when content changed.
        if(takeContentChanged() || contactsService != null){
            forceLoad();
        }
    }
    
    private void updateAllAccepted() {
    	if(contactsService != null) {
    		allAccepted = true;
    		Collection<Person> contacts = contactsService.getIndoonaContacts().values();
			synchronized (contacts) {
				for(Person p : contacts) {
					if(!p.isVisible())
						allAccepted = false;
				}
			}
    	}
    }
    
    public boolean isAllAccepted() {
    	return allAccepted;
    }
}
