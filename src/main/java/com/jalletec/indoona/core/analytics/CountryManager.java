/*
 * Holds the country list and the device's current country, both built from a JSON response by
 * loadCountries, and persists a separately chosen country in PrefsCache. loadCountries fills the
 * singleton's list and current country, then sends the ACTION_COUNTRY_LIST_SET local broadcast so
 * listeners can read them through the getters; before the first load both getters return null. The
 * saved country lives in four preference keys that the static helpers write, read and remove as a
 * group.
 */
package com.jalletec.indoona.core.analytics;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.core.model.PhoneNumber;
import com.jalletec.indoona.core.operation.AccountApi;
import com.jalletec.indoona.core.operation.PrefsCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CountryManager {


    private static final String TAG = CountryManager.class.getCanonicalName();

    public static final String ACTION_COUNTRY_LIST_SET = TAG + ".ACTION_COUNTRY_LIST_SET";

    private static final String KEY_INSERTED_COUNTRY_CC = "KEY_INSERTED_COUNTRY_CC";
    private static final String KEY_INSERTED_COUNTRY_ISO_CC = "KEY_INSERTED_COUNTRY_ISO_CC";
    private static final String KEY_INSERTED_COUNTRY_AC = "KEY_INSERTED_COUNTRY_AC";
    private static final String KEY_INSERTED_COUNTRY_CN = "KEY_INSERTED_COUNTRY_CN";


    private static CountryManager instance;

    private List<PhoneNumber> countries;
    private PhoneNumber currentCountry;


    public static CountryManager getInstance() {
        if (instance == null) {
            instance = new CountryManager();
        }
        return instance;
    }


    /**
     * Returns a country only when the calling code, ISO code and name are all non-empty; the area
     * code may be null. Values go to PhoneNumber in the order ISO, name, calling code, area code.
     */
    public static PhoneNumber getInsertedCountry() {
        String cc = PrefsCache.getString(KEY_INSERTED_COUNTRY_CC, null);
        String ac = PrefsCache.getString(KEY_INSERTED_COUNTRY_AC, null);
        String iso = PrefsCache.getString(KEY_INSERTED_COUNTRY_ISO_CC, null);
        String name = PrefsCache.getString(KEY_INSERTED_COUNTRY_CN, null);

        if (!TextUtils.isEmpty(cc) && !TextUtils.isEmpty(iso) && !TextUtils.isEmpty(name)) {
            return new PhoneNumber(iso, name, cc, ac);
        }
        return null;
    }


    public static void saveInsertedCountry(PhoneNumber phoneNumber) {

        List<PrefsCache.PrefEntry> data = new ArrayList<>();
        // Each getter's value is stored under the key that getInsertedCountry reads back into the
        // matching constructor position, so changing one side means changing the other.
        data.add(new PrefsCache.PrefEntry(KEY_INSERTED_COUNTRY_CC, phoneNumber.getCountryCode(), 0));
        data.add(new PrefsCache.PrefEntry(KEY_INSERTED_COUNTRY_ISO_CC, phoneNumber.getLabel(), 0));
        data.add(new PrefsCache.PrefEntry(KEY_INSERTED_COUNTRY_AC, phoneNumber.getSuffix(), 0));
        data.add(new PrefsCache.PrefEntry(KEY_INSERTED_COUNTRY_CN, phoneNumber.getSortKey(), 0));

        PrefsCache.putAll(data);
    }

    public static void clearInsertedCountry() {
        List<String> keyList = new ArrayList<>();
        keyList.add(KEY_INSERTED_COUNTRY_CC);
        keyList.add(KEY_INSERTED_COUNTRY_ISO_CC);
        keyList.add(KEY_INSERTED_COUNTRY_AC);
        keyList.add(KEY_INSERTED_COUNTRY_CN);

        PrefsCache.removeAll(keyList);
    }


    public List<PhoneNumber> getCountries() {
        return countries;
    }


    public PhoneNumber getCurrentCountry() {
        return currentCountry;
    }


    /**
     * Rebuilds both the list and the current country from one response, sorting the list by
     * PhoneNumber's natural order. The broadcast at the end is sent in every case, even when
     * parsing returned null or no current country was found.
     */
    public void loadCountries(JSONObject jsonResponse) {

        // Loading countries list
        countries = AccountApi.parseCountryList(jsonResponse);
        if(countries != null) {
            Collections.sort(countries);
        }

        // Loading current country
        String simCountry = Indoona.getSimCountry();
        // The SIM country is preferred; only when it is empty does the lookup fall back to
        // Indoona.getCountry.
        String country = TextUtils.isEmpty(simCountry)? Indoona.getCountry() : simCountry;

        if (!TextUtils.isEmpty(country)) {
            try {
                // The country code is used directly as a key in the response, whose entry must
                // have "cc" and "n"; "ac" is optional and becomes null when absent. If the key or
                // a required field is missing, the JSONException is printed and currentCountry
                // keeps its earlier value.
                JSONObject jsonCountry = jsonResponse.getJSONObject(country);
                String cc = (String) jsonCountry.get("cc");
                String cn = (String) jsonCountry.get("n");
                String ac = (String) jsonCountry.opt("ac");

                currentCountry = new PhoneNumber(country, cn, cc, ac);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Send the countries load
        LocalBroadcastManager localMgr = LocalBroadcastManager.getInstance(Indoona.getAppContext());
        localMgr.sendBroadcast(new Intent(ACTION_COUNTRY_LIST_SET));
    }


}
