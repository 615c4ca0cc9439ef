package com.telsatia.lib.manager;

import com.telsatia.lib.widget.YGPlatformEvent;
import com.telsatia.lib.widget.YGPlatformEventListener;

import java.util.ArrayList;

/**
 * 
 * YGPlatformEventManager
 * 
 */
public class YGPlatformEventManager {
	/**
	 * Platform event listeners
	 */
	private ArrayList<YGPlatformEventListener> mListeners = new ArrayList<YGPlatformEventListener>();

	/**
	 * Raise new platform event
	 * 
	 * @param sender
	 *            The sender
	 * @param type
	 *            The event type
	 * @param extra
	 *            The extra
	 */
	public void raisePlatformEvent(Object sender, int type, Object extra) {
		// Listeners run in registration order on the caller's thread while the list is locked.
		// Null entries are skipped.
		YGPlatformEvent event = new YGPlatformEvent(sender, type, extra);

		YGPlatformEventListener currentListener = null;
		synchronized (this.mListeners) {
			int size = this.mListeners.size();

			// Trigger all listeners
			for (int i = 0; i < size; i++) {
				currentListener = this.mListeners.get(i);
				if (currentListener != null) {
					currentListener.onReceivedEvent(event);
				}
			}
		}

	}

	/**
	 * Register a platform event listener
	 * 
	 * @param listener
	 *            The platform event listener
	 */
	public void registerListener(YGPlatformEventListener listener) {
		// A listener that is already registered (by equals) is not added again, so it gets each
		// event once.
		if (!this.mListeners.contains(listener)) {
			this.mListeners.add(listener);
		}

	}

	/**
	 * Unregister a platform event listener
	 * 
	 * @param listener
	 *            The platform event listener
	 */
	public void unregisterListener(YGPlatformEventListener listener) {
		this.mListeners.remove(listener);

	}
}
