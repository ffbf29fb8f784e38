/*
 * Static string helpers for text conversion and light parsing: line-ending changes, null-aware
 * comparison and trimming, parsing with defaults, HTML entity escaping and unescaping, JavaScript
 * literal escaping, quote-aware searches over an index range, BOM detection and stripping, and
 * swapping quoted constants for numbered placeholders. The methods keep no state of their own.
 * They link through calls: arrayToString uses replace, findChars uses getIndex, and the
 * quote-aware finders call findChar with quote skipping off to jump to a closing quote. Results
 * are new strings, indexes or byte arrays, and the map passed to replaceConstString is the only
 * argument that gets modified.
 */
package jp.mitenia.util;

import static jp.mitenia.util.Const.COMMA_STRING;
import static jp.mitenia.util.Const.DOUBLE_QUOTE;
import static jp.mitenia.util.Const.SINGLE_QUOTE;

import java.io.Serializable;
import java.util.Map;

/**
 * 文字列（String）ユーティリティクラス。
 *
 */
public final class StringUtil implements Serializable {
	
    /** コンストラクタは内部クラスからしか利用しない */
    // （継承しませんよ！という意味も含む）
    private StringUtil() {}


    // ------------------------------------------------------------
    // クラス変数の宣言          （定数も含む）
    // ------------------------------------------------------------
    /** カンマ文字の置き換え文字列 */
    public static final String COMMA_REPLACE = "&comma";
    /** 一時的な定数値置き換え文字列 */
    public static final String CONST_STRING = "_CONSTSTR";


