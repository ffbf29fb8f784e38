/*
 * Pairs an ISQLDataProvider with an ISQLDataResolver through two getters.
 */
package jp.mitenia.sql;

public interface ISQLTableStorage {
	public ISQLDataProvider getProvider();
	public ISQLDataResolver getResolver();
}
