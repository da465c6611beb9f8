/*
 * Holds one scanned worker or machine and its clock-in data. Every string starts as "", so unset
 * fields are not null. Each parse method copies one key of a server JSON object into a field,
 * using "" when the key is absent. Several methods write the same field, so the later call wins,
 * and parseApellidos must follow parseNombre.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * Un código escaneado (trabajador o maquinaria) y los datos de su fichaje.
 */
public class ScanRecord {
    public String contractId = "";
    public String codMaquinaria = "";
    public String codTrabajador = "";
    public String nif = "";
    public String run = "";
    // MAQUINARIA o TRABAJADOR
    public String tipo = "";
    // entrada o salida
    public String action = "";
    public Date entryTime;
    public Date exitTime;
    // Fechas tal como las envía el servidor
    public String fechaEntrada = "";
    public String fechaSalida = "";
    public String estado = "";
    public String accesoObra = "";
    public String acreditacion = "";
    public String nombreApellidos = "";
    public String descripcionMaquinaria = "";
    public String imagenUrl = "";
    public String subcontratista = "";
    public String workOrderId = "";
    public boolean sinLogin = false;
    public Boolean fichadoOffline = false;
    public String infoAdicional = "";
    public String descLineaNegocio = "";
    public String cifLineaNegocio = "";
    public String descObra = "";
    public String cifObra = "";
    public String descEmpresa = "";
    public String cifEmpresa = "";

    private static String read(JSONObject json, String key) throws JSONException {
        // has() guards only against an absent key. A present key goes through getString, and the
        // callers pass on its JSONException.
        return json.has(key) ? json.getString(key) : "";
    }

    public void parseIdContrata(JSONObject json, String key) throws JSONException { contractId = read(json, key); }

    public void parseCodTrabajador(JSONObject json, String key) throws JSONException { codTrabajador = read(json, key); }

    public void parseRun(JSONObject json, String key) throws JSONException { run = read(json, key); }

    public void parseCodMaquinaria(JSONObject json, String key) throws JSONException { codMaquinaria = read(json, key); }

    /**
     * Shares estado with parseEstFichaje, so whichever runs last sets it.
     */
    public void parseEstMaquinaria(JSONObject json, String key) throws JSONException { estado = read(json, key); }

    public void parseEstFichaje(JSONObject json, String key) throws JSONException { estado = read(json, key); }

    // El "estado" de un trabajador es su acceso a la obra.
    public void parseEstado(JSONObject json, String key) throws JSONException { accesoObra = read(json, key); }

    public void parseDescripcion(JSONObject json, String key) throws JSONException { descripcionMaquinaria = read(json, key); }

    public void parseNombre(JSONObject json, String key) throws JSONException { nombreApellidos = read(json, key); }

    /**
     * Appends to whatever parseNombre stored: "Ana" and "Ruiz" give "Ana Ruiz". With no name read
     * first it gives " Ruiz", and calling it twice appends twice.
     */
    public void parseApellidos(JSONObject json, String key) throws JSONException {
        nombreApellidos = nombreApellidos + " " + read(json, key);
    }

    /**
     * Both contractor-name parsers write subcontratista, one for worker replies and one for
     * machine replies.
     */
    public void parseContrataNombreTrabajador(JSONObject json, String key) throws JSONException { subcontratista = read(json, key); }

    public void parseContrataNombreMaquinaria(JSONObject json, String key) throws JSONException { subcontratista = read(json, key); }

    public void parseImagen(JSONObject json, String key) throws JSONException { imagenUrl = read(json, key); }

    public void parseDescConstructora(JSONObject json, String key) throws JSONException { descLineaNegocio = read(json, key); }

    public void parseCifConstructora(JSONObject json, String key) throws JSONException { cifLineaNegocio = read(json, key); }

    public void parseDescContrata(JSONObject json, String key) throws JSONException { descEmpresa = read(json, key); }

    /**
     * The contractor code is stored in cifEmpresa.
     */
    public void parseCodContrata(JSONObject json, String key) throws JSONException { cifEmpresa = read(json, key); }

    public void parseDescObra(JSONObject json, String key) throws JSONException { descObra = read(json, key); }

    public void parseCifObra(JSONObject json, String key) throws JSONException { cifObra = read(json, key); }

    /**
     * The site code is stored in workOrderId.
     */
    public void parseCodObra(JSONObject json, String key) throws JSONException { workOrderId = read(json, key); }
}
