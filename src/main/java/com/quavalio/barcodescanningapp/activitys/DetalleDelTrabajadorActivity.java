/*
 * Shows one worker's details, built either from a server JSON answer passed as the
 * "infoTrabajador" extra or, when the origin extra is "BuscarTrabajadorActivityLocal", from
 * separate local extras. onCreate binds every view, lets applyOrigin hide the clock buttons for
 * two origins, then fills the screen through showLocalWorker or showWorkerData. showWorkerData
 * creates the ScanRecord that the entry and exit buttons later stamp and send through ClockInTask,
 * which reports back via onClockInError or onClockInResponse. Icon images are downloaded off the
 * UI thread and added to their grids on it, while a progress dialog and a cancel flag are shared
 * between the buttons, the dialog and the task callbacks.
 */
package com.quavalio.barcodescanningapp.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavalio.barcodescanningapp.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.model.ApiConfig;
import app.model.IconItem;
import app.model.ScanRecord;

import app.callback.ClockInListener;

import app.attendance.AppUtils;
import app.attendance.AuthHeaderInterceptor;
import app.attendance.ClockInTask;
import app.attendance.ToastRunnable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Shows one worker's details, from the server JSON or from the local search extras, and lets the
 * user clock an entry or exit. It implements ClockInListener so the background clocking task can
 * report back to it.
 */
public class DetalleDelTrabajadorActivity extends Activity implements ClockInListener {

	/**
	 * Created lazily by showProgress and set back to null by hideProgress or the dialog's cancel
	 * button, so at most one dialog is shown at a time.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Raised by the dialog's cancel button, reset by performClocking before each task, and read by
	 * onClockInResponse to skip navigation.
	 */
	private boolean cancelled = false;
	public TextView titleText;
	public TextView dniText;
	public TextView nameText;
	public TextView genderText;
	public TextView socialSecurityText;
	public TextView globalCodeText;
	public TextView expedienteCodeText;
	public TextView categoryText;
	public ImageView categoriaImage;
	public ImageView estadoImage;
	private String lastValue = "";
	public GridLayout episGrid;
	public GridLayout machineryGrid;
	public GridLayout oficiosGrid;
	public GridLayout obraOficiosGrid;
	public LinearLayout documentsLayout;
	public LinearLayout ficharButtonsLayout;
	public LinearLayout auditLayout;
	public LinearLayout surveillanceLayout;
	public LinearLayout preventiveLayout;
	public LinearLayout geremLayout;
	public ImageView photo;
	public ScrollView trabajadorScroll;
	public ScrollView expedienteScroll;
	public TextView trabajadorButton;
	public TextView expedienteButton;
	public TextView businessLineDescriptionText;
	public TextView businessLineCifText;
	public TextView obraDescriptionText;
	public TextView obraCifText;
	public TextView companyDescriptionText;
	public TextView companyCifText;
	public TextView workerDescriptionText;
	public TextView workerCifText;
	public TextView accessText;
	public TextView aptoText;
	public LinearLayout categoryHeaderLayout;
	public TextView documentsHeaderText;
	public TextView oficiosHeaderText;
	public TextView episHeaderText;
	public TextView machineryHeaderText;
	public TextView risksHeaderText;
	/**
	 * Size for the EPI, machinery, oficio and risk icons, set to 150 by 150 in showWorkerData
	 * before any addIconToGrid call; the background runnables read it when they build each
	 * ImageView.
	 */
	LinearLayout.LayoutParams iconParams;
	public GridLayout risksGrid;
	/**
	 * Stays null until showWorkerData parses an answer; registerClocking dereferences it, so
	 * clocking needs a parsed server answer first.
	 */
	private ScanRecord registro;

	/**
	 * Both flags come from the optional "metaInformacion" object and default to false when it is
	 * absent.
	 */
	private boolean hideDocuments = false;
	private boolean hideTrafficLights = false;

	public TextView errorText;

	/**
	 * Created with the no-argument constructor while the activity is built, so it is bound to the
	 * main looper and its posted runnables run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Holds the Universal Image Loader singleton; it is only assigned once a photo URL has been
	 * read.
	 */
	public ImageLoader imageLoader;

	/**
	 * For the two listed origins the clock buttons are hidden and both scroll areas get
	 * MATCH_PARENT params with no bottom margin, so they take the freed space. A null or other
	 * origin leaves the layout unchanged, because the literal is the receiver of equals.
	 */
	private void applyOrigin(String origin){
		if("ScanActivity".equals(origin) || "BuscarTrabajadorActivityLocal".equals(origin)){
			this.ficharButtonsLayout.setVisibility(View.GONE);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			params.bottomMargin = 0;
			this.expedienteScroll.setLayoutParams(params);
			this.trabajadorScroll.setLayoutParams(params);
		}
	}

