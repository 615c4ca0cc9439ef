/*
 * Holds helpers the tests share. startPlatform runs a PlatformServer on loopback and points the
 * app's Preferences at it. idle and await run the Robolectric main looper so that work posted from
 * request or socket threads gets done. Page loads an asset HTML page into a Rhino scope so its
 * scripts can be run and their output read. await polls in real time, because replies come from
 * real threads that the looper's clock does not move.
 */
package com.telsatia.lib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telsatia.lib.app.Preferences;
import com.telsatia.lib.app.YGApplication;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.RuntimeEnvironment;

import stubs.PlatformServer;

/** Shared by the tests: the platform server stand-in on loopback, and waiting on the main looper. */
public final class TestEnvironment {
	/**
	 * Only static members, so the class is never instantiated.
	 */
	private TestEnvironment() {
	}

	/**
	 * Starts the platform server stand-in on a free loopback port, serving files from a new
	 * temporary folder, and points the application's preferences at it.
	 */
	public static PlatformServer startPlatform() throws Exception {
		// Each call gets a folder of its own, so servers never share files.
		File files = Files.createTempDirectory("platform-files").toFile();
		PlatformServer server = new PlatformServer(files);
		server.start(0);
		Preferences prefs = ((YGApplication) RuntimeEnvironment.getApplication()).getPreferences();
		prefs.setServiceHostname("127.0.0.1");
		prefs.setServicePort(server.getPort());
		// Host, port and SSL are set together, so the app's requests reach this server over plain
		// connections.
		prefs.enableSSL(false);
		return server;
	}

	/** Runs what the main looper has queued, and what the other threads post to it meanwhile. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; fails after 10 seconds. */
	public static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// The deadline is in real time, so a condition that already holds costs one idle and no
		// sleep.
		long end = System.currentTimeMillis() + 10000;
		idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// The 20 ms sleep gives other threads time to post, and the next idle runs those posts
			// before the condition is checked again.
			Thread.sleep(20);
			idle();
		}
	}

	/**
	 * A page of the example's assets, its scripts run in Rhino as the web view would run them
	 * (Robolectric has no web engine): YGJsLib is the library's bridge, location.search comes from
	 * the address, and the document's elements keep the text the scripts give them.
	 */
	public static final class Page {
		/**
		 * Context.enter binds a Rhino context to the thread that builds the Page, and every later
		 * call goes through that context.
		 */
		private final Context mContext = Context.enter();
		private final Scriptable mScope = mContext.initStandardObjects();
		private final String mHtml;

		public Page(String address, Object jsLib) throws Exception {
			String[] parts = address.replaceFirst("^file:///android_asset/", "").split("\\?", 2);
			try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(parts[0])) {
				mHtml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			ScriptableObject.putProperty(mScope, "YGJsLib", Context.javaToJS(jsLib, mScope));
			// search keeps its leading '?' or is empty; getElementById creates an element on first
			// use and returns the same object afterwards, so text() can read back what scripts
			// set.
			run("var window = this, elements = {}, location = { search: " + JSONObject.quote(parts.length > 1 ? "?" + parts[1] : "")
					+ " }, document = { getElementById: function(id) { return elements[id] = elements[id] || {}; } };");
			// as in a browser, each element with an id is also a global of that name
			Matcher id = Pattern.compile(" id=\"(\\w+)\"").matcher(mHtml);
			while (id.find()) {
				run("var " + id.group(1) + " = document.getElementById('" + id.group(1) + "');");
			}
			// Runs only the bodies of bare <script> tags, non-greedy and across lines, in page
			// order; tags that carry attributes do not match.
			Matcher script = Pattern.compile("<script>(.*?)</script>", Pattern.DOTALL).matcher(mHtml);
			while (script.find()) {
				run(script.group(1));
			}
		}

		/** Runs a script in the page, such as a javascript: address that the library loads. */
		public void run(String script) {
			// The javascript: prefix is stripped, so an address and plain code run alike; script
			// errors surface as Rhino exceptions.
			mContext.evaluateString(mScope, script.replaceFirst("^javascript:", ""), "page", 1, null);
		}

		/** Clicks the button with the label: runs its onclick. */
		public void click(String label) {
			// The match is literal, so onclick must be the button's only attribute, written
			// exactly in this form.
			Matcher button = Pattern.compile("<button onclick=\"([^\"]*)\">" + Pattern.quote(label) + "</button>").matcher(mHtml);
			if (!button.find()) {
				throw new AssertionError("no button " + label);
			}
			run(button.group(1));
		}

		/** The text of the element with the id. */
		public String text(String id) {
			// An element found in the page that no script gave text reads as "undefined" through
			// Context.toString.
			return Context.toString(mContext.evaluateString(mScope, "elements['" + id + "'].textContent", "page", 1, null));
		}
	}
}
