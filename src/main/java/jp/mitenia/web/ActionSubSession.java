/*
 * One resumable conversation inside an HTTP session. It holds the current ActionPage, a hex id,
 * and the last access time and inactivity limit that the controller's sweep reads. execute
 * compares the submitted sequence value with the page's, or with a nested page's, before letting
 * the page run. Session binding events are passed on to the page.
 */
package jp.mitenia.web;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import jp.mitenia.util.StopWatch;

public class ActionSubSession implements HttpSessionBindingListener, Serializable {
	// ★★★サーバのリソースを利用する可能性のある（開放注意）ローカル変数タイプは、サービスを終了する際に明示的に開放すること★★★
	private int maxInactiveInterval = 0;
	private long lastAccessedTime;

	private String id = null;
	private ActionPage actionPage = null;

	private ActionSubSession() {
		// Hex of the current milliseconds plus this object's hash code.
		id = Long.toHexString(System.currentTimeMillis() + hashCode());
		lastAccessedTime = System.currentTimeMillis();
	}

	public ActionSubSession(ActionPage actionPage) {
		this();
		setActionPage(actionPage);
	}

	/**
	 * Times deserialization with a StopWatch around the default field reading.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		StopWatch sw = new StopWatch();
		sw.start(this.getClass().getSimpleName() + " readObject");

		in.defaultReadObject();

		sw.finish(this.getClass().getSimpleName() + " readObject");
	}

	public synchronized void execute(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Updated first so the controller's sweep counts this access even if the page fails.
		lastAccessedTime = System.currentTimeMillis();

		request.setAttribute(ActionController.RA_CURRENT_SUBSESSION, this);
		try {
			// The page is initialized with this request before its sequence value is read for the
			// check.
			actionPage.init(this, request, response);
			if (actionPage.isStrictSession() && actionPage.getSequenceValue() != null) {
				String actionPageId = request.getParameter(ActionPage.PN_ACTIONPAGE_ID);
				String compareActionPageId = actionPage.actionPageId;

				String sequenceValue = request.getParameter(ActionPage.PN_SEQ);
				String compareSequenceValue = actionPage.getSequenceValue();

				ActionPage sub = null;
				// A differing _apid selects a nested page, whose sequence is compared instead. An
				// unknown id keeps the main page's value.
				if (actionPageId != null && !compareActionPageId.equals(actionPageId)) {
					sub = actionPage.subActionPage.get(actionPageId);
					if (sub != null) {
						compareSequenceValue = sub.getSequenceValue();
					}
				}
				if (compareSequenceValue != null && !compareSequenceValue.equals(sequenceValue)) {
					// シーケンスエラー時の処理はコントローラのonSequenceErrorで行う
					ActionController actionController = (ActionController) request.getAttribute(ActionController.RA_CURRENT_CONTROLLER);
					actionController.onSequenceError(request, response);

					// 再度ユーザ通知が必要な処理を行う
					String alertMessage = "ブラウザの「戻る」や「更新」を使用せず、現在表示されている画面から続行してください。";
					ActionPage execPage = actionPage;
					if (sub != null) {
						execPage = sub;
						// A nested page is initialized with this request before it writes the
						// alert.
						execPage.init(this, request, response);
					}
					if (execPage.isAjaxRequest(request)) {
						execPage.writeAjaxSequenceErrorResponse(alertMessage);
					} else {
						execPage.showWithAlert(alertMessage, false);
					}
					return;
				}
			}
			// Reached only when no sequence check applied or the values matched.
			actionPage.execute(this, request, response);
		} finally {
			request.setAttribute(ActionController.RA_CURRENT_SUBSESSION, null);
		}
	}

	public String getID() {
		return id;
	}

	public ActionPage getActionPage() {
		return actionPage;
	}

	/**
	 * Passing the page already held does nothing. When a page is replaced, the old one gets an
	 * unbound event and the new one a bound event, each named by the page's class. Each event is
	 * sent only if that page has a request with a session. The new page also gets a back-reference
	 * to this subsession.
	 */
	public void setActionPage(ActionPage actionPage) {
		if (this.actionPage == actionPage) {
			return;
		}
		if (this.actionPage != null) {
			if (this.actionPage.request != null && this.actionPage.request.getSession() != null) {
				this.actionPage.valueUnbound(new HttpSessionBindingEvent(this.actionPage.request.getSession(), this.actionPage.getClass()
						.getName()));
			}
		}
		this.actionPage = actionPage;
		if (this.actionPage != null) {
			this.actionPage.subSession = this;
			if (this.actionPage.request != null && this.actionPage.request.getSession() != null) {
				this.actionPage.valueBound(new HttpSessionBindingEvent(this.actionPage.request.getSession(), this.actionPage.getClass()
						.getName()));
			}
		}
	}

	@Override
	public void valueBound(HttpSessionBindingEvent e) {
		if (actionPage != null) {
			actionPage.valueBound(e);
		}
	}

	@Override
	public void valueUnbound(HttpSessionBindingEvent e) {
		if (actionPage != null) {
			actionPage.valueUnbound(e);
		}
	}

	public int getMaxInactiveInterval() {
		return maxInactiveInterval;
	}

	public void setMaxInactiveInterval(int maxInactiveInterval) {
		this.maxInactiveInterval = maxInactiveInterval;
	}

	public long getLastAccessedTime() {
		return lastAccessedTime;
	}

	public void setLastAccessedTime(long lastAccessedTime) {
		this.lastAccessedTime = lastAccessedTime;
	}
}
