/*
 * Reads rows into a table from CSV-style or fixed-length text and writes the table back out in the
 * same two forms. Import goes from a URL, InputStream or String down to one Reader loop that
 * optionally takes column names (and types) from the first line or two, splits each later line
 * into tokens and stores them through appendRow and setValueAsString. Export wraps a file or
 * stream in a buffered writer in the configured encoding, writes header lines by schema, then each
 * row quoted and delimited or space-padded, and closes the writer. Both directions read the same
 * configuration fields, so they must be set before the call.
 */
package jp.mitenia.data.text;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.Vector;

import jp.mitenia.data.Column;
import jp.mitenia.data.Table;
import jp.mitenia.data.exception.DataException;
import jp.mitenia.util.Const;
import jp.mitenia.util.StringUtil;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * テキストデータを扱う Table です。<br>
 * 
 */
public class TextTable<E extends Serializable> extends Table<E> {

	/**
	 * Chooses between splitting on delimiters and splitting by column byte lengths, both in
	 * getTokens on import and in printTextData on export.
	 */
	private Type mTextType = Type.CSV;
	/**
	 * Decides how many header lines precede the data: none, column names, or names followed by
	 * types; only the CSV paths look at it.
	 */
	private Schema mTextSchema = Schema.ONLY_DATA;
	/**
	 * LEFT puts spaces before the value, RIGHT after it, and COLUMN_NOT_ASSIGNED writes the value
	 * unpadded.
	 */
	private PadType mTextPadType = PadType.RIGHT;
	/**
	 * Toggles the inside-quotes state while scanning for delimiters, is stripped from field ends
	 * on import, and is doubled inside values on export.
	 */
	private char mQuote = '"';
	private char mDelimiter = ',';
	private boolean mQuoteInExport = true;
	/**
	 * Null means unset; an explicit empty string behaves the same, since both fall back to
	 * Const.LINE_SEPARATOR in getLineSeparatorInternal.
	 */
	private String mLineSeparator = null;
	/**
	 * Null or empty falls back to Const.FILE_ENCODING; the resolved name is used for the reader,
	 * the writer, fixed-length byte splitting and exportTextString.
	 */
	private String mEncoding = null;
	/**
	 * Picks whether printColumnNames writes each column's name or its caption.
	 */
	private HeaderType headerType = HeaderType.COLUMN_NAME;
	/**
	 * Static and non-final, so a change applies to every instance's readers and writers created
	 * afterwards.
	 */
	public static int BUFFER_SIZE = 4096;
	/**
	 * Names of the columns to export, in output order; null exports every column in table order.
	 */
	private String[] exportColumns = null;

	private static final transient Logger logger = LogManager.getLogger(TextTable.class.getName());

	/**
	 * TextTable の新しいインスタンスを生成します。
	 */
	public TextTable() {
		super();
	}

	public TextTable(Type textType) {
		this();
		mTextType = textType;
	}

	/**
	 * テキスト・タイプを設定します。
	 * 
	 * @param textType
	 */
	public void setType(Type textType) {
		mTextType = textType;
	}

	/**
	 * テキスト・タイプを取得します。
	 * 
	 * @return textType
	 */
	public Type getType() {
		return mTextType;
	}

	/**
	 * テキスト・パッド・タイプを設定します。
	 * 
	 * @param textPadType
	 */
	public void setPadType(PadType textPadType) {
		mTextPadType = textPadType;
	}

	/**
	 * テキスト・パッド・タイプを取得します。
	 * 
	 * @return textPadType
	 */
	public PadType getPadType() {
		return mTextPadType;
	}

	/**
	 * テキスト・スキーマを設定します。
	 * 
	 * @param textSchema
	 */
	public void setSchema(Schema textSchema) {
		mTextSchema = textSchema;
	}

	/**
	 * テキスト・スキーマを取得します。
	 * 
	 * @return textSchema
	 */
	public Schema getSchema() {
		return mTextSchema;
	}

	/**
	 * デリミタを設定します。
	 * 
	 * @param delimiter
	 */
	public void setDelimiter(char delimiter) {
		this.mDelimiter = delimiter;
	}

	/**
	 * デリミタを取得します。
	 * 
	 * @return delimiter
	 */
	public char getDelimiter() {
		return mDelimiter;
	}

	/**
	 * クォートを設定します。
	 * 
	 * @param quote
	 */
	public void setQuote(char quote) {
		this.mQuote = quote;
	}

