/*
 * Downloads one file that the web application sends in several pieces, appending each piece to
 * fileOutputStream. Each round POSTs a form body built from attributes, the serialized
 * SplitDownloadParams and the current fileStorageId. The reply body is copied to the file, and the
 * reply's fileStorageId header becomes the id sent in the next round. Rounds go on until that
 * header is empty. A non-200 status or an "error" header ends the download with an exception, and
 * progress is reported through iProgress as a running byte total.
 */
package jp.mitenia.file.client;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;

import jp.mitenia.file.common.Attributes;
import jp.mitenia.file.common.IProgressListener;
import jp.mitenia.file.common.SplitDownloadParams;
import jp.mitenia.soja.LSJson;
import jp.mitenia.util.StringUtil;

/**
 * Attributesインスタンスを受け取りWebApp連携でファイルのダウンロードに
 * データ分割を行う
 *
 */
public class SplitDownloadClient implements Serializable {

	private FileOutputStream fileOutputStream;

	private Attributes attributes;

	private IProgressListener iProgress;

	/**
	 * @param attributes
	 * @param fileOutputStream
	 * @param iProgress
	 * @throws Exception
	 */
	public SplitDownloadClient(final Attributes attributes, final FileOutputStream fileOutputStream,
			final IProgressListener iProgress) throws Exception {

		this.attributes = attributes;
		this.fileOutputStream = fileOutputStream;
		this.iProgress = iProgress;
	}


