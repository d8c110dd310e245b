package com.quadelor.dialer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's host here, run by `mvn -q test -Dtest=Launcher`: starts a screen as the launcher does
 * (-Dscreen=Splash, the default, or Opcode), types -Dtype into its text field and taps its button,
 * lets its time and background work run, follows the screens it opens, then prints the screen on
 * top and the last toast and saves what the screen shows as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void run() throws Exception {
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(),
						"com.quadelor.dialer.activities." + System.getProperty("screen", "Splash") + "Activity");
		Activity top = start(next);
		String text = System.getProperty("type");
		if (text != null) {
			((EditText) top.findViewById(R.id.opcode)).setText(text);
			View ok = top.findViewById(R.id.opcode_ok);
			if (ok.isEnabled())
				ok.performClick();
		}
		do {
			background.runAll();
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null)
				top = start(next);
		} while (next != null);

		System.out.println("On top: " + top.getClass().getSimpleName() + (top.isFinishing() ? " (finishing)" : ""));
		System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());
		View screen = top.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@SuppressWarnings("unchecked")
	private static Activity start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}
}
