/*
 * Stand-in for the PLM dictionary runtime (com.lanvebex.plmdictionary.model.PLMDictionaryTenantUpdater): the
 * listeners of tenant updates, in this JVM; they are told one after the other in the thread that saw the update.
 */
package com.lanvebex.plmdictionary.model;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PLMDictionaryTenantUpdater {
	private static final List<PLMDictionaryTenantUpdateListener> _listeners = new CopyOnWriteArrayList<>();
	private static final List<WeakReference<PLMDictionaryTenantUpdateListener>> _weakListeners = new CopyOnWriteArrayList<>();

	private PLMDictionaryTenantUpdater() {
	}

	public static void addTenantUpdateListener(PLMDictionaryTenantUpdateListener listener) {
		_listeners.add(listener);
	}

	/** A listener that the updater does not keep alive. */
	public static void addTenantUpdateWeakListener(PLMDictionaryTenantUpdateListener listener) {
		_weakListeners.add(new WeakReference<>(listener));
	}

	/** A failing listener does not keep the others from being told. */
	static void fire(PLMDictionaryTenantUpdateEvent event) {
		_weakListeners.removeIf(reference -> reference.get() == null);
		for (PLMDictionaryTenantUpdateListener listener : _listeners)
			tell(listener, event);
		for (WeakReference<PLMDictionaryTenantUpdateListener> reference : _weakListeners) {
			PLMDictionaryTenantUpdateListener listener = reference.get();
			if (listener != null)
				tell(listener, event);
		}
	}

	private static void tell(PLMDictionaryTenantUpdateListener listener, PLMDictionaryTenantUpdateEvent event) {
		try {
			listener.tenantUpdateDone(event);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}
}
