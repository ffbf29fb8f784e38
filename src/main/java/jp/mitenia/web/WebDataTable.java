/*
 * Wraps a data table for HTML forms: it pages through rows, names each cell's form field, reads a
 * submitted request back into the rows, and collects error messages. Paging state is pageStartRow,
 * pageEndRow, showRows and currentPage, and the row-changing overrides keep it in step.
 * toPageContext copies the current page's rows, the errors and the parameter row into a
 * PageContext that a Velocity template renders. Each PageRow holds the cell values plus an
 * "@column" entry giving that cell's field name. checkRequest reverses that naming, writes the
 * submitted values into the rows, and records failed conversions and validations in errorMessage
 * and errorValues.
 */
package jp.mitenia.web;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jp.mitenia.data.Column;
import jp.mitenia.data.Row;
import jp.mitenia.data.Table;
import jp.mitenia.data.exception.DataException;
import jp.mitenia.util.DataUtil;

import org.apache.velocity.app.event.InvalidReferenceEventHandler;
import org.apache.velocity.app.event.MethodExceptionEventHandler;
import org.apache.velocity.app.event.ReferenceInsertionEventHandler;
import org.apache.velocity.context.Context;
import org.apache.velocity.util.introspection.Info;

public class WebDataTable<E extends Serializable> extends Table<E> implements ICheckableRequest {
	/**
	 * Prefix of every field name this table writes. checkRequest only reads parameters whose name
	 * starts with this id and an underscore.
	 */
	private String id;
	/**
	 * Inclusive 0-based row range of the current page. A value of -1 means no page has been set
	 * yet.
	 */
	private int pageStartRow = -1;
	private int pageEndRow = -1;
	/**
	 * Rows per page. A value of -1 turns paging off, so the whole table is one page.
	 */
	private int showRows = -1;

	/**
	 * Each entry maps "rownum" to the row index plus one and "message" to the text. A "rownum" of
	 * -1 marks a message for the whole table.
	 */
	private ArrayList<HashMap<String, Object>> errorMessage = new ArrayList<HashMap<String, Object>>();
	/**
	 * Raw input that failed to convert, keyed "row:col" (for example "3:2"). toPageRow shows it
	 * instead of the stored value, so the user sees what they typed.
	 */
	private HashMap<String, String> errorValues = new HashMap<String, String>();

	/**
	 * When true, checkRequest strips leading and trailing whitespace, including the full-width
	 * space, from each value.
	 */
	private boolean autoTrimRequest = true;

	/**
	 * Used as a column index for the deletion checkbox field. It is also used as the row index for
	 * whole-table errors, which addErrorMessage stores as rownum -1.
	 */
	static int COL_DELETION_RESERVATION = -2;
	/**
	 * Row index that means the parameter row; its field names use "p" in place of a row number.
	 */
	static int ROW_PARAMS = -1;
	private static final DecimalFormat decimalFormat = new DecimalFormat();

	private static final DataUtil.XWareki wareki = new DataUtil.XWareki();
	private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat();

	/**
	 * 1-based page number. setShowRows(-1) sets it to -1 while paging is off.
	 */
	private int currentPage = -1;
	/**
	 * When on, row numbers and the page count treat the loaded rows as one page of a larger set
	 * sized by getAllRowCount.
	 */
	private boolean usePageDivReserve = false;
	private boolean containRowNumInErrors = false;
	/**
	 * Set only by setId. When set, field names carry column names instead of column indexes.
	 */
	private boolean useStaticParameterName = false;

	/**
	 * Separator and link labels placed into the pager markup by getPagerTag.
	 */
	static String strTagSpc = "&nbsp;";
	static String strPrev = "前へ";
	static String strNext = "次へ";

	private String pagingJavaMethodName = "paging";
	private String pagingAjaxCompMethodName = "ajaxSearchUI";
	private PagingCallMethodType pagingCallMethodType = PagingCallMethodType.AJAX;
	/**
	 * Largest number of page links in the pager. A value of -1 shows every page.
	 */
	private int pagingMaxPageCount = 10;
	private String defaultInformation;

	public WebDataTable(E... entities) {
		super(entities);
		id = "t" + HTML.getRandomValue(this) + "z";
	}

	public String getEscapeString(int colIndex) throws DataException {
		return HTML.escape(getRow().getValueAsString(colIndex));
	}

	public String getEscapeString(String columnName) throws DataException {
		return HTML.escape(getRow().getValueAsString(columnName));
	}

	public String getEscapeString(int row, int col) throws DataException {
		return HTML.escape(getRow(row).getValueAsString(col));
	}

	/**
	 * Errors belong to the previous data, so activation drops them and returns to the first page.
	 */
	@Override
	protected synchronized void setActive(boolean active) throws DataException {
		super.setActive(active);
		errorMessage.clear();
		errorValues.clear();
		if(active) {
			pageFirst();
		}
	}

