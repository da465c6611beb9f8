/*
 * Manages a local copy of worker and machinery data on the device and shows the default work site.
 * On creation it picks between the download button and the delete/update controls from
 * ApiConfig.useLocalDatabase. When the session is online and not forced offline, it also requests
 * the site list to fill the default-site panel. A download is a chain: a confirmation dialog
 * starts a worker-list task, whose response clears old files and saves the worker cache before a
 * machinery-list task runs. The machinery response then saves its cache and marks the local
 * database in use. A non-cancelable progress dialog covers the whole chain, every exit path hides
 * it, and view changes are posted through runOnUiThread so task callbacks can call these methods.
 */
package com.quavalio.barcodescanningapp.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavalio.barcodescanningapp.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.callback.SiteListListener;
import app.callback.MachineryListListener;
import app.callback.WorkerListListener;

import app.attendance.AppUtils;
import app.attendance.ToastRunnable;
import app.attendance.SiteListTask;
import app.attendance.MachineryListTask;
import app.attendance.WorkerListTask;

import app.model.ApiConfig;

import org.json.JSONException;
import org.json.JSONObject;

// Pantalla (activity) para gestionar la base de datos local.
public class GestionBBDDofflineActivity extends Activity implements SiteListListener, WorkerListListener, MachineryListListener {
	
	private TextView appTitleText; 
	/**
	 * Null whenever no download is running; showProgress creates it only when null and
	 * hideProgress resets it to null.
	 */
	private ProgressDialog progressDialog;
	
	private RelativeLayout obraPorDefectoLayout;
	private TextView codigoObraText;
	private TextView descripcionObraText;
	
	/**
	 * Opened in onCreate on the same preferences file LoginActivity uses; read for the last-sync
	 * time and written by deleteLocalDatabase.
	 */
	private SharedPreferences preferences;
	private TextView lastCopyText;
	private Button downloadButton;
	
	private LinearLayout bbddButtonsLayout;
	private ListView listView;
	
