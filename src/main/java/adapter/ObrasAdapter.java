/*
 * Shows a JSON array of site objects as a list. Each recycled row shows "codigoObra -
 * cifPropietario" on top and the description below. The array is set once in the constructor and
 * is not changed here.
 */
package adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavalio.barcodescanningapp.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lista de obras asociadas: cada fila muestra "codigoObra - cifPropietario" y la descripción.
 */
public class ObrasAdapter extends BaseAdapter {

	private final Activity activity;
	private final JSONArray obras;

	public ObrasAdapter(Activity activity, JSONArray obras) {
		this.activity = activity;
		this.obras = obras;
	}

	@Override
	public int getCount() {
		// A null array counts as empty, so the list asks this adapter for no rows.
		return obras == null ? 0 : obras.length();
	}

	@Override
	public Object getItem(int position) {
		return obras.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = activity.getLayoutInflater().inflate(R.layout.item_obra, parent, false);
		}

		// optJSONObject gives null for a missing or non-object entry. Each field then falls back
		// to "", so such a row reads " - " with a blank description.
		JSONObject obra = obras.optJSONObject(position);
		String codigo = obra == null ? "" : obra.optString("codigoObra");
		String cif = obra == null ? "" : obra.optString("cifPropietario");
		String descripcion = obra == null ? "" : obra.optString("descripcionObra");

		((TextView) row.findViewById(R.id.item_codigo_obra_y_cif)).setText(codigo + " - " + cif);
		((TextView) row.findViewById(R.id.item_descripcion_obra)).setText(descripcion);
		return row;
	}
}
