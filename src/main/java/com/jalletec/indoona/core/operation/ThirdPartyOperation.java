/*
 * Handles third-party application directory and contact operations through one shared worker with
 * the same singleton lifecycle. ApiRequest operations are passed to ApiAuthManager.perform, and
 * this class supplies openConnection, which maps each request's type code to an endpoint path and
 * an HTTP method. AddDiscoveredContactsOperation never goes to the network: perform indexes its
 * contact list by identifier and passes it to ContactsService. parseContacts is a static helper
 * that turns a lookup reply into ContactProfile entries, ready to feed back through that local
 * operation.
 */
package com.jalletec.indoona.core.operation;

import android.os.Handler;

import com.jalletec.indoona.core.model.ContactProfile;
import com.jalletec.indoona.core.model.Profile;
import com.jalletec.indoona.core.model.UserAddress;
import com.jalletec.indoona.core.parser.AppDirectoryParser;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.util.HttpUtil;
import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.util.ParamsUtil;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Operations on third-party applications and their contacts
 */
public class ThirdPartyOperation extends ApiAuthManager {
	public static ThirdPartyOperation trimCompleted()
	{
		return instance;
	}

	/**
	 * The type code given to super (here 1210) is the value openConnection switches on to pick the
	 * endpoint.
	 */
	public static class StoreAppRequest extends AuthorizedRequest
	{
		public StoreAppRequest(final String language) {
			super(1210, 0, new HashMap<String,Object>() {{
				put("lang", language);
			}});
		}
	}

	public static class DisconnectUserRequest extends AuthorizedRequest
	{
		public DisconnectUserRequest(final String appId) {
			super(1203, 10, new HashMap<String,Object>() {{
				put("app_id", appId);
			}});
		}
	}

	public static class ContactLookupRequest extends AuthorizedRequest
	{
		public ContactLookupRequest(final String contactXId) {
			super(1202, 0, new HashMap<String,Object>() {{
				put("contact_xid", contactXId);
			}});
		}
	}

	public static class OtpCreateRequest extends AuthorizedRequest
	{
		public OtpCreateRequest(final String appId, final List<String> scopes) {
			super(1206, 0, new HashMap<String,Object>() {{
				put("app_id", appId);
				// Scopes are sent only when at least one is given, whereas
				// AuthorizationCodeRequest always encodes its scopes.
				if(scopes!=null && !scopes.isEmpty()) {
					put("scopes", ParamsUtil.encodeParams(scopes));
				}
			}});
		}
	}

	public static class ScopeListRequest extends AuthorizedRequest
	{
		public ScopeListRequest(final String language) {
			super(1208, 1, new HashMap<String,Object>() {{
				put("lang", language);
			}});
		}
	}

	public static class AuthorizationCodeRequest extends AuthorizedRequest
	{
		public AuthorizationCodeRequest(final String appId, final List<String> scopes) {
			super(1209, 1, new HashMap<String,Object>() {{
				put("app_id", appId);
				put("scopes", ParamsUtil.encodeParams(scopes));
			}});
		}
	}

	public static class ApplicationDetailRequest extends AuthorizedRequest
	{
		public ApplicationDetailRequest(final String language, final String appId, final String clientId) {
			super(1207, 1, new HashMap<String,Object>() {{
				// Either identifier may be null and is then left out. lang is always put.
				if (appId != null)
					put("app_id", appId);
				if (clientId != null)
					put("client_id", clientId);
				put("lang", language);
			}});
		}
	}

	public static class PagedApplicationListRequest extends AuthorizedRequest
	{
		public PagedApplicationListRequest(final String language, final String tags, final String page, final int count) {
			super(1205, 1, new HashMap<String,Object>() {{
				put("lang", language);
				if(tags!=null)
					put("tags", tags);
				if(page!=null)
					put("page", page);
				// -1 means that no count is sent.
				if(count!=-1)
					put("count", count);
			}});
		}
	}


	public static class ContactListRequest extends AuthorizedRequest
	{
		public ContactListRequest(final String language) {
			super(1201, 0, new HashMap<String,Object>() {{
				put("lang", language);
			}});
		}
	}

	/**
	 * Local-only operation: type 1204 has no case in openConnection, and perform handles it
	 * without an HTTP call.
	 */
	public static class AddDiscoveredContactsOperation extends Operation<Void,Void>
	{
		public AddDiscoveredContactsOperation(final List<UserAddress> appContactList) {
			super(1204, 0, new HashMap<String,Object>() {{
				put("OP_PARAM_KEY__CONTACT__APP_CONTACT_LIST_TO_FEED", appContactList);
			}});
		}

		@Override public int getExpirySeconds() { return 0; }
	}


