package com.jalletec.indoona.app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.activity.BaseActivity;
import com.jalletec.indoona.app.activity.ChatActivity;
import com.jalletec.indoona.app.activity.ChildActivity;
import com.jalletec.indoona.app.dialog.BaseAlertDialog;
import com.jalletec.indoona.app.fragment.SendMoneyFragment;
import com.jalletec.indoona.core.model.ChatTarget;
import com.jalletec.indoona.core.model.ContactGroup;
import com.jalletec.indoona.core.model.Person;
import com.jalletec.indoona.core.operation.AccountApi;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.util.ContactsUtils;
import com.jalletec.indoona.core.util.IntentUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared instance. Every query reloads the configuration and auth result from AccountApi,
 * and nothing is cached here.
 */
public class PaymentManager {

    private static PaymentManager instance;

    public static PaymentManager getInstance() {
        // Lazily created, with no locking around the check.
        if (null == instance) {
            instance = new PaymentManager();
        }
        return instance;
    }

    /**
     * Retrieve the default service
     *
     * @return a `ContactGroup`
     */
    public ContactGroup getDefaultService() {
        // An empty ContactGroup is returned when no service key matches the configured default
        // name.
        ContactGroup result = new ContactGroup();

        JSONObject configuration = AccountApi.loadMainConfig(true);
        String defaultService = getDefaultServiceName(configuration);

        ArrayList<ContactGroup> allServices = getAllServices();
        for (ContactGroup service : allServices) {
            if (defaultService.equals(service.getKey())) {
                result = service;
                break;
            }
        }
        return result;
    }

    /**
     * Retrieve all the enabled payment services
     *
     * @return an array of `ContactGroup`
     */
    public ArrayList<ContactGroup> getEnabledServices() {
        ArrayList<ContactGroup> result = new ArrayList<>();
        ArrayList<ContactGroup> allServices = getAllServices();
        JSONObject authResultData = AccountApi.loadAuthResult(true);
        // A service counts as enabled only when its key is in the auth result's
        // private.payment.services list.
        ArrayList<String> privateServices = getPrivateServiceIds(authResultData);
        for (ContactGroup service : allServices) {
            if (privateServices.contains(service.getKey())) {
                result.add(service);
            }
        }

        return result;
    }

    /**
     * Retrieve the payment service with the given key
     *
     * @param key the service key
     * @return a `ContactGroup`, or null if no service has that key
     */
    public ContactGroup findService(String key) {
        ContactGroup result = null;
        for (ContactGroup service : getAllServices()) {
            // Exact key match. The first service with that key wins.
            if (service.getKey().compareTo(key) == 0) {
                result = service;
                break;
            }
        }
        return result;
    }

    /**
     * Retrieve the suggested services for contact X
     *
     * @param aXid the payment recipient public identifier
     * @return an array of `ContactGroup`
     */
    public ArrayList<ContactGroup> getSuggestedServices(String aXid) {
        ArrayList<ContactGroup> result = new ArrayList<>();
        ArrayList<ContactGroup> allServices = getAllServices();

        Person aPerson = null;
        ContactsService service = ContactsService.getInstance();

        if (null != service) {
            aPerson = service.getIndoonaContactById(aXid);
        }

        if (null != aPerson) {
            String phone = aPerson.getPhone();

            if (null != phone) {
                // Services matched through the contact's phone come first, then the contact's own
                // services that are not already listed.
                for (ContactGroup group : allServices) {
                    if (group.getAdmins().contains(phone)) {
                        result.add(group);
                    }
                }
            }
        }

        ArrayList<ContactGroup> groups = getContactServices(aXid);
        for (ContactGroup group : groups) {
            if (!result.contains(group)) {
                result.add(group);
            }
        }

        return result;
    }

    /**
     * Retrieve the services available for the user's country
     *
     * @return an array of `ContactGroup`
     */
    public ArrayList<ContactGroup> getServicesForCountry() {
        ArrayList<ContactGroup> result = new ArrayList<>();
        ArrayList<ContactGroup> allServices = getAllServices();

        String userCountry = getLocalCountry();

        for (ContactGroup service : allServices) {
            // Admins hold the service's supportedCountries (see parseServices), so this matches
            // the user's country code.
            if (service.getAdmins().contains(userCountry)) {
                result.add(service);
            }
        }

        // The user's enabled services are appended even when they are not listed for the user's
        // country.
        ArrayList<ContactGroup> enabledServices = getEnabledServices();
        for (ContactGroup service : enabledServices) {
            if (!result.contains(service)) {
                result.add(service);
            }
        }

        return result;
    }

