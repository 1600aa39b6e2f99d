/*
 * Drives ZoomActivity as a user reaches it, through LaunchActivity's zoom button, with the surface
 * callbacks fired by hand so ZoomView opens the camera. Results are read from the label, button
 * images, camera shadow, saved files, toasts and the StartApp log. Holding a button relies on real
 * time, since the zoom steps come from a Timer thread.
 */
package us.minefen.extrazoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class ZoomActivityTest {

	/** Picks the last effect on the launch screen, opens the zoom screen from its button and gives it a surface. */
	private static ZoomActivity open() {
		// Counter 2 so no dialog covers the launch screen.
		Run.prefs().edit().putInt("aa", 2).commit();
		LaunchActivity launch = Run.launch(null).get();
		((Spinner) launch.findViewById(R.id.spinner1)).setSelection(2);
		// Index 2 is the third effect value; the idle stores it before ZoomView reads the
		// preferences.
		shadowOf(Looper.getMainLooper()).idle();
		launch.findViewById(R.id.button1).performClick();
		ZoomActivity zoom = Robolectric.buildActivity(ZoomActivity.class,
				shadowOf(launch).getNextStartedActivity()).setup().get();
		// Robolectric creates no surface itself; calling every registered callback, ZoomView's
		// among them, opens the camera as a real surface would.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((ZoomView) zoom.findViewById(R.id.zoom)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		return zoom;
	}

	private static void touch(ImageView view, int action) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
	}

	private static String hold(ZoomActivity zoom, int button) throws InterruptedException {
		ImageView view = zoom.findViewById(button);
		touch(view, MotionEvent.ACTION_DOWN);
		// Real time, since the timer thread runs on the wall clock; 450 ms is taken as enough to
		// reach max 2.
		Thread.sleep(450);
		touch(view, MotionEvent.ACTION_UP);
		// Views can be changed only on the main thread, so the label update arrives through the
		// looper and needs this idle.
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) zoom.findViewById(R.id.textView1)).getText().toString();
	}

	private static long timers() {
		// java.util.Timer names its threads Timer-0, Timer-1 and so on, so this counts live
		// timers.
		return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
	}

	private static int image(ZoomActivity zoom, int button) {
		return shadowOf(((ImageView) zoom.findViewById(button)).getDrawable()).getCreatedFromResId();
	}

	private static Camera camera(ZoomActivity zoom) {
		// ZoomView's private camera field, null once the view has released it.
		return ReflectionHelpers.getField(zoom.findViewById(R.id.zoom), "camera");
	}

	@Test
	public void previewRunsWithTheChosenEffectAndBalance() {
		Run.camera("effect-values", "none,mono,sepia", "whitebalance-values", "auto,daylight");
		Camera camera = camera(open());
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals("sepia", camera.getParameters().getColorEffect());
		assertEquals("auto", camera.getParameters().getWhiteBalance());
	}

	@Test
	public void holdingPlusThenMinusZoomsToTheMaxAndBackToZero() throws Exception {
		Run.camera("zoom-supported", "true", "max-zoom", "2", "zoom", "0");
		ZoomActivity zoom = open();
		// Trace: plus steps 0 to 1 to 2, shown as 2 * 100 / 2 = 100%; minus then steps down to 0%.
		assertEquals("100%", hold(zoom, R.id.imageView2));
		assertEquals(R.drawable.plusgreen, image(zoom, R.id.imageView2));
		assertEquals("0%", hold(zoom, R.id.imageView1));
	}

	@Test
	public void noZoomTimerOutlivesACancelledTouchOrTheOtherButtonsPress() throws Exception {
		ZoomActivity zoom = open();
		long timers = timers();
		ImageView plus = zoom.findViewById(R.id.imageView2);
		ImageView minus = zoom.findViewById(R.id.imageView1);
		touch(plus, MotionEvent.ACTION_DOWN);
		// Minus pressed while plus is held, releases out of order and a cancelled press must each
		// leave no timer.
		touch(minus, MotionEvent.ACTION_DOWN);
		touch(minus, MotionEvent.ACTION_UP);
		touch(plus, MotionEvent.ACTION_UP);
		touch(plus, MotionEvent.ACTION_DOWN);
		touch(plus, MotionEvent.ACTION_CANCEL);
		// Cancelled Timer threads end on their own, so the count is polled for up to 2 seconds.
		for (int i = 0; i < 20 && timers() > timers; i++) {
			Thread.sleep(100);
		}
		assertEquals(timers, timers());
		assertEquals(R.drawable.plusgreen, image(zoom, R.id.imageView2));
	}

	@Test
	public void aCameraWithoutZoomKeepsTheLabelAtZero() throws Exception {
		// Without zoom values zoomBy returns 0 on every step.
		assertEquals("0%", hold(open(), R.id.imageView2));
	}

	@Test
	public void captureShowsItsBusyImageUntilThePictureIsBackAndEveryThirdShowsAnAd() {
		ZoomActivity zoom = open();
		long ads = Run.startAppAds();
		for (int i = 1; i <= 3; i++) {
			assertEquals(ads, Run.startAppAds());
			zoom.findViewById(R.id.imageView4).performClick();
			assertEquals(R.drawable.takephoto2, image(zoom, R.id.imageView4));
			shadowOf(Looper.getMainLooper()).idle();
			// The reset that onPictureTaken posts restores takephoto only on idle.
			assertEquals(R.drawable.takephoto, image(zoom, R.id.imageView4));
		}
		// One ad for three captures: only the third brings it.
		assertEquals(ads + 1, Run.startAppAds());
	}

	@Test
	public void saveWritesTheLastPictureToPicturesAndShowsAnAd() {
		ZoomActivity zoom = open();
		long ads = Run.startAppAds();
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		zoom.findViewById(R.id.imageView5).performClick();
		// Saving before any capture writes nothing, since lastPicture is still null.
		assertTrue(!pictures.exists() || pictures.list().length == 0);
		zoom.findViewById(R.id.imageView4).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		zoom.findViewById(R.id.imageView5).performClick();
		File[] saved = pictures.listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".jpg"));
		assertEquals(saved[0].getPath(), ShadowToast.getTextOfLatestToast());
		// Both saves, the empty one included, bring an ad; one capture brings none.
		assertEquals(ads + 2, Run.startAppAds());
	}

	@Test
	public void backFreesTheCameraAndTheButtonReturnsToTheLaunchScreen() {
		ZoomActivity zoom = open();
		Camera camera = camera(zoom);
		zoom.findViewById(R.id.imageView3).performClick();
		// The camera was read before the press, as the field is null after release.
		assertTrue(shadowOf(camera).isReleased());
		assertEquals(LaunchActivity.class.getName(),
				shadowOf(zoom).getNextStartedActivity().getComponent().getClassName());
		assertTrue(zoom.isFinishing());

		zoom = open();
		camera = camera(zoom);
		// The system back key must free the camera too.
		zoom.onBackPressed();
		assertTrue(shadowOf(camera).isReleased());
		assertTrue(zoom.isFinishing());
	}
}
