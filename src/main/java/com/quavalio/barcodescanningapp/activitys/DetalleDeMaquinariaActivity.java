/*
 * Shows the documentation record of one machine, taken either from a JSON answer passed in the
 * launching Intent or from three locally stored values, and lets the user clock it in or out.
 * onCreate binds the views and picks the path by the "origen" extra. cargarDetalle parses the
 * JSON, fills the contract and machine fields, builds one card per document, toggles the
 * special-state banners and creates the ScanRecord that the clock buttons later fill.
 * ficharEntradaDetalle and ficharSalidaDetalle stamp that record, set ApiConfig.entrada and run
 * ClockInTask, whose callbacks close the progress dialog and either report an error or open
 * ScanActivity. The cancelled flag, shared by the dialog's cancel button and onClockInResponse,
 * decides whether a late answer is still acted on.
 */
package com.quavalio.barcodescanningapp.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavalio.barcodescanningapp.R;

import java.util.Calendar;
import java.util.Iterator;

import app.model.ApiConfig;
import app.model.ScanRecord;

import app.callback.ClockInListener;

import app.attendance.AppUtils;
import app.attendance.ToastRunnable;
import app.attendance.ClockInTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Receives the outcome of each clock attempt through the two ClockInListener callbacks implemented
 * below.
 */
public class DetalleDeMaquinariaActivity extends Activity implements ClockInListener{

    public TextView titleView;
    public TextView matriculaView;
    public TextView descripcionView;
    public TextView cifContrataView;
    public TextView descripcionContrataView;
    public TextView statusLabel;
    public ImageView fotoView;
    public LinearLayout documentosLayout;
    public LinearLayout botoneraLayout;
    public LinearLayout enAuditoriaLayout;
    public LinearLayout enVigilanciaLayout;
    public LinearLayout recursoPreventivoLayout;
    public LinearLayout enGeremLayout;
    public TextView cabeceraDocumentosView;
    public TextView cabeceraContrataView;
    public TextView estadosEspecialesView;
    /**
     * Holds the open progress dialog, or null when none is open. mostrarProgreso creates a dialog
     * only while this is null, and ocultarProgreso and the cancel button set it back to null.
     */
    private ProgressDialog progressDialog;
    /**
     * Set by the dialog's cancel button and reset by enviarFichaje. onClockInResponse skips
     * navigation while it is true.
     */
    private boolean cancelled = false;
    private boolean busy = false;

    /**
     * Filled by cargarDetalle and stamped by registrarFichaje before each send. The same instance
     * is reused when the user sends more than once.
     */
    private ScanRecord machineRecord;
    /**
     * Created with the activity, so the posts from mostrarSemaforo run on the thread that built
     * the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Holds the matricula from the Intent, empty until onCreate reads it. cargarDetalle uses it
     * when the JSON has no matricula.
     */
    private String matriculaIntent = "";

    /**
     * Stamps the shared record with the current time as an entry or an exit. Only "entrada" sets
     * entryTime and clears exitTime; any other value, null included, takes the exit branch. The
     * record then goes with the content resolver to AppUtils.buildClockRequest, and the actual
     * send happens afterwards in enviarFichaje.
     */
    private void registrarFichaje(String estado){
        // machineRecord is created only in cargarDetalle after JSON parsing succeeds. The local-data
        // path and an unusable answer hide the clock buttons, so this is not reached without it.
        machineRecord.tipo = "MAQUINARIA";
        if("entrada".equals(estado)){
            machineRecord.entryTime = Calendar.getInstance().getTime();
            machineRecord.exitTime = null;
            machineRecord.action = "entrada";
        }
        else {
            machineRecord.entryTime = null;
            machineRecord.exitTime = Calendar.getInstance().getTime();
            machineRecord.action = "salida";
        }

        AppUtils.buildClockRequest(machineRecord, getContentResolver());
    }

