/*
 * Inflates listitem_app rows and caches their views in a holder kept in each row's tag, so
 * recycled rows skip the lookups. Icons come from a parallel array read at the same position, so
 * it must be at least as long as the labels.
 */
package v3;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovo.madcontactsads.R;

/**
 * One row (icon and label) per label, in array order, so a clicked position indexes the caller's
 * parallel arrays. Labels take the contact-screen text color of the widget.
 */
public class AppListAdapter extends ArrayAdapter<String> {

	private final Drawable[] icons;
	private final int textColor;

	static class AppViewHolder {
		ImageView icon;
		TextView label;
	}

	public AppListAdapter(Context context, int widgetId, String[] labels, Drawable[] icons) {
		super(context, R.layout.listitem_app, labels);
		this.icons = icons;
		// Read once, from the preferences file of the given widget, in the constructor.
		textColor = context.getSharedPreferences("com.example.maddial.preferences" + widgetId, Context.MODE_PRIVATE)
				.getInt("textColorCScreen", Color.WHITE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.listitem_app, parent, false);
			holder = new AppViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.ivAppIcon);
			holder.label = (TextView) convertView.findViewById(R.id.tvAppLabel);
			// The color is set only when a row is first inflated, since it is the same for every
			// row.
			holder.label.setTextColor(textColor);
			convertView.setTag(holder);
		} else {
			// A recycled row already has its holder and color; only its icon and label change.
			holder = (AppViewHolder) convertView.getTag();
		}
		holder.icon.setImageDrawable(icons[position]);
		holder.label.setText(getItem(position));
		return convertView;
	}
}
