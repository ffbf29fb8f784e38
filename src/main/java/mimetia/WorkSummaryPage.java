/*
 * Builds a page of six monthly work-time totals, computed from work records in three ways: one
 * grand total, one total per department, and one total per employee of a chosen department.
 * Construction fills monthList with the current month and the five before it. setupParams binds
 * each month's first and last day to the MONTHn_S and MONTHn_E parameters of all three tables, and
 * loadDatabase then runs the grand and department tables. The employee table runs only on an Ajax
 * call to searchEmpSummary, which binds the department code, runs the query and returns rows
 * merged into a separate row template.
 */
package mimetia;

import java.io.Serializable;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.mitenia.data.exception.DataException;
import jp.mitenia.web.SQLActionPage;
import jp.mitenia.web.WebSQLTable;

public class WorkSummaryPage extends SQLActionPage
{
    /**
     * One result row. Each timeNM field holds the summed finishTimeM minus beginTimeM minus
     * breakTimeM over work records dated within month window N. Window 1 is the current month and
     * window 6 is five months earlier.
     */
    public static class WorkSummary implements Serializable
    {
        /**
         * The fixed grand-total label in table 1, the department name in table 2, or the employee
         * name in table 3.
         */
        public String name;
        /**
         * Left unset in table 1; holds the department code in table 2 and the employee id in table
         * 3.
         */
        public Long id;
        /**
         * Starts at zero, so a getter still has a number to format when a query does not fill the
         * field.
         */
        public Integer time1M = new Integer(0);
        public Integer time2M = new Integer(0);
        public Integer time3M = new Integer(0);
        public Integer time4M = new Integer(0);
        public Integer time5M = new Integer(0);
        public Integer time6M = new Integer(0);

        /**
         * Each getTimeN passes its matching timeNM total to WorkPage.getTimeString for display.
         */
        public String getTime1()
        {
            return WorkPage.getTimeString(time1M);
        }

        public String getTime2()
        {
            return WorkPage.getTimeString(time2M);
        }

        public String getTime3()
        {
            return WorkPage.getTimeString(time3M);
        }

        public String getTime4()
        {
            return WorkPage.getTimeString(time4M);
        }

        public String getTime5()
        {
            return WorkPage.getTimeString(time5M);
        }
        public String getTime6()
        {
            return WorkPage.getTimeString(time6M);
        }
    }

    /**
     * Set by onStartAction to the formatted time at which the current action started.
     */
    public String now = null;
    /**
     * Overwritten by getMonthList during the next field initializer. This declaration must stay
     * above monthList, or its "" would replace the computed range.
     */
    public String monthString = "";
    /**
     * Runs getMonthList during field initialization, before any constructor body. Entry i holds
     * month window i+1, so setupParams can read it from the constructor.
     */
    public List<Map<String, String>> monthList = getMonthList( 6 );

