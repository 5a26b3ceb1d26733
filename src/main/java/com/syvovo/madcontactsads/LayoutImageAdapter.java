/*
 * Feeds a grid of preview images for the widget layouts of one widget size, picked by layoutIndex,
 * and highlights the image whose position matches PrefWidgetLayout.layoutPosition.
 */
package com.syvovo.madcontactsads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class LayoutImageAdapter extends BaseAdapter {
	
	private Context context;
	/**
	 * Selects a row of layoutImageIds; rows 0 and 4 are empty, so those indexes give a grid with
	 * no items.
	 */
	private int layoutIndex;
	static class ImageViewHolder{
		private ImageView imageView;
	}
	//demo layouts' images
	final static int[][] layoutImageIds = {
		{},
		{R.drawable.layout4x2c8, R.drawable.layout4x2c5}, //4x2
		{R.drawable.layout4x3c12, R.drawable.layout4x3c6, R.drawable.layout4x3c9}, //4x3
		{R.drawable.layout4x4c16, R.drawable.layout4x4c10, R.drawable.layout4x4c13}, // 4x4
		{},
		{R.drawable.layout5x2c10, R.drawable.layout5x2c9}, // 5x2
		{R.drawable.layout5x5c25, R.drawable.layout5x5c12, R.drawable.layout5x5c17, R.drawable.layout5x5c20} //5x5
	};
	
	public LayoutImageAdapter (Context context, int layoutIndex) {
		this.context = context;
		this.layoutIndex = layoutIndex;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	        View view = convertView;
	        ImageViewHolder holder = null;

	        if (convertView == null) {//init for the first time
	        	holder = new ImageViewHolder();
	            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            view = inflater.inflate(R.layout.imageitem_widgetlayout, parent, false);
	    		holder.imageView = (ImageView)view.findViewById(R.id.imageItem);	            
	            view.setTag(holder);
	        } else {//just update the image
		    	holder = (ImageViewHolder) convertView.getTag();
	        }
	        // position stays below getCount, so it is always a valid column of the chosen row.
	        holder.imageView.setImageResource(layoutImageIds[layoutIndex][position]);
	        // The background is set on every bind because a recycled view keeps the highlight from
	        // the item it showed before.
	        if(position == PrefWidgetLayout.layoutPosition) view.setBackgroundColor(0xAABBBBBB);
	        else view.setBackgroundColor(0);
	        return view;
	}

	@Override
	public int getCount() {
		return layoutImageIds[layoutIndex].length;
	}

	@Override
	public Object getItem(int position) {
		return layoutImageIds[layoutIndex][position];
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so ids can't tell items apart.
		return 0;
	}
}
