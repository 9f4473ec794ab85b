/*
 * Starts the app by hand for a look at its first screen: the stub server, then whatever activity
 * the package's launch intent names. After waiting, start walks the window's view tree with
 * printTexts and renders the window, and any dialog still showing, into one 480 by 800 bitmap
 * through draw. draw measures and lays out each view itself before drawing it, so even a view that
 * was never laid out yields a picture.
 */
package at.welrefen.lindeonline;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the Android host would (not a test; kept out of the default test run):
 * the server replacement from stubs/, then the launcher activity that the manifest names. It lets the
 * looper run, prints the texts on screen and writes a PNG of the screen to target/start-screen.png.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		TestEnv.server();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The launcher class is found by name from the launch intent's component; asSubclass
		// throws if that class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Thirty rounds each advance the looper clock by 100 ms and also sleep 100 ms of real
		// time. That way, delayed posts of up to about 3 s run, and background threads get time to
		// post their results back.
		for(int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		View screen = activity.getWindow().getDecorView();
		// Null when no dialog was shown; the check below covers that case.
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("== " + activity.getClass().getSimpleName() + " ==");
		printTexts(screen);
		// The size is fixed, and draw measures each view to fit it.
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		draw(screen, new Canvas(bitmap));
		if(dialog != null && dialog.isShowing()) {
			View dialogView = dialog.getWindow().getDecorView();
			System.out.println("== dialog ==");
			printTexts(dialogView);
			Canvas canvas = new Canvas(bitmap);
			// The dialog is 400 px wide and centred: (480 - 400) / 2 = 40 px from the left, 250 px
			// down. Its height is capped at 800 - 250 = 550 px.
			draw(dialogView, canvas, (480 - 400) / 2, 250, 400);
		}
		File png = new File("target/start-screen.png");
		// Creates target/ if it is missing; the result of mkdirs is not checked.
		png.getParentFile().mkdirs();
		try(FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png.getAbsolutePath());
	}

	private static void draw(View view, Canvas canvas) {
		// Draws the view over the whole canvas width, starting at the top left corner.
		draw(view, canvas, 0, 0, canvas.getWidth());
	}

	private static void draw(View view, Canvas canvas, int left, int top, int width) {
		// The width is exact and the height may be at most what is left below top. The view is
		// laid out at 0,0 and the canvas is translated instead, which places it at left, top.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800 - top, View.MeasureSpec.AT_MOST));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		canvas.save();
		canvas.translate(left, top);
		view.draw(canvas);
		// restore undoes the translate, so a later draw on the same canvas starts from the origin
		// again.
		canvas.restore();
	}

	private static void printTexts(View view) {
		// Depth first, in child order; a view that is invisible or gone cuts off its whole
		// subtree, and empty texts print nothing.
		if(view.getVisibility() != View.VISIBLE) {
			return;
		}
		if(view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if(view instanceof ViewGroup) {
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
