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
		byte[] retval = (byte[])null;
		try {
			// Characters outside US-ASCII are replaced here, so added text should already be
			// ASCII, such as MIME-encoded words.
			retval = _sb.toString().getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return retval;
	}

}
