package tabs.mailer4.smtp.util;

import java.io.UnsupportedEncodingException;

public class BufferOutputStream extends MimeOutputStream {
	private StringBuilder _sb;

	public BufferOutputStream(int capacity) {
		_sb = new StringBuilder(capacity);
	}

	public void add(String text) {
		_sb.append(text);
	}

	public void add(String format, Object ...args) {
		add(String.format(format, args));
	}

	public byte[] getBytes() {
		byte[] retval = null;
		try {
			// Each char up to 0xFF becomes the byte of that value, so 8bit parts are added one
			// char a byte; chars above 0xFF are replaced.
			retval = _sb.toString().getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return retval;
	}

}
