package com.quavalio.barcodescanningapp.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.quavalio.barcodescanningapp.R;

/**
 * Búsqueda de un trabajador o una máquina: lanza ScanActivity para ver su detalle en lugar de
 * fichar.
 */
public class BuscarTrabajadorActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_buscar_trabajador);
	}

	public void escanearParaDetalle(View view) {
		Intent intent = new Intent(this, ScanActivity.class);
		intent.putExtra("escaneandoParaDetalle", true);
		startActivity(intent);
	}

	public void returnToMain(View view) {
		finish();
	}
}
