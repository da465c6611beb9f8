/*
 * Renders the per-record results the server returned, taken from ApiConfig.fichajeResults, which
 * counts as empty while it is null. For each row it decides whether the result describes a machine
 * or a worker. It then shows the site as "code - description", the entry or exit time, and an
 * error or success message.
 */
package adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavalio.barcodescanningapp.R;

import app.attendance.AppUtils;
import app.model.ApiConfig;
import app.model.FichajeResult;

/**
 * Resultados devueltos por el servidor tras enviar los fichajes pendientes
 * (ApiConfig.fichajeResults). El error se muestra en rojo; sin error, la información o "OK".
 */
public class ServerResultsAdapter extends BaseAdapter {

	private final Context context;

	// noSession no cambia nada: los resultados son los de la pestaña que se envió.
	public ServerResultsAdapter(Context context, boolean noSession) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return ApiConfig.fichajeResults == null ? 0 : ApiConfig.fichajeResults.size();
	}

	@Override
	public Object getItem(int position) {
		return ApiConfig.fichajeResults.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * Turns null into "", so the concatenations below never print the word "null".
	 */
	private static String text(String s) {
		return s == null ? "" : s;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(context).inflate(R.layout.item_resultado_fichaje, parent, false);
		}

		FichajeResult result = ApiConfig.fichajeResults.get(position);

		String name;
		String code;
		// Machine fields are used only when both the worker code and the worker name are empty and
		// at least one machine field is set. A result with nothing set still takes the worker
		// branch and gives a blank row. Example: workerName "Ana" with workerSurname null gives
		// "Ana ", trimmed to "Ana".
		if (isEmpty(result.workerCode) && isEmpty(result.workerName) && !(isEmpty(result.machineCode) && isEmpty(result.machineDesc))) {
			name = text(result.machineDesc);
			code = text(result.machineCode);
		} else {
			name = (text(result.workerName) + " " + text(result.workerSurname)).trim();
			code = text(result.workerCode);
		}

		String time;
		String type;
		if ("salida".equals(result.type)) {
			type = context.getString(R.string.pendiente_salida);
			time = result.exitTime;
		} else {
			type = context.getString(R.string.pendiente_entrada);
			// A null or empty entry date is kept as it is, so the check below shows only the
			// label. Only a non-empty date goes through AppUtils.formatDate, while the exit time
			// is shown as received.
			time = isEmpty(result.entryDate) ? result.entryDate : AppUtils.formatDate(result.entryDate);
		}

		((TextView) row.findViewById(R.id.resultado_nombre)).setText(name);
		((TextView) row.findViewById(R.id.resultado_codigo)).setText(code);
		((TextView) row.findViewById(R.id.resultado_obra)).setText(text(result.siteCode) + " - " + text(result.siteDesc));
		((TextView) row.findViewById(R.id.resultado_fecha)).setText(isEmpty(time) ? type : type + ": " + time);

		TextView messageView = row.findViewById(R.id.resultado_mensaje);
		if (!isEmpty(result.error)) {
			messageView.setText(result.error);
			messageView.setTextColor(Color.RED);
		} else {
			// With no error, info is shown if present, otherwise the OK string, in green.
			messageView.setText(isEmpty(result.info) ? context.getString(R.string.resultado_ok) : result.info);
			messageView.setTextColor(Color.rgb(60, 140, 40));
		}
		return row;
	}
}
