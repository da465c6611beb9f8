package app.attendance;

import android.content.Context;

import java.io.File;

import app.model.ApiConfig;
import app.model.ScanRecord;

public class PendingXmlWriter {
    private static String nombres = "registrosPendientes.xml";

    public static void savePending(Context context) {

        File directory = context.getFilesDir();
        if (!directory.exists())
            directory.mkdirs();

        File file = new File(directory, nombres);

        String scannerInfo = "";

        scannerInfo = "<?xml version='1.0' encoding='utf-8'?>";
        scannerInfo += "<resources><scannerInfoList>";

        for (int i = 0; i < ApiConfig.pendingRecords.size(); i++) {

            ScanRecord rec = ApiConfig.pendingRecords.get(i);

            scannerInfo += "<scannerInfo>";
            scannerInfo += "<idC>" + rec.idC + "</idC>";
            scannerInfo += "<codM>" + rec.codM + "</codM>";
            scannerInfo += "<codTrabajador>" + rec.codTrabajador + "</codTrabajador>";
            scannerInfo += "<nombre>" + rec.nombre + "</nombre>";
            scannerInfo += "<subcontratista>" + rec.subcontratista + "</subcontratista>";

            scannerInfo += "<estado>" + rec.estado + "</estado>";
            scannerInfo += "<urlImage>" + rec.urlImage + "</urlImage>";

            if (rec.fechaEntrada != null)
                scannerInfo += "<fechaEntrada>" + rec.fechaEntrada.getTime() + "</fechaEntrada>";
            else
                scannerInfo += "<fechaEntrada></fechaEntrada>";

            if (rec.fechaSalida != null)
                scannerInfo += "<fechaSalida>" + rec.fechaSalida.getTime() + "</fechaSalida>";
            else
                scannerInfo += "<fechaSalida></fechaSalida>";

            scannerInfo += "<tipo>" + rec.tipo + "</tipo>";

            if (rec.run != null)
                scannerInfo += "<run>" + rec.run + "</run>";

            if (rec.sinLogin)
                scannerInfo += "<sinLogin>true</sinLogin>";

            scannerInfo += "</scannerInfo>";

        }
        for (int i = 0; i < ApiConfig.pendingRecordsNoLogin.size(); i++) {

            ScanRecord rec = ApiConfig.pendingRecordsNoLogin.get(i);

            scannerInfo += "<scannerInfo>";
            scannerInfo += "<idC>" + rec.idC + "</idC>";
            scannerInfo += "<codM>" + rec.codM + "</codM>";
            scannerInfo += "<codTrabajador>" + rec.codTrabajador + "</codTrabajador>";
            scannerInfo += "<nombre>" + rec.nombre + "</nombre>";
            scannerInfo += "<subcontratista>" + rec.subcontratista + "</subcontratista>";

            scannerInfo += "<estado>" + rec.estado + "</estado>";
            scannerInfo += "<urlImage>" + rec.urlImage + "</urlImage>";

            if (rec.fechaEntrada != null)
                scannerInfo += "<fechaEntrada>" + rec.fechaEntrada.getTime() + "</fechaEntrada>";
            else
                scannerInfo += "<fechaEntrada></fechaEntrada>";

            if (rec.fechaSalida != null)
                scannerInfo += "<fechaSalida>" + rec.fechaSalida.getTime() + "</fechaSalida>";
            else
                scannerInfo += "<fechaSalida></fechaSalida>";

            scannerInfo += "<tipo>" + rec.tipo + "</tipo>";

            if (rec.run != null)
                scannerInfo += "<run>" + rec.run + "</run>";

            if (rec.sinLogin)
                scannerInfo += "<sinLogin>true</sinLogin>";

            scannerInfo += "</scannerInfo>";

        }
        scannerInfo += "</scannerInfoList></resources>";

        EncryptedFiles.setPassword(EncryptedFiles.padKey(ApiConfig.storageKey));
        try {
            EncryptedFiles.writeEncrypted(directory + "/registrosPendientes.xml", scannerInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
