/*
 * Tests the splash screen: it clears notifications, opens login once after three seconds, fetches
 * an account only on first run, and stores what a granted answer carries. It also provides static
 * helpers that OpcodeActivityTest uses: the default shared preferences, adding and counting rows
 * in the calls table, and a full granted JSON answer with a chosen transport. AsyncTask work waits
 * on a paused executor until runAll, and time advances only by idling the main looper.
 */
package com.quadelor.dialer.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.view.ViewGroup;

import com.quadelor.dialer.R;
import com.quadelor.dialer.database.CallLog;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	/**
	 * Splash fetches wait here until a test drains them, so timing and network effects can be
	 * checked separately.
	 */
	final PausedExecutorService background = new PausedExecutorService();

	@Before
	public void holdBackgroundWork() {
		// Installed before each test, ahead of any activity being built.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		// packageName_preferences is the file behind the default shared preferences, which the
		// screens read and write.
		return app().getSharedPreferences(app().getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	static void addCall() {
		// Each helper opens and closes its own CallLog, and the table is created on first open.
		try (CallLog log = new CallLog(app())) {
			// Inserts one fixed row; the tests only compare row counts, never these values.
			log.getWritableDatabase().execSQL("INSERT INTO calls (number, date, duration) VALUES (?, ?, ?)",
					new Object[] {"5551234", 1700000000000L, 60});
		}
	}

	static long calls() {
		try (CallLog log = new CallLog(app())) {
			// Returns 0 once a screen has cleared the log.
			return DatabaseUtils.queryNumEntries(log.getReadableDatabase(), CallLog.TABLE_CALLS);
		}
	}

	/** Every key that the screens read, as a server granting the pin would send them. */
	static String granted(String transport) {
		// In the tests, const1 becomes CREDIT (10) and const2 becomes CREDIT2 (20), and transport
		// is the only part that varies.
		return "{\"sipserver\":\"sip.example\",\"status\":\"ok\",\"user\":\"1001\",\"password\":\"secret\","
				+ "\"currency\":\"EUR\",\"brand\":\"Quadelor\",\"sipport\":\"5060\",\"balurl\":\"https://bal.example\","
				+ "\"const1\":\"10\",\"const2\":\"20\",\"transport\":\"" + transport + "\"}";
	}

	@Test
	public void cancelsNotificationsThenOpensLoginOnceAfterThreeSeconds() {
		NotificationManager notifications = app().getSystemService(NotificationManager.class);
		// Posted before launch, so the count of 0 right after setup shows that starting the splash
		// cancelled it.
		notifications.notify(1, new Notification());
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
		SplashActivity splash = controller.get();
		assertEquals(0, shadowOf(notifications).size());
		background.runAll();
		// Pausing and resuming must not schedule a second launch; the final null check shows that
		// only one intent was started.
		controller.pause().resume();

		// At 2900 ms the splash is still running, and the next 100 ms reaches exactly three
		// seconds, which triggers the launch.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertFalse(splash.isFinishing());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent login = shadowOf(splash).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The login intent carries EXTRA_TEXT set to true.
		assertTrue(login.getBooleanExtra(Intent.EXTRA_TEXT, false));
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void splashIntentOpensLoginScreen() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		background.runAll();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Starting login from the splash's own intent checks that it resolves to a working screen
		// with its title and a single content view.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(splash).getNextStartedActivity())
				.setup().get();
		assertEquals("Login", login.getTitle().toString());
		assertEquals(1, ((ViewGroup) login.findViewById(android.R.id.content)).getChildCount());
	}

	@Test
	public void firstRunRefusalStoresNoAccountButResetsLoginAndCallLog() {
		// A stored username and one call let the test see both of them reset after a refusal.
		prefs().edit().putString(app().getString(R.string.str_username), "alice").commit();
		addCall();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// the login screen waits for a fetch that outlasts the splash delay
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(shadowOf(splash).getNextStartedActivity());
		// Only after the fetch runs and the looper idles does the refusal finish the splash.
		background.runAll();
		shadowOf(getMainLooper()).idle();
		assertTrue(splash.isFinishing());

		// The refusal empties the call log and blanks the username to an empty string instead of
		// removing it. It stores no USER and leaves SHOWN_ONE_TIME false.
		assertEquals(0, calls());
		assertEquals("", prefs().getString(app().getString(R.string.str_username), null));
		assertFalse(prefs().contains(SplashActivity.USER));
		assertFalse(prefs().getBoolean(SplashActivity.SHOWN_ONE_TIME, false));
	}

	@Test
	public void storedAccountFetchesNothing() {
		// With SHOWN_ONE_TIME true the splash queues no fetch and leaves the call log as it is.
		prefs().edit().putBoolean(SplashActivity.SHOWN_ONE_TIME, true).commit();
		addCall();
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertFalse(background.hasQueuedTasks());
		assertEquals(1, calls());
	}

	@Test
	public void grantedAnswerStoresAccountAndTransport() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Each pair is the transport sent, then the transport stored: UDP is saved as TLS, and TCP
		// stays TCP.
		for (String[] sentStored : new String[][] {{"UDP", "TLS"}, {"TCP", "TCP"}}) {
			splash.new OpcodeBackground().onPostExecute(granted(sentStored[0]));
			assertEquals(sentStored[1], prefs().getString(SplashActivity.TRANSPORT, null));
		}
		assertEquals("1001", prefs().getString(SplashActivity.USER, null));
		assertEquals("20", prefs().getString(SplashActivity.CREDIT2, null));
		// PIN is stored as the fixed YOUR_PIN text, since the granted answer carries no pin key.
		assertEquals("YOUR_PIN", prefs().getString(SplashActivity.PIN, null));
		assertTrue(prefs().getBoolean(SplashActivity.SHOWN_ONE_TIME, false));
	}
}
