package tabs.mailer4.smtp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.UnaryOperator;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import org.subethamail.smtp.MessageHandler;
import org.subethamail.smtp.RejectException;
import org.subethamail.smtp.server.SMTPServer;

/**
 * A SubEthaSMTP server on 127.0.0.1 that keeps every message it receives. It refuses with 550 any
 * recipient whose address starts with "unknown@".
 */
class MailSink implements AutoCloseable {
	/**
	 * One transaction: envelope sender, recipients in RCPT order, and the raw DATA bytes.
	 */
	static class Mail {
		String from;
		final List<String> recipients = new ArrayList<>();
		byte[] data;

		MimeMessage message() throws MessagingException {
			// Parses the exact bytes the client sent, with an empty session.
			return new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(data));
		}
	}

	/**
	 * Synchronized because handlers add to it on server threads while the test thread reads it.
	 */
	final List<Mail> received = Collections.synchronizedList(new ArrayList<>());
	private final SMTPServer _server;

	/**
	 * options lets a test add authentication or TLS to the builder before build(); port 0 asks for
	 * any free port.
	 */
	MailSink(int port, UnaryOperator<SMTPServer.Builder> options) throws IOException {
		SMTPServer.Builder builder = SMTPServer.port(port)
				.bindAddress(InetAddress.getByName("127.0.0.1"))
				.messageHandlerFactory(context -> new MessageHandler() {
					// A new Mail per handler, so a transaction without DATA never reaches
					// received.
					private final Mail _mail = new Mail();

					public void from(String from) {
						_mail.from = from;
					}

					public void recipient(String recipient) throws RejectException {
						// The server replies 550, and the address is left out of recipients.
						if (recipient.startsWith("unknown@"))
							throw new RejectException(550, "<" + recipient + "> no such user");
						_mail.recipients.add(recipient);
					}

					public String data(InputStream data) throws IOException {
						_mail.data = data.readAllBytes();
						// Added only after all data is read, so received holds complete messages
						// only.
						received.add(_mail);
						return null;
					}

					public void done() {
					}
				});
		_server = options.apply(builder).build();
		_server.start();
	}

	MailSink() throws IOException {
		this(0, builder -> builder);
	}

	int port() {
		// Gives the real port when 0 was asked for.
		return _server.getPortAllocated();
	}

	Mail only() {
		// Fails with the count when zero or several messages arrived.
		if (received.size() != 1)
			throw new AssertionError("expected one message, received " + received.size());
		return received.get(0);
	}

	@Override
	public void close() {
		_server.stop();
	}
}