    /**
     * Retrieve the services supported by the contact
     *
     * @return an array of `ContactGroup`
     */
    public ArrayList<ContactGroup> getContactServices(String aXid) {
        ArrayList<ContactGroup> result = new ArrayList<>();

        ArrayList<ContactGroup> allServices = getAllServices();

        Person aPerson = null;
        ContactsService service = ContactsService.getInstance();

        if (null != service) {
            aPerson = service.getIndoonaContactById(aXid);
        }

        if (null != aPerson) {
            // Person.getGroups() must return an ArrayList, or the cast throws ClassCastException.
            ArrayList<String> indoonaPaymentGroups = (ArrayList<String>) aPerson.getGroups();
            for (ContactGroup group : allServices) {
                if (indoonaPaymentGroups.contains(group.getKey())) {
                    result.add(group);
                }
            }
        }

        return result;
    }

    /**
     * Retrieve the contact's available services
     *
     * @return an array of `ContactGroup`
     */
    public ArrayList<ContactGroup> getSortedServices(String aXid) {
        // Result order: services used by both user and contact, then user-only, then contact-only,
        // then any other supported service. Every tier is limited to supportedServices, and within
        // a tier the default service moves to the front. Membership tests use ContactGroup.equals.
        // Example: supported [A,B,C,D], user [B,C], contact [C,D], default D gives [C,B,D,A].
        ArrayList<ContactGroup> result = new ArrayList<>();

        ContactGroup defaultService = getDefaultService();
        ArrayList<ContactGroup> servicesForCountry = getServicesForCountry();
        ArrayList<ContactGroup> suggestedServices = getSuggestedServices(aXid);
        ArrayList<ContactGroup> supportedServices = new ArrayList<>();
        // Supported means listed for the user's country (or enabled) and also suggested for the
        // contact, kept in country-list order.
        for (ContactGroup service : servicesForCountry) {
            if (suggestedServices.contains(service)) {
                supportedServices.add(service);
            }
        }

        ArrayList<ContactGroup> userServices = getEnabledServices();
        ArrayList<ContactGroup> contactServices = getContactServices(aXid);

        ArrayList<ContactGroup> desired = new ArrayList<>();
        for (ContactGroup userService : userServices) { // used by both the user and the contact
            if (contactServices.contains(userService)) {
                if (supportedServices.contains(userService)) {
                    if (defaultService.equals(userService)) {
                        // The default service goes to index 0 of its tier.
                        desired.add(0, userService);
                    } else {
                        desired.add(userService);
                    }
                }
            }
        }

        ArrayList<ContactGroup> partialUserServices = new ArrayList<>();
        for (ContactGroup userService : userServices) { // used by the user only
            if (!desired.contains(userService)) {
                if (supportedServices.contains(userService)) {
                    if (defaultService.equals(userService)) {
                        partialUserServices.add(0, userService);
                    } else {
                        partialUserServices.add(userService);
                    }
                }
            }
        }

        ArrayList<ContactGroup> partialContactServices = new ArrayList<>();
        for (ContactGroup contactService : contactServices) { // used by the contact only
            if (!desired.contains(contactService)) {
                if (supportedServices.contains(contactService)) {
                    if (defaultService.equals(contactService)) {
                        partialContactServices.add(0, contactService);
                    } else {
                        partialContactServices.add(contactService);
                    }
                }
            }
        }

        // The contains checks keep each service only once across tiers.
        for (ContactGroup desiredService : desired) {
            if (!result.contains(desiredService)) {
                result.add(desiredService);
            }
        }

        for (ContactGroup partialUserService : partialUserServices) {
            if (!result.contains(partialUserService)) {
                result.add(partialUserService);
            }
        }

        for (ContactGroup partialContactService : partialContactServices) {
            if (!result.contains(partialContactService)) {
                result.add(partialContactService);
            }
        }

        for (ContactGroup supportedService : supportedServices) {
            if (!result.contains(supportedService)) {
                result.add(supportedService);
            }
        }

        return result;
    }

