package app.attendance;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Descargador de imágenes que añade a cada petición las cabeceras recibidas como
 * "extra for downloader" (un Map<String, String>, p. ej. el token Bearer).
 */
public class AuthHeaderInterceptor extends BaseImageDownloader {

    public AuthHeaderInterceptor(Context context) {
        super(context);
    }

    /** Crea la conexión a url con las cabeceras de extra. */
    public HttpURLConnection prepare(String url, Object extra) throws IOException {
        HttpURLConnection conn = super.createConnection(url, extra);
        if (extra instanceof Map) {
            for (Map.Entry<?, ?> header : ((Map<?, ?>) extra).entrySet()) {
                if (header.getKey() != null && header.getValue() != null) {
                    conn.setRequestProperty(header.getKey().toString(), header.getValue().toString());
                }
            }
        }
        return conn;
    }

    /** Abre la imagen de red (con cabeceras y redirecciones). */
    public InputStream openStream(String url, Object extra) throws IOException {
        return getStreamFromNetwork(url, extra);
    }

    @Override
    protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
        return prepare(url, extra);
    }
}
