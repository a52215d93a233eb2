/*
 * Provides static text helpers that find, test and link URLs, build a profile URL, and test
 * strings character by character. linkify wraps each http or https URL in a click span that opens
 * it with an ACTION_VIEW intent. extractUrls, firstUrl, containsUrl and isWebUrl scan text with
 * the platform WEB_URL pattern instead, and firstUrlWithScheme chains firstUrl into addHttpScheme.
 */
package com.jalletec.indoona.core.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.View;

import com.jalletec.indoona.app.fragment.ThirdPartyAppFragment2;
import com.jalletec.indoona.core.model.Profile;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkUtils {
	
	private static Pattern separatorPattern = Pattern.compile("[\\s\\.()]", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	/**
	 * Matches a URL only at the start of the text or after whitespace, with group 1 holding just
	 * the URL. The host needs a dot and a suffix of two or more letters, and the path runs to the
	 * next whitespace.
	 */
	private static Pattern urlPattern = Pattern.compile("(?:^|\\s+)((?:http|https)\\:\\/\\/[a-z0-9][-a-z0-9\\.]*\\.[a-z]{2,}(?:\\:\\d+)?(?:\\/[^\\s]*)*)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	private static Pattern quotePattern = Pattern.compile(".*[\\\"].*", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	
	/**
	 * Null input gives null and empty input an empty SpannableString; otherwise one span is added
	 * for each matched URL that has no double quote.
	 */
	public static SpannableString linkify(final Context context, String text) {
	    if (text == null) {
	        return null;
	    } else if (text.length() == 0) {
	        return new SpannableString("");
	    }
	
	    final SpannableString link = new SpannableString(text);
	
	    Matcher matcher = urlPattern.matcher(text);
	    while (matcher.find()) {
	        // group() can begin with the whitespace before the URL, so it is trimmed; the result
	        // then equals group 1, which holds no whitespace.
	        final String url = matcher.group().trim();
	        if (quotePattern.matcher(url).find()) {
	            continue;
	        }
	
	        int start = matcher.start(1);
	        int end = start + url.length();
	        link.setSpan(new LinkClickSpan(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                Intent intent = new Intent(Intent.ACTION_VIEW);
	                intent.setData(Uri.parse(url));
	                // When no app can handle the URL, the exception is only printed and the click
	                // does nothing.
	                try {
	                    context.startActivity(intent);
	                } catch (ActivityNotFoundException e) {
	                    e.printStackTrace();
	                }
	            }
	        }), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	
	    }
	    return link;
	}
	
	/**
	 * WEB_URL also matches hosts without a scheme, such as "example.com"; matches come back in
	 * text order, and a null input fails in matcher().
	 */
	public static List<String> extractUrls(String input)
	{
		List<String> result = new ArrayList<String>();

		Matcher matcher = Patterns.WEB_URL.matcher(input);
		while (matcher.find())
		{
			int matchStart = matcher.start(0);
			int matchEnd = matcher.end(0);
			// now you have the offsets of a URL match
			result.add(input.substring(matchStart, matchEnd));
		}
		return result;
	}
	
	public static String firstUrl(String text){
		String result = null;
		if (text != null){
			List<String> urlList = extractUrls(text);
			if (!urlList.isEmpty()){
				result = urlList.get(0);
			}
		}
		return result;
	}
	
	public static boolean containsUrl(String text) {
		boolean result = false;
		if(!isEmpty(text)){
			// Text containing an e-mail address is not treated as a URL
			Matcher matcher = Patterns.WEB_URL.matcher(text);
			Matcher emailMatcher = Patterns.EMAIL_ADDRESS.matcher(text);
			if (!emailMatcher.find()) {
				if (matcher.find()) {
					result = true;
				}
			}
		}
		return result;
	}
	
	public static String firstUrlWithScheme(String text){
		String url = firstUrl(text);
		return url == null ? null : addHttpScheme(url);
	}
	
	/**
	 * matches() needs the whole text to be one URL, while containsUrl uses find(): "go to
	 * example.com" is false here but true there.
	 */
	public static boolean isWebUrl(String text){
		boolean result = false;
		if (!isEmpty(text)){
			Matcher matcher = Patterns.WEB_URL.matcher(text);
			return matcher.matches();
		}
		return result;
	}
	
	public static String addHttpScheme(String url){
		if (!url.startsWith("http://") && !url.startsWith("https://")){
			url= "http://" + url;
		}
		return url;
	}
	
	/**
	 * "hello" gives "Hello"; s must be non-null and non-empty, or charAt(0) throws.
	 */
	public static String capitalize(String s){
		return String.valueOf(s.charAt(0)).toUpperCase() + s.subSequence(1, s.length());
	}
	
	/**
	 * The avatar URL is used only when isAvatar is set and it is non-empty, else the getTimezone
	 * value when non-empty; both get the otp and a "true" from-app flag as query parameters. The
	 * getJobTitle branch adds none.
	 */
	public static String buildUrl(Profile profile, String otp, boolean isAvatar){
		Uri.Builder builder = null;
		if (isAvatar && !TextUtils.isEmpty(profile.getAvatarUrl())){
			builder = Uri.parse(profile.getAvatarUrl()).buildUpon();
			builder.appendQueryParameter(ThirdPartyAppFragment2.OTP_KEY, otp);
			builder.appendQueryParameter(ThirdPartyAppFragment2.FROM_APP_KEY, "true");
		} else if (!TextUtils.isEmpty(profile.getTimezone())){
			builder = Uri.parse(profile.getTimezone()).buildUpon();
			builder.appendQueryParameter(ThirdPartyAppFragment2.OTP_KEY, otp);
			builder.appendQueryParameter(ThirdPartyAppFragment2.FROM_APP_KEY, "true");
		} else {
			builder = Uri.parse(profile.getJobTitle()).buildUpon();
		}
		return builder.build().toString();
	}
	
	/*Util methods*/
	@Deprecated
	public static boolean isEmpty(CharSequence str) {
		if (str == null || str.length() == 0)
			return true;
		else
			return false;
	}
	
	public static boolean isAlphabetic(CharSequence str) {
		if (isEmpty(str))
			return false;

		final int sz = str.length();
		for (int i = 0; i < sz; i++) {
			if (Character.isLetter(str.charAt(i)) == false) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Null or empty gives false; Character.isDigit accepts any Unicode decimal digit, while a
	 * sign, point or space gives false.
	 */
	public static boolean isNumeric(CharSequence str) {
		if (isEmpty(str))
			return false;

		final int sz = str.length();
		for (int i = 0; i < sz; i++) {
			if (Character.isDigit(str.charAt(i)) == false) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Forwards ClickableSpan clicks to a View.OnClickListener, so linkify can build each span from
	 * an anonymous listener.
	 */
	private static class LinkClickSpan extends ClickableSpan {
	    View.OnClickListener listener;


	    public LinkClickSpan(View.OnClickListener listener) {
	        super();
	        this.listener = listener;
	    }


	    @Override
	    public void onClick(View widget) {
	        listener.onClick(widget);
	    }
	
	}
}
