/*
 * Shows the login screen by inflating the login_activity layout when the activity is created and
 * does nothing else.
 */
package com.quadelor.dialer.activities;

import android.app.Activity;
import android.os.Bundle;

import com.quadelor.dialer.R;

public class LoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
	}
}