	/**
	 * クォートを取得します。
	 * 
	 * @return quote
	 */
	public char getQuote() {
		return mQuote;
	}

	/**
	 * エクスポート時のクォートの有無を設定します。<br>
	 * ( デフォルトはクォートされます。 )
	 * 
	 * @param quoteInExport
	 */
	public void setQuoteInExport(boolean quoteInExport) {
		this.mQuoteInExport = quoteInExport;
	}

	/**
	 * エクスポート時のクォートの有無を取得しします。
	 * 
	 * @return quoteInExport
	 */
	public boolean isQuoteInExport() {
		return mQuoteInExport;
	}

	/**
	 *  ヘッダータイプを設定します。
	 *  
	 * @param headerType
	 */
	public void setHeaderType(HeaderType headerType) {
		this.headerType = headerType;
	}
	
	/**
	 * ヘッダータイプを返却します。
	 * 
	 * @return headerType
	 */
	public HeaderType getHeaderType() {
		return headerType;
	}
	
	/**
	 * 行区切り文字列を設定します。<br>
	 * 未設定の場合は Const.LINE_SEPARATOR を使用します。
	 * 
	 * @param lineSeparator
	 */
	public void setLineSeparator(String lineSeparator) {
		this.mLineSeparator = lineSeparator;
	}

	/**
	 * 行区切り文字列を取得します。<br>
	 * ( 未設定の場合は空文字列を返します。 )
	 * 
	 * @return lineSeparator
	 */
	public String getLineSeparator() {
		// Returns an empty string rather than null so callers can test length without a null
		// check.
		if (mLineSeparator == null) {
			return "";
		}
		return mLineSeparator;
	}

	/**
	 * 行区切り文字を取得します。(内部向け)
	 * 
	 * @return lineSeparator
	 */
	private String getLineSeparatorInternal() {
		String _lineSeparator = getLineSeparator();
		// An empty result, whether unset or set to "", selects the platform default from Const.
		if (_lineSeparator.length() == 0) {
			return Const.LINE_SEPARATOR;
		}
		return _lineSeparator;
	}
	
	/**
	 * エンコーディングを設定します。
	 * 
	 * @param encoding
	 */
	public void setEncoding(String encoding) {
		this.mEncoding = encoding;
	}
	
	/**
	 * エンコーディングを取得します。<br>
	 * ( 未設定の場合は空文字列を返します。 )
	 * 
	 * @return encoding
	 */
	public String getEncoding() {
		if (mEncoding == null) {
			return "";
		}
		return mEncoding;
	}
	
	/**
	 * エンコーディングを取得します。(内部向け)
	 * 
	 * @return encoding
	 */
	private String getEncodingInternal() {
		String _mEncoding = getEncoding();
		// Same fallback rule as the line separator: unset or empty gives Const.FILE_ENCODING.
		if (_mEncoding.length() == 0) {
			return Const.FILE_ENCODING;
		}
		return _mEncoding;
	}
	
	/**
	 * テキストファイルをインポートします。
	 * 
	 * @param fileURL
	 * @throws TextException
	 */
	public void importTextFile(String fileURL) throws TextException {
		if (StringUtil.isNullString(fileURL)) {
			throw new IllegalArgumentException("fileURL is null or empty String.");
		}
		try {
			StringBuffer infoBuf = new StringBuffer();
			infoBuf.append("*** reading ");
			infoBuf.append(mTextType.name().toLowerCase());
			infoBuf.append(" file : ");
			infoBuf.append(fileURL);
			logger.info(infoBuf.toString());
			// The argument must be a URL with a scheme; a plain path fails with
			// MalformedURLException, an IOException, and is wrapped below.
			URL url = new URL(fileURL);
			// The opened stream is closed by the InputStream overload's finally block.
			importTextFile(url.openStream());
		} catch (IOException ex) {
			throw new TextException(ex);
		}
	}

	/**
	 * 文字列をインポートします。
	 * 
	 * @param data
	 * @throws TextException
	 */
	public void importTextString(String data) throws TextException {
		if (StringUtil.isNullString(data)) {
			throw new IllegalArgumentException("data is null or empty String.");
		}
		// A String needs no decoding, but fixed-length splitting still re-encodes each line with
		// the configured encoding.
		importTextFile(new StringReader(data));
	}
	
