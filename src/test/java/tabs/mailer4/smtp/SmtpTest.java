package tabs.mailer4.smtp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.subethamail.smtp.auth.LoginAuthenticationHandlerFactory;
import org.subethamail.smtp.auth.LoginFailedException;

import tabs.mailer4.smtp.util.SmtpSender4SecurePdf;

class SmtpTest {
	/**
	 * JUnit gives each test a fresh folder for its keystore and files.
	 */
	@TempDir
	Path _dir;

	/**
	 * DnsTest uses this too; callers add a body and may change the server name.
	 */
	static Smtp newSmtp(int port) {
		Smtp smtp = new Smtp();
		smtp.setServerName("127.0.0.1");
		smtp.setPort(port);
		smtp.setFromAddress("sender@example.test");
		smtp.addToAddr("to@example.test", "");
		smtp.setSubject("Hello");
		smtp.setCharset("utf-8");
		return smtp;
	}

	/**
	 * Returns the text of one part; throws ClassCastException if the message is not multipart or
	 * the part is not a String.
	 */
	static String body(MimeMessage message, int part) throws Exception {
		return (String)((MimeMultipart)message.getContent()).getBodyPart(part).getContent();
	}

	@Test
	void sendsHeadersBothBodiesAndBccInTheEnvelopeOnly() throws Exception {
		try (MailSink sink = new MailSink()) {
			Smtp smtp = new Smtp();
			smtp.setServerName("127.0.0.1");
			smtp.setPort(sink.port());
			smtp.setFromAddress("sender@example.test");
			smtp.setFromName("送信者");
			smtp.addToAddr("to@example.test", "To Name");
			smtp.addCcAddr("cc@example.test", "");
			// The Bcc address must appear in RCPT TO but nowhere in the message data, as the
			// asserts after send check.
			smtp.addBccAddr("bcc@example.test", "Hidden");
			smtp.setReplyTo("reply@example.test");
			smtp.setSubject("Monthly report");
			smtp.setPriority("1");
			smtp.setID("abc");
			smtp.setCampaignID("campaign-1");
			smtp.addHeader("X-Custom", "custom value");
			smtp.setCharset("Shift_JIS");
			smtp.setBodyText("本文です");
			smtp.setBodyHtml("<p>本文です</p>");
			smtp.send();

			MailSink.Mail mail = sink.only();
			assertEquals("sender@example.test", mail.from);
			// Envelope order is To, then Cc, then Bcc.
			assertEquals(List.of("to@example.test", "cc@example.test", "bcc@example.test"), mail.recipients);
			assertFalse(new String(mail.data, StandardCharsets.US_ASCII).contains("bcc@example.test"));

			MimeMessage message = mail.message();
			// The Japanese display name must come back the same after header encoding and parsing.
			assertEquals(new InternetAddress("sender@example.test", "送信者"), message.getFrom()[0]);
			assertEquals("Monthly report", message.getSubject());
			// A named address is written as a quoted name before the angle brackets, and an
			// unnamed one as the bracketed address alone.
			assertEquals("\"To Name\" <to@example.test>", message.getHeader("To", ","));
			assertEquals("<cc@example.test>", message.getHeader("Cc", ","));
			assertEquals("<reply@example.test>", message.getHeader("Reply-To", ","));
			assertEquals("TABS Mailer 4 Java", message.getHeader("X-Mailer", ","));
			assertEquals("1", message.getHeader("X-Priority", ","));
			// setID("abc") produces both the Message-ID and the X-TABS-MsgID header.
			assertEquals("abc@tabsmailer4Java", message.getHeader("Message-ID", ","));
			assertEquals("abc", message.getHeader("X-TABS-MsgID", ","));
			assertEquals("campaign-1", message.getHeader("X-TABS-Campaign", ","));
			assertEquals("custom value", message.getHeader("X-Custom", ","));

			// Text and HTML bodies together make multipart/alternative, text first, with each part
			// in base64 and labelled Shift_JIS.
			assertTrue(message.isMimeType("multipart/alternative"));
			MimeMultipart alternative = (MimeMultipart)message.getContent();
			assertEquals(2, alternative.getCount());
			for (int i = 0; i < 2; i++) {
				BodyPart part = alternative.getBodyPart(i);
				assertTrue(part.getContentType().contains("Shift_JIS"));
				assertEquals("base64", part.getHeader("Content-Transfer-Encoding")[0]);
			}
			assertTrue(alternative.getBodyPart(0).isMimeType("text/plain"));
			assertEquals("本文です", body(message, 0));
			assertTrue(alternative.getBodyPart(1).isMimeType("text/html"));
			assertEquals("<p>本文です</p>", body(message, 1));
		}
	}

