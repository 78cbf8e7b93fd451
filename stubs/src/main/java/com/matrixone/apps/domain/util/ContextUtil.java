/* Stand-in for the ENOVIA server's application framework (com.matrixone.apps.domain.util.ContextUtil): run as the super user, then come back. */
package com.matrixone.apps.domain.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.WeakHashMap;

import matrix.db.Context;

public class ContextUtil {
	/** The server's super user. */
	private static final String SUPER_USER = "User Agent";
	private static final Map<Context, Deque<String>> _pushedUsers = new WeakHashMap<>();

	private ContextUtil() {
	}

	public static synchronized void pushContext(Context context) throws FrameworkException {
		_pushedUsers.computeIfAbsent(context, c -> new ArrayDeque<>()).push(context.getUser());
		context.setUser(SUPER_USER);
	}

	public static synchronized void popContext(Context context) throws FrameworkException {
		Deque<String> users = _pushedUsers.get(context);
		if (users == null || users.isEmpty())
			throw new FrameworkException("Error: #1500060: no context pushed");
		context.setUser(users.pop());
	}
}
