/*
 * Builds and launches Android intents for maps, web pages, store listings, contact insertion, file
 * picking and viewing content. Most launch helpers call startActivity on the given Context
 * directly. launchViewIntent and canResolveIntent instead ask the PackageManager first whether any
 * activity can handle the intent. The contact builders funnel into buildContactInsertIntent, which
 * copies at most three phone numbers into insert extras.
 */
package com.jalletec.indoona.core.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;

import com.jalletec.indoona.core.model.DeviceContact;
import com.jalletec.indoona.core.model.DeviceContact.DeviceContactEntry;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class IntentUtils {

    /**
     * Launch an intent to open the map app on the location having the given arguments.
     *
     * @param lat  target latitude
     * @param lng target longitude
     */
    public static boolean openMapLocation(Context context, String lat, String lng){
        // The coordinates are pasted into a web maps URL unchanged, so any viewer app can open it.
        // The result is false when the context is null or nothing can handle the URL.
        return launchViewIntent(context, Uri.parse(String.format("http://maps.google.com/maps?q=%s,%s&iwloc=A&hl=en", lat, lng)) );
    }

    /**
     * Launch an intent to open an url.
     *
     * @param url the target url to open
     */
    public static void openUrl(Context context, String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://"+url;
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(i);
        }catch(ActivityNotFoundException e){

        }
    }

    private static boolean launchViewIntent(Context context, Uri uri){
        boolean ok = false;
        if (context != null) {
            Intent target = new Intent(Intent.ACTION_VIEW);
            target.setData(uri);
            // resolveActivity is checked before starting, so a missing handler returns false
            // instead of throwing ActivityNotFoundException.
            if(target.resolveActivity(context.getPackageManager())!=null) {
                context.startActivity(target);
                ok = true;
            }
        }

        return ok;
    }

    /**
     * Launch an intent to open the market search.
     *
     * @param q the target query to search
     */
    public static void openMarketSearch(Context context, String q) {
        try {
            // If encoding throws, the raw query is used as is. For example, "chat app" becomes
            // "chat+app".
            q = URLEncoder.encode(q, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + q)));
        } catch (android.content.ActivityNotFoundException anfe) {
            // This fallback web URL is not wrapped in a try block, so if it also has no handler
            // the exception reaches the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/search?q=" + q + "&c=apps")));
        }
    }

    /**
     * Launch an intent to open the market details page.
     *
     * @param packageName the target package name to open
     */
    public static void openMarketDetails(Context context, String packageName) {
        Intent goToMarket = new Intent(Intent.ACTION_VIEW);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK. The flag stays set on the same Intent when it is reused for the
        // web fallback.
        if (!(context instanceof Activity)) {
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            goToMarket.setData(Uri.parse("market://details?id=" + packageName));
            context.startActivity(goToMarket);
        } catch (android.content.ActivityNotFoundException anfe) {
            goToMarket.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
            context.startActivity(goToMarket);
        }
    }

    /**
     * Extract a value from a query string composed by parameters splitted by =
     *
     * @param intentReferrer the input intent referrer
     * @return the value at the end of intentReferrer
     */
    public static String extractQueryValue(String intentReferrer){
        // Returns everything after the last '='. "a=b&c=d" gives "d". With no '=' present,
        // lastIndexOf returns -1, so the substring starts at 0 and the whole string is returned. A
        // null input throws.
        return intentReferrer.substring(intentReferrer.lastIndexOf("=") + 1);
    }

    /**
     * Build an intent to insert the device contact.
     * @param contact - the contact to insert on device.
     * @param asNewContact - if true create a new contact from the visible entries list {@link DeviceContact#getVisibleEntries()}
     * @return intent to insert
     */
    public static Intent getContactIntent(DeviceContact contact,boolean asNewContact) {
        Intent intent = null;
        if (contact != null) {
            String name = null, number1 = null, number2 = null, number3 = null;
            String type1 = null, type2 = null, type3 = null;
            name = contact.getName();

            // Chooses between the visible entries, used for a new contact, and all entries. Only
            // the first three are used; any further entries are dropped.
            List<DeviceContactEntry> contactEntries = asNewContact ? contact.getVisibleEntries() : contact.getEntries();

            // A list with fewer than three entries leaves the remaining numbers and types null,
            // and buildContactInsertIntent then skips them.
            if (contactEntries.size() > 0) {
                number1 = contactEntries.get(0).getAddress();
                type1 = contactEntries.get(0).getLabel();
            }
            if (contactEntries.size() > 1) {
                number2 = contactEntries.get(1).getAddress();
                type2 = contactEntries.get(1).getLabel();
            }
            if (contactEntries.size() > 2) {
                number3 = contactEntries.get(2).getAddress();
                type3 = contactEntries.get(2).getLabel();
            }
            intent = buildContactInsertIntent(name, number1, type1, number2, type2, number3, type3);
        }
        // Null when contact is null.
        return intent;
    }

    public static Intent newContactIntent(String name, String number, String type) {
        // The empty strings for the second and third numbers fail the isEmpty checks, so only one
        // phone number is added.
        return buildContactInsertIntent(name, number, type, "", "", "", "");
    }

    public static Intent buildContactInsertIntent(String name, String number1, String type1, String number2, String type2, String number3,
            String type3) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        // This extra is added only when SDK_INT is above 14.
        if (Build.VERSION.SDK_INT > 14) intent.putExtra("finishActivityOnSaveCompleted", true);
        if (!TextUtils.isEmpty(name)) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        }
        if (!TextUtils.isEmpty(number1)) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, number1);
            // A type is added only together with its number; a type given without a number is
            // ignored.
            if (!TextUtils.isEmpty(type1)) {
                intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, type1);
            }
        }
        if (!TextUtils.isEmpty(number2)) {
            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, number2);
            if (!TextUtils.isEmpty(type2)) {
                intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, type2);
            }
        }
        if (!TextUtils.isEmpty(number3)) {
            intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, number3);
            if (!TextUtils.isEmpty(type3)) {
                intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE, type3);
            }
        }

        return intent;
    }
    
    @SuppressLint("InlinedApi")
    public static Intent createFilePickerIntent() {
        Intent intent = new Intent();
        
        // From KITKAT onward the picker uses ACTION_OPEN_DOCUMENT and asks for a persistable URI
        // grant. Older versions fall back to ACTION_GET_CONTENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        }
        else {
            intent.setAction(Intent.ACTION_GET_CONTENT);
        }
        
        intent.setType("*/*");
        
        return intent;
    }
    
    public static Intent createViewIntent(Uri uri, String mimetype) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimetype);
        return intent;
    }
    
    public static Intent createViewIntentForFile(File file, String mimetype) {
        return createViewIntent(Uri.fromFile(file), mimetype);
    }
    
    public static void openLocationSettings(Context context) {
        if (context != null) {
            context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }
    
    public static boolean canResolveIntent(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which are the
        // ones an implicit startActivity call can reach. A true result therefore means launching
        // this intent should not throw ActivityNotFoundException.
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return activities.size() > 0;
    }    
}
