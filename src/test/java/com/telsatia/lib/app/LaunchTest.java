/*
 * Runs the example launcher against a stub platform server to check the first launch, later
 * launches with a newer server config, the runtime check, and the download and restore of content
 * packages. setUp starts the server and points mDataDir at the app's data folder. Each test uses
 * its own mRoot folder under it, which tearDown deletes after stopping the server. Progress is
 * read from the app's state store, its database tables, the play starts the server recorded and
 * the intents the launcher starts.
 */
package com.telsatia.lib.app;

import static com.telsatia.lib.TestEnvironment.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import com.telsatia.example.ExampleActivity;
import com.telsatia.example.ExampleApplication;
import com.telsatia.lib.R;
import com.telsatia.lib.TestEnvironment;
import com.telsatia.lib.service.YGNotificationService;
import com.telsatia.lib.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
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
import org.robolectric.shadows.ShadowDialog;

import stubs.PlatformServer;

/** Job 1 (launch) and job 2 (content packages), run from the example game's launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class LaunchTest {

	/** The example's launcher for a game that needs the AIR runtime. */
	public static class AirLauncher extends ExampleActivity {
		/**
		 * Forces the launcher down the runtime check path once the logo finishes.
		 */
		@Override
		public boolean isAIRRequired() {
			return true;
		}
	}

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private PlatformServer mServer;
	private YGApplication mApp;
	private File mDataDir;
	/**
	 * The nanoTime suffix keeps this run from reusing a content folder left behind by an earlier
	 * one.
	 */
	private final String mRoot = "content_" + System.nanoTime();

	@Before
	public void setUp() throws Exception {
		mServer = TestEnvironment.startPlatform();
		mApp = (YGApplication) RuntimeEnvironment.getApplication();
		// The path where Robolectric keeps the app's data; downloaded content is unpacked beneath
		// it.
		mDataDir = new File("/data/data/" + mApp.getPackageName());
	}

	@After
	public void tearDown() {
		mServer.stop();
		File root = new File(mDataDir, mRoot);
		// Only the package test creates this folder, so the other tests have nothing to delete.
		if (root.exists()) {
			FileUtils.deleteFile(root);
		}
	}

	@Test
	public void launchLoadsBundledThenServerConfigAndOpensTheGame() throws Exception {
		ExampleActivity first = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		VideoView logo = first.findViewById(R.id.vv_logo);
		// On a first launch the logo video is shown before the game.
		assertEquals(View.VISIBLE, logo.getVisibility());
		// The bundled data comes first: 2 feeds, 3 leaderboard rows and config version 1.
		await("the bundled feeds, leaderboard and config", () -> count("feeds") == 2
				&& count("leaderboard_scores") == 3 && mApp.getPreferences().getAppConfigVersion() == 1);
		assertEquals("bundled_assets/game", mApp.getAppState("game.root"));
		// The launcher reports one play start to the server.
		await("the play start", () -> playStarts() == 1);
		Intent service = shadowOf(mApp).getNextStartedService();
		// Resolves the started service's intent through the package manager to confirm it is
		// YGNotificationService.
		assertEquals(YGNotificationService.class.getName(),
				mApp.getPackageManager().resolveService(service, 0).serviceInfo.name);
		// Ending the logo video is what moves the first launch on to the game.
		shadowOf(logo).getOnCompletionListener().onCompletion(null);
		assertGameStarted(first);

		// the next launch takes the server's newer config, without the logo
		mServer.setAppConfig(new JSONObject("{\"version\":2,\"content_configs\":[{\"name\":\"game\",\"root\":\"bundled_assets/game\","
				+ "\"start_page\":\"play.html\"}],\"file_configs\":[{\"name\":\"air_runtime\",\"package_url\":\"http://h/air.apk\"}]}"));
		ExampleActivity second = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		// The game starts before the newer config is fetched; the await that follows shows it is
		// stored afterwards.
		assertGameStarted(second);
		await("the server config", () -> mApp.getPreferences().getAppConfigVersion() == 2 && playStarts() == 2);
		// Values are stored under "<config name>.<field>" keys; the new start page leaves no
		// ".save" copy behind.
		assertEquals("play.html", mApp.getAppState("game.start_page"));
		assertNull(mApp.getAppState("game.start_page.save"));
		assertEquals("http://h/air.apk", mApp.getAppState("air_runtime.package"));
	}

	@Test
	public void airCheckPromptsForAMissingRuntimeAndPassesAnInstalledOne() {
		AirLauncher launcher = Robolectric.buildActivity(AirLauncher.class).setup().get();
		// Ends the logo by hand to reach the runtime check.
		shadowOf((VideoView) launcher.findViewById(R.id.vv_logo)).getOnCompletionListener().onCompletion(null);
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		prompt.findViewById(R.id.btn_yes).performClick();
		// Yes opens the store page for the runtime and finishes the launcher, without starting the
		// game.
		assertEquals("market://details?id=com.adobe.air", shadowOf(launcher).getNextStartedActivity().getDataString());
		assertTrue(launcher.isFinishing());

		PackageInfo air = new PackageInfo();
		air.packageName = "com.adobe.air";
		air.versionName = "3.1";
		// Once the runtime is installed, the check passes and the game starts.
		shadowOf(mApp.getPackageManager()).installPackage(air);
		assertGameStarted(Robolectric.buildActivity(AirLauncher.class).setup().get());
		// a two-digit major version is newer too
		air.versionName = "10.1";
		// Installing the same PackageInfo again with a new versionName replaces the installed
		// entry.
		shadowOf(mApp.getPackageManager()).installPackage(air);
		assertGameStarted(Robolectric.buildActivity(AirLauncher.class).setup().get());
	}

	@Test
	public void contentPackageIsDownloadedUnzippedAndReplacesTheSavedContent() throws Exception {
		// Content is unpacked under the data folder, so it has to exist first.
		mDataDir.mkdirs();
		File files = mFolder.newFolder();
		// A second server serves files from the temporary folder; start(0) picks a free port.
		PlatformServer filesServer = new PlatformServer(files);
		filesServer.start(0);
		try {
			launch(1);
			// Version 2 moves the game root to mRoot and gives it a package URL on the file
			// server.
			mServer.setAppConfig(new JSONObject("{\"version\":2,\"content_configs\":[{\"name\":\"game\",\"root\":\"" + mRoot
					+ "\",\"start_page\":\"index.html\",\"package_url\":\"http://127.0.0.1:" + filesServer.getPort()
					+ "/files/game.zip\"}]}"));

			// the package is not on the server yet: the download fails and the game keeps its saved content
			YGBaseActivity second = launch(2);
			// The launcher's download queue empties once the download has ended, here with a
			// failure because game.zip does not exist yet.
			await("the failed download", () -> second.mrequestQueueDownload.isEmpty());
			// Status "0" records the failure, and root.save still holds the bundled root, which
			// the game keeps using.
			assertEquals("0", mApp.getAppState("game.package.status"));
			assertEquals("bundled_assets/game", mApp.getAppState("game.root.save"));
			assertTrue(gameUrl().endsWith("/game/index.html"));

			// Each entry's content is its own name, so an unpacked file can be checked against it.
			zip(new File(files, "game.zip"), "index.html", "js/app.js");
			// Launching again at the same version retries the download, which now succeeds.
			launch(2);
			// A finished install clears both the status and the cache keys.
			await("the installed package", () -> mApp.getAppState("game.package.status") == null
					&& mApp.getAppState("game.package.cache") == null);
			assertEquals("js/app.js", new String(Files.readAllBytes(new File(mDataDir, mRoot + "/js/app.js").toPath()), StandardCharsets.UTF_8));
			assertNull(mApp.getAppState("game.root.save"));
			// No temporary "ygpkg" files are left in the cache folder.
			assertEquals(0, mApp.getCacheDir().list((dir, name) -> name.startsWith("ygpkg")).length);
			// The game now loads its start page from the unpacked content in the data folder.
			assertEquals("file:///data/data/" + mApp.getPackageName() + "/" + mRoot + "/index.html", gameUrl());
		} finally {
			filesServer.stop();
		}
	}

	@Test
	public void outdatedPackageIsDeletedAndARootOutsideTheDataFolderIsRefused() throws Exception {
		ExampleActivity launcher = launch(1);
		// A real cache file, so that its deletion can be checked further down.
		File cache = File.createTempFile("ygpkg", ".tmp", mApp.getCacheDir());

		String outside = "escaped_" + System.nanoTime();
		mApp.setAppState("evil.package.cache", cache.getPath());
		// A relative root that climbs out of the data folder.
		mApp.setAppState("evil.root", "../../../tmp/" + outside);
		try {
			// Restore is refused, and nothing is created at the resolved path outside the data
			// folder.
			assertFalse(launcher.restoreContentPackage("evil"));
			assertFalse(new File("/tmp/" + outside).exists());
		} finally {
			FileUtils.deleteFile(new File("/tmp/" + outside));
		}

		// a package cut short is not taken for restored, so it stays cached
		mDataDir.mkdirs();
		File zip = mFolder.newFile();
		zip(zip, "index.html");
		File cut = File.createTempFile("ygpkg", ".tmp", mApp.getCacheDir());
		// Keeps only the first 42 bytes of a valid archive, which cuts it short.
		Files.write(cut.toPath(), Arrays.copyOf(Files.readAllBytes(zip.toPath()), 42));
		mApp.setAppState("cut.package.cache", cut.getPath());
		mApp.setAppState("cut.root", mRoot);
		assertFalse(launcher.restoreContentPackage("cut"));

		mApp.setAppState("old.package.status", "3");
		mApp.setAppState("old.package.cache", cache.getPath());
		mApp.setAppState("old.root.save", "old");
		// The no-argument restore handles the "old" package: it deletes the cache file and clears
		// its status, cache and root.save keys.
		launcher.restoreContentPackage();
		assertFalse(cache.exists());
		assertNull(mApp.getAppState("old.package.status"));
		assertNull(mApp.getAppState("old.package.cache"));
		assertNull(mApp.getAppState("old.root.save"));
	}

	/** Starts the launcher after the logo has played once, and waits for the config version. */
	private ExampleActivity launch(long configVersion) throws InterruptedException {
		// Marks the app as launched before the build, so the logo is skipped and the launcher goes
		// straight on.
		mApp.markLaunched();
		ExampleActivity launcher = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		await("config version " + configVersion, () -> mApp.getPreferences().getAppConfigVersion() == configVersion);
		return launcher;
	}

	private static void assertGameStarted(Activity launcher) {
		// Takes the next started intent, so each call checks a new start of the game.
		assertEquals(YGGameActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}

	/** The address the game screen loads. */
	private String gameUrl() {
		// A fresh game screen on each call, so the URL reflects the content state at that moment.
		Activity game = Robolectric.buildActivity(YGGameActivity.class).setup().get();
		return shadowOf((WebView) game.findViewById(R.id.wv_contents)).getLastLoadedUrl();
	}

	private long count(String table) {
		return DatabaseUtils.queryNumEntries(mApp.getReadableDatabase(), table);
	}

	private int playStarts() {
		try {
			// Wraps the checked JSONException so this helper can be used inside await lambdas.
			return mServer.getPlayStarts().length();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void zip(File file, String... names) throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (String name : names) {
				out.putNextEntry(new ZipEntry(name));
				// Each entry holds its own name as content, which the package test reads back.
				out.write(name.getBytes(StandardCharsets.UTF_8));
			}
		}
	}
}