	public PageContext toPageContext() {
		PageContext ctx = new PageContext(this);
		if(isActive()) {
			// Rows
			try {
				// The range is inclusive. On an empty table pageEndRow is -1, so no rows are
				// added.
				for(int i = pageStartRow; i <= pageEndRow; i++) {
					ctx.rows.add(toPageRow(ctx, i));
				}
			} catch(Exception x) {
				// An exception stops adding rows. The rows added before it stay in the context.
				x.printStackTrace();
			}

			// Errors
			for(int i = 0; i < errorMessage.size(); i++) {
				String rownum = errorMessage.get(i).get("rownum").toString();
				String message = errorMessage.get(i).get("message").toString();
				// Only messages tied to a row get the "N行目:" prefix. Whole-table messages have
				// rownum -1.
				if(containRowNumInErrors && !rownum.equals("-1")) {
					ctx.errors.add(HTML.escape(rownum + "行目:" + message));
				} else {
					ctx.errors.add(HTML.escape(message));
				}
			}
		}

		// Params
		for(int i = 0; i < getParams().getColumnCount(); i++) {
			try {
				String name = getParams().getColumn(i).getName();
				ctx.params.put(name, getParams().getValueAsString(i));
				// "@name" holds the field name, which templates read through nameBind.
				ctx.params.put("@" + name, toRequestParameterName(ROW_PARAMS, i));
			} catch(Exception x) {
				x.printStackTrace();
			}
		}
		return ctx;
	}

	public PageRow<String, String> toPageRow(PageContext ctx, int row) throws DataException {
		PageRow<String, String> result = new PageRow<String, String>(ctx, row, getRow(row).getStatus(), false);
		for(int x = 0; x < getColumnCount(); x++) {
			String name = getColumn(x).getName();
			// A rejected value for this cell takes priority over the stored value.
			String value = errorValues.get(row + ":" + x);
			if(value == null) {
				value = getRow(row).getValueAsString(x);
			}
			result.put(name, value);
			result.put("@" + name, toRequestParameterName(row, x));
		}
		// isNew marks rows still in CREATING or CREATED status.
		result.setIsNew((getRow(row).getStatus() == Row.Status.CREATING || getRow(row).getStatus() == Row.Status.CREATED));
		result.deletionReserved = getRow(row).isDeletionReserved();
		return result;
	}

	public String toRequestParameterName(String colName) throws DataException {
		if(!isActive()) {
			throw new DataException("Table is not active.");
		}
		// Uses the table's current row cursor, so it names the field of whichever row is current.
		return toRequestParameterName(getRowIndex(), indexOfColumn(colName));
	}

	public String toRequestParameterName(int row, String colName) throws DataException {
		// The parameter row exists even while inactive, so only data rows need an active table.
		if(row != ROW_PARAMS && !isActive()) {
			throw new DataException("Table is not active.");
		}
		return toRequestParameterName(row, indexOfColumn(colName));
	}

	/**
	 * リクエストパラメタ名作成。<br>
	 * 変換ロジックは、リクエストを受け付けるcheckRequestと整合性あり。
	 */
	public String toRequestParameterName(int row, int col) {
		// Examples for id "t5z": data row 4, column 2 gives "t5z_4_2", and parameter column 0
		// gives "t5z_p_0". With static names and id "emp", row 4 column "name" gives "emp_4_name".
		// The deletion column stays numeric ("emp_4_-2") because it has no column name.
		if(row == ROW_PARAMS) {
			if(!useStaticParameterName) {
				return id + "_p_" + col;
			} else {
				return id + "_p_" + getParams().getColumn(col).getName();
			}
		} else {
			if(!useStaticParameterName) {
				return id + "_" + row + "_" + col;
			} else {
				if(col == COL_DELETION_RESERVATION) {
					return id + "_" + row + "_" + col;
				} else {
					return id + "_" + row + "_" + getColumn(col).getName();
				}
			}
		}
	}

	/**
	 * currentPage becomes 1 even with paging off. setShowRows is what resets it to -1.
	 */
	public void pageFirst() {
		pageStartRow = 0;
		adjustEndRows();
		currentPage = 1;
	}

	public void pagePrevious() {
		if(!isActive()) {
			return;
		}
		if(showRows == -1) {
			return;
		}
		if(pageStartRow == 0) {
			return;
		}

		// Clamps at row 0. With showRows 10, a start of 5 goes to 0 and a start of 20 goes to 10.
		if((pageStartRow - showRows) < 0) {
			pageStartRow = 0;
		} else {
			pageStartRow -= showRows;
		}
		adjustEndRows();
		currentPage--;
	}

	public void pageNext() {
		if(!isActive()) {
			return;
		}
		if(showRows == -1) {
			return;
		}
		if(pageEndRow == (getRowCount() - 1)) {
			return;
		}

		// With 25 rows and showRows 10, pages cover rows 0-9, then 10-19, then 20-24. After that,
		// pageEndRow equals 24 and further calls return early.
		pageStartRow = pageEndRow + 1;
		adjustEndRows();
		currentPage++;
	}

	public void pageLast() {
		if(!isActive()) {
			return;
		}
		if(showRows == -1) {
			return;
		}

		pageEndRow = getRowCount() - 1;
		// With 25 rows and showRows 10, getPageCount is 3, so the start is 20 and the end is 24.
		// The clamp handles an empty table, where the count is 0.
		pageStartRow = (getPageCount() - 1) * showRows;
		if(pageStartRow < 0) pageStartRow = 0;

		currentPage = getPageCount();
	}