    // ------------------------------------------------------------
    // メソッド
    // ------------------------------------------------------------
    /**
     * 文字列のLFをすべてCRLFに変換します。
     *
     *
     * @param str 文字列
     * @return 文字列
     */
    public static String insertCR(String str) {
        // A CR is placed before every LF, even one already preceded by CR, so "a\r\nb" becomes
        // "a\r\r\nb"; a null str throws NullPointerException.
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '\n'){
                s.append('\r');
            }
            s.append(c);
        }
        return s.toString();
    }

    /**
     * 文字列のCRをすべて削除します。
     *
     *
     * @param str 文字列
     * @return 文字列
     */
    public static String deleteCR(String str) {
        // Lone CRs are dropped as well as those in CR LF pairs, so "a\rb" gives "ab".
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c != '\r') s.append(c);
        }
        return s.toString();
    }

    /**
     * 文字列のCR/LFをすべて削除します。
     *
     *
     * @param str 文字列
     * @return 文字列
     */
    public static String deleteCRLF(String str) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c != '\r' && c != '\n') s.append(c);
        }
        return s.toString();
    }

    /**
     * 文字列内のCRLFを半角スペースに置き換える。
     *
     *
     * @param str 文字列
     * @return CRLFを半角スペースに置き換えた文字列
     */
    public static String replaceCRLFtoSP(String str) {
        // Each CR and each LF becomes its own space, so "a\r\nb" gives "a  b" with two spaces and
        // the length is unchanged.
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c != '\r' && c != '\n'){
                s.append(c);
            } else {
                s.append(' ');
            }
        }
        return s.toString();
    }

    /**
     * 文字列の両端のダブルクォートをはずします。
     *
     *
     * @param str 文字列
     * @return 取り除かれた文字列
     */
    public static String deleteFirstLastDblQuote(String str) {
        if (str == null) return null;
        int keyLength = str.length();
        // keyLength > 1 stops a lone '"' from counting as both the opening and the closing quote.
        // Only one pair is removed, so "\"\"" gives "" and "\"\"x\"\"" gives "\"x\"".
        if (keyLength > 1 && str.charAt(0) == DOUBLE_QUOTE && str.charAt(keyLength - 1) == DOUBLE_QUOTE) {
            str = str.substring(1, keyLength - 1);
        }
        return str;
    }

    /**
     * 文字列nullチェック。
     *
     *
     * @param str 文字列
     * @return null または 空文字の場合 true それ以外 false
     */
    public final static boolean isNullString(String str) {
        if (str == null || str.length() == 0) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * 文字列nullチェック。
     *
     *
     * @param str 文字列
     * @return null でなく、空文字 でもない場合 true それ以外 false
     */
    public final static boolean isNotNullString(String str) {
        if (str == null || str.length() == 0) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * 文字列等値チェック。
     *
     *
     * @param str1 文字列
     * @param str2 文字列
     * @return 等価の場合 true それ以外 false
     */
    public final static boolean isEqualString(String str1, String str2) {
        // Two nulls give false here, unlike isEqualStringOrBothNull.
        if (        str1 != null
                &&  str2 != null
                &&  str1.equals(str2)){
            return true;
        } else {
            return false;
        }
    }

    /**
     * 文字列等値チェック。
     * null同士も等値の場合true
     *
     *
     * @param str1 文字列
     * @param str2 文字列
     * @return 等価の場合 true それ以外 false
     */
    public final static boolean isEqualStringOrBothNull(String str1, String str2) {

         // Two nulls match and a single null never does; for two non-null values the result is
         // String.equals, so case matters.
         if (str1 == null) {
             if (str2 == null) {
                 return true; //両方null
             } else {
                 return false; //str1がnull、str2がnullでない場合
             }
         } else {            // str1がnullでない場合（*nullではない場合*）
             if (str2 == null){
                 return false; //（*nullではない場合*）と（null同士）は一致しない
             } else {
                 // str1もstr2もnullではない場合 
                 if (str1.equals(str2)){
                     return true; // （*nullではない場合*）同士が等価
                 }
             }
         } 
        return false; //それ以外
    }

    /**
     * 文字列の要素である改行／スペースなどを取り除く。
     *
     *
     * @param str  文字列
     * @return 文字列（空文字を返す場合あり）
     */
    public final static String trimSpace(String str){
        // Only space, tab, CR and LF are stripped, unlike String.trim, which removes every char up
        // to U+0020. Null and empty input give "" rather than null.
        if( isNullString( str )) return "";

        int i;
        // start
        for(i=0; i < str.length(); i++){
            char c = str.charAt(i);
            if( !( c == ' ' || c == '\t' || c == '\r' || c == '\n' )) break;
        }

        // The whole string is whitespace, so the end scan below never has to handle an empty
        // remainder.
        if( i == str.length() ) return "";

        String wStr = null;
        if( i == 0 ){
            wStr = str;
        } else {
            wStr = str.substring(i);
        }

        // end
        i = wStr.length();
        if( i < 1 ) return "";

        // i ends one past the last char to keep; for wStr "ab \n" it stops at 2 and the result is
        // "ab".
        for(; i > 0; i-- ){
            char c = wStr.charAt(i-1);
            if( !( c == ' ' || c == '\t' || c == '\r' || c == '\n' )) break;
        }

        if( i < 1 ) return "";

        wStr = wStr.substring( 0, i );

        return wStr;
    }

    /**
     * int型のパラメータ値を解析する。
     * （解析ミス処理に対処できる）
     *
     *
     * @param str       文字列
     * @param defaultIn デフォルト値
     * @return intへの変換した値
     */
    public final static int parseInt(String str, int defaultIn) {
        // Any parse failure returns defaultIn, including "12a", " 5" with a space, or values
        // outside the int range; Integer.parseInt does accept a leading '+' or '-'.
        try {
            if (str == null || str.length() == 0) {
                return defaultIn;
            } else {
                return Integer.parseInt(str);
            }
        } catch (Exception ex) {
            return defaultIn;
        }
    }

    /**
     * boolean型のパラメータ値を解析する。
     * （解析ミス処理に対処できる）
     *
     *
     * @param str           文字列
     * @param defaultBoolean デフォルト値
     * @return booleanへの変換した値
     */
    public final static boolean parseBoolean(String str, boolean defaultBoolean) {

        // Non-empty text gives true only when it equals "true" ignoring case; any other word, even
        // "yes", gives false rather than the default, which is used only for null or "".
        if (str == null || str.length() == 0) {
            return defaultBoolean;
        } else {
            return Boolean.valueOf(str).booleanValue();
        }

    }

    /**
     * EntityRefに変換できる文字は変換する（HTML用)。
     *
     *
     * @param str  変換前の文字列
     * @return 変換後の文字列
     */
    public static String replaceCharToESC(String str) {
        // Neither control-character replacement nor LF-to-CRLF conversion is applied.
        return replaceCharToESC(str, false, false);
    }
    /**
     * EntityRefに変換できる文字は変換する（HTML用)。
     *
     *
     * @param str  変換前の文字列
     * @param cntlToSpc  true:制御文字（タブ、改行を除く)は半角スペースに変換
     * @return 変換後の文字列
     */
    public static String replaceCharToESC(String str, boolean cntlToSpc) {
        return replaceCharToESC(str, cntlToSpc, false);
    }
    /**
     * EntityRefに変換できる文字は変換する（HTML用)。
     *
     *
     * @param str 変換前の文字列
     * @param cntlToSpc  true:制御文字（タブ、改行を除く)は半角スペースに変換
     * @param lfToCrlf　true:改行をCRLF変換
     * @return 変換後の文字列
     */
    public static String replaceCharToESC(String str, boolean cntlToSpc, boolean lfToCrlf) {
        //入力文字列が空の場合はそのまま返す。
        if (str == null || str.length() == 0) {
            // Null is returned as null and "" as "", with no buffer built.
            return str;
        }

        StringBuffer s = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // The five markup characters become entity references; every other char is copied
            // unless one of the two flags changes it.
            switch (c) {
                case '<':
                    s.append("&lt;");
                    break;
                case '>':
                    s.append("&gt;");
                    break;
                case '&':
                    s.append("&amp;");
                    break;
                case DOUBLE_QUOTE:
                    s.append("&quot;");
                    break;
                case '\'':
                    s.append("&apos;");
                    break;
                default:
                    // With cntlToSpc, a char below U+0020 other than LF, tab or CR becomes a
                    // space, so U+0007 turns into " ".
                    if(cntlToSpc && c < ' '){
                        if (c == '\n'){  // 0x0a LF (line feed)
                            // A CR is added only before an LF that the input does not already
                            // precede with CR, so "a\nb" gives "a\r\nb" while "a\r\nb" stays as it
                            // is.
                            if(lfToCrlf && (i == 0 || str.charAt(i-1) != '\r')){
                                s.append((char) 0x0d);  // 0x0d \r  CR (carriage return)
                            }
                            s.append(c);
                        } else if (c == '\t'){  // 0x09 TAB (character tabulation)
                            s.append(c); // そのまま
                        } else if (c == '\r'){  // 0x0d \r CR (carriage return)
                            s.append(c); // そのまま
                        } else {
                            s.append(' ');
                        }
                    } else {
                        // The same CR insertion rule, applied when cntlToSpc is off.
                        if(lfToCrlf && c == '\n' && (i == 0 || str.charAt(i-1) != '\r')){
                            s.append((char) 0x0d);  // 0x0d \r  CR (carriage return)
                        }
                        s.append(c);
                    }
            }
        }
        return s.toString();
    }

    /**
     * EntityRefに変換されている文字は戻す（HTML用)。
     *
     *
     * @param str  変換前の文字列
     * @return 変換後の文字列
     */
    public static String replaceESCToChar(String str) {
        if( str == null ) return str;

        int len = str.length();
        if( len == 0 ) return str;

        // Without both '&' and ';' no entity can be present, so the input comes back as the same
        // object.
        if(    str.indexOf('&') < 0
            || str.indexOf(';') < 0 ) return str;

        StringBuffer s  = new StringBuffer();
        int lastIndex   = 0;
        int ampIndex    = 0;
        int semicIndex  = 0;
        String esc      = null;
        // lastIndex is the first char not yet copied; each pass copies the text up to the next
        // '&', decodes the name between it and the next ';', and resumes after that ';'.
        while( lastIndex < len ){
            // エスケープ開始位置の'&'を検索
            ampIndex = str.indexOf('&', lastIndex);
            // A '&' in the last position cannot start an entity, so the rest is copied verbatim.
            if( ampIndex < 0 || ampIndex >= len-1 ){
                // 後続無し
                s.append(str.substring(lastIndex));
                break;
            }
            // エスケープ終了位置の';'を検索
            semicIndex = str.indexOf(';', ampIndex+1);
            if( semicIndex < 0 ){
                s.append(str.substring(lastIndex));
                break;
            }

            // 変換対象文字列を取得
            s.append(str.substring(lastIndex, ampIndex));
            // The name runs to the first ';' after the '&', whatever lies between: "a & b;" gives
            // the name " b", which is unknown and copied back unchanged.
            esc = str.substring(ampIndex+1, semicIndex);

            if ("lt".equals(esc)) {
                s.append('<');
            } else if ("gt".equals(esc)) {
                s.append('>');
            } else if ("nbsp".equals(esc)) {
                // "&nbsp;" becomes a plain space U+0020. Only these six names are recognised;
                // numeric references such as "&#60;" stay as written.
                s.append(' ');
            } else if ("amp".equals(esc)) {
                s.append('&');
            } else if ("apos".equals(esc)) {
                s.append('\'');
            } else if ("quot".equals(esc)) {
                s.append(DOUBLE_QUOTE);
            } else {
                // どのエスケープの型にも該当しない場合はそのまま
                s.append(str.substring(ampIndex, semicIndex + 1));
            }

            // Decoding is a single pass, so "&amp;lt;" yields "&lt;", not "<".
            lastIndex = semicIndex + 1;
        }

        return s.toString();
    }

    /**
     * JavaScript のアラート等で利用するための文字列変換。
     *
     *
     * @param str         変換前の文字列
     * @param replaceYen '\'文字も変換する(WindowsではYENマークになる）
     * @return 変換後の文字列
     */
    public static String replaceForJavaScript(String str, boolean replaceYen) {
        // Null gives "" here rather than null. Only the single quote is escaped, not the double
        // quote, so the output fits a single-quoted JavaScript literal.
        if (str == null) {
            return "";
        }
        //入力文字列が空の場合はそのまま返す。
        int len = str.length();
        if (len == 0) {
            return str;
        }

        StringBuffer s = new StringBuffer();
        for (int i = 0; i < len; i++) {
            char c = str.charAt(i);

            if (c == '\'') {
                s.append("\\'");
            } else if (c == '\n') {
                s.append("\\n");
            } else if (c == '\r') {
                s.append("\\r");
            } else if (c == '\t') {
                s.append("\\t");
            } else if (replaceYen && c == '\\') {
                s.append("\\\\");
            } else {

                s.append(c);
            }
        }
        return s.toString();
    }

    /**
     * 文字列に存在する指定文字の個数を数える。
     *
     *
     * @param keyChar 検索文字
     * @param str     文字列
     * @return 検索文字の個数
     */
    public static int countCharacter(char keyChar, String str) {
        if( str == null ) return 0;
        
        int count = 0;
        
        int idx = 0;
        // Each hit resumes the search one char past it, so adjacent matches all count:
        // countCharacter('a', "aaa") gives 3.
        while( idx >= 0 ){
            idx = str.indexOf( keyChar, idx );
            if( idx < 0 ) break;
            
            idx++;
            count++;
        }
        
        return count;
    }

    /**
     * 文字列の各文字を下位8ビットのみのバイト配列にして取り出す。
     *
     *
     * @param str     文字列
     * @return バイト配列
     */
    public static byte[] getAsciiBytes(String str) {
        int size = str.length();
        byte[] byteBuf = new byte[size];
        char[] charBuf = str.toCharArray();
        for (int i = 0; i < size; i++) {
            // The cast keeps only the low 8 bits of each char, so U+00E9 becomes (byte)0xE9 and
            // U+3042 becomes 0x42; a null str throws NullPointerException.
            byteBuf[i] = (byte) charBuf[i];
        }
        return byteBuf;
    }

    /**
     * 文字列内置換メソッド。
     * 例
     * replace( "hogefugapiyo", "pi", "---" );
     * → "hogefuga---yo"
     *
     *
     * @param str   操作対象の文字列
     * @param from  置換前文字列
     * @param to    置換後文字列
     * @return 新しく作成した置換後の文字列
     */
    public static String replace(String str, String from, String to) {
        // Null or empty str returns before from is checked, so an empty from throws only for
        // non-empty str, and a null from throws NullPointerException at from.length().
        if (str == null || str.length() <= 0) {
            return str;
        }

        // A null replacement deletes every match.
        if (to == null) {
            to = "";
        }

        String temp = null;
        StringBuffer buf = new StringBuffer();
        int lpos = 0, rpos = 0;
        int replen = from.length();

        if(replen == 0) {
            throw new IllegalArgumentException( "StringUtil.replace: from argument is invalid." );
        }

        // Matches do not overlap: after one at rpos the search restarts at rpos + replen, so
        // replace("aaa", "aa", "b") gives "ba".
        for ( ; lpos < str.length(); lpos = rpos + replen ) {
            rpos = str.indexOf(from, lpos);
            if (rpos < 0) {
                break;
            }
            if (lpos < rpos) {
                temp = str.substring(lpos, rpos);
            } else {
                temp = "";
            }
            buf.append(temp).append(to);
        }

        // Appends the tail after the last match, or the whole string when nothing matched.
        if ( lpos < str.length() ) {
            buf.append(str.substring(lpos, str.length()));
        }

        return buf.toString();
    }

    /**
     * 文字列配列の各要素をカンマを間にいれてつないだ文字列を作成する。
     *
     *
     * @param array 文字列配列
     *
     * @return 作成された文字列
     */
    public static String arrayToString(String[] array) {
    	
        // Null and empty arrays both give "", which a one-element array holding "" also gives.
        if(array == null || array.length == 0) {
              return "";
        }

        StringBuffer strBuf = new StringBuffer();
        for(int i=0; i< array.length; i++){
              // Commas inside an element become COMMA_REPLACE, so splitting the result on ','
              // gives back the element count: {"a,b","c"} gives "a&commab,c". A null element
              // passes through replace and is appended as "null".
              if(i > 0 ) strBuf.append(',');
              // "," は "&comma" に変換
              strBuf.append(replace(array[i], COMMA_STRING, COMMA_REPLACE));  
        }

        return strBuf.toString();
    }

    /**
     * boolean配列（true or false）の各要素をカンマを間にいれてつないだ文字列を作成する。
     *
     *
     * @param array boolean配列
     *
     * @return 作成された文字列
     */
    public static String arrayToString(boolean[] array) {

        if(array == null || array.length == 0) {
              return "";
        }

        StringBuffer strBuf = new StringBuffer();
        for(int i=0; i< array.length; i++){
              if(i > 0 ) strBuf.append(',');
              // Each boolean is appended as text, so {true,false} gives "true,false".
              strBuf.append(array[i]);
        }

        return strBuf.toString();
    }

    /**
     * 指定の文字を読みこみデータ内から探す
     *
     *
     * @param readData   読み込みデータ
     * @param startIndex 読み込み開始インデックス（0スタートの場合の範囲は[0,n-1]）
     * @param endIndex   読み込み終了インデックス（endIndexの文字は読み込み対象外）
     * @param ch 照合文字
     * @param passQuote  true:シングルクォート／ダブルクォートで囲まれた箇所を無視する
     *                   false:ただの文字探し
     * @return データインデックス位置
     */
    public static int findChar(String readData, int startIndex, int endIndex, char ch, boolean passQuote) {
        if( readData == null ) return -1;
        
        // Scans [startIndex, endIndex) with no bounds check, so charAt throws if endIndex is past
        // the end of readData.
        for(int i=startIndex; i < endIndex; i++){
            char c = readData.charAt(i);

            // The target is tested before quote handling, so searching for a quote char returns
            // the first quote even with passQuote.
            if( c == ch ) return i;

            if( passQuote ){
                if( c == DOUBLE_QUOTE || c ==SINGLE_QUOTE ){
                    // A quote jumps i to its closing quote, found with quote skipping off, and the
                    // loop's i++ resumes after it: findChar("a'b,c',d", 0, 8, ',', true) returns
                    // 6. An unclosed quote gives -1 even if the target appears after it.
                    i = findChar(readData, i+1, endIndex, c, false);
                    if( i < 0 ) return -1;
                }
            }
        }
        return -1;
    }

    /**
     * 指定の文字を読みこみデータ内から探す
     *
     *
     * @param readData   読み込みデータ
     * @param startIndex 読み込み開始インデックス（0スタートの場合の範囲は[0,n-1]）
     * @param endIndex   読み込み終了インデックス（endIndexの文字は読み込み対象外）
     * @param chars 照合文字配列
     * @return データインデックス位置
     */
    public static int findChars(String readData, int startIndex, int endIndex, char[] chars) {
        if( readData == null ) return -1;

        for(int i=startIndex; i < endIndex; i++){
            char c = readData.charAt(i);

            // No quote skipping here; the first index whose char is anywhere in chars wins, and a
            // null chars never matches.
            if( getIndex(chars, c) >= 0 ) return i;

        }

        return -1;
    }

    /**
     * スペース文字を読みこみデータ内から探す
     *
     *
     * @param readData  読み込みデータ
     * @param startIndex 読み込み開始インデックス（0スタートの場合の範囲は[0,n-1]）
     * @param endIndex   読み込み終了インデックス（endIndexの文字は読み込み対象外）
     * @param passQuote  true:シングルクォート／ダブルクォートで囲まれた箇所を無視する
     *                   false:ただの文字探し
     * @return データインデックス位置
     */
    public static int findSpace(String readData, int startIndex, int endIndex, boolean passQuote) {
        if( readData == null ) return -1;

        for(int i=startIndex; i < endIndex; i++){
            char c = readData.charAt(i);

            // Only space, LF, CR and tab count as space; other control chars do not.
            if(    c == ' '
                || c == '\n'
                || c == '\r'
                || c == '\t' ) return i;

            if( passQuote ){
                if( c == DOUBLE_QUOTE || c ==SINGLE_QUOTE ){
                    // Quoted sections are skipped as in findChar, so spaces inside quotes are not
                    // found.
                    i = findChar(readData, i+1, endIndex, c, false);
                    if( i < 0 ) return -1;
                }
            }
        }

        return -1;
    }

    /**
     * スペース文字以外を読みこみデータ内から探す
     *
     *
     * @param readData   読み込みデータ
     * @param startIndex 読み込み開始インデックス（0スタートの場合の範囲は[0,n-1]）
     * @param endIndex   読み込み終了インデックス（endIndexの文字は読み込み対象外）
     * @return データインデックス位置
     */
    public static int findNotSpace(String readData, int startIndex, int endIndex) {
        if( readData == null ) return -1;

        for(int i=startIndex; i < endIndex; i++){
            char c = readData.charAt(i);

            // Returns -1 when the range is empty or holds only these four whitespace chars.
            if( !(   c == ' '
                  || c == '\n'
                  || c == '\r'
                  || c == '\t' ) ) return i;

        }

        return -1;
    }

    /**
     * 指定の文字列を読みこみデータ内から探す
     *
     *
     * @param readData 読み込みデータ
     * @param startIndex 読み込み開始インデックス（0スタートの場合の範囲は[0,n-1]）
     * @param endIndex   読み込み終了インデックス（endIndexの文字は読み込み対象外）
     * @param findStr 照合文字列
     * @param passQuote  true:シングルクォート／ダブルクォートで囲まれた箇所を無視する
     *                   false:ただの文字列探し
     * @return データインデックス位置
     */
    public static int findString(String readData, int startIndex, int endIndex, String findStr, boolean passQuote) {

        if( readData == null ) return -1;
        if( findStr == null || findStr.length() == 0 ) return -1;

        final int findStrLen = findStr.length();
        // The unquoted search is limited to [startIndex, endIndex); substring throws if that range
        // lies outside readData. When the text is absent there, the quote-aware scan is never run.
        final int index = readData.substring(startIndex, endIndex).indexOf(findStr);

        // Like the quote-aware scan, the result is an index into readData.
        if(!passQuote) return index < 0 ? -1 : startIndex + index;
        if(index < 0) return -1;

        // end is the last start index where findStr still fits, so the substring comparison below
        // stays in bounds; a length of 10 and a findStr of 3 give 7.
        final int end = readData.length()-findStrLen;

        for(int i=startIndex; i <= end; i++){
            char c = readData.charAt(i);

            // Quoted sections are jumped over as in findChar: findString("x='ab' ab", 0, 9, "ab",
            // true) skips the quoted "ab" and returns 7.
            if( c == DOUBLE_QUOTE || c == SINGLE_QUOTE ){
                i = findChar(readData, i+1, end, c, false);
                if( i < 0 ) return -1;
            } else if( readData.substring(i, i+findStrLen).equals(findStr)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * 対象文字が文字配列のいずれか１つの何番目かを返す。（０スタート）<br>
     * 配列に無い場合は－１。
     *
     *
     * @param chars 文字配列
     * @param c 照合文字
     * @return 配列インデックス位置
     */
    public static int getIndex(char[] chars, char c) {
        if( chars == null ) return -1;

        // With duplicate chars in the array, the first position is returned.
        for(int i=0; i < chars.length; i++){
            if( chars[i] == c ) return i;
        }
        return -1;
    }

    /**
     * 文字列を固定長にするための左埋め処理。
     *
     *
     * @param str   文字列
     * @param pad   埋め文字
     * @param len   文字列固定長の数
     *
     * @return 作成された文字列
     */
    public static String lpad(String str, char pad, int len) {
    	
        int l;
        if (str == null) {
            l = 0;
        } else {
            l = str.length();
        }

        // A str at least len long comes back untruncated, and a null str with len of 0 or less
        // returns null.
        if (l >= len) {
            return str;
        }

        StringBuffer strBuf = new StringBuffer();
        // len - l pad chars go in front, so lpad("42", '0', 5) gives "00042"; a null str counts as
        // empty and yields len pad chars.
        for (int i = l; i < len; i++) {
            strBuf.append(pad);
        }
        if (l > 0) {
            strBuf.append(str);
        }

        return strBuf.toString();
    }

    /**
     * 文字列の左スペースをトリムして返す
     *
     *
     * @param str  文字列
     * @return 文字列（空文字を返す場合あり）
     */
    public static String trimLeft(String str){
        if( str == null ) return null;
        // String.trim removes every char up to U+0020, and the part before the first occurrence of
        // the trimmed text is dropped: "  ab  " gives "ab  ". Only whitespace gives "".
        String trimmed = str.trim();
        if( trimmed.isEmpty() ) return trimmed;
        return str.substring(str.indexOf(trimmed));
    }

    /**
     * 文字列の右スペースをトリムして返す
     *
     *
     * @param str  文字列
     * @return 文字列（空文字を返す場合あり）
     */
    public static String trimRight(String str){
        if( str == null ) return null;
        String trimmed = str.trim();
        // Keeps the leading part before the trimmed text and then the text itself, dropping what
        // follows: "  ab  " gives "  ab". Input made only of chars up to U+0020 gives "".
        return new StringBuilder(    str.substring(0, str.indexOf(trimmed)))
                                    .append(trimmed).toString();
    }

    /**
     * バイトデータのBOMより文字セット名を調べる。
     *
     *
     * @param  datas バイト配列データ
     * @return 文字セット名
     */
    public static String getCharset(byte[] datas) {
    	
        String charset = null;

        // At least three bytes are required, so a two-byte array holding just a UTF-16 BOM falls
        // back to the default. The negative literals are the signed byte forms of 0xFE, 0xFF,
        // 0xEF, 0xBB and 0xBF, the values that trimBOM compares against.
        if(datas != null && datas.length >= 3){
            if(datas[0] == -2 && datas[1] == -1) {
                charset = "UTF-16BE";
            } else if(datas[0] == -1 && datas[1] == -2) {
                charset = "UTF-16LE";
            } else if(datas[0] == -17 && datas[1] == -69 && datas[2] == -65) {
                charset = "UTF-8";
            }
        }

        if(charset == null){
        	// Without a recognised BOM the result is "8859_1", Java's alias for ISO-8859-1.
        	charset = "8859_1";
        }

        return charset;
    }
	
    /**
     * バイトデータよりBOMを取り除く。
     *
     *
     * @param  datas バイト配列データ
     * @return BOM取り除いたバイトデータ
     */
    public static byte[] trimBOM(byte[] datas) {
        if( datas == null ) return null;
        
        int i = 0;
        // A short array makes an index read go past its end; the exception ends the scan with i
        // counting the bytes already removed, so {0xEF, 0xBB} keeps i at 0.
        try{
            // Repeats so that consecutive BOMs are all removed: an array starting EF BB BF FE FF
            // loses five bytes.
            for(;;){
                if( (datas[i]   == (byte)0xfe && datas[i+1] == (byte)0xff)
                        || (datas[i] == (byte)0xff && datas[i+1] == (byte)0xfe)){
                	// UTF-16 BOM
                    i = i + 2;
                } else if( datas[i]   == (byte)0xef && datas[i+1] == (byte)0xbb && datas[i+2] == (byte)0xbf){
                	// UTF-8 BOM
                    i = i + 3;
                } else {
                	break;
                }
            }
        } catch (ArrayIndexOutOfBoundsException aioobe){
        	// 何もしない（以降で処理する）
        }
        
        // With no BOM the same array object is returned, not a copy.
        if( i == 0 ) return datas;
        if( datas.length - i < 0 ) return new byte[0];
        
        byte[] result = new byte[datas.length - i];
        System.arraycopy(datas, i, result, 0, result.length);
        return result;
    }

    /**
     * 文字列に含まれる引用符で囲まれた文字列定数を "_CONSTSTR番号_" に置き換え、
     * その値をマップに格納する。
     * スペース・改行は取り除かれる。
     *
     * @param parseString 解析対象の文字列
     * @param quoteChar   引用符文字
     * @param hashMap     置き換え名と定数値を格納するマップ
     * @return 置き換え後の文字列
     */
    public static String replaceConstString( String parseString, char quoteChar, Map hashMap ){
        
        //----------------------------------------------------
        // 定数値部分を "_CONSTSTR番号_" に置き換える
        //----------------------------------------------------
        
    	StringBuffer strBuf = new StringBuffer();

        int constCount = 0;
        char c;
        StringBuffer _varNameBuf;
        
        // A null parseString throws NullPointerException.
        int len = parseString.length();
        for(int i=0; i < len; i++){
            c = parseString.charAt(i);
            
            // A backslash outside quotes is copied together with the next char, so an escaped
            // quote does not open a constant.
            if(        c == '\\'){
                strBuf.append(c);
                c = parseString.charAt(++i);
                strBuf.append(c);
            
            } else if( c == quoteChar){
                boolean foundEnd = false;
                StringBuffer varValueBuf = new StringBuffer();
                // Inside quotes a backslash is dropped and the next char kept, so 'it\'s' is
                // stored as it's.
                for( int j=(i+1); j < len; j++){
                    c = parseString.charAt(j);
                    if(        c == '\\'){
                        if( ++j < len ){
                            c = parseString.charAt(j);
                            varValueBuf.append(c);
                        }
                    } else if( c == quoteChar){
                        foundEnd = true;
                        i = j;
                        break;
                    } else {
                        varValueBuf.append(c);
                    }
                }
                
                // For "a = 'x' + 'y'" with quoteChar '\'' the result is
                // "a=_CONSTSTR0_+_CONSTSTR1_", and the map gets _CONSTSTR0_ to x and _CONSTSTR1_
                // to y. Tabs outside quotes are kept; only space, LF and CR are removed.
                if( foundEnd ){
                    _varNameBuf = new StringBuffer();
                    _varNameBuf.append( CONST_STRING );
                    _varNameBuf.append( constCount );
                    _varNameBuf.append( '_' );

                    String varName = _varNameBuf.toString();
                    // Numbering restarts at 0 on each call, so reusing one map across calls
                    // overwrites entries with the same names.
                    hashMap.put(varName, varValueBuf.toString());
                    strBuf.append(varName);
                    constCount++;
                } else {
                    // An unclosed quote is kept as the quote char alone, and scanning resumes
                    // right after it, so the text that follows still loses its spaces.
                    strBuf.append(quoteChar);
                }
                
            } else if( c == ' ' ){
                // スペースは外して保存しない（文字列定数部分はすでに処理済み)
            } else if( c == '\n' ){
                // 改行は外して保存しない
            } else if( c == '\r' ){
                // 改行は外して保存しない
            } else {
                strBuf.append(c);
            }
        }
        
        return strBuf.toString();
    
    }

    /**
     * 文字列に含まれる、いずれかの引用符で囲まれた文字列定数を "_CONSTSTR番号_" に置き換え、
     * その値をマップに格納する。
     * 戻り値には置き換え名・エスケープ文字・閉じられていない引用符のみが残る。
     *
     * @param parseString 解析対象の文字列
     * @param quoteChars  引用符文字の配列
     * @param passSpaces  （参照されない）
     * @param hashMap     置き換え名と定数値を格納するマップ
     * @return 置き換え後の文字列
     */

    public static String replaceConstString(
            String parseString, char[] quoteChars, boolean passSpaces, Map hashMap ){
        
        //----------------------------------------------------
        // 定数値部分を "_CONSTSTR番号_" に置き換える
        //----------------------------------------------------
        
    	StringBuffer strBuf = new StringBuffer();

        char c;
        int constCount = 0;
        StringBuffer _varNameBuf;
        
        char quoteChar = SINGLE_QUOTE;
        
        int len = parseString.length();
        int i = 0;
        // Unlike the single-quote overload, chars outside quotes are not copied; only escaped
        // pairs, placeholders and unclosed quote chars reach the result, so "a='x' b" with
        // quoteChars {'\''} gives "_CONSTSTR0_".
        while( i < len ){
            c = parseString.charAt(i);
            
            // The backslash and the char after it are both copied and both skipped.
            if(        c == '\\'){
                strBuf.append(c);
                c = parseString.charAt(++i);
                strBuf.append(c);
                // エスケープされた文字の次から読み込む
                i++;
                continue;
            }

            int quoteIdx = getIndex(quoteChars, c);
            // A constant closes only on the same quote char that opened it, so with both quote
            // kinds listed, 'say "hi"' is stored as say "hi".
            if( quoteIdx >= 0 ){
            	quoteChar = quoteChars[quoteIdx];
            	
                boolean foundEnd = false;
                StringBuffer varValueBuf = new StringBuffer();
                for( int j=(i+1); j < len; j++){
                    c = parseString.charAt(j);
                    if(        c == '\\'){
                        if( ++j < len ){
                            c = parseString.charAt(j);
                            varValueBuf.append(c);
                        }
                    } else if( c == quoteChar){
                        foundEnd = true;
                        // i lands on the closing quote, and the shared i++ below moves past it.
                        i = j;
                        break;
                    } else {
                        varValueBuf.append(c);
                    }
                }
                
                if( foundEnd ){
                    _varNameBuf = new StringBuffer();
                    _varNameBuf.append( CONST_STRING );
                    _varNameBuf.append( constCount );
                    _varNameBuf.append( '_' );

                    String varName = _varNameBuf.toString();
                    hashMap.put(varName, varValueBuf.toString());
                    strBuf.append(varName);
                    constCount++;
                } else {
                    strBuf.append(quoteChar);
                }
                
            }
            // Also steps past a char that is neither a quote nor an escape, and past an unclosed
            // opening quote.
            i++;
        }
        
        return strBuf.toString();
    
    }

}
