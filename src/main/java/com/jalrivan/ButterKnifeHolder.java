package com.jalrivan;

import android.content.Context;
import android.view.View;

import butterknife.ButterKnife;

public abstract class ButterKnifeHolder<T> {
	
	protected Context context;
	
	abstract public void inflate(T item);
	
	/**
	 * Runs before subclass field initializers, which would overwrite injected fields.
	 */
	public ButterKnifeHolder(Context context, View view) {
		ButterKnife.inject(this, view);
		this.context = context;
	}
}
