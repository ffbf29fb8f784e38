package jp.mitenia.file.common;

import java.io.Serializable;

/**
 * 分割アップロードの送信ごとにWebアプリケーションへ送るパラメータです。
 */
public class SplitUploadParams implements IApplicationParams, Serializable {
	private static final long serialVersionUID = 1L;

	/** 分割して送信する場合は true */
	public boolean isSplit;
	/** 最初の送信の場合は true */
	public boolean isFirst;
	/** 最後の送信の場合は true */
	public boolean isFinal;
	/** 受信したデータの書き込みを最後の送信まで待つ場合は true */
	public boolean isWriteWait;
	/** ファイル名 */
	public String fileName;
	/** 分割データの連番（0から） */
	public int splitSequence;
	/** この送信のデータサイズ */
	public int individualDataSize;
	/** この送信までの累計データサイズ */
	public long cumulativeDataSize;

	private Attributes attributes;

	public Attributes getAttributes() {
		return attributes;
	}

	public void setAttributes(Attributes attr) {
		this.attributes = attr;
	}
}
