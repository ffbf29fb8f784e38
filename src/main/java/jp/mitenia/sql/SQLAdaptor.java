package jp.mitenia.sql;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import jp.mitenia.data.Column;
import jp.mitenia.data.Params;
import jp.mitenia.data.exception.DataException;
import jp.mitenia.data.exception.InvalidColumnException;
import jp.mitenia.data.validator.StringLengthValidator;
import jp.mitenia.data.validator.Validator;
import jp.mitenia.soja.LSJson;
import jp.mitenia.sql.exception.LSSQLException;
import jp.mitenia.util.DataUtil;
import jp.mitenia.util.StringUtil;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONException;

/**
 * Adaptor for relational database.
 */
public class SQLAdaptor implements Serializable {

	/**
	 * Type of SQL server.
	 */
	public static enum SQLServerType {

		/**
		 * ORACLE.
		 */
		ORACLE,

		/**
		 * PostgreSQL, ポストグレスと読む.
		 */
		POSTRGESQL,

		/**
		 * IBM DB2.
		 */
		IBM_DB2,

		/**
		 * Microsoft SQL Server.
		 */
		MS_SQL,

		/**
		 * MySQL.
		 */
		MYSQL,

		/**
		 * Hypersonic SQL
		 */
		HSQLDB,

		/**
		 * Sybase
		 */
		SYBASE,

		/**
		 * INFORMIX
		 */
		INFORMIX,

		/**
		 * HiRDB(日立関係データベース)
		 */
		HIRDB,

		/**
		 * ODBC.
		 */
		ODBC,

		/**
		 * Derby.
		 */
		DERBY,

		/**
		 * H2.
		 */
		H2,
		/**
		 * LSJSON.
		 */
		LSJSON,

		/**
		 * OTHERS.
		 */
		OTHER;

		/**
		 * Name of JDBC driver corresponding to SQL Server.
		 */
		public static final String[] DEFAULT_DIRVERS = new String[] { "Driver",
				"oracle.jdbc.OracleDriver", "org.postgresql.Driver", "COM.ibm.db2.jdbc.net.DB2Driver",
				"com.microsoft.jdbc.sqlserver.SQLServerDriver", "com.mysql.jdbc.Driver", "org.hsqldb.jdbcDriver",
				"com.sybase.jdbc3.jdbc.SybDriver", "com.informix.jdbc.IfxDriver",
				"JP.co.Hitachi.soft.DBPSV_Driver.JdbcDbpsvDriver", "sun.jdbc.odbc.JdbcOdbcDriver" };

		/**
		 * Entries pair by index with DEFAULT_DIRVERS. Both arrays hold 11 entries, fewer than the
		 * enum constants, so not every type has a default.
		 */
		public static final String[] DEFAULT_URLS = new String[] { "jdbc:db://127.0.0.1/mydb",
				"jdbc:oracle:thin:@127.0.0.1:1521:orcl", "jdbc:postgresql://127.0.0.1:5432/mydb",
				"jdbc:db2://127.0.0.1:1433/mydb", "jdbc:microsoft:sqlserver://127.0.0.1:1433",
				"jdbc:mysql://127.0.0.1/mydb", "jdbc:hsqldb:hsql://localhost:9001",
				"jdbc:sybase:Tds:127.0.0.1:5000/mydb",
				"jdbc:informix-sqli://localhost:1526/mydb:INFORMIXSERVER=server",
				"jdbc:hitachi:dbplib://DB=HIRDB,DBID=22200,DBHOST=localhost", "jdbc:odbc:DATASOURCE" };

		/**
		 * Analyze SQL Server type form driver name.
		 *
		 * @param driverName0
		 *            Driver class name.
		 * @return Corresponding SQL Server type.
		 */
		public static SQLServerType checkSQLServerType(final String driverName0) {
			// A null name maps to OTHER instead of failing.
			if (driverName0 == null) {
				return OTHER;
			}
			String driverName = driverName0.toLowerCase();

			// The first match wins, so the order of these tests matters. The name is lowercased
			// first, making the match case-insensitive.
			if (driverName.indexOf("oracle") >= 0) {
				return ORACLE;
			} else if (driverName.indexOf("postgresql") >= 0) {
				return POSTRGESQL;
			} else if (driverName.indexOf("db2") >= 0) {
				return IBM_DB2;
			} else if (driverName.indexOf("microsoft") >= 0 && driverName.indexOf("sqlserver") >= 0) {
				return MS_SQL;
			} else if (driverName.indexOf("mysql") >= 0) {
				return MYSQL;
			} else if (driverName.indexOf("hsqldb") >= 0) {
				return HSQLDB;
			} else if (driverName.indexOf("sybase") >= 0) {
				return SYBASE;
			} else if (driverName.indexOf("informix") >= 0) {
				return INFORMIX;
			} else if (driverName.indexOf("hitachi") >= 0 && driverName.indexOf("dbpsv") >= 0) {
				return HIRDB;
			} else if (driverName.indexOf("jdbcodbcdriver") >= 0) {
				return ODBC;
			} else if (driverName.indexOf("apache derby") >= 0) {
				return DERBY;
			} else if (driverName.indexOf("org.h2") >= 0 || driverName.equals("h2")) {
				return H2;
			} else if (driverName.indexOf("jp.mitenia.sql4g") >= 0) {
				return LSJSON;
			}
			return OTHER;
		}

