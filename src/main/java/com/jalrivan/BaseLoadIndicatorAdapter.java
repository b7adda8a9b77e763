/*
 * Adapter base that appends one loading footer row after the data whenever there is data.
 * Positions past the real items report the loading type, are disabled, and give a null item and id
 * -1; getView sends them to getFooterView and the rest to getDataView.
 */
package com.jalrivan;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

public abstract class BaseLoadIndicatorAdapter<T> extends ArrayAdapter<T> {

	public static final int VIEW_TYPE_LOADING = 0;
	public static final int VIEW_TYPE_DATA = 1;

	protected Context context;

	public BaseLoadIndicatorAdapter(Context context) {
		super(context, -1);

		this.context = context;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) == VIEW_TYPE_DATA;
	}

	@Override
	public int getViewTypeCount() {
		// One type for data rows and one for the footer, so recycled views never cross between
		// them.
		return 2;
	}

	@Override
	public int getCount() {
		// E.g. 3 items give 4 rows, row 3 being the footer; an empty adapter shows no footer at
		// all.
		int realCount = super.getCount();

		if (realCount == 0)
			return 0;

		return realCount + 1;
	}

	@Override
	public int getItemViewType(int position) {
		if (position >= super.getCount()) {
			return VIEW_TYPE_LOADING;
		}

		return VIEW_TYPE_DATA;
	}

	@Override
	public T getItem(int position) {
		return getItemViewType(position) == VIEW_TYPE_DATA ? super.getItem(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		return getItemViewType(position) == VIEW_TYPE_DATA ? position : -1;
	}

	public abstract View getFooterView(int position, View convertView,
			ViewGroup parent);

	public abstract View getDataView(int position, View convertView,
			ViewGroup parent);

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {

		int type = getItemViewType(position);
		if (type == VIEW_TYPE_LOADING) {
			return getFooterView(position, convertView, parent);
		}

		return getDataView(position, convertView, parent);
	}

}
