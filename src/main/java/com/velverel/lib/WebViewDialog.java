/*
 * Shows a page in a JavaScript-enabled WebView inside a dialog. Before each navigation the page
 * starts, the delegate is asked; a URL it claims dismisses the dialog and calls closeWebView.
 */
package com.velverel.lib;

import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A dialog holding a WebView; it closes itself, instead of loading, at a URL its delegate claims.
 */
public class WebViewDialog extends Dialog {

	public interface WebViewDialogDelegate {
		boolean checkRedirectUrl(String url);

		void closeWebView();
	}

	public WebViewDialog(Context context, String url, final WebViewDialogDelegate delegate, boolean cancelable) {
		super(context);
		setCancelable(cancelable);
		WebView webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (delegate.checkRedirectUrl(url)) {
					dismiss();
					delegate.closeWebView();
					// Returning true stops the WebView from loading the claimed URL.
					return true;
				}
				return false;
			}
		});
		setContentView(webView);
		webView.loadUrl(url);
	}
}
