/*
 * Opens a plain URLConnection for the given URL and leaves connecting and reading to the caller.
 */
package com.dravinex.zqFlashlight.util;

import android.content.Context;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class HttpUtil {

	public static URLConnection openConnection(URL url, Context context)
			throws IOException {
		return url.openConnection();
	}
}
