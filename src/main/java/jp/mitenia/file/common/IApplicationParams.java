/*
 * Contract through which an action class exchanges extra Attributes with the action controller.
 */
package jp.mitenia.file.common;

/**
 * Action Class が実装していることでAction Controllerとの間で追加のデータを送信する場合のインタフェースです。
 *
 */
public interface IApplicationParams
{
	public Attributes	getAttributes();
	public void			setAttributes(Attributes attr);
}
