package jp.mitenia.sql.logger;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * SQLの実行時間を log4j の DEBUG レベルで記録します。
 */
public class SQLTimeLogger {
	private final static Logger queryLogger = LogManager.getLogger( SQLTimeLogger.class.getName() + ".query");
	private final static Logger updateLogger = LogManager.getLogger( SQLTimeLogger.class.getName() + ".update");

	public static boolean isQueryDebugEnabled() {
		return queryLogger.isDebugEnabled();
	}

	public static boolean isUpdateDebugEnabled() {
		return updateLogger.isDebugEnabled();
	}

	public static void logForQuery( String kind, String clientId, String qaName, String className, long time) {
		log( queryLogger, kind, clientId, qaName, className, time);
	}

	public static void logForUpdate( String kind, String clientId, String qaName, String className, long time) {
		log( updateLogger, kind, clientId, qaName, className, time);
	}

	private static void log( Logger logger, String kind, String clientId, String qaName, String className, long time) {
		if ( logger.isDebugEnabled()) {
			logger.debug( kind + " [" + clientId + "] " + qaName + " " + className + " " + time + "ms");
		}
	}
}
