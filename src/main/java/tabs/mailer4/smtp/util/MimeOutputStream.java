package tabs.mailer4.smtp.util;

/**
 * @brief MIMEバイトデータを連結する書き込み用バッファークラスのインターフェース
 */
public abstract class MimeOutputStream {
	/**
	 * ストリームに対して引数をすべて文字列化して連結する
	 * @param format
	 * @param args
	 */
	public abstract void add(String format, Object ...args);
	/**
	 * ストリームに対して文字列を書き込む
	 * @param text 文字列
	 */
	public abstract void add(String text);
}
