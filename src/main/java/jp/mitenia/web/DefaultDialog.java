/*
 * Shows a form dialog as an Ajax subpage and sends the user's input back to the parent page, which
 * must implement IDialogClient. The request constructor reads the parent page and its args from
 * request attributes, makes a one-row data table and fills it from the client data. onStartShow
 * gives the Velocity template the title, the header script, the buttons and the form fields built
 * from the table. Each button press comes back through onButtonClick. It checks the request, runs
 * onValidate, writes the row back into the client data, asks the client for a result script and
 * replies with a JavaScript function that the browser runs. Client data may be a Table, a Map or
 * an object whose columns come from ITableDef.Columns.
 */
package jp.mitenia.web;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.mitenia.data.Column;
import jp.mitenia.data.ITableDef;
import jp.mitenia.data.Table;
import jp.mitenia.data.exception.DataException;

import org.apache.velocity.VelocityContext;

/**
 * 【要求仕様】
 * ActionPageからのDialogClientIFを実装した表示部分の共通化
 * DataTableの内容をTableクライアントから受け入れ、DialogClientIFのメソッドに渡す。
 * DataTableの内容はHTMLフォームとして自動生成される
 * 決定ボタンなどイベントが発生したときは、DialogClientIFのメソッドに渡し、
 * 自分のサブセッションを閉じる
 *
 * @param <E>
 */
public class DefaultDialog <E extends Serializable> extends SQLActionPage {



    /**
     * Read from the RA_PARENT_ARGS request attribute by the request constructor, which needs it to
     * be present; a "title" entry replaces the default title.
     */
    protected HashMap<String,Serializable> args;
    private IDialogClient dialogClient;
    /**
     * Used as the CSS class suffix of every button, so 70 gives class "w_70".
     */
    protected int buttonWidth = 70; // デフォルトのボタン幅
    protected String templateResource;
    protected String formStyle = "";

    /**
     * Placeholder title, used until args or setTitle supply a real one.
     */
    protected String title = "****";


    /**
     * クライアントで指定されたラベル文字列と内部的な値を決定するボタン定義
     */
    public enum Button {
        OK, CANCEL, YES, NO, OPEN, CLOSE, LOAD, SAVE, EXEC, CONFIRMED;
    }

    /**
     * When true, buttons handled by the default branch of onButtonClick end their result script
     * with hide(); CANCEL and CLOSE hide the dialog anyway.
     */
    private boolean autoClose = true;

    /**
     * Maps each button to a string array whose first element is the label; the second element is
     * not read here. CONFIRMED has no entry, because it is sent by the onConfirmed script and is
     * never drawn as a button.
     */
    static HashMap<Button,String[]> buttonValues = new HashMap<Button,String[]>() {
        {
            put(Button.OK, new String[]{"OK",""});
            put(Button.CANCEL, new String[]{"キャンセル",""});
            put(Button.YES, new String[]{"はい",""});
            put(Button.NO, new String[]{"いいえ",""});
            put(Button.OPEN, new String[]{"開く",""});
            put(Button.CLOSE, new String[]{"閉じる",""});

            put(Button.LOAD, new String[]{"読込み",""});
            put(Button.SAVE, new String[]{"保存",""});
            put(Button.EXEC, new String[]{"実行",""});
        }
    };

    /**
     * The onclick passes the enum name, which onButtonClick on the server turns back into a Button
     * with valueOf. For example, OK with width 70 gives class "w_70", label "OK" and
     * onButtonClick({button:'OK'}).
     */
    protected static String getHTMLButton(Button id, int buttonWidth) {
        return "<input type=\"button\" class=\"w_"+buttonWidth+"\" "
                + "value=\"" + buttonValues.get(id)[0] + "\" "+
                "onclick=\"onButtonClick({button:'"+id.toString()+"'});\" />";
    }


