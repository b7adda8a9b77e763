package com.jalrivan;

import android.content.Context;
import android.view.View;

import butterknife.ButterKnife;

import com.squareup.otto.Bus;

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

	/**
	 * Keeps this holder registered on the bus while its row view is in a window, so that a list
	 * that is gone leaves none of its rows on the bus.
	 */
	protected void registerWhileAttached(View view, final Bus bus) {
		view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				bus.register(ButterKnifeHolder.this);
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				bus.unregister(ButterKnifeHolder.this);
			}
		});
	}
}
