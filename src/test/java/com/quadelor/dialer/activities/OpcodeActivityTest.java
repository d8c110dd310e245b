/*
 * Tests the opcode screen under Robolectric: the OK button turns on from four characters, bad
 * opcodes are refused with a toast, and a granted server answer replaces the stored account and
 * opens login. Each test builds the screen with AsyncTask work routed to a paused executor. A
 * fetch therefore runs only when a test calls runAll, and idling the main looper afterwards
 * delivers the result. Helpers from SplashActivityTest supply the preferences, call-log rows and
 * granted answer that both screens share.
 */
package com.quadelor.dialer.activities;

import static android.os.Looper.getMainLooper;
import static com.quadelor.dialer.activities.SplashActivityTest.addCall;
import static com.quadelor.dialer.activities.SplashActivityTest.app;
import static com.quadelor.dialer.activities.SplashActivityTest.calls;
import static com.quadelor.dialer.activities.SplashActivityTest.granted;
import static com.quadelor.dialer.activities.SplashActivityTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.EditText;

import com.quadelor.dialer.R;

import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OpcodeActivityTest {

	/**
	 * AsyncTask work queues here instead of running, so a test can inspect state such as the
	 * progress dialog before a fetch completes.
	 */
	final PausedExecutorService background = new PausedExecutorService();
	OpcodeActivity screen;
	EditText opcode;
	Button ok;

	@Before
	public void startScreen() {
		// This is set before the activity is built so that any task the screen starts lands on the
		// paused executor.
		ShadowPausedAsyncTask.overrideExecutor(background);
		screen = Robolectric.buildActivity(OpcodeActivity.class).setup().get();
		opcode = screen.findViewById(R.id.opcode);
		ok = screen.findViewById(R.id.opcode_ok);
	}

	/**
	 * Types the text, taps OK, then drains background work and the main looper. It returns the
	 * newest toast, which can be one left by an earlier call if this submit posts none.
	 */
	private String submit(String text) {
		opcode.setText(text);
		ok.performClick();
		background.runAll();
		shadowOf(getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * The ColorDrawable cast holds only in the disabled branch; when enabled, the background comes
	 * from the grad_black drawable.
	 */
	private void assertDisabledLook(boolean disabled) {
		assertEquals(!disabled, ok.isEnabled());
		if (disabled)
			assertEquals(app().getColor(R.color.darkgray), ((ColorDrawable) ok.getBackground()).getColor());
		else
			assertEquals(R.drawable.grad_black, shadowOf(ok.getBackground()).getCreatedFromResId());
	}

	@Test
	public void okIsEnabledOnlyFromFourCharacters() {
		assertDisabledLook(true);
		// Three characters stays disabled, four enables, and dropping back to three disables
		// again.
		opcode.setText("123");
		assertDisabledLook(true);
		opcode.setText("1234");
		assertDisabledLook(false);
		opcode.setText("123");
		assertDisabledLook(true);
		// The fonts are checked by asset path: regular for the field and bold for the button.
		assertEquals("fonts/CaviarDreams.ttf", shadowOf(opcode.getTypeface()).getFontDescription().getFamilyName());
		assertEquals("fonts/CaviarDreams_Bold.ttf", shadowOf(ok.getTypeface()).getFontDescription().getFamilyName());
	}

	@Test
	public void okRejectsBadOpcodesAndReportsTheServersAnswer() throws Exception {
		// Both inputs are four characters long, so OK is enabled and the click reaches the
		// screen's checks, yet the two expected toasts differ.
		assertEquals("Invalid opcode", submit("0123"));
		assertEquals("Invalid Opcode. Please try again.", submit("12ab"));

		// the stand-in refuses; the stored opcode is the one asked for, so the call log stays
		prefs().edit().putString(OpcodeActivity.PIN, "12345").commit();
		addCall();
		opcode.setText("12345");
		ok.performClick();
		// The progress dialog is already showing at click time, before the queued fetch runs.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		background.runAll();
		shadowOf(getMainLooper()).idle();
		assertEquals("Invalid opcode !", ShadowToast.getTextOfLatestToast());
		// It is dismissed once the result is handled on the main looper.
		assertFalse(progress.isShowing());
		assertEquals(1, calls());

		// An answer with status ok but no user key is still refused, and no USER is stored.
		screen.new OpcodeBackground().onPostExecute("{\"sipserver\":\"sip.example\",\"status\":\"ok\"}");
		shadowOf(getMainLooper()).idle();
		assertEquals("Invalid Opcode. Please try again.", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().contains(OpcodeActivity.USER));

		// Nothing listens on localhost port 1, so the fetch yields null and the not-responding
		// toast appears once the main looper idles.
		assertNull(screen.new OpcodeBackground().doInBackground(new URL("https://localhost:1/index.php")));
		shadowOf(getMainLooper()).idle();
		assertEquals("Server not responding", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void grantedAnswerForAnotherOpcodeSwitchesAccount() {
		// The stored pin 1111 and username alice belong to a different account from the typed
		// 4321.
		prefs().edit().putString(OpcodeActivity.PIN, "1111")
				.putString(app().getString(R.string.str_username), "alice").commit();
		addCall();
		opcode.setText("4321");
		// Calls onPostExecute directly with transport ABS and skips the network.
		screen.new OpcodeBackground().onPostExecute(granted("ABS"));

		// Switching account empties the call log and removes the old username.
		assertEquals(0, calls());
		assertFalse(prefs().contains(app().getString(R.string.str_username)));
		assertEquals("1001", prefs().getString(OpcodeActivity.USER, null));
		// CREDIT takes const1, which is 10 in the granted answer, and PIN becomes the typed text.
		assertEquals("10", prefs().getString(OpcodeActivity.CREDIT, null));
		assertEquals("4321", prefs().getString(OpcodeActivity.PIN, null));
		assertTrue(prefs().getBoolean(SplashActivity.SHOWN_ONE_TIME, false));
		// The ABS sent by the server is stored as PERS.
		assertEquals("PERS", prefs().getString(OpcodeActivity.TRANSPORT, null));
		// Login opens and the opcode screen finishes.
		Intent login = shadowOf(screen).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
