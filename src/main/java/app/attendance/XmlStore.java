/*
 * Rebuilds ApiConfig's two pending-record lists from the XML text that PendingXmlWriter saves.
 * loadPendingRecords clears both lists and reads the file into the static content field. It then
 * repeatedly cuts the first scannerInfo element out of content with takeTag and reads its child
 * tags into a ScanRecord with getTagValue. Tags are found by plain string search, and no SAX
 * callbacks are overridden. Because content is shared static state, loads must not overlap.
 */
package app.attendance;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import app.model.ApiConfig;
import app.model.ScanRecord;

import org.xml.sax.helpers.DefaultHandler;

public class XmlStore extends DefaultHandler {

    /**
     * Holds the text of the file being loaded; takeTag shortens it as elements are consumed.
     */
    private static String content = "";

    public static String readStream(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));

        StringBuilder bf = new StringBuilder();
        String line = "";
        while ((line = reader.readLine()) != null)
            bf.append(line).append("\n");
        reader.close();
        return bf.toString();
    }

    public static Date toDate(long timestamp) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp);
        return c.getTime();
    }

    public static String readFile(String path) throws IOException {
        String result = "";

        File file = new File(path);
        // A missing file yields "", which loads no records.
        if (file.exists()) {
            FileInputStream fis = new FileInputStream(file);
            result = readStream(fis);
            fis.close();
        }

        return result;
    }

    // Returns the text of the first <tagName> element in content; optionally cuts that element out of content.
    private static String takeTag(String tagName, Boolean remove) {
        String data = "";

        int from = content.indexOf("<" + tagName + ">");
        int to = content.indexOf("</" + tagName + ">");

        if ((from >= 0) && (to >= 0)) {
            // For "idC", the opening tag "<idC>" is length + 2 = 5 characters and the closing tag
            // "</idC>" is length + 3 = 6, so these offsets skip exactly the tags.
            data = content.substring(from + tagName.length() + 2, to);
            if (remove)
                content = content.substring(0, from) + content.substring(to + tagName.length() + 3, content.length());
        }

        return data;

    }

    /**
     * Uses the same search as takeTag but on the given text, leaving content untouched; a missing
     * tag gives "".
     */
    private static String getTagValue(String tagName, String content) {
        String data = "";

        int from = content.indexOf("<" + tagName + ">");
        int to = content.indexOf("</" + tagName + ">");

        if ((from >= 0) && (to >= 0))
            data = content.substring(from + tagName.length() + 2, to);
        return data;
    }

    public static void loadPendingRecords(Context context) {

        ApiConfig.pendingWithSession = new ArrayList<ScanRecord>();
        ApiConfig.pendingNoSession = new ArrayList<ScanRecord>();

        try {

            String nombres = "registrosPendientes.xml";
            File file = new File(context.getFilesDir() + "/" + nombres);
            // When the encrypted file is not in app storage, a plain-text file on external storage
            // is read instead.
            if (!file.exists())
                content = readFile("/sdcard/siteapp/registrosPendientes.xml");
            else {
                EncryptedFiles.setPassword(EncryptedFiles.padKey(ApiConfig.storageKey));
                content = EncryptedFiles.readEncrypted(context.getFilesDir() + "/registrosPendientes.xml");
                // A file that cannot be decrypted reads as "". It is kept aside, so the next save
                // does not overwrite the records in it.
                if ("".equals(content) && file.length() > 0)
                    file.renameTo(new File(file.getPath() + ".ilegible"));
            }

            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            String elemento = takeTag("scannerInfo", false);
            // Each pass peeks at the first element and then takes it out. The loop ends when no
            // complete element remains, or when an element has an empty body, which also leaves
            // any later elements unread.
            while (elemento.compareTo("") != 0) {

                elemento = takeTag("scannerInfo", true);
                ScanRecord record = new ScanRecord();
                record.contractId = getTagValue("idC", elemento);
                record.codMaquinaria = getTagValue("codM", elemento);
                record.codTrabajador = getTagValue("codTrabajador", elemento);
                // A non-empty machinery code marks the record as MAQUINARIA; otherwise it is
                // TRABAJADOR.
                record.tipo = record.codMaquinaria != null && !"".equals(record.codMaquinaria) ? "MAQUINARIA" : "TRABAJADOR";
                record.nombreApellidos = getTagValue("nombre", elemento);
                record.subcontratista = getTagValue("subcontratista", elemento);
                record.imagenUrl = getTagValue("urlImage", elemento);

                // An empty date tag becomes null; otherwise the value is read as epoch
                // milliseconds, and a non-numeric value throws and ends loading.
                record.entryTime = getTagValue("fechaEntrada", elemento).compareTo("") == 0 ? null : toDate(Long.parseLong(getTagValue("fechaEntrada", elemento)));
                record.exitTime = getTagValue("fechaSalida", elemento).compareTo("") == 0 ? null : toDate(Long.parseLong(getTagValue("fechaSalida", elemento)));

                record.action = getTagValue("tipo", elemento);
                // A record saved without a run tag reads back with run set to "".
                record.run = getTagValue("run", elemento);

                // Only an explicit "true" sends the record to the no-session list, which matches
                // what the writer emits.
                if ("true".equals(getTagValue("sinLogin", elemento))) {
                    record.sinLogin = true;
                    ApiConfig.pendingNoSession.add(record);
                } else
                    ApiConfig.pendingWithSession.add(record);

                elemento = takeTag("scannerInfo", false);
            }

        } catch (Exception e) {
            // Records parsed before an exception stay in the lists, and the rest are dropped.
            e.printStackTrace();
        }
    }
}