    // 一覧の決定ボタンのハンドラスクリプト
    protected String getHeaderScript() {

        // The four handlers are declared outside windowLoaded so that scripts returned later, such
        // as the jsShow* functions, can still call hide and onConfirmed by name.
        StringBuffer b = new StringBuffer();

        b.append("var hide,onButtonClick,onConfirmed,afterButtonClick;\n");
        b.append("function windowLoaded() {\n");

        // タイトル
        b.append("parent.defaultDialog.setTitle('"+title+"');\n");

        b.append("hide = function(){parent.defaultDialog.hide();}\n");
        b.append("onButtonClick = function(b){ls.ajax('onButtonClick',afterButtonClick,b);}\n");
        // Sending CONFIRMED takes the server through the default branch again, so a confirmed
        // dialog is validated and evaluated once more.
        b.append("onConfirmed = "
                + "function(){" +
                "ls.ajax('onButtonClick',afterButtonClick,{button:'" 
                        +Button.CONFIRMED.toString()+"'});}\n");
        b.append("afterButtonClick = {\n");
        // The call is synchronous, so the reply runs before any further script.
        b.append("asynchronous: 'false',\n");
        b.append("onComplete: function(response) {\n");
        // Wrapping the reply in parentheses makes eval return a function expression that is then
        // called. Every reply from onButtonClick must therefore be text of the form
        // "function(){...}".
        b.append("var result = eval('(' + response.content + ')');\n");
        b.append("result(); \n"); // そのまま実行する
        b.append("}\n");
        b.append("}\n");
        b.append("}\n");

        return b.toString();
    }

    /**
     * The message goes inside single quotes as given. Confirming the info box calls hide and so
     * closes the dialog.
     */
    protected static String jsShowInfo(String message) {
        return "function(){parent.msg.info('"+message+"',{confirmTrue:hide});}";
    }
    protected static String jsShowError(String message) {
        return "function(){parent.msg.error('"+message+"');}";
    }

    /**
     * If the user agrees, onConfirmed posts CONFIRMED back to onButtonClick.
     */
    protected static String jsShowConfirm(String message) {
        return "function(){parent.msg.confrim('"+message+"',{confirmTrue:onConfirmed});}";
    }




    /**
     * Set by setButtons and read by getButtons, so it must be set before the page is shown.
     */
    protected Button[] buttons;
    private WebDataTable<E> dataTable;
    /**
     * Obtained from the dialog client. acceptCleintData reads it into the form and
     * updateCleintData writes the form back into it.
     */
    private Serializable clientData = null;

    /**
     * Placed inside the close function before hide(), so it runs only for CANCEL and CLOSE.
     */
    private String onCloseScript = "";



    /**
     * args carries the button name under "button". An unknown name makes valueOf throw
     * IllegalArgumentException, which is not caught here.
     */
    public void onButtonClick(HashMap<String,Object> args) throws Exception {
        String stringResult = ""; // 結果スクリプト

        try {
            Button clicked = Button.valueOf((String)args.get("button"));
            switch (clicked) {
                // Closes without checking the form or calling the client, so the client data stays
                // as it was.
                case CANCEL: case CLOSE:
                    stringResult = "function(){"+onCloseScript+"hide();}";
                    closeSubPage(); // closing
                    break;
                // Leaves the result empty and the subpage open.
                case NO:
                    // noop 特に処理しない
                    break;
                // Covers OK, YES, OPEN, LOAD, SAVE, EXEC and CONFIRMED.
                default:
                    // ほかのボタンは全て dataTableの検証を実行する。
                    if (!dataTable.checkRequest(request)) {
                        throw new IDialogClient.Error(
                                HTML.escape(dataTable.getErrorMessages(), false, true));
                    } else {
                        // onValidate runs before updateCleintData, so an Error or Confirm thrown
                        // there leaves the client data unchanged and the subpage open.
                        onValidate(dataTable.entity);
                        updateCleintData();
                        // A null script counts as empty. For example, if the client returns
                        // "alert(1);" and autoClose is true, the reply is
                        // "function(){alert(1);hide();}".
                        String resultScript = dialogClient.evaluateDialogResult(this,clicked,clientData);
                        stringResult = "function(){"
                                +(resultScript==null?"":resultScript)
                                +(isAutoClose()?"hide();}":"}");
                        // Reached only after evaluateDialogResult returns; an Error or Confirm
                        // from it skips the close.
                        closeSubPage(); // closing
                    }
            }
        } catch (IDialogClient.Error clientError) {
            stringResult = jsShowError(clientError.getLocalizedMessage());
        
        } catch (IDialogClient.Confirm clientConfirm) {
            stringResult = jsShowConfirm(clientConfirm.getLocalizedMessage());
        }
        // Errors and confirms also come out as function text, so the browser handler always gets
        // something it can eval and call.
        this.writeAjaxResponse(stringResult);
    }



