package com.telledex.dpc.tinylog;

import com.telledex.dpc.common.ToastUtil;
import com.telledex.dpc.main.TelledexDPCApplication;

import org.tinylog.Level;
import org.tinylog.Logger;

/**
 * Routes log calls through tinylog, with a switch to bring chosen topics to attention.
 */
public class LogWrapper {

	public enum TOPIC {
		ENROLLMENT, DEBUG_APK, ANDROID_12
	}

	/******************************************************************************
	 **** This wrapper allows logging more details about a certain topic. When a
	 **** topic is enabled, messages are logged as warnings and shown as a toast.
	 *****************************************************************************
	 * 
	 * 1.) Replace all calls to plain tinylog logging statements with this wrapper
	 * statements. 2.) Inside a class, that does high verbosity logging for a
	 * certain topic, choose this topic (like "enrollment"). 3.) Then, if more or
	 * less the complete class supports this kind of logging, just change the
	 * isTopicEnabled() function to enable certain topics.
	 * 
	 * Default: nothing enabled.
	 */
	private static boolean isTopicEnabled(TOPIC topic) {

		// Every case breaks, so this always returns false and no topic is raised to a warning with
		// a toast.
		switch (topic) {
		case ENROLLMENT:
			break;
		case DEBUG_APK:
			break;
		case ANDROID_12:
			break;
		}

		return false;
	}

	public static void log(Level level, TOPIC typeId, String message) {

		if (isTopicEnabled(typeId)) {
			// An enabled topic is logged as a warning whatever level was passed.
			Logger.warn(message);
			ToastUtil.showToastShort(TelledexDPCApplication.getAppContext(), message);
		} else {
			switch (level) {
			case TRACE:
				Logger.trace(message);
				break;
			case DEBUG:
				Logger.debug(message);
				break;
			case INFO:
				Logger.info(message);
				break;
			case WARN:
				Logger.warn(message);
				break;
			case ERROR:
				Logger.error(message);
				break;
			// Levels not listed here, such as OFF, are still logged at error level.
			default:
				Logger.error("unknown log level: " + level);
				Logger.error(message);
			}
		}
	}
}
