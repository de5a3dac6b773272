/*
 * Holds an app update description read from an XML document at a URL, decides whether it is newer
 * than the installed package, and hands the download to UpdateService. parse fills the public
 * string fields by matching the names of the root's child elements to field names through
 * reflection. needUpdate and update then read those fields, so both rely on values set by parse.
 */
package com.dravinex.zqFlashlight;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.dravinex.zqFlashlight.util.HttpUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class UpdateMeta {
	private static final String TAG = "UpdateMeta";

	public String versionName;
	public String versionCode;
	public String features;
	public String url;

	/**
	 * @param context
	 *            - Application context.
	 * @return true - need update. false - version up to date or invalid
	 *         version code.
	 */
	public boolean needUpdate(Context context) {
		boolean result = false;
		PackageManager pm = context.getPackageManager();
		try {
			String pkgName = context.getPackageName();
			PackageInfo pkgInfo = pm.getPackageInfo(pkgName, 0);

			Log.v(TAG, "Get package " + pkgName + " version: " + pkgInfo.versionCode);

			// Integer.valueOf may throw NumberFormatException
			int code = Integer.valueOf(versionCode);

			Log.v(TAG, "code " + code);
			// Only a strictly higher code means an update: 12 against an installed 11 is true, 11
			// against 11 is false.
			result = (code > pkgInfo.versionCode);
		} catch (PackageManager.NameNotFoundException ex) {
			Log.e(TAG, "Can not find this application, really strange.", ex);
		} catch (NumberFormatException ex) {
			Log.e(TAG, "Invalid versionCode: " + versionCode, ex);
		}
		return result;
	}

	public void update(Context context) {
		Intent intent = new Intent(context, UpdateService.class);
		intent.setAction(UpdateService.ACTION_START_UPDATE);
		intent.setData(Uri.parse(url));
		intent.putExtra(UpdateService.EXTRA_VERSION_CODE, versionCode);
		intent.putExtra(UpdateService.EXTRA_APP_NAME, context.getApplicationInfo()
				.loadLabel(context.getPackageManager()).toString());
		intent.putExtra(UpdateService.EXTRA_PKG_NAME, context.getPackageName());
		intent.putExtra(UpdateService.EXTRA_ICON_ID, context.getApplicationInfo().icon);
		context.startService(intent);
	}

	/**
	 * Only parse creates instances.
	 */
	private UpdateMeta() {
		super();
	}

	public static UpdateMeta parse(String urlStr, Context context) {
		UpdateMeta result = null;
		URL url = null;

		try {
			Log.i(TAG, urlStr);
			url = new URL(urlStr);
		} catch (MalformedURLException ex) {
			Log.v(TAG, "Invalid url.", ex);
			return null;
		}

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// Rejects documents with a doctype where the parser supports it; together with no
				// entity expansion this limits what the remote XML can pull in.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
				// Feature not supported by this parser
			}
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			URLConnection http = HttpUtil.openConnection(url, context);
			http.setConnectTimeout(30 * 1000);
			http.setReadTimeout(30 * 1000);

			Document doc = db.parse(http.getInputStream());
			Element root = doc.getDocumentElement();
			NodeList nl = root.getChildNodes();
			UpdateMeta meta = new UpdateMeta();
			Class<?> cls = meta.getClass();

			int N = nl.getLength();
			for (int i = 0; i < N; i++) {
				Node node = nl.item(i);
				try {
					// Only public fields match; whitespace text nodes between elements have names
					// like #text and fall into the unknown-node branch.
					Field field = cls.getField(node.getNodeName());
					node = node.getFirstChild();
					// Only a first child that is text is stored, e.g.
					// <versionCode>12</versionCode> sets versionCode to "12"; an empty element
					// leaves the field null.
					if (node != null && node instanceof Text) {
						field.set(meta, node.getNodeValue());
					} else {
						Log.v(TAG, "Value not set: " + node);
					}
				} catch (NoSuchFieldException ex) {
					// Ignore unknown node
					Log.v(TAG, "Ignore unknown node: " + node.getNodeName());
				}
			}
			// Set only after every node is read, so any exception returns null rather than a
			// half-filled object.
			result = meta;
		} catch (IOException ex) {
			// Network error
			Log.v(TAG, "Network error.", ex);
		} catch (Exception ex) {
			Log.v(TAG, "Unknow error.", ex);
		}
		return result;
	}
}