	/**
	 * InputStream をインポートします。
	 * 
	 * @param inputStream
	 * @throws TextException
	 */
	public void importTextFile(InputStream inputStream) throws TextException {
		if (inputStream == null) {
			throw new IllegalArgumentException("inputStream is null.");
		}
		try {
			// An unknown encoding name fails in the InputStreamReader constructor and is wrapped
			// by the generic catch below.
			importTextFile(new InputStreamReader(inputStream, getEncodingInternal()));
		} catch (TextException ex) {
			// Rethrown as is so a TextException from the reader loop is not wrapped a second time.
			throw ex;
		} catch (Exception ex) {
			throw new TextException(ex);
		} finally {
			try {
				// Close failures are ignored so they cannot hide the import's own exception.
				inputStream.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Readerからデータを読み込みます。
	 * 
	 * @param reader
	 * @throws TextException
	 */
	private void importTextFile(Reader reader) throws TextException {
		if (reader == null) {
			throw new IllegalArgumentException("reader is null.");
		}
		try {
			BufferedReader br = new BufferedReader(reader, BUFFER_SIZE);
			// The table is inactive while columns are added or retyped and becomes active again
			// before any row is appended.
			setActive(false);
			int[] columnIndexes;
			String data;
			// Header lines are read only for CSV; fixed-length input always maps fields to columns
			// by position.
			if (getType() == Type.CSV && Schema.SPECIFIED_NAME == mTextSchema) {
				data = br.readLine();
				Vector<String> columnNames = getTokens(data);
				columnIndexes = new int[columnNames.size()];
				for (int i = 0; i < columnNames.size(); i++) {
					String columnName = columnNames.get(i);
					// A header name missing from the table becomes a new STRING column; an
					// existing column keeps its type.
					if (getColumn(columnName, true) == null) {
						addColumn(columnName, Column.Type.STRING);
					}
					// Maps token position to table column, so the header order may differ from the
					// table's: header "b,a" over columns a,b gives {1,0}.
					columnIndexes[i] = getColumns().indexOfKey(columnName);
				}
			} else if (getType() == Type.CSV && Schema.SPECIFIED_NAME_AND_TYPE == mTextSchema) {
				data = br.readLine();
				Vector<String> columnNames = getTokens(data);
				// The second line holds Column.Type constant names; a token not matching one
				// exactly makes valueOf throw IllegalArgumentException.
				data = br.readLine();
				Vector<String> columnTypes = getTokens(data);
				// Every name needs exactly one type, otherwise the import stops before any column
				// is touched.
				if (columnNames.size() != columnTypes.size()) {
					throw new TextException(null, null,
							"COLUMN_NAME_AND_TYPE_NUMBERS_DIFFER", new String[] { getName(),
									Integer.toString(columnNames.size()),
									Integer.toString(columnTypes.size()) });
				}
				columnIndexes = new int[columnNames.size()];
				for (int i = 0; i < columnNames.size(); i++) {
					String columnName = columnNames.get(i);
					if (getColumn(columnName, true) == null) {
						addColumn(columnName, Column.Type.valueOf(columnTypes.get(i)));
					} else {
						// An existing column is retyped to the type given in the file.
						getColumn(columnName).setType(Column.Type.valueOf(columnTypes.get(i)));
					}
					columnIndexes[i] = getColumns().indexOfKey(columnName);
				}
			} else {
				// ONLY_DATA or fixed-length: token i goes to column i, so the columns must already
				// be defined before import.
				columnIndexes = new int[getColumnCount()];
				for (int i = 0; i < columnIndexes.length; i++) {
					columnIndexes[i] = i;
				}
			}
			// Raised when the table has no columns or the header line yields no tokens, e.g. an
			// empty first line.
			if (columnIndexes.length == 0) {
				throw new TextException(null, null, "NO_FIELDS_ERROR", new String[] { getName() });
			}
			
			// Integer.MAX_VALUE means no row limit in practice.
			int maxRows = Integer.MAX_VALUE;
			int dataRowCount = 0;
			setActive(true);
			// Every line after the header becomes a row, blank lines included; a blank CSV line
			// gives zero tokens and so a row with no values set.
			while ((data = br.readLine()) != null && dataRowCount < maxRows) {
				dataRowCount++;
				Vector<String> tokens = getTokens(data);
				appendRow();
				// Extra tokens beyond the read columns (the header's, or the table's without one)
				// are ignored.
				int readColumnCount = (tokens.size() < columnIndexes.length) ? tokens.size() : columnIndexes.length;
				for (int i = 0; i < readColumnCount; i++) {
					// Tokens fewer than the mapped columns leave the remaining columns of the row
					// unset.
					getRow().setValueAsString(columnIndexes[i], parseValue(columnIndexes[i], tokens.get(i)));
				}
			}
			// Validation runs once after every row is in, not per line.
			validateAllRows();
		} catch (IOException de) {
			// A bad encoding name gets its own message code; any other I/O failure is reported
			// against the table name.
			if (de instanceof UnsupportedEncodingException) {
				throw new TextException(de, null, "INVALID_ENCODING",
						new String[] { getEncodingInternal() });
			} else {
				throw new TextException(de, null, "IMPORT_FILE_FAIL", new String[] { getName() });
			}
		} catch (DataException de) {
			throw new TextException(de);
		} finally {
			try {
				// The reader, and with it any wrapped stream, is closed whether the import
				// succeeded or not.
				reader.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * テキストファイルをエクスポートします。
	 * 
	 * @param fileName エクスポート先のファイル名
	 * @throws TextException
	 */
	public void exportTextFile(String fileName) throws TextException {
		OutputStream out = null;
		try {
			// Creates or truncates the file; the stream is closed by export through its writer.
			out = new FileOutputStream(fileName);
		} catch (FileNotFoundException fne) {
			throw new TextException(fne, null, "EXPORT_FILE_FAIL", new String[] { getName(),
					fileName });
		}
		export(out);
		if (logger.isDebugEnabled()) {
			StringBuffer infoBuf = new StringBuffer();
			infoBuf.append("*** saving ").append(mTextType.name().toLowerCase())
					.append(" file : ").append(fileName);
			logger.debug(infoBuf.toString());
		}
	}

	/**
	 * データを文字列にエクスポートします。
	 * 
	 * @return 本リレーションのデータをエクスポートし、生成された文字列。
	 * @throws TextException
	 */
	public String exportTextString() throws TextException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		export(bout);
		try {
			// Decodes with the same encoding the writer used, so the string matches what a file
			// export would contain.
			return bout.toString(getEncodingInternal());
		} catch (UnsupportedEncodingException e) {
			throw new TextException(e, null, "INVALID_ENCODING",
					new String[] { getEncodingInternal() });
		}
	}

	/**
	 * データを OutputStream にエクスポートします。
	 * 
	 * @param out エクスポート先の OutputStream
	 * @throws TextException
	 */
	public void export(OutputStream out) throws TextException {
		if (out == null) {
			throw new IllegalArgumentException("OutputStream is null.");
		}
		Writer writer = null;
		try {
			// Bytes are produced in the configured encoding and buffered with BUFFER_SIZE.
			writer = new BufferedWriter(new OutputStreamWriter(out, getEncodingInternal()), BUFFER_SIZE);
		} catch (IOException ioe) {
			if (ioe instanceof UnsupportedEncodingException) {
				throw new TextException(ioe, null, "INVALID_ENCODING",
						new String[] { getEncodingInternal() });
			} else {
				throw new TextException(ioe, null, "EXPORT_DATA_FAIL", new String[] { getName() });
			}
		}
		// The writer is closed at the end, which also closes the caller's OutputStream.
		export(writer);
	}

	/**
	 * ライター にエクスポートします。
	 * 
	 * @param writer
	 * @throws TextException
	 */
	public void export(Writer writer) throws TextException {
		if (writer == null) {
			throw new IllegalArgumentException("Writer is null.");
		}
		try {
			// Checked before anything is written: an ONLY_DATA table with no rows fails, while
			// header schemas may export headers alone.
			checkExportData();
			printTextData(writer);
			// The last buffered rows are written here, so a failure is reported, not lost in close.
			writer.flush();
		} catch (IOException e) {
			throw new TextException(e);
		} finally {
			try {
				// Closing releases the stream even when writing failed; close errors are ignored.
				writer.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	protected void internalOnActivate() throws DataException {
	}

	@Override
	public boolean checkMoreRow(boolean toLast) throws DataException {
		// Always returns false, reporting that no further rows are available to load.
		return false;
	}

	@Override
	protected void doLoadData() throws DataException {
	}

	/**
	 * エクスポートするフィールドを設定します。<br>
	 * ( 未設定の場合は、全てのフィールドをエクスポートします。 )
	 * 
	 * @param exportFieldNames エクスポートするフィールドの名前の配列
	 */
	public void setExportColumns(String[] exportFieldNames) {
		this.exportColumns = exportFieldNames;
	}

	/**
	 * エクスポートするフィールドを名前の配列で取得します。
	 * 
	 * @return エクスポートするフィールドの名前の配列
	 */
	public String[] getExportColumns() {
		return exportColumns;
	}

	private String parseValue(int columnIndex, String data) throws DataException {
		// Values of number, boolean, decimal and date/time types are trimmed, so " 12 " becomes
		// "12"; other types, STRING included, keep their spaces.
		Column.Type type = getColumn(columnIndex).getType();
		switch (type) {
		case BYTE:
		case SHORT:
		case LONG:
		case INT:
		case FLOAT:
		case DOUBLE:
		case BOOLEAN:
		case BIGDECIMAL:
		case DATE:
		case TIME:
		case TIMESTAMP: {
			return data.trim();
		}
		default: {
			return data;
		}
		}
	}

	private Vector<String> getTokens(String data) throws DataException {
		// Any type other than CSV or FIXED_LENGTH_TEXT yields null.
		if (mTextType == Type.CSV) {
			return getCSVTokens(data);
		} else if (mTextType == Type.FIXED_LENGTH_TEXT) {
			return getFixedLengthTextTokens(data);
		}
		return null;
	}

	private Vector<String> getCSVTokens(String data) throws NoSuchElementException {
		// Counts tokens first, then cuts each one up to the next delimiter outside quotes. With
		// defaults, a,"b,c",d gives three tokens a, b,c and d, the quotes around b,c being
		// stripped.
		int count = countTokens(data);
		int curIndex = 0;
		Vector<String> result = new Vector<String>();
		for (int i = 0; i < count; i++) {
			if (curIndex > data.length()) {
				throw new NoSuchElementException();
			}
			int index = nextDerimIndex(data, curIndex);
			String next = data.substring(curIndex, index);
			curIndex = index + 1;
			result.add(replaceQuoteForImport(next));
		}
		return result;
	}

	private Vector<String> getFixedLengthTextTokens(String data) throws DataException {
		// Widths are in bytes of the line encoded with the configured encoding. With widths {3,2},
		// "abcde" gives abc and de, "abcd" gives abc and d, and "abc" gives only abc.
		int[] columnLength = getColumnLength();
		int startIndex = 0;
		Vector<String> result = new Vector<String>();
		String _encode = getEncodingInternal();
		try {
			byte[] byteData = data.getBytes(_encode);
			for (int i = 0; i < columnLength.length; i++) {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				// A line ending at or before this field's end yields the rest as the last token
				// and stops; bytes beyond the total width are dropped.
				if (byteData.length <= startIndex + columnLength[i]) {
					bout.write(byteData, startIndex, byteData.length - startIndex);
					result.addElement(bout.toString(_encode));
					return result;
				}
				bout.write(byteData, startIndex, columnLength[i]);
				result.addElement(bout.toString(_encode));
				startIndex += columnLength[i];
			}
		} catch (UnsupportedEncodingException e) {
			throw new DataException(e, null, "INVALID_ENCODING", new String[] { _encode });
		}
		return result;
	}

	private int[] getColumnLength() throws DataException {
		// One length per table column, in column order, from each Column's getLength.
		int[] columnLength = new int[getColumnCount()];
		for (int i = 0; i < getColumnCount(); i++) {
			columnLength[i] = getColumn(i).getLength();
		}
		return columnLength;
	}

	private void printTextData(Writer out) throws TextException {
		if (mTextType == Type.CSV) {
			printCSVData(out);
		} else if (mTextType == Type.FIXED_LENGTH_TEXT) {
			printFixedLengthTextData(out);
		}
	}

	private void printCSVData(Writer out) throws TextException {
		// CSV header lines are written in the order import expects them: names first, then types.
		if (mTextSchema == Schema.SPECIFIED_NAME) {
			printColumnNames(out);
		} else if (mTextSchema == Schema.SPECIFIED_NAME_AND_TYPE) {
			printColumnNames(out);
			printColumnTypes(out);
		}
		printData(out);
	}

	private void checkExportData() throws TextException {
		// Only ONLY_DATA refuses an empty table, since its output would have no lines at all.
		if (getRowCount() == 0 && mTextSchema == Schema.ONLY_DATA) {
			throw new TextException(null, null, "EXPORT_DATA_NOT_EXISTED", new String[] { getName() });
		}
	}
	
	private void printColumnNames(Writer out) throws TextException {
		boolean isFirstColumn = true;
		try {
			if (getExportColumns() != null) {
				// With export columns, captions are looked up by name so the header follows the
				// export order.
				if (HeaderType.CAPTION == getHeaderType()) {
					for (int i = 0; i < getExportColumns().length; i++) {
						print(isFirstColumn, out, getColumn(getExportColumns()[i]).getCaption());
						isFirstColumn = false;
					}
				} else {
					for (int i = 0; i < getExportColumns().length; i++) {
						print(isFirstColumn, out, getExportColumns()[i]);
						isFirstColumn = false;
					}
				}
			} else {
				if (HeaderType.CAPTION == getHeaderType()) {
					for (int i = 0; i < getColumnCount(); i++) {
						print(isFirstColumn, out, getColumn(i).getCaption());
						isFirstColumn = false;
					}
				} else {
					for (int i = 0; i < getColumnCount(); i++) {
						print(isFirstColumn, out, getColumn(i).getName());
						isFirstColumn = false;
					}
				}
			}
		} catch (DataException de) {
			throw new TextException(de);
		}
		// The header line ends with the same separator as data lines.
		println(out);
	}

	private void printColumnTypes(Writer out) throws TextException {
		boolean isFirstColumn = true;
		try {
			if (getExportColumns() != null) {
				// Types are written with toString; import reads them back with
				// Column.Type.valueOf.
				for (int i = 0; i < getExportColumns().length; i++) {
					print(isFirstColumn, out, getColumn(getExportColumns()[i]).getType()
							.toString());
					isFirstColumn = false;
				}
			} else {
				for (int i = 0; i < getColumnCount(); i++) {
					print(isFirstColumn, out, getColumn(i).getType().toString());
					isFirstColumn = false;
				}
			}
		} catch (DataException de) {
			throw new TextException(de);
		}
		println(out);
	}

	private void printData(Writer out) throws TextException {
		try {
			// When sort keys are set, sortRows runs before rows are read by index.
			if (getSortKeys() != null && getSortKeys().length > 0) {
				sortRows();
			}
			for (int row = 0; row < getRowCount(); row++) {
				boolean isFirstColumn = true;
				if (getExportColumns() != null) {
					// The export-column path reads values by name through the current row after
					// moveTo, while the other path reads by index from getRow(row).
					moveTo(row);
					for (int col = 0; col < getExportColumns().length; col++) {
						print(isFirstColumn, out, getRow().getValueAsString(
								getExportColumns()[col]));
						isFirstColumn = false;
					}
				} else {
					for (int col = 0; col < getColumnCount(); col++) {
						print(isFirstColumn, out, getRow(row).getValueAsString(col));
						isFirstColumn = false;
					}
				}
				println(out);
			}
		} catch (DataException de) {
			throw new TextException(de);
		}
	}

	/**
	 * Fixed-length output has no header lines, delimiters or quotes; each value is padded to its
	 * column length and the row ends with the line separator.
	 */
	private void printFixedLengthTextData(Writer out) throws TextException {
		try {
			if (getSortKeys() != null && getSortKeys().length > 0) {
				sortRows();
			}
			for (int i = 0; i < getRowCount(); i++) {
				if (getExportColumns() != null) {
					for (int col = 0; col < getExportColumns().length; col++) {
						// Export names are turned into column indexes so padSpace can look up
						// length and value by index.
						int j = getColumns().indexOfKey(getExportColumns()[col]);
						out.write(padSpace(i, j));
					}
				} else {
					for (int j = 0; j < getColumnCount(); j++) {
						out.write(padSpace(i, j));
					}
				}
				println(out);
			}
		} catch (DataException de) {
			throw new TextException(de);
		} catch (IOException ie) {
			throw new TextException(ie);
		}
	}

	private String padSpace(int rowIndex, int columnIndex) throws DataException {
		int columnLength = getColumn(columnIndex).getLength();
		String data = getRow(rowIndex).getValueAsString(columnIndex);

		// The byte count uses the platform default charset of getBytes(), not the configured
		// encoding.
		int dataLength = data.getBytes().length;
		if (dataLength == columnLength) {
			return data;
		}
		String result;
		if (mTextPadType == PadType.LEFT || mTextPadType == PadType.RIGHT) {
			StringBuffer sb = new StringBuffer();
			// Width 5 and value "ab" add three spaces: RIGHT gives "ab   ", LEFT gives "   ab"; a
			// value longer than the width gets no spaces and is written whole.
			for (int i = columnLength - dataLength; i > 0; i--) {
				sb.append(' ');
			}
			if (mTextPadType == PadType.LEFT) {
				result = sb.append(data).toString();
			} else {
				result = data + sb.toString();
			}
		} else {
			result = data;
		}
		return result;
	}

	private void print(boolean isFirstColumn, Writer out, String value) throws TextException {
		try {
			if (!isFirstColumn) {
				// The delimiter precedes every field except the first, so no line has a leading or
				// trailing delimiter.
				out.write(String.valueOf(mDelimiter));
			}
			if (mQuoteInExport) {
				out.write(mQuote);
				// Quotes inside the value are doubled even when surrounding quotes are turned off,
				// so a"b is written as "a""b".
				out.write(replaceQuoteForExport(value));
				out.write(mQuote);
			} else {
				out.write(replaceQuoteForExport(value));
			}
		} catch (IOException ioe) {
			throw new TextException(ioe);
		}
	}

	private void println(Writer out) throws TextException {
		try {
			// Ends a header or data line with the configured separator or Const.LINE_SEPARATOR.
			out.write(getLineSeparatorInternal());
		} catch (Exception e) {
			throw new TextException(e);
		}
	}

	private int countTokens(String data) {
		int count = 0;
		int index = 0;
		// Each step jumps past the next unquoted delimiter, so "a,,b" counts 3, a trailing
		// delimiter in "a," adds no empty field, and an empty string counts 0.
		while (index < data.length()) {
			count++;
			index = nextDerimIndex(data, index) + 1;
		}
		return count;
	}

	/**
	 * クォートの外側にある次のデリミタの位置を返します。<br>
	 * ( 見つからない場合は文字列の長さを返します。 )
	 */
	private int nextDerimIndex(String data, int index) {
		boolean in = false;

		for (; index < data.length(); index++) {
			// An escaped quote pair toggles the state twice, leaving it unchanged, so delimiters
			// after it inside a quoted field stay protected.
			if (data.charAt(index) == mQuote) {
				in = !in;
			} else if (data.charAt(index) == mDelimiter && in == false) {
				return index;
			}
		}
		return index;
	}

	private String replaceQuoteForImport(String s) {
		int index = 0;
		// A leading and a trailing quote are stripped independently, then each doubled quote is
		// collapsed to one: "a""b" becomes a"b, and a lone quote becomes an empty string.
		int maxIndex = s.length() - 1;
		StringBuffer sb = new StringBuffer(s.length());
		if (s.length() == 0) {
			return sb.toString();
		}
		if (s.charAt(index) == mQuote) {
			index++;
		}
		if (s.charAt(maxIndex) == mQuote) {
			maxIndex--;
		}
		while (index <= maxIndex) {
			sb.append(s.charAt(index));
			if (s.charAt(index) == mQuote && index + 1 <= maxIndex && s.charAt(index + 1) == mQuote) {
				index++;
			}
			index++;
		}
		return sb.toString();
	}

	private String replaceQuoteForExport(String s) {
		int index = 0;
		// Doubles every quote character so import's collapsing restores the value: a"b becomes
		// a""b.
		int maxIndex = s.length() - 1;
		StringBuffer sb = new StringBuffer(s.length());
		if (s.length() == 0) {
			return sb.toString();
		}
		while (index <= maxIndex) {
			sb.append(s.charAt(index));
			if (s.charAt(index) == mQuote) {
				sb.append(mQuote);
			}
			index++;
		}
		return sb.toString();
	}

	/**
	 * Selects delimited or fixed-length processing for both import and export.
	 */
	public enum Type {
		CSV, FIXED_LENGTH_TEXT
	}

	/**
	 * Number of header lines: none, names, or names then types.
	 */
	public enum Schema {
		ONLY_DATA, SPECIFIED_NAME, SPECIFIED_NAME_AND_TYPE
	}

	/**
	 * Side on which fixed-length values are space-padded, or none.
	 */
	public enum PadType {
		COLUMN_NOT_ASSIGNED, LEFT, RIGHT
	}
	
	/**
	 * Whether exported header lines carry column names or captions.
	 */
	public enum HeaderType {
		COLUMN_NAME, CAPTION
	}
}
