package org.syterio.taro.commons.application.logs;

/**
 * A do-nothing implementation of {@code Logger}. It will not output anything anywhere. Use this
 * when you don't want to log events in the application but still maintain adherence to the Logger interface.
 *
 */
public class StubLogger implements Logger {

	/**
	 * Empty body: every call, including deprecated logAction, is accepted and discarded.
	 */
	@Override
	public void logAction(String tag, String msg) {

	}

	@Override
	public void logException(String tag, Throwable throwable) {

	}

	@Override
	public void debug(String tag, String format, Object... args) {

	}

	@Override
	public void info(String tag, String format, Object... args) {

	}

	@Override
	public void warn(String tag, String format, Object... args) {

	}

	@Override
	public void error(String tag, String format, Object... args) {

	}
}
