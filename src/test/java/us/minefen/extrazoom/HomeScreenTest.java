/*
 * Checks the manifest's two home-screen entries: the widget receiver, whose click must start
 * LaunchActivity, and the wallpaper service, which must require BIND_WALLPAPER and create an
 * engine. Each test first resolves its component through the package manager, so a missing or
 * renamed manifest entry fails before the class runs.
 */
package us.minefen.extrazoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void tappingTheWidgetOpensTheLaunchScreen() {
		ResolveInfo receiver = app.getPackageManager().queryBroadcastReceivers(
				new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()), 0).get(0);
		assertEquals(AWidget.class.getName(), receiver.activityInfo.name);
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		// createWidget inflates the layout and runs the provider's update, so the click below
		// reaches whatever intent the provider attached.
		int id = shadowOf(manager).createWidget(AWidget.class, R.layout.awidget_layout);
		shadowOf(manager).getViewFor(id).findViewById(R.id.widget).performClick();
		assertEquals(LaunchActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theWallpaperServiceHandsOutItsEngine() {
		ResolveInfo service = app.getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(app.getPackageName()), 0).get(0);
		assertEquals(AWallpaper.class.getName(), service.serviceInfo.name);
		assertEquals(android.Manifest.permission.BIND_WALLPAPER, service.serviceInfo.permission);
		// setupService runs onCreate before the engine is asked for.
		assertNotNull(Robolectric.setupService(AWallpaper.class).onCreateEngine());
	}
}
