/*
 * Settings screen that shows the device id and the camera and flash toggles, and lets the user
 * pick a default work site. When the app is online and not forced offline, onCreate starts
 * SiteListTask, and its response fills the default-site panel and the list of associated sites.
 * Tapping a row records the chosen id with AppUtils.buildWorkOrderRequest, wipes the local image
 * store and starts ObrasTask, whose callbacks reload the same panel and list. View updates are
 * posted with runOnUiThread so the callbacks can run on any thread. State is shared through
 * ApiConfig static fields, the "PreferenciasQuavalio" preferences and the progressDialog field.
 */
package com.quavalio.barcodescanningapp.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavalio.barcodescanningapp.R;

import java.io.File;

import adapter.ObrasAdapter;
import app.attendance.AppUtils;
import app.attendance.ObrasTask;
import app.attendance.SiteListTask;
import app.attendance.ToastRunnable;
import app.callback.SiteListListener;
import app.callback.ObraAssignListener;
import app.model.ApiConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p> Pantalla de configuración de la aplicación </p>
 * 
 */
public class ConfiguracionActivity extends Activity implements SiteListListener, ObraAssignListener
{
	private final Handler handler = new Handler();
	private SharedPreferences preferences;
	public BaseAdapter adapter;
	private ProgressDialog progressDialog;
	private TextView titleView;
	private ListView listView;
	private TextView codigoObraCifView;
	private TextView obraDescriptionView;
	private TextView deviceIdView;
	private CheckBox frontCamCheckBox;
	private CheckBox flashCheckBox;
	/**
	 * Replaced on each site-list or assignment response, so its indexes match the rows of the
	 * adapter built from it; selectObra reads the tapped position from it.
	 */
	private JSONArray obrasArray;
	private RelativeLayout defaultObraLayout;

