/*
 * Holds mutable static settings and state that screens, adapters and tasks read and write
 * directly. Server tasks read serverUrl, the token and requestJson when they run, and ClockInTask
 * counts its attempts in retryCount. The adapters read the pending lists and fichajeResults on
 * every call.
 */
package app.model;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * Process-wide settings and state shared by the screens and the server tasks.
 */
public class ApiConfig {

    // Raíz del servidor; el ajuste siteapp.serverUrl la apunta a otra máquina.
    private static final String baseUrl = System.getProperty("siteapp.serverUrl", "http://127.0.0.1:18089");
    /**
     * Built once from the base URL with a trailing slash, which ServerTask.post relies on when it
     * appends a path.
     */
    public static String serverUrl = baseUrl + "/api/";

    /**
     * Starts empty, so no Authorization header is sent until setToken stores a value.
     */
    private static String token = "";

    public static String locale = "es";
    public static String userName;
    public static String password;

    public static String cipherSecret = "QuavalioRecordarSesion";
    public static String encryptionKey = "QuavalioCopiaLocal";
    public static String storageKey = "QuavalioPendientes";

    public static boolean onlineMode = true;
    public static boolean forcedOfflineMode = false;
    public static boolean entrada = true;
    public static boolean useLocalDatabase = false;
    public static boolean frontCam = false;
    public static boolean flashOn = false;

    /**
     * Sent by every task that has no payload and does not build its own body.
     */
    public static String requestJson;
    public static int retryCount = 0;
    public static String workOrderId;

    public static ArrayList<ScanRecord> pendingWithSession = new ArrayList<ScanRecord>();
    public static ArrayList<ScanRecord> pendingNoSession = new ArrayList<ScanRecord>();
    public static int recordsPerBatch = 5;
    public static ArrayList<String> pendingBatches;
    public static int currentBatch = 0;
    public static ArrayList<String> serverResponses;
    /**
     * Null until assigned, and while null, ServerResultsAdapter shows no rows.
     */
    public static ArrayList<FichajeResult> fichajeResults;
    public static String lastResponse;

    public static JSONArray localMachines;
    public static JSONArray localWorkers;

    public static Boolean integrityChecked = false;
    public static boolean scanReady = true;
    public static boolean networkAvailable = false;
    public static boolean connecting = false;
    public static boolean offlinePending = false;

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static String getToken() {
        return token;
    }

    public static void setToken(String value) {
        token = value;
    }
}
