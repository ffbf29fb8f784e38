package jp.mitenia.util;

import java.io.Serializable;

/**
 * 定数クラス
 *
 */
public final class Const implements Serializable {
	
    /** コンストラクタは内部クラスからしか利用しない */
    // （継承しませんよ！という意味も含む）
    private Const() {}


    // ------------------------------------------------------------
    // クラス変数の宣言          （定数も含む）
    // ------------------------------------------------------------
    /** ダブルクォート文字*/
    public final static char DOUBLE_QUOTE = '"';

    /** シングルクォート文字*/
    public final static char SINGLE_QUOTE = '\'';

    /** カンマ文字*/
    public final static char COMMA_CHAR = ',';

    /** 開きカッコ文字*/
    public final static char LEFT_PARENTHESES = '(';

    /** 閉じカッコ文字*/
    public final static char RIGHT_PARENTHESES = ')';

    /** 空文字*/
    final public static String NULLSTRING = "";

    /** カンマ文字（文字列型) */
    public final static String COMMA_STRING = ",";

    /** 改行コード（文字列型) */
    public final static String CRLF = "\r\n";

    //--- システムから読み取り ----
    /** システムから読み取り：システム改行文字*/
    public static String LINE_SEPARATOR = System.getProperty("line.separator");
    /** システムから読み取り：システムファイルセパレータ*/
    public static String FILE_SEPARATOR = System.getProperty("file.separator");
    /** システムから読み取り：システム一時フォルダ*/
    public static String JAVA_IO_TMPDIR = System.getProperty("java.io.tmpdir");
    /** システムから読み取り：システムエンコーディング*/
    public static String FILE_ENCODING  = System.getProperty("file.encoding");

    /** 未設定状態を示すint型数値 -1 */
    public final static int NOT_ASSIGNED = -1;

    /** エラーメッセージ出力時に自動改行する長さ */
    public final static int ERR_MESSAGE_SPLIT_CHAR_COUNT = 15;

}