    /**
     * Fills the screen from local values without the label prefix that cargarDetalle adds. It
     * hides the document and contract headers, the special-state heading and the clock buttons,
     * because no ScanRecord is made on this path. A null or empty estado shows "--" through
     * mostrarEstadoGeneral.
     */
    private void mostrarDatosLocales(String matricula, String estado, String descripcion) {
        descripcionView.setText(descripcion);
        matriculaView.setText(matricula);
        mostrarEstadoGeneral(estado);
        cabeceraDocumentosView.setVisibility(View.GONE);
        cabeceraContrataView.setVisibility(View.GONE);
        estadosEspecialesView.setVisibility(View.GONE);
        botoneraLayout.setVisibility(View.GONE);
    }

    /**
     * Parses the server answer and fills the screen. Some reads are required and throw to the
     * outer catch: informacionContrata, informacionMaquinaria.informacionGeneral, estadoGeneral,
     * the contract-specific object and its fechaSalidaExpirada. That catch reports the error and
     * hides the buttons but keeps whatever was already drawn. The contract id, matricula, document
     * section and four banner flags each have their own catch.
     */
    private void cargarDetalle(String datos) {
        JSONObject machineData = null;
        JSONObject informacionContrata = null;
        JSONObject informacionMaquinaria = null;
        JSONObject informacionGeneral = null;
        JSONObject informacionDocumental = null;
        JSONObject documentos = null;
        JSONObject informacionMaquinariaEspecifica = null;
        JSONArray documentosDeUnTipo = null;
        String estadoGeneral = null;

        // Null or empty input skips to the final else, which reports the same format error as a
        // parse failure.
        if (datos != null && !datos.isEmpty()) {

            //Comprobamos si la cadena de ejemplo (cualquiera sería válida) es un JSON o un html -> así sabremos si es un error del servidor
            if(datos.startsWith("<html>")){
                // This path shows a Toast directly instead of going through ToastRunnable, and it
                // returns before any parsing. The prefix test is case-sensitive and needs the tag
                // at the very first character.
                Toast.makeText(getApplicationContext(), getString(R.string.error_servidor_formato_respuesta), Toast.LENGTH_SHORT).show();
                botoneraLayout.setVisibility(View.GONE);
                return;
            }
            try {
                // nextValue reads only the first value to learn the top-level type, and the text
                // is then parsed again in full. For a top-level array only the first element is
                // used, so [{...},{...}] shows one machine. A bare string or number makes the
                // JSONArray constructor throw into the outer catch.
                Object jsonObj = new JSONTokener(datos).nextValue();
                if (jsonObj instanceof JSONObject) {
                    machineData = new JSONObject(datos);
                } else {
                    machineData = new JSONArray(datos).getJSONObject(0);
                }

                // Not reached for a top-level array: an empty array makes getJSONObject(0) throw,
                // and the outer catch shows the format error and hides the clock buttons.
                if (machineData == null) return;

                // The record exists as soon as parsing reaches this point, even if a later
                // required read fails; the outer catch then hides the buttons that would use it.
                machineRecord = new ScanRecord();

                //Información de la contrata
                informacionContrata = machineData.getJSONObject("informacionContrata");
                AppUtils.setLabeledField(cifContrataView, getString(R.string.cif), informacionContrata, "cif");
                AppUtils.setLabeledField(descripcionContrataView, getString(R.string.descripcion), informacionContrata, "descripcion");

                // A missing or unreadable contract id is only logged, and the rest of the parsing
                // continues.
                try {
                    machineRecord.contractId = informacionContrata.getString("id");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }


                //Información de la maquinaria
                informacionMaquinaria = machineData.getJSONObject("informacionMaquinaria");
                informacionGeneral = informacionMaquinaria.getJSONObject("informacionGeneral");
                // When "matricula" is missing, the Intent's matricula is shown and stored instead,
                // so onCreate must set matriculaIntent before calling this method.
                try {

                    matriculaView.setText(getString(R.string.matricula) + ": " + informacionGeneral.getString("matricula"));
                    machineRecord.codMaquinaria = informacionGeneral.getString("matricula");

                }
                catch (Exception e){
                    matriculaView.setText(getString(R.string.matricula) + ": " + matriculaIntent);
                    machineRecord.codMaquinaria = matriculaIntent;
                }
                AppUtils.setLabeledField(descripcionView, getString(R.string.descripcion), informacionGeneral, "descripcion");
                // getString throws when estadoGeneral is absent, so control passes to the outer
                // catch with the contract and matricula fields already shown.
                estadoGeneral = informacionGeneral.getString("estadoGeneral");
                mostrarEstadoGeneral(estadoGeneral);

                //información documental de la maquinaria
                try {
                    // The whole document section shares one JSONException catch. A missing
                    // informacionDocumental or documentos skips only the cards, and parsing goes
                    // on to the contract-specific flags. informacionMaquinaria is fetched again by
                    // the same key.
                    informacionMaquinaria = machineData.getJSONObject("informacionMaquinaria");
                    informacionDocumental = informacionMaquinaria.getJSONObject("informacionDocumental");
                    documentos = informacionDocumental.getJSONObject("documentos");
                    // Each key of documentos is expected to name a document type whose value is an
                    // array of document objects.
                    Iterator x = documentos.keys();

                    // Crear las FICHAS de los documentos
                    LinearLayout.LayoutParams fichaTrabajadorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // These parameter objects are built once and reused for every card. Every card
                    // gets the 20-pixel top margin, a 50x50 light, a 100x140 icon frame and
                    // 10-pixel text margins.
                    fichaTrabajadorParams.setMargins(0, 20, 0, 0);

                    // Crear los iconos de los documentos y sus semáforos
                    ImageView fotoTrabajador;
                    LinearLayout.LayoutParams fotoTrabajadorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    fotoTrabajadorParams.width = 50;
                    fotoTrabajadorParams.height = 50;

                    // Crear los campos de texto de la informacion del documento
                    TextView infoTrabajador;
                    ViewGroup.MarginLayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    textParams.setMargins(10, 10, 10, 10);

                    LinearLayout.LayoutParams fotoDocumentoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    fotoDocumentoParams.width = 100;
                    fotoDocumentoParams.height = 140;

                    // obtener los documentos y pintarlos
                    while (x.hasNext()) {
                        // This catch covers one key. A value that is not an array, a non-string or
                        // missing estado, or a missing nombreDocumento or tipo ends that key's
                        // loop. The failing card and the rest of that type are dropped, while
                        // cards added earlier stay and the next key still runs.
                        try {
                            String key = (String) x.next();
                            documentosDeUnTipo = documentos.getJSONArray(key);

                            for (int i = 0; i < documentosDeUnTipo.length(); i++) {
                                JSONObject documento = documentosDeUnTipo.getJSONObject(i);


                                // ficha
                                LinearLayout fichaDocumento = new LinearLayout(this);
                                fichaDocumento.setOrientation(LinearLayout.HORIZONTAL);
                                fichaDocumento.setLayoutParams(fichaTrabajadorParams);
                                fichaDocumento.setBackgroundColor(0xeeeeeeff);
                                fichaDocumento.setPadding(10, 10, 10, 10);

                                // ficha -> foto
                                RelativeLayout fotoDocumento = new RelativeLayout(this);
                                fotoDocumento.setLayoutParams(fotoDocumentoParams);
                                fotoDocumento.setPadding(10, 10, 10, 10);
                                fotoTrabajador = new ImageView(this);
                                fotoTrabajador.setBackgroundResource(R.drawable.document_blue);
                                fotoDocumento.addView(fotoTrabajador);

                                // ficha -> foto -> semaforo
                                ImageView semaforo = new ImageView(this);
                                semaforo.setLayoutParams(fotoTrabajadorParams);
                                // The light is placed at 30,70 inside the 100x140 frame, over the
                                // lower part of the document icon. Its image arrives later from
                                // mostrarSemaforo.
                                semaforo.setX(30f);
                                semaforo.setY(70f);
                                mostrarSemaforo(semaforo, (String) documento.get("estado"));
                                fotoDocumento.addView(semaforo);

                                // ficha -> informacion
                                LinearLayout informacionDocumento = new LinearLayout(this);
                                informacionDocumento.setOrientation(LinearLayout.VERTICAL);

                                // ficha -> informacion -> nombre documento
                                TextView nombreDocumento = new TextView(this);
                                nombreDocumento.setText(documento.getString("nombreDocumento") + " (" +documento.getString("tipo")+ ")" );
                                nombreDocumento.setTextColor(Color.DKGRAY);
                                nombreDocumento.setLayoutParams(textParams);
                                informacionDocumento.addView(nombreDocumento);

                                // ficha -> informacion -> fecha caducidad
                                try {
                                    // Each optional line builds its TextView but adds it only
                                    // after the value is read. A missing fechaCaducidad,
                                    // fechaSubidaDocumento or observaciones therefore just leaves
                                    // that line out of the card.
                                    TextView fechaCaducidadDocumento = new TextView(this);
                                    fechaCaducidadDocumento.setText(getString(R.string.fecha_caducidad) + ": " + AppUtils.formatDate(documento.getString("fechaCaducidad")));
                                    fechaCaducidadDocumento.setTextColor(Color.rgb(130, 130, 130));
                                    fechaCaducidadDocumento.setLayoutParams(textParams);
                                    informacionDocumento.addView(fechaCaducidadDocumento);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // ficha -> informacion -> fecha subida documento
                                try {
                                    TextView fechaSubidaDocumento = new TextView(this);
                                    fechaSubidaDocumento.setText(getString(R.string.fecha_subida_documento) + ": " + AppUtils.formatDate(documento.getString("fechaSubidaDocumento")));
                                    fechaSubidaDocumento.setTextColor(Color.rgb(130, 130, 130));
                                    fechaSubidaDocumento.setLayoutParams(textParams);
                                    informacionDocumento.addView(fechaSubidaDocumento);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // ficha -> informacion -> observaciones
                                try {
                                    TextView observacionesDocumento = new TextView(this);
                                    observacionesDocumento.setText(getString(R.string.observaciones) + ": " + documento.getString("observaciones"));
                                    observacionesDocumento.setTextColor(Color.rgb(130, 130, 130));
                                    observacionesDocumento.setLayoutParams(textParams);
                                    informacionDocumento.addView(observacionesDocumento);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                                //pegar datos a la vista
                                fichaDocumento.addView(fotoDocumento);
                                fichaDocumento.addView(informacionDocumento);
                                // A card reaches the screen only here, after every required read
                                // for that document has passed.
                                documentosLayout.addView(fichaDocumento);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // información documental específica de la contrata
                informacionMaquinariaEspecifica = informacionMaquinaria.getJSONObject("informacionDocumentalMaquinariaEspecificaContrata");
                // When fechaSalidaExpirada is true, the whole button row is hidden and the message
                // is passed to ToastRunnable.
                if(informacionMaquinariaEspecifica.getBoolean("fechaSalidaExpirada")) {
                    //ocultar el boton de fichar salida
                    botoneraLayout.setVisibility(View.GONE);
                    //mostrar cartel diciendo que ya se informó la fecha de salida de la maquinaria
                    runOnUiThread(new Runnable() {
                        public void run()
                        {
                            // The call does nothing when no dialog is open, since ocultarProgreso
                            // checks for null.
                            ocultarProgreso();
                            new ToastRunnable(getApplicationContext(), getString(R.string.fecha_salida_informada_en_sistema));
                        }
                    });
                }

                // Each banner flag has its own catch. A missing or non-boolean value leaves that
                // banner as the layout set it and does not stop the flags after it.
                try {
                    if(informacionMaquinariaEspecifica.getBoolean("enAuditoria")) {
                        enAuditoriaLayout.setVisibility(View.VISIBLE);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }


                try {
                    if(informacionMaquinariaEspecifica.getBoolean("enVigilanciaEspecial")) {
                        enVigilanciaLayout.setVisibility(View.VISIBLE);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if(informacionMaquinariaEspecifica.getBoolean("enRecursoPreventivo")) {
                        recursoPreventivoLayout.setVisibility(View.VISIBLE);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if(informacionMaquinariaEspecifica.getBoolean("enGerem")) {
                        enGeremLayout.setVisibility(View.VISIBLE);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                // Views filled before the failure keep their values. Hiding the button row keeps
                // registrarFichaje from running on a partly filled record.
                e.printStackTrace();
                new ToastRunnable(this, getString(R.string.error_servidor_formato_respuesta));
                botoneraLayout.setVisibility(View.GONE);
            }


        } else {
            // Reached for null or empty input. The outcome matches a parse failure: an error
            // message and a hidden button row.
            new ToastRunnable(this, getString(R.string.error_servidor_formato_respuesta));
            botoneraLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Maps the one-letter status to label text and background: G to apto, R to no_apto, P to
     * pendiente, O to the deficinete string. Any other code, such as "X", gets the same text and
     * background as R. Null or empty shows "--" on grey with grey text; every coded case switches
     * the text to white.
     */
    private void mostrarEstadoGeneral(String estadoGeneral){
        if (estadoGeneral == null || "".equals(estadoGeneral)) {
            statusLabel.setBackgroundColor(0xffdddddd);
            statusLabel.setTextColor(0xff777777);
            statusLabel.setText("--");
        } else {
            switch (estadoGeneral) {
                case "G":
                    statusLabel.setText(getString(R.string.apto).toUpperCase());
                    statusLabel.setBackgroundColor(0xff91d457);
                    break;
                case "R":
                    statusLabel.setText(getString(R.string.no_apto).toUpperCase());
                    statusLabel.setBackgroundColor(0xffc44534);
                    break;
                case "P":
                    statusLabel.setText(getString(R.string.pendiente).toUpperCase());
                    statusLabel.setBackgroundColor(0xff4e7b8a);
                    break;
                case "O":
                    statusLabel.setText(getString(R.string.deficinete).toUpperCase());
                    statusLabel.setBackgroundColor(0xffe5a640);
                    break;
                default:
                    statusLabel.setText(getString(R.string.no_apto).toUpperCase());
                    statusLabel.setBackgroundColor(0xffc44534);
                    break;
            }
            statusLabel.setTextColor(0xffffffff);
        }
    }

    /**
     * Sets the light image after a 500 ms delay through the activity's Handler. A null estado or
     * any code other than G, R, P or O leaves the light with no image.
     */
    public void mostrarSemaforo(ImageView fotoView, String estado){
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if("G".equals(estado))
                    fotoView.setBackgroundResource(R.drawable.semaforo_verde);
                else if("R".equals(estado))
                    fotoView.setBackgroundResource(R.drawable.semaforo_rojo);
                else if("P".equals(estado))
                    fotoView.setBackgroundResource(R.drawable.semaforo_gris);
                else if("O".equals(estado))
                    fotoView.setBackgroundResource(R.drawable.semaforo_amarillo);
            }
        }, 500);
    }

    /**
     * Shows the progress dialog, clears any earlier cancellation and starts a new ClockInTask with
     * this activity as its listener. The answer comes back through onClockInResponse or
     * onClockInError.
     */
    public void enviarFichaje()
    {
        mostrarProgreso();
        cancelled = false;
        // The shared retry counter is reset for each new send; ApiConfig.entrada must already be
        // set by the caller, since ficharEntradaDetalle and ficharSalidaDetalle assign it before
        // this call.
        ApiConfig.retryCount = 0;
        new ClockInTask(getApplicationContext(), this).execute();
    }


    /**
     * Takes the clicked View, which it does not use, so it can serve as a click handler.
     * registrarFichaje runs first, so the record already holds the entry time when the flag is set
     * and the send starts.
     */
    public void ficharEntradaDetalle(View v)
    {
        registrarFichaje("entrada");
        ApiConfig.entrada = true;
        enviarFichaje();
    }

    /**
     * Same sequence as ficharEntradaDetalle, but stamps an exit time and sets ApiConfig.entrada to
     * false.
     */
    public void ficharSalidaDetalle(View v)
    {
        registrarFichaje("salida");
        ApiConfig.entrada = false;
        enviarFichaje();
    }

    /**
     * Runs the dismissal on the UI thread, so it may be called from any thread. A call with no
     * open dialog does nothing.
     */
    public void ocultarProgreso(){
        runOnUiThread(new Runnable() {
            public void run()
            {
                if(progressDialog != null) {
                    // The field is cleared, so a later mostrarProgreso creates a new dialog
                    // instead of showing this one again.
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    @Override
    public void onClockInError(final String text) {
        runOnUiThread(new Runnable() {
            public void run()
            {
                ocultarProgreso();
                new ToastRunnable(getApplicationContext(), text);
            }
        });
    }

    @Override
    public void onClockInResponse(final String text) {
        // After a server response the app goes to the scan screen and passes the result text under
        // "resultadoFichar", unless the user cancelled; this activity is not finished here.
        ocultarProgreso();
        if (cancelled) return;
        Intent i = new Intent(this, ScanActivity.class);
        i.putExtra("resultadoFichar", text);
        startActivity(i);
    }

    /**
     * Creates and shows a dialog only when none is open, so repeated calls during one request show
     * a single dialog. Touches outside do not close it. The negative button closes it and marks
     * the request cancelled.
     */
    public void mostrarProgreso()
    {
        runOnUiThread(new Runnable() {
            public void run()
            {
                if(progressDialog == null) {
                    progressDialog = new ProgressDialog(DetalleDeMaquinariaActivity.this);
                    progressDialog.setMessage(getString(R.string.conectando_servidor) + "...");
                    progressDialog.setCancelable(true);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                            getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancelling sets the flag that onClockInResponse reads and closes the
                                    // dialog; the ClockInTask already started is not stopped.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView, because the platform rejects
        // window features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_detalle_maquinaria);

        titleView = findViewById(R.id.apptitle);
        titleView.setText(getString(R.string.documentacion_maquinaria));
        Intent i = getIntent();

        //Obtenemos la información y la mostramos
        String info = i.getExtras().getString("infoMaquinaria");
        // getExtras() is used without a null check, so this screen needs an Intent with extras.
        // matriculaIntent is read before cargarDetalle runs, because that method falls back to it.
        matriculaIntent = i.getExtras().getString("matricula");
        String origen = i.getExtras().getString("origen");
        // Every view is bound before either loading path runs, since both paths write to these
        // fields.
        matriculaView = findViewById(R.id.matricula);
        cifContrataView = findViewById(R.id.cifContrata);
        descripcionContrataView = findViewById(R.id.descripcionContrata);
        descripcionView = findViewById(R.id.descripcion);
        statusLabel = findViewById(R.id.zonaApto);
        fotoView = findViewById(R.id.foto);
        documentosLayout = findViewById(R.id.documentos);
        botoneraLayout = findViewById(R.id.botoneraFicharDetalle);

        enAuditoriaLayout = findViewById(R.id.enAuditoria);
        enVigilanciaLayout = findViewById(R.id.enVigilanciaEspecial);
        recursoPreventivoLayout = findViewById(R.id.esRecursoPreventivo);
        enGeremLayout = findViewById(R.id.enGerem);

        cabeceraDocumentosView = findViewById(R.id.cabeceraDocumentos);
        cabeceraContrataView = findViewById(R.id.cabeceraContrata);
        estadosEspecialesView = findViewById(R.id.estadosEspeciales);


        // Only this exact origen value selects the local path. Any other value, or none, treats
        // infoMaquinaria as server JSON, and a null info reaches cargarDetalle's error branch.
        if("BuscarTrabajadorActivityLocal".equals(origen)){
            String matriculaM = i.getExtras().getString("matriculaMaquinariaLocal");
            String estadoM = i.getExtras().getString("estadoMaquinariaLocal");
            String descripcionM = i.getExtras().getString("descripcionMaquinariaLocal");
            mostrarDatosLocales(matriculaM, estadoM, descripcionM);
        }
        else{
            cargarDetalle(info);
        }
    }

    /**
     * Click handler that finishes this screen, which returns to the activity below it in the back
     * stack.
     */
    public void returnToMain(View v){
        finish();
    }
}
