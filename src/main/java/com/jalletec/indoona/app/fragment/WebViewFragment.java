/*
 * Shows a web page, whose address comes from the EXTRA_URL argument, in a WebView with JavaScript
 * enabled. onCreate retains the instance, reads the URL and turns on the action bar's up arrow.
 * onCreateView loads the page and attaches the client from createWebViewClient, which subclasses
 * can override. The client hides the progress bar when a page finishes; on a load error it blanks
 * the view and shows a dialog whose button finishes the activity.
 */
package com.jalletec.indoona.app.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.jalletec.indoona.R;
import com.jalletec.indoona.core.util.Logger;

/**
 * Fragment to show a WebView.
 */
public class WebViewFragment extends BaseFragment {

	private static final String TAG = WebViewFragment.class.getCanonicalName();

	protected String url = null;

	protected WebView webView;
	protected ProgressBar progressBar;
	protected ActionBar actionBar;

	@Override
	public void onReady() {
		// not used
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is retained across configuration changes, so onCreate and the URL read
		// below run only once.
		setRetainInstance(true);

		Bundle args = getArguments();
		if (args != null) {
			// Stays null when no arguments are given.
			url = args.getString("EXTRA_URL");
		}
		actionBar = getMainActivity().getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowCustomEnabled(true);
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_web_view, container, false);

		webView = (WebView) rootView.findViewById(R.id.web_view);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

		webView.loadUrl(url);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(createWebViewClient());
		webView.requestFocus(View.FOCUS_DOWN);
		// Asks for focus on touch down and up so that page inputs can receive keyboard input.
		// Returning false leaves the event to the WebView.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
				}
				return false;
			}
		});

		return rootView;
	}

	protected WebViewClient createWebViewClient() {
		return new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Skipped once the fragment is detached.
				if (getMainActivity() != null) {
					// Clears the error page before the dialog is shown.
					view.loadUrl("about:blank");
					getMainActivity().showOkDialog(getString(R.string.word_error),
							getString(R.string.error_unable_to_load_content),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									getMainActivity().finish();
								}
							});
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Logger.d(TAG, "WebView page started, url: " + url);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
				Logger.d(TAG, "WebView page finished, url: " + url);
				super.onPageFinished(view, url);
			}
		};
	}
}
