/*
 * Turns a scanned code into either a clock-in (entry or exit) or a detail lookup for a worker or a
 * machine, and shows the result with a coloured status, a sound and an optional photo. The camera
 * controller passes decoded text to onText, which parses it into scanRecord. Every later step
 * reads or fills that shared record. In detail mode the record goes to a server detail task or to
 * the local database, and the reply opens a detail screen. Otherwise clockIn saves and renders the
 * record locally, or sends a clock request and retries until onClockInResponse gets a reply. Flags
 * in ApiConfig (onlineMode, useLocalDatabase, offlinePending, entrada, scanReady) choose each
 * branch, and scanReady is set back to true once a scan has been dealt with.
 */
package com.quavalio.barcodescanningapp.activitys;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quavalio.barcodescanningapp.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.callback.MachinerySiteDetailListener;
import app.callback.ClockInListener;
import app.callback.MachineryDetailListener;
import app.callback.WorkerDetailListener;
import app.callback.TextListener;

import app.attendance.AppUtils;
import app.attendance.AuthHeaderInterceptor;
import app.attendance.ClockInTask;
import app.attendance.MachineryDetailTask;
import app.attendance.MachinerySiteDetailTask;
import app.attendance.ToastRunnable;
import app.attendance.WorkerDetailTask;
import app.attendance.WorkerNifDetailTask;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import app.model.ApiConfig;
import app.model.ScanRecord;

import barcodescanner.CameraController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives callbacks from the camera (onText) and from the network tasks (worker, machinery, site
 * and clock-in replies), so several methods wrap UI work in runOnUiThread and can be called from
 * any thread.
 */
