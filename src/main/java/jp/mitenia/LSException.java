/*
 * Base exception that can carry a MessageResource and a Locale. When a resource is set, getMessage
 * and getLocalizedMessage build their text from it instead of the plain Throwable message.
 * Constructors taking only a cause inherit that cause's resource when the cause is also an
 * LSException. setLocale pushes the locale down the chain of LSException causes.
 * getCauseUpdateError walks the same chain, matching each message against the delete, update and
 * insert error texts to report which kind of resolving step failed.
 */
package jp.mitenia;

import java.util.Locale;

import jp.mitenia.data.event.ResolvingEvent;
import jp.mitenia.util.StringUtil;
import jp.mitenia.util.res.MessageResource;

/**
 * このアプリケーションで使用する例外のスーパークラスです。
 */
public class LSException extends Exception {
	/** このオブジェクトのシリアライズバージョンID。 */
	private static final long serialVersionUID = 1L;

	/** このオブジェクトに対するロケールのインスタンス。 */
	private Locale locale = Locale.JAPAN;

	/** このオブジェクトに対するメッセージリソースのインスタンス。 */
	private MessageResource msgResource = null;

	/**
	 * 引数なしのコンストラクタ。
	 */
	public LSException() {
		super();
	}

	/**
	 * @param message 例外のメッセージ。
	 */
	public LSException( String message) {
		super( message);
	}

	/**
	 * @param message 例外のメッセージ。
	 * @param cause この例外の発生元となった例外。
	 */
	public LSException( String message, Throwable cause) {
		super( message, cause);
	}

	/**
	 * @param cause この例外の発生元となった例外。
	 */
	public LSException( Throwable cause) {
		super( cause);
		if ( cause instanceof LSException) {
			// Reusing the cause's resource makes the wrapper report the same translated text. Any
			// other cause leaves msgResource null, so getMessage falls back to the Throwable
			// detail message, which for this constructor is the cause's toString.
			msgResource = ((LSException) cause).getMessageResource();
		}
	}

	/**
	 * @param cause この例外の発生元となった例外。
	 */
	public LSException( Throwable cause, String msgResClassName, String msgResFieldName, Object[] msgArgs) {
		super( cause);
		// When StringUtil rejects the field name, no resource is built and msgResource stays null,
		// so the message comes from the cause instead.
		if ( StringUtil.isNotNullString( msgResFieldName)) {
			msgResource = new MessageResource( msgResClassName, msgResFieldName, msgArgs);
		}
	}

	/**
	 * @param msgResource この例外に関連付けるメッセージリソース。
	 */
	public LSException( Throwable cause, MessageResource msgResource) {
		super( cause);
		this.msgResource = msgResource;
	}

	/**
	 * メッセージリソースをセットします。
	 * @param msgResource この例外に関連付けるメッセージリソース。
	 */
	public void setMessageResource( MessageResource msgResource) {
		this.msgResource = msgResource;
	}

	/**
	 * メッセージリソースを取得します。
	 * @return このオブジェクトが保持するメッセージリソース。
	 */
	public MessageResource getMessageResource() {
		return msgResource;
	}

	/**
	 * このエラーの原因が更新系の処理であった種類を取得します。
	 * @return ResolvingEvent.Type 列挙の定数の序数。該当しない場合は -1。
	 */
	public int getCauseUpdateError() {
		// Each slot is filled at the ordinal of its ResolvingEvent.Type constant, so the loop
		// index returned below equals that ordinal.
		String[] updateErrorMsgs = new String[ 3];
		updateErrorMsgs[ ResolvingEvent.Type.DELETE.ordinal()] = MessageResource.getMessage( null, "ERROR_RESOLVING_DELETE", null, null);
		updateErrorMsgs[ ResolvingEvent.Type.UPDATE.ordinal()] = MessageResource.getMessage( null, "ERROR_RESOLVING_UPDATE", null, null);
		updateErrorMsgs[ ResolvingEvent.Type.INSERT.ordinal()] = MessageResource.getMessage( null, "ERROR_RESOLVING_INSERT", null, null);

		LSException we = this;
		// Stops at the first message containing any of the three texts. For example, if this
		// message lacks them but its LSException cause contains the update text, the result is
		// UPDATE's ordinal. A cause that is not an LSException ends the walk, and the method
		// returns -1.
		while ( we != null) {
			String errmsg = we.getMessage();
			if ( errmsg != null) {
				for ( int i = 0; i < updateErrorMsgs.length; i++) {
					if ( errmsg.indexOf( updateErrorMsgs[ i]) >= 0) {
						return i;
					}
				}
			}
			Throwable e = we.getCause();
			if ( e instanceof LSException) {
				we = (LSException) e;
			}
			else {
				break;
			}
		}
		return -1;
	}

	/**
	 * このオブジェクトのロケールを設定します。
	 * @param locale ロケールのインスタンス。
	 */
	public void setLocale( Locale locale) {
		this.locale = locale;
		// Propagating the locale makes every LSException in the cause chain render localized text
		// in the same locale.
		if ( getCause() instanceof LSException) {
			((LSException)getCause()).setLocale( locale);
		}
	}

	/**
	 * このオブジェクトのロケールを取得します。
	 * @return ロケールのインスタンス。
	 */
	public Locale getLocale() {
		return locale;
	}

	/**
	 * 内容に応じたシステムメッセージを取得します。
	 */
	@Override
	public String getMessage() {
		if ( msgResource == null) {
			return super.getMessage();
		}
		return getMessage( null);
	}

	/**
	 * このオブジェクトに設定されたロケールで内容に応じたシステムメッセージを取得します。
	 */
	@Override
	public String getLocalizedMessage() {
		// Unlike getMessage, which passes a null locale, this uses the stored locale, which is
		// Locale.JAPAN until setLocale changes it.
		return getMessage( getLocale());
	}

	/**
	 * @param locale この例外のシステムメッセージを生成するロケール。nullでもOK。
	 */
	private String getMessage( Locale locale) {
		if ( msgResource == null) {
			return super.getMessage();
		}
		return msgResource.getMessage( locale);
	}
}
