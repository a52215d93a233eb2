/*
 * Loads the contacts from getIndoonaContacts whose isVisible is false, sorted with
 * NamedItemComparator. onStartLoading either delivers the list at once on the calling thread, when
 * the service reports device contacts, or starts a background load through loadInBackground.
 */
package com.jalletec.indoona.app.contacts;

import android.content.Context;

import com.jalletec.indoona.core.model.NamedItem;
import com.jalletec.indoona.core.model.Person;
import com.jalletec.indoona.core.service.ContactsService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Sorted list of the Indoona contacts that are not visible.
 * 
 */
public class SortedContactsLoader extends android.support.v4.content.AsyncTaskLoader<List<Person>> {
	
	ContactsService contactsService;
	
	public SortedContactsLoader(Context context, ContactsService contactsService){
		super(context);
		this.contactsService = contactsService;
	}
	

    public List<Person> loadContacts(){
		// A null service gives a null result, including through the forceLoad path in
		// onStartLoading.
		return contactsService != null ? collectSortedContacts() : null;
	}
	
    private List<Person> collectSortedContacts(){
    	Collection<Person> contactsCollection =
                contactsService.getIndoonaContacts().values();
        
        List<Person> sortedContacts = new ArrayList<Person>();
        
		if(contactsCollection != null){
            for (Person contInd : contactsCollection) {
            	if(!contInd.isVisible()){
            		sortedContacts.add(contInd);
            	}
            }
			Collections.sort(sortedContacts, new NamedItem.NamedItemComparator());
		}
			
		return sortedContacts;
	}
	
	@Override
	public List<Person> loadInBackground() {
		return loadContacts();
	}

    @Override
    protected void onStartLoading(){
        super.onStartLoading();

        // This branch builds the list synchronously on the thread running onStartLoading,
        // bypassing the background load.
        if(contactsService != null && contactsService.hasDeviceContacts()) {
            deliverResult(collectSortedContacts());
        }
        else{
            forceLoad();
        }
    }
}
