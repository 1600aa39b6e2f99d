/*
 * Sets up what the Robolectric tests share: a local promo server, a launch aimed at it before
 * onCreate, preset camera values, the app's preferences and a StartApp ad count read from the log.
 */
package us.minefen.extrazoom;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** What a run in Robolectric needs: the promo stand-in, the launcher's start and the camera's values. */
final class Run {

	/** Serves info as the promo text at /info and stubs/promo/app.png at /app.png on 127.0.0.1. */
	static HttpServer promo(String info) throws IOException {
		// Port 0 lets the system pick a free port, which launch reads back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve(server, "/info", info.getBytes(StandardCharsets.UTF_8));
		// A relative path, so the tests must run from the project root.
		serve(server, "/app.png", Files.readAllBytes(Paths.get("stubs/promo/app.png")));
		server.start();
		return server;
	}

	private static void serve(HttpServer server, String path, byte[] body) {
		server.createContext(path, exchange -> {
			// An empty info gives length 0, which this API takes as chunked; closing the stream
			// still ends the reply.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	/**
	 * Starts the manifest's launcher activity, with its promo URLs pointed at server before
	 * onCreate; with no server they point at a closed port.
	 */
	static ActivityController<LaunchActivity> launch(HttpServer server) {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(LaunchActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class, intent);
		// Example: port 40000 yields a base ending in :40000/, to which info and app.png are
		// appended.
		String base = "http://127.0.0.1:" + (server == null ? 1 : server.getAddress().getPort()) + "/";
		// Set on the built but not yet created activity; setup then runs onCreate, start and
		// resume with them.
		controller.get().adInfoUrl = base + "info";
		controller.get().adImageUrl = base + "app.png";
		return controller.setup();
	}

	/** Gives the device's camera its supported values, as key, value pairs. */
	@SuppressWarnings("deprecation")
	static void camera(String... keysAndValues) {
		Camera camera = Camera.open();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			// Works because Robolectric's camera shadow shares one Parameters object with later
			// opens; an odd count throws on the last key.
			camera.getParameters().set(keysAndValues[i], keysAndValues[i + 1]);
		}
		camera.release();
	}

	static SharedPreferences prefs() {
		Context context = RuntimeEnvironment.getApplication();
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	/** How many ads the StartApp stand-in was asked to show. */
	static long startAppAds() {
		// ShadowLog keeps the whole test's log, so callers compare with a count taken earlier.
		return ShadowLog.getLogsForTag("StartAppAd").stream().filter(log -> log.msg.equals("showAd")).count();
	}
}
