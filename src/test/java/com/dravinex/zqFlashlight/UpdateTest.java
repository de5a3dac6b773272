/*
 * Tests the update check and download against a local HTTP server. UpdateMeta.parse reads an XML
 * description whose url points back at the same server, needUpdate compares its version code with
 * the installed one, and update starts UpdateService, which downloads into external storage and
 * then asks to install. The apk answer sends its first half and waits on the rest latch, so a test
 * can watch progress or cancel mid-download. External storage is shadowed as mounted with 100 free
 * blocks unless a test registers fewer.
 */
package com.dravinex.zqFlashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.dravinex.zqFlashlight.util.SDCardUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * 20000 zero bytes split into two halves of 10000, so progress reads exactly 50% after the
	 * first.
	 */
	private final byte[] apk = new byte[20000];
	/**
	 * Released by a test, or by stopServer, to send the second half.
	 */
	private final CountDownLatch rest = new CountDownLatch(1);
	private HttpServer server;
	private String base;

	private static void respond(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	@Before
	public void serveAndMountStorage() throws IOException {
		// Port 0 picks a free port; the XML handler reads base when a request arrives, so its url
		// is right even though base is set only after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/update.xml", exchange -> respond(exchange, ("<update>\n<versionName>2.0</versionName>"
				+ "<versionCode>2</versionCode><features>Faster</features><url>" + base + "/new.apk</url></update>")
				.getBytes("UTF-8")));
		// The apk comes in two halves: the second when the test has seen the first's progress
		server.createContext("/new.apk", exchange -> {
			exchange.sendResponseHeaders(200, apk.length);
			exchange.getResponseBody().write(apk, 0, apk.length / 2);
			exchange.getResponseBody().flush();
			try {
				rest.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// An interrupted wait becomes an IOException, the only checked exception a handler
				// may throw.
				throw new IOException(e);
			}
			// The full length was announced up front, so the two halves must add up to apk.length.
			exchange.getResponseBody().write(apk, apk.length / 2, apk.length / 2);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers 100 blocks in total, 100 free and 100 available.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
	}

	@After
	public void stopServer() {
		// Counting down first frees any handler still waiting, so stop does not wait on it.
		rest.countDown();
		server.stop(0);
	}

	@Test
	public void parseReadsTheMetaAndNeedUpdateComparesWithTheManifest() {
		UpdateMeta meta = UpdateMeta.parse(base + "/update.xml", app);
		assertEquals("2.0", meta.versionName);
		assertEquals("Faster", meta.features);
		assertEquals(base + "/new.apk", meta.url);
		assertTrue(meta.needUpdate(app));
		// A remote code of 2 needs an update and 1 does not; a code that is not a number gives
		// false rather than an exception.
		meta.versionCode = "1";
		assertFalse(meta.needUpdate(app));
		meta.versionCode = "new";
		assertFalse(meta.needUpdate(app));
	}

	@Test
	public void parseGivesNullForAMalformedUrlOrNoServer() {
		// A malformed URL and an unreachable server both give null rather than throwing.
		assertNull(UpdateMeta.parse("no url", app));
		server.stop(0);
		assertNull(UpdateMeta.parse(base + "/update.xml", app));
	}

	/** Runs the service that UpdateMeta.update starts. */
	private UpdateService startUpdate() throws Exception {
		shadowOf(app).clearStartedServices();
		// The started intent must carry the apk URL as data plus the version code, app name,
		// package and icon as extras.
		UpdateMeta.parse(base + "/update.xml", app).update(app);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(UpdateService.ACTION_START_UPDATE, started.getAction());
		assertEquals(Uri.parse(base + "/new.apk"), started.getData());
		assertEquals("2", started.getStringExtra(UpdateService.EXTRA_VERSION_CODE));
		assertEquals("Flashlight", started.getStringExtra(UpdateService.EXTRA_APP_NAME));
		assertEquals(app.getPackageName(), started.getStringExtra(UpdateService.EXTRA_PKG_NAME));
		assertEquals(R.drawable.ic_launcher, started.getIntExtra(UpdateService.EXTRA_ICON_ID, 0));
		return Robolectric.buildService(UpdateService.class, started).create().startCommand(0, 1).get();
	}

	@Test
	public void updateDownloadsTheApkAndAsksToInstallIt() throws Exception {
		// A part left by an earlier try, which the server's whole answer replaces
		Files.write(new File(SDCardUtil.getExternalRoot(app), app.getPackageName() + ".2").toPath(), new byte[100]);
		UpdateService service = startUpdate();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 1 should read 50% once 10000 of the 20000 bytes have arrived and before
		// the latch releases the rest.
		FlashlightTest.await(() -> {
			Notification progress = shadowOf(nm).getNotification(1);
			return progress != null && "Downloading 50%".equals(shadowOf(progress).getContentText());
		});
		rest.countDown();
		FlashlightTest.await(() -> !service.isDownloading());
		// The finished file has an ".apk" suffix that the part file lacks; a length of 20000
		// rather than 20100 shows the old 100-byte part was replaced, not appended to.
		File file = new File(SDCardUtil.getExternalRoot(app), app.getPackageName() + ".2.apk");
		assertEquals(apk.length, file.length());
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(file), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void cancelStopsTheDownloadWithoutInstall() throws Exception {
		File part = new File(SDCardUtil.getExternalRoot(app), app.getPackageName() + ".2");
		UpdateService service = startUpdate();
		// Cancel is sent only once the part file holds exactly the first half, so the download is
		// known to be midway.
		FlashlightTest.await(() -> part.length() == apk.length / 2);
		// Cancel arrives at the same service instance as a second start command with start id 2.
		service.onStartCommand(new Intent(UpdateService.ACTION_CANCEL_UPDATE), 0, 2);
		rest.countDown();
		FlashlightTest.await(() -> shadowOf(service).isForegroundStopped());
		// The part stays short of 20000 bytes and no install activity is started.
		assertTrue(part.length() < apk.length);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void tooLittleStorageEndsWithoutInstall() throws Exception {
		// Only 1 free and 1 available block out of 100, so the download ends with no apk written
		// and no install.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 1, 1);
		UpdateService service = startUpdate();
		FlashlightTest.await(() -> !service.isDownloading());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(new File(SDCardUtil.getExternalRoot(app), app.getPackageName() + ".2.apk").exists());
	}
}