	/**
	 * Sets pageEndRow to the smaller of pageStartRow + showRows and the row count, minus one. An
	 * empty table gives -1.
	 */
	private void adjustEndRows() {
		if(showRows == -1) {
			pageEndRow = getRowCount() - 1;
		} else {
			if(pageStartRow + showRows >= getRowCount()) {
				pageEndRow = getRowCount() - 1;
			} else {
				pageEndRow = pageStartRow + showRows - 1;
			}
		}
	}

	/**
	 * Moves one page at a time, so each move keeps the clamping of pageNext and pagePrevious.
	 * Afterwards currentPage is set to the requested number even if the moves stopped at the first
	 * or last page.
	 */
	public void pageMoveTo(int page) {
		int num = page - getCurrentPage();
		int cnt = num;
		if(cnt < 0) { cnt *= -1; }
		for(int i = 0; i < cnt; i++) {
			if(num > 0) {
				pageNext();
			} else {
				pagePrevious();
			}
		}
		currentPage = page;
	}

	public boolean hasNextPage() {
		if(!isActive()) {
			return false;
		}
		if(showRows == -1) {
			return false;
		}

		// True while rows remain after the current page's last row.
		if(pageEndRow < getRowCount() - 1) {
			return true;
		}
		return false;
	}

	public boolean hasPreviousPage() {
		if(!isActive()) {
			return false;
		}
		if(showRows == -1) {
			return false;
		}

		if(pageStartRow > 0) {
			return true;
		}
		return false;
	}

	public int getPageStartRowIndex() {
		return pageStartRow;
	}

	public int getPageEndRowIndex() {
		return pageEndRow;
	}

	public int getPageStartRowNum() {
		if(getRowCount() == 0) return 0;

		int num = 0;
		if(!isPageDivReserve()) {
			num = pageStartRow + 1;
		} else {
			// Example with showRows 10 and currentPage 3: a pageStartRow of 0 gives number 21.
			num = pageStartRow + 1 + (showRows * (currentPage - 1));
		}
		return num;
	}

	public int getPageEndRowNum() {
		if(getRowCount() == 0) return 0;

		int num = 0;
		if(!isPageDivReserve()) {
			num = pageEndRow + 1;
		} else {
			num = pageEndRow + 1 + (showRows * (currentPage - 1));
		}
		return num;
	}

	public int getShowRows() {
		return showRows;
	}

	/**
	 * pageEndRow is not recomputed here. It changes on the next paging call or row change.
	 */
	public void setShowRows(int showRows) {
		this.showRows = showRows;
		if(currentPage == -1) currentPage = 1;
		if(showRows == -1) currentPage = -1;
	}

