package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvovo.madcontactsads.R;

/**
 * One row per backup slot: name, size and date under the list headers. The date and size arrays
 * are kept as given, because the caller updates them in place; they may be longer than names.
 */
public class BackupListAdapter extends BaseAdapter {

	private final Context context;
	private String[] names;
	private final String[] dates;
	private final String[] sizes;
	private final int textColor;
	private int selectedIndex;

	public BackupListAdapter(Context context, String[] names, String[] dates, String[] sizes, int textColor, int selectedIndex) {
		this.context = context;
		this.names = names;
		this.dates = dates;
		this.sizes = sizes;
		this.textColor = textColor;
		this.selectedIndex = selectedIndex;
	}

	public void setNames(String[] names) {
		this.names = names;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	@Override
	public int getCount() {
		return names.length;
	}

	@Override
	public Object getItem(int position) {
		return names[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.listitem_backup, parent, false);
		TextView name = (TextView) convertView.findViewById(R.id.tvBackupName);
		TextView size = (TextView) convertView.findViewById(R.id.tvBackupSize);
		TextView date = (TextView) convertView.findViewById(R.id.tvBackupDate);
		name.setText(names[position]);
		size.setText(sizes[position]);
		date.setText(dates[position]);
		name.setTextColor(textColor);
		size.setTextColor(textColor);
		date.setTextColor(textColor);
		// The selected slot gets the same highlight as the other lists of the app.
		if (position == selectedIndex) convertView.setBackgroundColor(0xAABBBBBB);
		else convertView.setBackgroundColor(0);
		return convertView;
	}
}
