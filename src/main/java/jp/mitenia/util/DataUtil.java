/*
 * Converts column values to and from text, guided by a Column's type, format pattern, precision,
 * scale and zero-suppress flag, and also offers character-class checks. formatObject and
 * formatDate turn objects into strings. parseObject normalizes full-width digits and symbols,
 * checks digit counts, then parses by type. Patterns starting with "gy" or "GGy" go to the nested
 * XWareki era converter; other patterns go to one shared SimpleDateFormat or DecimalFormat, each
 * used only inside a lock on itself. The static initializer fills XWareki.startDates, which
 * XWareki's parsing, formatting and range checks all read, and the replacement tables set by
 * setReplaceCharsFromDB/ToDB are static state read by replaceFromDB/ToDB.
 */
package jp.mitenia.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.mitenia.data.Column;
import jp.mitenia.data.exception.DataException;
import jp.mitenia.data.exception.InvalidColumnException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * データに関するユーティリティクラス.
 * データの型，フォーマットに関する処理を行う.
 * <PRE>
 * <B>DataUtilクラスの概要</B>
 * 
 * Objectを文字列にフォーマットするメソッド，文字列をObjectに変換するメソッド
 * 文字値パターンをチェックするメソッドを提供する.
 * </PRE>
 * 
 */
public final class DataUtil implements Serializable {

  /** データベースからの読み込み時に変換する文字: 元の文字 */
  private static char fromDBSrc[] = {};
  /** データベースからの読み込み時に変換する文字: 変換後の文字 */
  private static char fromDBDst[] = {};
  /** データベースへの書き込み時に変換する文字: 元の文字 */
  private static char toDBSrc[] = {};
  /** データベースへの書き込み時に変換する文字: 変換後の文字 */
  private static char toDBDst[] = {};

