/*
 * Checks MsgMaker's raw output by writing into a BufferOutputStream, reading the bytes back as
 * ISO-8859-1 and parsing them with Jakarta Mail. The single test covers a Japanese subject split
 * into encoded words, recipients with an empty address left out, and a multipart/report with a
 * delivery-status part and an 8bit message/rfc822 part. It also covers CRLF line ends, and checks
 * that reset() clears the message so that a second makeMailMessage() appends a plain message after
 * the first in the same buffer.
 */
package tabs.mailer4.smtp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.mail.BodyPart;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.jupiter.api.Test;

import tabs.mailer4.smtp.util.BufferOutputStream;
import tabs.mailer4.smtp.util.MsgMaker;

class MsgMakerTest {
	/**
	 * ISO-8859-1 turns each char below 256 back into one byte, so the parser sees the bytes the
	 * maker wrote.
	 */
	static MimeMessage parse(String text) throws Exception {
		return new MimeMessage(Session.getInstance(new Properties()),
				new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)));
	}

	@Test
	void writesReportsRfc822AttachmentsFoldedSubjectsAndSkipsEmptyRecipients() throws Exception {
		BufferOutputStream out = new BufferOutputStream(8192);
		MsgMaker maker = new MsgMaker(out);
		// 41 characters of three UTF-8 bytes each, enough to need three encoded words.
		String subject = "あいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむめもやゆよらりる";
		maker.setFrom("postmaster@example.test", "");
		maker.setSubject(subject);
		maker.getTo().add(maker.new Recipient("", "first@example.test"));
		// A name with an empty address; the To check below shows it is dropped.
		maker.getTo().add(maker.new Recipient("Nobody", ""));
		maker.getTo().add(maker.new Recipient("", "second@example.test"));
		maker.setTextBody("delivery report");
		String status = "Reporting-MTA: dns; example.test\r\n";
		String eml = "Subject: original\r\n\r\noriginal body 本文\r\n";
		maker.getAttachments().add(maker.new Attachment("status.txt", "message/delivery-status",
				status.getBytes(StandardCharsets.US_ASCII)));
		maker.getAttachments().add(maker.new Attachment("original.eml", "message/rfc822",
				eml.getBytes(StandardCharsets.UTF_8)));
		// An Attachment from a missing file throws in its constructor, before makeMailMessage.
		assertThrows(IOException.class, () -> maker.new Attachment(new File("missing.eml"), "message/rfc822"));
		assertTrue(maker.makeMailMessage());
		// ISO-8859-1 keeps each byte as one char, so the 8bit attachment can be compared byte for byte
		String text = new String(out.getBytes(), StandardCharsets.ISO_8859_1);
		// Once every CRLF is removed, any remaining LF would be a line ended by LF alone.
		assertFalse(text.replace("\r\n", "").contains("\n"), "every line ends with CRLF");

		// Looks only between Subject: and To:, capturing the base64 text of each utf-8 B encoded
		// word.
		Matcher words = Pattern.compile("=\\?utf-8\\?B\\?([^?]+)\\?=").matcher(text.substring(text.indexOf("Subject:"), text.indexOf("To:")));
		List<Integer> lengths = new ArrayList<>();
		StringBuilder decoded = new StringBuilder();
		while (words.find()) {
			String word = new String(Base64.getDecoder().decode(words.group(1)), StandardCharsets.UTF_8);
			lengths.add(word.length());
			decoded.append(word);
		}
		// The first two words carry 16 characters each (48 UTF-8 bytes, 64 base64 characters), and
		// the last carries the remaining 9 of the 41.
		assertEquals(Arrays.asList(16, 16, 9), lengths);
		assertEquals(subject, decoded.toString());

		MimeMessage message = parse(text);
		assertEquals(subject, message.getSubject());
		// Only the two real addresses remain, the second on a tab-indented continuation line.
		assertEquals("<first@example.test>,\r\n\t<second@example.test>", message.getHeader("To", ","));
		assertTrue(message.isMimeType("multipart/report"));
		assertTrue(message.getContentType().contains("report-type=delivery-status"));
		MimeMultipart parts = (MimeMultipart)message.getContent();
		// Text body, delivery-status and the rfc822 message, in the order they were added.
		assertEquals(3, parts.getCount());
		BodyPart rfc822 = parts.getBodyPart(2);
		assertEquals("8bit", rfc822.getHeader("Content-Transfer-Encoding")[0]);
		// The rfc822 bytes, UTF-8 included, appear in the output unchanged.
		assertTrue(text.contains(new String(eml.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1)));

		// reset() empties the message, and the next one is appended to the same buffer
		maker.reset();
		maker.setTextBody("plain");
		assertTrue(maker.makeMailMessage());
		// Skipping the first message's length shows that the second was appended and did not
		// overwrite it.
		String next = new String(out.getBytes(), StandardCharsets.ISO_8859_1).substring(text.length());
		MimeMessage second = parse(next);
		assertTrue(second.isMimeType("text/plain"));
		// reset() also emptied the To list.
		assertNull(second.getHeader("To"));
		assertEquals("plain", ((String)second.getContent()).trim());
	}
}
