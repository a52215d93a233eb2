/*
 * Runs OTP send, validate and options requests against a URL built from the requesting account's
 * profile, through one shared worker created by getOrCreateInstance and shut down by release.
 * perform adds the base URL to a path read from the open-platform config that
 * AccountApi.loadAuthResult returns, turns the request's parameters into strings, and opens a POST
 * or GET connection. handleResponse then reads the JSON envelope and stores either a result or an
 * integer error code on the request. The retry settings in OtpRequest and the retried flag decide
 * whether a failed request is run again.
 */
package com.jalletec.indoona.core.operation;

import android.os.Handler;

import com.jalletec.indoona.core.model.Profile;
import com.jalletec.indoona.core.parser.OpenPlatformParser;
import com.jalletec.indoona.core.util.HttpUtil;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends OTP requests to the endpoint configured on the account profile.
 */
public class OtpOperation extends RetryingOperation {
	public static OtpOperation trimCompleted()
	{
		return instance;
	}

	/**
	 * Base for the three OTP requests: holds the profile that supplies the base URL and fixes the
	 * retry limits (3 retries, 10-second expiry) shared by every subtype.
	 */
	public static abstract class OtpRequest extends RetryableOperation<JSONObject,Integer> {
		private Profile account;
		/**
		 * Set by markRetried before perform calls itself again, so a request gets at most one
		 * immediate re-run inside perform.
		 */
		private boolean retried;

		protected OtpRequest(int type, int relativeExpiryMs, Profile account, Map<String,Object> params)
		{
			super(type, relativeExpiryMs, params);
			this.account = account;
		}

		public boolean isRetried() {
			return retried;
		}

		public void markRetried()
		{
			this.retried = true;
		}

		/**
		 * Retries only transport failures: -1 is the code handleResponse sets when no connection
		 * could be opened, and 500 is a server error. A null error (success) or any other code,
		 * such as 403, gives false.
		 */
		@Override
		protected boolean shouldRetry()
		{
			boolean should = false;

			if(error!=null)
			{
				int errNo = error;
				should = errNo==-1 || errNo==500;
			}

			return should;
		}

		@Override
		protected long getRetryDelay(int retryCycle) {
			return RetryingOperation.createWorker(retryCycle);
		}

		@Override
		protected int getMaxRetries() {
			return 3;
		}

		@Override
		public int getExpirySeconds() {
			return 10;
		}

		public JSONObject readJson(HttpURLConnection conn)
		{
			return HttpUtil.fetchJson(conn);
		}
	}

	public static class OtpOptionsRequest extends OtpRequest
	{
		public OtpOptionsRequest(Profile account, final String otp, final JSONObject options) {
			// The options JSONObject is later sent as its toString() text by removeDependents, and
			// a null otp or options is dropped from the request.
			super(1304, 0, account, new HashMap<String,Object>() {{
				put("otp", otp);
				put("options", options);
			}});
		}
	}

	public static class OtpValidateRequest extends OtpRequest
	{
		public OtpValidateRequest(Profile account, final String otp) {
			super(1302, 0, account, new HashMap<String,Object>() {{
				put("otp", otp);
			}});
		}
	}

	public static class OtpSendRequest extends OtpRequest
	{
		public OtpSendRequest(Profile account, final String otp) {
			super(1301, 0, account, new HashMap<String,Object>() {{
				put("otp", otp);
			}});
		}
	}


	/**
	 * Only OtpRequest subtypes are handled. Any other operation returns false without being
	 * touched.
	 */
	@Override
	protected boolean perform(Operation<?,?> op) {
		boolean performed = false;

		if (op instanceof OtpRequest) {
			OtpRequest req = (OtpRequest)op;
			HttpURLConnection conn = null;

			String otpUri = req.account.getJobTitle();
			if(!otpUri.endsWith("/"))
				otpUri += "/";

			JSONObject config = AccountApi.loadAuthResult(true);

			// Send and options go out as POST, and validate as GET with the same flattened
			// parameters.
			if(op instanceof OtpSendRequest) {
				Map<String,String> params = removeDependents(op);
				conn = HttpUtil.openPostWithMode(otpUri+OpenPlatformParser.getWordpressDirectConnect(OpenPlatformParser.getOpenPlatformConfig(config)), params, null, false);
			}else
			if(op instanceof OtpValidateRequest) {
				Map<String,String> params = removeDependents(op);
				conn = HttpUtil.openGet(otpUri+OpenPlatformParser.getWordpressManagementList(OpenPlatformParser.getOpenPlatformConfig(config)), params, null);
			}else
			if(op instanceof OtpOptionsRequest) {
				Map<String,String> params = removeDependents(op);
				conn = HttpUtil.openPostWithMode(otpUri+OpenPlatformParser.getWordpressManagementSet(OpenPlatformParser.getOpenPlatformConfig(config)), params, null, false);
			}

			performed = handleResponse(req, conn);

			// The isRetried check stops the recursive call from starting a second retry.
			if(!performed && !req.isRetried())
				if(canRetry(req))
				{
					req.markRetried();

					performed = perform(req);
				}
		}

		return performed;
	}

	/**
	 * Returns true only for HTTP 200 with "success": true, storing "data" as the result. Examples:
	 * 200 with {"success":false,"data":{"code":7}} sets error 7; 200 with {"success":false} sets
	 * 403; a 404 reply sets 404; no connection sets -1.
	 */
	protected boolean handleResponse(OtpRequest req, HttpURLConnection conn)
	{
		boolean OK = false;

		if(conn==null)
			req.setError(-1);
		else
		{
			int resp = HttpUtil.getResponseCode(conn);
			if(resp==200)
			{
				JSONObject obj = req.readJson(conn);
				if(obj!=null)
				{
					OK = obj.optBoolean("success", false);
					if(OK) {
						JSONObject data = obj.optJSONObject("data");
						req.setResult(data);
					}
					else {
						JSONObject data = obj.optJSONObject("data");
						req.setError(data != null ? data.optInt("code", 403) : 403);
					}
				}
				else {
					// obj is null here, so the result is cleared and the method still returns
					// false.
					req.setResult(obj);
				}

			}
			else {
				req.setError(resp);
			}

			conn.disconnect();
		}

		return OK;
	}

	/**
	 * Builds the string parameters for HttpUtil. Null values are dropped, and every other value is
	 * converted with toString().
	 */
	protected Map<String,String> removeDependents(Operation<?,?> op)
	{
		Map<String,String> params = new HashMap<String,String>();

		for(Map.Entry<String,Object> e : op.getParams().entrySet())
		{
			Object v = e.getValue();
			if(v!=null)
				params.put(e.getKey(), v.toString());
		}

		return params;
	}


	/**
	 * Singleton
	 */
	protected OtpOperation() {
		super(1);
	}

	/**
	 * Shared worker. release shuts it down and clears it, so the next getOrCreateInstance builds a
	 * new one.
	 */
	private static OtpOperation instance;

	public static OtpOperation getOrCreateInstance() {
		if(instance==null) {
			instance = new OtpOperation();
		}
		return instance;
	}

	public static void release(Handler willNotify) {
		if(instance!=null) {
			instance.shutdown(willNotify);
			instance = null;
		}
	}

	private boolean canRetry(OtpRequest request)
	{
		boolean retry = false;

		Integer code = request.getError();

		return retry;
	}
}