public class ScanActivity extends AppCompatActivity 
	implements WorkerDetailListener, MachinerySiteDetailListener, ClockInListener, TextListener, MachineryDetailListener {
	/**
	 * Number of clock-request attempts before the screen reports the server as unavailable;
	 * onClockInResponse also writes this value into retryCount to end the loop.
	 */
	public static int maxRetries = 5;

	/**
	 * Wait in milliseconds before each retry after the second attempt; retryClockIn uses 0 for the
	 * gap that follows the first attempt.
	 */
	public static int retryDelayMs = 5000;

	/**
	 * Error code set by processScanRecord when a machine code is not in the local database; it
	 * selects the matching toast.
	 */
	public static int codeMachineNotFound = 1;

	/**
	 * Error code set by processScanRecord when a worker is not in the local database; 0 means
	 * neither code was set because the lookup threw.
	 */
	public static int codeWorkerNotFound = 2;

	private TextView titleView;

	private TextView dniRunView;

	private TextView nombreView;

	private TextView matriculaView;

	private TextView descripcionMaquinariaView;

	private TextView estadoTrabajadorView;

	private TextView estadoMaquinariaView;

	private TextView lineaNegocioDescView;

	private TextView lineaNegocioCifView;

	private TextView empresaCifView;

	private TextView empresaDescView;

	private TextView obraCifView;

	private TextView obraDescView;

	private TextView fechaEntradaView;

	private TextView fechaSalidaView;

	private TextView errorView;

	private TextView infoAdicionalView;

	private LinearLayout infoAdicionalLayout;

	private RelativeLayout resultLayout;

	private RelativeLayout trabajadorHeader;

	private LinearLayout maquinariaHeader;

	private RelativeLayout lineaNegocioZone;

	private RelativeLayout obraZone;

	private RelativeLayout empresaZone;

	private ImageView personalImageView;

	private ImageView maquinariaImageView;

	private LinearLayout entradaButton;

	private LinearLayout salidaButton;

	private LinearLayout volverLayout;

	private Button detenerButton;

	private LinearLayout verTrabajadorButton;

	private LinearLayout verDocMaquinariaButton;

	/**
	 * Assigned in showResult each time a worker photo is downloaded from its URL.
	 */
	private ImageLoader imageLoader;

	/**
	 * Opened in onCreate; read for the camera settings and for the time of the last local database
	 * update.
	 */
	SharedPreferences prefs;

	Context context;

	/**
	 * Created in onCreate and released in onDestroy; played by the apto, permitido and pendiente
	 * status setters.
	 */
	private MediaPlayer greenSound;

	/**
	 * Played by the denied and no-apto status setters; also released in onDestroy.
	 */
	private MediaPlayer redSound;

	private SurfaceView cameraView;

	/**
	 * Current scan. onText replaces it with the parsed text, onStart replaces it with an empty
	 * record for a passed result, and onClockInResponse fills it in place before showResult
	 * renders it.
	 */
	private ScanRecord scanRecord;

	/**
	 * Null while no dialog is showing. showProgress builds a dialog only when this is null, and
	 * hideProgress sets it back to null, so repeated calls never stack dialogs.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Set only by the dialog's cancel button and never reset in this class; once it is true,
	 * onText, clockIn and retryClockIn stop early for the rest of this activity's life.
	 */
	private Boolean cancelled = false;

	/**
	 * Cleared before each new clock-in and set by any non-empty reply; scheduleRetry reads it to
	 * decide whether to report the server as unavailable.
	 */
	private Boolean serverResponded = false;

	/**
	 * Bound to the thread that creates the activity, so delayed retries, toasts and finish calls
	 * posted here run on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display format for all times on this screen: two-digit day, month and four-digit year with
	 * 24-hour time.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

	/**
	 * Read from the escaneandoParaDetalle extra. When true, scans open detail screens instead of
	 * clocking in, and detail replies finish this activity before opening the next one.
	 */
	private Boolean scanForDetail = false;

	/**
	 * Set when the result extra is read without an exception. getString returns null for a missing
	 * key, so this is true whenever the intent has any extras bundle; it hides the scan-again
	 * button in showResult.
	 */
	private Boolean fromResultadoFichar = false;

	/**
	 * Number of clock attempts started in the current sequence; retryClockIn increments it before
	 * each task.
	 */
	public int retryCount = 0;

	/**
	 * Delay used by scheduleRetry for the next attempt, as chosen by the latest retryClockIn call.
	 */
	public int retryDelay = 0;

	/**
	 * Detail-mode local lookup for a worker. It searches the local database by worker code and
	 * contract id, then opens the worker detail screen with the stored fields; the origen value
	 * tells that screen the data is local.
	 */
	private void openLocalWorker(final String codT, final String codC) {
		final ScanRecord localWorker =
			AppUtils.findLocalWorker(codT, codC, this.getApplicationContext());

		if (localWorker == null) {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(
						getApplicationContext(),
						getString(R.string.error_trabajador_no_encontrado_en_local),
						Toast.LENGTH_SHORT
					).show();
				}
			});

			// Closes the scan screen when the worker is missing, so the user returns to the
			// previous screen after the toast.
			finish();

		} else {
			Intent intent = new Intent(getApplicationContext(), DetalleDelTrabajadorActivity.class);
			intent.putExtra("nombreApellidosLocal", localWorker.nombreApellidos);
			intent.putExtra("nifTrabajadorLocal", localWorker.nif);
			intent.putExtra("estadoTrabajadorLocal", localWorker.estado);
			intent.putExtra("accesoObraLocal", localWorker.accesoObra);
			intent.putExtra("acreditacionLocal", localWorker.acreditacion);
			intent.putExtra("origen", "BuscarTrabajadorActivityLocal");
			startActivity(intent);
		}
	}

	/**
	 * Renders a clock-in from the local database with no server involved. A machine is looked up
	 * by codMaquinaria; otherwise a worker is looked up by NIF or RUN plus contract id. A hit
	 * fills the result views on the UI thread. A miss shows a toast chosen by the error code and
	 * re-enables scanning after one second. The progress dialog is hidden on both paths.
	 */
	private void processScanRecord(ScanRecord record) {
		ScanRecord localRecord = null;
		int error = 0;

		try {
			// A non-empty machine code takes priority; any other record is treated as a worker.
			if (record.codMaquinaria != null && record.codMaquinaria != "") {
				// MAQUINARIA
				localRecord = AppUtils.findLocalMachine(record.codMaquinaria, this.getApplicationContext());
				if (localRecord == null) {
					error = codeMachineNotFound;
				} else {
					localRecord.tipo = "MAQUINARIA";
				}
			} else {
				// TRABAJADOR
				String codT = record.nif;

				// A RUN replaces the NIF as the lookup code: for example "12345678-9" becomes
				// "CL123456789", with dashes removed and the CL prefix added.
				if (record.run != null && record.run != "") {
					codT = "CL" + record.run.replaceAll("-", "");
				}

				localRecord = AppUtils.findLocalWorker(codT, record.contractId, this.getApplicationContext());
				if (localRecord == null) {
					error = codeWorkerNotFound;
				} else {
					localRecord.tipo = "TRABAJADOR";
				}
			}
		} catch (Exception ex) {
			// An exception leaves localRecord null and error at 0, which leads to the generic
			// local clock-in error toast below.
			ex.printStackTrace();
		}

		if (localRecord != null) {
			final ScanRecord tmpRecord = localRecord;
			runOnUiThread(new Runnable() {
				public void run() {
					clearResult();
					SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

					// There is no server reply here, so the action comes from the global
					// entry/exit mode and the shown time is the device's current time; both
					// directions write to the same view with different labels.
					if (ApiConfig.entrada) {
						tmpRecord.action = "entrada";
						fechaEntradaView.setText(
							getString(R.string.fechaEntrada) + ": " + dateFormat.format(new Date())
						);
					} else {
						tmpRecord.action = "salida";
						fechaEntradaView.setText(
							getString(R.string.fechaSalida) + ": " + dateFormat.format(new Date())
						);
					}
					// Time of the last local database refresh, kept in preferences as
					// milliseconds. A missing key gives 0, so the epoch start is shown in the
					// device time zone.
					Long upd = prefs.getLong("fechaActualizacionBaseDeDatosLocal", 0L);
					Date last = new Date();
					last.setTime(upd);

					fechaSalidaView.setText(getString(R.string.fechaBaseDatosLocal) + " - " + df.format(last));
					fechaSalidaView.setVisibility(View.VISIBLE);

					if (scanRecord.tipo.equals("MAQUINARIA")) {
						trabajadorHeader.setVisibility(View.GONE);
						maquinariaHeader.setVisibility(View.VISIBLE);
					} else {
						trabajadorHeader.setVisibility(View.VISIBLE);
						maquinariaHeader.setVisibility(View.GONE);
						// Worker photos are stored as images/foto_<nif>.jpg under the app's files
						// directory; loadImageFile receives that path.
						File imgFile = new  File(
							getApplicationContext().getFilesDir() + File.separator + "images" + File.separator + "foto_" + tmpRecord.nif + ".jpg"
						);
				
						AppUtils.loadImageFile(imgFile, personalImageView);
					}
					// A local result has no business-line, site or company data to show, and the
					// detail buttons need the server, so all of these stay hidden.
					lineaNegocioZone.setVisibility(View.GONE);
					obraZone.setVisibility(View.GONE);
					verTrabajadorButton.setVisibility(View.GONE);
					verDocMaquinariaButton.setVisibility(View.GONE);
					empresaZone.setVisibility(View.GONE);

					if (scanRecord.tipo.equals("TRABAJADOR")) {
						setWorkerStatus(tmpRecord);
					} else {
						setMachineStatus(tmpRecord);
					}

					setCodeLabel(tmpRecord);
					setNameLabel(tmpRecord);

					showResultLayout();
				}
			});
		} else {
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}

			// Re-enables scanning one second after a failed local lookup, leaving the toast time
			// to appear.
			handler.postDelayed(new Runnable() {
				public void run() {
					ApiConfig.scanReady = true;
				}
			}, 1000L);

			if (error == 0) {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(
							getApplicationContext(),
							getString(R.string.error_fichar_en_local),
							Toast.LENGTH_SHORT
						).show();
					}
				});
			} else if (error == codeMachineNotFound) {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(
							getApplicationContext(),
							getString(R.string.error_maquinaria_no_encontrada_en_local),
							Toast.LENGTH_SHORT
						).show();
					}
				});
			} else if (error == codeWorkerNotFound) {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(
							getApplicationContext(),
							getString(R.string.error_trabajador_no_encontrado_en_local),
							Toast.LENGTH_SHORT
						).show();
					}
				});
			}
		}

		hideProgress();
	}

	/**
	 * Clears every text from the previous scan, resets the photo to the default profile and hides
	 * the exit date, error line and CIF views. Each render calls this first so values from an
	 * earlier scan never remain. The CIFs stay hidden until the visibleCif handlers are tapped.
	 */
	public void clearResult() {
		dniRunView.setText("");
		nombreView.setText("");
		matriculaView.setText("");
		descripcionMaquinariaView.setText("");
		estadoTrabajadorView.setText("");
		estadoMaquinariaView.setText("");
		lineaNegocioCifView.setText("");
		lineaNegocioDescView.setText("");
		empresaCifView.setText("");
		empresaDescView.setText("");
		obraCifView.setText("");
		obraDescView.setText("");
		fechaSalidaView.setText("");
		fechaEntradaView.setText("");
		fechaSalidaView.setVisibility(View.GONE);
		personalImageView.setBackgroundResource(R.drawable.default_profile);

		empresaCifView.setVisibility(View.GONE);
		obraCifView.setVisibility(View.GONE);
		lineaNegocioCifView.setVisibility(View.GONE);

		errorView.setText("");
		errorView.setVisibility(View.GONE);
	}

	/**
	 * Red background with white text and the red sound. Each status setter except setEmptyStatus
	 * also plays a sound.
	 */
	private void setDeniedStatus(TextView v) {
		v.setBackgroundColor(Color.rgb(196, 69, 52));
		v.setTextColor(Color.WHITE);
		v.setText(getString(R.string.denegado).toUpperCase());

		// start on a player that has finished playing begins again from the start, so every scan
		// replays the sound.
		redSound.start();
	}

	private void setAptoStatus(TextView v) {
		v.setBackgroundColor(Color.rgb(145, 212, 87));
		v.setTextColor(Color.WHITE);
		v.setText(getString(R.string.apto).toUpperCase());

		greenSound.start();
	}

	private void setNoAptoStatus(TextView v) {
		v.setBackgroundColor(Color.rgb(196, 69, 52));
		v.setTextColor(Color.WHITE);
		v.setText(getString(R.string.no_apto).toUpperCase());

		redSound.start();
	}

	/**
	 * Grey neutral state with no sound, used when the status is blank or unrecognised.
	 */
	private void setEmptyStatus(TextView v) {
		v.setBackgroundColor(Color.rgb(221, 221, 221));
		v.setTextColor(Color.rgb(119, 119, 119));
		v.setText("--");
	}

	/**
	 * Blue-grey pending state; it plays the green sound, not the red one.
	 */
	private void setPendienteStatus(TextView v) {
		v.setText(getString(R.string.pendiente).toUpperCase());
		v.setBackgroundColor(Color.rgb(78, 123, 138));
		v.setTextColor(Color.WHITE);

		greenSound.start();
	}

	private void setPermitidoStatus(TextView v) {
		v.setBackgroundColor(Color.rgb(145, 212, 87));
		v.setTextColor(Color.WHITE);
		v.setText(getString(R.string.permitido).toUpperCase());

		greenSound.start();
	}

	/**
	 * Machines show their plate from codMaquinaria. Workers show the first non-empty value of RUN,
	 * worker code and NIF, in that order. Only the RUN gets its own label; the other two use the
	 * DNI label. For example, with an empty RUN and a worker code of "X1", the view shows the DNI
	 * label followed by ": X1". If all three are empty, "--" is shown.
	 */
	private void setCodeLabel(ScanRecord record) {
		final ScanRecord r = record;

		if (r.tipo.equals("MAQUINARIA")) {
			if (r.codMaquinaria == null || "".equals(r.codMaquinaria)) {
				matriculaView.setText(getString(R.string.matricula) + ": --");
			} else {
				matriculaView.setText(getString(R.string.matricula) + ": " + r.codMaquinaria);
			}
		} else {
			if (r.run == null || "".equals(r.run)) {
				if (r.codTrabajador == null || "".equals(r.codTrabajador)) {
					if (r.nif == null || "".equals(r.nif)) {
						dniRunView.setText(getString(R.string.dni) + ": --");
					} else {
						dniRunView.setText(getString(R.string.dni) + ": " + r.nif);
					}
				} else {
					dniRunView.setText(getString(R.string.dni) + ": " + r.codTrabajador);
				}
			} else {
				dniRunView.setText(getString(R.string.run) + ": " + r.run);
			}
		}
	}

	/**
	 * Machines show their description and workers their full name, with "--" when the value is
	 * null or empty.
	 */
	private void setNameLabel(ScanRecord record) {
		final ScanRecord r = record;

		if (r.tipo.equals("MAQUINARIA")) {
			if (r.descripcionMaquinaria == null || "".equals(r.descripcionMaquinaria)) {
				descripcionMaquinariaView.setText(getString(R.string.descripcion) + ": --");
			} else {
				descripcionMaquinariaView.setText(getString(R.string.descripcion) + ": " + r.descripcionMaquinaria);
			}
		} else {
			if (r.nombreApellidos == null || "".equals(r.nombreApellidos)) {
				nombreView.setText(getString(R.string.nombre) + ": --");
			} else {
				nombreView.setText(getString(R.string.nombre) + ": " + r.nombreApellidos);
			}
		}
	}

	/**
	 * Maps the machine state to a colour by exact, case-sensitive match. "Apto", the localised
	 * apto string, "G" or "O" show apto. "Pendiente" or "P" show pending, blank shows the grey
	 * state, and any other value shows no apto.
	 */
	private void setMachineStatus(ScanRecord record) {
		if (record.estado == null || "".equals(record.estado)) {
			setEmptyStatus(estadoMaquinariaView);
		} else {
			if ("Apto".compareTo(record.estado) == 0 ||
				getString(R.string.apto).compareTo(record.estado) == 0 || "G".equals(record.estado)
				|| "O".equals(record.estado)) {
				setAptoStatus(estadoMaquinariaView);
			} else if ("Deficiente".compareTo(record.estado) == 0) {
				setAptoStatus(estadoMaquinariaView);
			} else if ("Pendiente".compareTo(record.estado) == 0 || "P".equals(record.estado)) {
				setPendienteStatus(estadoMaquinariaView);
			} else {
				setNoAptoStatus(estadoMaquinariaView);
			}
		}
	}

	/**
	 * Uses accesoObra, not estado, for workers. "Denegado"/"D" shows denied, "Permitido"/"A" shows
	 * permitido, "No Apto"/"R" shows no apto, and "Apto"/"G" shows apto; each also accepts its
	 * localised string. Blank or unknown values show the grey state. Matches are exact and checked
	 * in this order.
	 */
	private void setWorkerStatus(ScanRecord record) {
		final ScanRecord r = record;
		final TextView v = estadoTrabajadorView;

		if (r.accesoObra == null || "".equals(r.accesoObra)) {
			setEmptyStatus(v);
		} else {
			if ("Denegado".compareTo(r.accesoObra) == 0
				|| getString(R.string.denegado).compareTo(r.accesoObra) == 0 || "D".equals(r.accesoObra)) {
				setDeniedStatus(v);
			} else if ("Permitido".compareTo(r.accesoObra) == 0
				|| getString(R.string.permitido).compareTo(r.accesoObra) == 0 || "A".equals(r.accesoObra)) {
				setPermitidoStatus(v);
			} else if ("No Apto".compareTo(r.accesoObra) == 0
				|| getString(R.string.no_apto).compareTo(r.accesoObra) == 0 || "R".equals(r.accesoObra)) {
				setNoAptoStatus(v);
			} else if ("Apto".compareTo(r.accesoObra) == 0
				|| getString(R.string.apto).compareTo(r.accesoObra) == 0 || "G".equals(r.accesoObra)) {
				setAptoStatus(v);
			} else {
				setEmptyStatus(v);
			}
		}
	}

	/**
	 * Refreshes the network flag first. With no network, or in offline mode, the record is only
	 * saved locally. Otherwise the machinery request is built through the content resolver and
	 * MachineryDetailTask runs; its reply reaches onMachineryDetailResponse. With no server URL,
	 * only the dialog is closed.
	 */
	private void fetchMachineryDetail() {
		ApiConfig.networkAvailable = AppUtils.isNetworkAvailable(this);

		if (!ApiConfig.networkAvailable || !ApiConfig.onlineMode) {
			hideProgress();
			AppUtils.saveRecord(scanRecord, this);
		} else {
			AppUtils.buildContractMachineRequest(scanRecord, getContentResolver());

			if (ApiConfig.serverUrl != null) {
				new MachineryDetailTask(getApplicationContext(), this).execute();
			} else {
				hideProgress();
			}
		}
	}

	/**
	 * Offline with a local database: the worker is looked up locally and its detail screen opens.
	 * On a miss, a toast appears and scanning is re-enabled. Offline without a local database, the
	 * record is only saved. Online, either the general worker request or a NIF request for the
	 * worker code is built, and the matching task runs with this activity as its listener.
	 */
	private void fetchWorkerDetail() {
		ApiConfig.networkAvailable = AppUtils.isNetworkAvailable(this);

		if (!ApiConfig.networkAvailable || !ApiConfig.onlineMode) {
			if (ApiConfig.useLocalDatabase) {
				String codT = scanRecord.codTrabajador;

				if (scanRecord.run != null && scanRecord.run != "") {
					// Same RUN-to-code rule as processScanRecord: dashes removed and CL added in
					// front.
					codT = "CL" + scanRecord.run.replaceAll("-", "");
				}

				final ScanRecord localWorker =
					AppUtils.findLocalWorker(codT, scanRecord.contractId, this.getApplicationContext());

				if (localWorker == null) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(
								getApplicationContext(),
								getString(R.string.error_trabajador_no_encontrado_en_local),
								Toast.LENGTH_SHORT
							).show();
						}
					});

					hideProgress();
					ApiConfig.scanReady = true;
				} else {
					Intent intent =
						new Intent(getApplicationContext(), DetalleDelTrabajadorActivity.class);
					intent.putExtra("nombreApellidosLocal", localWorker.nombreApellidos);
					intent.putExtra("nifTrabajadorLocal", localWorker.nif);
					intent.putExtra("estadoTrabajadorLocal", localWorker.estado);
					intent.putExtra("accesoObraLocal", localWorker.accesoObra);
					intent.putExtra("acreditacionLocal", localWorker.acreditacion);
					intent.putExtra("origen", "BuscarTrabajadorActivityLocal");
					// The dialog is left open here; onResume hides it when the user comes back
					// from the detail screen.
					startActivity(intent);
				}
			} else {
				hideProgress();
				AppUtils.saveRecord(scanRecord, this);
			}
		} else {
			if (scanRecord.contractId != "" || scanRecord.run != "" || scanRecord.codTrabajador == "" || !AppUtils.isValidWorkerCode(scanRecord.codTrabajador)) {
				AppUtils.buildWorkerRequest(scanRecord, getContentResolver());
				
				if (ApiConfig.serverUrl != null) {
					new WorkerDetailTask(getApplicationContext(), this).execute();
				} else {
					hideProgress();
				}
			} else {
				AppUtils.buildNifRequest(scanRecord.codTrabajador, getContentResolver());

				if (ApiConfig.serverUrl != null) {
					new WorkerNifDetailTask(getApplicationContext(), this).execute();
				} else {
					hideProgress();
				}
			}
		}
	}

	/**
	 * Three paths. With a local database and either pending offline data or offline mode, the
	 * record is saved and rendered from the local database without any network check. With no
	 * network, or in offline mode without a local database, the scanned record itself is rendered
	 * and saved, and a status message explains why. Otherwise the clock request is built and the
	 * first attempt starts.
	 */
	private void clockIn() {
		if (ApiConfig.useLocalDatabase && (ApiConfig.offlinePending || !ApiConfig.onlineMode)) {
			AppUtils.saveRecord(scanRecord, this);
			processScanRecord(scanRecord);
		} else {
			if (cancelled) {
				return;
			}
	
			ApiConfig.networkAvailable = AppUtils.isNetworkAvailable(this);
			if (!ApiConfig.networkAvailable || !ApiConfig.onlineMode) {
				openLocalWorkerFallback(scanRecord);

				String msg = getString(R.string.no_conexion);

				// This branch can only be reached in offline mode when useLocalDatabase is false;
				// the message then names offline mode rather than a missing connection.
				if (!ApiConfig.onlineMode) {
					msg = getString(R.string.modo_offline);
				}

				showStatusMessage(msg);
			} else {
				// A previous reply leaves retryCount at maxRetries and serverResponded true, so
				// both are reset before a new sequence or no attempt would run.
				retryCount = 0;
				serverResponded = false;
				AppUtils.buildClockRequest(scanRecord, getContentResolver());
				retryClockIn();
			}
		}
	}

	/**
	 * Renders the scanned record as it stands, with no database lookup. Then it saves the record
	 * locally, marking it fichadoOffline when offline data is pending. Everything runs on the UI
	 * thread and ends by hiding the dialog.
	 */
	private void openLocalWorkerFallback(final ScanRecord r) {
		runOnUiThread(new Runnable() {
			public void run() {
				ScanRecord localWorker = r;
				if (localWorker.tipo.equals("MAQUINARIA")) {
					trabajadorHeader.setVisibility(View.GONE);
					maquinariaHeader.setVisibility(View.VISIBLE);
					setMachineStatus(localWorker);
				} else {
					trabajadorHeader.setVisibility(View.VISIBLE);
					maquinariaHeader.setVisibility(View.GONE);
					setWorkerStatus(localWorker);
				}
				obraZone.setVisibility(View.GONE);
				empresaZone.setVisibility(View.GONE);
				lineaNegocioZone.setVisibility(View.GONE);
				setCodeLabel(localWorker);

				if (ApiConfig.entrada) {
					// The record must have entryTime set (exitTime when clocking out), since
					// SimpleDateFormat.format throws on a null date.
					fechaEntradaView.setText(getString(R.string.fechaEntrada) + ": " + dateFormat.format(localWorker.entryTime));
				} else {
					fechaEntradaView.setText(getString(R.string.fechaSalida) + ": " + dateFormat.format(localWorker.exitTime));
				}
				verDocMaquinariaButton.setVisibility(View.GONE);
				verTrabajadorButton.setVisibility(View.GONE);
				showResultLayout();

				// guardar el nuevo registro en la base de datos local
				if (ApiConfig.offlinePending) {
					localWorker.fichadoOffline = Boolean.TRUE;
				}

				AppUtils.saveRecord(localWorker, getApplicationContext());

				hideProgress();
			}
		});
	}

	/**
	 * Once at least maxRetries attempts have been made with no server response, the screen reports
	 * the server as unavailable. Otherwise the next attempt is posted after retryDelay. onClockInResponse
	 * sets retryCount to maxRetries on any reply, so the inner check then stops the loop.
	 */
	public void scheduleRetry() {
		// With maxRetries at 5 and no replies, the sequence runs: attempt 1 (retryDelay becomes
		// 0), attempt 2 immediately, then attempts 3, 4 and 5 each 5000 ms apart. After the fifth
		// failure retryCount is 5, which is greater than 4, so the unavailable message shows.
		if (retryCount > (maxRetries - 1) && !serverResponded) {
			showStatusMessage(getString(R.string.servidor_no_disponible));
			hideProgress();
		} else {
			handler.postDelayed(new Runnable() {
				public void run() {
					if (retryCount < maxRetries) {
						retryClockIn();
					}
				}
			}, retryDelay);
		}
	}

	/**
	 * Renders a server clock-in reply: the header and status for the record type, its code and
	 * name, business line, site and company with their CIFs, optional extra info, the photo, entry
	 * and exit times, and any error text. It hides the dialog before queuing the UI work.
	 */
	private void showResult(ScanRecord record, final String error, final String info, final Bitmap photo) {
		hideProgress();
		final ScanRecord tmpRecord = record;

		runOnUiThread(new Runnable() {
			public void run() {
				String texto = "";
				clearResult();

				// A screen opened with a passed result never starts the camera in onStart, so
				// there is no scan to return to.
				if (fromResultadoFichar) {
					volverLayout.setVisibility(View.GONE);
				}

				if (tmpRecord.tipo.equals("MAQUINARIA")) {
					trabajadorHeader.setVisibility(View.GONE);
					maquinariaHeader.setVisibility(View.VISIBLE);
				} else {
					trabajadorHeader.setVisibility(View.VISIBLE);
					maquinariaHeader.setVisibility(View.GONE);
				}

				// The detail buttons send server requests, so they only appear in online mode, and
				// only the one matching the record type.
				if (ApiConfig.onlineMode) {
					if (tmpRecord.tipo.equals("TRABAJADOR")) {
						verTrabajadorButton.setVisibility(View.VISIBLE);
						verDocMaquinariaButton.setVisibility(View.GONE);
					} else if (tmpRecord.tipo.equals("MAQUINARIA")) {
						verTrabajadorButton.setVisibility(View.GONE);
						verDocMaquinariaButton.setVisibility(View.VISIBLE);
					}
				} else {
					verTrabajadorButton.setVisibility(View.GONE);
					verDocMaquinariaButton.setVisibility(View.GONE);
				}


				// An empty infoAdicional hides the extra-info block; onClockInResponse sets it to "" when the
				// key is missing.
				if ("".equals(tmpRecord.infoAdicional)) {
					infoAdicionalLayout.setVisibility(View.GONE);
				} else {
					infoAdicionalLayout.setVisibility(View.VISIBLE);
					infoAdicionalView.setText(tmpRecord.infoAdicional);
				}

				if (tmpRecord.tipo.equals("TRABAJADOR")) {
					setWorkerStatus(tmpRecord);
				} else {
					setMachineStatus(tmpRecord);
				}

				setCodeLabel(tmpRecord);
				setNameLabel(tmpRecord);

				lineaNegocioZone.setVisibility(View.VISIBLE);
				obraZone.setVisibility(View.VISIBLE);
				empresaZone.setVisibility(View.VISIBLE);

				lineaNegocioDescView.setText(tmpRecord.descLineaNegocio);
				lineaNegocioCifView.setText(tmpRecord.cifLineaNegocio);
				obraDescView.setText(tmpRecord.descObra);
				obraCifView.setText(tmpRecord.cifObra);
				empresaDescView.setText(tmpRecord.descEmpresa);
				empresaCifView.setText(tmpRecord.cifEmpresa);

				if (ApiConfig.onlineMode && tmpRecord.tipo.equals("TRABAJADOR")) {
					if (photo == null || "".equals(photo)) {
						// When no bitmap is given, the photo is downloaded from imagenUrl. The
						// bearer token is put in the downloader extras, and AuthHeaderInterceptor
						// is set as the loader's downloader.
						Map<String, String> requestHeaders = new HashMap<String, String>();
						requestHeaders.put("Authorization", "Bearer " + ApiConfig.getToken());

						DisplayImageOptions options = new DisplayImageOptions.Builder()
							.extraForDownloader(requestHeaders)
							.build();

						imageLoader = ImageLoader.getInstance();

						ImageLoaderConfiguration config =
								new ImageLoaderConfiguration.Builder(getApplicationContext())
									.imageDownloader(new AuthHeaderInterceptor(getApplicationContext()))
									.build();

						imageLoader.init(config);

						imageLoader.displayImage(
							tmpRecord.imagenUrl,
							personalImageView,
							options
						);
					} else {
						personalImageView.setImageBitmap(photo);
					}
				}

				// Server times use an ISO-style pattern with a T between date and time and are
				// shown again in dateFormat. parse reads only as much as the pattern needs, so
				// extra trailing text such as fractional seconds is ignored; text that does not
				// parse is shown unchanged.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

				if (tmpRecord.fechaSalida == null || "".equals(tmpRecord.fechaSalida)) {
					fechaSalidaView.setVisibility(View.GONE);
				} else {
					fechaSalidaView.setVisibility(View.VISIBLE);
					Date fechaSalida;
			
					try {
						fechaSalida = formatter.parse(tmpRecord.fechaSalida);
						texto = getString(R.string.fechaSalida) + ": " + dateFormat.format(fechaSalida);
						fechaSalidaView.setText(texto);
					} catch (ParseException pe) {
						// no se puede parsear y mostrar tal cual.
						texto = getString(R.string.fechaSalida) + ": " + tmpRecord.fechaSalida;
						fechaSalidaView.setText(texto);
					}
				}

				if (tmpRecord.fechaEntrada == null || "".equals(tmpRecord.fechaEntrada)) {
					fechaEntradaView.setVisibility(View.GONE);
				} else {
					Date fechaEntrada;
					fechaEntradaView.setVisibility(View.VISIBLE);

					try {
						fechaEntrada = formatter.parse(tmpRecord.fechaEntrada);
						texto = getString(R.string.fechaEntrada) + ": " + dateFormat.format(fechaEntrada);
						fechaEntradaView.setText(texto);
					} catch (ParseException pe) {
						// no se puede parsear y mostrar tal cual.
						texto = getString(R.string.fechaEntrada) + ": " + tmpRecord.fechaEntrada;
						fechaEntradaView.setText(texto);
					}
				}

				// The error text comes from the reply's error field; an empty value leaves the
				// error line hidden after clearResult.
				if (!"".equals(error)) {
					errorView.setText("ERROR: " + error);
					errorView.setVisibility(View.VISIBLE);
				}

				showResultLayout();
			}
		});

	}

	/**
	 * Detail-mode local lookup for a machine by code. It opens the machine detail screen with
	 * plate, state and description, or shows a toast and closes this screen if the machine is not
	 * found.
	 */
	private void openLocalMachine(String codM) {
		final ScanRecord r = AppUtils.findLocalMachine(codM, this.getApplicationContext());

		if (r == null) {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(
						getApplicationContext(),
						getString(R.string.error_maquinaria_no_encontrada_en_local),
						Toast.LENGTH_SHORT
					).show();
				}
			});

			finish();
		} else {
			Intent intent = new Intent(getApplicationContext(), DetalleDeMaquinariaActivity.class);
			intent.putExtra("matriculaMaquinariaLocal", r.codMaquinaria);
			intent.putExtra("estadoMaquinariaLocal", r.estado);
			intent.putExtra("descripcionMaquinariaLocal", r.descripcionMaquinaria);
			intent.putExtra("origen", "BuscarTrabajadorActivityLocal");
			startActivity(intent);
		}
	}

	/**
	 * Goes through runOnUiThread so task callbacks on other threads can call it.
	 */
	public void hideResultLayout() {
		runOnUiThread(new Runnable() {
			public void run() { resultLayout.setVisibility(View.GONE); }
		});
	}

	public void showResultLayout() {
		runOnUiThread(new Runnable() {
			public void run() { resultLayout.setVisibility(View.VISIBLE); }
		});
	}

	/**
	 * Builds and shows a dialog only when none exists. Its cancel button sets cancelled, clears
	 * ApiConfig.connecting and dismisses the dialog; tapping outside does not dismiss it.
	 */
	public void showProgress() {
		runOnUiThread(new Runnable() {
			public void run() {
					if (progressDialog == null) {
						progressDialog = new ProgressDialog(ScanActivity.this);
						progressDialog.setMessage(getString(R.string.conectando_servidor) + "...");
						progressDialog.setCancelable(true);
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.setButton(
							ProgressDialog.BUTTON_NEGATIVE,
							getString(R.string.cancelar),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									cancelled = true;
									ApiConfig.connecting = false;
									dialog.dismiss();
			
									Toast.makeText(
										getApplicationContext(),
										getString(R.string.error_cancelacion),
										Toast.LENGTH_SHORT
									).show();
								}
							}
						);

						progressDialog.show();
					}
				}
		});
	}

	/**
	 * Does nothing when no dialog is showing, which is why callers can call it on every exit path
	 * without checks.
	 */
	public void hideProgress() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		});
	}

	/**
	 * Starts one clock attempt. The post-increment compares the old count, so only the first
	 * attempt of a sequence sets retryDelay to 0; the attempts after it set retryDelayMs.
	 * ClockInTask reports back through onClockInResponse or onClockInError.
	 */
	public void retryClockIn() {
		if (cancelled) {
			return;
		}

		if (retryCount++ == 0) {
			retryDelay = 0;
		} else {
			retryDelay = retryDelayMs;
		}

		// The global retry counter in ApiConfig is reset to 0 before each task is created.
		ApiConfig.retryCount = 0;

		if (ApiConfig.serverUrl != null) {
			new ClockInTask(getApplicationContext(), this).execute();
		}
	}

	/**
	 * Writes to the worker status view whatever the record type, and also hides the dialog.
	 */
	public void showStatusMessage(String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				estadoTrabajadorView.setText(message);
			}
		});

		hideProgress();
	}

	/**
	 * Closes the screen half a second after the stop button is tapped.
	 */
	public void detenerScanZone(View view) {
		handler.postDelayed(new Runnable() {
			public void run() { finish(); }
		}, 500L);
	}

	/**
	 * Online worker-detail button: builds the general worker request from the current record. With
	 * scanForDetail false, onWorkerDetailResponse opens the detail screen and keeps this activity
	 * open.
	 */
	public void goToDetalleTrabajadorData(View view) {
		// post data to service...
		showProgress();
		AppUtils.buildWorkerRequest(scanRecord, getContentResolver());
		
		if (ApiConfig.serverUrl != null) {
			new WorkerDetailTask(getApplicationContext(), this).execute();
		} else {
			hideProgress();
		}
	}


	/**
	 * Online machinery-documents button: its MachinerySiteDetailTask reply is handled by
	 * onMachinerySiteDetailResponse, which forwards to onMachineryDetailResponse.
	 */
	public void goToDocMaquinaria(View view) {
		// post data to service...
		showProgress();
		AppUtils.buildMachineWorkRequest(scanRecord, getContentResolver());

		if (ApiConfig.serverUrl != null) {
			new MachinerySiteDetailTask(getApplicationContext(), this).execute();
		} else {
			hideProgress();
		}
	}

	@Override
	public void onDetailError(String message) {
		// The message is shown through AppUtils with 10000 as its display length, and then the
		// dialog is closed.
		AppUtils.showMessageFor(this, message, 10000);
		hideProgress();
	}

	/**
	 * Hands the message to ToastRunnable half a second after hiding the dialog. Unlike an empty
	 * reply, this path schedules no further attempt.
	 */
	@Override
	public void onClockInError(String message) {
		hideProgress();

		handler.postDelayed(new Runnable() {
			public void run() {
				new ToastRunnable(getApplicationContext(), message);
			}
		}, 500L);
	}

	/**
	 * When checkResponseError accepts the reply, the raw JSON and the plate go to the machine
	 * detail screen. In detail mode this activity finishes first and the origin names both
	 * screens. Otherwise scanning is re-enabled.
	 */
	@Override
	public void onMachineryDetailResponse(String jsonString) {
		hideProgress();

		if (AppUtils.checkResponseError(jsonString, this)) {
			Intent intent = new Intent(this, DetalleDeMaquinariaActivity.class);
			intent.putExtra("infoMaquinaria", jsonString);
			intent.putExtra("matricula", scanRecord.codMaquinaria);
			String origen = "ScanActivity";

			if (scanForDetail) {
				finish();
				origen = "BuscarMaquinariarActivity+ScanActivity";
			}

			intent.putExtra("origen", origen);
			startActivity(intent);
		} else {
			ApiConfig.scanReady = true;
		}

	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		context = this;
		// The no-title feature must be requested before setContentView; Android throws if it is
		// requested after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_scan);
		getSupportActionBar().hide();

		// MediaPlayer.create returns null when a player cannot be created, which is why onDestroy
		// checks for null before releasing.
		greenSound = MediaPlayer.create(this, R.raw.verde);
		redSound = MediaPlayer.create(this, R.raw.rojo);
		cameraView = findViewById(R.id.camera_view);

		prefs = getSharedPreferences("PreferenciasQuavalio", Context.MODE_PRIVATE);
		// The camera preferences are copied into ApiConfig here, before onStart creates the
		// CameraController.
		ApiConfig.frontCam = prefs.getBoolean("frontalCam", false);
		ApiConfig.flashOn = prefs.getBoolean("flashActivo", false);

		titleView = findViewById(R.id.apptitle);
		titleView.setText(getString(R.string.resultado_fichaje));

		entradaButton = findViewById(R.id.btnEntrada);
		salidaButton = findViewById(R.id.btnSalida);
		detenerButton = findViewById(R.id.btnDetenerEscanear);
		volverLayout = findViewById(R.id.btnVolverEscanear);

		// Only the button matching the global entry/exit mode is visible; the choice is made once,
		// when the activity is created.
		if (!ApiConfig.entrada) {
			entradaButton.setVisibility(View.GONE);
			salidaButton.setVisibility(View.VISIBLE);
		} else {
			entradaButton.setVisibility(View.VISIBLE);
			salidaButton.setVisibility(View.GONE);
		}

		resultLayout = findViewById(R.id.modulo_info_scan_result);
		trabajadorHeader = findViewById(R.id.headerScanTrabajador);
		maquinariaHeader = findViewById(R.id.headerScanMaquinaria);
		dniRunView = findViewById(R.id.dniRun);
		nombreView = findViewById(R.id.nombreTrabajador);
		matriculaView = findViewById(R.id.matricula);
		descripcionMaquinariaView = findViewById(R.id.descripcionMaquinaria);
		estadoTrabajadorView = findViewById(R.id.estadoScanTrabajador);
		estadoMaquinariaView = findViewById(R.id.estadoScanMaquinaria);
		fechaEntradaView = findViewById(R.id.fechaEntrada);
		fechaSalidaView = findViewById(R.id.fechaSalida);
		personalImageView = findViewById(R.id.personalScanImage);
		maquinariaImageView = findViewById(R.id.maquinariaScanImage);
		lineaNegocioZone = findViewById(R.id.zonaLineaDeNegocio);
		obraZone = findViewById(R.id.zonaObra);
		empresaZone = findViewById(R.id.zonaEmpresa);
		lineaNegocioDescView = findViewById(R.id.descripcionLineaNegocio);
		lineaNegocioCifView = findViewById(R.id.cifLineaNegocio);
		obraDescView = findViewById(R.id.descripcionObra);
		obraCifView = findViewById(R.id.cifObra);
		empresaDescView = findViewById(R.id.descripcionEmpresa);
		empresaCifView = findViewById(R.id.cifEmpresa);
		errorView = findViewById(R.id.errorTxt);
		verTrabajadorButton = findViewById(R.id.btnVerDetalleTrabajador);
		verDocMaquinariaButton = findViewById(R.id.btnVerDocMaquinaria);
		infoAdicionalLayout = findViewById(R.id.zonaInfoAdicional);
		infoAdicionalView = findViewById(R.id.textoInfoAdicional);
	}

	@Override
	protected void onDestroy() {
		// Releases both players so their native resources are freed with the activity.
		if (greenSound != null) greenSound.release();
		if (redSound != null) redSound.release();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Closes any dialog left open when this screen launched a detail screen and the user came
		// back.
		hideProgress();
	}

	/**
	 * A clock-in result passed in the intent is rendered directly, and no camera is started. With
	 * no such result, a CameraController is created with this activity as context and listener.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = getIntent();
		String resultadoFichar = "";

		try {
			// A missing extras bundle throws here, leaving fromResultadoFichar false and the
			// result empty.
			resultadoFichar = intent.getExtras().getString("resultadoFichar");
			fromResultadoFichar = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Without extras this throws, and the catch keeps scanForDetail false.
			if (intent.getExtras().getBoolean("escaneandoParaDetalle")) {
				scanForDetail = intent.getExtras().getBoolean("escaneandoParaDetalle");
			}
		} catch (Exception e) {
			scanForDetail = false;
			e.printStackTrace();
		}

		Log.i("LOG_INFO", "escaneandoParaDetalle=" + scanForDetail);

		if (resultadoFichar != null && resultadoFichar != "") {
			scanRecord = new ScanRecord();
			// A passed result goes through the same parsing as a live reply, starting from an
			// empty record.
			onClockInResponse(resultadoFichar);
		} else {
			new CameraController(this, this, scanForDetail);
		}
	}

	/**
	 * Entry point for every decoded code. It shows the dialog, parses the text into scanRecord and
	 * routes it: codes with no worker code, machine code or RUN are rejected. Detail mode sends
	 * the record to a server or local lookup, and any other scan goes to clockIn.
	 */
	@Override
	public void onText(String text) {
		showProgress();

		if (!cancelled) {
			scanRecord = AppUtils.parseScan(text, scanForDetail);

			Log.i("LOG_SCAN", "idC=" + scanRecord.contractId);
			Log.i("LOG_SCAN", "run=" + scanRecord.run);
			Log.i("LOG_SCAN", "est=" + scanRecord.estado);
			Log.i("LOG_SCAN", "inc=" + scanRecord.accesoObra);
			Log.i("LOG_SCAN", "codTrabajador=" + scanRecord.codTrabajador);
			Log.i("LOG_SCAN", "codMaquinaria=" + scanRecord.codMaquinaria);
			Log.i("LOG_SCAN", "NIF=" + scanRecord.nif);

			if (scanRecord.codTrabajador == "" && scanRecord.codMaquinaria == "" && scanRecord.run == "") {
				hideProgress();

				// The toast and scanReady reset are delayed 500 ms, which gives the dialog time to
				// close first.
				handler.postDelayed(new Runnable() {
					public void run() {
						Toast.makeText(
							getApplicationContext(),
							"Información escaneada no compatible",
							Toast.LENGTH_SHORT
						).show();

						ApiConfig.scanReady = true;
					}
				}, 500l);
				
				return;
			}

			if (scanForDetail) {
				if (scanRecord.codTrabajador == null || scanRecord.codTrabajador == "") {
					if (scanRecord.codMaquinaria == null || scanRecord.codMaquinaria == "") {
						if (scanRecord.run == null || scanRecord.run == "") {
							return;
						}
						// A record with only a RUN goes to fetchWorkerDetail, which handles the
						// offline cases itself.
						fetchWorkerDetail();
					} else if (!ApiConfig.offlinePending && ApiConfig.onlineMode || !ApiConfig.useLocalDatabase || !scanForDetail) {
						fetchMachineryDetail();
						return;
					} else {
						// BUSCAR MAQUINARIA EN LA BD LOCAL CON EL CODIGO CM
						openLocalMachine(scanRecord.codMaquinaria);
						return;
					}
				} else {
					if (!ApiConfig.offlinePending && ApiConfig.onlineMode || !ApiConfig.useLocalDatabase || !scanForDetail) {
						fetchWorkerDetail();
						return;
					} else {
						// BUSCAR TRABAJADOR EN LA BASE DE DATOS LOCAL CON LOS CODIGOS PROPORCIONADOS Y MOSTRARLOS
						openLocalWorker(scanRecord.codTrabajador, scanRecord.contractId);
						return;
					}
				}
			} else {	
				// Any scan that is not for detail becomes a clock-in, and clockIn chooses between
				// the local path and the server path.
				clockIn();
			}			
		}
	}

	public void returnToMain(View view) {
		finish();
	}

	/**
	 * Hides the last result and re-enables scanning so the next code can be read.
	 */
	public void volverEscanear(View v) {
		hideResultLayout();
		ApiConfig.scanReady = true;
	}

	/**
	 * Shows the CIF on tap; clearResult hides it again before the next result.
	 */
	public void visibleCifLineaNegocio(View v) {
		lineaNegocioCifView.setVisibility(View.VISIBLE);
	}

	public void visibleCifObra(View v) {
		obraCifView.setVisibility(View.VISIBLE);
	}

	public void visibleCifEmpresa(View v) {
		empresaCifView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onMachinerySiteDetailResponse(String message) {
		// Site-detail replies open the same machine detail screen as machinery-detail replies.
		onMachineryDetailResponse(message);
	}

	/**
	 * Worker detail reply; it mirrors onMachineryDetailResponse but opens the worker detail screen.
	 */
	@Override
	public void onWorkerDetailResponse(String jsonString) {
		// The dialog is hidden before the reply is checked, so it closes even when
		// checkResponseError rejects the reply.
		hideProgress();

		if (AppUtils.checkResponseError(jsonString, this)) {
			Intent intent = new Intent(this, DetalleDelTrabajadorActivity.class);
			intent.putExtra("infoTrabajador", jsonString);
			String origen = "ScanActivity";

			if (scanForDetail) {
				finish();
				origen = "BuscarTrabajadorActivity+ScanActivity";
			}

			intent.putExtra("origen", origen);
			startActivity(intent);
		} else {
			ApiConfig.scanReady = true;
		}
	}

	/**
	 * Parses a clock-in reply. Any non-empty reply stops the retry loop. An HTML body means a
	 * server error page, and malformed JSON shows the format error. A null or empty reply falls
	 * through to scheduleRetry.
	 */
	@Override
	public void onClockInResponse(String jsonString) {
		Bitmap photo = null;

		if (jsonString != null && jsonString != "") {
			retryCount = maxRetries;
			serverResponded = true;
			// A reply shorter than 6 characters is compared whole.
			String prefix = jsonString.substring(0, Math.min(6, jsonString.length()));

			// The check is exact and case-sensitive: a body that starts with "<HTML>" or a doctype
			// is not caught here and fails as malformed JSON instead.
			if (prefix.compareTo("<html>") == 0) {
				showStatusMessage(getString(R.string.error_servidor));
			} else {
				try {
					JSONObject jsonObject = new JSONObject(jsonString);

					try {
						// Only the first element of resultadosFichajes is used. A missing or empty
						// array throws JSONException and shows the format-error toast.
						JSONObject resultadosFichajesJSON = jsonObject.getJSONArray("resultadosFichajes").getJSONObject(0);
						String errorRequest = "";
						String infoRequest = "";

						// error, info and mensajeInfoAdicional are optional; a missing key leaves
						// the value as "".
						try { errorRequest = resultadosFichajesJSON.getString("error"); } catch (JSONException je) {}
						try { infoRequest = resultadosFichajesJSON.getString("info"); } catch (JSONException je) {}
						try { scanRecord.infoAdicional = resultadosFichajesJSON.getString("mensajeInfoAdicional"); } catch (JSONException je) { scanRecord.infoAdicional = ""; }

						scanRecord.parseIdContrata(resultadosFichajesJSON, "idContrata");
						scanRecord.parseEstFichaje(resultadosFichajesJSON, "est");
						scanRecord.parseEstado(resultadosFichajesJSON, "estado");
						scanRecord.parseDescConstructora(resultadosFichajesJSON, "descConstructora");
						scanRecord.parseCifConstructora(resultadosFichajesJSON, "cifConstructora");
						scanRecord.parseDescContrata(resultadosFichajesJSON, "descContrata");
						scanRecord.parseCodContrata(resultadosFichajesJSON, "codContrata");
						scanRecord.parseDescObra(resultadosFichajesJSON, "descObra");
						scanRecord.parseCifObra(resultadosFichajesJSON, "cifObra");
						scanRecord.parseCodObra(resultadosFichajesJSON, "codObra");
						scanRecord.parseCifObra(resultadosFichajesJSON, "cifObra");

						// The server returns the time under fechaEntrada for both directions. On
						// exit it is stored as fechaSalida; on entry fechaSalida is cleared so
						// showResult hides the exit line. A missing fechaEntrada throws and shows
						// the format error.
						if (ApiConfig.entrada) {
							scanRecord.fechaEntrada = jsonObject.getJSONArray("resultadosFichajes").getJSONObject(0).getString("fechaEntrada");
							scanRecord.fechaSalida = "";
						} else {
							scanRecord.fechaSalida = jsonObject.getJSONArray("resultadosFichajes").getJSONObject(0).getString("fechaEntrada");
						}

						// The type is chosen by whether infoMaquinaria exists. get throws when the
						// key is missing, and the cast throws when the value is JSONObject.NULL or
						// not an object; either way the record is treated as a worker.
						try {
							JSONObject machine = (JSONObject)resultadosFichajesJSON.get("infoMaquinaria");
							scanRecord.tipo = "MAQUINARIA";
						} catch (Exception e) {
							scanRecord.tipo = "TRABAJADOR";
						}

						if (scanRecord.tipo.equals("MAQUINARIA")) {
							// MAQUINARIA
							try {
								JSONObject machine = (JSONObject)resultadosFichajesJSON.get("infoMaquinaria");

								if (machine != null) {
									scanRecord.parseDescripcion(machine, "descripcion");
									scanRecord.parseEstMaquinaria(machine, "est");
									scanRecord.parseCodMaquinaria(machine, "codM");
									scanRecord.parseContrataNombreMaquinaria(machine, "contrataNombre");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							// TRABAJADOR
							try {
								JSONObject worker = (JSONObject)resultadosFichajesJSON.get("infoTrabajador");

								if (worker != null) {
									scanRecord.parseNombre(worker, "nombre");
									scanRecord.parseApellidos(worker, "apellidos");
									scanRecord.parseContrataNombreTrabajador(worker, "contrataNombre");
									scanRecord.parseCodTrabajador(worker, "codT");
									scanRecord.parseRun(worker, "codT");

									try {
										scanRecord.parseImagen(worker, "img");
										// Comparing a string with "" gives its length, so any
										// non-empty path gets the base URL added in front. A null
										// value throws and is caught, setting the URL to "".
										if (scanRecord.imagenUrl.compareTo("") > 0) {
											scanRecord.imagenUrl = ApiConfig.getBaseUrl() + scanRecord.imagenUrl;
										}
									} catch (Exception e) {
										scanRecord.imagenUrl = "";
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// photo is never assigned in this method, so showResult always downloads
						// the worker photo from imagenUrl.
						showResult(scanRecord, errorRequest, infoRequest, photo);
						return;
					} catch (JSONException je3) {
						je3.printStackTrace();
						Toast.makeText(
							getApplicationContext(),
							getString(R.string.error_servidor_formato_respuesta),
							Toast.LENGTH_SHORT
						).show();

						hideProgress();
						return;
					}
				} catch (JSONException je2) {
					je2.printStackTrace();
					// A body that is not JSON shows the format error and then reaches
					// scheduleRetry. retryCount is already maxRetries and serverResponded is true,
					// so the posted check (5 < 5) fails and no attempt follows.
					showStatusMessage(getString(R.string.error_servidor_formato_respuesta));
				}
			}
		}

		// Reached for a null or empty reply, or after the non-JSON case above; a null or empty
		// reply leaves the retry state unchanged, so scheduleRetry decides whether another attempt
		// is made.
		scheduleRetry();
	}
}
