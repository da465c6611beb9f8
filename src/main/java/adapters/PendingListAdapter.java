/*
 * Lists the pending clock-ins of one tab, taking the shared list from ApiConfig on each call
 * instead of holding its own. getView decides which code and name identify the record and labels
 * it as entry or exit with its time. It binds the delete button to the position the row shows at
 * that moment.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavalio.barcodescanningapp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.callback.ItemRemovalListener;
import app.model.ApiConfig;
import app.model.ScanRecord;

/**
 * Lista de fichajes pendientes de envío ("con sesión" o "sin sesión"). La lista se lee de
 * ApiConfig en cada llamada, así sigue los cambios. El botón de eliminar de cada fila llama a
 * listener.removeItem(posición).
 */
public class PendingListAdapter extends BaseAdapter {

	private final Context context;
	private final ItemRemovalListener listener;
	/**
	 * Fixed at construction: true shows pendingNoSession, false shows pendingWithSession.
	 */
	private final boolean noSession;
	/**
	 * One formatter per adapter, used from getView. The pattern prints the day first and uses a
	 * 24-hour clock.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

	public PendingListAdapter(Context context, ItemRemovalListener listener, boolean noSession) {
		this.context = context;
		this.listener = listener;
		this.noSession = noSession;
	}

	private ArrayList<ScanRecord> records() {
		return noSession ? ApiConfig.pendingNoSession : ApiConfig.pendingWithSession;
	}

	@Override
	public int getCount() {
		return records() == null ? 0 : records().size();
	}

	@Override
	public Object getItem(int position) {
		return records().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(context).inflate(R.layout.item_registro_pendiente, parent, false);
		}

		ScanRecord record = records().get(position);

		String code;
		String name;
		// A machine code wins. Otherwise the worker code is used, and if that is also empty, the
		// run value. Example: codMaquinaria "", codTrabajador "" and run "12345" show code "12345"
		// with nombreApellidos as the name.
		if (!isEmpty(record.codMaquinaria)) {
			code = record.codMaquinaria;
			name = record.descripcionMaquinaria;
		} else {
			code = isEmpty(record.codTrabajador) ? record.run : record.codTrabajador;
			name = record.nombreApellidos;
		}

		TextView codeView = row.findViewById(R.id.pendiente_codigo);
		TextView nameView = row.findViewById(R.id.pendiente_nombre);
		TextView actionView = row.findViewById(R.id.pendiente_accion);

		codeView.setText(isEmpty(code) ? "--" : code);
		// The trimmed name is checked as well, so a name made only of spaces hides the line
		// instead of showing blanks. parseApellidos leaves such a name, a single space, when both
		// name parts are empty.
		if (isEmpty(name) || isEmpty(name.trim())) {
			nameView.setVisibility(View.GONE);
		} else {
			nameView.setText(name.trim());
			nameView.setVisibility(View.VISIBLE);
		}

		Date time;
		String action;
		// Only the exact value "salida" counts as an exit. Any other action, including "", is
		// shown as an entry with entryTime, and a null time leaves just the label.
		if ("salida".equals(record.action)) {
			action = context.getString(R.string.pendiente_salida);
			time = record.exitTime;
		} else {
			action = context.getString(R.string.pendiente_entrada);
			time = record.entryTime;
		}
		actionView.setText(time == null ? action : action + ": " + dateFormat.format(time));

		// The listener is set again on every bind because recycled rows move between positions.
		// The captured position is the one this row now shows.
		row.findViewById(R.id.pendiente_eliminar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.removeItem(position);
			}
		});
		return row;
	}
}
