package com.velverel.plugin.coz2.DownloadService;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The expansion downloader's service for this app; its licence check uses the key from
 * PluginFileDownloader's "secret".
 */
public class GpDownloaderService extends DownloaderService {
	/**
	 * Static: it must be set before the downloader asks for the key, and reads null until then.
	 */
	private static String sBase64PublicKey;

	public static void setBase64PublicKey(String key) {
		sBase64PublicKey = key;
	}

	@Override
	public String getPublicKey() {
		return sBase64PublicKey;
	}
}