    /**
     * A filler value for the five columns that a union branch does not compute. It gives all six
     * branches the same column shape.
     */
    private static Long ZERO = new Long( 0 );
    /**
     * Grand total. Each inner branch sums work durations over all work rows in one month window
     * and puts zero in the other five columns. The outer select then sums the branch rows into a
     * single row. For example, if window 1 sums to 100 and window 3 to 50, the branch rows
     * (100,0,0,0,0,0) and (0,0,50,0,0,0) add up to (100,0,50,0,0,0).
     */
    public WebSQLTable<WorkSummary> tableWorkSummary1 = new WebSQLTable<WorkSummary>(new WorkSummary[0])
        {{
            DB.Work w = $useDummy( DB.Work.class);
            WorkSummary s = $useDummy( WorkSummary.class);
            // No group by is applied, so the outer sums fold every branch row into one row
            // carrying the literal label.
            select( $( "すべて").into( $$.name)
                  , $( s.time1M).sum().into( $$.time1M)
                  , $( s.time2M).sum().into( $$.time2M)
                  , $( s.time3M).sum().into( $$.time3M)
                  , $( s.time4M).sum().into( $$.time4M)
                  , $( s.time5M).sum().into( $$.time5M)
                  , $( s.time6M).sum().into( $$.time6M))
             .from(
                select( $( $( w.finishTimeM).subtract( w.beginTimeM).subtract( w.breakTimeM)).sum().into( s.time1M)
                      , $( ZERO).into( s.time2M)
                      , $( ZERO).into( s.time3M)
                      , $( ZERO).into( s.time4M)
                      , $( ZERO).into( s.time5M)
                      , $( ZERO).into( s.time6M))
                .from( w).where( w.date).between( ":MONTH1_S", ":MONTH1_E")
                .end
               .unionSelect( $( ZERO).into( s.time1M)
                           , $( $( w.finishTimeM).subtract( w.beginTimeM).subtract( w.breakTimeM)).sum().into( s.time2M)
                           , $( ZERO).into( s.time3M)
                           , $( ZERO).into( s.time4M)
                           , $( ZERO).into( s.time5M)
                           , $( ZERO).into( s.time6M))
                 .from( w).where( w.date).between( ":MONTH2_S", ":MONTH2_E")
                 .end
               .unionSelect( $( ZERO).into( s.time1M)
                           , $( ZERO).into( s.time2M)
                           , $( $( w.finishTimeM).subtract( w.beginTimeM).subtract( w.breakTimeM)).sum().into( s.time3M)
                           , $( ZERO).into( s.time4M)
                           , $( ZERO).into( s.time5M)
                           , $( ZERO).into( s.time6M))
                 .from( w).where( w.date).between( ":MONTH3_S", ":MONTH3_E")
                 .end
               .unionSelect( $( ZERO).into( s.time1M)
                           , $( ZERO).into( s.time2M)
                           , $( ZERO).into( s.time3M)
                           , $( $( w.finishTimeM).subtract( w.beginTimeM).subtract( w.breakTimeM)).sum().into( s.time4M)
                           , $( ZERO).into( s.time5M)
                           , $( ZERO).into( s.time6M))
                 .from( w).where( w.date).between( ":MONTH4_S", ":MONTH4_E")
                 .end
               .unionSelect( $( ZERO).into( s.time1M)
                           , $( ZERO).into( s.time2M)
                           , $( ZERO).into( s.time3M)
                           , $( ZERO).into( s.time4M)
                           , $( $( w.finishTimeM).subtract( w.beginTimeM).subtract( w.breakTimeM)).sum().into( s.time5M)
                           , $( ZERO).into( s.time6M))
                 .from( w).where( w.date).between( ":MONTH5_S", ":MONTH5_E")
                 .end
               .unionSelect( $( ZERO).into( s.time1M)
                           , $( ZERO).into( s.time2M)
                           , $( ZERO).into( s.time3M)
                           , $( ZERO).into( s.time4M)
                           , $( ZERO).into( s.time5M)
                           , $( $( w.finishTimeM).subtract( w.beginTimeM).subtract( w.breakTimeM)).sum().into( s.time6M))
                 .from( w).where( w.date).between( ":MONTH6_S", ":MONTH6_E")
                 .end.alias( s))
             .prepare();
        }};

