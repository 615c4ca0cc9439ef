package com.telsatia.lib.widget;

/**
 * Receives the platform events raised through YGPlatformEventManager.
 */
public interface YGPlatformEventListener {
	/**
	 * Called for each platform event raised while this listener is registered.
	 *
	 * @param event The platform event
	 */
	public void onReceivedEvent(YGPlatformEvent event);
}
