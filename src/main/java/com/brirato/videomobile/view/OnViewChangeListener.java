package com.brirato.videomobile.view;

/**
 * Callback invoked with the index of the screen shown when the view changes.
 */
public interface OnViewChangeListener {
	public void OnViewChange(int screen);
}