    /**
     * 追加の検証
     * @param data
     */
    protected void onValidate(E data) throws IDialogClient.Error, IDialogClient.Confirm {
        // do nothing
    }


    /**
     * ボタンを定義する
     * @param button
     */
    protected void setButtons(Button... button) {
        // The array is kept as given, and its order is the order in which the buttons are drawn.
        this.buttons = button;
    }

    /**
     * Copies the client's values into the dialog row. Null values are skipped, so the dialog keeps
     * its own defaults for them.
     */
    protected void acceptCleintData() throws DataException {

        clientData = dialogClient.getDialogClientData(this);

        if (clientData instanceof Table<?>) {
            Table<?> t = (Table<?>)clientData;
            // An inactive table supplies nothing.
            if (t.isActive()) {
                for (Column c : t.getColumnArray()) {
                    String name = c.getName();
                    if (!t.getRow().isNull(name)) {
                        setValue(dataTable, name, t.getRow().getValue(name));
                    }
                }
            }
        } else if (clientData instanceof Map<?,?>) {
            // The keys are cast to String. Keys with no matching dialog column are dropped by
            // setValue.
            Map<String,Serializable> map = (Map<String,Serializable>)clientData;
            for (String name : map.keySet()) {
                if (map.get(name)==null) {
                    continue;
                }
                setValue(dataTable, name, map.get(name));
            }
        } else {
            // For any other object the columns come from its class, and each non-null entity value
            // is copied across by column name.
            ITableDef.Columns cols = new ITableDef.Columns(clientData.getClass());
            for (Column c : cols) {
                Serializable v;
                if ((v = c.getEntityValue(clientData))==null) {
                    continue;
                }
                setValue(dataTable, c.getName(), v);

            }
        }
    }

    /**
     * ダイアログの入力値をクライアントデータへ書き戻す
     * @throws DataException
     */
    protected void updateCleintData() throws DataException {
        // The Table branch goes through setValue, so columns that the target lacks or marks
        // read-only are skipped. The Map branch puts every dialog column, nulls included. The
        // entity branch sets every column of the object's class from the dialog column of the same
        // name.
        if (clientData instanceof Table<?>) {
            Table<?> t = (Table<?>)clientData;
            for (Column c : dataTable.getColumnArray()) {
                String name = c.getName();
                setValue(t, name, dataTable.getRow().getValue(name));
            }
        } else if (clientData instanceof Map<?,?>) {
            Map<String,Serializable> map = (Map<String,Serializable>)clientData;
            for (Column c : dataTable.getColumnArray()) {
                String name = c.getName();
                map.put(name, dataTable.getRow().getValue(name));
            }
        } else {
            ITableDef.Columns cols = new ITableDef.Columns(clientData.getClass());
            for (Column c : cols) {
                String name = c.getName();
                c.setEntityValue(clientData, dataTable.getRow().getValue(name));
            }
        }
    }

    /**
     * Skips columns that dest lacks or marks read-only, and gives no error.
     */
    private void setValue(Table dest, String name, Serializable value) throws DataException {
        if (dest.getColumns().containsKey(name)) {
            if (!dest.getColumn(name).isReadOnly()) {
                dest.getRow().setValue(name,value);
            }
        }
    }

    /**
     * Builds only the table. The dialog client, args and parent page stay unset.
     */
    public DefaultDialog(E... entity) {
        dataTable = new WebDataTable<E>(entity);
    }

