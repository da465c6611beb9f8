package com.quavalio.barcodescanningapp.activitys;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavalio.barcodescanningapp.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import adapters.PendingListAdapter;
import adapters.ServerResultsAdapter;

import app.model.FichajeResult;
import app.model.ScanRecord;
import app.model.ApiConfig;

import app.callback.ItemRemovalListener;
import app.callback.ClockInListener;

import app.attendance.AppUtils;
import app.attendance.XmlStore;
import app.attendance.PendingXmlWriter;
import app.attendance.ClockInTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Envío de los registros pendientes al servidor, administra las respuestas y las acciones del usuario
 * Activity que carga la lista de fichajes pendientes de envíar, poder confirmar el envío al servidor, ver los resultados del envío y registros con error,
 * eliminar los registros pendientes y cargar los registros sin sesión.
 */
public class RegistroPendienteActivity extends ListActivity implements ClockInListener, ItemRemovalListener {
	public SharedPreferences preferences;
	public int progress = 0;
	public BaseAdapter adapter;
	public ProgressDialog progressDialog;
	public LinearLayout menuLayout;
	public TextView titleView, loginTabView, noLoginTabView;
	public Button sendButton;
	public int retryCount = 0;
	public boolean serverAvailable = false;
	public static int batchSize = 5;
	// muestra el contenido de las pestañas "con sesion" o "sin sesion"
	public Boolean noSession = false;

	public Calendar calendar = Calendar.getInstance();
	public SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
	public SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	final Handler handler = new Handler();

