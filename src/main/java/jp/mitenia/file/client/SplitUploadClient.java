/*
 * Uploads a file to the web application in chunks of up to 512 KiB, one multipart POST per chunk.
 * Each chunk is read from fileInputStream and sent by postData together with the session fields
 * and the JSON form of SplitUploadParams. These params carry the chunk's sequence number, its
 * size, the running total and first/final flags. After the last chunk, the client may poll with
 * GET until the server's "final" header says the write finished. Cookies returned by the server
 * are merged into the cookie list for later requests, and the finally block closes the caller's
 * input stream.
 */
package jp.mitenia.file.client;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.mitenia.file.common.Attributes;
import jp.mitenia.file.common.IProgressListener;
import jp.mitenia.file.common.SplitUploadParams;
import jp.mitenia.soja.LSJson;

/**
 * Attributesインスタンスを受け取りWebApp連携でファイルのアップロードを
 * 512kBずつの分割で行う
 *
 */
public class SplitUploadClient {

	/** ファイル入力ストリーム */
	private FileInputStream fileInputStream;

	/** スキーマデーター属性 */
	private Attributes attributes;

	/** バウンダリーキー */
	private String boundary = Long.toString(System.currentTimeMillis()) + Integer.toString(this.hashCode());

	/** プログレスリスナー */
	private IProgressListener iProgress;

	/**
	 * @param attributes
	 * @param fileInputStream
	 * @param iProgress
	 * @throws Exception
	 */
	public SplitUploadClient(final Attributes attributes, final FileInputStream fileInputStream,
			final IProgressListener iProgress) throws Exception {

		this.attributes = attributes;
		this.fileInputStream = fileInputStream;
		this.iProgress = iProgress;
	}

