package com.quavalio.barcodescanningapp.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.quavalio.barcodescanningapp.R;

import app.attendance.PolicyTask;
import app.attendance.ToastRunnable;
import app.callback.PolicyListener;
import app.model.ApiConfig;

/**
 * Muestra el aviso de privacidad que el usuario aún no ha aceptado; al aceptarlo lo registra en
 * el servidor y pasa a la pantalla principal.
 */
public class AvisoPoliticaActivity extends Activity implements PolicyListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_aviso_politica);
	}

	public void aceptarPolitica(View view) {
		ApiConfig.requestJson = "{\"aceptar\":true}";
		new PolicyTask(getApplicationContext(), this).execute();
	}

	// Aceptación registrada.
	@Override
	public void onPolicyResponse(String response) {
		startActivity(new Intent(getApplicationContext(), MainActivity.class));
		finish();
	}

	@Override
	public void onPolicyError(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				new ToastRunnable(getApplicationContext(), message);
			}
		});
	}
}
