/*
 * Builds one RFC 822 message with MIME structure into the MimeOutputStream given at construction.
 * Callers fill sender, recipients, bodies, extra headers, attachments and related files through
 * the setters and the returned lists, then call makeMailMessage. That call writes the header block
 * and then chooses the body shape from what is present: multipart/mixed when there are
 * attachments, multipart/alternative for text plus HTML, multipart/related for HTML with related
 * files, else a single part. Output is only appended, so one stream holds one message unless the
 * caller starts a new one. Boundaries come from a counter shared by every instance.
 */
package tabs.mailer4.smtp.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

import biz.source_code.base64Coder.Base64Coder;

/**
 * @brief RFC822メッセージの生成クラス
 *
 */
public class MsgMaker {
	private String			_fromAddr = "";
	private String			_fromName = "";
	private Recipients		_to = new Recipients();
	private Recipients		_cc = new Recipients();
	private Recipient		_replyTo = null;
	private String			_subject = "";
	private String			_htmlBody = "";
	private String			_textBody = "";
	private String			_charset = "utf-8";
	/**
	 * Applies to the text and HTML body parts only; attachments and related files choose their own
	 * transfer encoding.
	 */
	private Encoding		_encoding = Encoding.BASE64;
	private String			_xmailer = "";
	private ExHeaders		_xheaders = new ExHeaders();
	private Attachments		_attachments = new Attachments();
	private Attachments		_relatedFiles = new Attachments();
	private MimeOutputStream			_out;
	/**
	 * Static, so boundaries made by different instances within the same millisecond still differ.
	 */
	private static AtomicInteger		_uniqueNo = new AtomicInteger(0);
	
	private static final String	CRLF = "\r\n";

	public enum Encoding {
		BASE64,
		EIGHTBIT,
	};
	
	/**
	 * 
	 * @param out メッセージを書き込むバッファークラス
	 */
	public MsgMaker(MimeOutputStream out) {
		_out = out;
	}
	
