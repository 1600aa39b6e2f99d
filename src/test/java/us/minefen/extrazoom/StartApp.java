/*
 * Runs the app once under Robolectric's native graphics: presets the camera lists, serves the
 * promo text read from a file, launches and draws the window into a PNG. Nothing is compared, so
 * the run fails only on an exception.
 */
package us.minefen.extrazoom;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric, its host here: the launcher's activity on a camera with colour
 * effects and white balances, its promo URLs on the stubs/promo stand-in, and writes a picture of
 * its window to target/launch-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Run.camera("effect-values", "none,mono,negative,sepia", "whitebalance-values", "auto,daylight,cloudy-daylight");
		HttpServer promo = Run.promo(new String(Files.readAllBytes(Paths.get("stubs/promo/info.txt")), StandardCharsets.UTF_8));
		View window = Run.launch(promo).get().getWindow().getDecorView();
		// Idles so work posted during launch is done before drawing.
		shadowOf(Looper.getMainLooper()).idle();
		// The window has its size from setup's layout; a zero width or height would make
		// createBitmap throw.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/launch-screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		promo.stop(0);
	}
}
