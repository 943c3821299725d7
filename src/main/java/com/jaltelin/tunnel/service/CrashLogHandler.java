/*
 * Uncaught-exception handler that writes every frame of the throwable's own stack trace to the
 * error log, one line per frame, and then passes the same thread and throwable to the handler
 * given at construction. Whatever handling was installed before therefore still runs after the
 * frames are logged.
 */
package com.jaltelin.tunnel.service;

import com.jalvatra.util.Logger;

/**
 * Handler for uncaught exceptions. Logs the stack trace and passes the exception
 * on to the previous handler.
 */
public final class CrashLogHandler implements Thread.UncaughtExceptionHandler {
	final SipService service;
	private Thread.UncaughtExceptionHandler previousHandler;
	public CrashLogHandler(SipService service, Thread.UncaughtExceptionHandler defaultHandler) {
		this.service = service;
		previousHandler = defaultHandler;
	}
	@Override
	public final void uncaughtException(Thread thread, Throwable throwable) {
		if (throwable != null) {
			final StackTraceElement[] stackElements = throwable.getStackTrace();
			if (stackElements != null) {
				for (StackTraceElement stackElement: stackElements) {
					// Each frame becomes one line such as "com.a.Foo:bar (Foo.java:42)"; only this
					// throwable's frames are logged, not those of its cause.
					final String methodFullName = String.format("%s:%s (%s:%d)", stackElement.getClassName(),
							stackElement.getMethodName(), stackElement.getFileName(), stackElement.getLineNumber());
					Logger.error(methodFullName);
				}
			}
		}
		// Delegation is skipped when no earlier handler was supplied, so the thread then simply
		// ends after logging.
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, throwable);
		}
	}
}
