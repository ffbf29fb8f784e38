/*
 * Builds a localized message by looking up a format pattern through ResourceString and filling in
 * the stored arguments with MessageFormat, for example pattern "{0} rows" with arguments {3}
 * giving "3 rows".
 */
package jp.mitenia.util.res;

import java.text.MessageFormat;
import java.util.Locale;

import jp.mitenia.util.StringUtil;

public class MessageResource extends ResourceString {
	private Object[] messageArguments = null;

	public MessageResource(String resourceClassName, String resourceFieldName, Object[] msgArgs) {
		super();
		// A null or empty class name is replaced by the default message class before it is stored.
		if (StringUtil.isNullString(resourceClassName)) {
			resourceClassName = "jp.mitenia.util.Msg";
		}
		setResourceClassName(resourceClassName);
		setResourceFieldName(resourceFieldName);
		setMessageArguments(msgArgs);
	}

	public void setMessageArguments(Object[] msgArgs) {
		messageArguments = msgArgs;
	}

	public Object[] getMessageArguments() {
		return messageArguments;
	}

	public String getMessage(Locale locale) {
		String msgFmt;
		// Any lookup failure is printed and then handled like a missing pattern, so callers get an
		// empty string instead of an exception.
		try {
			msgFmt = getValue(locale);
		} catch (Exception ex) {
			ex.printStackTrace();
			msgFmt = null;
		}
		if (StringUtil.isNullString(msgFmt)) {
			return "";
		}

		return MessageFormat.format(msgFmt, messageArguments);
	}

	public static String getMessage(String resourceClassName, String resourceFieldName, Object[] msgArgs, Locale locale) {
		MessageResource res = new MessageResource(resourceClassName, resourceFieldName, msgArgs);

		return res.getMessage(locale);
	}
}
