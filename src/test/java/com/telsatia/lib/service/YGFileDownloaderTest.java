/*
 * Exercises the AIR runtime download that AirLauncher starts once its logo video ends. The
 * launcher reads the download address from the app state "air_runtime.package" and shows a
 * YGProgressDialog while the file arrives. It then starts the package installer on the saved file
 * and stores that path as the AIR local cache. Pressing back asks for confirmation: a refusal
 * keeps the download going, while an acceptance closes the launcher with no installer and no file
 * left. setUp turns on the setting for installs from outside the market before each test.
 */
package com.telsatia.lib.service;

import static com.telsatia.lib.TestEnvironment.await;
import static com.telsatia.lib.TestEnvironment.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.VideoView;

import com.telsatia.example.ExampleApplication;
import com.telsatia.lib.R;
import com.telsatia.lib.TestEnvironment;
import com.telsatia.lib.app.LaunchTest.AirLauncher;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.widget.YGProgressDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.PlatformServer;

/** Job 18: the AIR runtime's download, started by the launcher of a game that needs the runtime. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class YGFileDownloaderTest {

	/**
	 * A fresh folder for each test, deleted afterwards.
	 */
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private PlatformServer mServer;
	private YGApplication mApp;

	@Before
	public void setUp() throws Exception {
		mServer = TestEnvironment.startPlatform();
		mApp = (YGApplication) RuntimeEnvironment.getApplication();
		Settings.Secure.putInt(mApp.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void airRuntimeIsDownloadedThenHandedToTheInstaller() throws Exception {
		byte[] apk = new byte[100000];
		// Random bytes from seed 1 give the same 100000-byte file on every run, so any change in
		// the downloaded copy is seen.
		new Random(1).nextBytes(apk);
		File files = mFolder.newFolder();
		Files.write(new File(files, "air.apk").toPath(), apk);
		PlatformServer filesServer = new PlatformServer(files);
		// A second server that serves the folder's files, on any free port.
		filesServer.start(0);
		try {
			mApp.setAppState("air_runtime.package", "http://127.0.0.1:" + filesServer.getPort() + "/files/air.apk");
			AirLauncher launcher = Robolectric.buildActivity(AirLauncher.class).setup().get();
			// Ending the logo is what starts the download.
			endLogo(launcher);
			YGProgressDialog progress = (YGProgressDialog) ShadowDialog.getLatestDialog();
			assertTrue(progress.isShowing());

			await("the installer", () -> shadowOf(launcher).peekNextStartedActivity() != null);
			Intent installer = shadowOf(launcher).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, installer.getAction());
			assertEquals("application/vnd.android.package-archive", installer.getType());
			// The installer is given the downloaded file, byte for byte the same as the served
			// one.
			assertArrayEquals(apk, Files.readAllBytes(new File(installer.getData().getPath()).toPath()));
			// The same path is kept in the preferences as the AIR local cache.
			assertEquals(installer.getData().getPath(), mApp.getPreferences().getAIRLocalCache());
			assertFalse(progress.isShowing());

			// the installer came back and the runtime is still missing: the game cannot start
			shadowOf(launcher).receiveResult(installer, Activity.RESULT_CANCELED, null);
			// The installer came back cancelled, so the launcher finishes instead of starting the
			// game.
			assertTrue(launcher.isFinishing());
		} finally {
			filesServer.stop();
		}
	}

	@Test
	public void cancellingTheDownloadAsksFirst() throws Exception {
		// a download that stalls after its first 1000 of 4000 bytes until released
		CountDownLatch release = new CountDownLatch(1);
		// release lets the second chunk go; done keeps the connection open until the test ends.
		CountDownLatch done = new CountDownLatch(1);
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (Socket client = socket.accept()) {
				OutputStream out = client.getOutputStream();
				// The header promises 4000 bytes but only 2000 are ever written, so the download
				// can never complete.
				out.write("HTTP/1.1 200 OK\r\nContent-Length: 4000\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				out.write(new byte[1000]);
				out.flush();
				release.await();
				out.write(new byte[1000]);
				out.flush();
				done.await();
			} catch (Exception e) {
				// the test has ended
			}
		}).start();
		try {
			mApp.setAppState("air_runtime.package", "http://127.0.0.1:" + socket.getLocalPort() + "/files/air.apk");
			AirLauncher launcher = Robolectric.buildActivity(AirLauncher.class).setup().get();
			endLogo(launcher);
			YGProgressDialog progress = (YGProgressDialog) ShadowDialog.getLatestDialog();
			// The dialog's progress counts bytes, so 1000 means the first chunk has arrived.
			await("the first bytes", () -> progress.getProgress() == 1000);

			progress.onBackPressed();
			// Refusing the question leaves the download and its dialog in place.
			answer(DialogInterface.BUTTON_NEGATIVE);
			assertTrue(progress.isShowing());
			progress.onBackPressed();
			// Confirming closes the dialog and cancels the download.
			answer(DialogInterface.BUTTON_POSITIVE);
			assertFalse(progress.isShowing());

			// More data arriving lets the cancelled download notice the cancel and close the
			// launcher.
			release.countDown();
			await("the launcher to close", () -> launcher.isFinishing());
			assertNull(shadowOf(launcher).getNextStartedActivity());
			// Neither the partial file nor a cache path is kept.
			assertFalse(new File(mApp.getFilesDir(), "air.apk").exists());
			assertNull(mApp.getPreferences().getAIRLocalCache());
		} finally {
			// The latches are released and the socket closed even when the test fails, so the
			// server thread always ends.
			release.countDown();
			done.countDown();
			socket.close();
		}
	}

	private static void endLogo(Activity launcher) {
		// The completion listener is called directly, with a null player.
		shadowOf((VideoView) launcher.findViewById(R.id.vv_logo)).getOnCompletionListener().onCompletion(null);
	}

	private static void answer(int button) {
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		// Clicks the button, then idles so the dialog's handling runs before it is checked as
		// closed.
		confirm.getButton(button).performClick();
		idle();
		assertFalse(confirm.isShowing());
	}
}
