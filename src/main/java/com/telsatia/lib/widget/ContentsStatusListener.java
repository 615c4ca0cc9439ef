package com.telsatia.lib.widget;

/**
 * Receives the status events that web contents, the JavaScript bridge and the AIR bridge raise.
 */
public interface ContentsStatusListener {
	/**
	 * Called when the contents report a status change.
	 *
	 * @param event The event with its type code, message and data
	 */
	public void onContentStatusChanged(ContentsStatusEvent event);
}