    /**
     * Per-department totals. Each branch joins work rows to their employees, keeps one month
     * window and groups by the employee's department code. The outer query joins those codes to
     * departments and adds each department's branch rows together. A department with no work in
     * any of the six windows has no branch rows, so it is absent from the result.
     */
    public WebSQLTable<WorkSummary> tableWorkSummary2 = new WebSQLTable<WorkSummary>(new WorkSummary[0])
        {{
            DB.Employee e = $useDummy( DB.Employee.class);
            DB.Department d = $useDummy( DB.Department.class);
            DB.Work w = $useDummy( DB.Work.class);
            WorkSummary s = $useDummy( WorkSummary.class);
            // Grouping the outer query by both name and code keeps one row per department, and
            // orderBy lists the rows by department code.
            select( $( d.name).into( $$.name)
                  , $( s.id).into( $$.id)
                  , $( s.time1M).sum().into( $$.time1M)
                  , $( s.time2M).sum().into( $$.time2M)
                  , $( s.time3M).sum().into( $$.time3M)
                  , $( s.time4M).sum().into( $$.time4M)
                  , $( s.time5M).sum().into( $$.time5M)
                  , $( s.time6M).sum().into( $$.time6M))
             .from(
                select( $( e.deptCode).into( s.id)
                      , $( $( w.finishTimeM).subtract( w.beginTimeM).subtract( w.breakTimeM)).sum().into( s.time1M)
                      , $( ZERO).into( s.time2M)
                      , $( ZERO).into( s.time3M)
                      , $( ZERO).into( s.time4M)
                      , $( ZERO).into( s.time5M)
                      , $( ZERO).into( s.time6M))
                .from( w)
                .innerJoin( e)
                  .on( w.empId).is( e.id)
                .end
                .where( w.date).between( ":MONTH1_S", ":MONTH1_E")
                .end
                .groupBy( e.deptCode)
               .unionSelect( $( e.deptCode).into( s.id)
                           , $( ZERO).into( s.time1M)
                           , $( $( w.finishTimeM).subtract( w.beginTimeM).subtract( w.breakTimeM)).sum().into( s.time2M)
                           , $( ZERO).into( s.time3M)
                           , $( ZERO).into( s.time4M)
                           , $( ZERO).into( s.time5M)
                           , $( ZERO).into( s.time6M))
                 .from( w)
                 .innerJoin( e)
                   .on( w.empId).is( e.id)
                 .end
                 .where( w.date).between( ":MONTH2_S", ":MONTH2_E")
                 .end
                 .groupBy( e.deptCode)
               .unionSelect( $( e.deptCode).into( s.id)
                           , $( ZERO).into( s.time1M)
                           , $( ZERO).into( s.time2M)
                           , $( $( w.finishTimeM).subtract( w.beginTimeM).subtract( w.breakTimeM)).sum().into( s.time3M)
                           , $( ZERO).into( s.time4M)
                           , $( ZERO).into( s.time5M)
                           , $( ZERO).into( s.time6M))
                 .from( w)
                 .innerJoin( e)
                   .on( w.empId).is( e.id)
                 .end
                 .where( w.date).between( ":MONTH3_S", ":MONTH3_E")
                 .end
                 .groupBy( e.deptCode)
               .unionSelect( $( e.deptCode).into( s.id)
                           , $( ZERO).into( s.time1M)
                           , $( ZERO).into( s.time2M)
                           , $( ZERO).into( s.time3M)
                           , $( $( w.finishTimeM).subtract( w.beginTimeM).subtract( w.breakTimeM)).sum().into( s.time4M)
                           , $( ZERO).into( s.time5M)
                           , $( ZERO).into( s.time6M))
                 .from( w)
                 .innerJoin( e)
                   .on( w.empId).is( e.id)
                 .end
                 .where( w.date).between( ":MONTH4_S", ":MONTH4_E")
                 .end
                 .groupBy( e.deptCode)
               .unionSelect( $( e.deptCode).into( s.id)
                           , $( ZERO).into( s.time1M)
                           , $( ZERO).into( s.time2M)
                           , $( ZERO).into( s.time3M)
                           , $( ZERO).into( s.time4M)
                           , $( $( w.finishTimeM).subtract( w.beginTimeM).subtract( w.breakTimeM)).sum().into( s.time5M)
                           , $( ZERO).into( s.time6M))
                 .from( w)
                 .innerJoin( e)
                   .on( w.empId).is( e.id)
                 .end
                 .where( w.date).between( ":MONTH5_S", ":MONTH5_E")
                 .end
                 .groupBy( e.deptCode)
               .unionSelect( $( e.deptCode).into( s.id)
                           , $( ZERO).into( s.time1M)
                           , $( ZERO).into( s.time2M)
                           , $( ZERO).into( s.time3M)
                           , $( ZERO).into( s.time4M)
                           , $( ZERO).into( s.time5M)
                           , $( $( w.finishTimeM).subtract( w.beginTimeM).subtract( w.breakTimeM)).sum().into( s.time6M))
                 .from( w)
                 .innerJoin( e)
                   .on( w.empId).is( e.id)
                 .end
                 .where( w.date).between( ":MONTH6_S", ":MONTH6_E")
                 .end
                 .groupBy( e.deptCode)
                 .alias( s))
             .innerJoin( d)
               .on( s.id).is( d.code)
             .end
             .groupBy( d.name, s.id)
             .orderBy( s.id)
             .prepare();
        }};