	/**
	 * Attributesインスタンスを受け取りWebApp連携でファイルのアップロードを
	 * 512kBずつの分割で行う
	 *
	 * @throws Exception
	 */
	public void execute() throws Exception {
		// 連携パラメータ
		SplitUploadParams params = new SplitUploadParams();
		// 属性フィールドのセット
		params.setAttributes(this.attributes);
		// These flags and fileName are fixed for the whole upload; the per-chunk fields are filled
		// inside the loop.
		params.isSplit = true;
		// ダミーの書込み中ステイタス情報の返答無し
		params.isWriteWait = false;
		// 親パスの値はファイル名で上書きされる
		params.fileName = (String) this.attributes.get("parentPath");
		params.fileName = (String) this.attributes.get("fileName");

		// URLオブジェクトの生成
		URL url = new URL(this.attributes.webappUrl);

		// アップロード進捗数値のカンマ付き整形用
		NumberFormat sizeFormat = NumberFormat.getNumberInstance();

		// Connectionオブジェクト
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		try {
			// size starts at the full buffer length so that the first loop test passes and the
			// first chunk is read.
			byte[] buff = new byte[512 * 1024]; // 512kごとの処理
			int size = buff.length; // 読み込みデータサイズ
			// 累積サイズ(単位Byte)を表示する。
			int total = 0;
			int seq = 0; // シーケンス

			//-------------------
			// JSESSIONIDの取得
			//-------------------
			ArrayList<String> cookies = new ArrayList<String>();
			cookies.add("JSESSIONID=" + attributes.jsessionId);

			// The loop goes on while the previous read filled the whole buffer. For example, a
			// 1,200,000-byte file read in full blocks is sent as 524,288, 524,288 and 151,424
			// bytes. A file of exactly 1,048,576 bytes gets a third, empty chunk.
			while (true) { //---------- 1) 512kBのファイル単位ごとのループ
				if (size != 512 * 1024)
					break; // データが最後まで達していたらブレーク

				// ファイルとの同期性が無いのでサイズが不確実な場合を想定
				// ファイルを512kB読む
				size = this.fileInputStream.read(buff, 0, buff.length);
				// ファイル終端では空のデータを最終分として送る
				if (size < 0) {
					// A read of -1 at end of file becomes an empty final chunk, so the server
					// always receives a chunk flagged final.
					size = 0;
				}

				// 累積データサイズの更新
				total += size;

				// Only the chunk with sequence 0 is flagged first.
				if (seq == 0) {
					params.isFirst = true;
				} else {
					params.isFirst = false;
				}

				// Any read shorter than 512 KiB, including 0, is sent as the last chunk. The
				// buffer is trimmed to the bytes read, and the next loop test then stops.
				if (size < 512 * 1024) {
					byte[] wk = new byte[size]; // 途中で読み込み正常終了した場合のバッファ
					// 無駄なデータを送信しない
					System.arraycopy(buff, 0, wk, 0, size);
					buff = wk;
					params.isFinal = true;
				} else {
					params.isFinal = false;
				}
				connection = (HttpURLConnection) url.openConnection();
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");

				//-------------------
				// Cookieの利用
				//-------------------
				if (cookies != null) {
					String cookie = "";
					for (String c : cookies) {
						// Pairs are joined with "; ", for example "JSESSIONID=a; X=b".
						cookie += (cookie.isEmpty() ? "" : "; ") + c;
					}
					connection.setRequestProperty("Cookie", cookie);
				}

				// HTTPヘッダセット
				connection.setRequestProperty("Content-type", "multipart/form-data; " + " boundary=" + this.boundary);

				connection.connect();

				// シーケンス更新
				params.splitSequence = seq++;
				// 個別データ容量
				params.individualDataSize = buff.length;
				// 累積データサイズ
				params.cumulativeDataSize = total;

				DataOutputStream out = new DataOutputStream(connection.getOutputStream());
				this.postData(params, out, buff);

				out.flush();
				out.close();

				// 進捗スレッドから呼び出し
				this.iProgress.notifyProgress(sizeFormat.format(total));
				// 再描画済みを確認（確実に受け取らせるためウエイトを入れる）
				Thread.sleep(100);

				int responseCode = connection.getResponseCode();

				if (responseCode != HttpURLConnection.HTTP_OK) {
					// HTTP OK以外のレスポンス
					System.out.println("### Complete: POST NG");
					System.out.println("### ResponseCode:" + responseCode);
					System.out.println("### ResponseMessage:" + connection.getResponseMessage());

					System.out.println("###### Upload error end");

					throw new Exception("POST ERR (ResponseCode->" + responseCode + ") "
							+ connection.getResponseMessage());
				}
				//-------------------------------------
				// HTTP ステータス＝200の場合ここへ来る
				//-------------------------------------
				System.out.println("###### Complete: POST OK");

				// エラーの場合途中からのレスポンス文字列を作る
				String error = connection.getHeaderField("error");
				// With an "error" header, the body is read byte by byte to end of stream and
				// thrown as the message; the loop only exits by throwing.
				if ("error".equals(error)) {
					System.out.println("###### Upload error end");

					// バイトストリームに変更(サイズ判別用)
					inputStream = connection.getInputStream();
					byte[] currentResponseByte = null;

					while (true) {
						byte[] b = new byte[1]; // 途中バッファ
						int ret = inputStream.read(b, 0, 1);
						if (ret < 0) {
							if (currentResponseByte != null) {
								// サーバからのエラー
								String errorMessage = new String(currentResponseByte, "UTF-8");
								throw new Exception(errorMessage);
							} else {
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

				// WEB側のWRITE処理が完了しているかどうかの確認
				String fin = connection.getHeaderField("final");
				// A full chunk, or a final chunk already confirmed by the "final" header, needs no
				// wait. A final chunk answered with "writeIncomplete" is polled, and any other
				// header value fails the upload.
				if (!(size < 512 * 1024) || "final".equals(fin)) {
				} else {
					if (!"writeIncomplete".equals(fin)) {
						throw new Exception("アップロードに失敗しました。");
					} else {
						// WebのIO処理が完了するまでループで待つ
						while (!"final".equals(fin)) {
							//---------------------------------
							// Httpコネクションの切断
							//---------------------------------
							try {
								if (connection != null) {
									// コネクションのごみ取りしとく。
									connection.disconnect();
								}
							} catch (Exception x) {
								// 切断のエラーはログを出して再スローする
								x.printStackTrace();
								throw x;
							}

							// WebApp（gateway）への接続
							String writeURL = this.attributes.webappUrl + "?" + "_sbsid" + "=" + attributes.subsessionId
									+ "&" + "_apid" + "=" + attributes.actionPageId + "&" + "_method"
									+ "=onJavaAppCallBack";
							if (this.attributes.sequence != null) {
								writeURL = writeURL + "&_seq" + "=" + this.attributes.sequence;
							}
							URL writeTarget = new URL(writeURL);
							connection = (HttpURLConnection) writeTarget.openConnection();
							// 再度cookie情報をセット
							if (cookies != null) {
								String cookie = "";
								for (String c : cookies) {
									cookie += (cookie.isEmpty() ? "" : "; ") + c;
								}
								connection.setRequestProperty("Cookie", cookie);
							}
							connection.setDoOutput(true);
							connection.setRequestMethod("GET");
							responseCode = connection.getResponseCode();
							// Each 200 reply rereads the "final" header, and polling stops once it
							// reads "final"; any other status throws.
							if (responseCode == HttpURLConnection.HTTP_OK) {
								// 継続(whileループ先頭へ)
								fin = connection.getHeaderField("final");
							} else {
								// 何らかのエラーがレスポンスとして返ってくる
								System.out.println("### Complete: POST NG");
								System.out.println("### ResponseCode:" + responseCode);
								System.out.println("### ResponseMessage:" + connection.getResponseMessage());
								System.out.println("###### Upload error end");
								// Throw
								throw new Exception("POST ERR (ResponseCode->" + responseCode + ") "
										+ connection.getResponseMessage());
							}
						} // end-of-while
					} // end-of-if-else
				} // end-of-if(size < 512 * 1024)

				// レスポンスヘッダーの出力
				Map<String, List<String>> hFields = connection.getHeaderFields();
				Iterator<String> i = hFields.keySet().iterator();
				while (i.hasNext()) {
					String key = i.next();
					System.out.println("### key:" + key);
					for (String value : hFields.get(key)) {
						System.out.println("### value:" + value);
					}
				}

				// ここで初期に渡されたCookie情報を追加する 次のために
				if (hFields.get("Set-Cookie") != null) {
					List<String> cList = hFields.get("Set-Cookie");
					for (String c : cList) {
						// 属性（Path など）を除いた名前=値だけを送り、同じ名前のものは置き換える
						final String pair = c.split(";")[0].trim();
						cookies.removeIf(old -> old.startsWith(pair.substring(0, pair.indexOf('=') + 1)));
						cookies.add(pair);
					}
				}

				//---------------------------------
				// Httpコネクションの切断
				//---------------------------------
				try {
					if (connection != null) {
						// コネクションのごみ取りしとく。
						connection.disconnect();
					}
				} catch (Exception x) {
					// 切断のエラーはログを出して再スローする
					x.printStackTrace();
					throw x;
				}
			} // end-of-while
		} finally {
			// The finally block also closes the passed fileInputStream, on success and on failure,
			// and ignores close errors.
			try {
				if (inputStream != null) {
					// コネクションのごみ取りしとく。
					inputStream.close();
				}
				if (connection != null) {
					// コネクションのごみ取りしとく。
					connection.disconnect();
				}
				if (this.fileInputStream != null) {
					this.fileInputStream.close();
				}
			} catch (Exception x) {
				// 切断のエラーは無視
			}
		}
	}

	/**
	 * バウンダリーを付与したデーター部と連携情報をweb側に送る
	 *
	 * @param params
	 * @param out
	 * @param buff
	 * @throws Exception
	 */
	public void postData(final SplitUploadParams params, final DataOutputStream out, final byte[] buff)
			throws Exception {

		// 分割送信に必要なデーターオブジェクトをLSJsonでシリアライズ
		String jsonString = LSJson.serialize(params);
		// Writes the text parts first, then one file part named "fn" holding the chunk, then the
		// closing boundary.
		System.out.println("@@@ " + jsonString);

		// シーケンス(指定があれば)
		if (this.attributes.sequence != null) {
			writeFormData(out, "_seq", this.attributes.sequence, boundary);
		}
		// subSessionID
		writeFormData(out, "_sbsid", this.attributes.subsessionId, boundary);
		// ActionPageId
		writeFormData(out, "_apid", this.attributes.actionPageId, boundary);
		// メソットネーム
		writeFormData(out, "_method", "onJavaAppCallBack", boundary);
		// アプリケーションパラメーター名
		writeFormData(out, "ls_actionPage_APPLICATION_PARAMS", jsonString, boundary);

		// ファイルデーターの前宣言
		out.writeBytes("--" + boundary + "\r\n");
		out.writeBytes("Content-Disposition: form-data; ");
		out.writeBytes("name=\"fn\"; ");
		// The file name is URL-encoded, so the header stays ASCII.
		out.writeBytes("filename=\"" + URLEncoder.encode(params.fileName, "UTF-8") + "\"\r\n");
		out.writeBytes("Content-Type: application/octet-stream\r\n");
		out.writeBytes("\r\n");

		out.write(buff);

		out.writeBytes("\r\n");
		// The closing delimiter ends the multipart body; no CRLF follows it.
		out.writeBytes("--" + boundary + "--");
	}

	/**
	 * フォームデータを送信用のデータに変換し、出力ストリームに対して出力する。
	 * 特定の文字列の送信用
	 *
	 * @param out 出力ストリーム
	 * @param name フォームデータ名
	 * @param value フォームデータ値
	 * @param boundary 送信データのバウンダリ
	 * @throws IOException
	 */
	private void writeFormData(final DataOutputStream out, final String name, final String value, final String boundary)
			throws IOException {
		// A null name or value writes no part at all, so an absent sequence or session field is
		// simply missing from the body.
		if (name == null || value == null) {
			return;
		}
		out.writeBytes("--" + boundary + "\r\n");
		out.writeBytes("Content-Disposition: form-data; ");
		out.writeBytes("name=\"" + URLEncoder.encode(name, "UTF-8") + "\"" + "\r\n");
		out.writeBytes("\r\n");
		// writeBytes sends one byte per char, taking the low eight bits of each character.
		out.writeBytes(value);
		out.writeBytes("\r\n");
	}
}
