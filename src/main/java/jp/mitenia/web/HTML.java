package jp.mitenia.web;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;

import jp.mitenia.data.Code;
import jp.mitenia.data.Column;
import jp.mitenia.data.Row;
import jp.mitenia.util.DataUtil;
import jp.mitenia.util.StringUtil;

import org.apache.velocity.VelocityContext;

public class HTML implements Serializable {

  /**
   * Prevents this class instantiation.
   *
   */
  private HTML() {
  }

  /**
   * Returns a random value based on the specified value.
   * 
   * @param object specifies an object for calculation
   * @return random value
   */
  public static String getRandomValue(Object object) {
    String value = object.getClass().getName() + Integer.toHexString(object.hashCode()) + Long.toHexString(System.currentTimeMillis());
    value += "z" + Long.toHexString(random.nextLong()) + "Z" ;
    return Integer.toHexString(value.hashCode());
  }

  /**
   * Returns a hidden parameter which is composed from the specified name and value.
   *
   * @param name specifies a parameter name
   * @param value specifies a parameter value
   * @return hidden parameter
   */
  public static String toHiddenParam(String name, String value) {
    return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + value + "\">";
  }

  /**
   * Escapes a string which is not safety to html compoents.
   * 
   * @param value specifies a string which is not safety to be escaped
   * @return escaped string
   */
  public static String escape(String value) {
    return escape(value, false, false);
  }

  /**
   * Escapes a string which is not safety to html compoents.
   * 
   * @param value specifies a string which is not safety to be escaped
   * @param replaceSpace Specifies true mean replaceing a space character to &amp;nbsp;
   * @return escaped string
   */
  public static String escape(String value, boolean replaceSpace) {
    return escape(value, replaceSpace, false);
  }

  /**
   * Escapes a string which is not safety to html compoents.
   * 
   * @param value specifies a string which is not safety to be escaped
   * @param replaceSpace Specifies true mean replaceing a space character to &amp;nbsp;
   * @param replaceCRLF Specifies true mean replaceing a CRLF character to &lt;BR&gt;
   * @return escaped string
   */
  public static String escape(String value, boolean replaceSpace, boolean replaceCRLF) {
    if (value == null) {
      return "";
    }

    if ("".equals(value)) {
      return value;
    }

    if (value.indexOf('<') < 0 && value.indexOf('>') < 0 && value.indexOf('&') < 0 && value.indexOf('"') < 0
        && value.indexOf('\'') < 0 && value.indexOf(' ') < 0 && value.indexOf('\n') < 0) {
      return value;
    }

    StringBuffer newValue = new StringBuffer();
    for (int i = 0; i < value.length(); i++) {
      char code = value.charAt(i);
      if (code == '<') {
        newValue.append("&lt;");

      } else if (code == '>') {
        newValue.append("&gt;");

      } else if (code == '&') {
        newValue.append("&amp;");

      } else if (code == '"') {
        newValue.append("&quot;");

      } else if (code == '\'') {
        newValue.append("&#39;");

      } else if (replaceSpace && code == ' ') {
        newValue.append("&nbsp;");

      } else if (replaceCRLF && code == '\r') {
        newValue.append("<BR>");
        if (i < value.length() - 1) {
          char nextCode = value.charAt(i + 1);
          if (nextCode == '\n') {
            // ポインタ調整
            i++;
          }
        }

      } else if (replaceCRLF && code == '\n') {
        newValue.append("<BR>");

      } else
        newValue.append(code);
    }
    return newValue.toString();
  }

  /**
   * Replaces carriage control string which is included CRLF in the specified value.
   *
   * @param value specifies a string
   * @return values after replacing
   */
  public static String replaceCRLF(String value) {
    if (value == null) {
      return "";
    }

    if ("".equals(value)) {
      return value;
    }

    StringBuffer newValue = new StringBuffer();
    for (int i = 0; i < value.length(); i++) {
      char code = value.charAt(i);
      if (code == '\r') {
        newValue.append("<BR>");
        if (i < value.length() - 1) {
          char nextCode = value.charAt(i + 1);
          if (nextCode == '\n') {
            // ポインタ調整
            i++;
          }
        }

      } else if (code == '\n') {
        newValue.append("<BR>");

      } else
        newValue.append(code);
    }
    return newValue.toString();
  }

