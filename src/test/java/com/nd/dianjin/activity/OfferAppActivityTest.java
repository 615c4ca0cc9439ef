/*
 * Drives the offer list screen in Robolectric against a local OfferServer. The tests check paging
 * by ten, the footer holding the more button, the installed and install states of the rows, and
 * the downloaded APK handed to the package installer. setUp also reports a mounted card with free
 * space. The static lists and counts the screen shares with the banner are reset before and after
 * each test. offers() builds the JSON offer list the server returns, and the banner and receiver
 * tests reuse it.
 */
package com.nd.dianjin.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.widget.Button;

import com.nd.dianjin.utility.AppDownloader;
import com.nd.dianjin.utility.AppManager;
import com.nd.dianjin.webservice.DataModel;
import com.nd.dianjin.webservice.RequestAppListGateway;
import com.nd.dianjin.webservice.ServiceRequest;
import com.nd.dianjin.webservice.WebServiceListener;
import com.telsatia.lib.TestEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import stubs.OfferServer;

/** The offer screen against the offer server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OfferAppActivityTest {

	private OfferServer mServer;
	private String mServerUrl;

	@Before
	public void setUp() throws Exception {
		mServer = new OfferServer();
		mServer.start(0);
		mServerUrl = ServiceRequest.getServerUrl();
		ServiceRequest.setServerUrl("http://127.0.0.1:" + mServer.getPort());
		reset();
		// a device with a mounted card that has room
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 1000 blocks, all of them free and available, so any free-space check passes.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
	}

	@After
	public void tearDown() {
		mServer.stop();
		ServiceRequest.setServerUrl(mServerUrl);
		reset();
	}

	private static void reset() {
		DataModel.allAppInfoList.clear();
		AppManager.packageList = null;
		AppDownloader.progressDialog = null;
		// Zero stands for a server total that is not yet known, which the second test depends on.
		OfferAppActivity.totalCount = 0;
		OfferAppAdapter.installed_App_Id = -1;
	}

	@Test
	public void showsPagesOfOffersAndDownloadsTheConfirmedOne() throws Exception {
		byte[] apk = "offer apk".getBytes(StandardCharsets.UTF_8);
		File file = File.createTempFile("offer", ".apk");
		Files.write(file.toPath(), apk);
		// Twelve offers make two pages, ten then two; Offer 2 is installed first so its row shows
		// the disabled installed state.
		mServer.setOffers(offers(12, file.toURI().toString()));
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.offer2";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);

		OfferAppActivity activity = Robolectric.buildActivity(OfferAppActivity.class).setup().get();
		TestEnvironment.await("the first page", () -> activity.listAppAdapter.getCount() == 10);
		// With more offers left on the server, the footer with the more button stays.
		assertEquals(1, activity.listView.getFooterViewsCount());
		assertTrue(activity.moreButton.isEnabled());
		// Row 1 is Offer 2, the installed one.
		Button installedButton = actionButton(activity, 1);
		assertEquals("已安装", installedButton.getText().toString());
		assertFalse(installedButton.isEnabled());

		// "more" fetches the rest; with all 12 shown the footer goes
		activity.moreButton.performClick();
		TestEnvironment.await("the second page", () -> activity.listAppAdapter.getCount() == 12);
		// 10 + 2 = 12 reaches the server's total, so the footer is removed.
		assertEquals(0, activity.listView.getFooterViewsCount());
		// Index 11 of the shared list is Offer 12, so the second page was appended in order after
		// the first.
		assertEquals("Offer 12", DataModel.allAppInfoList.get(11).getName());

		// install, confirm: the APK is downloaded and handed to the package installer
		Button install = actionButton(activity, 0);
		assertEquals("安装", install.getText().toString());
		// The click only asks; nothing downloads until the dialog's positive button is pressed.
		install.performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("安装Offer 1", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnvironment.idle();
		// Confirming records the offer id at once, while the file copy and the installer intent
		// come later.
		assertEquals(1, OfferAppAdapter.installed_App_Id);
		Application app = RuntimeEnvironment.getApplication();
		Intent[] installer = new Intent[1];
		TestEnvironment.await("the installer", () -> (installer[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
		assertEquals("application/vnd.android.package-archive", installer[0].getType());
		assertArrayEquals(apk, Files.readAllBytes(new File(installer[0].getData().getPath()).toPath()));
	}

	@Test
	public void pagingCountsFollowTheCacheThenTheServerTotal() throws Exception {
		// 25 offers already cached by the banner; this screen has had no reply yet
		mServer.setOffers(offers(25, null));
		boolean[] cached = new boolean[1];
		// Fetching 25 offers through the gateway fills DataModel's shared list before the screen
		// exists; the callback only signals that the reply has come.
		RequestAppListGateway.getAppList(RuntimeEnvironment.getApplication(), 0, 25, new WebServiceListener<Integer>() {
			@Override
			public void onResponse(int state, Integer total) {
				cached[0] = true;
			}
		});
		TestEnvironment.await("the cache", () -> cached[0]);

		OfferAppActivity activity = Robolectric.buildActivity(OfferAppActivity.class).setup().get();
		// No await is needed: the first page comes straight from the cached list.
		assertEquals(10, activity.listAppAdapter.getCount());
		activity.moreButton.performClick();
		assertEquals(20, activity.listAppAdapter.getCount());
		// capped by the cache; the total is not known yet, so the footer stays
		activity.moreButton.performClick();
		// The third press adds only 5 rows, min(10, 25 - 20), because the cached list runs out.
		assertEquals(25, activity.listAppAdapter.getCount());
		assertEquals(1, activity.listView.getFooterViewsCount());
		assertTrue(activity.moreButton.isEnabled());
		// the cache used up, the server is asked from 25 and its total ends the list
		activity.moreButton.performClick();
		// The button is disabled while the request to the server is out.
		assertFalse(activity.moreButton.isEnabled());
		TestEnvironment.await("the total", () -> activity.listView.getFooterViewsCount() == 0);
		// The server adds nothing past 25 and its total matches the count shown, so the footer
		// goes.
		assertEquals(25, activity.listAppAdapter.getCount());
		assertEquals(25, DataModel.allAppInfoList.size());

		// nothing cached and no server: the player is told and can retry
		mServer.stop();
		DataModel.allAppInfoList.clear();
		OfferAppActivity offline = Robolectric.buildActivity(OfferAppActivity.class).setup().get();
		// The failure comes back from the request's thread through the main looper, so the toast
		// has to be awaited.
		TestEnvironment.await("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("网络可能有问题,请检查网络", ShadowToast.getTextOfLatestToast());
		assertTrue(offline.moreButton.isEnabled());
		assertEquals(0, offline.listAppAdapter.getCount());
	}

	/** The action button of the list's row at position (the rows are laid out from the top). */
	private static Button actionButton(OfferAppActivity activity, int position) {
		// Rows exist only after layout work queued on the main looper has run; getChildAt counts
		// visible rows, which match positions while the list is at its top.
		TestEnvironment.idle();
		return ((ViewHolder) activity.listView.getChildAt(position).getTag()).actionButton;
	}

	/** count offers; offer n is "Offer n" in package com.example.offer<n>. */
	public static JSONArray offers(int count, String downloadUrl) throws Exception {
		// Ids run from 1 to count; every offer pays 5 in the same unit and money name, with size
		// 2048 and version 1.0.
		JSONArray offers = new JSONArray();
		for (int i = 1; i <= count; i++) {
			// A null downloadUrl removes the download_url key, because org.json's put drops a key
			// whose value is null.
			offers.put(new JSONObject().put("id", i).put("name", "Offer " + i).put("desc", "Play " + i)
					.put("package_name", "com.example.offer" + i).put("download_url", downloadUrl).put("size", 2048)
					.put("version", "1.0").put("money", 5).put("money_unit", "元").put("money_name", "金币"));
		}
		return offers;
	}
}
