package jp.mitenia.sql.logger;

import jp.mitenia.data.Params;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * 実行するSQLとそのパラメータを log4j の DEBUG レベルで記録します。
 */
public class SQLLogger {
	private final static Logger queryLogger = LogManager.getLogger( SQLLogger.class.getName() + ".query");
	private final static Logger updateLogger = LogManager.getLogger( SQLLogger.class.getName() + ".update");

	public static boolean isQueryDebugEnabled() {
		return queryLogger.isDebugEnabled();
	}

	public static boolean isUpdateDebugEnabled() {
		return updateLogger.isDebugEnabled();
	}

	public static void logForQuery( String clientId, String sql, Params<?> params) {
		log( queryLogger, clientId, sql, params);
	}

	public static void logForUpdate( String clientId, String sql, Params<?> params) {
		log( updateLogger, clientId, sql, params);
	}

	private static void log( Logger logger, String clientId, String sql, Params<?> params) {
		if ( !logger.isDebugEnabled()) {
			return;
		}
		StringBuilder sb = new StringBuilder( "[").append( clientId).append( "] ").append( sql);
		if ( params != null) {
			for ( int i = 0; i < params.getColumnCount(); i++) {
				sb.append( i == 0 ? " <- " : ", ").append( params.getColumn( i).getName()).append( "=");
				try {
					sb.append( params.getValue( i));
				} catch ( Exception e) {
					sb.append( "?");
				}
			}
		}
		logger.debug( sb.toString());
	}
}