	@Override
	public void cancelUpdates(boolean initial) throws DataException {
		errorMessage.clear();
		errorValues.clear();
		super.cancelUpdates(initial);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean checkRequest(HttpServletRequest request) {
		errorMessage.clear();
		errorValues.clear();
		// Every request parameter is scanned. Only names with this table's id prefix are parsed.
		Enumeration<String> params = request.getParameterNames();

		try {
			RequestParam reqParam = null;
			RequestParamTable<RequestParam> paramTable = new RequestParamTable<RequestParam>();
			while(params.hasMoreElements()) {
				String name = params.nextElement();
				if(name.startsWith(id + "_")) {
					reqParam = new RequestParam();
					// Splits on the first and last underscore. "t5z_4_2" gives row "4" and column
					// "2", which relies on the id itself having no underscore.
					int r = name.indexOf('_');
					int c = name.lastIndexOf('_');

					int rowIndex;
					int colIndex = -1;
					try {
						// A "p" right after the first underscore means the parameter row.
						// Otherwise a non-numeric row part throws NumberFormatException and the
						// name is skipped.
						rowIndex = (name.charAt(r+1) == 'p') ? ROW_PARAMS : Integer.valueOf(name.substring(r+1, c));
						String colStr = name.substring(c+1);
						// The deletion column has no column name, so it stays numeric even with
						// static names.
						if(!useStaticParameterName || String.valueOf(COL_DELETION_RESERVATION).equals(colStr)) {
							colIndex = Integer.valueOf(colStr);
						} else {
							if(rowIndex == ROW_PARAMS) {
								colIndex = getParams().indexOfColumn(colStr);
							} else {
								colIndex = getColumns().indexOfKey(colStr);
							}
						}
					} catch(NumberFormatException | IndexOutOfBoundsException x) {
						// 行や列の部分が無いか数値でない名前は、この表のパラメータではない
						continue;
					}

					reqParam.rowIndex = rowIndex;
					reqParam.colIndex = colIndex;
					// Only the first value of a repeated parameter is used.
					String[] values = request.getParameterValues(name);
					if(values != null && values.length > 0) {
						reqParam.value = values[0];
					}

					// 信頼の無いソースなので、パラメタをバリデーション
					paramTable.validate(reqParam);
				}
			}

			// No fields for this table were submitted, so nothing changes and the request counts
			// as valid.
			if(paramTable.getRowCount() == 0) {
				return true;
			}
			// Sorting by rowIndex then colIndex puts the parameter row (-1) first and keeps each
			// row's cells together. It also puts the deletion column (-2) before that row's cells,
			// so a deletion mark is seen before the values.
			paramTable.sort();

			int targetRow = -1;
			int targetCol = -1;
			String newValue = "";
			boolean init = true;
			boolean deletionReserved = false;
			for(int i = 0; i < paramTable.getRowCount(); i++) {
				reqParam = paramTable.getRow(i).getEntity();
				newValue = reqParam.value;
                if(autoTrimRequest) {
                    newValue = newValue.replaceAll("^[\\s　]*", "").replaceAll("[\\s　]*$", "");
                }
				targetRow = reqParam.rowIndex;
				targetCol = reqParam.colIndex;

				if(targetRow == ROW_PARAMS) {
					// Only changed parameter values are written. A failed write keeps the raw
					// input for redisplay.
					if(!newValue.equals(getParams().getValueAsString(targetCol))) {
						try {
							getParams().setValueAsString(targetCol, newValue);
						} catch(DataException x) {
							addErrorMessage(x.getLocalizedMessage());
							addErrorValues(ROW_PARAMS, targetCol, newValue);
						}
					}
				} else {
					// Data rows need an active, non-empty table. Because parameters sort first,
					// they are already applied when this breaks.
					if(isActive() && getRowCount() > 0) {
						// Each row is validated only when the loop leaves it for another row. The
						// first row visited has no previous row to validate.
						if(getRowIndex() != targetRow) {
							if(!init) {
								try {
									getRow().validate();
								} catch (DataException x) {
									addErrorMessage(getRowIndex(), x.getLocalizedMessage());
								}
							}
							// A row index outside the table raises a DataException. The outer
							// catch turns it into one whole-table message and stops processing.
							if(!moveTo(targetRow)) {
								throw new DataException("Row " + targetRow + " is not in the table.");
							}
							deletionReserved = false;
						}
						init = false;

						// Once a row is marked for deletion, its remaining cells in the request
						// are not applied.
						if(!deletionReserved) {
							if(targetCol == COL_DELETION_RESERVATION) {
								// new Boolean(String) is true only for "true" in any case, so any
								// other value clears the mark.
								getRow().setDeletionReserved(new Boolean(newValue));
								deletionReserved = getRow().isDeletionReserved();
							} else {
								try {
									// startEditing is called only when the value actually changes
									// and the table is typed.
									if(!getRow().getValueAsString(targetCol).equals(newValue) && isTypedRow()) {
										getRow().startEditing();
									}
									getRow().setValueAsString(targetCol, newValue);
								} catch(DataException x) {
									addErrorMessage(targetRow, x.getLocalizedMessage());
									addErrorValues(targetRow, targetCol, newValue);
								}
							}
						}
					} else {
						break;
					}
				}
			}

			// The loop validates a row only when it moves to another one, so the last row visited
			// is validated here.
			if(isActive() && getRowCount() > 0 && targetRow != -1 && targetCol != -1) {
				try {
					getRow().validate();
				} catch (DataException x) {
					addErrorMessage(targetRow, x.getLocalizedMessage());
				}
			}
			try {
				getParams().validate();
			} catch (DataException x) {
				// Parameter validation errors go in as whole-table messages with rownum -1.
				addErrorMessage(COL_DELETION_RESERVATION, x.getLocalizedMessage());
			}
		} catch(DataException x) {
			x.printStackTrace();
			addErrorMessage(x.getLocalizedMessage());
		}
		// Valid only if no message was recorded during this call.
		return errorMessage.isEmpty();
	}

	private void addErrorValues(int row, int col, String value) {
		String key = row + ":" + col;

		// The first rejected value for a cell is kept. Later ones for the same key are ignored.
		if(errorValues.get(key) == null) {
			errorValues.put(key, value);
		}
	}

	public void addErrorMessage(String message) {
		// Stored with rownum -1 (-2 + 1), so it never gets a row prefix.
		addErrorMessage(COL_DELETION_RESERVATION, message);
	}

	public void addErrorMessage(int index, String message) {
		// Negative indexes other than -2 are dropped, including the parameter row's -1.
		if(index != COL_DELETION_RESERVATION && index < 0) {
			return;
		}
		HashMap<String, Object> errorContent = new HashMap<String, Object>();
		errorContent.put("rownum", index + 1);
		errorContent.put("message", message);

		// The maps compare by content, so the same row and message are recorded only once.
		if(errorMessage.contains(errorContent)) {
			return;
		}

        errorMessage.add(errorContent);
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<HashMap<String, Object>> getErrors() {
		return errorMessage;
	}

	@Override
	public String getErrorMessages() {
	    StringBuilder sb = new StringBuilder();
        for(HashMap<String, Object> err : getErrors()) {
            if(sb.length() > 0) {
                sb.append("\n");
            }
            // Unlike toPageContext, only the message is escaped here, and entries are joined with
            // newlines.
            if(isContainRowNumInErrors() && !"-1".equals(String.valueOf(err.get("rownum")))) {
                sb.append(err.get("rownum"));
                sb.append("行目:");
            }
            sb.append(HTML.escape(err.get("message").toString()));
        }
        return sb.toString();
	}

	public boolean isContainRowNumInErrors() {
		return containRowNumInErrors;
	}

	public void setContainRowNumInErrors(boolean containRowNumInErrors) {
		this.containRowNumInErrors = containRowNumInErrors;
	}

	@Override
	public synchronized Row<E> appendRow() throws DataException {
		// A new row can extend the current page, so the page end is recomputed.
		Row<E> row = super.appendRow();
		adjustEndRows();
		return row;
	}

	@Override
	public synchronized Row<E> insertRow(int index) throws DataException {
		Row<E> row = super.insertRow(index);
		adjustEndRows();
		return row;
	}

	@Override
	public synchronized void deleteRow() throws DataException {
		super.deleteRow();
		if(showRows != -1) {
			// Example with showRows 10 on page 3 of 21 rows: deleting one row leaves 20 rows and 2
			// pages, so the view moves to page 2 starting at row 10.
			if(currentPage > getPageCount()) {
				if(getRowCount() == 0) {
					pageStartRow = 0;
					currentPage = 1;
				} else {
					pageStartRow = (getPageCount() - 1) * showRows;
					currentPage = getPageCount();
				}
			}
		}

		adjustEndRows();
	}

	@Override
	public synchronized void validateAllRows() throws DataException {
		super.validateAllRows();
		adjustEndRows();
	}

	@Override
	public synchronized void applyFilter() throws DataException {
		super.applyFilter();
		adjustEndRows();
	}

	protected void setPageEndRowIndex(int pageEndRow) {
		this.pageEndRow = pageEndRow;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	protected void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public void setPageDivReserve(boolean usePageDivReserve) throws DataException {
		checkDeactive();
		this.usePageDivReserve = usePageDivReserve;
	}

	/**
	 * The flag has no effect while paging is off.
	 */
	public boolean isPageDivReserve() {
		if(currentPage == -1) {
			return false;
		}
		return usePageDivReserve;
	}

	public void setPagingJavaMethodName(String name) {
		pagingJavaMethodName = name;
	}

	public void setPagingAjaxCompMethodName(String name) {
		pagingAjaxCompMethodName = name;
	}

	public void setPagingCallMethodType(PagingCallMethodType type) {
		pagingCallMethodType = type;
	}

	public void setPagingMaxPageCount(int count) {
		pagingMaxPageCount = count;
	}

	/**
	 * Builds a "前へ", page numbers, "次へ" strip. Each link calls ls.exec or ls.ajax with 'prev',
	 * 'next' or a page number. The current page is plain text.
	 */
	public String getPagerTag() {
		String strHref = "<a href=\"javascript:";
		String link = "";
		if(getShowRows() == -1) {
			return "";
		}

		int cnt = getPageCount();
		if(cnt == 0) {
			return "";
		}

		switch(pagingCallMethodType) {
			case EXEC:
				strHref += "ls.exec('" + pagingJavaMethodName + "',";
				break;
			case AJAX:
				strHref += "ls.ajax('" + pagingJavaMethodName + "'," + pagingAjaxCompMethodName + ",";
				break;
		}

		if(hasPreviousPage()) {
			link += strHref + "'prev');\">" + strPrev + "</a>";
		} else {
			link += strPrev;
		}

		String num = "1";
		int startPage = 1;
		int endPage = 1;

		int maxCount = pagingMaxPageCount;
		if(maxCount == -1) {
			maxCount = cnt;
		}

		// Centres a window of maxCount pages on the current page. Example with 10 pages of 25:
		// page 12 shows 7-16, page 24 is pulled back to 16-25, and page 2 is clamped to 1-10.
		startPage = getCurrentPage() - (maxCount / 2);
		if(((startPage + maxCount) - 1) > cnt) {
			startPage = cnt - (maxCount - 1);
		}
		if(startPage < 1) startPage = 1;
		endPage = startPage + (maxCount - 1);
		if(endPage > cnt) endPage = cnt;

		for(int i = startPage; i < (endPage + 1); i++) {
			num = String.valueOf(i);
			if(getCurrentPage() == i) {
				link += strTagSpc + num;
			} else {
				link += strTagSpc + strHref + "'" + num + "');\">" + num + "</a>";
			}
		}

		if(hasNextPage()) {
			link += strTagSpc + strHref + "'next');\">" + strNext + "</a>";
		} else {
			link += strTagSpc + strNext;
		}

		return link;
	}

	/**
	 * Rounded-up division: 25 rows at 10 per page give 3. It divides by showRows, so callers reach
	 * it only when showRows is not -1.
	 */
	private int getPageCount() {
		int count = 0;
		if(isPageDivReserve()) {
			count = getAllRowCount() / showRows;
			if((getAllRowCount() % showRows) > 0) count++;
		} else {
			count = getRowCount() / showRows;
			if((getRowCount() % showRows) > 0) count++;
		}
		return count;
	}

	/**
	 * Prints every row's status and values, then the errors, to standard output.
	 */
	public void dump() throws Exception {
		// debug method
		String name = (getName() == null) ? "no name" : getName();
		System.out.println("");
		System.out.println("*** [DUMP START : " + name + "]");
		System.out.println("*** rowCount : " + allRows().size());
		if(allRows().size() > 0) {
			System.out.print("[STATUS], ");
			for(int x = 0; x < getColumnCount(); x++) {
				if(x > 0) System.out.print(", ");
				System.out.print(getColumn(x).getName());
			}
			System.out.println("");
			for(Row<?> row : allRows()) {
				System.out.print("[" + row.getStatus() + "], ");
				for(int x = 0; x < getColumnCount(); x++) {
					if(x > 0) System.out.print(", ");
					Object tmp = row.getValue(getColumn(x).getName());
					tmp = (tmp == null) ? "(NULL)" : tmp;
					System.out.print(tmp);
				}
				System.out.println("");
			}
		}
		System.out.println("*** errorCount : " + getErrors().size());
		if(getErrors().size() > 0) {
			System.out.println(getErrors().toString());
		}
		System.out.println("*** [DUMP END : " + name + "]");
		System.out.println("");
	}

	public boolean isAutoTrimRequest() {
		return autoTrimRequest;
	}

	public void setAutoTrimRequest(boolean autoTrimRequest) {
		this.autoTrimRequest = autoTrimRequest;
	}

	/**
	 * A fixed id also switches field names to column names.
	 */
	public void setId(String id) {
		useStaticParameterName = true;
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@Override
	public String getDefaultInformation() {
		return defaultInformation;
	}

	public void setDefaultInformation(String defaultInformation) {
		this.defaultInformation = defaultInformation;
	}

	@Override
	public String getLoadscript() {
		return "";
	}

	/**
	 * 当クラスより平文パラメタをVelocityTemplateにエクスポートします。
	 */
	public static class PageContext implements Serializable {
		/**
		 * Holds what a template reads. rows and errors are copied when the context is built, while
		 * the paging getters read the table live.
		 */
		private static final long serialVersionUID = 1L;

		WebDataTable<?> dataTable;

		/**
		 * Reading a row through get makes it the cursor. The Velocity handler uses the cursor to
		 * tell which row a reference belongs to.
		 */
		static class PageRowList<E> extends ArrayList<E> {
			private static final long serialVersionUID = 1L;
			private PageContext ctx;
			public PageRowList(PageContext ctx) {
				this.ctx = ctx;
			}

			@Override
			public E get(int index) {
				Object result =  super.get(index);
				ctx.cursor = (PageRow<String, String>)result;
				return (E)result;
			}
		}
		
		PageRowList<PageRow<String, String>> rows = new PageRowList<PageRow<String, String>>(this); // NotNull
		ArrayList<String> errors = new ArrayList<String>(); // NotNull
		PageRow<String, String> params; // NotNull(need init.)
		PageRow<String, String> cursor; // allow NULL

		public PageContext(WebDataTable<?> dataTable) {
			this.dataTable = dataTable;
			// The parameter row is built with isParams true, so textBind looks up parameter
			// columns.
			params = new PageRow<String, String>(this, 0, Row.Status.UNKNOWN, true);
		}

        /**
         * アクティベートされているかどうかを示す真偽値<br>
         * @eg
         * #if($table1.active)
         *   ...
         * #end <br>
         */
		public boolean getactive() { return getActive(); }
		/**
		 * Each lower-case getter delegates to its camel-case twin, so both spellings give the same
		 * value.
		 */
		public boolean getActive() { return dataTable.isActive(); }
		
		/** 前ページが存在するかどうかを示す真偽値 */
		public boolean gethasPrevPage() { return getHasPrevPage(); }
		public boolean getHasPrevPage() { return dataTable.hasPreviousPage(); }
		
		/** 次ページが存在するかどうかを示す真偽値 */
		public boolean gethasNextPage() { return getHasNextPage(); }
		public boolean getHasNextPage() { return dataTable.hasNextPage(); }

        /**
         * ページング対象のデータ件数<br>
         * データ件数を返します。 [type = int] <br>
         */
		public int getrowCount() { return getRowCount(); }
		public int getRowCount() { return dataTable.getRowCount(); }

		public String getpager() { return getPager(); }
		public String getPager() {
			return dataTable.getPagerTag();
		}
		
		public ArrayList<PageRow<String, String>> getrows() { return getRows(); }
		public ArrayList<PageRow<String, String>> getRows() { return rows; }

        /**
         * 行情報<br>
         * 指定した位置の行の値を返します。<br>
         */
		public PageRow<String, String> getrow(String index) { return getRow(index); }
		/**
		 * The index is first used as a position in this page's row list. Only when that is out of
		 * range is it treated as a table row index. Any failure, such as a non-numeric index,
		 * returns an empty row.
		 */
		public PageRow<String, String> getRow(String index) {
			PageRow<String, String> result = null;
			try {
				int i = Integer.parseInt(index);
				try {
					result = rows.get(i);
				} catch(IndexOutOfBoundsException x) {
					// ignore
				}
				if(result == null) {
					result = dataTable.toPageRow(this, i);
				}
				return result;
			} catch(Exception x) {
				return new PageRow<String, String>(this, 0, Row.Status.UNKNOWN, false);
			}
		}

		public int getstartRow() { return getStartRow(); }
		/**
		 * These read the table's fields directly, so they reflect paging done after the context
		 * was built.
		 */
		public int getStartRow() { return dataTable.pageStartRow; }
		public int getendRow() { return getEndRow(); }
		public int getEndRow() { return dataTable.pageEndRow; }

		public int getstartRowNum() { return getStartRowNum(); }
		public int getStartRowNum() { return dataTable.getPageStartRowNum(); }
		public int getendRowNum() { return getEndRowNum(); }
		public int getEndRowNum() { return dataTable.getPageEndRowNum(); }
		
		public int getshowRows() { return getShowRows(); }
		public int getShowRows() { return dataTable.showRows; }

		public ArrayList<String> geterrors() { return getErrors(); }
		public ArrayList<String> getErrors() { return errors; }
		public boolean gethasError() { return getHasError(); }
		public boolean getHasError() { return !errors.isEmpty(); }
		
		public PageRow<String, String> getparams() { return getParams(); }
		public PageRow<String, String> getParams() { return params; }
	}

	public static final class PageRow<K, V> extends HashMap<K, V> {
		private PageContext pageContext;
		private WebDataTable<?> dataTable;
		private boolean isNew = false;
		private int index;
		private int rowNumber;
		private boolean deletionReserved;
		private Row.Status status;
		private boolean isParams = false;

		public PageRow(PageContext pageContext, int index, Row.Status status, boolean isParams) {
			this.pageContext = pageContext;
			this.dataTable = pageContext.dataTable;
			this.index = index;
			this.status = status;

			if(dataTable == null || !dataTable.isPageDivReserve()) {
				rowNumber = index + 1;
			} else {
				// Example with showRows 10 on page 3: index 0 is numbered 21.
				rowNumber = index + 1 + (dataTable.showRows * (dataTable.currentPage - 1));
			}
			this.isParams = isParams;
		}

		private void setCursor() {
			pageContext.cursor = (PageRow<String, String>)this;
		}
		
		/**
		 * テーブルの各行のステータス情報<br>
		 * ステータス(String)を返します。 [type = String] <br>
		 * @eg
		 * $table1.row.status <br>
		 */
        public String getstatus() { return getStatus(); }
		public String getStatus() {
			setCursor();
			return status.toString();
		}

	    /** 行の連番 */
		public int getrowNumber() { return getRowNumber(); }
		public int getRowNumber() {
			setCursor();
			return rowNumber;
		}

		/** 0始まりの行位置 */
		public int getindex() { return getIndex(); }
		public int getIndex() {
			setCursor();
			return index;
		}

		public boolean getisNew() { return getIsNew(); }
		public boolean getIsNew() {
			setCursor();
			return isNew;
		}

		void setIsNew(boolean isNew) {
			setCursor();
			this.isNew = isNew;
		}

		public String textBind(String name) {
			return textBind(name, true);
		}

		/**
		 * Returns the name attribute, then HTML.toMaxLength's text for the column when asked, then
		 * the value attribute. The value comes from get, so it is escaped.
		 */
		public String textBind(String name, boolean maxLength) {
			String v = (String) get(name);
			String m = "";

			if(maxLength && dataTable != null) {
				try {
					Column column;
					if(isParams) {
						column = dataTable.getParams().getColumn(name);
					} else {
						column =  dataTable.getColumn(name);
					}
					if(column != null) {
						m = HTML.toMaxLength(column);
					}
				} catch(DataException x) {
					// ignore
				}
			}
			return nameBind(name) + " " + m + " value=\"" + v + "\"";
		}

		public String checkBind(String name, String checkValue) {
			String v = (String) get(name);
			// The comparison uses the escaped value, so checkValue must match that form.
			return nameBind(name) + " value=\"" + checkValue + "\""
					+ (v.equals(checkValue) ? " checked" : "");
		}

		public String deleteCheckBind(String checkValue) {
			setCursor();
			// The field uses the deletion column, for example "t5z_3_-2". checkRequest reads it
			// back as a deletion mark.
			String name = dataTable.toRequestParameterName(index, WebDataTable.COL_DELETION_RESERVATION);
			checkValue = checkValue.toLowerCase();
			if("true".equals(checkValue)) {
				return "name=\"" + name + "\" value=\"true\""
						+ (deletionReserved ? " checked" : "");
			} else {
				return "name=\"" + name + "\" value=\"false\" ";
			}
		}

		public String nameBind(String name) {
			setCursor();
			// Reads the "@name" entry, which also passes through get's escaping.
			return "name=\"" + (String)get("@" + name) + "\"";
		}

		public String value(String name) {
			setCursor();
			return (String) get(name);
		}

		/** アイテムの{変数名}.{属性名} に指定したデータを返します。 */
		@Override
		public V get(Object name) {
			// Every value read this way is escaped for HTML.
			setCursor();
			@SuppressWarnings("unchecked")
			String value = (String)super.get(name);
			return (V) HTML.escape(value);
		}
		
		public String get(String name, boolean rawValue) {
			setCursor();
			if(rawValue) {
				// rawValue true skips the escaping done by get.
				return (String)super.get(name);
			} else {
				return (String)get(name);
			}
		}
	}

	/**
	 * 本クラスを、velocityテンプレートにエクスポートするにあたり、<br>
	 * velocity変数として渡すPageContextクラスにEventHandlerを設定するクラスです。(内部利用向け)<br>
	 * ReferenceInsertionEventHandlerインターフェース<br>
	 * InvalidReferenceEventhandlerインターフェース<br>
	 * MethodExceptionEventHandlerインターフェース
	 * の実装をしています。<br>
	 * @see org.apache.velocity.app.event.ReferenceInsertionEventHandler
	 * @see org.apache.velocity.app.event.InvalidReferenceEventHandler
	 * @see org.apache.velocity.app.event.MethodExceptionEventHandler
	 */
	public static class PageVelocityHandler implements ReferenceInsertionEventHandler, InvalidReferenceEventHandler, MethodExceptionEventHandler, Serializable {
		/**
		 * The context whose rows and parameters this handler resolves references against.
		 */
		private PageContext pageContext;
		/**
		 * Stays null until checkEventSource first accepts a reference.
		 */
		private Context context;

		public PageVelocityHandler(PageContext pageContext) {
			this.pageContext = pageContext;
		}

		/**
		 * Returns the text between the last two dots: "$row.kind.nameBind" gives "kind". A
		 * reference with no dot fails in substring and is rethrown unchecked.
		 */
		private String extractFieldName(String reference) {
			try {
				int rightDot = reference.lastIndexOf('.');
				int leftDot = reference.lastIndexOf('.', rightDot - 1);
				return reference.substring(leftDot + 1, rightDot);
			} catch(Exception x) {
				throw new RuntimeException(x);
			}
		}
		
		/**
		 * Returns the part before the first dot without "$": "$row.kind" gives "row". It returns
		 * null when there is no dot.
		 */
		private String extractTableRef(String reference) {
			int leftDot = reference.indexOf('.');
			if(leftDot == -1) {
				return null;
			}
			
			String name = reference.substring(0, leftDot);
			if(name.charAt(0) == '$') {
				name = name.substring(1);
			}
			return name;
		}

		/** 拡張属性テスト */
		public Object referenceInsert(String reference, Object value) {
			// Acts only when Velocity produced no value. Because it passes the stored context, it
			// can act only after invalidGetMethod has captured one.
			if(value == null && checkEventSource(context, reference)) {
				// Quotes are removed; the method name is matched in any case, and the check value
				// keeps its case. Example: $row.kind.checkBind('A') checks against "A".
				String unquoted = reference.replaceAll("\"", "");
				unquoted = unquoted.replaceAll("'", "");
				int openParen = unquoted.lastIndexOf("(");
				int closeParen = unquoted.lastIndexOf(")");
				
				// Equal positions mean no parentheses at all. Reversed ones mean a malformed call
				// and throw.
				if(openParen < closeParen) {
					if(unquoted.substring(0, openParen).toLowerCase().endsWith(".checkbind")) {
						String args = unquoted.substring(openParen + 1, closeParen);
						// Quotes come only after the opening parenthesis, so openParen found in
						// the unquoted text also fits the original reference.
						String name = extractFieldName(reference.substring(0, openParen));
						return pageContext.cursor.checkBind(name, args);
					}
				} else if(openParen == closeParen) {
					// ignore
					return value;
				} else {
					throw new RuntimeException("invalid reference[" + reference + "]");
				}
			}
			return value;
		}

		private boolean checkEventSource(Context context, String reference) {
			if(context == null) {
				return false;
			}
			String tableRef = extractTableRef(reference);
			Object target = context.get(tableRef);
			// Accepts references whose first part names this context or the row currently under
			// the cursor.
			if(target != pageContext && target != pageContext.cursor) {
				return false;
			}
			this.context = context;
			return true;
		}

		public Object invalidGetMethod(@SuppressWarnings("rawtypes") Context context, String reference, Object object, String property, Info info) {
			if(property == null || !checkEventSource(context, reference)) {
				return null;
			}
			
			// Suffixes match in any case. Example: "$row.kind.nameBind" returns the cursor row's
			// name attribute for "kind", and ".name" or ".inputname" return only the field name.
			String ref = reference.toLowerCase();
			String result = null;
			if(ref.endsWith(".namebind")) {
				result = pageContext.cursor.nameBind(extractFieldName(reference));
			} else if(ref.endsWith(".textbind")) {
				result = pageContext.cursor.textBind(extractFieldName(reference));
			} else if(ref.endsWith(".textbindnolength")) {
				result = pageContext.cursor.textBind(extractFieldName(reference), false);
			} else if(ref.endsWith(".rawvalue")) {
				result = pageContext.cursor.get(extractFieldName(reference), true);
			} else if(ref.endsWith(".inputname") || ref.endsWith(".name")) {
				result = pageContext.cursor.get("@" + extractFieldName(reference));
			}
			return result;
		}

		public Object invalidMethod(@SuppressWarnings("rawtypes") Context context, String reference, Object object, String method, Info info) {
			return null;
		}

		public boolean invalidSetMethod(@SuppressWarnings("rawtypes") Context context, String leftreference, String rightreference, Info info) {
			return false;
		}

		@SuppressWarnings("rawtypes")
		public Object methodException(Class clazz, String method, Exception exception) throws Exception {
			System.out.println("*** methodException:" + clazz.getSimpleName() + ", method:" + method + ", Exception:" + exception.toString());
			return null;
		}

	}

	/**
	 * Selects the JavaScript call (ls.exec or ls.ajax) that getPagerTag writes into each link.
	 */
	public enum PagingCallMethodType { EXEC, AJAX }


	/**
	 * One parsed field: its row index (-1 for parameters), column index and first submitted value.
	 */
	public static class RequestParam implements Serializable {
		public Integer rowIndex;
		public Integer colIndex;
		public String value;
	}

	static class RequestParamTable<E extends Serializable> extends Table<E> {
		/**
		 * Sorts by row, then column, so checkRequest can handle each row's cells in a single
		 * visit.
		 */
		static SortKey[] skey = new SortKey[] { new SortKey("rowIndex"), new SortKey("colIndex") };

		RequestParamTable(E... entities) {
			super(entities);
		}

		void sort() {
			try {
				// Any exception from sortRows is swallowed, and checkRequest goes on with the rows
				// as they are.
				sortRows(skey);
			} catch(Exception e) {
				// ok
			}
		}
	}
}