  /**
   * Returns a descripion of the max length specified for the column.
   * 
   * @param column specifies a column for length obtaining
   * @return max lenfth
   */
  static synchronized String toMaxLength(Column column) {
    String m = "";
    String basis = "";
    Date basisDate = null;
    int repeat = 0;

    switch (column.getType()) {
      case STRING:
        if (column.getLength() > -1) {
          m = Integer.toString(column.getLength());
        }
        break;
      case BYTE:
      case SHORT:
      case LONG:
      case INT:
      case FLOAT:
      case DOUBLE:
      case BIGDECIMAL:
        if (column.getPrecision() > -1) {
          basis = "";
          repeat = column.getScale() > -1 ? column.getPrecision() - column.getScale() : column.getPrecision();
          while (basis.length() < repeat) {
            basis += "9";
          }

          if (column.getScale() > 0) {
            basis += ".";
            for (int i = 0; i < column.getScale(); i++) {
              basis += "9";
            }
          }

          String formatPattern = column.getFormatPattern();
          if (!StringUtil.isNullString(formatPattern)) {
            decimalFormat.applyPattern(formatPattern);
            basis = decimalFormat.format(new BigDecimal(basis));
          }

          if (column.isPermitMinusValue()) {
            m = Integer.toString(basis.length() + 1);
          } else {
            m = Integer.toString(basis.length());
          }
        }
        break;
      case DATE:
      case TIME:
      case TIMESTAMP:
        basis = "";
        String formatPattern = column.getFormatPattern();
        try {
          simpleDateFormat.applyPattern(Column.DEFAULT_FORMAT_PATTERN_TIMESTAMP);
          basisDate = simpleDateFormat.parse("1970/01/01 00:00:00.000");

          if (DataUtil.XWareki.isWarekiFormatPattern(formatPattern)) {
            basis = wareki.format(basisDate, formatPattern);

          } else {
            if (StringUtil.isNullString(formatPattern)) {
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
              simpleDateFormat.applyPattern(formatPattern);
            }
            basis = simpleDateFormat.format(basisDate);
          }
          m = Integer.toString(basis.length());

        } catch (Exception x) {
          throw new RuntimeException(x);
        }
        break;
    }// switch

    return m.equals("") ? "" : "maxlength=\"" + m + "\"";
  }// toMaxLength()

  /**
   * Returns a input compoent corresponding to the specified Column object.
   * 
   * @param column specifies a column for getting a type
   * @param name specifies a name of the input component
   * @param value specifies a value of the input component
   * @return a jtml code of a input component
   */
  public static String toDefaultInputEditor(Column column, String name, String value) {
    return toDefaultInputEditor(column, name, value, null);
  }

  /**
   * Returns a input compoent corresponding to the specified Column object.
   * 
   * @param column specifies a column for getting a type
   * @param name specifies a name of the input component
   * @param value specifies a value of the input component
   * @param request if a Code object is specified for the table indicated by this column,
   *        the Code object is created using this request object
   * @return a jtml code of a input component
   */
  public static String toDefaultInputEditor(Column column, String name, String value, HttpServletRequest request) {

    String result = "";
    String style = "";
    String disabled = "";
    String checked = "";
    Code code = null;

    Column.InputType type = column.getDefaultInputEditor();
    if (type == null) {
      return value;
    }

    style = column.getDefaultInputStyle();
    if (style == null) {
      style = "";
    }

    disabled = column.isReadOnly() ? " disabled " : "";

    //htmlタグの生成
    switch (type) {
      case NONE:
        return "";

      case TEXT:
        return "<input " + style + " type=\"text\" name=\"" + name + "\" value=\"" + value + "\" " + HTML.toMaxLength(column) + disabled + "/>";

      case PASSWORD:
        return "<input " + style + " type=\"password\" name=\"" + name + "\" value=\"" + value + "\" " + HTML.toMaxLength(column) + disabled + "/>";

      case TEXTAREA:
        //Rowにはvalueに整形済みの文字列が保持されている
        return "<textarea " + style + " name=\"" + name + "\" " + disabled + ">" + value + "</textarea>";

      case CHECKBOX:
        //Rowにはvalueに"true" or "false"が保持されている
        checked = "";
        if ("true".equals(value)) {
          checked = " checked";
        }

        result = "<input " + style + " type=\"checkbox\" name=\"" + name + "\" value=\"true\"" + checked + disabled + "><label>" + escape(column.getCaption()) + "</label>";

        //同名のhiddenで"false"を送信する
        result += "<input type=\"hidden\" name=\"" + name + "\" value=\"false\" />";
        return result;

      case RADIO:
        //Rowにはvalueに選択された項目のキーが保持されている
        result = "";
        code = null;
        try {
          Class<? extends Code> optionType = column.getOptionType();
          Class<? extends HttpServletRequest> parameterTypes = HttpServletRequest.class;

          try {
            Constructor<?> cns = Class.forName(optionType.getName()).getConstructor(parameterTypes);
            code = (Code) cns.newInstance(request);
          } catch (NoSuchMethodException x) {
            Constructor<?> cns = Class.forName(optionType.getName()).getConstructor();
            code = (Code) cns.newInstance();
          }

          for (String key : code.keySet()) {
            result += "<input " + style + " type=\"radio\" name=\"" + name + "\" value=\"" + escape(key) + "\" " + disabled;
            //選択中のキーのチェック
            if (key != null && key.equals(value)) {
              result += " checked ";
            }
            result += "/><label>" + escape(code.get(key)) + "</label>";
          }
          return result;
        } catch (Exception x) {
          return "";
        }

      case COMBOBOX:
        //Rowにはvalueにリスト中で選択された項目のキーが保持されている
        result = "<select " + style + " name=\"" + name + "\" " + disabled + ">";
        code = null;
        try {
          Class<? extends Code> optionType = column.getOptionType();
          Class<? extends HttpServletRequest> parameterTypes = HttpServletRequest.class;

          try {
            Constructor<?> cns = Class.forName(optionType.getName()).getConstructor(parameterTypes);
            code = (Code) cns.newInstance(request);
          } catch (NoSuchMethodException x) {
            Constructor<?> cns = Class.forName(optionType.getName()).getConstructor();
            code = (Code) cns.newInstance();
          }

          for (String key : code.keySet()) {
            result += "<option value=\"" + escape(key) + "\"";
            //選択中のキーのチェック
            if (key != null && key.equals(value)) {
              result += " selected ";
            }
            result += ">" + escape(code.get(key)) + "</option>";
          }

          result += "</select>";
          return result;
        } catch (Exception x) {
          return "";
        }

      case LIST:
        result = "<span style=\"color:red;\">このエディターは未だ実装していません<span>";
        return result;

      case HIDDEN:
        result = "<input " + style + " type=\"hidden\" name=\"" + name + "\" value=\"" + value + "\">";
        return result;

      case BUTTON:
        return "<input " + style + " type=\"button\" name=\"" + name + "\" value=\"" + value + "\" " + disabled + "/>";

      case FILE:
        return "<input " + style + " type=\"file\" name=\"" + name + "\" " + HTML.toMaxLength(column) + disabled + "/>";

    }// switch
    return "";
  }// toDefaultInputEditor(-)