	/**
	 * Takes the tapped row's position, sends that row's idObra as the new work order, and only
	 * then clears local data and starts ObrasTask. A JSONException, such as a row without idObra,
	 * is only printed, so no dialog or message appears.
	 */
	private void selectObra(int pos)
	{
		try
		{
			String obraId = this.obrasArray.getJSONObject(pos).getString("idObra");
			if (obraId != null)
			{
				// Fijamos la nueva obra
				AppUtils.buildWorkOrderRequest(this.getContentResolver(), obraId);
				// Without a configured server URL nothing is deleted and the error path runs
				// instead, which also hides any progress dialog.
				if (ApiConfig.serverUrl != null)
				{
					// The dialog is shown before the slow work so the user sees progress while the
					// images are deleted and the request runs.
					showProgress();

					// Borramos la bbdd local
					clearLocalDatabase();
					
					// The activity is passed as the task's callback, and onObraAssigned or
					// onObraAssignError later hides the dialog.
					ObrasTask task = new ObrasTask(this.getApplicationContext(), this);
					task.execute();
					
				}
				else
					onObraAssignError("ERROR: formato json");
			}
			else
				onObraAssignError("El ID de la obra no est\u00e1 disponible");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Expects the path resultadoObrasAsociadas.obraPorDefecto in the response. ApiConfig.workOrderId is
	 * set on the calling thread before the views are updated, so it changes even if the UI update
	 * runs later.
	 */
	private void loadDefaultObra(String json) throws JSONException
	{
		final JSONObject jsoni = new JSONObject(json);
		 
		// A partir del JSON obtenemos los datos de la obra por defecto
		final JSONObject jsonObra = jsoni.getJSONObject("resultadoObrasAsociadas").getJSONObject("obraPorDefecto");

		final String cif = jsonObra.getString("cifPropietario");
		final String codigo = jsonObra.getString("codigoObra");
		final String descripcion = jsonObra.getString("descripcionObra");
		ApiConfig.workOrderId = jsonObra.getString("idObra");

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				codigoObraCifView.setText(codigo + " - " + cif);
				obraDescriptionView.setText(descripcion);
			}
		});
	}

	/**
	 * Builds a new adapter over the fresh array and installs it on the UI thread. The key is read
	 * as obrasAsocidas, so the response must use that exact spelling. The click listener is set
	 * again on each call, replacing the previous one.
	 */
	private void loadAssociatedObras(String json) throws JSONException
	{
		final JSONObject jsoni = new JSONObject(json);

		// A partir del JSON obtenemos el array de la matriz obras asociadas
		this.obrasArray = jsoni.getJSONObject("resultadoObrasAsociadas").getJSONArray("obrasAsocidas");
		this.adapter = new ObrasAdapter(this, this.obrasArray);

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				listView.setAdapter(adapter);
			}
			
		});
		
		// Programamos el evento al pulsar en la lista de obras
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				selectObra(position);
			}
		});
	}

	/**
	 * The message is shown as a toast on the UI thread, and the settings view stays as it was.
	 */
	@Override
	public void onSiteListError(final String message)
	{
		ConfiguracionActivity.this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				new ToastRunnable(getApplicationContext(), message);
			}
		});
	}

	/**
	 * The panel is made visible first, then the default site and the list are parsed. If the
	 * default-site parse throws, the list is not loaded and the exception goes to the caller.
	 */
	@Override
	public void onSiteListResponse(final String json) throws JSONException
	{
		// Mostramos el panel de obra seleccionada por defecto
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				defaultObraLayout.setVisibility(RelativeLayout.VISIBLE);
			}
		});
		
		this.loadDefaultObra(json);
		this.loadAssociatedObras(json);
	}

	/**
	 * The assignment response has the same shape as the site-list response, so both screens reuse
	 * the same loaders. If parsing throws, hideProgress is skipped and the dialog stays until the
	 * user cancels it.
	 */
	@Override
	public void onObraAssigned(String json) throws JSONException
	{
		this.loadDefaultObra(json);
		this.loadAssociatedObras(json);
		this.hideProgress();

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				new ToastRunnable(getApplicationContext(), getString(R.string.obraAsignadaPorDefecto));
			}
		});
	}

	
	/**
	 * Flips the global flag and saves it under "frontalCam" with a synchronous commit. The
	 * checkbox shows its own checked state; ApiConfig only sets its initial value in onCreate.
	 */
	public void clickFlipCam(View view)
	{
		ApiConfig.frontCam = !ApiConfig.frontCam;

		SharedPreferences.Editor preferenceEditor = preferences.edit();
		preferenceEditor.putBoolean("frontalCam", ApiConfig.frontCam);
		preferenceEditor.commit();
	}

	/**
	 * Same pattern as clickFlipCam, saved under "flashActivo".
	 */
	public void clickFlipFlash(View view)
	{
		ApiConfig.flashOn = !ApiConfig.flashOn;

		SharedPreferences.Editor preferenceEditor = preferences.edit();
		preferenceEditor.putBoolean("flashActivo", ApiConfig.flashOn);
		preferenceEditor.commit();
	}

	@Override
	public void onObraAssignError(final String message)
	{
		hideProgress();
		
		ConfiguracionActivity.this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				new ToastRunnable(getApplicationContext(), message);
			}
		});
	}

	/**
	 * Deletes each entry directly inside files/images. It then saves usarBaseDatosLocal as false
	 * and clears ApiConfig.useLocalDatabase, so the stored setting and the in-memory setting
	 * agree.
	 */
	public  void clearLocalDatabase()
	{
		// Borramos la base de datos local
		File filesDr = new File(this.getApplicationContext().getFilesDir() + File.separator + "images");
		if (filesDr.isDirectory())
		{
			String fileList[] = filesDr.list();
			for (int i = 0; i < fileList.length; i++)
			{
				File file = new File(filesDr, fileList[i]);
				file.delete();
			}
		}
        
        ConfiguracionActivity.this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				new ToastRunnable(getApplicationContext(), getString(R.string.borrada_base_datos_local));
			}
		});

		SharedPreferences.Editor preferenceEditor = preferences.edit();
		preferenceEditor.putBoolean("usarBaseDatosLocal", false);
		preferenceEditor.commit();
        ApiConfig.useLocalDatabase = false;
	}
	
	/**
	 * Views are bound and preferences are loaded before any task starts, so the toggle handlers
	 * and callbacks find their fields set.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_configuracion);

		// Asignamos el idunico del dispositivo
		this.deviceIdView = findViewById(R.id.idDispositivo);
		this.deviceIdView.setEnabled(false);

		this.flashCheckBox = findViewById(R.id.usarFlash);
		this.frontCamCheckBox = findViewById(R.id.usarCamaraFlontal);
		this.defaultObraLayout = findViewById(R.id.obraPorDefecto);

		
		String id = AppUtils.getAndroidId(this.getContentResolver());
		this.deviceIdView.setText(id);

		this.preferences = getSharedPreferences("PreferenciasQuavalio", Context.MODE_PRIVATE);

		// The checkboxes start from the global flags, which may differ from the stored preferences
		// if those were never loaded into ApiConfig.
		this.frontCamCheckBox.setChecked(ApiConfig.frontCam);
		this.flashCheckBox.setChecked(ApiConfig.flashOn);

		this.titleView = findViewById(R.id.apptitle);
		this.titleView.setText(this.getString(R.string.configuracion));

		this.listView = findViewById(R.id.list);
		this.codigoObraCifView = findViewById(R.id.item_codigo_obra_y_cif);
		this.obraDescriptionView = findViewById(R.id.item_descripcion_obra);

        // Builds the device request before SiteListTask is created below.
        AppUtils.buildDeviceRequest(this.getContentResolver());

		// Solo se cargan las obras si el cambio de obra está permitido
		if (ApiConfig.forcedOfflineMode == false && ApiConfig.onlineMode== true)
		{
			SiteListTask task = new SiteListTask(this.getApplicationContext(), this);
			task.execute();
		}
		else
			this.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					new ToastRunnable(getApplicationContext(), getString(R.string.cambio_obras_desactivado));
				}
			});
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity to the front and closes any
	 * activities stacked above it, instead of adding a second copy.
	 */
	public void returnToMain(View view)
	{
		finish();
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * The dismissal is posted to the UI thread. The null check means a call with no dialog showing
	 * does nothing, and clearing the field lets showProgress create a new dialog next time.
	 */
	public void hideProgress()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (progressDialog != null)
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		});
	}

	/**
	 * Shows the dialog only if one is not already showing, so repeated calls do not stack dialogs.
	 * Cancelling only dismisses the dialog and does not stop the running task; the field is
	 * cleared, so the next operation shows a new dialog.
	 */
	public void showProgress()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (progressDialog == null)
				{
					progressDialog = new ProgressDialog(ConfiguracionActivity.this);
					progressDialog.setMessage(getString(R.string.conectando_servidor) + "..." );
					progressDialog.setCancelable(true);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancelar), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							progressDialog = null;
							Toast.makeText(getApplicationContext(), getString(R.string.error_cancelacion), Toast.LENGTH_SHORT).show();
						}
					});
					progressDialog.show();
				}
			}
		});
	}
}