    public DefaultDialog(HttpServletRequest request,
            HttpServletResponse response,
            E... entity) {
        super(request, response);
        // Uses DefaultDialog rather than the runtime class, so subclasses share
        // "/common/DefaultDialog.html" unless they set another template.
        setTemplateName("/common/"+DefaultDialog.class.getSimpleName()+".html");
        dataTable = new WebDataTable<E>(entity);
        setUseAjax(true); // Ajaxを使う

        args = (HashMap<String,Serializable>)request.getAttribute(ActionPage.RA_PARENT_ARGS);
        if (args.containsKey("title")) {
            this.title = (String)args.get("title");
        }

        ActionPage parent = (ActionPage)request.getAttribute(ActionPage.RA_PARENT_PAGE);

        setParentPage(parent);
        if (getParentPage()==null) {
            throw new RuntimeException("Parent ActionPage is null.");
        }
        if (getParentPage() instanceof IDialogClient) {
            this.dialogClient = (IDialogClient)getParentPage();
            try {
                // The table is activated and given a row before acceptCleintData, so the copied
                // values have a row to go into.
                dataTable.activate();
                dataTable.appendRow();
                acceptCleintData();
            } catch (DataException x) {
                // A DataException becomes a RuntimeException, so construction fails.
                throw new RuntimeException(x);
            }
        } else {
            throw new RuntimeException("Parent ActionPage must implement IDialogClient.");
        }

    }

    /**
     * スタイル、フォーム要素などを追加するイベント
     */
    protected void onStartShow(VelocityContext velocityContext)
    throws Exception {

        velocityContext.put("title", title);
        velocityContext.put("headerScript", getHeaderScript());
        velocityContext.put("buttons",getButtons());
        velocityContext.put("formElements", getFormElements());
        // The keys are put before super.onStartShow is called.
        super.onStartShow(velocityContext);
    }

    protected String getButtons() {
        StringBuffer buff =new StringBuffer();
        for (Button b : buttons) {
            buff.append(getHTMLButton(b, buttonWidth));
        }
        return buff.toString();
    }


    /**
     * formの内容取得
     * @return
     * @throws Exception
     */
    protected String getFormElements() throws Exception {


        return new HTML.FormTemplate(dataTable,formStyle).createSimple(0);
    }


    protected WebDataTable<E> getDataTable() {
        return dataTable;
    }

    /**
     * Replaces the table, makes sure it is active and has at least one row, then refills it from
     * the client data. It needs the dialog client that the request constructor sets.
     */
    protected void setDataTable(WebDataTable<E> dataTable) throws DataException {
        this.dataTable = dataTable;

        try {

            if (!getDataTable().isActive()) {
                getDataTable().activate();
            }

            if (getDataTable().getRowCount()==0) {
                getDataTable().appendRow();
            }

        } catch (DataException e) {
            throw new RuntimeException(e);
        }

        // 読み込み
        clientData = dialogClient.getDialogClientData(this);
        acceptCleintData();

    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public IDialogClient getDialogClient() {
        return dialogClient;
    }


    protected HashMap<String, Serializable> getArgs() {
        return args;
    }
    protected void setArgs(HashMap<String, Serializable> args) {
        this.args = args;
    }
    protected int getButtonWidth() {
        return buttonWidth;
    }
    protected void setButtonWidth(int buttonWidth) {
        this.buttonWidth = buttonWidth;
    }
    protected String getTemplateResource() {
        return templateResource;
    }
    protected void setTemplateResource(String templateResource) {
        this.templateResource = templateResource;
    }
    protected String getFormStyle() {
        return formStyle;
    }
    protected void setFormStyle(String formStyle) {
        this.formStyle = formStyle;
    }

    public boolean isAutoClose() {
        return autoClose;
    }

    /**
     * CANCEL, CLOSE, NO以外のボタン押下のときに自動的にクローズさせる
     * @param autoClose
     */
    public void setAutoClose(boolean autoClose) {
        // Affects only buttons handled by the default branch of onButtonClick.
        this.autoClose = autoClose;
    }

    public String getOnCloseScript() {
        return onCloseScript;
    }
    public void setOnCloseScript(String onCloseScript) {
        this.onCloseScript = onCloseScript;
    }

}