		/**
		 * Set default parameters for corresponding SQL Server.
		 */
		public static void setupDefault(SQLAdaptor sqlAdaptor) {
			// H2 and LSJSON fall into default, so their metadata flags keep whatever values were
			// set before.
			switch (sqlAdaptor.getSQLServerType()) {
			case ORACLE:
				sqlAdaptor.setSearchMetaDataByUpperCase(true);
				sqlAdaptor.setSearchMetaDataByLowerCase(false);
				sqlAdaptor.setSearchMetaDataWithinSchema(true);
				break;
			case POSTRGESQL:
				sqlAdaptor.setSearchMetaDataByUpperCase(false);
				sqlAdaptor.setSearchMetaDataByLowerCase(true);
				sqlAdaptor.setSearchMetaDataWithinSchema(false);
				break;
			case IBM_DB2:
				sqlAdaptor.setSearchMetaDataByUpperCase(true);
				sqlAdaptor.setSearchMetaDataByLowerCase(false);
				sqlAdaptor.setSearchMetaDataWithinSchema(true);
				break;
			case MS_SQL:
				sqlAdaptor.setSearchMetaDataByUpperCase(false);
				sqlAdaptor.setSearchMetaDataByLowerCase(false);
				sqlAdaptor.setSearchMetaDataWithinSchema(true);
				break;
			case MYSQL:
				sqlAdaptor.setSearchMetaDataByUpperCase(false);
				sqlAdaptor.setSearchMetaDataByLowerCase(true);
				sqlAdaptor.setSearchMetaDataWithinSchema(false);
				break;
			case HSQLDB:
				sqlAdaptor.setSearchMetaDataByUpperCase(true);
				sqlAdaptor.setSearchMetaDataByLowerCase(false);
				sqlAdaptor.setSearchMetaDataWithinSchema(false);
				break;
			case SYBASE:
				sqlAdaptor.setSearchMetaDataByUpperCase(false);
				sqlAdaptor.setSearchMetaDataByLowerCase(false);
				sqlAdaptor.setSearchMetaDataWithinSchema(true);
				break;
			case INFORMIX:
				sqlAdaptor.setSearchMetaDataByUpperCase(false);
				sqlAdaptor.setSearchMetaDataByLowerCase(true);
				sqlAdaptor.setSearchMetaDataWithinSchema(false);
				break;
			case HIRDB:
				sqlAdaptor.setSearchMetaDataByUpperCase(true);
				sqlAdaptor.setSearchMetaDataByLowerCase(false);
				sqlAdaptor.setSearchMetaDataWithinSchema(true);
				break;
			case ODBC:
				sqlAdaptor.setSearchMetaDataByUpperCase(true);
				sqlAdaptor.setSearchMetaDataByLowerCase(false);
				sqlAdaptor.setSearchMetaDataWithinSchema(false);
				break;
			case DERBY:
				sqlAdaptor.setSearchMetaDataByUpperCase(true);
				sqlAdaptor.setSearchMetaDataByLowerCase(false);
				sqlAdaptor.setSearchMetaDataWithinSchema(true);
				break;
			case OTHER:
				sqlAdaptor.setSearchMetaDataByUpperCase(false);
				sqlAdaptor.setSearchMetaDataByLowerCase(false);
				sqlAdaptor.setSearchMetaDataWithinSchema(false);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Transaction isolation type flag.
	 */
	public static enum TransactionIsolationType {

		/**
		 * UNKNOWN.
		 */
		UNKNOWN,

		/**
		 * TRANSACTION_NONE.
		 */
		TRANSACTION_NONE,

		/**
		 * TRANSACTION_READ_UNCOMMITTED.
		 */
		TRANSACTION_READ_UNCOMMITTED,

		/**
		 * TRANSACTION_READ_COMMITTED.
		 */
		TRANSACTION_READ_COMMITTED,

		/**
		 * TRANSACTION_REPEATABLE_READ.
		 */
		TRANSACTION_REPEATABLE_READ,

		/**
		 * TRANSACTION_SERIALIZABLE.
		 */
		TRANSACTION_SERIALIZABLE;
	}

	/** JDBC connection object. */
	protected transient Connection jdbcConnection = null;

	/** JDBC URL. */
	private String dbUrl = null;

	/** Database user name. */
	private String dbUserName = null;

	/**
	 * Database password.
	 */
	private String dbPassword = null;

	/**
	 * Fully qualified JDBC driver class name.
	 */
	private String driverName = null;

	/** Property for connection */
	private Properties connectProps = null;

	/** If true connection object is created by connect()(Owner). */
	private boolean connectionOwner = false;

	/** Log. */
	protected static final transient Logger logger = LogManager.getLogger(SQLDataResolverImpl.class.getName());

	/**
	 * Validator for string value.
	 */
	private Validator validator = null;

	/** Client Id. */
	private String clientId = null;

	/**
	 * Query timeout [sec]. -1 : No setting 0 : No limit.
	 */
	protected int queryTimeout = -1;

	/** SQL server type. */
	private SQLServerType sqlServerType;

	/**
	 * If auto commit function is available.
	 */
	boolean autoCommitAvailable = true;

	/**
	 * If DatabaseMetaData.getPrimaryKeys() is available.
	 */
	protected boolean getPrimaryKeyAvailable = true;

	/**
	 * If search meta data by upper case.
	 */
	private boolean searchMetaDataByUpperCase = false;

	/**
	 * If search meta data by lower case.
	 */
	private boolean searchMetaDataByLowerCase = false;

	/**
	 * If searchMetaDataWithinSchema.
	 */
	private boolean searchMetaDataWithinSchema = true;

	/**
	 * Return JDBC connection object.
	 *
	 * @return JDBC connection object.
	 */
	public Connection getConnection() {
		return jdbcConnection;
	}

	/**
	 * Set new connection. If existing connection is Owner and has valid value then
	 * close it.
	 *
	 * @param newJdbcConnection
	 *            JDBC connection object.
	 * @throws LSSQLException
	 */
	public void setConnection(final Connection newJdbcConnection) throws LSSQLException {
		// Passing the current connection again is a no-op; otherwise the owned connection could be
		// closed and then adopted.
		if (jdbcConnection == newJdbcConnection) {
			return;
		}
		// Only a connection this adaptor opened itself is closed before being replaced.
		if (isConnectionOwner() && isConnecting()) {
			close();
		}
		jdbcConnection = null;
		jdbcConnection = newJdbcConnection;
		// An adopted connection is not owned, so finalize and a later connect() leave it open.
		connectionOwner = false;
		try {
			// The type is detected from the database product name, not a driver class name; that
			// is why checkSQLServerType also matches "apache derby" and an exact "h2". A null
			// argument fails here, after the field has already been replaced.
			setSQLServerType(SQLServerType.checkSQLServerType(newJdbcConnection.getMetaData().getDatabaseProductName()));
		} catch (Exception x) {
			throw new LSSQLException(x);
		}
		setColumnValidatorByConnection(jdbcConnection);
	}

	/**
	 * Set JDBC URL.
	 *
	 * @param newDbUrl
	 *            JDBC URL.
	 */
	public void setDBURL(final String newDbUrl) {
		dbUrl = newDbUrl;
	}

	/**
	 * Get JDBC URL.
	 *
	 * @return JDBC URL.
	 */
	public String getDBURL() {
		return dbUrl;
	}

	/**
	 * Set database user name for connecting.
	 *
	 * @param newDbUserName
	 *            Database user name for connecting.
	 */
	public void setDBUserName(final String newDbUserName) {
		dbUserName = newDbUserName;
	}

	/**
	 * Return database user name for connecting.
	 *
	 * @return Database user name for connecting.
	 */
	public String getDBUserName() {
		// The null-to-"" mapping matters because Properties.setProperty rejects null values.
		if (dbUserName == null) {
			return "";
		}
		return dbUserName;
	}

	/**
	 * Set database password for connecting.
	 *
	 * @param newDbPassword
	 *            Database password for connecting.
	 */
	public void setDBPassword(final String newDbPassword) {
		dbPassword = newDbPassword;
	}

	/**
	 * Return database password for connecting.
	 *
	 * @return Database password for connecting.
	 */
	public String getDBPassword() {
		if (dbPassword == null) {
			return "";
		}
		return dbPassword;
	}

	/**
	 * Set JDBC driver class name.
	 *
	 * @param newDriverName
	 *            JDBC driver class name.
	 */
	public void setJDBCDriverClassName(final String newDriverName) {
		driverName = newDriverName;
		// Changing the driver name re-runs setSQLServerType. That resets the metadata case and
		// schema flags and the auto-commit and primary-key availability, so any earlier
		// setSearchMetaData* calls are overwritten.
		setSQLServerType(SQLServerType.checkSQLServerType(driverName));
	}

	/**
	 * Return JDBC driver class name.
	 *
	 * @return JDBC driver class name.
	 */
	public String getJDBCDriverClassName() {
		return driverName;
	}

	/**
	 * Set property for connection.
	 *
	 * @param p
	 *            Property for connection.
	 */
	public void setConnectProperty(Properties p) {
		this.connectProps = p;
	}

	/**
	 * Return property for connection.
	 *
	 * @return Property for connection.
	 */
	public Properties getConnectProperty() {
		return connectProps;
	}

	/**
	 * Connect to specified database with loading JDBC driver class.
	 *
	 * @param newDriverName
	 *            JDBC driver class name.
	 * @param newDbUrl
	 *            JDBC URL.
	 * @param newDbUserName
	 *            Database user name for connecting.
	 * @param newDbPassword
	 *            Database password for connecting.
	 * @param p
	 *            Property for connection.
	 * @throws LSSQLException
	 */
	public void connect(final String newDriverName, final String newDbUrl, final String newDbUserName,
			final String newDbPassword, final Properties p) throws LSSQLException {
		setJDBCDriverClassName(newDriverName);
		setDBURL(newDbUrl);
		setDBUserName(newDbUserName);
		setDBPassword(newDbPassword);
		setConnectProperty(p);
		this.connect();
	}

	/**
	 * Connect to database by current JDBC driver class name, URL and user name.
	 *
	 * @throws LSSQLException
	 */
	public void connect() throws LSSQLException {
		if (isConnectionOwner() && isConnecting()) {
			close();
		}
		// The field is cleared before validation, so a failed connect leaves no connection behind.
		jdbcConnection = null;
		if (StringUtil.isNullString(getJDBCDriverClassName())) {
			throw new LSSQLException(null, null, "JDBC_DRIVER_CLASSNAME_NOT_SPECIFIED", null);
		}
		if (StringUtil.isNullString(getDBURL())) {
			throw new LSSQLException(null, null, "DB_URL_NOT_SPECIFIED", null);
		}
		try {
			Class.forName(getJDBCDriverClassName());
			if (getConnectProperty() != null && !getConnectProperty().isEmpty()) {
				// The caller's properties are copied, so adding user and password does not change
				// the caller's object. These two keys override any same-named entries.
				Properties p = new Properties();
				p.putAll(getConnectProperty());
				p.setProperty("user", getDBUserName());
				p.setProperty("password", getDBPassword());
				jdbcConnection = DriverManager.getConnection(getDBURL(), p);
			} else {
				jdbcConnection = DriverManager.getConnection(getDBURL(), getDBUserName(), getDBPassword());
			}
			// Ownership is marked before setAutoCommit, so a failure there still leaves this
			// adaptor owning the new connection.
			connectionOwner = true;
			// New connections start in manual-commit mode unless auto-commit switching is
			// unavailable for the type.
			setAutoCommit(false);
			setColumnValidatorByConnection(jdbcConnection);
		} catch (ClassNotFoundException c) {
			LSSQLException ex = new LSSQLException(c, null, "ERROR_LOAD_DRIVER", new String[] { getJDBCDriverClassName() });
			throw ex;
		} catch (Throwable t) {
			throw new LSSQLException(t, null, "ERROR_CONNECT_DB", new String[] { getDBURL(), getDBUserName() });
		}
	}

	/**
	 * Close connection.
	 *
	 * @throws LSSQLException
	 */
	public void close() throws LSSQLException {
		try {
			// This closes the connection whether or not it is owned. The field is kept, so
			// getConnection still returns the closed object.
			if (isConnecting()) {
				jdbcConnection.close();
			}
			connectionOwner = false;
		} catch (SQLException x) {
			throw new LSSQLException(x);
		}
	}

	/**
	 * Used by GC.
	 *
	 * @throws Throwable
	 */
	@Override
	protected void finalize() throws Throwable {
		// Only owned connections are closed at collection time.
		if (isConnectionOwner() && isConnecting()) {
			close();
		}
		jdbcConnection = null;
		super.finalize();
	}

	/**
	 * If connection with database.
	 *
	 * @return If connection with database.
	 */
	public boolean isConnecting() {
		// A driver error while checking isClosed counts as not connected.
		try {
			if (jdbcConnection != null && !jdbcConnection.isClosed()) {
				return true;
			}
		} catch (SQLException x) {
		}
		return false;
	}

	/**
	 * If connection is owned by this adaptor.
	 *
	 * @return If connection is owned by this adaptor.
	 */
	public boolean isConnectionOwner() {
		return connectionOwner;
	}

	/**
	 * Switch auto commit.
	 *
	 * @param newAutoCommit
	 *            Auto commit mode flag.
	 * @throws LSSQLException
	 */
	public void setAutoCommit(final boolean newAutoCommit) throws LSSQLException {
		// With auto-commit switching unavailable, requests are ignored silently.
		if (!autoCommitAvailable) {
			return;
		}
		checkConnection();
		try {
			// Skips the driver call when the mode already matches.
			if (jdbcConnection.getAutoCommit() != newAutoCommit) {
				jdbcConnection.setAutoCommit(newAutoCommit);
			}
		} catch (SQLException x) {
			throw new LSSQLException(x);
		}
	}

	/**
	 * Return auto commit mode flag.
	 *
	 * @return Auto commit mode flag.
	 * @throws LSSQLException
	 */
	public boolean isAutoCommit() throws LSSQLException {
		// Reports true when switching is unavailable, without asking the driver.
		if (!autoCommitAvailable) {
			return true;
		}
		checkConnection();
		try {
			return jdbcConnection.getAutoCommit();
		} catch (SQLException x) {
			throw new LSSQLException(x);
		}
	}

	/**
	 * Check if JDBC connection object is null.
	 *
	 * @throws LSSQLException
	 */
	protected void checkConnection() throws LSSQLException {
		if (jdbcConnection == null) {
			throw new LSSQLException(null, null, "ERROR_NULL_CONNECTION", null);
		}
	}

	/**
	 * Return created statement.
	 *
	 * @return Created statement.
	 * @throws LSSQLException
	 * @see java.sql.Connection#createStatement()
	 */
	public synchronized Statement createStatement() throws LSSQLException {
		checkConnection();
		// A closed connection is reopened from the stored driver, URL and credentials, which makes
		// this adaptor its owner. A connection adopted through setConnection without a stored
		// driver name fails here with JDBC_DRIVER_CLASSNAME_NOT_SPECIFIED.
		if (!isConnecting()) {
			connect();
		}
		try {
			Statement st = jdbcConnection.createStatement();
			setQueryTimeoutToStatement(st, getQueryTimeout());
			return st;
		} catch (SQLException x) {
			throw new LSSQLException(x);
		}
	}

	/**
	 * Return created prepared statement.
	 *
	 * @param sqlText
	 *            SQL text.
	 * @return Created prepared statement.
	 * @throws LSSQLException
	 * @throws DataException
	 */
	public synchronized PreparedStatement preparedStatement(final String sqlText)
			throws LSSQLException, DataException {
		checkConnection();
		if (!isConnecting()) {
			connect();
		}
		try {
			PreparedStatement st = jdbcConnection.prepareStatement(sqlText);
			setQueryTimeoutToStatement(st, getQueryTimeout());
			return st;
		} catch (SQLException x) {
			// The failing SQL text is logged before the exception is wrapped.
			logger.error("preparedStatement :" + sqlText);
			throw new LSSQLException(x);
		}
	}

	/**
	 * Return created callable statement.
	 *
	 * @param sqlText
	 *            SQL text.
	 * @return Created callable statement.
	 * @throws LSSQLException
	 * @throws DataException
	 */
	public synchronized CallableStatement prepareCall(final String sqlText) throws LSSQLException, DataException {
		checkConnection();
		if (!isConnecting()) {
			connect();
		}
		try {
			CallableStatement st = jdbcConnection.prepareCall(sqlText);
			setQueryTimeoutToStatement(st, getQueryTimeout());
			return st;
		} catch (SQLException x) {
			throw new LSSQLException(x);
		}
	}

	/**
	 * Set client Id.
	 *
	 * @param clientId
	 *            Client Id.
	 */
	public void setClientId(final String clientId) {
		this.clientId = clientId;
	}

	/**
	 * Return client Id.
	 *
	 * @return Client Id, or empty string if not set.
	 */
	public String getClientId() {
		return getClientId(false);
	}

	/**
	 * Return client Id.
	 *
	 * @param isSetDefaultClassName
	 *            If return default client Id from class name.
	 * @return Client Id.
	 */
	public String getClientId(boolean isSetDefaultClassName) {
		// With no id set, this returns either the runtime class name or "", depending on the flag.
		if (clientId == null) {
			if (isSetDefaultClassName) {
				return this.getClass().getName();
			} else {
				return "";
			}
		}
		return clientId;
	}

	/**
	 * Set SQL server type and reset parameters by it.
	 *
	 * @param sqlServerType
	 *            SQL server type.
	 */
	public void setSQLServerType(final SQLServerType sqlServerType) {
		// The field must be assigned before setupDefault, because setupDefault reads
		// getSQLServerType(). A null type fails in both switches, so callers must pass a non-null
		// value; checkSQLServerType never returns null.
		this.sqlServerType = sqlServerType;
		SQLServerType.setupDefault(this);
		resetBySQLServerType(sqlServerType);
	}

	/**
	 * Return SQL server type.
	 *
	 * @return SQL server type.
	 */
	public SQLServerType getSQLServerType() {
		return sqlServerType;
	}

	void setColumnValidatorByConnection(Connection jdbcConnection) {
		if (jdbcConnection == null) {
			setColumnValidator(null);
		} else {
			try {
				setColumnValidator(createStringValidator(jdbcConnection.getMetaData().getDatabaseProductName(),
						jdbcConnection.getMetaData().getDatabaseProductVersion()));
			} catch (Throwable t) {
				// On failure the trace is printed and the previous validator stays in place.
				t.printStackTrace();
			}
		}
	}

	/**
	 * Set validator for string value.
	 *
	 * @param validator
	 *            Validator for string value.
	 */
	public void setColumnValidator(Validator validator) {
		this.validator = validator;
	}

	private static Validator createStringValidator(String databaseProductName, String databaseProductVersion) {
		// Exact, case-sensitive product-name match; every other database gets no string validator.
		if (!"PostgreSQL".equals(databaseProductName)) {
			return null;
		}
		if (StringUtil.isNullString(databaseProductVersion)) {
			return null;
		}

		// Only the first two dot-separated tokens are read. "8.4.1" gives 8 and 4, so a validator
		// is created. "7.1" gives none, and "7.2" gives one. A non-numeric token such as "6beta"
		// throws NumberFormatException, which the caller's catch swallows.
		StringTokenizer st = new StringTokenizer(databaseProductVersion, ".");
		int majorVersion = 0;
		int minorVersion = 0;
		if (st.hasMoreTokens()) {
			majorVersion = Integer.parseInt(st.nextToken());
		}
		if (st.hasMoreTokens()) {
			minorVersion = Integer.parseInt(st.nextToken());
		}
		if (majorVersion > 7 || (majorVersion == 7 && minorVersion > 1)) {
			return new StringLengthValidator();
		} else {
			return null;
		}
	}

	/**
	 * Return validator for string value.
	 *
	 * @return Validator for string value.
	 */
	public Validator getColumnValidator() {
		return validator;
	}

	/**
	 * Set query timeout [sec].
	 *
	 * @param sec
	 *            Time [sec] for query timeout.
	 */
	public void setQueryTimeout(final int sec) {
		this.queryTimeout = sec;
	}

	/**
	 * Return query timeout [sec].
	 *
	 * @return Time [sec] for query timeout.
	 */
	public int getQueryTimeout() {
		return queryTimeout;
	}

	/**
	 * Set query timeout.
	 *
	 * @param st
	 *            A statement of JDBC.
	 * @param queryTimeout
	 *            Time [sec] for query timeout.
	 * @throws SQLException
	 */
	void setQueryTimeoutToStatement(final Statement st, final int queryTimeout) throws SQLException {
		// Negative values leave the driver's timeout unchanged; 0 is passed through and means no
		// limit in JDBC.
		if (queryTimeout >= 0) {
			st.setQueryTimeout(queryTimeout);
		}
	}

	/**
	 * Reset database adaptor's parameters by SQL Server type.
	 */
	void resetBySQLServerType(SQLServerType sqlServerType) {
		// INFORMIX and ODBC stop setAutoCommit from touching the driver; ODBC also disables
		// primary-key lookup. Every other type re-enables both.
		switch (sqlServerType) {
		case INFORMIX:
			this.setAutoCommitAvailable(false);
			getPrimaryKeyAvailable = true;
			break;
		case ODBC:
			this.setAutoCommitAvailable(false);
			getPrimaryKeyAvailable = false;
			break;
		default:
			this.setAutoCommitAvailable(true);
			getPrimaryKeyAvailable = true;
			break;
		}
	}

	/**
	 * Set whether auto commit function is available.
	 *
	 * @param autoCommitAvailable
	 *            If auto commit available
	 */
	private void setAutoCommitAvailable(boolean autoCommitAvailable) {
		this.autoCommitAvailable = autoCommitAvailable;
	}

	/**
	 * Return primary key column names.
	 *
	 * @param catalog
	 *            DB catalog
	 * @param schema
	 *            DB schema name
	 * @param tableName
	 *            DB table name
	 * @return Primary key column names.
	 * @throws SQLException
	 * @throws DataException
	 */
	public List<String> getPrimaryKeyColumns(String catalog, String schema, String tableName)
			throws SQLException, DataException {
		// Returns null, not an empty list, when the type cannot look up primary keys (ODBC);
		// callers must tell the two apart.
		if (!getPrimaryKeyAvailable) {
			return null;
		}
		// A blank schema defaults to the connection's user name. This method needs a live
		// connection and does not reconnect.
		if (schema == null || "".equals(schema)) {
			schema = jdbcConnection.getMetaData().getUserName();
		}
		String tables = tableName;
		String schemas = null;
		// When schemas stays null, JDBC does not narrow the search by schema.
		if (isSearchMetaDataWithinSchema() && StringUtil.isNotNullString(schema)) {
			schemas = schema;
		}
		// Upper case takes precedence when both case flags are set. A null tableName fails
		// whenever either flag is on.
		if (isSearchMetaDataByUpperCase()) {
			if (schemas != null) {
				schemas = schemas.toUpperCase();
			}
			tables = tableName.toUpperCase();
		} else if (isSearchMetaDataByLowerCase()) {
			if (schemas != null) {
				schemas = schemas.toLowerCase();
			}
			tables = tableName.toLowerCase();
		}
		// null check
		if (StringUtil.isNullString(schemas) || StringUtil.isNullString(catalog)) {
			catalog = null;
		}
		ArrayList<String> result = new ArrayList<String>();
		ResultSet rs = jdbcConnection.getMetaData().getPrimaryKeys(catalog, schemas, tables);
		while (rs.next()) {
			// JDBC orders these rows by column name, not by key sequence.
			result.add(rs.getString(JDBCTableMetaData.PK_COLUMN_NAME));
		}
		rs.close();
		return result;
	}

	/**
	 * Set flag of if schema name when searching meta data.
	 *
	 * @param newSearchMetaDataWithinSchema
	 *            Flag of if schema name when searching meta data.
	 */
	public void setSearchMetaDataWithinSchema(boolean newSearchMetaDataWithinSchema) {
		this.searchMetaDataWithinSchema = newSearchMetaDataWithinSchema;
	}

	/**
	 * Return flag of if schema name when searching meta data.
	 *
	 * @return Flag of if schema name when searching meta data.
	 */
	public boolean isSearchMetaDataWithinSchema() {
		return searchMetaDataWithinSchema;
	}

	/**
	 * Set flag if DataResolver use upper case of meta data searching.
	 *
	 * @param newSearchMetaDataByUpperCase
	 *            Flag if DataResolver use upper case of meta data searching.
	 */
	public void setSearchMetaDataByUpperCase(boolean newSearchMetaDataByUpperCase) {
		this.searchMetaDataByUpperCase = newSearchMetaDataByUpperCase;
	}

	/**
	 * 大文字でメタデータを検索するには true を返す。
	 *
	 * @return Flag if Data accesser use upper case of meta data searching.
	 */
	public boolean isSearchMetaDataByUpperCase() {
		return searchMetaDataByUpperCase;
	}

	/**
	 * Set flag if DataResolver use lower case of meta data searching.
	 *
	 * @param newSearchMetaDataByLowerCase
	 *            Flag if DataResolver use lower case of meta data searching.
	 */
	public void setSearchMetaDataByLowerCase(boolean newSearchMetaDataByLowerCase) {
		this.searchMetaDataByLowerCase = newSearchMetaDataByLowerCase;
	}

	/**
	 * 小文字でメタデータを検索するには true を返す。
	 *
	 * @return Flag if Data accesser use lower case of meta data searching.
	 */
	public boolean isSearchMetaDataByLowerCase() {
		return searchMetaDataByLowerCase;
	}

	/**
	 * Bind the parameter values to the argument of PreparedStatement.
	 *
	 * @param pstmt
	 *            PreparedStatement to which parameter values are bound.
	 * @param params
	 *            Parameter value.
	 * @throws LSSQLException
	 * @throws DataException
	 */
	public void bindParamValues(final PreparedStatement pstmt, final Params<?> params)
			throws LSSQLException, DataException {
		try {
			int[] paramPos = (int[]) null;
			// Clearing first keeps values from an earlier execution out of positions not bound
			// this time.
			pstmt.clearParameters();
			for (int i = 0; i < params.getColumnCount(); i++) {
				paramPos = params.getColumn(i).getParamPos();
				// A column may be bound to several positions, all with the same value. OUT-only
				// columns are left to registerOutParameter.
				if (paramPos != null && paramPos.length != 0 && params.getColumn(i).getParamType() != Column.ParamType.OUT) {
					for (int p = 0; p < paramPos.length; p++) {
						if (params.isNull(i)) {
							// A null of unknown type is sent with the SQL type mapped for STRING.
							if (params.getColumn(i).getType() == Column.Type.UNKNOWN) {
								pstmt.setNull(paramPos[p], Column.mapToSql(Column.Type.STRING));
							} else {
								pstmt.setNull(paramPos[p], params.getColumn(i).getSqlType());
							}
						} else {
							switch (params.getColumn(i).getType()) {
							case STRING:
								// Strings pass through DataUtil.replaceToDB; results are read back
								// through replaceFromDB.
								pstmt.setString(paramPos[p], DataUtil.replaceToDB(params.getString(i)));
								break;
							case BINARY:
								pstmt.setBytes(paramPos[p], params.getBinary(i));
								break;
							case BYTE:
								pstmt.setByte(paramPos[p], params.getByte(i));
								break;
							case SHORT:
								pstmt.setShort(paramPos[p], params.getShort(i));
								break;
							case LONG:
								pstmt.setLong(paramPos[p], params.getLong(i));
								break;
							case INT:
								pstmt.setInt(paramPos[p], params.getInt(i));
								break;
							case FLOAT:
								pstmt.setFloat(paramPos[p], params.getFloat(i));
								break;
							case DOUBLE:
								pstmt.setDouble(paramPos[p], params.getDouble(i));
								break;
							case BOOLEAN:
								pstmt.setBoolean(paramPos[p], params.getBoolean(i));
								break;
							case BIGDECIMAL:
								pstmt.setBigDecimal(paramPos[p], params.getBigDecimal(i));
								break;
							case DATE:
								pstmt.setDate(paramPos[p], params.getDate(i));
								break;
							case TIME:
								pstmt.setTime(paramPos[p], params.getTime(i));
								break;
							case TIMESTAMP:
								pstmt.setTimestamp(paramPos[p], params.getTimestamp(i));
								break;
							case JSONOBJECT:
								try {
									// JSON objects are stored as serialized strings
									pstmt.setString(paramPos[p],
											LSJson.serialize(params.getObject(i), false,
													params.getColumn(i).isMinimize()));
								} catch (JSONException e) {
									throw new DataException(e);
								}
								break;
							case LONGBINARY:
							case BLOB:
								byte[] longBinary = params.getBinary(i);
								// BLOB and LONGBINARY values are streamed with their exact byte
								// length, and CLOB below with its char length.
								ByteArrayInputStream in = new ByteArrayInputStream(longBinary);
								pstmt.setBinaryStream(paramPos[p], in, longBinary.length);
								break;
							case CLOB:
								char[] charArray = params.getString(i).toCharArray();
								CharArrayReader car = new CharArrayReader(charArray);
								pstmt.setCharacterStream(paramPos[p], car, charArray.length);
								break;
							default:
								break;
							}
						}
					}
				}
			}
		} catch (SQLException x) {
			throw new LSSQLException(x);
		}
	}

	/**
	 * Bind the parameter values to the argument of CallableStatement.
	 *
	 * @param cstmt
	 *            CallableStatement to which parameter values are bound.
	 * @param params
	 *            Parameter values.
	 * @throws LSSQLException
	 * @throws DataException
	 */
	public void bindParamValues(final CallableStatement cstmt, final Params<?> params)
			throws LSSQLException, DataException {
		// Inputs are bound first, and that call clears all parameters. The output registrations
		// below therefore come after the clear. OUT and INOUT columns are registered; only IN
		// columns are skipped.
		bindParamValues((PreparedStatement) cstmt, params);
		try {
			int[] paramPos = (int[]) null;
			for (int i = 0; i < params.getColumnCount(); i++) {
				paramPos = params.getColumn(i).getParamPos();
				if (paramPos != null && paramPos.length != 0 && params.getColumn(i).getParamType() != Column.ParamType.IN) {
					for (int p = 0; p < paramPos.length; p++) {
						switch (params.getColumn(i).getType()) {
						// BIGDECIMAL outputs are registered with the column's scale.
						case BIGDECIMAL:
							cstmt.registerOutParameter(paramPos[p], params.getColumn(i).getSqlType(),
									params.getColumn(i).getScale());
							break;
						default:
							cstmt.registerOutParameter(paramPos[p], params.getColumn(i).getSqlType());
							break;
						}
					}
				}
			}
		} catch (SQLException x) {
			throw new LSSQLException(x);
		}
	}

	/**
	 * Binds the return value of CallableStatement to Param of return values.
	 *
	 * @param cstmt
	 *            CallableStatement for which the procedure was executed.
	 * @param params
	 *            Admit Param variables.
	 * @throws LSSQLException
	 * @throws DataException
	 */
	public void bindResultValues(final CallableStatement cstmt, final Params<?> params)
			throws LSSQLException, DataException {
		try {
			// Storing for return value
			int[] paramPos = (int[]) null;
			for (int i = 0; i < params.getColumnCount(); i++) {
				paramPos = params.getColumn(i).getParamPos();
				if (paramPos != null && paramPos.length != 0 && params.getColumn(i).getParamType() != Column.ParamType.IN) {
					for (int p = 0; p < paramPos.length; p++) {
						switch (params.getColumn(i).getType()) {
						// A null string is stored as "" here, but the wasNull() check below then
						// replaces it with null.
						case STRING:
							String value = cstmt.getString(paramPos[p]);
							if (value != null) {
								params.setString(i, DataUtil.replaceFromDB(value));
							} else {
								params.setString(i, "");
							}
							break;
						case BINARY:
						case LONGBINARY:
							params.setBinary(i, cstmt.getBytes(paramPos[p]));
							break;
						case BYTE:
							params.setByte(i, Byte.valueOf(cstmt.getByte(paramPos[p])));
							break;
						case SHORT:
							params.setShort(i, Short.valueOf(cstmt.getShort(paramPos[p])));
							break;
						case LONG:
							params.setLong(i, Long.valueOf(cstmt.getLong(paramPos[p])));
							break;
						case INT:
							params.setInt(i, Integer.valueOf(cstmt.getInt(paramPos[p])));
							break;
						case FLOAT:
							params.setFloat(i, Float.valueOf(cstmt.getFloat(paramPos[p])));
							break;
						case DOUBLE:
							params.setDouble(i, Double.valueOf(cstmt.getDouble(paramPos[p])));
							break;
						case BOOLEAN:
							params.setBoolean(i, Boolean.valueOf(cstmt.getBoolean(paramPos[p])));
							break;
						case BIGDECIMAL:
							params.setBigDecimal(i, cstmt.getBigDecimal(paramPos[p]));
							break;
						case DATE:
							params.setDate(i, cstmt.getDate(paramPos[p]));
							break;
						case TIME:
							params.setTime(i, cstmt.getTime(paramPos[p]));
							break;
						case TIMESTAMP:
							params.setTimestamp(i, cstmt.getTimestamp(paramPos[p]));
							break;
						case JSONOBJECT:
							try {
								params.setObject(i,
										LSJson.deserialize(cstmt.getString(paramPos[p]),
												params.getColumn(i).isMinimize()));
							} catch (JSONException e) {
								throw new DataException(e);
							}
							break;
						case BLOB:
							// A SQL NULL blob is skipped here and turned into null by the
							// wasNull() check.
							Blob blob = cstmt.getBlob(paramPos[p]);
							// a SQL NULL blob is handled by the wasNull() check below
							if (blob != null) {
								long blobLen = blob.length();
								// Blob.getBytes takes an int length, so larger blobs are rejected
								// rather than truncated. Blob positions start at 1.
								if (blobLen > Integer.MAX_VALUE) {
									throw new InvalidColumnException("DATA_SIZE_ERROR",
											new String[] { params.getColumn(i).getCaption() }, params.getColumn(i));
								}
								params.setBinary(i, blob.getBytes(1, (int) blobLen));
							}
							break;
						// Types without a case here, CLOB among them, make an OUT column fail with
						// INVALID_DATAFIELD_TYPE2.
						default:
							String _caption = params.getColumn(i).getCaption();
							throw new InvalidColumnException("INVALID_DATAFIELD_TYPE2",
									new String[] { _caption,
											params.getColumn(i).getType().toString() },
									params.getColumn(i));
						}
						// wasNull() reports on the getter called just above, so nothing may be
						// inserted between them. A SQL NULL first stores a default (0, false or ""
						// for STRING) and is then overwritten with null here. When a column has
						// several positions, the last position read decides its value.
						if (cstmt.wasNull()) {
							params.setNull(i);
						}
					}
				}
			}
		} catch (SQLException x) {
			throw new LSSQLException(x);
		}
	}

	/**
	 * Set transaction isolation level. Negative values are ignored.
	 *
	 * @param newIsolation
	 *            Transaction isolation level.
	 * @throws LSSQLException
	 */
	public void setTransactionIsolation(int newIsolation) throws LSSQLException {
		// This takes the raw java.sql.Connection isolation constants; a negative value leaves the
		// level unchanged.
		if (newIsolation < 0) {
			return;
		}
		this.checkConnection();
		try {
			jdbcConnection.setTransactionIsolation(newIsolation);
		} catch (SQLException x) {
			throw new LSSQLException(x);
		}
	}

}