	/**
	 * Builds one clickable icon in the background and appends it to the given grid once its image
	 * has downloaded; a tap shows icon.text in a long toast.
	 */
	private void addIconToGrid(final GridLayout gridLayout, final IconItem icon){
		// The static AsyncTask.execute runs the work on AsyncTask's default executor, keeping the
		// network read off the UI thread.
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Escapes spaces so URL accepts names such as "casco obra.png"; this changes
					// the IconItem's own url field.
					icon.url = icon.url.replaceAll(" ", "%20");
					final ImageView iconImageView = new ImageView(getApplicationContext());
					// Color.parseColor throws on a malformed colour; the catch below then drops
					// the whole icon.
					iconImageView.setBackgroundColor(Color.parseColor(icon.color));
					iconImageView.setLayoutParams(iconParams);
					iconImageView.setPadding(5, 5, 5, 5);
					// The URL content is cast to InputStream and closed by try-with-resources; a
					// stream BitmapFactory cannot decode yields a null bitmap and an empty icon.
					try (InputStream in = (InputStream) new URL(icon.url).getContent()) {
						iconImageView.setImageBitmap(BitmapFactory.decodeStream(in));
					}
					iconImageView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							Toast.makeText(getApplicationContext(), icon.text, Toast.LENGTH_LONG).show();
						}
					});
					// Views may only be attached to the grid on the UI thread, so the finished
					// ImageView is handed over with runOnUiThread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							//Add to the grid
							gridLayout.addView(iconImageView);
						}
					});
				} catch (Exception ex) {
					// Any failure in download, colour or decoding only logs the trace, and that
					// icon is missing from the grid.
					ex.printStackTrace();
				}
			}
		});
	}

	/**
	 * Sets the clocking type and time on the scan record and hands it to AppUtils.
	 * @param tipo Clocking type: "entrada" or "salida"
	 */
	private void registerClocking(String tipo){
		// Any value other than "entrada" is treated as an exit; the opposite time is cleared so a
		// time stamped by an earlier clocking is not sent again.
		if("entrada".equals(tipo)){
			registro.entryTime = Calendar.getInstance().getTime();
			registro.exitTime = null;
			registro.action = "entrada";
		} else {
			registro.entryTime = null;
			registro.exitTime = Calendar.getInstance().getTime();
			registro.action = "salida";
		}
		// AppUtils receives the stamped record together with the ContentResolver.
		AppUtils.buildClockRequest(registro, getContentResolver());
	}

	/**
	 * Fills the reduced screen used for a worker found in local search, using the NIF both as DNI
	 * and as worker CIF. acceso must not be null because equals is called on it; "D" and "A" each
	 * show a toast about the worker's incident, and any other code shows none.
	 */
	private void showLocalWorker(String nifTrabajadorLocal, String acreditacion, String acceso, String nombreApellidos){

		nameText.setText(nombreApellidos);
		workerCifText.setText(nifTrabajadorLocal);
		dniText.setText(nifTrabajadorLocal);

		// Toast para indicar la incidencia del trabajador
		if(acceso.equals("D")){
			Toast.makeText(getApplicationContext(), getString(R.string.error_trab_incidencia_impide_acceso), Toast.LENGTH_LONG).show();
		} else if(acceso.equals("A")){
			Toast.makeText(getApplicationContext(), getString(R.string.error_trab_incidencia_permite_acceso), Toast.LENGTH_LONG).show();
		}

		// The same accreditation code drives both the traffic-light image and the fitness label,
		// while acceso drives the access label.
		setStatusImage(acreditacion);
		setAptoStatus(acreditacion);
		setAccessStatus(acceso);

		// Local data has no expediente, so its tab button and every section the local extras
		// cannot fill are hidden.
		expedienteButton.setVisibility(View.GONE);

		machineryGrid.setVisibility(View.GONE);
		oficiosHeaderText.setVisibility(View.GONE);
		documentsHeaderText.setVisibility(View.GONE);
		categoryHeaderLayout.setVisibility(View.GONE);
		machineryHeaderText.setVisibility(View.GONE);
		episHeaderText.setVisibility(View.GONE);
		genderText.setVisibility(View.GONE);
		socialSecurityText.setVisibility(View.GONE);
		globalCodeText.setVisibility(View.GONE);
		expedienteCodeText.setVisibility(View.GONE);


		// Si el trabajador ya estaba en el sistema y tiene la foto
		File foto = new File(getApplicationContext().getFilesDir() + File.separator + "images" + File.separator + "foto_" + nifTrabajadorLocal + ".jpg");
		Log.i("LOG_INFO", "PATH IMAGEN LOCAL=" + foto.getPath());
		// Only a photo already stored under files/images/foto_<NIF>.jpg is shown; with no such
		// file the photo view keeps its layout default.
		if(foto.exists()){
			Log.i("LOG_INFO", "CARGANDO IMAGEN LOCAL");
			AppUtils.loadImageFile(foto,photo);
		}
	}

	/**
	 * Parses the server answer and fills every section. An answer that is neither an object nor an
	 * array falls to the outer catch, and the screen stays partly filled. A missing required key
	 * aborts the remaining sections the same way. Without a record to clock, the clock buttons are
	 * hidden.
	 */
	private void showWorkerData(String infoTrabajador){

		// A null or empty answer shows the format error toast through ToastRunnable and hides the
		// clock buttons.
		if(infoTrabajador != null && !infoTrabajador.isEmpty()) {

			// An answer that begins with "<html>" is taken as a server error page rather than
			// JSON, so nothing is parsed.
			if (infoTrabajador.startsWith("<html>")){
				Toast.makeText(getApplicationContext(), getString(R.string.error_servidor_formato_respuesta), Toast.LENGTH_SHORT).show();
				ficharButtonsLayout.setVisibility(View.GONE);
			} else {
				try {
					JSONObject result = null;

					// nextValue only peeks at the top-level type; the string is then parsed again
					// as the matching type.
					Object json = new JSONTokener(infoTrabajador).nextValue();
					if (json instanceof JSONObject) {
						result = new JSONObject(infoTrabajador);
					} else {
						JSONArray array = new JSONArray(infoTrabajador);
						// For an array answer only the first element is used; an empty array
						// throws and falls to the outer catch while registro is still null, which
						// hides the clock buttons.
						result = array.getJSONObject(0);
					}

					if(result == null){
						return;
					}
					// The record is created before any required key is read, so once this line
					// runs the outer catch no longer hides the clock buttons, even if a later key
					// is missing.
					registro = new ScanRecord();

                    /* Obtenemos los JSONObjects importantes */
					JSONObject infoTrabajadorResult = result.getJSONObject("informacionTrabajador");
					JSONObject infoGeneral = infoTrabajadorResult.getJSONObject("informacionGeneral");
					// metaInformacion is optional: when it is missing the exception is only logged
					// and the variable stays null.
					JSONObject metaInformacion = null;
					try {
						metaInformacion = infoTrabajadorResult.getJSONObject("metaInformacion");
					} catch (Exception ex){
						ex.printStackTrace();
					}

					// TRABAJADOR
					// Setear los campos del trabajador
					AppUtils.setLabeledField(genderText, getString(R.string.genero), infoGeneral, "genero");
					AppUtils.setLabeledField(categoryText, getString(R.string.categoria),infoGeneral, "categoria");
					AppUtils.setLabeledFieldPair(nameText, getString(R.string.nombre), infoGeneral, "nombre", "apellidos");
					AppUtils.setLabeledFieldPair(workerDescriptionText, "", infoGeneral, "nombre", "apellidos");
					AppUtils.setLabeledField(dniText, getString(R.string.dni),infoGeneral, "nifTrabajador");
					AppUtils.setLabeledField(workerCifText, "",infoGeneral, "nifTrabajador");
					AppUtils.setLabeledField(socialSecurityText, getString(R.string.numero_seguridad_social),infoGeneral, "numeroSeguridadSocial");
					AppUtils.setLabeledField(globalCodeText, getString(R.string.cod_global_empleado),infoGeneral, "codigoGlobalEmpleado");
					AppUtils.setLabeledField(expedienteCodeText, getString(R.string.cod_exp_interno),infoGeneral, "codigoExpedienteInterno");

					// The worker code and NIF are required keys; a missing one aborts every
					// section that follows.
					registro.codTrabajador = infoGeneral.getString("codigoTrabajador");
					registro.nif = infoGeneral.getString("nifTrabajador");

					// Obtenemos las opciones de visibilidad de los documentos y los semaforos
					if(metaInformacion != null && !"".equals(metaInformacion)){
						// When metaInformacion exists, both booleans are required; a missing one
						// throws to the outer catch.
						hideDocuments = metaInformacion.getBoolean("ocultarDocumentos");
						hideTrafficLights = metaInformacion.getBoolean("ocultarSemaforos");
					} else {
						hideDocuments = false;
						hideTrafficLights = false;
					}
					// The access label uses the "estado" key, while the fitness label uses
					// "acreditacion".
					setAccessStatus(infoGeneral.getString("estado"));
					setAptoStatus(infoGeneral.getString("acreditacion"));
					// With traffic lights hidden, both the accreditation and category lights are
					// removed; otherwise both are forced visible.
					if(hideTrafficLights){
						estadoImage.setVisibility(View.GONE);
						categoriaImage.setVisibility(View.GONE);
					} else {
						estadoImage.setVisibility(View.VISIBLE);
						categoriaImage.setVisibility(View.VISIBLE);
					}

					try {
						// If either code is missing, the inner catch skips both lights and
						// registro.estado, and the remaining sections still load.
						final String acreditacion = infoGeneral.getString("acreditacion");

						final String categoriaEstado = infoGeneral.getString("categoriaEstado");
						// showWorkerData runs from onCreate on the UI thread, so this runnable
						// executes immediately rather than later.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Mapping for example: "G" gives a green light and apto, "O" a
								// yellow light that still counts as apto, "P" grey and pendiente,
								// "R" red and no apto. Any other code leaves the light and
								// registro.estado unset.
								if ("G".equals(acreditacion)) {
									estadoImage.setImageResource(R.drawable.semaforo_verde);
									registro.estado = getString(R.string.apto);
								} else if ("R".equals(acreditacion)) {
									estadoImage.setImageResource(R.drawable.semaforo_rojo);
									registro.estado = getString(R.string.no_apto);
								} else if ("P".equals(acreditacion)) {
									estadoImage.setImageResource(R.drawable.semaforo_gris);
									registro.estado = getString(R.string.pendiente);
								} else if ("O".equals(acreditacion)) {
									estadoImage.setImageResource(R.drawable.semaforo_amarillo);
									registro.estado = getString(R.string.apto);
								}

								// The category light uses the same four codes but does not touch
								// the record.
								if ("G".equals(categoriaEstado)) {
									categoriaImage.setImageResource(R.drawable.semaforo_verde);
								} else if ("R".equals(categoriaEstado)) {
									categoriaImage.setImageResource(R.drawable.semaforo_rojo);
								} else if ("P".equals(categoriaEstado)) {
									categoriaImage.setImageResource(R.drawable.semaforo_gris);
								} else if ("O".equals(categoriaEstado)) {
									categoriaImage.setImageResource(R.drawable.semaforo_amarillo);
								}
							}
						});
					} catch (Exception ex2) {
						ex2.printStackTrace();
					}

					//set photo

					String fotoUrlMod = "";
					try {
						String fotoUrl = infoGeneral.getString("urlFoto");
						fotoUrlMod = fotoUrl.replace("http://localhost:8080", ApiConfig.getBaseUrl());

						Map<String, String> headers = new HashMap<String, String>();
						// The bearer token travels as the downloader extra, next to the
						// AuthHeaderInterceptor downloader configured below.
						headers.put("Authorization", "Bearer " + ApiConfig.getToken());

						DisplayImageOptions options = new DisplayImageOptions.Builder()
								.extraForDownloader(headers)
								.build();

						// getInstance returns the library singleton, and init is called on it
						// before displayImage, as the loader needs a configuration first.
						imageLoader = ImageLoader.getInstance();

						ImageLoaderConfiguration imageLoaderConfig = new ImageLoaderConfiguration.Builder(getApplicationContext())
								.imageDownloader(new AuthHeaderInterceptor(getApplicationContext()))
								.build();
						imageLoader.init(imageLoaderConfig);

						imageLoader.displayImage(fotoUrlMod, photo, options);

					} catch (Exception ex) {
						// A missing "urlFoto" or any loader error only shows the photo-path toast;
						// the remaining sections continue.
						ex.getMessage();
						Toast.makeText(getApplicationContext(), getString(R.string.error_ruta_foto), Toast.LENGTH_SHORT).show();
					}

                    /* EPIS */
					// We define the size of the grid items
					iconParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					// Pixel sizes applied by addIconToGrid; they must be set here, before the
					// first icon is queued.
					iconParams.width = 150;
					iconParams.height = 150;

					// informacionEpis, autorizacionesDeMaquinaria and informacionOficios are
					// required arrays; a bad element only skips its own icon.
					JSONArray epis = infoGeneral.getJSONArray("informacionEpis");
					for (int i = 0; i < epis.length(); i++) {
						final IconItem icon = new IconItem();
						try {
							// We get the epi from the array
							JSONObject epi = epis.getJSONObject(i);
							// We set the epi properties
							icon.url = epi.getString("icono");
							// EPI icons get a white background, machinery icons "#eeeeee", and
							// oficio icons the colour sent by the server.
							icon.color = "#ffffff";
							icon.text = epi.getString("epi");
							// We add the icon to the grid
							addIconToGrid(episGrid, icon);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

                    /* MAQUINARIA AUTORIZADA */
					JSONArray machineries = infoGeneral.getJSONArray("autorizacionesDeMaquinaria");
					for (int i = 0; i < machineries.length(); i++) {
						final IconItem icon = new IconItem();
						try {
							// We get the machinery from the array
							JSONObject machinery = machineries.getJSONObject(i);
							// We set the machinery properties
							icon.url = machinery.getString("icono");
							icon.color = "#eeeeee";
							icon.text = machinery.getString("tipoMaquinaria");
							// We add the icon to the grid
							addIconToGrid(machineryGrid, icon);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

                    /* OFICIOS */
					JSONArray oficios = infoGeneral.getJSONArray("informacionOficios");
					for (int i = 0; i < oficios.length(); i++) {
						final IconItem icon = new IconItem();
						try {
							// We get the oficio from the array
							JSONObject oficio = oficios.getJSONObject(i);
							// We set the oficio properties
							icon.url = oficio.getString("icono");
							icon.color = oficio.getString("color");
							icon.text = "Nombre: " + oficio.getString("nombre") + "\nTipo: " + oficio.getString("nombre");
							// We add optional extra parameters only if they are present
							if (!oficio.getString("articulo").isEmpty()) {
								// "articulo" and "curso" must be present as keys; an empty value
								// leaves its line out, while a missing key skips the whole icon.
								icon.text += "\nArtículo: " + oficio.getString("articulo");
							}
							if (!oficio.getString("curso").isEmpty()) {
								icon.text += "\nCurso: " + oficio.getString("curso");
							}
							// We add the icon to the grid
							addIconToGrid(oficiosGrid, icon);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

                    /* DOCUMENTOS */
					if(!hideDocuments){
						// Procesar los documentos
						JSONObject informacionDocumental = infoTrabajadorResult.getJSONObject("informacionDocumental");
						// With documents shown, informacionDocumental and its "documentos" object
						// are required; each key of "documentos" holds an array of document
						// objects.
						JSONObject documentos = informacionDocumental.getJSONObject("documentos");

						// Declarar los layouts y parámetros
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						layoutParams.setMargins(0, 20, 0, 0);

						LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						// This local iconParams shadows the field and sizes only the 50 by 50
						// traffic light drawn over each document.
						iconParams.width = 50;
						iconParams.height = 50;

						LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						textParams.setMargins(10, 10, 10, 10);

						// Iterar sobre los documentos
						Iterator<String> keys = documentos.keys();
						while (keys.hasNext()) {
							try{
								String key = keys.next();
								// Each group has its own try, so a bad document stops only the
								// rest of that group; documents already added from it stay on
								// screen.
								JSONArray docList = documentos.getJSONArray(key);
								for (int i = 0; i < docList.length(); i++) {
									// Obtener el JSONObject actual
									JSONObject doc = docList.getJSONObject(i);

									// Crear un layout para el recuadro
									LinearLayout docLayout = new LinearLayout(this);
									docLayout.setOrientation(LinearLayout.HORIZONTAL);
									docLayout.setLayoutParams(layoutParams);
									docLayout.setBackgroundColor(0xEEEEEEFF); // Color suave de fondo
									docLayout.setPadding(10, 10, 10, 10);

									// Crear el layout interior donde colocaremos el ImageView y el icono del semáforo
									RelativeLayout interiorLayout = new RelativeLayout(this);
									// A fixed 100 by 140 pixel box holds the document image with
									// the traffic light placed over it.
									LinearLayout.LayoutParams interiorParams = new LinearLayout.LayoutParams(100, 140);
									interiorLayout.setLayoutParams(interiorParams);
									interiorLayout.setPadding(10, 10, 10, 10);

									// Crear un ImageView
									ImageView imageView = new ImageView(this);
									imageView.setBackgroundResource(R.drawable.document_blue);
									interiorLayout.addView(imageView);

									// Crear un ImageView que actuará como semáforo y lo ponemos encima del ImageView
									ImageView icono = new ImageView(this);
									icono.setLayoutParams(iconParams);

									// Establecer el color del icono según el estado
									icono.setX(30);
									icono.setY(70f);
									// "estado" must be a JSON string; another type throws a
									// ClassCastException and ends that group.
									String estado = (String) doc.get("estado");

									// The light is coloured through setTrafficLight, so it changes
									// 500 ms after the view is built.
									setTrafficLight(icono,estado);

									// Añadir el icono al layout interior
									interiorLayout.addView(icono);

									// Crear un TextView para el nombre del documento
									LinearLayout linearLayoutText = new LinearLayout(this);
									linearLayoutText.setOrientation(linearLayoutText.VERTICAL);

									TextView nombreDocumento = new TextView(this);
									nombreDocumento.setText(doc.getString("nombreDocumento"));
									nombreDocumento.setTextColor(Color.DKGRAY); // Color de texto más gris
									nombreDocumento.setLayoutParams(textParams);
									linearLayoutText.addView(nombreDocumento);

									// TextView para ver si tiene fecha de caducidad
									try{
										TextView fechaCaducidad = new TextView(this);
										// optString returns an empty string for a missing key,
										// which makes the expiry date optional; the upload date
										// below is required but guarded by its own try.
										if(!doc.optString("fechaCaducidad").isEmpty()){
											fechaCaducidad.setText(getString(R.string.fecha_caducidad) + ": " + AppUtils.formatDate(doc.getString("fechaCaducidad")));
											fechaCaducidad.setTextColor(Color.rgb(130,130,130));
											fechaCaducidad.setLayoutParams(textParams);
											linearLayoutText.addView(fechaCaducidad);
										}
									} catch(Exception ex){
										ex.printStackTrace();
									}

									// TextView para ver la fecha de subida del documento
									try{

										TextView fechaSubidaDocumento = new TextView(this);
										fechaSubidaDocumento.setText(getString(R.string.fecha_subida_documento) + ": " + AppUtils.formatDate(doc.getString("fechaSubidaDocumento")));
										fechaSubidaDocumento.setTextColor(Color.rgb(130,130,130));
										fechaSubidaDocumento.setLayoutParams(textParams);
										linearLayoutText.addView(fechaSubidaDocumento);
									} catch(Exception ex){
										ex.printStackTrace();
									}

									// TextView para ver las observaciones del documento
									try{

										TextView observaciones = new TextView(this);
										// Observations are optional in the same way as the expiry
										// date.
										if(!doc.optString("observaciones").isEmpty()){
											observaciones.setText(getString(R.string.observaciones) + ": " + doc.getString("observaciones"));
											observaciones.setTextColor(Color.rgb(130,130,130));
											observaciones.setLayoutParams(textParams);
											linearLayoutText.addView(observaciones);
										}
									} catch(Exception ex){
										ex.printStackTrace();
									}

									// Añadir el layout interior y el TextView al recuadro del documento
									docLayout.addView(interiorLayout);
									// Each document row is the image box on the left and the
									// column of texts on the right, appended in the order the keys
									// are iterated.
									docLayout.addView(linearLayoutText);

									// Añadir el recuadro al layout principal
									documentsLayout.addView(docLayout);
								}
							} catch (Exception ex){
								ex.printStackTrace();
							}
						}
					} else {
						// Hiding documents also hides their section header.
						documentsHeaderText.setVisibility(View.GONE);
					}

                    /* datos de la obra */
					JSONObject informacionObra = result.getJSONObject("informacionObra");
					// informacionObra, its informacionConstructora and informacionContrata are
					// required objects feeding the expediente tab.
					JSONObject informacionLineaNegocio = informacionObra.getJSONObject("informacionConstructora");

					AppUtils.setLabeledField(businessLineDescriptionText, "", informacionLineaNegocio, "descripcion");
					AppUtils.setLabeledField(businessLineCifText, "", informacionLineaNegocio, "cif");

					AppUtils.setLabeledField(obraDescriptionText, "", informacionObra, "codigoInterno");
					AppUtils.setLabeledField(obraCifText, "", informacionObra, "cif");

					JSONObject informacionEmpresa = result.getJSONObject("informacionContrata");

					AppUtils.setLabeledField(companyDescriptionText, "", informacionEmpresa, "descripcion");
					AppUtils.setLabeledField(companyCifText, "", informacionEmpresa, "cif");

					// The contract id stored here goes with the record to the clocking request.
					registro.contractId = informacionEmpresa.getString("id");

					// This per-contract block is required, and so are its on-site oficios and
					// risks arrays.
					JSONObject controlObra = infoTrabajadorResult.getJSONObject("informacionDocumentalTrabajadorEspecificaContrata");
					JSONArray informacionOficiosEnObra = controlObra.getJSONArray("informacionOficiosEnObra");
					// The oficios header is shown only when at least one on-site oficio exists;
					// otherwise it keeps its layout visibility.
					if(informacionOficiosEnObra.length() > 0){
						oficiosHeaderText.setVisibility(View.VISIBLE);
					}

					// en fecha sin salida
					boolean fechaSalidaExpirada = controlObra.getBoolean("fechaSalidaExpirada");
					// An expired exit date hides the clock buttons and shows a message;
					// hideProgress does nothing here because no dialog is open yet.
					if(fechaSalidaExpirada){
						ficharButtonsLayout.setVisibility(View.GONE);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								hideProgress();
								new ToastRunnable(getApplicationContext(), getString(R.string.fecha_salida_informada_en_sistema));
							}
						});
					}

                    /* Rellenamos la parte del expediente_de_empresa */

					// Rellenamos la información de los oficios en obra

					for (int i = 0; i < informacionOficiosEnObra.length(); i++) {
						final IconItem oficio = new IconItem();
						try {
							// We get the oficio from the array
							JSONObject oficioObra = informacionOficiosEnObra.getJSONObject(i);
							// We set the oficio properties
							oficio.url = oficioObra.getString("icono");
							oficio.color = oficioObra.getString("color");
							// On-site oficios follow the same rules as the worker's own oficios,
							// but go to the expediente grid.
							oficio.text = "Nombre: " + oficioObra.getString("nombre") + "\nTipo: " + oficioObra.getString("nombre");
							// We add optional extra parameters only if they are present
							if (!oficioObra.getString("articulo").isEmpty()) {
								oficio.text += "\nArtículo: " + oficioObra.getString("articulo");
							}
							if (!oficioObra.getString("curso").isEmpty()) {
								oficio.text += "\nCurso: " + oficioObra.getString("curso");
							}
							// We add the icon to the grid
							addIconToGrid(obraOficiosGrid, oficio);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					// Datos de los riesgos
					JSONArray informacionRiesgosTrabajador = controlObra.getJSONArray("informacionRiesgosTrabajador");

					// The risks header appears only when at least one risk exists.
					if(informacionRiesgosTrabajador.length() > 0){
						risksHeaderText.setVisibility(View.VISIBLE);
					}

					for (int i = 0; i < informacionRiesgosTrabajador.length(); i++) {
						final IconItem riesgo = new IconItem();
						try {
							// We get the risk from the array
							JSONObject riesgoJson = informacionRiesgosTrabajador.getJSONObject(i);
							// We set the risk properties
							riesgo.url = riesgoJson.getString("icono");
							riesgo.color = "#ffffff";

							// The nested "oficio" text is optional: any missing part gives an
							// empty text, but the risk icon is still added.
							try{
								riesgo.text = "Nombre: " + riesgoJson.getJSONObject("oficio").getString("nombre") +
										"\nArtículo: " + riesgoJson.getJSONObject("oficio").getString("articulo") +
										"\nCurso: " + riesgoJson.getJSONObject("oficio").getString("curso");
							} catch (Exception ex){
								riesgo.text = "";
							}
							// We add the icon to the grid
							addIconToGrid(risksGrid, riesgo);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}


					// Mostrar bloque de trabajador en auditoría
					try{
						// Each of the four flags is optional and read in its own try; false or
						// missing leaves that block as the layout defines it.
						if(controlObra.getBoolean("enAuditoria")) auditLayout.setVisibility(View.VISIBLE);
					} catch (Exception ex){
						ex.printStackTrace();
					}

					// Mostrar bloque de trabajador en vigilancia especial
					try{
						if(controlObra.getBoolean("enVigilanciaEspecial")) surveillanceLayout.setVisibility(View.VISIBLE);
					} catch (Exception ex){
						ex.printStackTrace();
					}

					// Mostrar bloque de trabajador en recurso preventivo
					try{
						if(controlObra.getBoolean("enRecursoPreventivo")) preventiveLayout.setVisibility(View.VISIBLE);
					} catch (Exception ex){
						ex.printStackTrace();
					}

					// Mostrar bloque de trabajador en GEREM
					try{
						if(controlObra.getBoolean("enGerem")) geremLayout.setVisibility(View.VISIBLE);
					} catch (Exception ex){
						ex.printStackTrace();
					}

				} catch (Exception e) {
					e.printStackTrace();
					// Only a failure before the record exists hides the clock buttons; later
					// failures leave the screen partly filled with the buttons still usable.
					if (registro == null) ficharButtonsLayout.setVisibility(View.GONE);
				}
			}
		} else {
			// This branch handles a null or empty answer.
			new ToastRunnable(this, getString(R.string.error_servidor_formato_respuesta));
			ficharButtonsLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets only the accreditation light from the same four codes; any other value leaves the
	 * current image.
	 */
	private void setStatusImage(String estado){
		// Acreditación
		if("G".equals(estado)) estadoImage.setImageResource(R.drawable.semaforo_verde);
		else if("R".equals(estado)) estadoImage.setImageResource(R.drawable.semaforo_rojo);
		else if("P".equals(estado)) estadoImage.setImageResource(R.drawable.semaforo_gris);
		else if("O".equals(estado)) estadoImage.setImageResource(R.drawable.semaforo_amarillo);
	}

	/**
	 * An empty or null code shows a grey "--". Otherwise the label shows the upper-cased string
	 * with a background by code, for example "A" gives PERMITIDO-style green and "D" red.
	 */
	private void setAccessStatus(String estado){
		if(estado == null || "".equals(estado)){
			accessText.setBackgroundColor(0xffdddddd);
			accessText.setTextColor(0xff777777);
			accessText.setText("--");
		} else {
			switch (estado) {
				case "A":
					accessText.setText(getString(R.string.permitido).toUpperCase());
					accessText.setBackgroundColor(0xff91d457);
					break;
				case "G":
					accessText.setText(getString(R.string.apto).toUpperCase());
					accessText.setBackgroundColor(0xff91d457);
					break;
				case "D":
					accessText.setText(getString(R.string.denegado).toUpperCase());
					accessText.setBackgroundColor(0xffc44534);
					break;
				case "P":
					accessText.setText(getString(R.string.pendiente).toUpperCase());
					accessText.setBackgroundColor(0xff4e7b8a);
					break;
				case "R":
				// "R" and any unknown code, for example "X", fall through to the red no-apto
				// label.
				default:
					accessText.setText(getString(R.string.no_apto).toUpperCase());
					accessText.setBackgroundColor(0xffc44534);
					break;
			}
			// Every non-empty code, known or not, ends with white text.
			accessText.setTextColor(0xffffffff);
		}
	}

	/**
	 * Same layout as setAccessStatus, but "G" and "O" both read as apto, matching the
	 * yellow-but-apto light used elsewhere.
	 */
	private void setAptoStatus(String acreditacion){
		if(acreditacion == null || "".equals(acreditacion)){
			aptoText.setBackgroundColor(0xffdddddd);
			aptoText.setTextColor(0xff777777);
			aptoText.setText("--");
		} else {
			switch (acreditacion) {
				case "G":
				case "O":
					aptoText.setText(getString(R.string.apto).toUpperCase());
					aptoText.setBackgroundColor(0xff91d457);
					break;
				case "P":
					aptoText.setText(getString(R.string.pendiente).toUpperCase());
					aptoText.setBackgroundColor(0xff4e7b8a);
					break;
				case "R":
				default:
					aptoText.setText(getString(R.string.no_apto).toUpperCase());
					aptoText.setBackgroundColor(0xffc44534);
					break;
			}
			aptoText.setTextColor(0xffffffff);
		}
	}

	/**
	 * Sets the light as the view background, not its image, after a 500 ms delay on the
	 * main-thread handler; unknown codes leave the background unset.
	 */
	public void setTrafficLight(final ImageView icono, final String estado){
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if ("G".equals(estado)) {
					icono.setBackgroundResource(R.drawable.semaforo_verde);
				} else if ("R".equals(estado)) {
					icono.setBackgroundResource(R.drawable.semaforo_rojo);
				} else if ("P".equals(estado)) {
					icono.setBackgroundResource(R.drawable.semaforo_gris);
				} else if ("O".equals(estado)) {
					icono.setBackgroundResource(R.drawable.semaforo_amarillo);
				}
			}
		}, 500); // 500 milisegundos de retraso
	}

	/**
	 * The View argument is not used; the record is stamped before the task is started.
	 */
	public void ficharEntradaDetalle(View view) {
		//Marcamos el tipo como entrada
		registerClocking("entrada");
		// Sets the shared ApiConfig flag after the record is stamped and before the task starts,
		// so ClockInTask sees the matching direction.
		ApiConfig.entrada = true;
		performClocking();
	}

	/**
	 * Same sequence as the entry button, but for an exit, with the shared flag set to false.
	 */
	public void ficharSalidaDetalle(View view) {
		//Marcamos el tipo como salida
		registerClocking("salida");
		ApiConfig.entrada = false;
		performClocking();
	}

	/**
	 * Posts to the UI thread so the dialog can be closed and the message shown whichever thread
	 * the task calls from.
	 */
	@Override
	public void onClockInError(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideProgress();
				new ToastRunnable(getApplicationContext(), message);
			}
		});
	}

	/**
	 * The task reports success by jumping back to the scanner with the clocking result in
	 * "resultadoFichar", unless the user cancelled.
	 */
	@Override
	public void onClockInResponse(String resultadoFichar) {
		// The dialog is closed before the cancel check, so it goes away whether or not the result
		// is used; this activity is not finished when the scanner opens.
		hideProgress();
		if (cancelled) return;
		Intent intent = new Intent(DetalleDelTrabajadorActivity.this, ScanActivity.class);
		intent.putExtra("resultadoFichar", resultadoFichar);
		startActivity(intent);
	}

	/**
	 * Order matters: the dialog is shown first, the cancel flag from an earlier attempt is
	 * cleared, and the shared retry counter is zeroed before a new task starts. A fresh
	 * ClockInTask is built on each call, since an AsyncTask can only be executed once.
	 */
	public void performClocking(){
		showProgress();
		cancelled = false;
		// Reiniciamos la cuenta de reintentos
		ApiConfig.retryCount = 0;
		// Iniciamos el proceso de fichaje en segundo plano
		ClockInTask retryTask = new ClockInTask(getApplicationContext(), this);
		retryTask.execute();
	}

	/**
	 * Callable from any thread; when no dialog is open it does nothing, so repeated calls are
	 * harmless.
	 */
	public void hideProgress(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(progressDialog != null){
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		});
	}

	/**
	 * White background with dark text; the showing tab methods give this style to the button of
	 * the section being shown.
	 */
	public void setInactiveTab(TextView tab){
		tab.setBackgroundColor(Color.parseColor("#FFFFFF"));
		tab.setTextColor(Color.parseColor("#333333"));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The no-title feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_detalle_trabajador);

		titleText = findViewById(R.id.apptitle);
		titleText.setText(getString(R.string.detalles_trabajador));

		Intent intent = getIntent();
		// The intent must carry extras; infoTrabajador may be absent, which showWorkerData reports
		// as a format error.
		String infoTrabajador = intent.getExtras().getString("infoTrabajador");
		String origen = intent.getExtras().getString("origen");
		dniText = findViewById(R.id.dni);
		nameText = findViewById(R.id.nombre_y_apellidos);
		genderText = findViewById(R.id.genero);
		socialSecurityText = findViewById(R.id.seguridad_social);
		globalCodeText = findViewById(R.id.cod_global_empleado);
		expedienteCodeText = findViewById(R.id.cod_exp_interno);
		categoryText = findViewById(R.id.categoria);
		categoriaImage = findViewById(R.id.estadoCategoria);
		estadoImage = findViewById(R.id.estado);
		photo = findViewById(R.id.foto);
		episGrid = findViewById(R.id.epis);
		machineryGrid = findViewById(R.id.maquinariaAutorizada);
		oficiosGrid = findViewById(R.id.oficios);
		documentsLayout = findViewById(R.id.documentos);
		ficharButtonsLayout = findViewById(R.id.botoneraFicharDetalle);
		auditLayout = findViewById(R.id.enAuditoria);
		surveillanceLayout = findViewById(R.id.enVigilanciaEspecial);
		preventiveLayout = findViewById(R.id.esRecursoPreventivo);
		geremLayout = findViewById(R.id.enGerem);
		trabajadorScroll = findViewById(R.id.zonaTrabajador);
		expedienteScroll = findViewById(R.id.zonaExpediente);
		trabajadorButton = findViewById(R.id.btnTrabajador);
		expedienteButton = findViewById(R.id.btnExpediente);
		categoryHeaderLayout = findViewById(R.id.cabecera_categoria);
		documentsHeaderText = findViewById(R.id.cabeceraDocumentos);
		oficiosHeaderText = findViewById(R.id.cabecera_oficios);
		episHeaderText = findViewById(R.id.cabecera_epis);
		machineryHeaderText = findViewById(R.id.cabecera_maquinaria_autorizada);
		documentsHeaderText = findViewById(R.id.cabeceraDocumentos);
		businessLineDescriptionText = findViewById(R.id.descripcionLineaNegocio);
		businessLineCifText = findViewById(R.id.cifLineaNegocio);
		obraDescriptionText = findViewById(R.id.descripcionObra);
		obraCifText = findViewById(R.id.cifObra);
		companyDescriptionText = findViewById(R.id.descripcionEmpresa);
		companyCifText = findViewById(R.id.cifEmpresa);
		workerDescriptionText = findViewById(R.id.descripcionTrabajador);
		workerCifText = findViewById(R.id.cifTrabajador);
		accessText = findViewById(R.id.accesoObra);
		aptoText = findViewById(R.id.zonaApto);
		obraOficiosGrid = findViewById(R.id.oficiosObra);
		risksGrid = findViewById(R.id.riesgosTrabajador);
		risksHeaderText = findViewById(R.id.cabeceraRiesgos);
		errorText = findViewById(R.id.errorTxt);

		// All views are bound before this point because applyOrigin and both fill methods write to
		// the fields.
		applyOrigin(origen);

		// Local search data skips JSON parsing entirely, and no ScanRecord is created on that
		// path.
		if("BuscarTrabajadorActivityLocal".equals(origen)){
			String nombreApellidosLocal = intent.getExtras().getString("nombreApellidosLocal");
			String nifTrabajadorLocal = intent.getExtras().getString("nifTrabajadorLocal");
			String estadoTrabajadorLocal = intent.getExtras().getString("estadoTrabajadorLocal");
			String accesoObraLocal = intent.getExtras().getString("accesoObraLocal");
			String acreditacionLocal = intent.getExtras().getString("acreditacionLocal");
			showLocalWorker(nifTrabajadorLocal,acreditacionLocal,accesoObraLocal,nombreApellidosLocal);
		} else {
			showWorkerData(infoTrabajador);
		}

		// The tab buttons only switch which scroll area is visible; their content is filled once
		// above.
		expedienteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showExpedienteTab();
			}
		});

		trabajadorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showTrabajadorTab();
			}
		});
	}

	/**
	 * Grey background with grey text; used for the button of the section that is not shown.
	 */
	public void setActiveTab(TextView tab){
		tab.setBackgroundColor(Color.parseColor("#EEEEEE"));
		tab.setTextColor(Color.parseColor("#888888"));
	}

	/**
	 * Finishes this screen, so the activity beneath it on the back stack is shown again.
	 */
	public void returnToMain(View view) {
		finish();
	}

	/**
	 * Posted to the UI thread; the null check makes a second call a no-op while a dialog is
	 * already open.
	 */
	public void showProgress(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(DetalleDelTrabajadorActivity.this);
					progressDialog.setMessage(getString(R.string.conectando_servidor) + "...");
					// The back key may close the dialog, but a touch outside it cannot.
					progressDialog.setCancelable(true);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancelar),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Raises the flag that onClockInResponse reads and closes the dialog.
									// The running task is not stopped here.
									cancelled = true;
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

	/**
	 * Shows the expediente area; its button gets the white style and the worker button the grey
	 * one.
	 */
	public void showExpedienteTab(){
		trabajadorScroll.setVisibility(View.GONE);
		expedienteScroll.setVisibility(View.VISIBLE);
		setActiveTab(trabajadorButton);
		setInactiveTab(expedienteButton);
	}

	public void showTrabajadorTab(){
		trabajadorScroll.setVisibility(View.VISIBLE);
		expedienteScroll.setVisibility(View.GONE);
		setInactiveTab(trabajadorButton);
		setActiveTab(expedienteButton);
	}

	/**
	 * These four CIF views are only ever made visible here; nothing in this class hides them
	 * again.
	 */
	public void visibleCifEmpresa(View view){
		companyCifText.setVisibility(View.VISIBLE);
	}

	public void visibleCifLineaNegocio(View view){
		businessLineCifText.setVisibility(View.VISIBLE);
	}

	public void visibleCifObra(View view){
		obraCifText.setVisibility(View.VISIBLE);
	}

	public void visibleCifTrabajador(View view){
		workerCifText.setVisibility(View.VISIBLE);
	}
}