	/**
	 * Attributesインスタンスを受け取りWebApp連携でファイルのダウンロードに
	 * データ分割を行う
	 *
	 * @throws Exception
	 */
	public void execute() throws Exception {

		// 連携パラメータオブジェクトの生成
		SplitDownloadParams params = new SplitDownloadParams();
		// 引数機能情報をターゲットサーバーに渡す
		params.setAttributes(this.attributes);

		// JSESSIONIDの取得
		ArrayList<String> cookies = new ArrayList<String>();
		// The same session id is sent both as the JSESSIONID cookie and as the jsessionid form
		// field.
		cookies.add("JSESSIONID=" + attributes.jsessionId);

		// 通信用インスタンス
		URL url = null;
		HttpURLConnection connection = null;
		OutputStreamWriter out = null;
		InputStream inputStream = null;

		// ダウンロード進捗数値のカンマ付き整形用
		NumberFormat sizeFormat = NumberFormat.getNumberInstance();

		// パラメータの付与
		String fileStorageId = (String) this.attributes.get("fileStorageId");

		// トータルのダウンロードファイルサイズを保持する
		int totalSize = 0;
		try {
			System.out.println("###### Download start");

			// Declared outside the loop so the failure report after the loop can still print the
			// status that ended it.
			int responseCode;
			// 次のファイルストレージが無くなるまで分割データを受信する
			while (true) {
				// Webアプリケーションへの接続
				url = new URL(this.attributes.webappUrl);
				connection = (HttpURLConnection) url.openConnection();
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");

				if (cookies != null) {
					String cookie = "";
					for (String c : cookies) {
						// Only one entry is ever added, so the joined header is just that single
						// JSESSIONID pair.
						cookie += c;
					}
					connection.setRequestProperty("Cookie", cookie);
				}
				// データをPOST
				out = new OutputStreamWriter(connection.getOutputStream());
				// シーケンス
				if (this.attributes.sequence != null) {
					// Every field ends with "&", so the body also ends with one; the optional
					// sequence field is written first.
					out.write("_seq=" + URLEncoder.encode(this.attributes.sequence, "UTF-8") + "&");
				}
				// セッションID
				out.write("jsessionid=" + URLEncoder.encode(this.attributes.jsessionId, "UTF-8") + "&");
				// subSessionID
				out.write("_sbsid=" + URLEncoder.encode(this.attributes.subsessionId, "UTF-8") + "&");
				// ActionPageId
				out.write("_apid=" + URLEncoder.encode(this.attributes.actionPageId, "UTF-8") + "&");
				// メソットネーム
				out.write("_method=" + URLEncoder.encode("onJavaAppCallBack", "UTF-8") + "&");
				// JSONを抽出
				out.write("ls_actionPage_APPLICATION_PARAMS=" + URLEncoder.encode(LSJson.serialize(params), "UTF-8") + "&");

				// On the first round this is the id from attributes; on later rounds it is the id
				// the previous reply returned. When it is empty, the field is left out.
				if (StringUtil.isNotNullString(fileStorageId)) {
					// ファイルストレージID
					out.write("fileStorageId=" + URLEncoder.encode(fileStorageId, "UTF-8") + "&");
				}
				if (StringUtil.isNotNullString((String) this.attributes.get("_i"))) {
					// Iフラグ
					out.write("_i=" + URLEncoder.encode((String) this.attributes.get("_i"), "UTF-8") + "&");
				}
				if (StringUtil.isNotNullString((String) this.attributes.get("_a"))) {
					// Aフラグ
					out.write("_a=" + URLEncoder.encode((String) this.attributes.get("_a"), "UTF-8") + "&");
				}

				// Closing the writer ends the request body; getResponseCode then sends the request
				// and waits for the reply.
				out.flush();
				out.close();

				responseCode = connection.getResponseCode();

				// Leaving the loop here always ends in the exception thrown after the loop.
				if (responseCode != HttpURLConnection.HTTP_OK) {
					break;
				}
				System.out.println("### Complete: POST OK");

				inputStream = connection.getInputStream();

				String error = connection.getHeaderField("error");

				if ("error".equals(error)) {
					System.out.println("###### Download error end");

					byte[] currentResponseByte = null;

					// Collects the body one byte at a time until end of stream and then throws its
					// UTF-8 text, or a fixed message if no byte came; this loop only exits by
					// throwing.
					while (true) {
						byte[] b = new byte[1]; // 途中バッファ
						int ret = inputStream.read(b, 0, 1);
						if (ret < 0) {
							if (currentResponseByte != null) {
								// サーバからのエラー
								String errorMessage = new String(currentResponseByte, "UTF-8");
								throw new Exception(errorMessage);
							} else {
								// レスポンスが空で返ってきた場合
								throw new Exception("fatal error occured.");
							}
						}
						if (currentResponseByte == null) {
							currentResponseByte = b;
						} else {
							byte[] wk = currentResponseByte;
							currentResponseByte = new byte[wk.length + b.length];
							System.arraycopy(wk, 0, currentResponseByte, 0, wk.length);
							System.arraycopy(b, 0, currentResponseByte, wk.length, b.length);
						}
					}
				}

				String fileSize = connection.getHeaderField("Content-Length");
				if (fileSize == null) {
					throw new Exception("ダウンロードに失敗しました。");
				}
				fileSize = fileSize.replaceAll("size=", "").replaceAll("\"", "");
				// The header value is cleaned before parsing, so "size=\"2048\"" and "2048" both
				// add 2048; any other text makes parseInt throw.
				totalSize += Integer.parseInt(fileSize);

				System.out.println("### Downloading : " + fileSize + " Byte");
				System.out.println("### Total size : " + totalSize + " Byte");

				// 進捗スレッドから呼び出し
				this.iProgress.notifyProgress(sizeFormat.format(totalSize));
				// 再描画済みを確認（確実に受け取らせるためウエイトを入れる）
				Thread.sleep(100);

				byte[] buffer = new byte[1024];
				int length = 0;

				// Copies the whole reply body to the file in 1024-byte reads; the output stream
				// itself is not closed anywhere in this class.
				while ((length = inputStream.read(buffer)) >= 0) {
					this.fileOutputStream.write(buffer, 0, length);
				}

				// 次の分割データがあるかレスポンスヘッダーを見る
				fileStorageId = connection.getHeaderField("fileStorageId");
				// An empty or missing header means this was the last piece, and the finally block
				// then releases the connection.
				if (StringUtil.isNullString(fileStorageId)) {
					// ダウンロード完了
					System.out.println("###### Download end");
					return;
				}
				System.out.println("### Next FileStorage : true");
				System.out.println("###-----------------------------");

				// 次の分割データ受信の前に切断する
				try {
					// The connection is released before the next round opens a new one; a failure
					// here is printed and rethrown, ending the download.
					inputStream.close();
					out.close();
					connection.disconnect();
				} catch (Exception x) {
					x.printStackTrace();
					throw x;
				}
			}

			// Reached only through the break on a non-200 status.
			System.out.println("### Complete: POST NG");
			System.out.println("### ResponseCode:" + responseCode);
			System.out.println("### ResponseMessage:" + connection.getResponseMessage());

			System.out.println("###### Download error end");

			throw new Exception("POST ERR (ResponseCode->" + responseCode + ") " + connection.getResponseMessage());
		} finally {
			// Runs on success and on failure; close errors are dropped so they never hide the
			// outcome or an earlier exception.
			try {
				if (inputStream != null) {
					// コネクションのごみ取りしとく。
					inputStream.close();
				}
				if (connection != null) {
					// コネクションのごみ取りしとく。
					connection.disconnect();
				}
			} catch (Exception x) {
				// 切断のエラーは無視
			}
		}
	}
}
