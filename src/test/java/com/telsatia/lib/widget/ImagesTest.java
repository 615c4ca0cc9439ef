/*
 * Tests AsyncImageView and ImageCache under Robolectric with native graphics, against a
 * PlatformServer that serves a fresh temporary folder over HTTP on loopback. Each test writes
 * files into that folder and fetches them through /files/ URLs. It then checks the drawable shown,
 * the success flag passed to the post-fetch callback, and what the app's image cache holds. The
 * server is started before each test and stopped after it. The eviction test uses its own small
 * ImageCache rather than the app's.
 */
package com.telsatia.lib.widget;

import static com.telsatia.lib.TestEnvironment.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.telsatia.example.ExampleApplication;
import com.telsatia.lib.R;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.database.ImageCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.PlatformServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesTest {
	private PlatformServer mServer;
	private File mFiles;
	private YGApplication mApp;

	@Before
	public void setUp() throws Exception {
		mFiles = Files.createTempDirectory("images").toFile();
		mServer = new PlatformServer(mFiles);
		// Port 0 takes any free port, so url() must read getPort after this start.
		mServer.start(0);
		mApp = (YGApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private String url(String name) {
		return "http://127.0.0.1:" + mServer.getPort() + "/files/" + name;
	}

	/** Fetches into a new view with a default image; its callback adds to told. */
	private AsyncImageView fetch(String url, List<Boolean> told) throws Exception {
		AsyncImageView view = new AsyncImageView(mApp);
		view.setDefaultImage(R.drawable.avatar_none);
		// The callback only records the success flag; fetch returns after await sees told hold an
		// entry, so callers can check told at once.
		view.registerPostFetchCallback((v, success) -> told.add(success));
		view.fetch(url, mApp);
		await("the image of " + url, () -> !told.isEmpty());
		return view;
	}

	/** AsyncImageView fetches a photo from the server's /files, shows it and caches it; the next view takes it from the cache. */
	@Test
	public void fetchShowsAndCachesThePhoto() throws Exception {
		// A 3x2 all-red PNG; the width 3 and the bottom-right pixel (2, 1) are checked below.
		Bitmap photo = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.PNG, 100, png);
		Files.write(new File(mFiles, "photo.png").toPath(), png.toByteArray());

		List<Boolean> told = new ArrayList<>();
		AsyncImageView view = fetch(url("photo.png"), told);
		assertEquals(List.of(true), told);
		assertEquals(3, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		// The cache is keyed by the full URL and holds exactly the PNG bytes the server sent.
		assertArrayEquals(png.toByteArray(), mApp.getImageCache().getItemForKey(url("photo.png")));

		// a cache hit is shown at once, without a request
		AsyncImageView again = new AsyncImageView(mApp);
		// No await follows, so the assertion passes only if a cached image is set before fetch
		// returns.
		again.fetch(url("photo.png"), mApp);
		assertEquals(Color.RED, ((BitmapDrawable) again.getDrawable()).getBitmap().getPixel(2, 1));
	}

	/** A missing file, or bytes that are no image, show the default image and are not cached. */
	@Test
	public void failedFetchShowsTheDefaultImage() throws Exception {
		Files.write(new File(mFiles, "note.txt").toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
		List<Boolean> toldMissing = new ArrayList<>();
		List<Boolean> toldText = new ArrayList<>();
		AsyncImageView missing = fetch(url("missing.png"), toldMissing);
		AsyncImageView text = fetch(url("note.txt"), toldText);
		assertEquals(List.of(false), toldMissing);
		// note.txt is served with status 200 and reports true, even though it does not decode;
		// missing.png gets 404 and reports false.
		assertEquals(List.of(true), toldText);
		for (AsyncImageView view : List.of(missing, text)) {
			// The Robolectric shadow tells which resource the drawable was made from, here
			// avatar_none for both views.
			assertEquals(R.drawable.avatar_none, shadowOf(view.getDrawable()).getCreatedFromResId());
		}
		assertFalse(mApp.getImageCache().hasKey(url("note.txt")));
	}

	/** ImageCache evicts the least recently used unpinned rows down to 3/4 of its size; pinned rows stay. */
	@Test
	public void evictionKeepsPinnedAndRecentlyUsedRows() throws Exception {
		// Size 1000 under the name eviction_test keeps this test apart from the app's image cache.
		ImageCache cache = new ImageCache(mApp, "eviction_test", 1000).open();
		cache.addItem(new byte[200], "pinned", true);
		// The 5 ms pauses give each add and read a distinct time, so the order of last use is
		// fixed.
		Thread.sleep(5);
		cache.addItem(new byte[300], "a", false);
		Thread.sleep(5);
		cache.addItem(new byte[300], "b", false);
		Thread.sleep(5);
		cache.getItemForKey("a"); // a is now used after b
		Thread.sleep(5);
		// 200 + 300 + 300 + 250 makes 1050; b is the least recently used unpinned row, and
		// removing its 300 alone reaches 750.
		cache.addItem(new byte[250], "c", false); // 1050 > 1000: evict to 750
		assertFalse(cache.hasKey("b"));
		assertTrue(cache.hasKey("a") && cache.hasKey("c") && cache.hasKey("pinned"));
		assertEquals(3, cache.getNumItems());
		// an item over 3/4 of the size is not added, so nothing is evicted for it
		cache.addItem(new byte[800], "big", false);
		assertFalse(cache.hasKey("big"));
		assertEquals(3, cache.getNumItems());
		cache.close();
	}
}
