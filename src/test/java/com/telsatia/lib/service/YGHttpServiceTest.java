/*
 * Starts a YGHttpService thread on the app's assets and data folder and talks to it over raw
 * sockets. It serves assets by relative path and files under the data folder by absolute path,
 * ignoring any query. It answers 404 for a missing file or one outside the data folder, 501 for
 * POST, and the header alone for HEAD. After replying "DONE" to /finish it stops and refuses later
 * clients. setUp waits until the service is ready, tearDown stops it, and request sends one raw
 * request and reads the answer until the server closes the connection.
 */
package com.telsatia.lib.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.telsatia.example.ExampleApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The local HTTP service that serves a web game its bundled assets and downloaded files. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class YGHttpServiceTest {
	private Context mContext;
	private File mDataDir;
	private YGHttpService mService;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		// The data folder is built by hand as /data/data/ followed by the package name.
		mDataDir = new File("/data/data/" + mContext.getPackageName());
		// as YGLocalWebActivity starts it
		mService = new YGHttpService(mContext.getAssets(), mDataDir);
		// getPort and the requests below rely on the service having become ready.
		while (!mService.isReady()) {
			Thread.onSpinWait();
		}
	}

	@After
	public void tearDown() {
		mService.stopTask();
	}

	@Test
	public void servesAssetsAndAbsoluteFilesUntilFinish() throws Exception {
		byte[] page;
		try (InputStream in = mContext.getAssets().open("game/index.html")) {
			page = in.readAllBytes();
		}
		String[] reply = request("GET /game/index.html HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
		assertEquals("HTTP/1.0 200 OK", reply[0]);
		assertEquals(new String(page, StandardCharsets.UTF_8), reply[2]);
		// a query is no part of the file's name
		assertEquals("HTTP/1.0 200 OK", request("GET /game/index.html?level=2 HTTP/1.1\r\n\r\n")[0]);

		File file = new File(mDataDir, "contents/picture.png");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		// Prefixing "/" to an absolute path gives "//data/…", which is asked for as a file under
		// the data folder, not as an asset.
		reply = request("GET /" + file.getAbsolutePath() + " HTTP/1.1\r\n\r\n");
		assertEquals("HTTP/1.0 200 OK", reply[0]);
		// ISO-8859-1 maps each byte to one character, so getBytes gives the raw bytes back.
		assertArrayEquals(new byte[] { 1, 2, 3 }, reply[2].getBytes(StandardCharsets.ISO_8859_1));

		// the reply to finish ends, and the service then refuses later clients
		reply = request("GET /finish HTTP/1.1\r\n\r\n");
		assertEquals("HTTP/1.0 200 OK", reply[0]);
		assertEquals("DONE", reply[2]);
		// Waits up to 5 seconds for the thread to end after finish.
		mService.join(5000);
		assertFalse(mService.isAlive());
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", mService.getPort()).close());
	}

	@Test
	public void answers404ForAMissingFileAnd501ForOtherMethods() throws Exception {
		assertEquals("HTTP/1.0 404 Not Found", request("GET /game/missing.html HTTP/1.1\r\n\r\n")[0]);
		// A double slash asks for an absolute file; a missing one gets 404 like a missing asset.
		assertEquals("HTTP/1.0 404 Not Found", request("GET //no/such/file.png HTTP/1.1\r\n\r\n")[0]);
		// a file outside the application's data folder is not served, however it is named
		File outside = File.createTempFile("outside", ".png");
		outside.deleteOnExit();
		assertEquals("HTTP/1.0 404 Not Found", request("GET /" + outside.getAbsolutePath() + " HTTP/1.1\r\n\r\n")[0]);
		// The "../../.." climbs out of the data folder, and the file is still refused, so the
		// check applies to where the path really leads.
		assertEquals("HTTP/1.0 404 Not Found", request("GET /" + mDataDir + "/../../.." + outside.getAbsolutePath() + " HTTP/1.1\r\n\r\n")[0]);
		// Only GET and HEAD are served; POST gets 501.
		assertEquals("HTTP/1.0 501 Not Implemented", request("POST /game/index.html HTTP/1.1\r\n\r\n")[0]);
		// HEAD: the header alone
		String[] head = request("HEAD /game/index.html HTTP/1.1\r\n\r\n");
		assertEquals("HTTP/1.0 200 OK", head[0]);
		// The body after the blank line is empty.
		assertEquals("", head[2]);
	}

	@Test
	public void contentTypeFollowsTheExtension() throws Exception {
		File dir = new File(mDataDir, "types");
		dir.mkdirs();
		// "b.JPEG" shows the extension is matched regardless of case, "e.js?v=2" that the query is
		// dropped first, and ".css" and no extension both give text/html.
		String[][] types = { { "a.jpg", "image/jpeg" }, { "b.JPEG", "image/jpeg" }, { "c.gif", "image/gif" },
				{ "d.png", "image/png" }, { "e.js?v=2", "application/x-javascript" }, { "f.swf", "application/x-shockwave-flash" },
				{ "g.mp3", "audio/mpeg3" }, { "h.css", "text/html" }, { "noextension", "text/html" } };
		for (String[] type : types) {
			// The file on disk is written without the query part.
			String name = type[0].replaceAll("\\?.*", "");
			Files.write(new File(dir, name).toPath(), new byte[] { 0 });
			String[] reply = request("GET /" + dir.getAbsolutePath() + "/" + type[0] + " HTTP/1.1\r\n\r\n");
			// reply[1] is the whole header line, so the check includes the "Content-Type: " text.
			assertEquals(type[0], "Content-Type: " + type[1], reply[1]);
		}
	}

	/** Sends one raw request; returns the status line, the Content-Type line and the body. */
	private String[] request(String request) throws Exception {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		try (Socket socket = new Socket("127.0.0.1", mService.getPort())) {
			// A 10-second read timeout fails the test if the server never closes the connection.
			socket.setSoTimeout(10000);
			socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
			// The answer is read until the server closes the connection, since the reply carries
			// no length the helper uses.
			socket.getInputStream().transferTo(all);
		}
		String text = all.toString(StandardCharsets.ISO_8859_1);
		int end = text.indexOf("\r\n\r\n");
		String[] lines = text.substring(0, end).split("\r\n");
		// A reply without a Content-Type line gives null in the second place.
		String type = Arrays.stream(lines).filter(l -> l.startsWith("Content-Type:")).findFirst().orElse(null);
		return new String[] { lines[0], type, text.substring(end + 4) };
	}
}
