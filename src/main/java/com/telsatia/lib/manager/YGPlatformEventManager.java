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
		// Null entries are skipped. They run over a copy, so one may register or unregister a
		// listener, itself too, while it handles the event.
		YGPlatformEvent event = new YGPlatformEvent(sender, type, extra);

		YGPlatformEventListener currentListener = null;
		synchronized (this.mListeners) {
			ArrayList<YGPlatformEventListener> listeners = new ArrayList<YGPlatformEventListener>(this.mListeners);
			int size = listeners.size();

			// Trigger all listeners
			for (int i = 0; i < size; i++) {
				currentListener = listeners.get(i);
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
		synchronized (this.mListeners) {
			if (!this.mListeners.contains(listener)) {
				this.mListeners.add(listener);
			}
		}

	}

	/**
	 * Unregister a platform event listener
	 * 
	 * @param listener
	 *            The platform event listener
	 */
	public void unregisterListener(YGPlatformEventListener listener) {
		synchronized (this.mListeners) {
			this.mListeners.remove(listener);
		}

	}
}
