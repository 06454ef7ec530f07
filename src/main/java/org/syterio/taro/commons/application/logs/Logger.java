/*
 * Declares the logging calls the app uses: exception logging, and four levels of tagged messages
 * built from a format and arguments.
 */
package org.syterio.taro.commons.application.logs;

public interface Logger {

	@Deprecated
	public void logAction(String tag, String msg);

	public void logException(String tag, Throwable throwable);

	public void debug(String tag, String format, Object... args);

	public void info(String tag, String format, Object... args);

	public void warn(String tag, String format, Object... args);

	public void error(String tag, String format, Object... args);
}