	/**
	 * Pregunta al usuario si realmente desea eliminar todos los registros
	 * @param view
	 */
	public void confirmarDescartarTodo(View view) {
		new AlertDialog.Builder(this).setMessage(getString(R.string.confirmar_descartar_todo)).setCancelable(false)
									 .setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
										 public void onClick(DialogInterface dialog, int whichButton) {
											 discardAll();
										 }
									 }).setNegativeButton(getString(R.string.cancelar), null).show();

	}

	/**
	 * Elimina todos los registros pendientes visibles, "con sesion" o en "sin sesion"
	 */
	public void discardAll() {
		// Only the list of the visible tab is cleared, but savePending writes the pending records
		// to storage. An IOException is only logged, so memory and storage can then differ.
		if (noSession) {
			ApiConfig.pendingNoSession.clear();
		} else {
			ApiConfig.pendingWithSession.clear();
		}

		adapter = new PendingListAdapter(this, this, noSession);
		setListAdapter(adapter);
		try {
			PendingXmlWriter.savePending(getApplicationContext());
		} catch (IOException e) {
			e.printStackTrace();
		}
		updateMenuVisibility();
	}

	/**
	 * Muestra al usuario un mensaje de error informándole de que el servidor no está disponible y que, por lo tanto, no se podrán enviar los datos
	 */
	public void notifyServerUnavailable() {
		if (!serverAvailable) {
			showMessage(getString(R.string.servidor_no_disponible));
		}
	}

	/**
	 * Muestra un mensaje al usuario y cierra el diálogo de progreso
	 * @param message mensaje a mostrar
	 */
	public void showMessage(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		});
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Papara una lista con los registro para ser enviados y los envía según la cantidad de la lista
	 * @param view
	 */
	public void enviarTodo(View view) {
		String message;
		// Sends only in online mode with a network. Otherwise a toast explains why and nothing is
		// sent.
		if (ApiConfig.onlineMode) {
			if (AppUtils.isNetworkAvailable(this)) {
				progress = 0;
				serverAvailable = false;
				progressDialog = ProgressDialog.show(RegistroPendienteActivity.this, "", getString(R.string.conectando_servidor), true);
				// Per-run state is reset before the first batch so responses from an earlier send
				// are not counted.
				preferences = getSharedPreferences("PreferenciasQuavalio", Context.MODE_PRIVATE);
				AppUtils.buildPendingBatches(getContentResolver(), preferences, noSession);
				ApiConfig.currentBatch = 0;
				ApiConfig.fichajeResults = new ArrayList<FichajeResult>();
				ApiConfig.serverResponses = new ArrayList<String>();
				ApiConfig.lastResponse = null;
				startSendTask();
				return;
			} else {
				message = getString(R.string.no_conexion);
			}
		} else {
			message = getString(R.string.modo_offline_activado_enviar_todo);
		}
		showMessage(message);

	}

	/**
	 * Procesa las respuestas del servidor, muestra los resultados y conserva como pendientes sólo los registros con error
	 */
	public void processFichajesResponses() {
		try {
			// Any missing required field or a body that is not JSON ends processing and shows the
			// server-unavailable message. Results already added stay in fichajeResults.
			FichajeResult result;
			for (int i = 0; i < ApiConfig.serverResponses.size(); i++) {
				JSONObject response = new JSONObject(ApiConfig.serverResponses.get(i));
				JSONArray array = response.getJSONArray("resultadosFichajes");
				// serverAvailable is set once a response parses with a "resultadosFichajes" array. A
				// later response that fails clears it again, so the message below is shown.
				progress = batchSize;
				serverAvailable = true;
				for (int j = 0; j < array.length(); j++) {
					JSONObject currentRecord = array.getJSONObject(j);
					result = new FichajeResult();
					result.contractCode = currentRecord.getString("codContrata");
					result.siteCode = currentRecord.getString("codObra");
					result.siteDesc = currentRecord.getString("descObra");
					result.error = currentRecord.getString("error");
					result.state = currentRecord.getString("est");
					result.itemId = currentRecord.getString("idItem");
					result.info = currentRecord.getString("info");

					if (noSession) {
						// The record behind a server result is found by position: batch i times
						// recordsPerBatch plus j. With 5 per batch, result 2 of batch 1 maps to
						// record 7, so the pending list must not change order or size while a send
						// is running.
						if ("salida".equals(result.type = ApiConfig.pendingNoSession.get((ApiConfig.recordsPerBatch * i) + j).action)) {
							result.exitTime = displayDateFormat.format(ApiConfig.pendingNoSession.get((ApiConfig.recordsPerBatch * i) + j).exitTime);
						}
					} else {
						if ("salida".equals(result.type = ApiConfig.pendingWithSession.get((ApiConfig.recordsPerBatch * i) + j).action)) {
							result.exitTime = displayDateFormat.format(ApiConfig.pendingWithSession.get((ApiConfig.recordsPerBatch * i) + j).exitTime);
						}
					}

					// fechaEntrada is optional. Without it the date is the empty string, not null.
					try {
						result.entryDate = currentRecord.getString("fechaEntrada");
					} catch (JSONException e) {
						result.entryDate = "";
					}

					// Worker and machine blocks are optional. If one is missing or incomplete its
					// fields keep whatever the parse set before the exception.
					try {
						JSONObject worker = currentRecord.getJSONObject("infoTrabajador");
						result.workerName = worker.getString("nombre");
						result.workerSurname = worker.getString("apellidos");
						result.workerCode = worker.getString("codT");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						JSONObject machine = currentRecord.getJSONObject("infoMaquinaria");
						result.machineDesc = machine.getString("descripcion");
						result.machineCode = machine.getString("codM");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					ApiConfig.fichajeResults.add(result);
				}
			}
			// Results are shown and the pending list is rewritten only once every batch has a
			// response. Earlier calls just add to fichajeResults.
			if (ApiConfig.serverResponses.size() == ApiConfig.pendingBatches.size()) {
				adapter = new ServerResultsAdapter(this, noSession);
				setListAdapter(adapter);
				ArrayList<ScanRecord> tempPending = new ArrayList<ScanRecord>();
				// Index i of fichajeResults is used as an index into the pending list. This holds
				// only if every batch returned exactly as many results as records were sent, in
				// the same order.
				for (int i = 0; i < ApiConfig.fichajeResults.size(); i++) {
					// A null or empty error means the record was accepted, so it is dropped from
					// pending.
					if ((ApiConfig.fichajeResults.get(i).error == null) || "".equals(ApiConfig.fichajeResults.get(i).error)) {
						continue;
					}
					if (noSession) {
						tempPending.add(ApiConfig.pendingNoSession.get(i));
					} else {
						tempPending.add(ApiConfig.pendingWithSession.get(i));
					}
				}
				if (noSession) {
					ApiConfig.pendingNoSession.clear();
					ApiConfig.pendingNoSession.addAll(tempPending);
				} else {
					ApiConfig.pendingWithSession.clear();
					ApiConfig.pendingWithSession.addAll(tempPending);
				}
				// The list is saved and then read back so ApiConfig matches what is on disk.
				try {
					PendingXmlWriter.savePending(getApplicationContext());
					XmlStore.loadPendingRecords(getApplicationContext());
				} catch (IOException e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {
					public void run() {
						menuLayout.setVisibility(View.GONE);
					}
				});
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			serverAvailable = false;
			notifyServerUnavailable();
		}
	}

	/**
	 * Espera medio segundo y lanza la tarea de envío al servidor
	 */
	public void startSendTask() {
		// pendingBatches must have been built before this call. With null, no task starts and the
		// progress dialog stays open.
		if (ApiConfig.pendingBatches != null) {
			try {
				Log.i("LOG_INFO", "espera");
				// This sleeps on the calling thread. It is the UI thread for the first batch and
				// the task callback thread for later ones.
				Thread.sleep(500);
				ApiConfig.requestJson = ApiConfig.pendingBatches.get(ApiConfig.currentBatch);
				new ClockInTask(getApplicationContext(), this).execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Recibe un mensaje y lo muestra al usuario
	 */
	@Override
	public void onClockInError(final String header) {
		showMessage(header);
	}

	/**
	 * Recibe el string con la respuesta del servidor; si aún quedan datos por enviar lanza el siguiente envío, si no procesa las respuestas
	 * @param response String con la respuesta del servidor
	 */
	@Override
	public void onClockInResponse(String response) {
		// Called once per batch. The count of responses decides whether to send the next batch or
		// process them all, so every batch must call back exactly once.
		ApiConfig.serverResponses.add(response);
		if (ApiConfig.serverResponses.size() == ApiConfig.pendingBatches.size()) {
			// Processing touches the list adapter, so it runs on the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					processFichajesResponses();
				}
			});
		} else {
			ApiConfig.currentBatch++;
			startSendTask();
		}
	}

	/**
	 * Carga la lista de registros con sesión y se muestran en pantalla
	 * @param view
	 */
	public void loadRegistrosConSesion(View view) {
		noSession = false;
		setListAdapter(null);
		adapter = new PendingListAdapter(this, this, noSession);
		setListAdapter(adapter);
		runOnUiThread(new Runnable() {
			public void run() {
				loginTabView.setBackgroundColor(Color.parseColor("#DDDDDD"));
				noLoginTabView.setBackgroundColor(Color.parseColor("#CCCCCC"));
				updateMenuVisibility();
			}
		});

	}

	/**
	 * Carga la lista de registros sin sesión y se muestran en pantalla
	 * @param view
	 */
	public void loadRegistrosSinSesion(View view) {
		noSession = true;
		setListAdapter(null);
		adapter = new PendingListAdapter(this, this, noSession);
		setListAdapter(adapter);
		runOnUiThread(new Runnable() {
			public void run() {
				noLoginTabView.setBackgroundColor(Color.parseColor("#DDDDDD"));
				loginTabView.setBackgroundColor(Color.parseColor("#CCCCCC"));
				updateMenuVisibility();
			}
		});
	}

	/**
	 * Actualiza el menu de la vista (Confirmar envío y Descartar todo)
	 */
	private void updateMenuVisibility() {
		// The send and discard menu shows only when the visible tab has records.
		if (((ApiConfig.pendingNoSession.size() > 0) && noSession) || ((ApiConfig.pendingWithSession.size() > 0) && !noSession)) {
			menuLayout.setVisibility(View.VISIBLE);
		} else {
			menuLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Pending records are loaded before any adapter is built, because the adapters read them
		// from ApiConfig.
		XmlStore.loadPendingRecords(getApplicationContext());
		setContentView(R.layout.activity_registro_pendiente);
		loginTabView = findViewById(R.id.tabRegistrosPendientesConLogin);
		noLoginTabView = findViewById(R.id.tabRegistrosPendientesSinLogin);
		menuLayout = findViewById(R.id.menu_registro);
		sendButton = findViewById(R.id.bEnviar);
		titleView = findViewById(R.id.apptitle);
		titleView.setText(getString(R.string.registros_pendientes));

		Intent i = getIntent();
		// The extra "mostrar" = "sinLogin" opens the no-session tab. Any other value or no extras
		// opens the session tab.
		if (i.getExtras() != null) {
			String mode = i.getExtras().getString("mostrar");
			if ("sinLogin".equals(mode)) {
				noSession = true;
			}
		}
		if (ApiConfig.forcedOfflineMode) {
			loginTabView.setVisibility(View.GONE);
		}
		if (noSession) {
			loadRegistrosSinSesion(null);
		} else {
			loadRegistrosConSesion(null);
		}
	}

	/**
	 * Pregunta al usuario si realmente desea eliminar un registro
	 * @param pos Item de la lista a eliminar(índice)
	 */
	@Override
	public void removeItem(final int pos) {
		new AlertDialog.Builder(this).setMessage(getString(R.string.desea_eliminar_registro)).setCancelable(false)
									 .setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
										 public void onClick(DialogInterface dialog, int whichButton) {
											 if (noSession) {
												 // pos comes from the adapter of the visible tab. An
												 // index outside the list makes get throw before the
												 // null check.
												 if (ApiConfig.pendingNoSession.get(pos) != null) {
													 ApiConfig.pendingNoSession.remove(pos);
												 }
											 } else {
												 if (ApiConfig.pendingWithSession.get(pos) != null) {
													 ApiConfig.pendingWithSession.remove(pos);
												 }
											 }
											 try {
												 PendingXmlWriter.savePending(getApplicationContext());
												 XmlStore.loadPendingRecords(getApplicationContext());
											 } catch (IOException e) {
												 e.printStackTrace();
											 }
											 // Reloading the tab rebuilds the adapter and updates
											 // the menu after the removal.
											 if (noSession) {
												 loadRegistrosSinSesion(null);
											 } else {
												 loadRegistrosConSesion(null);
											 }
										 }
									 }).setNegativeButton(getString(R.string.cancelar), null).show();
	}

	/**
	 * Vuelve a la pantalla principal
	 * @param view
	 */
	public void returnToMain(View view) {
		finish();
		// CLEAR_TOP returns to the existing MainActivity instance instead of stacking a new one.
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
}