	/**
	 * Routes ApiRequest instances to the inherited authenticated flow and runs the contact-feeding
	 * operation locally. Any other operation returns false.
	 */
	@Override
	protected boolean perform(Operation<?,?> op) {
		boolean performed = false;

		if(op instanceof ApiRequest)
		{
			performed = super.perform(op);
		}
		else
		if(op instanceof AddDiscoveredContactsOperation)
		{
			// add contacts in local storage
			ContactsService svc = ContactsService.getInstance();
			// With no ContactsService available, the error is set to null and the method returns
			// false.
			if(svc==null)
				op.setError(null);
			else
			{
				List<UserAddress> appContactList = (List<UserAddress>) op.getParams().get("OP_PARAM_KEY__CONTACT__APP_CONTACT_LIST_TO_FEED");
				// Keyed by identifier, so a later entry with the same identifier replaces an
				// earlier one: entries [a:"x", b:"x"] leave only b under "x".
				HashMap<String,UserAddress> tpContacts = new HashMap<>();

				// A null or empty list leaves addDiscoveredContacts uncalled and perform returns
				// false.
				if(appContactList!=null && appContactList.size()>0)
				{
                    for(int i = 0; i < appContactList.size(); i++)
                    {
						Logger.log("addDiscoveredContact third_party ", appContactList.get(i).getName() +" "+appContactList.get(i).getIdentifier());
                        tpContacts.put(appContactList.get(i).getIdentifier(), appContactList.get(i));
                    }

					svc.addDiscoveredContacts(tpContacts);
					performed = true;
				}
			}
		}

		return performed;
	}

	/**
	 * Chooses GET for the read-style endpoints (contact list, paged list, detail, scope list,
	 * authorization code, store) and POST for lookup, disconnect and OTP create.
	 */
	@Override
	protected HttpURLConnection openConnection(String accessToken, ApiRequest op, Map<String,String> params) {
		HttpURLConnection conn = null;

		String path = null;
		boolean useGet = false;
		switch(op.getType())
		{
			case 1201:
				path = "/thirdparty/contact/list";
				useGet = true;
				break;
			case 1202:
				path = "/thirdparty/contact/lookup";
				break;
			case 1203:
				path = "/thirdparty/user/disconnect";
				break;
			case 1205:
				path = "/thirdparty/application/paged_list";
				useGet = true;
				break;
			case 1206:
				path = "/thirdparty/otp/create";
				break;
			case 1207:
				path = "/thirdparty/application/detail";
				useGet = true;
				break;
			case 1208:
				path = "/thirdparty/scope/list";
				useGet = true;
				break;
			case 1209:
				path = "/thirdparty/authorization_code/get";
				useGet = true;
				break;
			case 1210:
				path = "/thirdparty/application/store";
				useGet = true;
				break;
		}

		// Type codes with no case, including 1204, leave path null, so this method returns a null
		// connection.
		if(path!=null)
		{
			Map<String, String> normalizedParams = removeDependents(op);
			conn = useGet
					? HttpUtil.openGet(accessToken + path, normalizedParams, params)
					: HttpUtil.openPost(accessToken + path, normalizedParams, params);
		}

		return conn;
	}

	@Override
	protected String getLogTag() { return ThirdPartyOperation.class.getCanonicalName(); }
	

	/**
	 * Singleton
	 */
	protected ThirdPartyOperation() {
		super(1);
	}

	private static ThirdPartyOperation instance;

	public static ThirdPartyOperation getOrCreateInstance() {
		if(instance==null) {
			instance = new ThirdPartyOperation();
		}
		return instance;
	}

	public static void release(Handler willNotify) {
		if(instance!=null) {
			instance.shutdown(willNotify);
			instance = null;
		}
	}


	/**
	 * Returns null when the reply has no lookup array, and otherwise a possibly empty list. Apps
	 * without a "contacts" array or whose profile fails to parse are skipped, and each contact
	 * becomes a ContactProfile linked to its app's Profile.
	 */
	public static List<UserAddress> parseContacts(JSONObject json)
	{
		JSONArray lookupArr = AppDirectoryParser.getLookupArray(json);
		if(lookupArr==null)
			return null;
		List<UserAddress> addresses = new Vector<UserAddress>();
		if(lookupArr!=null)
			for(int i=0; i<lookupArr.length(); i++)
			{
				JSONObject appObj = lookupArr.optJSONObject(i);
				if(appObj!=null)
				{
					Profile profile = AppDirectoryParser.parseApp(appObj);
					JSONArray contactArr = appObj.optJSONArray("contacts");
					if(contactArr!=null && profile!=null)
					{
						for(int j=0; j<contactArr.length(); j++)
						{
							JSONObject contactObj = contactArr.optJSONObject(j);
							if(contactObj!=null)
							{
								// optString gives "" for missing keys, so an absent xid, name or
								// avatar becomes an empty string, not null.
								String xid = contactObj.optString("xid");
								String name = contactObj.optString("display_name");
								String avatar = contactObj.optString("avatar");
								List<String> permissions = new ArrayList<String>();

								JSONArray permArr = contactObj.optJSONArray("permissions");
								if(permArr!=null)
									for(int perm=0; perm<permArr.length(); perm++)
									{
										permissions.add(permArr.optString(perm));
									}

								ContactProfile c = new ContactProfile(name);
								c.setAvatar(avatar);
								c.setIdentifier(xid);
								c.setProfile(profile);
								// The contact's permission strings are stored as its tags.
								c.setTags(permissions);

								addresses.add(c);
							}
						}
					}
				}
			}

		return addresses;
	}
}
