/*
 * Static helpers for a scan-based attendance app: they turn scanned text into ScanRecord objects,
 * build the JSON bodies for server calls, keep encrypted local copies of the worker and machine
 * lists for offline lookup, and show messages. Most request builders write their result into the
 * shared ApiConfig.requestJson, or null on failure, instead of returning it, so a caller must
 * build and then read it before another builder overwrites it. Every builder sends
 * ApiConfig.locale, which loadLocale fills, and the device id from getAndroidId. The
 * saveMachineCache and saveWorkerCache methods write the encrypted files that findLocalMachine and
 * findLocalWorker read back, each after setting the EncryptedFiles password from
 * ApiConfig.encryptionKey. A ScanRecord from parseScan carries the action and timestamp that
 * buildClockRequest and buildPendingBatches read, and saveRecord adds records to the two pending
 * lists that buildPendingBatches splits into upload batches.
 */
package app.attendance;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.quavalio.barcodescanningapp.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.model.ApiConfig;
import app.model.ScanRecord;

public class AppUtils {

    /**
     * Shared across calls, but clearCredentials, saveMachineCache and saveWorkerCache each
     * reassign it from the same preferences file before use, so no method relies on a value left
     * by an earlier call.
     */
    private static SharedPreferences prefs = null;
    /**
     * Used by buildPendingBatches and buildClockRequest for the fecha field; the pattern has no
     * zone and no milliseconds, so times are written to the second in the device's default time
     * zone.
     */
    public static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Returns the JSON text instead of storing it in ApiConfig.requestJson; the result has the
     * shape {locale, request:{idDispositivo, foto:true}}, and an empty string stands for any
     * failure.
     */
    public static String buildPhotoRequest(ContentResolver cr) {
        try {
            String device_id = AppUtils.getAndroidId(cr);
            JSONObject json_info, json_request;

            // JSON de la info general
            json_info = new JSONObject();
            json_info.accumulate("locale", ApiConfig.locale);
            // JSON de la request
            json_request = new JSONObject();
            json_request.accumulate("idDispositivo", device_id);
            // foto is the JSON boolean true, whereas isRun in buildWorkerRequest is sent as the
            // string "true".
            json_request.accumulate("foto", true);

            // Lo metemos a un JSON GENERAL para estar acorde con la estructura definida
            // por el back
            json_info.put("request", json_request);

            return json_info.toString();

        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * JSON con los datos de la máquina.
     */
    public static void buildPlateRequest(String matricula, ContentResolver cr) {
        try {
            String device_id = AppUtils.getAndroidId(cr);
            JSONObject json_info, json_request;

            // JSON de la info general
            json_info = new JSONObject();
            json_info.accumulate("locale", ApiConfig.locale);
            // JSON de la request
            json_request = new JSONObject();
            json_request.accumulate("matricula", matricula);
            json_request.accumulate("idDispositivo", device_id);

            // Lo metemos a un JSON GENERAL para estar acorde con la estructura definida
            // por el back
            json_info.put("request", json_request);

            // Stored rather than returned: the caller reads ApiConfig.requestJson afterwards, and
            // the catch below sets it to null so a failure never leaves the previous builder's
            // text in place.
            ApiConfig.requestJson = json_info.toString();

        } catch (Exception ex) {
            ex.printStackTrace();
            ApiConfig.requestJson = null;
        }
    }

    /**
     * JSON con los datos del trabajador.
     */
    public static void buildNifRequest(String nif, ContentResolver cr) {
        try {
            String device_id = AppUtils.getAndroidId(cr);
            JSONObject json_info, json_request;

            // JSON de la info general
            json_info = new JSONObject();
            json_info.accumulate("locale", ApiConfig.locale);
            // JSON de la request
            json_request = new JSONObject();
            json_request.accumulate("nifTrabajador", nif);
            json_request.accumulate("idDispositivo", device_id);

            // Lo metemos a un JSON GENERAL para estar acorde con la estructura definida
            // por el back
            json_info.put("request", json_request);

            ApiConfig.requestJson = json_info.toString();

        } catch (Exception ex) {
            ex.printStackTrace();
            ApiConfig.requestJson = null;
        }
    }

    /**
     * Unlike the other builders, idObra and idDispositivo sit at the top level beside locale, with
     * no nested request object.
     */
    public static void buildWorkOrderRequest(ContentResolver cr, String workorderId) {
        try {
            String device_id = AppUtils.getAndroidId(cr);
            JSONObject json_info;

            // JSON de la info general
            json_info = new JSONObject();
            json_info.accumulate("locale", ApiConfig.locale);
            json_info.accumulate("idDispositivo", device_id);
            json_info.accumulate("idObra", workorderId);

            ApiConfig.requestJson = json_info.toString();

        } catch (Exception ex) {
            ex.printStackTrace();
            ApiConfig.requestJson = null;
        }
    }

    public static void buildWorkerRequest(ScanRecord scanrecord, ContentResolver cr) {
        try {
            String device_id = AppUtils.getAndroidId(cr);
            JSONObject json_info, json_request;

            // JSON de la request
            json_request = new JSONObject();
            // A RUN counts as present only when it is not null, not the text "null" and not empty;
            // then it is sent under trabajadorNif with isRun as the string "true" and no contract.
            // Otherwise codTrabajador goes under trabajadorNif and contrataId is added only when
            // non-null.
            if(scanrecord.run!=null && !"null".equals(scanrecord.run) && !"".equals(scanrecord.run)){
                json_request.accumulate("trabajadorNif", scanrecord.run);
                json_request.accumulate("isRun", "true");
            }else{
                if (scanrecord.contractId != null) json_request.accumulate("contrataId", scanrecord.contractId);
                json_request.accumulate("trabajadorNif", scanrecord.codTrabajador);
            }

            json_request.accumulate("idDispositivo", device_id);

            // JSON de la info general
            json_info = new JSONObject();
            // Lo metemos a un JSON GENERAL para estar acorde con la estructura definida
            // por el back
            json_info.put("request", json_request);
            // idDispositivo goes both inside request and at the top level. accumulate on a key not
            // yet present acts like put, while a second accumulate on the same key would turn its
            // value into an array.
            json_info.accumulate("idDispositivo", device_id);
            json_info.accumulate("locale", ApiConfig.locale);

            ApiConfig.requestJson = json_info.toString();

        } catch (Exception ex) {
            ex.printStackTrace();
            ApiConfig.requestJson = null;
        }
    }

    /**
     * Genera el JSON con los datos de petición de la información de la máquina.
     * Recibe la data (ScanRecord) con la información de la máquina y el contentResolver del Android.
     * Obtenemos el id del dispositivo y el locale para generar toda la información de la máquina.
     * @param scanrecord ScanRecord con los datos de la máquina.
     * @param cr ContentResolver
     */
    public static void buildContractMachineRequest(ScanRecord scanrecord, ContentResolver cr) {
        try {
            JSONObject json_info, json_request;

            // JSON de la request
            json_request = new JSONObject();

            // contrataId is left out when null; the device id is added further down to request,
            // not to the outer object.
            if(scanrecord.contractId !=null) json_request.accumulate("contrataId", scanrecord.contractId);

            json_request.accumulate("matricula", scanrecord.codMaquinaria);
            // JSON de la info general
            json_info = new JSONObject();
            json_info.accumulate("locale", ApiConfig.locale);
            // Lo metemos a un JSON GENERAL para estar acorde con la estructura definida
            // por el back
            String device_id = AppUtils.getAndroidId(cr);
            json_request.accumulate("idDispositivo", device_id);
            json_info.put("request", json_request);

            ApiConfig.requestJson = json_info.toString();

        } catch (Exception ex) {
            ex.printStackTrace();
            ApiConfig.requestJson = null;
        }
    }

    public static void buildMachineWorkRequest(ScanRecord scanrecord, ContentResolver cr) {
        try {
            String device_id = AppUtils.getAndroidId(cr);
            JSONObject json_info, json_request;

            // JSON de la info general
            json_info = new JSONObject();
            json_info.accumulate("locale", ApiConfig.locale);

            // JSON de la request
            json_request = new JSONObject();
            // A null matricula or workOrderId leaves that key out, because accumulate on a new key
            // behaves as put and put with a null value removes the mapping.
            json_request.accumulate("matricula", scanrecord.codMaquinaria);
            json_request.accumulate("idObra", scanrecord.workOrderId);
            json_request.accumulate("idDispositivo", device_id);


            // Lo metemos a un JSON GENERAL para estar acorde con la estructura definida
            // por el back
            json_info.put("request", json_request);

            ApiConfig.requestJson = json_info.toString();

        } catch (Exception ex) {
            ex.printStackTrace();
            ApiConfig.requestJson = null;
        }
    }

    /**
     * A flat object built from ApiConfig.userName and ApiConfig.password plus device id and
     * locale; those fields must be set before this call.
     */
    public static void buildLoginRequest(ContentResolver cr) {
        try {
            String device_id = AppUtils.getAndroidId(cr);
            JSONObject json_info;

            json_info = new JSONObject();
            json_info.accumulate("userName", ApiConfig.userName);
            json_info.accumulate("password", ApiConfig.password);
            json_info.accumulate("idDispositivo", device_id);
            json_info.accumulate("locale", ApiConfig.locale);
            ApiConfig.requestJson = json_info.toString();

        } catch (Exception ex) {
            ex.printStackTrace();
            ApiConfig.requestJson = null;
        }
    }

    /**
     * 401 and 403 map to their own strings; any other code falls back to the generic server
     * message with the code appended, so 500 gives that message followed by " Error: 500".
     */
    public static String getErrorMessage(int id, Context context){
        switch (id) {
            case 401:
                return context.getString(R.string.error_no_autorizado_a_realizar_esta_accion);
            case 403:
                return context.getString(R.string.error_no_tiene_permisos);
            default:
                return context.getString(R.string.error_servidor) + " Error: " + id;
        }
    }

    public static void loadLocale(Context context){
        // Only the language part is kept, so an es_ES configuration stores "es" in
        // ApiConfig.locale, the value every request builder here sends; it must run before
        // requests are built.
        Locale appLoc = context.getResources().getConfiguration().locale;
        String lang = appLoc.getLanguage();
        ApiConfig.locale = lang;
    }

    public static void showMessage(Activity vview, String message){
        // 3000 is passed to Snackbar as a custom duration in milliseconds, so the message stays
        // for three seconds.
        showMessageFor(vview, message, 3000);
    }

    public static void showMessageFor(Activity vview, String message, int duration){
        showSnackbar(vview, message, duration);
    }

    public static void showSnackbar(Activity activity, String message, int duration){
        // The root view above the content frame serves as the Snackbar anchor; Snackbar.make
        // searches upward from it for a suitable parent.
        View view =  activity.findViewById(android.R.id.content).getRootView();

        Snackbar snackbar = Snackbar.make(view, message, duration);

        TextView mainTextView = snackbar.getView().findViewById(R.id.snackbar_text);
        // Lets messages of up to three lines show in full, which matters for server error texts
        // passed in from checkResponseError.
        mainTextView.setMaxLines(3);
        snackbar.show();
    }

    public static boolean isGmsInstalled(Context context) {
        boolean result = false;
        final PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> applications = pm.getInstalledApplications(0);
        for (ApplicationInfo app : applications) {
            // Compares each installed package name exactly; the result is true if any one equals
            // the Play services package name.
            if (app.packageName.compareTo("com.google.android.gms") == 0) {
                result = true;
            }
        }
        return result;
    }

    public static void clearCredentials(Context context) {
        // Removes the stored username, password, token and expiry in one batch; commit writes
        // synchronously and returns only after the write.
        prefs = context.getSharedPreferences("PreferenciasQuavalio", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.remove("username");
        prefsEditor.remove("password");
        prefsEditor.remove("token");
        prefsEditor.remove("caducidad");
        prefsEditor.commit();
    }

    public static ScanRecord findLocalMachine(String maquina, Context context) {

        // The parsed list is kept in ApiConfig.localMachines as a side effect; clearing it first
        // means a failed read leaves null there rather than an older list.
        ApiConfig.localMachines = null;
        ScanRecord scanrecord = null;
        Boolean encontrado = false;
        ScanRecord rec = new ScanRecord();
        File baseDir = context.getFilesDir();
        File dest = null;

        // The key is padded and set before every read, matching how saveMachineCache sets it
        // before writing the same file.
        EncryptedFiles.setPassword(EncryptedFiles.padKey(ApiConfig.encryptionKey));

        dest = new File(baseDir + "/copiaLocalMaquinarias.json");

        String sMaquinarias = EncryptedFiles.readEncrypted(dest.toString());

        try {
            // Unreadable or non-array content makes the lookup return null, the same result as no
            // match.
            ApiConfig.localMachines = new JSONArray(sMaquinarias);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        int tam = ApiConfig.localMachines.length();
        for (int j = 0; j < tam && !encontrado; j++) {
            JSONObject jsonMaquina;
            try {
                jsonMaquina = (JSONObject) ApiConfig.localMachines.get(j);
                rec.codMaquinaria = jsonMaquina.getString("matricula");
                // The plate comparison ignores case, so "abc123" matches a stored "ABC123"; the
                // encontrado flag stops the loop at the first match.
                if (maquina.toUpperCase().equals(rec.codMaquinaria.toUpperCase())) {
                    rec.estado = jsonMaquina.getString("estadoGeneral");
                    rec.descripcionMaquinaria = jsonMaquina.getString("descripcion");
                    encontrado = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Any entry missing matricula, estadoGeneral or descripcion aborts the whole
                // search with null, even if a later entry would have matched.
                return null;
            }
        }

        if (encontrado) {
            // rec is reused across iterations; it is returned only when found, at which point its
            // fields hold the matching entry.
            return rec;
        }

        return scanrecord;
    }

    /**
     * Busca un trabajador y realiza sus comprobaciones en el fichero local con el que se cuenta.
     */
    public static ScanRecord findLocalWorker(String nifTexto, String contrata, Context context) {

        ScanRecord rec = new ScanRecord();
        // Cleared first so that a failed read leaves ApiConfig.localWorkers null instead of a
        // previous list.
        ApiConfig.localWorkers = null;
        Boolean encontrado = false;
        File baseDir = context.getFilesDir();
        File dest;

        EncryptedFiles.setPassword(EncryptedFiles.padKey(ApiConfig.encryptionKey));
        dest = new File(baseDir + "/copiaLocalTrabajadores.json");
        String sTrabajadores = EncryptedFiles.readEncrypted(dest.toString());
        try {
            ApiConfig.localWorkers = new JSONArray(sTrabajadores);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        for (int j = 0; j < ApiConfig.localWorkers.length() && !encontrado; j++) {
            JSONObject jsonTrabajador;
            try {
                jsonTrabajador = (JSONObject) ApiConfig.localWorkers.get(j);
                rec.nif = jsonTrabajador.getString("nifTrabajador");
                // An empty idContrata in the file becomes "", which can then equal an empty
                // contrata argument.
                if (!jsonTrabajador.getString("idContrata").isEmpty()) {
                    rec.contractId = jsonTrabajador.getString("idContrata");
                } else {
                    rec.contractId = "";
                }

                // A match needs the NIF equal ignoring case and either the same contract or an
                // empty contrata argument, which accepts any contract; with contrata "" the first
                // entry with that NIF wins.
                if (nifTexto.toUpperCase().equals(rec.nif.toUpperCase()) &&
                        (rec.contractId.equals(contrata) || contrata.equals(""))) {
                    rec.nombreApellidos = jsonTrabajador.getString("nombreApellidos");
                    rec.estado = jsonTrabajador.getString("estadoGeneral");
                    rec.accesoObra = jsonTrabajador.getString("accesoObra");
                    rec.acreditacion = jsonTrabajador.getString("acreditacion");

                    encontrado = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        if (encontrado) {
            return rec;
        }

        // null covers both "not found" and "file unreadable", so callers cannot tell the two
        // apart.
        return null;
    }

    public static String labelPrefix(String label) {
        // An empty label yields no prefix, so setLabeledField shows just the value; the label
        // "Estado" yields "Estado: ".
        if ("".equals(label)) {
            return "";
        } else {
            return label + ": ";
        }
    }

    /**
     * Genera el contenido de un TextView compuesto por label y dato
     *
     * @param tv       textView Objeto TextView donde se mostrará el campo+valor
     * @param field    label String con el campo a mostar antes de los :
     * @param json_obj JSONObject Objeto que contiene la información
     * @param key      Atributo Json con el dato buscado.
     */
    public static void setLabeledField(TextView tv, String field, JSONObject json_obj, String key) {
        try {
            // The value is shown only when the key exists and is non-empty: field "Estado" with
            // value "abc" gives "Estado: abc", an empty value gives "Estado: -", and a missing key
            // makes getString throw, which the catch turns into the same dash.
            tv.setText((json_obj != null && json_obj.getString(key) != null && !"".equals(json_obj.getString(key))) ? labelPrefix(field) + json_obj.getString(key) : labelPrefix(field) + "-");
        } catch (Exception e) {
            tv.setText(labelPrefix(field) + "-");
        }
    }

    /**
     * Genera el contenido de un TextView compuesto por label y dato
     *
     * @param tv         TextView Objeto TextView donde se mostrará el campo+valor
     * @param field      String con el campo a mostar antes de los :
     * @param json_obj   JSONObject Objeto que contiene la información
     * @param key_nombre Atributo Json con el dato buscado nombre
     * @param key2       Atributo Json con el dato buscado apellido
     */
    public static void setLabeledFieldPair(TextView tv, String field, JSONObject json_obj, String key_nombre, String key2) {
        try {
            // Only the key names are checked up front; the two values are joined with one space,
            // and a missing key throws inside getString and falls to the catch, which shows the
            // dash.
            tv.setText((
                    json_obj == null ||
                            key_nombre == null || "".equals(key_nombre) ||
                            key2 == null || "".equals(key2)) ?
                    labelPrefix(field) + "-" :
                    labelPrefix(field) +
                            json_obj.getString(key_nombre) +
                            " " +
                            json_obj.getString(key2));
        } catch (Exception e) {
            tv.setText(labelPrefix(field) + "-");
        }
    }

    public static Boolean checkResponseError(String jsonString, Activity context) {

        String error = null;
        JSONObject jsonObject;
        try {
            // JSONTokener reads only the first value to decide the shape, so either an object or
            // an array whose first element holds the error key is accepted.
            Object json = new JSONTokener(jsonString).nextValue();
            if (json instanceof JSONObject) jsonObject = new JSONObject(jsonString);
            else jsonObject = new JSONArray(jsonString).getJSONObject(0);

            error = jsonObject.getString("error");
        } catch (JSONException e) {
            // A parse failure, an empty array or a response without an error key all leave error
            // null.
            e.printStackTrace();
        }

        if (error != null) showMessage(context, error);

        // True means no error key was found and nothing was shown; false means the error text was
        // shown as a Snackbar.
        return (error == null) ? true : false;
    }

    public static Boolean isValidWorkerCode(String code) {
        Boolean esValido = false;

        // Requires the literal NO followed by exactly seven digits: NO1234567 passes, while
        // NO123456 and no1234567 fail. extractNoCode produces strings of this shape.
        if (code.matches("^NO[0-9]{7}$"))
            esValido = true;

        return esValido;
    }

    public static String getDexChecksum(Context context) throws IOException {
        ZipFile zf = new ZipFile(context.getPackageCodePath());
        ZipEntry ze = zf.getEntry("classes.dex");
        // Reads the CRC-32 that the APK's zip directory stores for classes.dex; it is returned as
        // a decimal string.
        long time = ze.getCrc();
        // The zip is closed before the value is formatted, so no file handle outlives the call.
        zf.close();

        return Long.toString(time);
    }

    public static void downloadPhoto(String url_foto, String nif, Context context) {

        String error = null;
        FileOutputStream fos;

        // An empty URL skips the download and only logs.
        if (!"".equals(url_foto)) {
            try {
                //Declaramos la URL
                URL url = new URL(url_foto);
                Map<String, String> mapHeaders = new HashMap<String, String>();
                // The bearer token goes into the header map, which is handed first to prepare and
                // then to openStream, in that order.
                String token = ApiConfig.getToken();
                mapHeaders.put("Authorization", "Bearer " + token);
                AuthHeaderInterceptor interceptor = new AuthHeaderInterceptor(context);
                interceptor.prepare(url_foto, mapHeaders);

                //Abrimos la conexión
                ByteArrayOutputStream out_final = new ByteArrayOutputStream();
                // The whole image is buffered in memory in 1024-byte chunks before anything is
                // written, so a failed read leaves no partial file on disk; try-with-resources
                // closes the stream either way.
                try (InputStream in = new BufferedInputStream(interceptor.openStream(url_foto, mapHeaders))) {
                    //Leemos la foto
                    byte[] buf = new byte[1024];
                    int n = 0;
                    //Hacemos un bucle mientras obtenemos los bytes
                    while (-1 != (n = in.read(buf))) {
                        out_final.write(buf, 0, n);
                    }
                } //Cerramos la conexión, también si la lectura falla

                out_final.close();
                byte[] response = out_final.toByteArray();

                //Grabamos la fotografía
                File dir_image = new File(context.getFilesDir() + File.separator + "images");

                if (!dir_image.exists()) dir_image.mkdirs();

                File photoFile = new File(dir_image, "foto_" + nif + ".jpg");
                // The canonical photo path must lie inside the images directory; a nif such as
                // "../x" resolves outside it and raises an IOException, which the handler below
                // logs.
                if (!photoFile.getCanonicalPath().startsWith(dir_image.getCanonicalPath() + File.separator)) {
                    throw new IOException("Ruta de foto no válida para " + nif);
                }

                fos = new FileOutputStream(photoFile);
                try {
                    fos.write(response);
                } finally {
                    fos.close();
                }

                Log.i("LOG_INFO", "Foto descargada deURL=" + url_foto);
            } catch (FileNotFoundException fnfe) {
                Log.i("LOG_INFO", "Error foto no encontrada en URL=" + fnfe.getMessage());
            } catch (IOException ioex) {
                error = "Error Guardando foto=" + ioex.getMessage();
                Log.i("LOG_INFO", error);
                ioex.printStackTrace();
            } catch (Exception e) {
                // Every failure is only logged and the method never throws, so saveWorkerCache
                // carries on with the next worker.
                error = "Error Descargando foto=" + e.getMessage();
                Log.i("LOG_INFO", error);
                e.printStackTrace();
            }
        } else {
            Log.i("LOG_INFO", "Descargando foto CANCALADO");
        }

    }

    /**
     * Extrae el código NO del contenido del escaneo (QR código).
     *
     * @param scanResult Resultado del escaneo.
     */
    public static String extractNoCode(String scanResult) {
        // Only an 18-character scan qualifies: the seven characters at positions 11 to 17 are
        // trimmed and prefixed with NO, so a scan ending in "1234567" becomes "NO1234567". Any
        // other length returns "".
        if (scanResult.length() == 18)
            return "NO" + new String(scanResult).substring(11, 18).trim();

        return "";
    }

    /**
     * Extrae el código RUN del contenido del escaneo.
     *
     * @param scanResult Resultado del escaneo.
     */
    public static String extractRunCode(String scanResult) {

        String extracted = "";

        // The RUN value runs from just after "?RUN=" (5 characters, hence the +5) up to the next
        // "&", or to the end when RUN is the last parameter. For example, "...?RUN=12345678-9&x=1"
        // yields "12345678-9".
        if (scanResult.indexOf("?RUN=") > -1) {

            int posIniRun = scanResult.indexOf("?RUN=");
            int posfinRun = scanResult.indexOf("&", posIniRun);
            if (posfinRun < 0) posfinRun = scanResult.length();
            extracted = new String(scanResult).substring(posIniRun + 5, posfinRun);
        } else if (scanResult.length() == 420) {
            extracted = new String(scanResult).substring(0, 9);
        } else {
            return "";
        }

        return extracted.trim();
    }

    /**
     * Código Android ID.
     * @param cr ContentResolver
     */
    public static String getAndroidId(ContentResolver cr) {
        // This ANDROID_ID value is what every request builder in this class sends as
        // idDispositivo.
        return Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
    }

    /**
     * Generacion del sacanrecord en función del escaneo
     * @param scanResult Resultado del escaneo
     * @param noCode     si es verdadero no se registra entrada ni salida
     */
    public static ScanRecord parseScan(String scanResult, Boolean noCode) {

        String extracted = "";
        ScanRecord scanrecord = new ScanRecord();

        // With noCode set, the record gets no action, timestamp or tipo; JSON scans fill contract,
        // worker code, RUN and plate from the keys idC, codT and codM.
        if (noCode) {
            try {
                JSONObject js = new JSONObject(scanResult);
                // Del trabajador extraemos datos
                scanrecord.parseIdContrata(js, "idC");
                scanrecord.parseCodTrabajador(js, "codT");
                // parseCodTrabajador and parseRun both read the same codT key.
                scanrecord.parseRun(js,"codT");
                scanrecord.parseCodMaquinaria(js,"codM");
                return scanrecord;
            } catch (JSONException e) {
                // Text that is not JSON is first tried as a RUN; only when that yields an empty
                // string does the method fall through to the NO-code extraction at the end.
                extracted = extractRunCode(scanResult);
                scanrecord.run = extracted;
                if (extracted != null && extracted != "") {//se trata de un código RUN
                    return scanrecord;
                }
            }

        } else {
            // The direction comes from the global ApiConfig.entrada. Exactly one of entryTime or
            // exitTime is set to now, and action matches it, because the batch and clock builders
            // pick the timestamp by action.
            if (ApiConfig.entrada) {
                scanrecord.entryTime = Calendar.getInstance().getTime();
                scanrecord.exitTime = null;
                scanrecord.action = "entrada";
            } else {
                scanrecord.entryTime = null;
                scanrecord.exitTime = Calendar.getInstance().getTime();
                scanrecord.action = "salida";
            }

            try {
                JSONObject js = new JSONObject(scanResult);

                Log.i("LOG_SCAN", "scanResult" + scanResult);
                scanrecord.parseIdContrata(js, "idC");
                scanrecord.parseCodMaquinaria(js,"codM");

                // A non-empty codM marks a machine scan, whose state comes from est; otherwise it
                // is a worker, whose state comes from estado.
                if(!"".equals(scanrecord.codMaquinaria)){
                    scanrecord.tipo = "MAQUINARIA";
                    scanrecord.parseEstMaquinaria(js, "est");
                } else {
                    scanrecord.tipo = "TRABAJADOR";
                    scanrecord.parseEstado(js,"estado");
                    scanrecord.parseCodTrabajador(js,"codT");
                    scanrecord.parseRun(js,"codT");
                }

                return scanrecord;
            } catch (JSONException e) {
                // Text that is not JSON is always treated as a worker scan, whether it turns out
                // to hold a RUN or a NO code.
                scanrecord.tipo = "TRABAJADOR";
                extracted = extractRunCode(scanResult);
                scanrecord.run = extracted;
                if (extracted != null && extracted != "") {//se trata de un código RUN
                    return scanrecord;
                }
            }
        }

        // Last resort for both branches: nif and codTrabajador receive the same NO code, or ""
        // when the scan is not 18 characters long.
        scanrecord.nif = scanrecord.codTrabajador = extractNoCode(scanResult);
        return scanrecord;
    }

    public static void saveRecord(ScanRecord scanrecord, Context context) {
        // Records taken in forced offline mode go to pendingNoSession and all others to
        // pendingWithSession; buildPendingBatches later reads one list or the other.
        if (ApiConfig.forcedOfflineMode) {
            ApiConfig.pendingNoSession.add(scanrecord);
        } else {
            ApiConfig.pendingWithSession.add(scanrecord);
        }

        // A Toast needs a Looper on the calling thread, so a background caller without one gets a
        // Looper prepared here.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        try {
            // Both pending lists are persisted through PendingXmlWriter; the record stays in its
            // in-memory list even if this write fails and the error toast is shown.
            PendingXmlWriter.savePending(context);
            Toast.makeText(context, context.getString(R.string.mensaje_guardar), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.error_guardar), Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean saveMachineCache(String string_machines, Context context) {

        JSONObject jsonInfoContrata;
        JSONObject jsonInfoMaquina;
        JSONObject jsonEntrada;
        JSONArray jsonArrayMaquinas = null;
        JSONArray jsonArrayMaquinasContrata = null;
        JSONArray jsonEntradaArray = new JSONArray();

        boolean result = false;

        try {
            jsonEntrada = new JSONObject(string_machines);
            // Flattens informacionContratas[].informacionMaquinarias[].informacionGeneral into one
            // array of objects with matricula, codigoMaquinaria, estadoGeneral and descripcion,
            // the keys findLocalMachine reads back.
            jsonArrayMaquinas = (JSONArray) jsonEntrada.get("informacionContratas");

            for (int i = 0; i < jsonArrayMaquinas.length(); i++) {
                jsonInfoContrata = (JSONObject) jsonArrayMaquinas.get(i);
                jsonArrayMaquinasContrata = (JSONArray) jsonInfoContrata.get("informacionMaquinarias");

                for (int j = 0; j < jsonArrayMaquinasContrata.length(); j++) {
                    jsonInfoMaquina = (JSONObject) jsonArrayMaquinasContrata.get(j);
                    jsonInfoMaquina = jsonInfoMaquina.getJSONObject("informacionGeneral");

                    String matricula = jsonInfoMaquina.getString("matricula");
                    String codigoMaquinaria = jsonInfoMaquina.getString("codigoMaquinaria");
                    String estadoGeneral = jsonInfoMaquina.getString("estadoGeneral");
                    // A missing key in any entry throws, and the outer catch returns false without
                    // writing the file or touching the preferences.
                    String descripcion = jsonInfoMaquina.getString("descripcion");

                    JSONObject jsonElemento = new JSONObject();
                    jsonElemento.accumulate("matricula", matricula);
                    jsonElemento.accumulate("codigoMaquinaria", codigoMaquinaria);
                    jsonElemento.accumulate("estadoGeneral", estadoGeneral);
                    jsonElemento.accumulate("descripcion", descripcion);
                    jsonEntradaArray.put(jsonElemento);
                }
            }

            prefs = context.getSharedPreferences("PreferenciasQuavalio", Context.MODE_PRIVATE);

            EncryptedFiles.setPassword(EncryptedFiles.padKey(ApiConfig.encryptionKey));

            try {
                File baseDir = context.getFilesDir();
                if (!baseDir.exists()) baseDir.mkdirs();

                // Written encrypted with the key set just above; findLocalMachine reads it back
                // with the same padded key.
                EncryptedFiles.writeEncrypted(baseDir + "/copiaLocalMaquinarias.json", jsonEntradaArray.toString());

                final SharedPreferences.Editor prefsEditor = prefs.edit();
                // The update time is stored in epoch milliseconds and local-database use is
                // enabled only after the file write has succeeded.
                prefsEditor.putLong("fechaActualizacionBaseDeDatosLocal", Calendar.getInstance().getTime().getTime());
                prefsEditor.putBoolean("usarBaseDatosLocal", true);
                prefsEditor.commit();
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stays false unless both parsing and writing succeeded.
        return result;
    }

    public static boolean saveWorkerCache(String string_workers, Context context) {

        JSONObject jsonInfoContrata;
        JSONObject jsonInfoTrabajador;
        JSONObject jsonEntrada;
        JSONArray jsonInfoTrabajadoresArray;
        JSONArray jsonArrayTrabajadores = null;
        JSONArray jsonEntradaArray = new JSONArray();

        try {
            jsonEntrada = new JSONObject(string_workers);
            // Same flattening as the machine cache, but over informacionTrabajadores, and each
            // worker keeps the id of the contract it came from.
            jsonArrayTrabajadores = (JSONArray) jsonEntrada.get("informacionContratas");

            for (int i = 0; i < jsonArrayTrabajadores.length(); i++) {
                jsonInfoContrata = (JSONObject) jsonArrayTrabajadores.get(i);
                // Each worker carries its contract's id, so the same NIF under two contracts stays
                // as two entries that findLocalWorker tells apart by contrata.
                String idContrata = jsonInfoContrata.getJSONObject("informacionContrata").getString("id");
                jsonInfoTrabajadoresArray = (JSONArray) jsonInfoContrata.get("informacionTrabajadores");

                for (int j = 0; j < jsonInfoTrabajadoresArray.length(); j++) {
                    jsonInfoTrabajador = (JSONObject) jsonInfoTrabajadoresArray.get(j);
                    jsonInfoTrabajador = jsonInfoTrabajador.getJSONObject("informacionGeneral");

                    // nombre and apellidos are joined with one space into nombreApellidos, and the
                    // source field estado is stored under accesoObra.
                    String nombreyApellidos = jsonInfoTrabajador.getString("nombre") + " " + jsonInfoTrabajador.getString("apellidos");
                    String acreditacion = jsonInfoTrabajador.getString("acreditacion");
                    String estado = jsonInfoTrabajador.getString("estado");
                    String estadoGeneral = jsonInfoTrabajador.getString("estadoGeneral");
                    String nifTrabajador = jsonInfoTrabajador.getString("nifTrabajador");
                    String urlFoto = jsonInfoTrabajador.getString("urlFoto");

                    JSONObject jsonElemento = new JSONObject();
                    jsonElemento.accumulate("nifTrabajador", nifTrabajador);
                    jsonElemento.accumulate("idContrata", idContrata); // Para diferenciar entre trabajadores de distintas contratas con mismo Nif
                    jsonElemento.accumulate("nombreApellidos", nombreyApellidos);
                    jsonElemento.accumulate("accesoObra", estado);
                    jsonElemento.accumulate("estadoGeneral", estadoGeneral);
                    jsonElemento.accumulate("acreditacion", acreditacion);
                    jsonElemento.accumulate("urlFoto", urlFoto);

                    jsonEntradaArray.put(jsonElemento);

                    // Each photo is downloaded synchronously inside the loop, so this call does
                    // network I/O on the calling thread and grows with the number of workers; a
                    // failed photo is only logged by downloadPhoto and does not stop the cache.
                    downloadPhoto(urlFoto, nifTrabajador, context);
                }
            }

            prefs = context.getSharedPreferences("PreferenciasQuavalio", Context.MODE_PRIVATE);

            EncryptedFiles.setPassword(EncryptedFiles.padKey(ApiConfig.encryptionKey));

            try {
                File baseDir = context.getFilesDir();
                if (!baseDir.exists()) baseDir.mkdirs();
                EncryptedFiles.writeEncrypted(baseDir + "/copiaLocalTrabajadores.json", jsonEntradaArray.toString());

                final SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.commit();

                // True only after the file write; any parse or write failure ends in the false
                // below.
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isNetworkAvailable(Context context) {
        // False when the service or an active network is missing; a network that is still
        // connecting also counts as available.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isConnectedOrConnecting();
            }
        }
        return false;
    }

    public static void loadImageFile(File mediaFile, ImageView mImageView) {
        // A missing file leaves the ImageView unchanged; decodeFile returns null for content it
        // cannot decode, and a null bitmap clears the image.
        if (mediaFile.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(mediaFile.getAbsolutePath());
            mImageView.setImageBitmap(myBitmap);
        }
    }

    public static String formatDate(String fecha) {

        DateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        DateFormat targetFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

        Calendar cal = Calendar.getInstance();

        String formatoFinal = "";

        try {
            // The T separator becomes a space and anything past 19 characters, such as fractional
            // seconds or a zone, is dropped, so yyyy-MM-ddTHH:mm:ss.SSS input comes out as
            // dd-MM-yyyy HH:mm:ss.
            formatoFinal = fecha.replace("T", " ");
            formatoFinal = formatoFinal.substring(0, Math.min(19, formatoFinal.length()));
            Date date = originalFormat.parse(formatoFinal);
            cal.setTime(date);
        } catch (ParseException e) {
            // After a parse failure cal still holds the current time, so the method returns the
            // present moment in the target format instead of failing.
            e.printStackTrace();
        }

        return targetFormat.format(cal.getTime());
    }

    /**
     * Splits the pending list into JSON strings of at most ApiConfig.recordsPerBatch entries
     * each. They are stored in ApiConfig.pendingBatches, which is replaced on every call. An empty
     * list leaves it empty.
     */
    public static void buildPendingBatches(ContentResolver cr, SharedPreferences prefs, Boolean isMachine) {

        ArrayList<ScanRecord> scanList;
        ScanRecord scan;
        JSONObject jsonObjCentral = null;
        JSONObject jsonRequest = null;
        JSONArray jsonRequestArray = null;
        // Example: with recordsPerBatch 50 and 120 pending records, three batches of 50, 50 and 20
        // are produced; the last one closes on x == size - 1 even when not full.
        int numItemsMax = ApiConfig.recordsPerBatch;
        int count = 0;
        String sCampo2 = null;
        String sTipoCampo2 = null;

        ApiConfig.pendingBatches = new ArrayList<String>();

        // isMachine true takes pendingNoSession and false takes pendingWithSession.
        if (isMachine) scanList = ApiConfig.pendingNoSession;
        else scanList = ApiConfig.pendingWithSession;

        try {
            for (int x = 0; x < scanList.size(); x++) {
                // count 0 marks the start of a batch: a new envelope with device id and locale and
                // an empty fichajes array.
                if (count == 0) {
                    jsonObjCentral = new JSONObject();
                    jsonObjCentral.accumulate("idDispositivo", AppUtils.getAndroidId(cr));
                    jsonObjCentral.accumulate("locale", ApiConfig.locale);
                    jsonRequestArray = new JSONArray();
                }

                count++;

                jsonRequest = new JSONObject();

                scan = scanList.get(x);

                // Primero miramos si se trata de una máquina, en ese caso la tratamos como tal,
                // si no, tendrá RUN o NIF de trabajador
                if (scan.codMaquinaria == null || "".equals(scan.codMaquinaria)){// Trata de un trabajador Verificamos el tipo de identificativo para el campo2
                    if(scan.run == null || "null".equals(scan.run) || "".equals(scan.run)) {// Viene informado el NIF del trabajador
                        // idItem is the index in the whole list, not within the batch, so the
                        // second batch of 50 starts at idItem 50.
                        jsonRequest.put("idItem", String.valueOf(x));
                        jsonRequest.put("cid", scan.contractId);
                        sCampo2 = "codT";
                        sTipoCampo2 = scan.codTrabajador;
                    }else{ // Viene informado el RUN del trabajador
                        // RUN records carry only run, accion and fecha, with no idItem and no cid.
                        sCampo2 = "run";
                        sTipoCampo2 = scan.run;
                    }
                }else{// Trata de una máquina
                    jsonRequest.put("idItem", String.valueOf(x));
                    jsonRequest.put("cid", scan.contractId);
                    sCampo2 = "codM";
                    sTipoCampo2 = scan.codMaquinaria;
                }
                jsonRequest.put(sCampo2, sTipoCampo2);

                if (scan.action.compareTo("entrada") == 0) {
                    jsonRequest.put("accion", "ENTRADA");
                    // The action decides which timestamp is formatted, so an entrada record must
                    // have entryTime set and any other record exitTime.
                    jsonRequest.put("fecha", timestampFormat.format(scan.entryTime));
                } else {
                    jsonRequest.put("accion", "SALIDA");
                    jsonRequest.put("fecha", timestampFormat.format(scan.exitTime));
                }

                jsonRequestArray.put(jsonRequest);

                // Resetting count makes the next record open a fresh envelope.
                if ((count == numItemsMax) || (x == scanList.size() - 1)) {
                    jsonObjCentral.put("fichajes", jsonRequestArray);
                    ApiConfig.pendingBatches.add(jsonObjCentral.toString());
                    count = 0;
                }
            }
        } catch (Exception e) {
            // An exception ends the loop; batches already added stay in pendingBatches and the
            // partial batch being built is dropped.
            e.printStackTrace();
        }
    }

    /**
     * Genera el JSON para la petición de fichaje.
     * Recibe el sacanrecord con la información y obtiene el id del dispositivo.
     */
    public static void buildClockRequest(ScanRecord scanrecord, ContentResolver cr) {

        JSONObject jsonInfo = null;
        JSONObject jsonRequest = null;
        JSONArray jsonRequestArray = null;

        String sCampo = null;
        String sTipoIdentificativo = null;

        try {
            jsonInfo = new JSONObject();
            jsonInfo.accumulate("idDispositivo", AppUtils.getAndroidId(cr));
            jsonInfo.accumulate("locale", ApiConfig.locale);

            jsonRequestArray = new JSONArray();
            jsonRequest = new JSONObject();

            // Verificamos qué tipo de scanrecord es y establecemos el código como campo
            // necesario en el JSON.
            if(scanrecord.tipo.equals("MAQUINARIA")){ // Estamos en una máquina
                // Machine scans are recognised here by tipo rather than by codM as in
                // buildPendingBatches; parseScan sets tipo only when noCode is false.
                jsonRequest.put("idItem", "1");
                jsonRequest.put("cid", scanrecord.contractId);
                sCampo = "codM";
                sTipoIdentificativo = scanrecord.codMaquinaria;
                jsonRequest.put(sCampo, sTipoIdentificativo);
            }else{
                if(scanrecord.run==null || "null".equals(scanrecord.run) || "".equals(scanrecord.run)){ // Viene informado el NIF
                    jsonRequest.put("idItem", "1");
                    // The NIF path sends scanrecord.nif as codT, while the batch builder sends
                    // codTrabajador; parseScan's fallback sets both to the same code.
                    jsonRequest.put("codT", scanrecord.nif);

                    if(scanrecord.contractId !=null && scanrecord.contractId!="")
                        jsonRequest.put("cid", scanrecord.contractId);
                }else{ // Viene informado el RUN
                    sCampo = "run";
                    sTipoIdentificativo = scanrecord.run;
                    jsonRequest.put(sCampo, sTipoIdentificativo);
                }
            }

            // Indicamos si es entrada o salida
            if (scanrecord.action.compareTo("entrada") == 0) {
                jsonRequest.put("accion", "ENTRADA");
                jsonRequest.put("fecha", timestampFormat.format(scanrecord.entryTime));
            }else if(scanrecord.action.compareTo("salida") == 0){
                jsonRequest.put("accion", "SALIDA");
                jsonRequest.put("fecha", timestampFormat.format(scanrecord.exitTime));
            }

            jsonRequestArray.put(jsonRequest);
            jsonInfo.put("fichajes", jsonRequestArray);
            // A single-entry fichajes array, the same envelope that buildPendingBatches uses for
            // its batches.
            ApiConfig.requestJson = jsonInfo.toString();
        } catch (Exception e) {
            e.printStackTrace();
            ApiConfig.requestJson = null;
        }
        // Logs the final text, or null after a failure.
        Log.i("LOG_INFO", "json_fichar=" + ApiConfig.requestJson);
    }

    public static void buildDeviceRequest(ContentResolver cr) {
        try {
            // Only locale and device id, both at the top level.
            JSONObject jsonInfo = new JSONObject();
            jsonInfo.accumulate("locale", ApiConfig.locale);
            jsonInfo.accumulate("idDispositivo", AppUtils.getAndroidId(cr));

            ApiConfig.requestJson = jsonInfo.toString();

        } catch (Exception ex) {
            ex.printStackTrace();
            ApiConfig.requestJson = null;
        }
    }

    /**
     * Genera el string JSON con la información necesaria para consultar los identificadores de los datos
     * de proyectos.
     */
    public static String buildWorkOrderInfoRequest(ContentResolver cr) {
        try {
            JSONObject json_info, json_request;

            // JSON de la info general
            json_info = new JSONObject();
            json_request = new JSONObject();

            // JSON Input - request
            json_info.accumulate("locale", ApiConfig.locale);
            // idObra is read from ApiConfig.workOrderId, which must be set first; unlike in
            // buildWorkOrderRequest it sits inside request.
            json_request.accumulate("idObra", ApiConfig.workOrderId);
            json_request.accumulate("idDispositivo", AppUtils.getAndroidId(cr));


            // Lo metemos a un JSON GENERAL para estar acorde con la estructura definida
            // por el back
            json_info.put("request", json_request);

            Log.i("INFO_BBDD", json_info.toString());

            // Returned rather than stored in ApiConfig.requestJson; the empty string below signals
            // failure.
            return json_info.toString();

        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }

    }
}
