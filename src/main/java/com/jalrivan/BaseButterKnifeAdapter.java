/*
 * Adapter base that builds each row from getViewResource and binds it through the
 * ButterKnifeHolder from getHolderInstance. A new row is inflated once and keeps its holder as the
 * view tag; recycled rows reuse that tag, and holder.inflate(item) fills the row for its position.
 */
package com.jalrivan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

public abstract class BaseButterKnifeAdapter<T> extends ArrayAdapter<T> {

	abstract public int getViewResource();
	
	abstract public ButterKnifeHolder<T> getHolderInstance(View itemView);
	
	public BaseButterKnifeAdapter(Context context) {
		// The -1 resource is never used because getView inflates the subclass's layout.
		super(context, -1);
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Context context = getContext();
		
		final ButterKnifeHolder<T> holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(getViewResource(),
					parent, false);
			
			holder = getHolderInstance(convertView);
			
			convertView.setTag(holder);
		} else {
			holder = (ButterKnifeHolder<T>) convertView.getTag();
		}
		
		T item = getItem(position);
		
		holder.inflate(item);

		return convertView;
	}
}
