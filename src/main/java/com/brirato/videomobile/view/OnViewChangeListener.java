package com.brirato.videomobile.view;

/**
 * Callback invoked with an int view value when the view changes.
 */
public interface OnViewChangeListener {
	public void OnViewChange(int view);
}
