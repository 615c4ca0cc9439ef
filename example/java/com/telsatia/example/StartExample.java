/*
 * Drives the example game end to end under Robolectric. It fills the local platform server with a
 * config, one feed and no notifications, and the offer server with one offer, then points the
 * offer code and the library's preferences at both. It builds the launcher and idles until the
 * served config arrives, then ends the logo video by hand and follows the started intent into the
 * game screen. There it fetches the loaded page, reports the content as loaded, opens the feed
 * overlay and saves a picture of it, printing what each step saw.
 */
package com.telsatia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;

import com.nd.dianjin.webservice.ServiceRequest;
import com.telsatia.lib.R;
import com.telsatia.lib.app.Preferences;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.app.YGGameActivity;
import com.telsatia.lib.js.YGJSLibrary;
import com.telsatia.lib.model.Feed;
import com.telsatia.lib.widget.YGWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.OfferServer;
import stubs.PlatformServer;

/**
 * The start of the example game, with Robolectric as the Android host: it starts the platform and
 * offer server stand-ins on loopback, points the library at them, and runs the game from its
 * launcher to the game screen, printing what the screen shows and saving a screenshot to
 * target/example-game.png. It is a start, not a test: it asserts nothing.
 * Run: mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		PlatformServer platform = new PlatformServer(new File("target"));
		platform.start(0);
		JSONObject config = new JSONObject(read(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.example_app_config)));
		// The bundled config with its version raised to 2; the wait loop below ends only once the
		// preferences report version 2, which shows the served config was taken up.
		config.put("version", 2);
		platform.setAppConfig(config);
		platform.setFeeds(new JSONArray("[{\"id\":7,\"feed_action\":1,\"message\":\"Server feed: a new high score!\",\"time_created\":"
				+ System.currentTimeMillis() + "}]"));
		platform.setNotifications(new JSONArray());
		OfferServer offers = new OfferServer();
		offers.setOffers(new JSONArray("[{\"id\":1,\"name\":\"Puzzle\",\"package_name\":\"com.example.puzzle\",\"money\":5,\"money_name\":\"coins\"}]"));
		offers.start(0);
		// From here on the offer code's requests go to the offer server's port, since the server
		// URL is shared static state.
		ServiceRequest.setServerUrl("http://127.0.0.1:" + offers.getPort());

		YGApplication app = (YGApplication) RuntimeEnvironment.getApplication();
		Preferences prefs = app.getPreferences();
		prefs.setServiceHostname("127.0.0.1");
		prefs.setServicePort(platform.getPort());
		prefs.enableSSL(false);
		System.out.println("platform server on 127.0.0.1:" + platform.getPort() + ", offer server on 127.0.0.1:" + offers.getPort());

		// the launcher: logo splash, bundled and server config, play start
		ActivityController<ExampleActivity> launcher = Robolectric.buildActivity(ExampleActivity.class).setup();
		// At most 100 rounds of at least 50 ms each, so the wait gives up after a little over five
		// seconds if the version never reaches 2.
		for (int i = 0; i < 100 && prefs.getAppConfigVersion() < 2; i++) {
			idle();
		}
		System.out.println("app config version " + prefs.getAppConfigVersion() + "; game content: " + app.getAppState("game.root")
				+ "/" + app.getAppState("game.start_page") + "; play starts on the server: " + platform.getPlayStarts().length());
		// the host's video player ends the logo
		VideoView logo = launcher.get().findViewById(R.id.vv_logo);
		// The video never plays under the test host, so the completion listener the launcher set
		// is called directly.
		shadowOf(logo).getOnCompletionListener().onCompletion(null);
		Intent next = shadowOf(launcher.get()).getNextStartedActivity();
		System.out.println("launcher started " + next.getComponent().getClassName());

		// the game screen
		YGGameActivity game = Robolectric.buildActivity(YGGameActivity.class, next).setup().get();
		// The game activity was built from the launcher's intent; its web view's last loaded URL
		// is the page the game would show.
		YGWebView web = game.findViewById(R.id.wv_contents);
		String url = shadowOf(web).getLastLoadedUrl();
		System.out.println("game screen loads " + url);
		String page = read(new URL(url).openStream());
		// (?s) lets the dot match line breaks so the whole script block goes; then tags become
		// spaces and whitespace runs collapse.
		System.out.println("page served by the local HTTP service: " + page.replaceAll("(?s)<script>.*</script>", "")
				.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim());
		// the host's web view runs the page's script, which tells the platform the game is loaded
		YGJSLibrary jsLib = (YGJSLibrary) shadowOf(web).getJavascriptInterface("YGJsLib");
		// No script runs under the host, so the page's call into the YGJsLib interface is made
		// here by hand.
		jsLib.contentsLoaded();
		idle();
		System.out.println("loading screen " + (game.findViewById(R.id.grp_loading_screen).getVisibility() == View.VISIBLE ? "shown" : "hidden"));

		// the page's Feeds button: the platform's feed overlay over the game
		jsLib.showFeeds();
		// Twenty rounds, over a second, for the feed request and the overlay to settle.
		for (int i = 0; i < 20; i++) {
			idle();
		}
		Dialog overlay = ShadowDialog.getLatestDialog();
		ListView feeds = overlay.findViewById(R.id.lv_feeds);
		for (int i = 0; i < feeds.getCount(); i++) {
			System.out.println("feed overlay shows: " + ((Feed) feeds.getItemAtPosition(i)).getMessage());
		}
		View screen = overlay.getWindow().getDecorView();
		// Sizes are held to at least 1 because a bitmap of width or height 0 cannot be created, as
		// when the window was never laid out.
		Bitmap shot = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		File png = new File("target/example-game.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot of the feed overlay saved to " + png.getAbsolutePath());
		platform.stop();
		offers.stop();
	}

	/**
	 * Runs what is queued on the main thread, waits so worker threads can finish and post back,
	 * then runs what they posted.
	 */
	private static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String read(InputStream in) throws Exception {
		try (InputStream is = in) {
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
