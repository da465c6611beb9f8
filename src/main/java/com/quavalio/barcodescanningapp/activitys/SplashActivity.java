package com.quavalio.barcodescanningapp.activitys;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.quavalio.barcodescanningapp.R;

import androidx.core.app.ActivityCompat;

import app.compat.PermissionChecker;

import app.attendance.AppUtils;

/**
 * Esta es la actividad que se muestra al usuario al iniciar la app. Será ésta la encargada de lanzar la actividad de login y darle el control
 */
public class SplashActivity extends Activity {

	// panel para actualizar la aplicación
	private LinearLayout updatePanel;
	// array con los permisos para lectura y escritura en almacenamiento externo
	private static String[] storagePermissions = new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
	// permiso para escrivir en el almacenamiento
	public Boolean permissionGranted = true;

	/**
	 * Lanza LoginActivity indicando que se viene de SplashActivity
	 */
	private void goToLogin() {
		Intent i = new Intent(getApplicationContext(), LoginActivity.class);
		i.putExtra("origen", "SplashActivity");
		startActivity(i);
	}

	/**
	 * Si no hay permisos suficientes, los pide al usuario para poder usar el almacenamiento externo
	 * @param activity Activity donde se llama a la función
	 */
	public void checkStoragePermission(Activity activity) {
		// Comprueba si ya se tiene permiso de escritura
		if (PermissionChecker.checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Se solicita permiso
			ActivityCompat.requestPermissions(activity, storagePermissions, 1);
			// Going to login waits for the permission result. onRequestPermissionsResult checks
			// again and continues only if the permission was granted.
			permissionGranted = false;
		} else {
			permissionGranted = true;
		}
	}

	/**
	 * Abre el enlace a la pagina de la aplicación en Google Play Store
	 * @param view
	 */
	public void irAgPlay(View view) {
		final String appPackageName = getPackageName();
		try {
			// Opens the store app first. If no activity handles the market URI, the web page is
			// opened instead.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
		}
	}

	/**
	 * Crea la actividad "Splash", carga la preferencia de idioma y, si hay permiso, pasa al login
	 * @param savedInstanceState Datos sobre el estado de la actividad (puede que no esté guardada)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		// Cargar preferencia de idioma
		AppUtils.loadLocale(getApplicationContext());
		updatePanel = findViewById(R.id.panel_actualizar_app);
		// permissionGranted starts true and nothing shown here calls checkStoragePermission first,
		// so this branch opens login right away.
		if (permissionGranted) {
			goToLogin();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Request code 1 matches the storage request in checkStoragePermission. If the user
			// denies, the splash stays open.
			case 1:
				checkStoragePermission(this);
				if (permissionGranted) {
					goToLogin();
				}
				break;
		}
	}
}
