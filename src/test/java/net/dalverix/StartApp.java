/*
 * Runs the whole app once, either from main or as a JUnit test. main runs this class through
 * JUnitCore, prints every failure trace and exits 0 on success and 1 otherwise. The test routes
 * HTTP through the stub server, launches through AppHost and follows the started activities to the
 * last one. It then lays that screen out at 480 by 800, draws it into a bitmap and writes it as a
 * PNG. NATIVE graphics mode makes the drawing produce real pixels.
 */
package net.dalverix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here, against the running stub server (see README):
 * the launcher intent, the main looper, the activities it opens; a PNG of the last screen is
 * written to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(StartApp.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		// The proxy is set before launch so the app's first requests already reach the stub
		// server.
		StubServerRule.useAsHttpProxy();
		Activity last = AppHost.follow(AppHost.launch());
		System.out.println("The app shows " + last.getClass().getSimpleName());
		View root = last.getWindow().getDecorView();
		// EXACTLY specs force the decor view to 480 by 800 whatever its content asks; measure and
		// layout must both run before draw, or the view has no size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		// Creates "target" if it is absent, since FileOutputStream does not create directories.
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + png.getAbsolutePath());
	}
}