  /** Application form handling object */
  public static class FormTemplate {
    private WebDataTable<?> table;
    private String style = "";

    /**
     * Creates this object.
     * 
     * @param table specifies a table object that this object is associated with
     */
    public FormTemplate(WebDataTable<?> table) {
      this.table = table;
    }

    /**
     * Creates this object.
     * 
     * @param table specifies a table object that this object is associated with
     * @param style specifies style information of this object
     */
    public FormTemplate(WebDataTable<?> table, String style) {
      this.table = table;
      this.style = style;
    }

    /**
     * Creates a form with a simple layout, puts data of a row indicated with the specified number into the
     * created form and returns its form data in html code fragment.
     * 
     * @param index specifies a row number
     * @return form data in html code fragment
     * @exception Exception process to be skipped
     */
    public String createSimple(int index) throws Exception {
      return createSimple(index, null);
    }

    /**
     * Creates a form with a simple layout, puts data of a row indicated with the specified number into the
     * created form and returns its form data in html code fragment.
     * 
     * @param index specifies a row number
     * @param request specifies a request object used for creating the input components
     * @return form data in html code fragment
     * @exception Exception process to be skipped
     */
    public String createSimple(int index, HttpServletRequest request) throws Exception {
      if (!table.isActive()) table.activate();

      //行が1件も無い場合は空行を追加する
      if (table.getRowCount() == 0) {
        table.appendRow();
      } else {
        table.moveTo(index);
      }

      Row<?> row = table.getRow();

      StringBuffer buff = new StringBuffer();
      buff.append("<table ");
      buff.append(style);
      buff.append(">");
      buff.append("<tbody>");

      for (Column c : table.getColumnArray()) {
        if (Column.InputType.NONE.equals(c.getDefaultInputEditor())) {
          continue;
        }
        String visible = c.isVisible() ? "" : " style=\"display:none;\"";
        buff.append("<tr" + visible + ">");
        {
          buff.append("<th>");
          buff.append(HTML.escape(c.getCaption()));
          buff.append("</th>");

          buff.append("<td>");

          String name = table.toRequestParameterName(index, c.getName());
          String value = HTML.escape(row.getValueAsString(c.getName()));

          buff.append(HTML.toDefaultInputEditor(c, name, value, request));
          buff.append("</td>");
        }
        buff.append("</tr>");
      }

      buff.append("</tbody>");
      buff.append("</table>");
      return buff.toString();
    }// createSimple()

    private String internalMerge(VelocityContext context, String resource) throws Exception {
      StringVelocityTemplate t = new StringVelocityTemplate(resource);
      return t.getMergedString(context);
    }

  }// Form class

  private static final DecimalFormat decimalFormat = new DecimalFormat();
  private static final DataUtil.XWareki wareki = new DataUtil.XWareki();
  private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat();

  private static Random random = new Random();

}