	/**
	 * 送信元を設定
	 * @param fromAddr 送信元メールアドレス
	 * @param fromName 送信元氏名
	 */
	public void setFrom(String fromAddr, String fromName) {
		_fromAddr = fromAddr;
		_fromName = fromName;
	}
	/**
	 * 件名を設定
	 * @param subject 件名
	 */
	public void setSubject(String subject) {
		_subject = subject;
	}
	/**
	 * HTML本文を設定
	 * @param htmlBody HTML本文
	 */
	public void setHtmlBody(String htmlBody) {
		_htmlBody = htmlBody;
	}
	/**
	 * テキスト本文を設定
	 * @param textBody テキスト本文
	 */
	public void setTextBody(String textBody) {
		_textBody = textBody;
	}
	/**
	 * 送信メッセージの文字セットを設定
	 * @param charset utf-8
	 */
	public void setCharset(String charset) {
		_charset = charset;
	}
	/**
	 * メッセージ本文のエンコードを設定
	 * @param encoding BASE64 or 8bit
	 */
	public void setEncoding(Encoding encoding) {
		_encoding = encoding;
	}
	/**
	 * To:リスト集合を取得
	 * @return
	 */
	public Recipients getTo() {
		return _to;
	}
	/**
	 * Cc:リスト集合を取得
	 * @return
	 */
	public Recipients getCc() {
		return _cc;
	}
	/**
	 * Reply-To を設定
	 * @param replyTo 返信先メールアドレス
	 */
	public void setReplyTo(Recipient replyTo) {
		_replyTo = replyTo;
	}
	/**
	 * X-Mailer: フィールドを設定
	 * @param xmailer MFA名
	 */
	public void setXMailer(String xmailer) {
		_xmailer = xmailer;
	}
	/**
	 * 拡張ヘッダーのリストを取得
	 * @return
	 */
	public ExHeaders getExHeaders() {
		return _xheaders;
	}
	/**
	 * 添付ファイルのリストを取得
	 * @return
	 */
	public Attachments getAttachments() {
		return _attachments;
	}
	/**
	 * HTML本文から cid: で参照する関連ファイルのリストを取得
	 * @return
	 */
	public Attachments getRelatedFiles() {
		return _relatedFiles;
	}
	/**
	 * Leaves _encoding and _out as they are. The lists are cleared in place, so references
	 * obtained earlier from the getters still point at the live lists.
	 */
	public void reset() {
		_fromAddr = "";
		_fromName = "";
		_to.clear();
		_cc.clear();
		_replyTo = null;
		_subject = "";
		_htmlBody = "";
		_textBody = "";
		_charset = "utf-8";
		_xmailer = "";
		_xheaders.clear();
		_attachments.clear();
		_relatedFiles.clear();
	}
	/**
	 * The body is written only when the header block was written without an exception; otherwise
	 * the result is false.
	 */
	public boolean makeMailMessage() {
		boolean retval = false;
		
		if(writeRfc822Header()) {
			retval = writeMimeBody();
		}
		
		return retval;
	}
	/**
	 * From is omitted when no address is set, while Subject is always written, even when empty. A
	 * non-ASCII display name is turned into an encoded word. Extension headers come last, after
	 * X-Mailer.
	 */
	private boolean writeRfc822Header() {
		boolean retval = false;
		try {
			String dateValue = getDateString();
			_out.add("Date: %1$s\r\n", dateValue);
			if(_fromAddr.length() > 0) {
				if(_fromName.length() == 0) {
					_out.add("From: <%1$s>\r\n", _fromAddr);
				}
				else {
					String encValue = encodeFieldBase64(_fromName);
					_out.add("From: \"%1$s\" <%2$s>\r\n", encValue, _fromAddr);
				}
			}
			// The subject alone uses the folding encoder, since it is the field most likely to be
			// long.
			_out.add("Subject: %1$s\r\n", encodeMultilineFieldBase64(_subject));
			if(_to.size() > 0) {
				_out.add("To: %1$s\r\n", getRecipientsString(_to));
			}
			if(_cc.size() > 0) {
				_out.add("Cc: %1$s\r\n", getRecipientsString(_cc));
			}
			if(null != _replyTo) {
				if(_replyTo.getName().length() == 0) {
					_out.add("Reply-To: <%1$s>\r\n", _replyTo.getAddress());
				}
				else {
					String encValue = encodeFieldBase64(_replyTo.getName());
					_out.add("Reply-To: \"%1$s\" <%2$s>\r\n", 
							encValue, _replyTo.getAddress());
				}
			}
			if(_xmailer.length() != 0) {
				_out.add("X-Mailer: %1$s\r\n", _xmailer);
			}
			// 拡張ヘッダーを付加
			for(ExHeader xheader : _xheaders) {
				_out.add("%1$s: %2$s\r\n", 
						xheader.getName(), xheader.getValue());
			}
			
			retval = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return retval;
	}
	/**
	 * Day name, day of month, month abbreviation, four-digit year, time and numeric zone offset.
	 * Locale.US keeps day and month names in English whatever the default locale is.
	 */
	private String getDateString() {
		Calendar cal = Calendar.getInstance();
		Date now = cal.getTime();
		DateFormat rfc822fmt = 
				new SimpleDateFormat("EEE', 'dd' 'MMM' 'yyyy' 'HH:mm:ss' 'Z", 
						java.util.Locale.US);
		return rfc822fmt.format(now);
	}
	/**
	 * ASCII-only text is returned unchanged, so "abc" stays "abc". Other text becomes one
	 * =?charset?B?...?= word covering the whole value, with no splitting.
	 */
	private String encodeFieldBase64(String v)
			throws java.io.UnsupportedEncodingException 
	{
		if(!isDBCS(v)) return v;
		
		StringBuilder sb = new StringBuilder(v.length() * 5);

		byte[] buf = v.getBytes(_charset);
		char[] base64 = Base64Coder.encode(buf);
		
		sb.append(String.format("=?%1$s?B?", _charset));
		sb.append(base64);
		sb.append("?="); 
		return sb.toString();
	}
	/**
	 * Splits the text into chunks of at most 16 chars and encodes each chunk as its own word.
	 * Words are joined by CRLF and a tab, so the field folds onto continuation lines. A 40-char
	 * subject gives chunks of 16, 16 and 8. If the 16th char of a chunk is a high surrogate, that
	 * chunk is cut to 15, and the loop advances by the real chunk length.
	 */
	private String encodeMultilineFieldBase64(String v) 
			throws java.io.UnsupportedEncodingException 
	{
		if(!isDBCS(v)) return v;
		
		final int MAX_SRCLINE_CHAR = 16;
		StringBuilder sb = new StringBuilder(v.length() * 5);
		String part;
		
		for(int i = 0; i < v.length(); i += part.length()) {
			int len = Math.min(v.length() - i, MAX_SRCLINE_CHAR);
			// a surrogate pair stays in one chunk
			if(len == MAX_SRCLINE_CHAR && Character.isHighSurrogate(v.charAt(i + len - 1))) len--;
			part = v.substring(i, i + len);
			byte[] buf = part.getBytes(_charset);
			char[] base64 = Base64Coder.encode(buf);

			if(sb.length() > 0) {
				sb.append("\r\n\t");
			}
			sb.append(String.format("=?%1$s?B?", _charset));
			sb.append(base64);
			sb.append("?="); 
		}
		
		return sb.toString();
	}
	/**
	 * True when any char lies outside 7-bit ASCII, which is the test for whether a header value
	 * needs encoding.
	 */
	private boolean isDBCS(String v)
	{
		for(int i = 0; i < v.length(); i++) {
			int c = v.charAt(i);
			if((c < 0) || (c > 0x7F)) return true;
		}
		return false;
	}
	/**
	 * Recipients with an empty address are skipped. Entries are separated by a comma, CRLF and a
	 * tab, so each one starts a folded line. The result is an empty string when no recipient has
	 * an address.
	 */
	private String getRecipientsString(Recipients rcpts)
			throws UnsupportedEncodingException 
	{
		StringBuilder sb = new StringBuilder(2048);
		
		for(Recipient rcpt : rcpts) {
			if(rcpt.getAddress().length() > 0)
			{
				if(sb.length() > 0) {
					sb.append(",\r\n\t");
				}
				if(rcpt.getName().length() == 0) {
					sb.append(String.format("<%1$s>", rcpt.getAddress()));
				}
				else {
					String  encValue = encodeFieldBase64(rcpt.getName());
					sb.append(String.format("\"%1$s\" <%2$s>", encValue, rcpt.getAddress()));
				}
			}
		}

		return sb.toString();
	}
	/**
	 * The Content-Type line written here, or by the single-part writers, completes the header
	 * block that writeRfc822Header began. Without attachments and with neither body set, an empty
	 * text/plain part is still written. The result is always true.
	 */
	private boolean writeMimeBody() {
		boolean retval = true;

		// すべての MIME メッセージはこれを含む
		_out.add("MIME-Version: 1.0\r\n");
		if(_attachments.size() > 0) {
			// multipart/mixed
			String boundary = getBoundary();
			// A multipart/report is declared when any attachment's content type is
			// message/delivery-status, compared case-insensitively.
			if(isDeliveryStatus(_attachments)) {
				_out.add("Content-Type: multipart/report; report-type=delivery-status;\r\n\tboundary=\"%1$s\"\r\n", 
						boundary);
			}
			else {
				_out.add("Content-Type: multipart/mixed;\r\n\tboundary=\"%1$s\"\r\n", 
						boundary);
			}
			// This blank line ends the message header; the preamble that follows is for readers
			// that do not understand MIME.
			writeCRLF();
			writeMimeFormat();
			writeCRLF();

			writeMixedMessage(boundary);
			writeEndBoundary(boundary);
			writeCRLF();
		}
		else if((_htmlBody.length() > 0) && (_textBody.length() > 0)) {
			// multipart/alternative
			String boundary = getBoundary(); 
			_out.add("Content-Type: multipart/alternative;\r\n\tboundary=\"%1$s\"\r\n", 
					boundary);
			writeCRLF();
			writeMimeFormat();
			writeCRLF();

			writeAlternativeMessage(boundary);
			writeEndBoundary(boundary);
			writeCRLF();
		}
		else if(_htmlBody.length() > 0) {
			writeHtmlBody();
		}
		else {
			writeTextPlain(_textBody);
		}
		
		return retval;
	}
	/**
	 * The first part carries the body: a nested multipart/alternative with its own boundary when
	 * both bodies are set, otherwise HTML or text alone. Each attachment then follows as its own
	 * part, in list order.
	 */
	private void writeMixedMessage(String boundary) {
		if((_htmlBody.length() > 0) && (_textBody.length() > 0)) {
			// multipart/alternative
			writeBoundary(boundary);
			String subBoundary = getBoundary();
			_out.add("Content-Type: multipart/alternative;\r\n\tboundary=\"%1$s\"\r\n", 
					subBoundary);
			writeCRLF();
			writeAlternativeMessage(subBoundary);
			writeEndBoundary(subBoundary);
			writeCRLF();
		}
		else if(_htmlBody.length() > 0) {
			writeBoundary(boundary);
			writeHtmlBody();
		}
		else {
			writeBoundary(boundary);
			writeTextPlain(_textBody);
		}

		// 添付ファイル
		for(Attachment attach : _attachments) {
			writeBoundary(boundary);
			writeAttachFile(attach);
		}
	}
	/**
	 * Text comes before HTML because in multipart/alternative the last part is the one preferred
	 * by readers that can show it.
	 */
	private void writeAlternativeMessage(String boundary) {
		writeBoundary(boundary);
		writeTextPlain(_textBody);
		writeBoundary(boundary);
		writeHtmlBody();
	}
	private void writeHtmlBody() {
		if(_relatedFiles.size() == 0) {
			writeTextHtml(_htmlBody);
			return;
		}
		// multipart/related: the HTML part first, then each file it refers to as cid:file name
		String boundary = getBoundary();
		_out.add("Content-Type: multipart/related;\r\n\tboundary=\"%1$s\"\r\n", 
				boundary);
		writeCRLF();
		writeBoundary(boundary);
		writeTextHtml(_htmlBody);
		for(Attachment related : _relatedFiles) {
			writeBoundary(boundary);
			_out.add("Content-Type: %1$s;\r\n\tname=\"%2$s\"\r\n", 
					related.getContentType(), related.getName());
			writeContentTransferEncoding(Encoding.BASE64);
			// The Content-ID is the file's name, unencoded, so HTML refers to the file as cid:
			// followed by that name. Related files are always Base64 whatever _encoding is.
			_out.add("Content-ID: <%1$s>\r\n", related.getName());
			writeCRLF();
			_out.add(encodeLines(related.getData()));
			writeCRLF();
		}
		writeEndBoundary(boundary);
		writeCRLF();
	}
	private void writeMimeFormat() {
		_out.add("This is a multi-part message in MIME format.\r\n");
	}
	/**
	 * A delimiter line is two hyphens and the boundary; the closing delimiter in writeEndBoundary
	 * adds two more hyphens.
	 */
	private void writeBoundary(String boundary) {
		_out.add("--%s\r\n", boundary);
	}
	private void writeEndBoundary(String boundary) {
		_out.add("--%s--\r\n", boundary);
	}
	private void writeCRLF() {
		_out.add(CRLF);
	}
	/**
	 * The text is converted to bytes in _charset before transfer encoding. With base64 it is
	 * written as 76-char lines; with 8bit, each byte becomes one char.
	 */
	private void writeTextPlain(String text) {
		_out.add("Content-Type: text/plain;\r\n\tcharset=\"%s\"\r\n",
				_charset);
		writeContentTransferEncoding(_encoding);
		writeCRLF();
		byte[] buf;
		try {
			buf = text.getBytes(_charset);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// An unsupported charset turns the body into a single space rather than stopping the
			// message.
			buf = new byte[1];
			buf[0] = ' ';
		}
		switch(_encoding) {
		case BASE64:
			_out.add(encodeLines(buf));
			break;
		default:
			// one char a byte, as BufferOutputStream writes it
			_out.add(new String(buf, StandardCharsets.ISO_8859_1));
			break;
		}
		writeCRLF();
	}
	/**
	 * Same steps as writeTextPlain, with a text/html content type.
	 */
	private void writeTextHtml(String html) {
		_out.add("Content-Type: text/html;\r\n\tcharset=\"%s\"\r\n", 
				_charset);
		writeContentTransferEncoding(_encoding);
		writeCRLF();
		byte[] buf;
		try {
			buf = html.getBytes(_charset);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			buf = new byte[1];
			buf[0] = ' ';
		}
		switch(_encoding) {
		case BASE64:
			_out.add(encodeLines(buf));
			break;
		default:
			_out.add(new String(buf, StandardCharsets.ISO_8859_1));
			break;
		}
		writeCRLF();
	}
	/**
	 * The encoded name is used both for the Content-Type name and for the Content-Disposition
	 * filename.
	 */
	private void writeAttachFile(Attachment attach) {
		try {
			String encValue = encodeFieldBase64(attach.getName());
			_out.add("Content-Type: %1$s;\r\n\tname=\"%2$s\"\r\n", 
					attach.getContentType(), encValue);
			
			// message/rfc822 (EML) はそのまま 8bit、その他は Base64 で添付
			boolean rfc822msg = (attach.getContentType().compareToIgnoreCase("message/rfc822") == 0);
			if(rfc822msg) {
				writeContentTransferEncoding(Encoding.EIGHTBIT);
			}
			else {
				writeContentTransferEncoding(Encoding.BASE64);
			}
			
			_out.add("Content-Disposition: attachment;\r\n\tfilename=\"%1$s\"\r\n", encValue);
			writeCRLF();
			if(rfc822msg) {
				// Each byte becomes one char here, and BufferOutputStream turns each char back
				// into the same byte, so the embedded message passes through unchanged.
				String eml = new String(attach.getData(), 0, attach.getData().length, "ISO-8859-1");
				_out.add(eml);
			}
			else {
				_out.add(encodeLines(attach.getData()));
			}
			writeCRLF();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}
	/**
	 * 76 chars per line, so each full line carries 57 input bytes, since 57 × 4 / 3 = 76.
	 */
	private String encodeLines(byte[] data) {
		// SMTP ends every line with CRLF, whatever the system's line separator is
		return Base64Coder.encodeLines(data, 0, data.length, 76, CRLF);
	}
	private void writeContentTransferEncoding(Encoding encoding) {
		switch(encoding) {
		case BASE64:
			_out.add("Content-Transfer-Encoding: base64\r\n");
			break;
		default:
			_out.add("Content-Transfer-Encoding: 8bit\r\n");
			break;
		}
	}
	/**
	 * The counter value comes first, then the current time in milliseconds, so the third boundary
	 * made in the process starts ----=_NextPart_3_. Nested parts each call this and get distinct
	 * boundaries.
	 */
	private String getBoundary() {
		long v = Calendar.getInstance().getTimeInMillis();
		return String.format("----=_NextPart_%1$d_%2$d", _uniqueNo.incrementAndGet(), v);
	}
	private boolean isDeliveryStatus(Attachments attachments) {
		for(Attachment attach: attachments) {
			if(attach.getContentType().compareToIgnoreCase(
					"message/delivery-status") == 0) 
			{
				return true;
			}
		}
		return false;
	}
	/**
	 * Recipient, ExHeader and Attachment are inner classes, so they are created through a MsgMaker
	 * instance, for example maker.new Recipient(name, address). An empty name makes the header
	 * carry only the bracketed address.
	 */
	public class Recipient {
		private String	_name;
		private String 	_address;
		
		public Recipient(String name, String address) {
			_name = name;
			_address = address;
		}
		public String getName() {
			return _name;
		}
		public String getAddress() {
			return _address;
		}
	}
	public class Recipients extends LinkedList<Recipient> {
		private static final long serialVersionUID = 5412556903213657721L;
	}
	/**
	 * Written verbatim as a "name: value" line, with no encoding or folding, so a non-ASCII value
	 * or a line break in it goes out as is.
	 */
	public class ExHeader {
		private String 	_name;
		private String 	_value;
		
		public ExHeader(String name, String value) {
			_name = name;
			_value = value;
		}
		public String getName() {
			return _name;
		}
		public String getValue() {
			return _value;
		}
	}
	public class ExHeaders extends LinkedList<ExHeader> {
		private static final long serialVersionUID = -3321231235684005118L;
	}
	public class Attachment {
		private String	_name;
		private String	_contentType;
		private byte[]	_data;
		
		public Attachment(String name, String contentType, byte[] data) {
			_name = name;
			_contentType = contentType;
			_data = data;
		}
		/**
		 * Reads the whole file into memory; a file that cannot be opened or fully read throws.
		 */
		public Attachment(File file, String contentType) throws IOException {
			_name = file.getName();
			_contentType = contentType;
			InputStream is = new FileInputStream(file);
			try {
				long length = file.length();
				_data = new byte[(int)length];
		            
				int offset = 0;
				int numRead = 0;
				// read may return fewer bytes than asked for, so the loop keeps reading until the
				// buffer is full or the stream ends with -1.
				while(offset < _data.length
						&& (numRead = is.read(_data, offset, _data.length - offset)) >= 0)
				{
					offset += numRead;
				}

				if(offset < _data.length) {
					throw new IOException("Could not completely read file");
				}
			} finally {
				// Closing happens in finally so the file handle is released on the short-read
				// exception too.
				is.close();
			}
		}
		public String getName() {
			return _name;
		}
		public String getContentType() {
			return _contentType;
		}
		public byte[] getData() {
			return _data;
		}
	}
	public class Attachments extends LinkedList<Attachment> {
		private static final long serialVersionUID = -1562583346917603621L;
	}
}
