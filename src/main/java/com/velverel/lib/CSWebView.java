/*
 * Wraps a WebViewDialog and acts as its delegate: checkRedirectUrl reports true for any URL that
 * starts with the close URL, unless that prefix is empty, and show displays the dialog and then
 * sets its title.
 */
package com.velverel.lib;

import android.content.Context;

public class CSWebView implements WebViewDialog.WebViewDialogDelegate {
	
	private WebViewDialog dialog;
	private String closeUrl;
	private String title;

	public CSWebView(Context context, String title, String url, String closeUrl) {
		dialog = new WebViewDialog(context, url, this, true);
		this.closeUrl = closeUrl;
		this.title = title;
	}
	
	@Override
	public boolean checkRedirectUrl(String url) {
		if (!"".equals(closeUrl) && url.startsWith(closeUrl)) {
			return true;
		}
		return false;
	}

	@Override
	public void closeWebView() {
		
	}
	
	public void show() {
		dialog.show();
		dialog.setTitle(title);
	}

}
