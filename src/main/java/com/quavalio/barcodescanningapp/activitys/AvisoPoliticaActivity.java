package com.quavalio.barcodescanningapp.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.quavalio.barcodescanningapp.R;

/**
 * Muestra el aviso de privacidad que el usuario aún no ha aceptado; al aceptarlo pasa a la
 * pantalla principal.
 */
public class AvisoPoliticaActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_aviso_politica);
	}

	public void aceptarPolitica(View view) {
		startActivity(new Intent(getApplicationContext(), MainActivity.class));
		finish();
	}
}