	@Test
	void logsInWithAuthLoginAndReportsAWrongPassword() throws Exception {
		List<String> logins = new ArrayList<>();
		// Adds AUTH LOGIN to the sink; the handler records each user:password pair and rejects any
		// password other than secret.
		try (MailSink sink = new MailSink(0, builder -> builder.authenticationHandlerFactory(
				new LoginAuthenticationHandlerFactory((user, password, context) -> {
					logins.add(user + ":" + password);
					if (!"secret".equals(password))
						throw new LoginFailedException();
				})))) {
			Smtp smtp = newSmtp(sink.port());
			smtp.setSmtpAuthId("account");
			smtp.setSmtpAuthPassword("secret");
			smtp.send();
			assertEquals(List.of("account:secret"), logins);
			assertEquals(1, sink.received.size());

			smtp.setSmtpAuthPassword("wrong");
			// The 535 reply becomes an SMTP-typed exception with the server's code, and no second
			// message arrives.
			SmtpErrorException e = assertThrows(SmtpErrorException.class, smtp::send);
			assertEquals(SmtpErrorException.SMTP, e.getType());
			assertEquals(535, e.getCode());
			assertEquals(1, sink.received.size());
		}
	}

	@Test
	void sendsOverStartTls() throws Exception {
		Path keyStore = _dir.resolve("server.p12");
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "smtp", "-keyalg", "RSA", "-keysize", "2048", "-validity", "1",
				"-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
				"-keystore", keyStore.toString(), "-storepass", "changeit").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keyStore)) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "changeit".toCharArray());
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same keystore serves as trust store, so the client trusts the server's own
		// self-signed certificate.
		trustManagers.init(keys);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		// the client takes the default context, which now trusts the key made above
		SSLContext.setDefault(context);

		// requireTLS makes the sink refuse mail before STARTTLS, so a message arrives only if Smtp
		// upgraded the connection.
		try (MailSink sink = new MailSink(0, builder -> builder.requireTLS().startTlsSocketFactory(context))) {
			Smtp smtp = newSmtp(sink.port());
			smtp.setBodyText("over TLS");
			smtp.setUseTLS(true);
			smtp.send();
			assertEquals("over TLS", ((String)sink.only().message().getContent()).trim());
		}
	}

	@Test
	void attachesFilesAndFailsOnAMissingOne() throws Exception {
		Path file = _dir.resolve("report.bin");
		// i * 7 is truncated to a byte (i = 37 gives 259, stored as 3); because 7 is odd, 3000
		// bytes cover every byte value, so the attachment must pass through intact as binary.
		byte[] bytes = new byte[3000];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte)(i * 7);
		Files.write(file, bytes);
		try (MailSink sink = new MailSink()) {
			Smtp smtp = newSmtp(sink.port());
			smtp.setBodyText("see the file");
			smtp.addAttachFile(file.toString(), "application/octet-stream");
			smtp.send();

			MimeMessage message = sink.only().message();
			assertTrue(message.isMimeType("multipart/mixed"));
			// Part 0 is the text body and part 1 the attached file.
			BodyPart attachment = ((MimeMultipart)message.getContent()).getBodyPart(1);
			assertEquals("report.bin", attachment.getFileName());
			assertArrayEquals(bytes, attachment.getInputStream().readAllBytes());

			// Added to the same Smtp; the missing file makes the whole send fail with type GENERAL
			// and code 0.
			smtp.addAttachFile(_dir.resolve("missing.bin").toString(), "application/octet-stream");
			SmtpErrorException e = assertThrows(SmtpErrorException.class, smtp::send);
			assertEquals(SmtpErrorException.GENERAL, e.getType());
			assertEquals(0, e.getCode());
		}
	}

	@Test
	void readsABodyFileWithAByteOrderMarkAsUtf8AndAppendsTheTraceImage() throws Exception {
		Path file = _dir.resolve("body.html");
		// U+FEFF becomes the UTF-8 byte order mark; Shift_JIS is passed below, so the Japanese
		// text arrives intact only if the mark makes the file be read as UTF-8.
		Files.write(file, ("\uFEFF<p>日本語</p>").getBytes(StandardCharsets.UTF_8));
		try (MailSink sink = new MailSink()) {
			Smtp smtp = newSmtp(sink.port());
			smtp.setID("m1");
			smtp.setCampaignID("c1");
			smtp.loadBodyHtml(file.toString(), "Shift_JIS");
			smtp.setTraceURL("http://trace.example.test/open?list=7");
			smtp.send();

			String html = (String)sink.only().message().getContent();
			assertTrue(html.contains("<p>日本語</p>"), html);
			// The trace image follows the body, with campaign and msgid appended to the URL's
			// existing query with &.
			assertTrue(html.trim().endsWith("<p>日本語</p><img alt=\"trace\" src=\"http://trace.example.test/open?list=7&campaign=c1&msgid=m1\">"), html);
		}
	}

	@Test
	void reportsAClosedPortAndAClosedConnectionAsTcpErrors() throws Exception {
		int port;
		// A port that was bound and then released has no listener, so the connection is refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = socket.getLocalPort();
		}
		SmtpErrorException e = assertThrows(SmtpErrorException.class, () -> newSmtp(port).send());
		assertEquals(SmtpErrorException.TCP, e.getType());
		assertEquals(10024, e.getCode());

		// a server that closes the connection without a greeting
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// Accepts and closes at once, so the client reaches end of stream where it expects the
			// 220 greeting.
			new Thread(() -> {
				try (Socket socket = listener.accept()) {
				} catch (Exception ignored) {
				}
			}).start();
			e = assertThrows(SmtpErrorException.class, () -> newSmtp(listener.getLocalPort()).send());
			assertEquals(SmtpErrorException.TCP, e.getType());
		}
	}

	@Test
	void sendsAn8bitBodyWithNonAsciiTextAndLinesStartingWithDots() throws Exception {
		try (MailSink sink = new MailSink()) {
			Smtp smtp = newSmtp(sink.port());
			// Although qp is requested, the non-ASCII body arrives marked 8bit.
			smtp.setEncoding("qp");
			// The lines "." and "..dots" must be dot-stuffed on the wire and unstuffed by the
			// server; a lone dot sent unstuffed would end DATA early.
			smtp.setBodyText("日本語\r\n.\r\n..dots\r\nend");
			smtp.send();

			MimeMessage message = sink.only().message();
			assertEquals("8bit", message.getHeader("Content-Transfer-Encoding")[0]);
			assertEquals("日本語\r\n.\r\n..dots\r\nend", ((String)message.getContent()).trim());
		}
	}

	@Test
	void sendsRelatedFilesInsideMultipartRelated() throws Exception {
		// Image bytes that are written to logo.png and later compared only for equality.
		byte[] png = Base64.getDecoder().decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
		Path file = _dir.resolve("logo.png");
		Files.write(file, png);
		try (MailSink sink = new MailSink()) {
			Smtp smtp = newSmtp(sink.port());
			smtp.setBodyText("logo");
			smtp.setBodyHtml("<img src=\"cid:logo.png\">");
			// Its Content-ID is the file name, which matches the cid: reference in the HTML.
			smtp.addRelatedFile(file.toString());
			smtp.send();

			MimeMessage message = sink.only().message();
			// The related file sits inside the HTML branch: the alternative holds the text, then a
			// multipart/related with the HTML followed by the image.
			assertTrue(message.isMimeType("multipart/alternative"));
			BodyPart html = ((MimeMultipart)message.getContent()).getBodyPart(1);
			assertTrue(html.isMimeType("multipart/related"));
			MimeMultipart related = (MimeMultipart)html.getContent();
			assertEquals(2, related.getCount());
			assertEquals("<img src=\"cid:logo.png\">", related.getBodyPart(0).getContent());
			BodyPart image = related.getBodyPart(1);
			assertTrue(image.isMimeType("image/png"));
			assertEquals("<logo.png>", image.getHeader("Content-ID")[0]);
			assertArrayEquals(png, image.getInputStream().readAllBytes());
		}
	}

	@Test
	void reusedSmtpWritesEachGeneratedHeaderOnce() throws Exception {
		try (MailSink sink = new MailSink()) {
			Smtp smtp = newSmtp(sink.port());
			smtp.setBodyText("first");
			// Schedule and priority 1 add X-TABS-Schedule and X-Priority to the first message.
			smtp.setSchedule(new Date());
			smtp.setPriority("1");
			smtp.send();

			smtp.clearRecipients();
			smtp.addToAddr("second@example.test", "");
			smtp.setBodyText("second");
			// Priority 3 leaves out X-Priority, as the assert on the second message shows.
			smtp.setPriority("3");
			smtp.send();

			assertEquals(2, sink.received.size());
			MailSink.Mail second = sink.received.get(1);
			assertEquals(List.of("second@example.test"), second.recipients);
			MimeMessage message = second.message();
			// One of each generated header shows that the second send does not pile up headers
			// left over from the first.
			assertEquals(1, message.getHeader("X-TABS-Schedule").length);
			assertNull(message.getHeader("X-Priority"));
			assertEquals(1, message.getHeader("Message-ID").length);
		}
	}

	/** A server that writes each line of its greeting and EHLO reply on its own, with a pause between them. */
	@Test
	void readsAMultiLineGreetingAndEhloReplyThatArriveInPieces() throws Exception {
		// The server compares the client's AUTH LOGIN lines with these base64 strings.
		String account = Base64.getEncoder().encodeToString("account".getBytes(StandardCharsets.US_ASCII));
		String password = Base64.getEncoder().encodeToString("secret".getBytes(StandardCharsets.US_ASCII));
		List<String> seen = new ArrayList<>();
		// Backlog 2 for two sessions in turn: Smtp first, then SmtpSender4SecurePdf.
		try (ServerSocket listener = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"))) {
			Thread server = new Thread(() -> {
				for (int session = 0; session < 2; session++) {
					try (Socket socket = listener.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
						OutputStream out = socket.getOutputStream();
						// The greeting's two lines go out 100 ms apart, so a client must keep
						// reading after the 220- continuation line until the final 220 arrives.
						out.write("220-pieces ESMTP\r\n".getBytes(StandardCharsets.US_ASCII));
						out.flush();
						Thread.sleep(100);
						out.write("220 ready\r\n".getBytes(StandardCharsets.US_ASCII));
						String line;
						while ((line = in.readLine()) != null) {
							seen.add(line);
							List<String> reply = List.of("250 OK");
							if (line.startsWith("EHLO"))
								reply = List.of("250-pieces", "250-AUTH LOGIN", "250 HELP");
							else if (line.equals("AUTH LOGIN") || line.equals(account))
								reply = List.of("334 go on");
							else if (line.equals(password))
								reply = List.of("235 welcome");
							else if (line.equals("DATA")) {
								out.write("354 go on\r\n".getBytes(StandardCharsets.US_ASCII));
								// Reads the message up to the lone dot; the default 250 OK is then
								// written as the reply.
								while (!".".equals(in.readLine()))
									;
							} else if (line.equals("QUIT"))
								reply = List.of("221 bye");
							for (String part : reply) {
								out.write((part + "\r\n").getBytes(StandardCharsets.US_ASCII));
								out.flush();
								// Only multi-line replies pause after each line, so the EHLO reply
								// arrives in three pieces.
								if (reply.size() > 1)
									Thread.sleep(100);
							}
							// Ends this session so the outer loop can accept the next client.
							if (line.equals("QUIT"))
								break;
						}
					} catch (Exception e) {
						seen.add(e.toString());
					}
				}
			});
			server.start();

			Smtp smtp = newSmtp(listener.getLocalPort());
			smtp.setBodyText("pieces");
			smtp.setSmtpAuthId("account");
			smtp.setSmtpAuthPassword("secret");
			smtp.send();

			SmtpSender4SecurePdf pdf = new SmtpSender4SecurePdf();
			pdf.connect("127.0.0.1", listener.getLocalPort());
			pdf.authenticate("sender@example.test", "account", "secret");
			pdf.close();
			server.join(5000);
		}
		// The password line appears twice only if both clients got through the split greeting and
		// EHLO reply to the end of AUTH LOGIN.
		assertEquals(2, seen.stream().filter(password::equals).count(), seen.toString());
	}
}
