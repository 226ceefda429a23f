/*
 * Builds dynamic-proxy listeners that append each callback, as a text line and as its raw
 * arguments, to two parallel lists. Tests poll these with await, which runs the main looper
 * through Host.await until a line with the wanted prefix appears.
 */
package com.cymero.sdk;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Records every listener callback as "method arg1 arg2 ..." and keeps the arguments.
 */
public class Recorder {
	public final List<String> events = new ArrayList<String>();
	public final List<Object[]> args = new ArrayList<Object[]>();

	@SuppressWarnings("unchecked")
	public <T> T listener(Class<T> type) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, a) -> {
			// Object methods such as toString or equals run on the Recorder itself and are not
			// recorded.
			if (method.getDeclaringClass() == Object.class)
				return method.invoke(this, a);
			StringBuilder line = new StringBuilder(method.getName());
			for (int i = 0; a != null && i < a.length; i++)
				line.append(' ').append(a[i]);
			// Callbacks may come from any thread, so both lists change together under the
			// Recorder's lock and their indices stay aligned.
			synchronized (this) {
				events.add(line.toString());
				args.add(a == null ? new Object[0] : a);
			}
			return null;
		});
	}

	/** The arguments of the first event that starts with this text, waiting for it on the main looper. */
	public Object[] await(String prefix) {
		Host.await(() -> find(prefix) != null);
		// Host.await gives up after ten seconds, so this second lookup decides whether the wait
		// failed.
		Object[] found = find(prefix);
		if (found == null)
			throw new AssertionError("no " + prefix + " in " + snapshot());
		return found;
	}

	public synchronized Object[] find(String prefix) {
		// The first match wins. A prefix such as "onLogin 1001" also matches "onLogin 10012", and
		// an earlier identical event also matches unless clear is called first.
		for (int i = 0; i < events.size(); i++)
			if (events.get(i).startsWith(prefix))
				return args.get(i);
		return null;
	}

	public synchronized List<String> snapshot() {
		return new ArrayList<String>(events);
	}

	public synchronized void clear() {
		events.clear();
		args.clear();
	}
}
