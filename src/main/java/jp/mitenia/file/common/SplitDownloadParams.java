package jp.mitenia.file.common;

import java.io.Serializable;

/**
 * 分割ダウンロードの要求ごとにWebアプリケーションへ送るパラメータです。
 */
public class SplitDownloadParams implements IApplicationParams, Serializable {
	private static final long serialVersionUID = 1L;

	private Attributes attributes;

	public Attributes getAttributes() {
		return attributes;
	}

	public void setAttributes(Attributes attr) {
		this.attributes = attr;
	}
}