  /** NumericVerify: numeric characters (double-byte) */
  private static char doubleByteNum[] = {
      '０', '１', '２', '３', '４', '５', '６', '７', '８', '９', '／', '，', '\uff0d', '：', '．' };
  /** NumericVerify: numeric characters (single-byte) */
  private static char singleByteNum[] = {
      '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '/', ',', '-', ':', '.' };

  /** XWareki */
  private static final XWareki wareki = new XWareki();

  /** SimpleDateFormat */
  private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat();

  /** DecimalFormat */
  private static final DecimalFormat decimalFormat = new DecimalFormat();

  /** ParsePosition */
  private static final ParsePosition parsePosition = new ParsePosition(0);

  /** Log4J Logger */
  private static transient final Logger logger = LogManager.getLogger(DataUtil.class.getName());

  static {
    // With lenient parsing off, parse rejects out-of-range fields such as month 13 instead of
    // rolling them into the next year; the setting stays on the shared instance across later
    // applyPattern calls.
    simpleDateFormat.setLenient(false); // 日時変換のあいまいな処理を抑制
    // 元号開始日の読み込み用
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
    // Era start strings are read in yyyy/MM/dd form; a parse failure is logged and ends the loop,
    // so the slots for that era and every later era in startDates are not filled.
    try {
      for (int i = 0; i < XWareki.WAREKI_GENGO_START_DATE.length; i++) {
        Date dt = sdf.parse(XWareki.WAREKI_GENGO_START_DATE[i]);
        // Each slot gets a calendar set to the first day of its era; XWareki.indexOf(long), parse,
        // format and checkWareki all read these calendars by era index.
        XWareki.startDates[i] = new GregorianCalendar();
        XWareki.startDates[i].setTime(dt);
      }
    } catch (ParseException x) {
      logger.error("create error : " + DataUtil.class.getName(), x);
      x.printStackTrace();
    }
  }

  /** 強制インスタンス化抑制 */
  private DataUtil() {
    // プライベートコンストラクタで明示的にインスタンス化抑制
  }

  /**
   * データベースからの読み込み時に使用する文字変換を定義する.
   * 
   * @param src 変換元の文字．1変換に1文字を使用する.
   * @param dst 変換先の文字.
   * @return 定義に成功した場合は true，失敗（文字数の不一致等）した場合は false.
   */
  public static boolean setReplaceCharsFromDB(char src[], char dst[]) {
    // Both arrays are required and must have the same length, because index i of src maps to index
    // i of dst; on rejection the previously stored tables stay in effect.
    if (src == null || dst == null || src.length != dst.length) {
      return false;
    }
    // The arrays are stored by reference, so a caller that edits them afterwards changes how
    // replaceFromDB behaves.
    fromDBSrc = src;
    fromDBDst = dst;
    return true;
  }

  /**
   * データベースへの書き込み時に使用する文字変換を定義する.
   * 
   * @param src 変換元の文字．1変換に1文字を使用する.
   * @param dst 変換先の文字.
   * @return 定義に成功した場合は true，失敗（文字数の不一致等）した場合は false.
   */
  public static boolean setReplaceCharsToDB(char src[], char dst[]) {
    // Same pairing rule as the read tables: on rejection the earlier write tables remain active.
    if (src == null || dst == null || src.length != dst.length) {
      return false;
    }
    // Stored by reference like the read tables, so later edits by the caller take effect in
    // replaceToDB.
    toDBSrc = src;
    toDBDst = dst;
    return true;
  }
  
  /**
   * データベースからの読み込み時に使用する変換処理を行う.
   * 
   * @param value 変換する文字列.
   * @return 変換後の文字列．nullの場合にはnullを返す.
   */
  public static String replaceFromDB(String value) {
    // null passes through untouched so callers can forward nullable column values directly.
    if (value == null) {
      return null;
    }
    // Pairs are applied in table order, each over the whole string, so a replacement character
    // that also appears later in src is replaced again; e.g. src {a,b} and dst {b,c} turn "a" into
    // "c".
    for (int i = 0; i < fromDBSrc.length; i++) {
      // String.replace returns a new string, so the result must be reassigned before the next pair
      // is applied.
      value = value.replace(fromDBSrc[i], fromDBDst[i]);
    }
    return value;
  }

  /**
   * データベースへの書き込み時に使用する変換処理を行う.
   * 
   * @param value 変換する文字列.
   * @return 変換後の文字列．nullの場合にはnullを返す.
   */
  public static String replaceToDB(String value) {
    if (value == null) {
      return null;
    }
    // Write-side pairs are applied in order like the read side, with the same chaining effect when
    // a dst character reappears later in src.
    for (int i = 0; i < toDBSrc.length; i++) {
      value = value.replace(toDBSrc[i], toDBDst[i]);
    }
    return value;
  }

  /**
   * 指定したColumnの情報に従ってObjectを文字列にフォーマットする.
   * 文字列の場合は，そのままの値を返す.
   * 数値の場合は，Columnで指定されたフォーマットで数値をフォーマットする.
   * 日時の場合は，Columnで指定されたフォーマットで日時をフォーマットする.
   * nullの場合には空文字を返し，その他の場合にはObject.toString()を返す.
   * 
   * @param column Objectに対応するデータ型情報を格納したColumnオブジェクト
   * @param value データ型に応じて文字列にフォーマットするObject
   * @return フォーマットされた文字列
   * @exception InvalidColumnException フォーマットに失敗した場合
   */
  public static String formatObject(Column column, Object value) throws InvalidColumnException {

    // null yields an empty string rather than null, so the result can be placed in text output
    // without a check.
    if (value == null) {
      return "";
    }

    // 文字列型はそのままの値を返す
    if (value instanceof java.lang.String) {
      // Strings bypass the column's format pattern and zero suppression entirely.
      return (String) value;
    }

    // Number型の場合
    if (value instanceof Number) {
      try {
        // フォーマットが指定されている場合はそれに従う
        String formatPattern = column.getFormatPattern();
        // Without a pattern the number's own toString text is used, and zero suppression then
        // works by comparing that text.
        if (StringUtil.isNullString(formatPattern)) {
          String s = value.toString();
          if (column.isZeroSuppress()) {
            // Only these exact texts count as zero here, so an Integer or Long 0 ("0") and a
            // Double 0.0 ("0.0") are blanked when suppression is on.
            if ("0".equals(s) || "0.0".equals(s)) {
              return "";
            } else if (column.getType().equals(Column.Type.BIGDECIMAL) && column.getScale() > 1) {
              BigDecimal bd = BigDecimal.valueOf(0, column.getScale()); // 0.000
              if (bd.toString().equals(s)) {
                return "";
              }
            }
          }
          return s;
        }
        // DecimalFormatはスレッドセーフでないため，同期化する
        synchronized (decimalFormat) {
          // applyPattern changes the shared formatter, so setting the pattern and formatting must
          // both happen inside the same lock.
          decimalFormat.applyPattern(formatPattern);
          String s = decimalFormat.format(value);
          if (column.isZeroSuppress()) {
            String s2 = s;
            // A leading minus is dropped before the zero test so a value that rounds to a negative
            // zero is also blanked; the length check keeps a lone "-" from becoming empty.
            if (s.length() > 1 && s.charAt(0) == '-') {
              s2 = s.substring(1);
            }
            // The pattern's own rendering of 0 is the reference; e.g. with "#,##0.00", -0.001
            // formats to "-0.00", strips to "0.00", matches and returns "".
            if (decimalFormat.format(0L).equals(s2)) {
              return "";
            }
          }
          return s;
        }
      } catch (Exception x) {
        // Any failure in this block, including a pattern that applyPattern cannot accept, is
        // reported as FORMAT_ERROR_NUMBER with the caption and the value's text.
        String _caption = column.getCaption();
        throw new InvalidColumnException(
            "FORMAT_ERROR_NUMBER",
            new String[] { _caption, value.toString()},
            column);
      }
    }

    // Date型の場合
    if (value instanceof Date) {
      // Timestamp and Time are Date subclasses, so they come here too, and formatDate picks a
      // default pattern by subclass.
      return formatDate(column, (Date) value);
    }

    // その他の場合 Object.toString()で文字列に変換
    try {
      // Any other type, such as Boolean, is rendered through its own toString without using the
      // column's pattern.
      return value.toString();
    } catch (Exception x) {
    }

    // Reached only when toString throws, which is swallowed and turned into an empty string.
    return "";
  }

  /**
   * 指定したColumnのフォーマットに従って日時を文字列にフォーマットする.
   * 
   * @param column Objectに対応するデータ型情報を格納したColumnオブジェクト
   * @param date フォーマットするDate
   * @return フォーマットされた日時文字列
   * @exception InvalidColumnException フォーマットに失敗した場合
   */
  public static String formatDate(Column column, Date date) throws InvalidColumnException {

    // A null date gives an empty string, matching formatObject's handling of null.
    if (date == null) {
      return "";
    }

    try {
      String formatPattern = column.getFormatPattern();
      // Era patterns are handled by XWareki.format, which creates its own SimpleDateFormat, so
      // that branch runs outside the shared lock.
      if (XWareki.isWarekiFormatPattern(formatPattern)) {
        return wareki.format(date, formatPattern);
      }
      // SimpleDateFormatはスレッドセーフでないため，同期化する
      synchronized (simpleDateFormat) {
        // Without a pattern, the default is chosen by runtime class; any Date that is neither
        // Timestamp nor Time, including java.sql.Date, uses the date-only default.
        if (StringUtil.isNullString(formatPattern)) {
          if (date instanceof Timestamp) {
            simpleDateFormat.applyPattern(Column.DEFAULT_FORMAT_PATTERN_TIMESTAMP); // 日時
          } else if (date instanceof Time) {
            simpleDateFormat.applyPattern(Column.DEFAULT_FORMAT_PATTERN_TIME); // 時刻
          } else {
            simpleDateFormat.applyPattern(Column.DEFAULT_FORMAT_PATTERN_DATE); // 日付
          }
        } else {
          // A non-era pattern is applied to the shared formatter, which stays non-lenient from the
          // static initializer.
          simpleDateFormat.applyPattern(formatPattern);
        }
        return simpleDateFormat.format(date);
      }
    } catch (Exception x) {
      // Failures, including an era lookup that finds no era for the date, are turned into
      // FORMAT_ERROR_DATE with the caption and the date's text.
      String _caption = column.getCaption();
      String _value = date.toString();
      throw new InvalidColumnException(
          "FORMAT_ERROR_DATE",
          new String[] { _caption, _value},
          column);
    }
  }

  /**
   * 指定したカラムの型に従い，文字列をObjectに変換する.
   * 文字列中の全角数字等を変換した後に，設定されたフォーマットにより，日付/数値に変換する.
   * 
   * @param column 変換先の型，フォーマット等を格納したColumnオブジェクト
   * @param value 変換対象文字列
   * @return 変換後のObject（渡された文字列がnullまたは空文字の場合はnullを返す）
   * @exception InvalidColumnException 変換できない型，または変換に失敗した場合
   */
  public static Object parseObject(Column column, String value) throws InvalidColumnException {

    // 値がnullの場合無視
    if (value == null || "".equals(value)) {
      // null and empty input both give null for every column type, including STRING, before the
      // type is even examined.
      return null;
    }

    // 型に応じた変換フォーマット
    switch (column.getType()) {
    // STRING returns the text as given, without the full-width conversion the other types apply.
    case STRING: // 文字列，全角数字等の変換は行わない
      return value;

    case BYTE:
    case SHORT:
    case INT:
    case LONG:
    case DOUBLE:
    case FLOAT:
      // Full-width digits and symbols are converted first, so "１２３" becomes "123";
      // checkDecimalLength then enforces precision and scale on the converted text before any
      // parsing.
      value = DataUtil.normalizeNumeric(value);
      checkDecimalLength(column, value);
      // Without a pattern, the wrapper valueOf methods parse the text, so grouping separators are
      // refused; e.g. "1,000" for INT becomes PARSE_ERROR_INVALID_NUMBERFMT2.
      if (column.getFormatPattern() == null || "".equals(column.getFormatPattern())) {
        try {
          switch (column.getType()) {
          case BYTE:
            return Byte.valueOf(value);
          case SHORT:
            return Short.valueOf(value);
          case INT:
            return Integer.valueOf(value);
          case LONG:
            return Long.valueOf(value);
          case FLOAT:
            return Float.valueOf(value);
          case DOUBLE:
            return Double.valueOf(value);
          }
          // The inner switch returns for all six outer cases; this throw only routes a
          // fall-through into the same error report.
          throw new Exception();
        } catch (Exception x) {
          String _caption = column.getCaption();
          throw new InvalidColumnException(
              "PARSE_ERROR_INVALID_NUMBERFMT2",
              new String[] { _caption, value},
              column);
        }
      } else {
        try {
          // With a pattern, parseNumber must consume the whole text, and its result is rebuilt
          // through its text; e.g. INT with "#,##0" turns "1,234" into Long 1234 and then Integer
          // 1234, while a fractional result such as "1.5" makes new Integer throw and is reported.
          Number num = parseNumber(column.getFormatPattern(), value);
          switch (column.getType()) {
          case BYTE:
            return new Byte(num.toString());
          case SHORT:
            return new Short(num.toString());
          case INT:
            return new Integer(num.toString());
          case LONG:
            return new Long(num.toString());
          case FLOAT:
            // FLOAT goes through doubleValue and is then narrowed to float precision.
            return new Float(num.doubleValue());
          case DOUBLE:
            return new Double(num.doubleValue());
          }
          throw new Exception();
        } catch (Exception x) {
          String _caption = column.getCaption();
          throw new InvalidColumnException(
              "PARSE_ERROR_INVALID_NUMBERFMT2",
              new String[] { _caption, value},
              column);
        }
      }
    case BOOLEAN:
      // Boolean.valueOf gives true only for "true" in any letter case; any other text gives false
      // and raises no error.
      return Boolean.valueOf(value);
    case BIGDECIMAL:
      // BIGDECIMAL input gets the same full-width conversion and digit-count check as the other
      // numeric types.
      value = DataUtil.normalizeNumeric(value);
      checkDecimalLength(column, value);
      BigDecimal dec = null;
      if (column.getFormatPattern() == null || "".equals(column.getFormatPattern())) {
        try {
          // The constructor keeps the scale written in the text, e.g. "1.50" has scale 2; the
          // column scale is not applied in this branch.
          dec = new BigDecimal(value);
        } catch (Exception x) {
          String _caption = column.getCaption();
          throw new InvalidColumnException(
              "PARSE_ERROR_INVALID_NUMBER",
              new String[] { _caption, value},
              column);
        }
      } else {
        try {
          Number num = parseNumber(column.getFormatPattern(), value);
          // The parsed number's own text, not its binary double value, keeps the digits exact.
          dec = new BigDecimal(num.toString());
          // -1 means no scale is set; otherwise the value is rounded half-even, so with scale 1,
          // 2.25 becomes 2.2 and 2.35 becomes 2.4.
          if (column.getScale() != -1) {
            dec = dec.setScale(column.getScale(), BigDecimal.ROUND_HALF_EVEN);
          }
        } catch (Exception x) {
          String _caption = column.getCaption();
          throw new InvalidColumnException(
              "PARSE_ERROR_INVALID_NUMBERFMT2",
              new String[] { _caption, value},
              column);
        }
      }
      return dec;
    case DATE:
    case TIME:
    case TIMESTAMP:
      // Full-width slashes, colons, hyphens and digits become their single-byte forms, so
      // full-width date text can match ordinary patterns.
      value = DataUtil.normalizeNumeric(value);
      Date dt = null;

      String _formatPattern = column.getFormatPattern();
      try {
        // Era patterns go to wareki.parse, which returns a java.sql.Date; the switch below rewraps
        // its milliseconds for TIME and TIMESTAMP columns.
        if (XWareki.isWarekiFormatPattern(_formatPattern)) {
          dt = wareki.parse(value, column.getFormatPattern());
        } else {
          // applyPattern and parse both touch the shared formatter, so they run under one lock.
          synchronized (simpleDateFormat) {
            if (StringUtil.isNullString(_formatPattern)) {
              switch (column.getType()) {
              case TIME:
                simpleDateFormat.applyPattern(Column.DEFAULT_FORMAT_PATTERN_TIME);
                break;
              case TIMESTAMP:
                simpleDateFormat.applyPattern(Column.DEFAULT_FORMAT_PATTERN_TIMESTAMP);
                break;
              default:
                simpleDateFormat.applyPattern(Column.DEFAULT_FORMAT_PATTERN_DATE);
                break;
              }
            } else {
              simpleDateFormat.applyPattern(_formatPattern);
            }
            // DateFormat.parse(String) reads from the start and may stop before the end, so
            // trailing text after a complete match is not rejected here.
            dt = simpleDateFormat.parse(value);
          }
        }
        // Only the millisecond value is kept, wrapped in the java.sql type that matches the
        // column; DATE falls through to java.sql.Date.
        switch (column.getType()) {
        case TIME:
          return new Time(dt.getTime());
        case TIMESTAMP:
          return new Timestamp(dt.getTime());
        }
        return new java.sql.Date(dt.getTime());
      } catch (Exception x) {
        // Any parse or era error, including a null result from wareki.parse, is reported as
        // PARSE_ERROR_INVALID_DATE with the normalized value.
        String _caption = column.getCaption();
        throw new InvalidColumnException(
            "PARSE_ERROR_INVALID_DATE",
            new String[] { _caption, value},
            column);
      }
    // These types have no text form handled here and are refused with the type name included in
    // the message.
    case UNKNOWN:
    case BINARY:
    case LONGBINARY:
    case BLOB:
    case JSONOBJECT:
      String _caption = column.getCaption();
      throw new InvalidColumnException(
          "PARSE_ERROR_INVALID_TYPE",
          new String[] { _caption, column.getType().toString(), value},
          column);
    // Any Type constant not listed above ends up here with INVALID_DATAFIELD_TYPE2.
    default:
      String _caption2 = column.getCaption();
      String errParams[] = { _caption2, column.getType().toString()};
      throw new InvalidColumnException(
          "INVALID_DATAFIELD_TYPE2",
          errParams,
          column);
    }
  }

  /**
   * Counts digits before the first '.' (keta) and after it (shosu), ignoring '-' and every other
   * non-digit. When both limits are set, fraction digits must not exceed scale and integer digits
   * must not exceed precision minus scale; e.g. with precision 5 and scale 2, "123.45" passes and
   * "1234.5" fails because 4 > 3. With only precision set, all digits are counted together. When
   * both precision and scale are negative, the check is skipped.
   */
  public static void checkDecimalLength(Column column, String value) throws InvalidColumnException {
    if (column.getPrecision() < 0 && column.getScale() < 0) {
      return;
    }

    // value must be non-null here; parseObject passes a non-empty string.
    char ch[] = value.toCharArray();

    int keta = 0;
    int shosu = 0;
    boolean seisu = true;
    for (int i = 0; i < ch.length; i++) {
      // Once a '.' is seen, seisu stays false, so digits after any later '.' also count as
      // fraction digits.
      if (ch[i] == '.') {
        seisu = false;
      } else if (ch[i] == '-') {
        // 何もしない
      } else if (ch[i] >= '0' && ch[i] <= '9') {
        if (seisu) {
          keta++;
        } else {
          shosu++;
        }
      } else {
        // 数字以外の文字は桁数に含めない
      }
    }
    String _caption;
    if (column.getScale() >= 0) {
      if (column.getPrecision() >= 0) {
        // Both limits set: the integer part may use at most precision minus scale digits.
        if (shosu > column.getScale() || keta > (column.getPrecision() - column.getScale())) {
          _caption = column.getCaption();
          throw new InvalidColumnException(
              "PARSE_ERROR_INVALID_PRECISION",
              new String[] { _caption, value},
              column);
        }
      } else {
        // Scale set and precision negative: only the number of fraction digits is limited.
        if (shosu > column.getScale()) {
          _caption = column.getCaption();
          throw new InvalidColumnException(
              "PARSE_ERROR_INVALID_PRECISION",
              new String[] { _caption, value},
              column);
        }
      }
    } else {
      // Precision set and scale negative: the total counts every digit, so "-12.3" counts 3
      // against precision.
      if (shosu + keta > column.getPrecision()) {
        _caption = column.getCaption();
        throw new InvalidColumnException(
            "PARSE_ERROR_INVALID_PRECISION",
            new String[] { _caption, value},
            column);
      }
    }
  }

  /**
   * 和暦をミリ秒に変換する.
   * 
   * @param gengo 元号で始まる文字列
   * @param wYear 和暦年
   * @param wMonth 月
   * @param wDate 日
   * @return 年月日をミリ秒 (GMT1970/1/1が基準)
   * @exception Exception パラメータエラー
   */
  public static long parseWareki(String gengo, int wYear, int wMonth, int wDate)
      throws Exception {
    return wareki.parse(gengo, wYear, wMonth, wDate);
  }

  /**
   * 年月日の範囲をチェック.
   * 
   * @param year 年
   * @param month 月
   * @param date 日
   * @exception DataException 範囲外
   */
  public static void checkDate(int year, int month, int date) throws DataException {
    /* 引数のチェック */
    // 1月 - 12月の日の最小値，最大値を用意する
    int[] minMonth = new int[13];
    // Every entry of minMonth is 1, and minDate below is the same array, so the lowest valid day
    // is 1 for each month; index 0 is unused.
    for (int i = 0; i < minMonth.length; i++) {
      minMonth[i] = 1;
    }
    int[] maxMonth = new int[13];
    // Months use indexes 1 through 12, and index 0 stays 0; the month check below runs first, so
    // index 0 is never used for a day lookup.
    maxMonth[1] = 31; // 1月
    maxMonth[2] = 28; // 2月
    maxMonth[3] = 31; // 3月
    maxMonth[4] = 30; // 4月
    maxMonth[5] = 31; // 5月
    maxMonth[6] = 30; // 6月
    maxMonth[7] = 31; // 7月
    maxMonth[8] = 31; // 8月
    maxMonth[9] = 30; // 9月
    maxMonth[10] = 31;// 10月
    maxMonth[11] = 30;// 11月
    maxMonth[12] = 31;// 12月
    int[] minDate = minMonth;

    // 2月の更新 (うるう年対応)
    if ((year % 4 == 0) && (year % 100) != 0 || (year % 400) == 0) {
      maxMonth[2] = 29;
    }
    // エラーチェック
    if ((month < minMonth[1]) || (month > 12)) {
      throw new DataException(null, null, "PARSE_ERROR_MONTH", new String[] { Integer
          .toString(month)});
    }
    // e.g. year 1900, month 2, day 29 fails because the leap rule left maxMonth[2] at 28.
    if ((date < minDate[month]) || (date > maxMonth[month])) {
      throw new DataException(null, null, "PARSE_ERROR_DATE", new String[] { Integer.toString(date)});
    }
  }

  /**
   * 全角の数字，記号を半角に変換する.
   * 
   * @param value 変換する文字列
   * @return 変換後の文字列
   */
  public static String normalizeNumeric(String value) {
    // Values that StringUtil.isNullString flags are returned unchanged.
    if (StringUtil.isNullString(value)) {
      return value;
    }
    char[] nums = value.toCharArray();
    // Each character is compared with all 15 full-width entries and replaced by the single-byte
    // character at the same index; e.g. "１，２３４．５" becomes "1,234.5".
    for (int i = 0; i < nums.length; i++) {
      for (int x = 0; x < doubleByteNum.length; x++) {
        if (nums[i] == doubleByteNum[x]) {
          nums[i] = singleByteNum[x];
        }
      }
    }
    return new String(nums);
  }

  /**
   * 指定フォーマットに従い文字列の解析を行う.
   * 
   * @param formatPattern 文字列フォーマットパターン
   * @param value フォーマットに従う文字列
   * @return Numberオブジェクト
   * @exception DataException 解析に失敗した場合
   */
  private static Number parseNumber(String formatPattern, String value) throws DataException {
    // DecimalFormatはスレッドセーフでないため，同期化する
    synchronized (decimalFormat) {
      // parsePosition is shared and used only here, so the decimalFormat lock also guards it; it
      // is reset to 0 before each parse.
      decimalFormat.applyPattern(formatPattern);
      parsePosition.setIndex(0);
      // This overload stops at the first character it cannot use instead of throwing; e.g. "12a"
      // stops at index 2, which is less than 3, so the check below reports
      // PARSE_ERROR_INVALID_NUMBERFMT.
      Number answer = decimalFormat.parse(value, parsePosition);
      // 解析できなかった文字列があればエラーにする
      if (parsePosition.getIndex() < value.length()) {
        throw new DataException(
            null,
            null,
            "PARSE_ERROR_INVALID_NUMBERFMT",
            new String[] { formatPattern, value});
      }
      // Since the index check requires the whole text to be consumed, a non-empty value that
      // parses at all yields a non-null Number here.
      return answer;
    }
  }

  /**
   * 半角文字かどうかチェックする.
   * 
   * @param ch チェックする文字
   * @return 全角文字の場合は false，半角文字の場合は true
   */
  public static boolean isHalfSize(char ch) {
    // 半角チェックは，全角チェックとして実装
    return !isFullSize(ch);
  }

  /**
   * 半角文字のみかどうかチェックする.
   * <P>
   * 全角文字が1文字以上含まれている場合はfalseを返す.
   * チェックする文字がnullの場合はtrueを返す.
   * </P>
   * 
   * @param value チェックする文字
   * @return 半角文字のみの場合及びチェックする文字がnullの場合は true，全角文字を含む場合は false
   */
  public static boolean isHalfSize(String value) {
    // null counts as half-width, and an empty string also returns true because the loop does not
    // run.
    if (value == null) {
      return true;
    }
    // 1文字でも全角文字がある場合は false と判定する
    for (int i = 0; i < value.length(); i++) {
      // Stops at the first full-width character found.
      if (isFullSize(value.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * 半角文字のみかどうかチェックする(半角カナはFalse).
   * 
   * @param value チェックする文字列
   * @return 半角文字のみの場合及びチェックする文字列がnullの場合は true，それ以外の場合は false.
   */
  public static boolean isHalfSizeWithoutKana(String value) {
    // null returns true; an empty string also returns true.
    if (value == null) {
      return true;
    }
    // 1文字でも0x007eを超える文字がある場合は false と判定する
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // Only characters up to 0x007e pass, so half-width katakana, which isHalfSize accepts, fail
      // here.
      if (c > '\u007e') {
        return false;
      }
    }
    return true;
  }

  /**
   * 全角文字かどうかチェックする.
   * 
   * @param ch チェックする文字
   * @return 全角文字の場合は true，それ以外の場合は false.
   */
  public static boolean isFullSize(char ch) {

    // 0x0000 - 0x007e は半角
    if (ch <= 0x007e) {
      // ASCII from 0x0000 to 0x007e, control characters included, counts as half-width.
      return false;
    }
    // 半角カナ(0xff61-0xff9f)も半角
    if (ch >= 0xff61 && ch <= 0xff9f) {
      // Half-width katakana counts as half-width; every other character above 0x007e, including
      // 0x007f and Latin-1 letters, counts as full-width.
      return false;
    }

    return true;
  }

  /**
   * 全角文字のみかどうかチェックする.
   * <P>
   * 全角・半角文字が混在している場合はfalseとする.
   * チェックする文字がnullの場合はtrueを返す.
   * </P>
   * 
   * @param value チェックする文字
   * @return 全角文字のみの場合はtrue
   */
  public static boolean isFullSize(String value) {
    if (value == null) {
      // null returns true; an empty string also returns true.
      return true;
    }
    // 1文字でも半角文字があれば false と判定する
    for (int i = 0; i < value.length(); i++) {
      // A single half-width character, including half-width katakana, makes the whole string
      // false.
      if (isHalfSize(value.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * 英字チェック.
   * 
   * @param ch チェック文字
   * @return 英字であれば true, それ以外　false.
   */
  public static boolean isAlph(char ch) {
    // Only ASCII letters qualify; full-width letters return false.
    return ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')) ? true : false;
  }

  /**
   * 英字のみかどうかチェックする(複数文字チェック).
   * <P>
   * 文字列中の文字が全てalphabet文字であればtrueを返す. そうでない場合（数字や記号が含まれる場合）falseを返す.
   * nullの場合にはfalseを返す.
   * </P>
   * 
   * @param value チェックする文字列
   * @return alphabetのみの場合はtrue．それ以外の場合はfalse．nullの場合もfalseを返す.
   */
  public static boolean isAlph(String value) {
    if (value == null) {
      return false;
    }
    for (int i = 0; i < value.length(); i++) {
      // An empty string returns true because no character fails.
      if (!DataUtil.isAlph(value.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * 英数字チェック.
   * 
   * @param ch チェック文字
   * @return 英数字であれば true, それ以外　false.
   */
  public static boolean isAlphOrNumber(char ch) {
    // A digit is recognized by parsing the single character as a double, so ASCII 0 to 9 pass.
    return (DataUtil.isAlph(ch) || DataUtil.isNumeric(String.valueOf(ch))) ? true : false;
  }

  /**
   * 英数字のみかどうかチェックする(複数文字チェック).
   * <P>
   * 文字列中の文字が全てalphabetもしくは数字文字であればtrueを返す. そうでない場合（記号が含まれる場合）falseを
   * 返す.
   * </P>
   * 
   * @param value チェックする文字列
   * @return 英数字のみの場合はtrue．それ以外の場合はfalse．nullの場合もfalseを返す.
   */
  public static boolean isAlphOrNumber(String value) {
    if (value == null) {
      return false;
    }
    for (int i = 0; i < value.length(); i++) {
      // An empty string passes here as well, because no character is checked.
      if (!DataUtil.isAlphOrNumber(value.charAt(i))) { // 英数字以外が含まれればfalse
        return false;
      }
    }
    return true;
  }

  /**
   * 数字チェック.
   * 数値かどうかチェックするメソッド. チェックする文字列がnullの場合はfalseを返す.
   * 
   * @param pStrValue チェック文字列
   * @return 数値の場合は true. それ以外はfalse.
   */
  public static boolean isNumeric(String pStrValue) {
    // Double.valueOf trims surrounding whitespace and accepts forms such as "1e3", "NaN" and
    // "Infinity", so all of these count as numeric here.
    return isDoubleValue(pStrValue);
  }

  /**
   * int型の数値かどうかチェックするメソッド.
   * チェックする文字列がnullの場合はfalseを返す.
   * <PRE>
   * <B>確認内容</B> 
   * ．チェックする文字列が，int型の整数として解析できるかどうか
   * 
   * </PRE>
   * 
   * @param pStrValue チェックする文字列
   * @return int型の整数として変換可能な文字列であればtrue,それ以外の場合はfalse.
   *  nullの場合もfalseを返す.
   */
  public static boolean isIntValue(String pStrValue) {
    try {
      // null and out-of-range text such as "2147483648" throw NumberFormatException, which is
      // caught and gives false.
      Integer.parseInt(pStrValue);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * long型の数値かどうかチェックするメソッド.
   * チェックする文字列がnullの場合はfalseを返す.
   * <PRE>
   * <B>確認内容</B>
   * ・数値はlong型の整数として解析できるかどうか
   * 
   * </PRE>
   * 
   * @param pStrValue チェックする文字列
   * @return long型の整数として変換可能な文字列であればtrue,それ以外の場合はfalse. nullの場合もfalseを返す.
   */
  public static boolean isLongValue(String pStrValue) {
    try {
      // null and text beyond the long range give false through the caught NumberFormatException.
      Long.parseLong(pStrValue);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * double型の数値かどうかチェックするメソッド.
   * チェックする文字列がnullの場合はfalseを返す.
   * <PRE>
   * <B>確認内容</B>
   * ・数値はdouble型の実数として解析できるかどうか
   * 
   * </PRE>
   * @param pStrValue チェックする文字列
   * @return double型の実数として変換可能な文字列であればtrue,それ以外の場合はfalse. nullの場合もfalseを返す.
   */
  public static boolean isDoubleValue(String pStrValue) {
    try {
      // Double.valueOf(null) throws NullPointerException, which the catch turns into false.
      Double.valueOf(pStrValue);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * 和暦
   */
  public static class XWareki implements Serializable {

    /** リソースバンドル読み込み処理 */
    static ResourceBundle res = ResourceBundle.getBundle("jp.mitenia.util.Wareki");

    /**
     * Each era pattern starts with "GG" (long era name) or "g" (short era name), then year
     * letters; whatever follows is handed to SimpleDateFormat.
     */
    public static final String FORMAT_DATETIME_LONG = "GGyy\u5e74MM\u6708dd\u65e5 HH\u6642mm\u5206ss\u79d2";

    public static final String FORMAT_DATETIME_SHORT = "gyy/MM/dd HH:mm:ss";

    public static final String FORMAT_DATE_LONG = "GGyy\u5e74MM\u6708dd\u65e5";

    public static final String FORMAT_DATE_SHORT = "gyy/MM/dd";

    public static final String FORMAT_YEARMONTH_LONG = "GGyy\u5e74MM\u6708";

    public static final String FORMAT_YEARMONTH_SHORT = "gyy/MM";

    public static final String FORMAT_YEAR_LONG = "GGyy\u5e74";

    public static final String FORMAT_YEAR_LONG2 = "GGy\u5e74";

    public static final String FORMAT_YEAR_SHORT = "gyy";

    public static final String FORMAT_YEAR_SHORT2 = "GGyy";

    /**
     * Long era names come from the Wareki bundle; key n must describe the same era as
     * WAREKI_GENGOn_SHORT and WAREKI_GENGOn_START_DATE, because all three arrays share one index.
     */
    public static final String WAREKI_GENGO1 = res.getString("WAREKI_GENGO1");
    public static final String WAREKI_GENGO2 = res.getString("WAREKI_GENGO2");
    public static final String WAREKI_GENGO3 = res.getString("WAREKI_GENGO3");
    public static final String WAREKI_GENGO4 = res.getString("WAREKI_GENGO4");
    public static final String WAREKI_GENGO5 = res.getString("WAREKI_GENGO5");
    public static final String WAREKI_GENGO6 = res.getString("WAREKI_GENGO6");

    /** 元号文字列配列 */
    public static final String WAREKI_GENGO[] = { WAREKI_GENGO1, WAREKI_GENGO2, WAREKI_GENGO3,
        WAREKI_GENGO4, WAREKI_GENGO5, WAREKI_GENGO6};

    /**
     * Short era names share their index with the long names, so indexOf(String) returns the same
     * index for either form.
     */
    public static final String WAREKI_GENGO1_SHORT = res.getString("WAREKI_GENGO1_SHORT");
    public static final String WAREKI_GENGO2_SHORT = res.getString("WAREKI_GENGO2_SHORT");
    public static final String WAREKI_GENGO3_SHORT = res.getString("WAREKI_GENGO3_SHORT");
    public static final String WAREKI_GENGO4_SHORT = res.getString("WAREKI_GENGO4_SHORT");
    public static final String WAREKI_GENGO5_SHORT = res.getString("WAREKI_GENGO5_SHORT");
    public static final String WAREKI_GENGO6_SHORT = res.getString("WAREKI_GENGO6_SHORT");

    /** 短縮元号文字列配列 */
    public static final String WAREKI_GENGO_SHORT[] = { WAREKI_GENGO1_SHORT, WAREKI_GENGO2_SHORT,
        WAREKI_GENGO3_SHORT, WAREKI_GENGO4_SHORT, WAREKI_GENGO5_SHORT, WAREKI_GENGO6_SHORT};

    /**
     * Start dates are read as yyyy/MM/dd by DataUtil's static initializer and must be in ascending
     * order, because indexOf(long) checks consecutive pairs.
     */
    private static final String WAREKI_GENGO1_START_DATE = res.getString("WAREKI_GENGO1_START_DATE");
    private static final String WAREKI_GENGO2_START_DATE = res.getString("WAREKI_GENGO2_START_DATE");
    private static final String WAREKI_GENGO3_START_DATE = res.getString("WAREKI_GENGO3_START_DATE");
    private static final String WAREKI_GENGO4_START_DATE = res.getString("WAREKI_GENGO4_START_DATE");
    private static final String WAREKI_GENGO5_START_DATE = res.getString("WAREKI_GENGO5_START_DATE");
    private static final String WAREKI_GENGO6_START_DATE = res.getString("WAREKI_GENGO6_START_DATE");

    /** 元号開始日付文字列配列 */
    private static final String WAREKI_GENGO_START_DATE[] = { WAREKI_GENGO1_START_DATE,
        WAREKI_GENGO2_START_DATE, WAREKI_GENGO3_START_DATE, WAREKI_GENGO4_START_DATE,
        WAREKI_GENGO5_START_DATE, WAREKI_GENGO6_START_DATE};

    /** WAREKI_CHECK_LEVEL */
    public static final int WAREKI_CHECK_LEVEL_NO = 0;
    /** WAREKI_CHECK_LEVEL */
    public static final int WAREKI_CHECK_LEVEL_YEAR = 1;
    /** WAREKI_CHECK_LEVEL */
    public static final int WAREKI_CHECK_LEVEL_MONTH = 2;
    /** WAREKI_CHECK_LEVEL */
    public static final int WAREKI_CHECK_LEVEL_DAY = 3;
    /** checkLevel */
    public static int checkLevel = WAREKI_CHECK_LEVEL_YEAR;

    /** 元号開始日配列 */
    private static GregorianCalendar startDates[] = new GregorianCalendar[XWareki.WAREKI_GENGO_START_DATE.length];

    /**
     * Group 1 holds "g" plus the year letters and group 2 holds the rest; e.g. "gyy/MM/dd" gives
     * "gyy" and "/MM/dd". A "GG" pattern does not match here, since 'G' and 'g' differ.
     */
    private static final Pattern gyyPattern = Pattern.compile("^(gy+)(.*)$");
    private static final Pattern GGyyPattern = Pattern.compile("^(GGy+)(.*)$");

    /**
     * A pattern counts as an era pattern only when it starts with "gy" or "GGy", so "GG" alone or
     * a pattern that merely contains "gy" later is treated as an ordinary pattern.
     */
    public static boolean isWarekiFormatPattern(String formatPattern) {
      if (StringUtil.isNullString(formatPattern)) {
        return false;
      }
      // "gy" または "GGy" で始まるパターンを和暦とみなす
      if (formatPattern.startsWith("gy")) {
        return true;
      }
      if (formatPattern.startsWith("GGy")) {
        return true;
      }
      return false;
    }

    /**
     * 和暦表記の値をJAVA標準の日時表記に変換する.
     * 
     * @param value 和暦表記
     * @param formatPattern DateFormat仕様の和暦フォーマットパターン
     * @return Dateオブジェクト
     * @throws Exception 処理エラー
     */
    public Date parse(String value, String formatPattern) throws Exception {

      // A null-like value yields null, which parseObject then reports as a date error when it
      // reads the milliseconds.
      if (StringUtil.isNullString(value)) {
        return null;
      }
      if (!isWarekiFormatPattern(formatPattern)) {
        throw new DataException(null, null, "FORMAT_ERROR_WAREKI",
            new String[] { formatPattern});
      }

      // The era part of value is assumed to be exactly gengoLength characters: one for "g"
      // patterns and two for "GG" patterns.
      int gengoLength = 0;
      int yearLength = 0;
      Matcher m = gyyPattern.matcher(formatPattern);
      String postPattern = "";
      if (m.find()) {
        gengoLength = 1;
        // e.g. "gyy/MM/dd" gives gengoLength 1 and yearLength 2, as a first guess of the year's
        // width in value.
        yearLength = m.group(1).length() - 1; // g以外の文字長をセット
        postPattern = m.group(2);
      } else {
        m = GGyyPattern.matcher(formatPattern);
        if (!m.find()) {
          throw new DataException(null, null, "FORMAT_ERROR_WAREKI",
              new String[] { formatPattern});
        }
        gengoLength = 2;
        // e.g. "GGyy" followed by other letters gives gengoLength 2 and yearLength 2.
        yearLength = m.group(1).length() - 2; // GG以外の文字長をセット
        postPattern = m.group(2);
      }

      // 年以降の表記フォーマットのみのformatPatternを用意する(例:"gyy年M月d日" => "M月d日")
      // (SimpleDateFormatに渡すフォーマットパターン)
      String wFormatPattern = formatPattern.substring(gengoLength + yearLength);

      char delimiter = 0;
      // With nothing after the year in the pattern, everything in value after the era is taken as
      // the year.
      if (StringUtil.isNullString(postPattern)) {
        yearLength = value.length() - gengoLength;
      } else {
        // 年の直後の文字が英字でなければ区切り文字として処理する
        char c = postPattern.charAt(0);
        // A letter right after the year letters, such as 'M', is a pattern field, so no delimiter
        // is used and the year width stays as the pattern's count.
        if (('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z')) {
          // 区切り文字ではない
        } else {
          delimiter = c;
        }
      }
      if (delimiter != 0) {
        // 区切り文字まで年値を取得する
        for (int i = gengoLength; i < value.length(); i++) {
          char c = value.charAt(i);
          if (c == delimiter) {
            yearLength = i - gengoLength + 1;
            break;
          }
        }
      }

      // 年部分の文字列を取り出す
      String yearStr = value.substring(gengoLength, gengoLength + yearLength);
      // 先頭から数字が続く部分のみを年とする
      int yearIndex;
      // Only the leading run of digits is the year, so a trailing delimiter is cut off.
      for (yearIndex = 0; yearIndex < yearStr.length(); yearIndex++) {
        char c = yearStr.charAt(yearIndex);
        if (c < '0' || '9' < c) {
          break;
        }
      }
      int year = 0;
      if (yearIndex > 0) {
        // e.g. "12/" gives year 12 and yearLength 2, so wValue starts at "/" and lines up with
        // wFormatPattern, which also starts with the delimiter.
        yearStr = yearStr.substring(0, yearIndex);
        year = Integer.parseInt(yearStr);
        // yearIndex=年の文字長
        yearLength = yearIndex;
      } else {
        // With no digits, year stays 0, which checkWareki rejects unless checkLevel is
        // WAREKI_CHECK_LEVEL_NO.
        yearLength = 0;
      }

      String wValue = value.substring(gengoLength + yearLength);
      Date wDate;

      // A value with only an era and a year defaults to January 1 of that year.
      if (StringUtil.isNullString(wValue)) {
        SimpleDateFormat sdf = new SimpleDateFormat("MMdd");
        wDate = sdf.parse("0101"); // 1月1日
      } else {
        // A new formatter is created for each call, so this path does not need the shared lock.
        SimpleDateFormat sdf = new SimpleDateFormat(wFormatPattern);
        // An out-of-range month or day is refused instead of rolled over to another date.
        sdf.setLenient(false);
        try {
          wDate = sdf.parse(wValue);
        } catch (Exception ex) {
          throw new DataException(null, null, "PARSE_ERROR_WAREKI", new String[] {
              formatPattern, value });
        }
      }
      GregorianCalendar cal = new GregorianCalendar();
      cal.setTime(wDate);
      // Month, day and time fields are read from wDate in the default time zone; only the year
      // comes from the era text.
      int[] num = new int[7];
      num[0] = year;
      num[1] = cal.get(GregorianCalendar.MONTH) + 1;
      num[2] = cal.get(GregorianCalendar.DATE);
      num[3] = cal.get(GregorianCalendar.HOUR_OF_DAY);
      num[4] = cal.get(GregorianCalendar.MINUTE);
      num[5] = cal.get(GregorianCalendar.SECOND);
      num[6] = cal.get(GregorianCalendar.MILLISECOND);
      // The whole value is passed as the era name; indexOf(String) uses startsWith, so a value
      // that begins with an era name resolves to that era.
      long millis = parse(value, num[0], num[1], num[2], num[3], num[4], num[5], num[6]);
      // Time fields are kept in the millisecond value, but the result is wrapped as a
      // java.sql.Date.
      return new java.sql.Date(millis);
    }

    /**
     * 年月日をミリ秒に変換する.
     * 
     * @param gengo 元号で始まる文字列
     * @param wYear 和暦年
     * @param wMonth 月
     * @param wDate 日
     * @return 年月日をミリ秒 (GMT1970/1/1が基準)
     * @exception Exception パラメータエラー
     */
    public long parse(String gengo, int wYear, int wMonth, int wDate) throws Exception {
      // Time of day is filled with zeros, so the result is midnight in the default time zone.
      return parse(gengo, wYear, wMonth, wDate, 0, 0, 0);
    }

    /**
     * 年月日，時刻をミリ秒に変換する.
     * 
     * @param gengo 元号で始まる文字列
     * @param wYear 和暦年
     * @param wMonth 月
     * @param wDate 日
     * @param wHour 時
     * @param wMinute 分
     * @param wSecond 秒
     * @return 年月日をミリ秒 (GMT1970/1/1が基準)
     * @exception Exception パラメータエラー
     */
    public long parse(
        String gengo, int wYear, int wMonth, int wDate, int wHour, int wMinute, int wSecond)
      throws Exception {
      // Milliseconds are filled with zero.
      return parse(gengo, wYear, wMonth, wDate, wHour, wMinute, wSecond, 0);
    }

    public long parse(
        String gengo, int wYear, int wMonth, int wDate, int wHour, int wMinute, int wSecond,
        int wMilliSecond)
      throws Exception {
      // Long era names are tried before short ones; an unknown era is refused before any range
      // check.
      int index = indexOf(gengo);
      if (index == -1) {
        throw new DataException(null, null, "PARSE_ERROR_GENGO", new String[] { gengo});
      }
      // The Gregorian year is wYear + startYear - 1, so era year 1 is the start year; e.g. start
      // year 1900 and wYear 5 give 1904.
      int startYear = startDates[index].get(GregorianCalendar.YEAR);
      // The era range check and the calendar check both throw DataException before the calendar is
      // built, so an invalid day like 31 in month 4 never rolls over.
      checkWareki(gengo, wYear, wMonth, wDate);
      DataUtil.checkDate(wYear + (startYear - 1), wMonth, wDate);
      // GregorianCalendar months are 0-based, hence wMonth - 1; the calendar uses the default time
      // zone and has no millisecond argument, so milliseconds are added afterwards.
      GregorianCalendar cal = new GregorianCalendar(
          wYear + (startYear - 1),
          wMonth - 1,
          wDate,
          wHour,
          wMinute,
          wSecond);
      return cal.getTime().getTime() + wMilliSecond;
    }

    /**
     * 日付の和暦形式文字列変換.
     * 
     * @param date 日付
     * @param formatPattern 和暦フォーマットパターン
     * @return 和暦形式の日付文字列
     * @exception DataException シンタックス
     */
    public String format(Date date, String formatPattern) throws DataException {
      // A null date gives an empty string, as formatDate does.
      if (date == null) {
        return "";
      }
      if (!isWarekiFormatPattern(formatPattern)) {
        throw new DataException(null, null, "FORMAT_ERROR_WAREKI",
            new String[] { formatPattern});
      }
      String gengoPattern;
      String postPattern;
      int yearLength;

      // The era is chosen by the date's milliseconds; -1 leads to FORMAT_ERROR_DATE_WAREKI.
      int gengoIndex = indexOf(date.getTime());
      if (gengoIndex < 0) {
        throw new DataException(null, null, "FORMAT_ERROR_DATE_WAREKI", new String[] {
            formatPattern, date.toString() });
      }

      Matcher m = gyyPattern.matcher(formatPattern);
      if (m.find()) {
        gengoPattern = "g";
        yearLength = m.group(1).length() - 1; // g以外の文字長をセット
        postPattern = m.group(2);
      } else {
        m = GGyyPattern.matcher(formatPattern);
        if (!m.find()) {
          throw new DataException(null, null, "FORMAT_ERROR_WAREKI",
              new String[] { formatPattern});
        }
        gengoPattern = "GG";
        yearLength = m.group(1).length() - 2; // GG以外の文字長をセット
        postPattern = m.group(2);
      }

      // A new formatter is created for each call, so formatting needs no lock.
      SimpleDateFormat sdf = new SimpleDateFormat();
      sdf.applyPattern("yyyy");
      // The Gregorian year comes from formatting with "yyyy"; e.g. start year 1900 and date year
      // 1904 give era year 5.
      int year = Integer.parseInt(sdf.format(date));
      int warekiYear = year - (startDates[gengoIndex].get(GregorianCalendar.YEAR) - 1);
      String warekiYearStr = Integer.toString(warekiYear);
      // The era year is zero-padded to the number of year letters, so "gyy" with era year 5 gives
      // "05"; longer years are not cut.
      while (warekiYearStr.length() < yearLength) {
        warekiYearStr = "0" + warekiYearStr;
      }
      String gengo;
      // "GG" patterns print the long era name and "g" patterns print the short one, at the same
      // index.
      if ("GG".equals(gengoPattern)) {
        gengo = WAREKI_GENGO[gengoIndex];
      } else {
        gengo = WAREKI_GENGO_SHORT[gengoIndex];
      }
      String postString = "";
      if (StringUtil.isNotNullString(postPattern)) {
        // The rest of the pattern, e.g. "/MM/dd", is formatted by SimpleDateFormat and appended
        // after the era and the year.
        sdf.applyPattern(postPattern);
        postString = sdf.format(date);
      }

      StringBuffer strBuf = new StringBuffer();
      strBuf.append(gengo).append(warekiYearStr).append(postString);
      return strBuf.toString();
    }

    /**
     * 元号のインデックス取得.
     * 
     * @param gengo 元号
     * @return インデックス
     */
    public int indexOf(String gengo) {
      // null is reported as not found.
      if (gengo == null) {
        return -1;
      }
      int i = 0;
      for (i = 0; i < WAREKI_GENGO.length; i++) {
        // startsWith lets the argument carry trailing text, such as a whole era-date value, and
        // long names are matched before short names.
        if (gengo.startsWith(WAREKI_GENGO[i])) {
          return i;
        }
      }
      for (i = 0; i < WAREKI_GENGO_SHORT.length; i++) {
        if (gengo.startsWith(WAREKI_GENGO_SHORT[i])) {
          return i;
        }
      }
      return -1;
    }

    /**
     * タイムスタンプから元号のインデックス取得.
     * 
     * @param timestamp タイムスタンプ
     * @return インデックス
     */
    public int indexOf(long timestamp) {
      // Returns i when the timestamp falls in the span from start i, inclusive, to start i+1,
      // exclusive; a timestamp before the first start, or in no such pair, gives -1.
      for (int i = 0; i < startDates.length - 1; i++) {
        if (startDates[i].getTime().getTime() <= timestamp
            && timestamp < startDates[i + 1].getTime().getTime()) {
          return i;
        }
      }
      return -1;
    }

    /**
     * 指定された和歴情報の存在チェック.
     * 
     * @param gengo 元号
     * @param wYear 和暦年
     * @param wMonth 月
     * @param wDate 日(1..31)
     * @exception DataException 指定元号/和暦年が，定義内の元号/和暦年範囲と一致しない場合，
     * 及び checkLevelレベルより詳細の指定があり，範囲外の場合
     */
    public void checkWareki(String gengo, int wYear, int wMonth, int wDate) throws DataException {
      int index = indexOf(gengo);
      if (index == -1) {
        // An unknown era is refused even when checkLevel is WAREKI_CHECK_LEVEL_NO.
        throw new DataException(null, null, "PARSE_ERROR_GENGO", new String[] { gengo});
      }
      // checkLevel is a mutable static field that defaults to WAREKI_CHECK_LEVEL_YEAR; changing it
      // affects every caller of checkWareki.
      if (checkLevel == WAREKI_CHECK_LEVEL_NO) {
        return;
      }
      int startYear = startDates[index].get(GregorianCalendar.YEAR);
      int startMonth = startDates[index].get(GregorianCalendar.MONTH) + 1;
      int startDay = startDates[index].get(GregorianCalendar.DATE);
      // At YEAR level and above, an era year must be at least 1.
      if (wYear < 1) {
        throw new DataException(null, null, "PARSE_ERROR_WAREKI_YEAR", new String[] { Integer
            .toString(wYear)});
      }
      // In an era's first year, MONTH level rejects months before the start month, and DAY level
      // also rejects days before the start day within the start month.
      if (wYear == 1) {
        if (checkLevel >= WAREKI_CHECK_LEVEL_MONTH) {
          if (wMonth < startMonth) {
            throw new DataException(null, null, "PARSE_ERROR_WAREKI_MONTH", new String[] { Integer
                .toString(wMonth)});
          }
          if (checkLevel >= WAREKI_CHECK_LEVEL_DAY) {
            if (wMonth == startMonth && wDate < startDay) {
              throw new DataException(null, null, "PARSE_ERROR_WAREKI_DAY", new String[] { Integer
                  .toString(wDate)});
            }
          }
        }
      }
      // 定義上の最終元号ではない場合，元号終了日の範囲内かチェックする
      if (index < WAREKI_GENGO.length - 1) {
        // For every era except the last, the next era's start date is the upper limit.
        int nextStartYear = startDates[index + 1].get(GregorianCalendar.YEAR);
        int nextStartMonth = startDates[index + 1].get(GregorianCalendar.MONTH) + 1;
        int nextStartDay = startDates[index + 1].get(GregorianCalendar.DATE);
        // e.g. an era starting in 1900 with the next starting in 1910: wYear 12 maps to 1911 and
        // fails, while wYear 11 maps to 1910 and goes on to the month and day checks.
        if (wYear + (startYear - 1) > nextStartYear) {
          throw new DataException(null, null, "PARSE_ERROR_WAREKI_YEAR", new String[] { Integer
              .toString(wYear)});
        } else if (wYear + (startYear - 1) == nextStartYear) {
          if (checkLevel >= WAREKI_CHECK_LEVEL_MONTH) {
            if (wMonth > nextStartMonth) {
              throw new DataException(null, null, "PARSE_ERROR_WAREKI_MONTH", new String[] { Integer
                  .toString(wMonth)});
            }
            if (checkLevel >= WAREKI_CHECK_LEVEL_DAY) {
              // The next era's start day already belongs to the next era, so days equal to it or
              // later are refused.
              if (wMonth == nextStartMonth && wDate >= nextStartDay) {
                throw new DataException(null, null, "PARSE_ERROR_WAREKI_DAY", new String[] { Integer
                    .toString(wDate)});
              }
            }
          }
        }
      }
    }

  }
}