	private final Handler handler = new Handler();
	/**
	 * Formats the last-copy timestamp as day/month/year with 24-hour time.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");


	/**
	 * First step of the download chain, reached only through confirmAction. It shows progress and
	 * starts the worker-list task with a payload from AppUtils.buildPhotoRequest; if starting the
	 * task throws, the dialog is hidden so the screen is not left blocked.
	 */
	private void startDatabaseDownload() {
		showProgress();
		
		final String payload = AppUtils.buildPhotoRequest(
			this.getContentResolver());
		
		try {
			new WorkerListTask(this.getApplicationContext(), this, payload).execute();
		} catch(Exception e) {
			e.printStackTrace();
			hideProgress();
		}
	}
	
	
	/**
	 * Empty shows only the download button and clears the last-copy label; otherwise it shows the
	 * delete/update buttons and the time stored under fechaActualizacionBaseDeDatosLocal. The
	 * timestamp is read on the calling thread and only the view changes run on the UI thread.
	 */
	private void refreshLocalDbStatus(boolean isEmpty) {
		Runnable uiAction = null;
		
	    if(isEmpty) {
			uiAction = new Runnable() {
				public void run() {
					bbddButtonsLayout.setVisibility(View.GONE);
					downloadButton.setVisibility(View.VISIBLE);
					
					lastCopyText.setVisibility(View.GONE);
					lastCopyText.setText("");
				}
			};
		} else {
			final Long timestamp = preferences.getLong("fechaActualizacionBaseDeDatosLocal", 0);
			final Date lastSync = new Date();
			lastSync.setTime(timestamp);
			
			uiAction = new Runnable() {
				public void run() {
					bbddButtonsLayout.setVisibility(View.VISIBLE);
					downloadButton.setVisibility(View.GONE);
										
					lastCopyText.setVisibility(View.VISIBLE);
					lastCopyText.setText(getString(R.string.ultima_copia_bbdd) +
						" - " + dateFormat.format(lastSync));
				}
			};
		}
		
		runOnUiThread(uiAction);
	}
	
	
	/**
	 * Yes starts the full download chain and No only closes the dialog. Both the update and the
	 * download buttons route here with different question texts, so the same chain replaces the
	 * data either way.
	 */
	private void confirmAction(String dialogContent) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setMessage(dialogContent).setCancelable(true)
			.setPositiveButton(
				getString(R.string.si), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						startDatabaseDownload();
					}
				}
			)
			.setNegativeButton(
				getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}
			);
		
		final AlertDialog alert = builder.create();
		alert.show();
	}
	
	
	/**
	 * Expects resultadoObrasAsociadas.obraPorDefecto with cifPropietario, codigoObra,
	 * descripcionObra and idObra; a missing key throws JSONException before the views change. The
	 * header shows code then owner, so codigoObra 12 with cifPropietario X9 gives "12 - X9".
	 */
	private void parseObraPorDefecto(String response) 
			throws JSONException {
		final JSONObject json = new JSONObject(response);
		final JSONObject details = json.getJSONObject("resultadoObrasAsociadas").getJSONObject("obraPorDefecto");
		
		final String cif    = details.getString("cifPropietario");
		final String code   = details.getString("codigoObra");
		final String title  = details.getString("descripcionObra");
		ApiConfig.workOrderId = details.getString("idObra");
		
		runOnUiThread(new Runnable() {
			public void run() {
				codigoObraText.setText(code + " - " + cif);
				descripcionObraText.setText(title);
			}
		});
	}
	
	
	/**
	 * Reports site-list failures only; that request showed no progress dialog, so none is hidden
	 * here.
	 */
	@Override
	public void onSiteListError(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				new ToastRunnable(getApplicationContext(), message);
			}
		});
	}
	
	
	/**
	 * Allows the update only when online, not forced offline and a network is reachable; otherwise
	 * it only shows a toast. LoginActivity sets the two mode flags.
	 */
	public void actualizarBaseDatos(View view) {
		if(ApiConfig.onlineMode &&
			!ApiConfig.forcedOfflineMode &&
			AppUtils.isNetworkAvailable(getApplicationContext())) {
			confirmAction(getString(R.string.pregunta_actualizar));
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					new ToastRunnable(getApplicationContext(), 
						getString(R.string.no_actualizable_base_datos_local));
				}
			});
		}
	}
	
	
	/**
	 * Makes the default-site panel visible before parsing, so a JSONException from
	 * parseObraPorDefecto reaches the caller after the panel is already shown.
	 */
	@Override
	public void onSiteListResponse(String response) throws JSONException {
		runOnUiThread(new Runnable() {
			public void run() {
				obraPorDefectoLayout.setVisibility(View.VISIBLE);
			}
		});
		parseObraPorDefecto(response);
	}
	
	
	/**
	 * Final step of the chain: stores the response with saveMachineCache. Only on success does it
	 * switch to the populated layout and set ApiConfig.useLocalDatabase, which onCreate reads to
	 * pick the layout next time. hideProgress runs on both outcomes and is queued after the toast
	 * runnable.
	 */
	@Override
	public void onMachineryListResponse(String response) {
		final boolean success = AppUtils.saveMachineCache(
			response, this.getApplicationContext());
		
		runOnUiThread(new Runnable() {
			public void run() {
				if(!success) {
					new ToastRunnable(getApplicationContext(), 
						getString(R.string.error_guardado_base_datos_local));
				} else  {
					new ToastRunnable(getApplicationContext(), 
						getString(R.string.guardado_base_datos_local));
					
					refreshLocalDbStatus(false);
					ApiConfig.useLocalDatabase = Boolean.TRUE;
				}
			}
		});
		
		hideProgress();
	}

	
	/**
	 * A worker-list failure ends the chain before machinery is requested, so the dialog is hidden
	 * here.
	 */
	@Override
	public void onWorkerListError(String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				new ToastRunnable(getApplicationContext(), message);
			}
		});
		
		hideProgress();
	}
	
	
	// Pide confirmacion antes de descargar la base de datos local.
	public void descargarBaseDatos(View view) {
		if(ApiConfig.onlineMode &&
			!ApiConfig.forcedOfflineMode &&
			AppUtils.isNetworkAvailable(this.getApplicationContext())) {
			confirmAction(getString(R.string.pregunta_descargar));
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					new ToastRunnable(getApplicationContext(), 
						getString(R.string.no_actualizable_base_datos_local));
				}
			});
		}
	}
	
	
	/**
	 * Deletion asks for confirmation and then calls deleteLocalDatabase with the toast enabled;
	 * unlike a download it checks no network state.
	 */
	public void dialogoBorrarBaseDatosLocal(View view) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setMessage(getString(R.string.pregunta_eliminar))
			.setCancelable(true)
			.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					deleteLocalDatabase(Boolean.TRUE);
				}
			})
			.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		
		final AlertDialog alert = builder.create();
		alert.show();
	}
	
	
	/**
	 * This failure comes after onWorkerListResponse has already deleted the old files and saved
	 * the worker cache. ApiConfig.useLocalDatabase stays false, so the screen keeps the empty
	 * layout.
	 */
	@Override
	public void onMachineryListError(String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				new ToastRunnable(getApplicationContext(), message);
			}
		});
		
		hideProgress();
	}
	
	
	/**
	 * Middle step of the chain. If saving the worker cache fails, the chain stops with an error
	 * toast and a hidden dialog. Otherwise the machinery-list task starts with a payload from
	 * buildWorkOrderInfoRequest.
	 */
	@Override
	public void onWorkerListResponse(String response) {
		// The earlier copy is cleared only now that the new worker list has arrived.
		deleteLocalDatabase(Boolean.FALSE);
		final boolean success = AppUtils.saveWorkerCache(
			response, this.getApplicationContext());
		
		if(!success) {
			runOnUiThread(new Runnable() {
				public void run() {
					new ToastRunnable(getApplicationContext(), 
						getString(R.string.error_guardado_base_datos_local));
					hideProgress();
				}
			});
			
			return;
		}
		
		final String payload = AppUtils.buildWorkOrderInfoRequest(
			this.getContentResolver());
		
		try {
			new MachineryListTask(this.getApplicationContext(), this, payload).execute();
		} catch(Exception e) {
			e.printStackTrace();
			hideProgress();
		}
	}


	/**
	 * The layout choice comes from ApiConfig.useLocalDatabase, not from the files on disk. The
	 * site list is requested from the two mode flags alone; unlike the download buttons, this does
	 * not check network availability.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_gestion_bbdd_offline);
		
		obraPorDefectoLayout = findViewById(R.id.obraPorDefecto_gestion_bbdd);
		
		AppUtils.getAndroidId(this.getContentResolver());
		preferences = this.getSharedPreferences("PreferenciasQuavalio", Context.MODE_PRIVATE);
		
		appTitleText = findViewById(R.id.apptitle);
		appTitleText.setText(getString(R.string.gestion_bb_offline));

		listView = findViewById(R.id.list);
				
		codigoObraText = findViewById(R.id.item_codigo_obra_y_cif);
		descripcionObraText = findViewById(R.id.item_descripcion_obra);
		
		downloadButton = findViewById(R.id.buttonDescargar);
		bbddButtonsLayout = findViewById(R.id.contenedor_bbdd_eliminar_actualizar);
		lastCopyText = findViewById(R.id.textBaseDatosLocal);
		
		refreshLocalDbStatus(!ApiConfig.useLocalDatabase);
		AppUtils.buildDeviceRequest(this.getContentResolver());
		
		if(!ApiConfig.forcedOfflineMode &&
			ApiConfig.onlineMode) {
			new SiteListTask(this.getApplicationContext(), this).execute();
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					new ToastRunnable(getApplicationContext(),
						getString(R.string.cambio_obras_desactivado));
				}
			});
		}
	}
	
	
	/**
	 * Deletes each entry directly under filesDir/images and does nothing there if the directory is
	 * absent. It then commits usarBaseDatosLocal=false, clears ApiConfig.useLocalDatabase and
	 * shows the empty layout. The download chain passes false, so the user sees only the save
	 * result.
	 */
	public void deleteLocalDatabase(Boolean showMessage) {
		final File theDirectory = new File(
			this.getApplicationContext().getFilesDir() + File.separator + "images");
		
		if(theDirectory.isDirectory()) {
			final String[] children = theDirectory.list();
			for(int i = 0; i < children.length; i++) {
				new File(theDirectory, children[i]).delete();
			}
		}
		
		if(showMessage) {
			runOnUiThread(new Runnable() {
				public void run() {
					new ToastRunnable(getApplicationContext(),
							getString(R.string.borrada_base_datos_local));
				}
			});
		}
		
		final SharedPreferences.Editor prefsEditor = preferences.edit();
		prefsEditor.putBoolean("usarBaseDatosLocal", false);
		prefsEditor.commit();
		
		ApiConfig.useLocalDatabase = Boolean.FALSE;
		refreshLocalDbStatus(true);
	}

	
	/**
	 * Finishes this screen and brings MainActivity forward; FLAG_ACTIVITY_CLEAR_TOP removes any
	 * activities stacked above an existing MainActivity.
	 */
	public void returnToMain(View view) {
		finish();
		
		final Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	
	/**
	 * A second call finds the field null and does nothing, so each error path can call this
	 * without tracking state.
	 */
	public void hideProgress() {
		runOnUiThread(new Runnable() {
			public void run() {
				if(progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		});
	}
	
	
	/**
	 * Creates at most one dialog; it cannot be cancelled by back or by touching outside, so only
	 * hideProgress closes it.
	 */
	public void showProgress() {
		runOnUiThread(new Runnable() {
			public void run() {
				if(progressDialog == null) {
					progressDialog = new ProgressDialog(GestionBBDDofflineActivity.this);
					progressDialog.setMessage(getString(R.string.actualizando_base_datos_local) + "...");
					progressDialog.setCancelable(false);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.show();
				}
			}
		});
	}
}
