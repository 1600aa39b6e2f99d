/*
 * Exercises LaunchActivity through Robolectric, one fresh launch per case: camera-filled spinners,
 * the dialog and ad rotation kept in the preference counter aa, the promo dialog fed by a local
 * HTTP server, share and store links, the scrolling promo strip and its thread, Wi-Fi, and the
 * hand-over to the zoom screen. Links are checked as the data of the next started activity, after
 * idling the main looper so posted clicks have run.
 */
package us.minefen.extrazoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

	/**
	 * Stopped after each test and before every new launch, so only one server is open at a time.
	 */
	private HttpServer server;

	@Before
	public void runTasksAtOnce() {
		// Runs every AsyncTask on the calling thread, so background work the activity starts is
		// done before a test asserts.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** Launches with the rotation counter at launchCount, a new promo server serving info, or none for null. */
	private LaunchActivity launch(int launchCount, String info) throws Exception {
		// commit, not apply, so the value is written before the activity starts.
		Run.prefs().edit().putInt("aa", launchCount).commit();
		stopServer();
		if (info != null) {
			server = Run.promo(info);
		}
		return Run.launch(server).get();
	}

	private static String nextStarted(LaunchActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity().getDataString();
	}

	private static void idleWhileScrolling(int ticks) throws InterruptedException {
		for (int i = 0; i < ticks; i++) {
			// The sleep gives the strip's scrolling thread time to run; the idle then carries out
			// what it posted to the main thread.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void spinnersFillFromTheCameraAndStoreTheChoice() throws Exception {
		Run.camera("effect-values", "none,mono,sepia", "whitebalance-values", "auto,daylight");
		LaunchActivity activity = launch(2, null);
		Spinner effects = activity.findViewById(R.id.spinner1);
		Spinner balances = activity.findViewById(R.id.spinner2);
		assertEquals(3, effects.getAdapter().getCount());
		effects.setSelection(2);
		balances.setSelection(1);
		// The idle lets the spinners' selection callbacks run and store the choice.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("sepia", Run.prefs().getString("effects", null));
		assertEquals("daylight", Run.prefs().getString("balance", null));
	}

	@Test
	public void spinnersAreHiddenWithoutCameraValues() throws Exception {
		// No Run.camera call, so the camera has no effect or balance lists.
		LaunchActivity activity = launch(2, null);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.spinner1).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.spinner2).getVisibility());
	}

	@Test
	public void launchesRotateAskDialogRatingDialogAndAd() throws Exception {
		// Trace: counter 0 shows the ask dialog, 1 the rating AlertDialog, 2 a StartApp ad; each
		// launch adds one, so three launches leave 3.
		launch(0, "id=us.minefen.thermometer more");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The ask dialog is a plain Dialog, so no AlertDialog exists yet.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Run.launch(server);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(0, Run.startAppAds());
		Run.launch(server);
		assertEquals(1, Run.startAppAds());
		assertEquals(3, Run.prefs().getInt("aa", 0));
	}

	@Test
	public void askDialogImageOpensThePromotedAppAndCloseDismisses() throws Exception {
		LaunchActivity activity = launch(0, "id=us.minefen.thermometer more");
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.app).performClick();
		// The store link is built from the id= value of the promo text.
		assertEquals("market://details?id=us.minefen.thermometer", nextStarted(activity));
		assertFalse(dialog.isShowing());

		// Counter 3 brings the ask dialog back, as 0 does.
		launch(3, "id=us.minefen.thermometer more");
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.close).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void askDialogStaysHiddenForABadTextAnInstalledAppOrNoServer() throws Exception {
		// A text without id=, the app's own package with or without trailing words, and a closed
		// port must each leave no dialog.
		launch(0, "nopackage more");
		launch(0, "id=us.minefen.extrazoom more");
		launch(0, "id=us.minefen.extrazoom");
		launch(0, null);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void ratingDialogRatesShowsAnAdOrOpensMoreApps() throws Exception {
		LaunchActivity activity = launch(1, null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("market://details?id=us.minefen.extrazoom", nextStarted(activity));
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// The ad is counted only after this idle, so it is shown through the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, Run.startAppAds());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("market://search?q=pub:MineFen", nextStarted(activity));
	}

	@Test
	public void shareButtonAndMenuSendTheStoreLink() throws Exception {
		LaunchActivity activity = launch(2, null);
		activity.findViewById(R.id.button2).performClick();
		shadowOf(activity).clickMenuItem(R.id.action_share);
		// The button and the menu item each started one chooser; both are taken here in order.
		for (int i = 0; i < 2; i++) {
			Intent chooser = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, share.getAction());
			assertEquals("https://play.google.com/store/apps/details?id=us.minefen.extrazoom",
					share.getStringExtra(Intent.EXTRA_TEXT));
		}
	}

	@Test
	public void menuOpensMoreApps() throws Exception {
		LaunchActivity activity = launch(2, null);
		shadowOf(activity).clickMenuItem(R.id.action_more);
		assertEquals("market://search?q=pub:MineFen", nextStarted(activity));
	}

	@Test
	public void eachPromoIconOpensItsOwnApp() throws Exception {
		LaunchActivity activity = launch(2, null);
		LinearLayout strip = activity.findViewById(R.id.layout);
		List<String> pages = new ArrayList<>();
		for (int i = 0; i < strip.getChildCount(); i++) {
			strip.getChildAt(i).performClick();
			pages.add(nextStarted(activity));
		}
		// Fourteen icons with fourteen different pages; the first and last are pinned to catch a
		// shifted order.
		assertEquals(14, new HashSet<>(pages).size());
		assertEquals("market://details?id=us.minefen.broken.screen.damaged", pages.get(0));
		assertEquals("market://details?id=us.minefen.detector.ghost.radar", pages.get(13));
	}

	@Test
	public void promoStripScrollsBackAndForth() throws Exception {
		LaunchActivity activity = launch(2, null);
		HorizontalScrollView scroll = activity.findViewById(R.id.ads);
		// Six ticks, about 300 ms, must have moved the strip off 0.
		idleWhileScrolling(6);
		int x = scroll.getScrollX();
		assertTrue(x > 0);
		// HorizontalScrollView clamps the large x to the strip's end, where the scroll must turn
		// back.
		scroll.scrollTo(100000, 0);
		int end = scroll.getScrollX();
		idleWhileScrolling(10);
		assertTrue(scroll.getScrollX() < end);
	}

	@Test
	public void promoStripStopsScrollingWhenTheScreenIsDestroyed() throws Exception {
		Run.prefs().edit().putInt("aa", 2).commit();
		Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
		ActivityController<LaunchActivity> controller = Run.launch(null);
		Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
		started.removeAll(threads);
		// Only threads of LaunchActivity's own classes are kept, so other new threads do not
		// count.
		started.removeIf(thread -> !thread.getClass().getName().startsWith(LaunchActivity.class.getName()));
		assertEquals(1, started.size());
		controller.pause().stop().destroy();
		Thread scroll = started.iterator().next();
		// Waits at most 2 seconds for the thread to see the destroy and end.
		scroll.join(2000);
		assertFalse(scroll.isAlive());
	}

	@Test
	public void wifiIsSwitchedOnAtLaunch() throws Exception {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		launch(2, null);
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void zoomButtonFreesTheCameraAndOpensTheZoomScreen() throws Exception {
		LaunchActivity activity = launch(2, null);
		activity.findViewById(R.id.button1).performClick();
		// Reads LaunchActivity's private camera field, which must be null before ZoomActivity
		// opens its own.
		assertNull(ReflectionHelpers.getField(activity, "camera"));
		assertEquals(ZoomActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