    /**
     * Per-employee totals, limited by the :deptCode parameter, which each of the six branches
     * applies. The union and outer sum work as in table 2, but they group by employee name and id.
     * No department join is needed, because the name comes from the employee row.
     */
    public WebSQLTable<WorkSummary> tableWorkSummary3 = new WebSQLTable<WorkSummary>(new WorkSummary[0])
        {{
            DB.Employee e = $useDummy( DB.Employee.class);
            DB.Work w = $useDummy( DB.Work.class);
            WorkSummary s = $useDummy( WorkSummary.class);
            // Rows are ordered by employee id. Only employees with work in at least one window
            // appear.
            select( $( s.name).into( $$.name)
                  , $( s.id).into( $$.id)
                  , $( s.time1M).sum().into( $$.time1M)
                  , $( s.time2M).sum().into( $$.time2M)
                  , $( s.time3M).sum().into( $$.time3M)
                  , $( s.time4M).sum().into( $$.time4M)
                  , $( s.time5M).sum().into( $$.time5M)
                  , $( s.time6M).sum().into( $$.time6M))
             .from(
                select( $( e.name).into( s.name)
                      , $( e.id).into( s.id)    
                      , $( $( w.finishTimeM).subtract( w.beginTimeM).subtract( w.breakTimeM)).sum().into( s.time1M)
                      , $( ZERO).into( s.time2M)
                      , $( ZERO).into( s.time3M)
                      , $( ZERO).into( s.time4M)
                      , $( ZERO).into( s.time5M)
                      , $( ZERO).into( s.time6M))
                .from( w)
                .innerJoin( e)
                  .on( w.empId).is( e.id)
                .end
                .where( w.date).between( ":MONTH1_S", ":MONTH1_E")
                .and( e.deptCode).is( ":deptCode")
                .end
                .groupBy( e.name, e.id)
               .unionSelect( $( e.name).into( s.name)
                           , $( e.id).into( s.id)    
                           , $( ZERO).into( s.time1M)
                           , $( $( w.finishTimeM).subtract( w.beginTimeM).subtract( w.breakTimeM)).sum().into( s.time2M)
                           , $( ZERO).into( s.time3M)
                           , $( ZERO).into( s.time4M)
                           , $( ZERO).into( s.time5M)
                           , $( ZERO).into( s.time6M))
                 .from( w)
                 .innerJoin( e)
                   .on( w.empId).is( e.id)
                 .end
                 .where( w.date).between( ":MONTH2_S", ":MONTH2_E")
                 .and( e.deptCode).is( ":deptCode")
                 .end
                 .groupBy( e.name, e.id)
               .unionSelect( $( e.name).into( s.name)
                           , $( e.id).into( s.id)
                           , $( ZERO).into( s.time1M)
                           , $( ZERO).into( s.time2M)
                           , $( $( w.finishTimeM).subtract( w.beginTimeM).subtract( w.breakTimeM)).sum().into( s.time3M)
                           , $( ZERO).into( s.time4M)
                           , $( ZERO).into( s.time5M)
                           , $( ZERO).into( s.time6M))
                 .from( w)
                 .innerJoin( e)
                   .on( w.empId).is( e.id)
                 .end
                 .where( w.date).between( ":MONTH3_S", ":MONTH3_E")
                 .and( e.deptCode).is( ":deptCode")
                 .end 
                 .groupBy( e.name, e.id)
               .unionSelect( $( e.name).into( s.name)
                           , $( e.id).into( s.id)
                           , $( ZERO).into( s.time1M)
                           , $( ZERO).into( s.time2M)
                           , $( ZERO).into( s.time3M)
                           , $( $( w.finishTimeM).subtract( w.beginTimeM).subtract( w.breakTimeM)).sum().into( s.time4M)
                           , $( ZERO).into( s.time5M)
                           , $( ZERO).into( s.time6M))
                 .from( w)
                 .innerJoin( e)
                   .on( w.empId).is( e.id)
                 .end
                 .where( w.date).between( ":MONTH4_S", ":MONTH4_E")
                 .and( e.deptCode).is( ":deptCode")
                 .end
                 .groupBy( e.name, e.id)
               .unionSelect( $( e.name).into( s.name)
                           , $( e.id).into( s.id)
                           , $( ZERO).into( s.time1M)
                           , $( ZERO).into( s.time2M)
                           , $( ZERO).into( s.time3M)
                           , $( ZERO).into( s.time4M)
                           , $( $( w.finishTimeM).subtract( w.beginTimeM).subtract( w.breakTimeM)).sum().into( s.time5M)
                           , $( ZERO).into( s.time6M))
                 .from( w)
                 .innerJoin( e)
                   .on( w.empId).is( e.id)
                 .end
                 .where( w.date).between( ":MONTH5_S", ":MONTH5_E")
                 .and( e.deptCode).is( ":deptCode")
                 .end
                 .groupBy( e.name, e.id)
               .unionSelect( $( e.name).into( s.name)
                           , $( e.id).into( s.id)
                           , $( ZERO).into( s.time1M)
                           , $( ZERO).into( s.time2M)
                           , $( ZERO).into( s.time3M)
                           , $( ZERO).into( s.time4M)
                           , $( ZERO).into( s.time5M)
                           , $( $( w.finishTimeM).subtract( w.beginTimeM).subtract( w.breakTimeM)).sum().into( s.time6M))
                 .from( w)
                 .innerJoin( e)
                   .on( w.empId).is( e.id)
                 .end
                 .where( w.date).between( ":MONTH6_S", ":MONTH6_E")
                 .and( e.deptCode).is( ":deptCode")
                 .end
                 .groupBy( e.name, e.id)
                 .alias( s))
             .groupBy( s.name, s.id)
             .orderBy( s.id)
             .prepare();
        }};