    /**
     * Open the send money screen
     *
     * @param senderXid         the sender public identifier
     * @param recipientXid      the recipient public identifier
     * @param paymentMethod     the payment method
     * @param listener          the calling activity
     * @param transactionParams the transaction parameters
     */
    public void openSendMoneyScreen(String senderXid, String recipientXid, ContactGroup paymentMethod,
                                    Activity listener, ChatTarget transactionParams) {

        // ContactGroup and ChatTarget travel as Serializable extras under these keys.
        Bundle extras = new Bundle();
        extras.putString("RECIPIENT_XID", recipientXid);
        extras.putString("SENDER_XID", senderXid);
        extras.putSerializable("TRANSACTION_PARAMETERS", transactionParams);
        extras.putSerializable("PAYMENT_SERVICE", paymentMethod);

        ChildActivity.start(listener,
                listener.getString(R.string.payment_send_money),
                SendMoneyFragment.class.getCanonicalName(),
                null,
                extras);
    }

    /**
     * Request the send money screen
     * Checks
     * on "paymentMethod" availability:
     * - if the "sender" does not use the given "paymentMethod", shows the
     * message pointing to the store page of the service.
     * - if the "receiver" does not use the given "paymentMethod", offers to invite him.
     * - if the "receiver" is blocked, shows the blocked recipient message.
     *
     * @param senderXid     the sender public identifier
     * @param recipientXid  the recipient public identifier
     * @param paymentMethod the payment method
     * @param activity      the calling activity
     * @param params        the amount and the comment
     */
    public void requestSendMoney(String senderXid, final String recipientXid, final ContactGroup paymentMethod,
                                 final BaseActivity activity, ChatTarget params) {

        ArrayList<ContactGroup> senderServices = PaymentManager.getInstance().getEnabledServices();
        ArrayList<ContactGroup> recipientServices = PaymentManager.getInstance().getContactServices(recipientXid);

        // Checks run in this order: the sender must have the method, the recipient must be a known
        // contact, and the recipient must use the method. When the sender lacks the method, the
        // store dialog is shown.
        if (senderServices.contains(paymentMethod)) {

            Person aPerson = null;
            ContactsService service = ContactsService.getInstance();
            if (null != service) {
                aPerson = service.getIndoonaContactById(recipientXid);
            }

            // When the recipient is not a known contact, no dialog and no screen are shown.
            if (aPerson != null) {

                ContactsUtils.isBlocked(recipientXid);
                if (recipientServices.contains(paymentMethod)) {

                    // When the recipient is blocked, the blocked-recipient dialog is shown
                    // instead of the send money screen.
                    if (ContactsUtils.isBlocked(recipientXid)) {

                        String blocked_message = Indoona.getAppContext().getString(R.string.payment_blocked_recipient_message);

                        // User blocked
                        activity.showOkDialog(
                                Indoona.getAppContext().getString(R.string.roster_block_user_title),
                                blocked_message, (DialogInterface.OnClickListener) null);
                    } else {

                        openSendMoneyScreen(
                                senderXid,
                                recipientXid, paymentMethod, activity,
                                params);
                    }

                } else {

                    activity.showOkCancelDialog(null,
                            activity.getString(R.string.payment_invite_user_message, paymentMethod.getDescription()),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    // The chat is started from the dialog's owner activity, not
                                    // from the captured one.
                                    Activity activity1 = BaseAlertDialog.ownerActivityOf(dialogInterface);

                                    String msg = Indoona.getAppContext().getString(R.string.payment_invite_user_body,
                                            paymentMethod.getDescription(), paymentMethod.getAvatar());

                                    // The contact is looked up again at click time, and no chat
                                    // opens if it is no longer found.
                                    Person person = null;
                                    ContactsService service = ContactsService.getInstance();

                                    if (null != service) {
                                        person = service.getIndoonaContactById(recipientXid);
                                    }

                                    if (null != person) {
                                        ChatActivity.startChatWithInvite(activity1, person, msg);
                                    }

                                }
                            }, null);
                }
            }
        } else {
            // mostrare il messaggio con riferimento back allo store...

            activity.showOkCancelDialog(
                    null,
                    activity.getString(R.string.payment_no_account_message,
                            paymentMethod.getDescription()),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Status holds the service's storeUrl (see parseServices). The store
                            // id is taken from its query.
                            String storeId = IntentUtils.extractQueryValue(paymentMethod.getStatus());
                            IntentUtils.openMarketDetails(Indoona.getAppContext(), storeId);
                        }
                    }, null);
        }
    }

    /**
     * Verify the payment availability
     *
     * @param anXid a user identifier (`xid`)
     * @return `true`if payment is possible
     */
    public boolean isPaymentEnabled(String anXid) {

        boolean result = ContactsService.getInstance() != null;
        if (result) {

            Person aPerson = ContactsService.getInstance().getIndoonaContactById(anXid);
            result = (aPerson != null);
        }

        return result;
    }

    /**
     * Retrieve all the available payment services
     *
     * @return an array of `ContactGroup`
     */
    private ArrayList<ContactGroup> getAllServices() {
        JSONObject configuration = AccountApi.loadMainConfig(true);
        return parseServices(configuration);
    }

    private ArrayList<ContactGroup> parseServices(JSONObject jsonObject) {
        ArrayList<ContactGroup> result = new ArrayList<>();
        // A null configuration gives an empty list, while malformed JSON gives the services parsed
        // before the error.
        if (jsonObject == null) {
            return result;
        }
        try {
            // getJSONObject throws JSONException instead of returning null, so a missing "payment"
            // or "services" key ends in the catch block.
            JSONObject payment = jsonObject.getJSONObject("payment");
            if (payment != null) {
                JSONObject servicesByName = payment.getJSONObject("services");
                if (servicesByName != null) {
                    Iterator<String> keys = servicesByName.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Each service value must be a JSON object, or the cast throws
                        // ClassCastException.
                        JSONObject json = (JSONObject) servicesByName.get(key);
                        if (json != null) {
                            // Fields are reused: members hold currencies, admins
                            // supportedCountries, description label, avatar websiteUrl, status
                            // storeUrl, location iconUrl. Missing strings become "".
                            ContactGroup contactGroup = new ContactGroup();
                            contactGroup.setKey(key);
                            JSONArray currencies = json.optJSONArray("currencies");
                            if (currencies != null) {
                                ArrayList<String> ids = new ArrayList<>();
                                for (int index = 0; index < currencies.length(); index++) {
                                    ids.add(currencies.getString(index));
                                }
                                contactGroup.setMembers(ids);
                            }
                            JSONArray supportedCountries = json.optJSONArray("supportedCountries");
                            if (supportedCountries != null) {
                                ArrayList<String> admins = new ArrayList<>();
                                for (int index = 0; index < supportedCountries.length(); index++) {
                                    admins.add(supportedCountries.getString(index));
                                }
                                contactGroup.setAdmins(admins);
                            }

                            contactGroup.setDescription(json.optString("label", ""));
                            contactGroup.setAvatar(json.optString("websiteUrl", ""));
                            contactGroup.setStatus(json.optString("storeUrl", ""));
                            contactGroup.setLocation(json.optString("iconUrl", ""));

                            result.add(contactGroup);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Retrieve the default payment service name
     *
     * @param jsonObjectMainConfig the configuration service's result
     * @return the default service name
     */
    private String getDefaultServiceName(JSONObject jsonObjectMainConfig) {
        // Null configuration or missing "payment" gives null. A missing "default" gives "".
        String result = null;
        if (jsonObjectMainConfig != null) {
            JSONObject payment = null;
            try {
                payment = jsonObjectMainConfig.getJSONObject("payment");
                if (payment != null) {
                    result = payment.optString("default", "");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Retrieve the user's supported payment services
     *
     * @param jsonObjectForAuthResultData the authentication result data
     * @return an array of service keys
     */
    private ArrayList<String> getPrivateServiceIds(JSONObject jsonObjectForAuthResultData) {
        ArrayList<String> result = new ArrayList<>();
        try {

            // Any missing key ends in the catch block, keeping the ids collected so far, which is
            // none if the key was missing before the loop.
            JSONObject privateServiceObject = jsonObjectForAuthResultData.getJSONObject("private");
            if (privateServiceObject != null) {
                JSONObject payment = privateServiceObject.getJSONObject("payment");
                if (payment != null) {
                    JSONArray servicesArray = payment.getJSONArray("services");
                    if (servicesArray != null) {
                        for (int index = 0; index < servicesArray.length(); index++) {
                            result.add(servicesArray.getString(index));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Retrieve the user's country
     *
     * @return a `String`
     */
    public static String getLocalCountry() {

        JSONObject configData = AccountApi.loadAuthResult(true);
        return parseCountry(configData);

    }

    /**
     * Retrieve the country field from an authentication result
     *
     * @param jsonObjectConfigData the authentication result data
     * @return a `String`
     */
    public static String parseCountry(JSONObject jsonObjectConfigData) {

        // A missing "private" object or "country" field gives "".
        String result = "";
        try {
            JSONObject privateData = jsonObjectConfigData.getJSONObject("private");
            if (privateData != null) {
                result = privateData.optString("country", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Convert an amount to minor units
     *
     * @param value      the amount value
     * @param currencyId the amount currency
     * @return an `int`
     */
    public int toMinorUnits(String value, String currencyId) {
        int result = 0;

        // Currency.getInstance throws IllegalArgumentException for an unknown code. Digits are -1
        // for pseudo-currencies, which gives 0.
        Currency currency = Currency.getInstance(currencyId);
        int currencyDigits = currency.getDefaultFractionDigits();

        double dValue = Double.parseDouble(value);

        if (currencyDigits != -1) {
            int multiplier = 1;
            for (int index = 0; index < currencyDigits; index++) {
                multiplier = multiplier * 10;
            }
            dValue = dValue * multiplier;

            // Rounding, not truncation, absorbs floating-point error: "19.99" EUR is
            // 1998.9999999999998 after multiplying and rounds to 1999, while a plain cast would
            // give 1998. For JPY the multiplier is 1. Results must fit in an int, about 21 million
            // units of a two-digit currency.
            result = (int) Math.round(dValue);
        }

        return result;
    }

    /**
     * Return the amount value starting from minor units
     *
     * @param valueStr the amount value
     * @param currency the amount currency
     * @return a `double`
     */
    public double parseAmount(String valueStr, String currency) {
        // A null string gives 0.0. Example: "1999" with EUR gives 19.99.
        double result = 0.0;
        if (valueStr != null) {
            result = Double.parseDouble(valueStr);
            result = fromMinorUnits(result, currency);
        }
        return result;
    }

    /**
     * Return the amount value starting from minor units
     *
     * @param value    the amount value
     * @param currency the amount currency
     * @return a `double`
     */
    public double fromMinorUnits(double value, String currency) {
        // A null currency, or a currency with -1 digits, gives 0.0.
        double result = 0.0;
        if (currency != null) {
            Currency c = Currency.getInstance(currency);
            int currencyDigits = c.getDefaultFractionDigits();
            if (currencyDigits != -1) {
                int multiplier = 1;
                for (int index = 0; index < currencyDigits; index++) {
                    multiplier = multiplier * 10;
                }
                result = value / multiplier;
            }
        }
        return result;
    }

    /**
     * Amount format helper
     *
     * @param currencyCode the amount currency code
     * @return a `String`
     */
    public String formatAmount(double amount, String currencyCode) {
        // A null code gives "". An unknown code throws IllegalArgumentException.
        if (currencyCode != null) {
            Currency currency = Currency.getInstance(currencyCode);
            return formatAmount(amount, currency);
        }
        return "";
    }

    /**
     * Amount format helper
     *
     * @param currency the amount currency
     * @return a `String`
     */
    public String formatAmount(double anAmount, Currency currency) {
        String result = "";
        // A plain default-locale number format, so no currency symbol is added (getSymbol supplies
        // it). Only the maximum fraction digits are set: 1234.5 EUR in a US locale gives
        // "1,234.5".
        NumberFormat formatter = NumberFormat.getInstance();
        int digits = currency.getDefaultFractionDigits();
        if (digits != -1) {
            formatter.setMaximumFractionDigits(currency.getDefaultFractionDigits());
            formatter.setCurrency(currency);
            result = formatter.format(anAmount);
        }
        return result;
    }

    /**
     * Retrieve the currency symbol
     *
     * @param currencyCode the amount currency code
     * @return a `String`
     */
    public String getSymbolForCode(String currencyCode) {
        Currency currency = Currency.getInstance(currencyCode);
        return getSymbol(currency);
    }

    /**
     * Retrieve the currency symbol
     *
     * @param currency the amount currency
     * @return a `String`
     */
    public String getSymbol(Currency currency) {
        // The symbol depends on the default locale.
        String result = currency.getSymbol();
        return result;
    }
}
