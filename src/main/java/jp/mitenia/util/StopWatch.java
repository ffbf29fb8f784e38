/*
 * Times named intervals: start stores the current millisecond clock under a title in a
 * per-instance map, and finish looks the title up, subtracts, and logs the elapsed time at debug
 * level. Titles are independent, so intervals can overlap, and finish leaves the start entry in
 * place.
 */
package jp.mitenia.util;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * ローカル時間計測用のストップウォッチクラス。
 * Log4J へのデバッグログ出力利用。
 *
 */
public class StopWatch implements Serializable {

    private static Logger logger = Logger.getLogger(StopWatch.class.getName());
    private HashMap<String, Long> measurements = null;
    private DecimalFormat df = null;

    public StopWatch() {
        measurements = new HashMap<String, Long>();
        df = new DecimalFormat();
        // The pattern groups thousands, so 1234567 ms is logged as 1,234,567, using the default
        // locale's grouping symbol.
        df.applyPattern("#,##0");
    }

    public void start( String title ){
        measurements.put(title, Long.valueOf(System.currentTimeMillis()));
        logger.debug(new StringBuilder(">>> ").append(title).append(" start").toString());
    }

    public void finish( String title ){
        if(!measurements.containsKey(title)){
            logger.debug(new StringBuilder("no measurement : ").append(title).toString());
            return;
        }
        long time = System.currentTimeMillis() - measurements.get(title);
        logger.debug(new StringBuilder(">>> ").append(title).append(" execution time @")
                                              .append(df.format(time)).append("@ Millis.").toString());
    }
}
