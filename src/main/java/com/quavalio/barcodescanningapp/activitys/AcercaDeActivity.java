/*
 * Fills the about screen's two text views with the application name and the installed package's
 * versionName, and closes the screen when asked.
 */
package com.quavalio.barcodescanningapp.activitys;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.quavalio.barcodescanningapp.R;

/**
 * Pantalla "Acerca de": nombre y versión de la aplicación.
 */
public class AcercaDeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_acerca_de);

		((TextView) findViewById(R.id.acerca_de_nombre)).setText(getString(R.string.app_name));

		// The version stays empty when the package lookup fails or versionName is null, so the
		// formatted string still gets an argument.
		String version = "";
		try {
			String name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			if (name != null) {
				version = name;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.acerca_de_version)).setText(getString(R.string.acerca_de_version, version));
	}

	public void returnToMain(View view) {
		// Finishing the activity returns to whichever screen launched it.
		finish();
	}
}
