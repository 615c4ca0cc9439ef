package com.telsatia.lib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telsatia.lib.app.Preferences;
import com.telsatia.lib.app.YGApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubs.PlatformServer;

/** Shared by the tests: the platform server stand-in on loopback, and waiting on the main looper. */
public final class TestEnvironment {
	private TestEnvironment() {
	}

	/**
	 * Starts the platform server stand-in on a free loopback port, serving files from a new
	 * temporary folder, and points the application's preferences at it.
	 */
	public static PlatformServer startPlatform() throws Exception {
		File files = Files.createTempDirectory("platform-files").toFile();
		PlatformServer server = new PlatformServer(files);
		server.start(0);
		Preferences prefs = ((YGApplication) RuntimeEnvironment.getApplication()).getPreferences();
		prefs.setServiceHostname("127.0.0.1");
		prefs.setServicePort(server.getPort());
		prefs.enableSSL(false);
		return server;
	}

	/** Runs what the main looper has queued, and what the other threads post to it meanwhile. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; fails after 10 seconds. */
	public static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
			idle();
		}
	}
}