    /**
     * Template for the full page, set by the request constructor.
     */
    private static String workSummaryTemplate = "WorkSummaryPage.html";
    /**
     * Template merged into the Ajax response of searchEmpSummary. Its output is sent even when the
     * query throws.
     */
    private static String workSummaryTableTrTemplate = "WorkSummaryPageTableTr.html";


    /**
     * Field initializers still run here, so monthList and monthString are filled. Page setup,
     * parameter binding and loading are skipped.
     */
    public WorkSummaryPage() {}

    /**
     * The steps are ordered. Month parameters must be bound to every table before loadDatabase
     * activates tables 1 and 2 against them.
     */
    public WorkSummaryPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
        super(request, response);

        setUseAjax(true);
        setTemplateName(workSummaryTemplate);
        setStrictSession(true);
        setupParams();
        loadDatabase();
    }

    /**
     * Runs tables 1 and 2 on one shared connection, which is closed even if an activation throws.
     * Table 3 waits for a department code from searchEmpSummary.
     */
    private void loadDatabase() throws Exception
    {
        Connection conn = getConnection();
        try
        {
            this.tableWorkSummary1.activate( conn);
            this.tableWorkSummary2.activate( conn);
        }
        finally
        {
            conn.close();
        }
    }

    /**
     * Records when the action started, with the date, weekday and time, for display in the
     * template.
     */
    @Override
    protected void onStartAction(String methodName)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy'年'MM'月'dd'日'(E) HH:mm:ss");
        this.now = sdf.format( new Date());
    }

    /**
     * Returns the rows of table 3 for one department as an Ajax fragment. It follows the same
     * passivate, set value and activate order that setupParams uses, so the month parameters bound
     * at construction stay in place beside deptCode.
     */
    public void searchEmpSummary( String deptCode) throws Exception
    {
        // A missing or blank code, or the literal text "null", gets an empty response instead of a
        // query.
        if( deptCode == null || deptCode.equals( "") || deptCode.equals( "null"))
        {
            writeAjaxResponse( "");
            return;
        }

        Connection conn = getConnection();
        try
        {
            this.tableWorkSummary3.passivate();
            // A code that is not a number makes the Long constructor throw. The finally block
            // still closes the connection and writes the row template before the exception
            // propagates.
            this.tableWorkSummary3.getParams().setValue( "deptCode", new Long( deptCode));
            this.tableWorkSummary3.activate( conn);
        }
        finally
        {
            conn.close();
            // Runs after the connection closes, whether or not the query succeeded.
            this.writeAjaxResponse( getMergedString( workSummaryTableTrTemplate));
        }
    }

    /**
     * Returns prevMonth entries, newest first. Each entry has a display "text" and a six-digit
     * "value", whose first four digits are the year and last two the month. As a side effect it
     * sets monthString to the range from the oldest month to the newest.
     */
    private ArrayList<Map<String, String>> getMonthList( int prevMonth)
    {
        String start = "", end = "";
        ArrayList<Map<String, String>> monthList = new ArrayList<Map<String, String>>();
        Calendar cal = Calendar.getInstance();

        // Moving to day 1 first means that stepping back one month can never land on a day the
        // earlier month lacks.
        cal.set( Calendar.DAY_OF_MONTH, 1);
        for( int i = 0; i<prevMonth; i++)
        {
            Map<String, String> row = new HashMap<String, String>();
            end   = new java.text.SimpleDateFormat( "yyyy年MM月").format(cal.getTime());
            // The first pass is the current month, which forms the right-hand end of the range
            // text.
            if( i == 0)
                start = end;

            row.put( "text", end);
            row.put( "value", new java.text.SimpleDateFormat( "yyyyMM").format(cal.getTime()));

            monthList.add( row);
            // With prevMonth of 6 and a current month of 03, the entries run 03, 02 and 01 of the
            // current year, then 12, 11 and 10 of the previous year.
            cal.add( Calendar.MONTH, -1);
        }
        // After the loop, end holds the oldest month's text, so the range reads from the oldest
        // month to the newest.
        monthString = end + " ～ " + start;

        return monthList;
    }


		/**
		 * Binds MONTHn_S and MONTHn_E for n from 1 to 6 from monthList entries 0 to 5. monthList
		 * must therefore hold at least six entries. The table is passivated first, before its
		 * parameters are changed.
		 */
		private void setupParams( WebSQLTable<WorkSummary> table) throws DataException
		{
        String temp = null;
        table.passivate();
        for( int i = 0; i<6; i++)
        {
            temp = monthList.get(i).get( "value");

            Calendar cal = Calendar.getInstance();
            // The value is split into a four-digit year and a two-digit month. One is subtracted
            // because Calendar months count from zero, so "…02" sets month index 1, on day 1.
            cal.set( Integer.parseInt( temp.substring( 0, 4)), Integer.parseInt( temp.substring( 4)) - 1, 1);
            table.getParams().setValue( "MONTH" + (i + 1) + "_S", new java.sql.Date( cal.getTimeInMillis()));

            // The end is the month's real last day. For month 02 this gives 28, or 29 in a leap
            // year, which keeps the between range inside the month.
            cal.set( Calendar.DAY_OF_MONTH, cal.getActualMaximum( Calendar.DAY_OF_MONTH));
            table.getParams().setValue( "MONTH" + (i + 1) + "_E", new java.sql.Date( cal.getTimeInMillis()));
        }
		}

    /**
     * Binds the same six windows to all three tables, so their timeN columns always cover the same
     * months.
     */
    private void setupParams() throws DataException
    {
		setupParams( tableWorkSummary1);
		setupParams( tableWorkSummary2);
		setupParams( tableWorkSummary3);
    }

}
