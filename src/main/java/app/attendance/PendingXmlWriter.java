/*
 * Turns ApiConfig's two pending scan lists into one XML text and stores it encrypted in the app's
 * files directory. With-session records come first, then no-session ones. Each record becomes a
 * scannerInfo element whose child tags XmlStore.loadPendingRecords reads back, so the tag names
 * here and there must stay in step. Dates are stored as epoch milliseconds, and the same
 * storageKey is used to encrypt here and to decrypt on load.
 */
package app.attendance;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import app.model.ApiConfig;
import app.model.ScanRecord;

public class PendingXmlWriter {
    /**
     * This is the same file name that XmlStore looks for.
     */
    private static String nombres = "registrosPendientes.xml";

    public static void savePending(Context context) throws IOException {

        File directory = context.getFilesDir();
        if (!directory.exists())
            directory.mkdirs();

        File file = new File(directory, nombres);

        String scannerInfo = "";

        scannerInfo = "<?xml version='1.0' encoding='utf-8'?>";
        scannerInfo += "<resources><scannerInfoList>";

        // sinLogin is written only when the record's flag is set; otherwise the reader files the
        // record back under pendingWithSession.
        for (int i = 0; i < ApiConfig.pendingWithSession.size(); i++) {

            ScanRecord rec = ApiConfig.pendingWithSession.get(i);

            scannerInfo += "<scannerInfo>";
            scannerInfo += "<idC>" + rec.contractId + "</idC>";
            scannerInfo += "<codM>" + rec.codMaquinaria + "</codM>";
            scannerInfo += "<codTrabajador>" + rec.codTrabajador + "</codTrabajador>";
            scannerInfo += "<nombre>" + rec.nombreApellidos + "</nombre>";
            scannerInfo += "<subcontratista>" + rec.subcontratista + "</subcontratista>";

            scannerInfo += "<estado>" + rec.estado + "</estado>";
            scannerInfo += "<urlImage>" + rec.imagenUrl + "</urlImage>";

            // A null date becomes an empty element, which the reader turns back into null.
            if (rec.entryTime != null)
                scannerInfo += "<fechaEntrada>" + rec.entryTime.getTime() + "</fechaEntrada>";
            else
                scannerInfo += "<fechaEntrada></fechaEntrada>";

            if (rec.exitTime != null)
                scannerInfo += "<fechaSalida>" + rec.exitTime.getTime() + "</fechaSalida>";
            else
                scannerInfo += "<fechaSalida></fechaSalida>";

            scannerInfo += "<tipo>" + rec.action + "</tipo>";

            // The run tag is left out when run is null, and the reader then gets "" for it.
            if (rec.run != null)
                scannerInfo += "<run>" + rec.run + "</run>";

            if (rec.sinLogin)
                scannerInfo += "<sinLogin>true</sinLogin>";

            scannerInfo += "</scannerInfo>";

        }
        for (int i = 0; i < ApiConfig.pendingNoSession.size(); i++) {

            ScanRecord rec = ApiConfig.pendingNoSession.get(i);

            scannerInfo += "<scannerInfo>";
            scannerInfo += "<idC>" + rec.contractId + "</idC>";
            scannerInfo += "<codM>" + rec.codMaquinaria + "</codM>";
            scannerInfo += "<codTrabajador>" + rec.codTrabajador + "</codTrabajador>";
            scannerInfo += "<nombre>" + rec.nombreApellidos + "</nombre>";
            scannerInfo += "<subcontratista>" + rec.subcontratista + "</subcontratista>";

            scannerInfo += "<estado>" + rec.estado + "</estado>";
            scannerInfo += "<urlImage>" + rec.imagenUrl + "</urlImage>";

            if (rec.entryTime != null)
                scannerInfo += "<fechaEntrada>" + rec.entryTime.getTime() + "</fechaEntrada>";
            else
                scannerInfo += "<fechaEntrada></fechaEntrada>";

            if (rec.exitTime != null)
                scannerInfo += "<fechaSalida>" + rec.exitTime.getTime() + "</fechaSalida>";
            else
                scannerInfo += "<fechaSalida></fechaSalida>";

            scannerInfo += "<tipo>" + rec.action + "</tipo>";

            if (rec.run != null)
                scannerInfo += "<run>" + rec.run + "</run>";

            // Every no-session record is marked sinLogin, whatever its own field holds, so loading
            // puts it back in pendingNoSession.
            scannerInfo += "<sinLogin>true</sinLogin>";

            scannerInfo += "</scannerInfo>";

        }
        scannerInfo += "</scannerInfoList></resources>";

        // buildKey applies padKey again, but a 16-character key passes through unchanged, so
        // padding twice gives the same key.
        EncryptedFiles.setPassword(EncryptedFiles.padKey(ApiConfig.storageKey));
        try {
            // writeEncrypted catches its own errors, so a failed write only prints a stack trace
            // and returns normally.
            EncryptedFiles.writeEncrypted(directory + "/registrosPendientes.xml", scannerInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
