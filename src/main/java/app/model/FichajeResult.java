/*
 * Plain holder for one server result. Any field may stay null, which ServerResultsAdapter handles
 * when it builds rows.
 */
package app.model;

/**
 * Resultado que el servidor devuelve para un fichaje pendiente enviado.
 */
public class FichajeResult {
    public String contractCode;
    public String siteCode;
    public String siteDesc;
    public String error;
    public String state;
    public String itemId;
    public String info;
    public String type;
    public String exitTime;
    public String entryDate;
    public String workerName;
    public String workerSurname;
    public String workerCode;
    public String machineDesc;
    public String machineCode;
}
