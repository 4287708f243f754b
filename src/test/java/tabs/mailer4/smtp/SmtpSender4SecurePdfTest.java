/*
 * Tests SmtpSender4SecurePdf against stubs/SecurePdfMailServer.java, run as a separate java
 * process on a free port. The process accepts account "account" with password "secret" and saves
 * each message it receives into a temporary folder. One test sends a MsgMaker message and compares
 * the single saved file with the bytes sent. Another checks the error type and code for a wrong
 * password and for a port without a listener. The last uses a socket server in this process that
 * stops writing after its greeting, to show that authenticate fails with a TCP error and that
 * close() still sends QUIT and closes the socket.
 */
package tabs.mailer4.smtp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tabs.mailer4.smtp.util.BufferOutputStream;
import tabs.mailer4.smtp.util.MsgMaker;
import tabs.mailer4.smtp.util.SmtpSender4SecurePdf;

/** Runs against the stand-in in stubs/, started the way the README starts it. */
class SmtpSender4SecurePdfTest {
	@TempDir
	static Path _folder;
	static Process _server;
	static int _port;

	/**
	 * Binds an ephemeral port and closes it; the number is then free for the server process, or,
	 * in the wrong-password test, a port with nothing listening.
	 */
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return socket.getLocalPort();
		}
	}

	@BeforeAll
	static void startStandIn() throws Exception {
		_port = freePort();
		// Runs the server's source file with this JVM's own java launcher; stderr is inherited
		// while stdout stays piped for the ready line.
		_server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/SecurePdfMailServer.java", String.valueOf(_port), "account", "secret", _folder.toString())
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Blocks until the server prints that it listens, so no test connects too early.
		String ready = new BufferedReader(new InputStreamReader(_server.getInputStream())).readLine();
		assertEquals("listening on 127.0.0.1:" + _port, ready);
	}

	@AfterAll
	static void stopStandIn() {
		_server.destroy();
	}

	@Test
	void sendsAMsgMakerMessageByteForByte() throws Exception {
		BufferOutputStream out = new BufferOutputStream(4096);
		MsgMaker maker = new MsgMaker(out);
		maker.setFrom("sender@example.test", "");
		maker.getTo().add(maker.new Recipient("", "to@example.test"));
		maker.setSubject("secure");
		maker.setTextBody("to be made into a PDF");
		assertTrue(maker.makeMailMessage());

		SmtpSender4SecurePdf sender = new SmtpSender4SecurePdf();
		sender.connect("127.0.0.1", _port);
		sender.authenticate("sender@example.test", "account", "secret");
		// Sends the finished bytes from the buffer, which the saved file must match byte for byte.
		sender.send(out.getBytes());
		sender.close();

		List<Path> saved;
		try (Stream<Path> files = Files.list(_folder)) {
			saved = files.collect(Collectors.toList());
		}
		assertEquals(1, saved.size());
		assertArrayEquals(out.getBytes(), Files.readAllBytes(saved.get(0)));
	}

	@Test
	void reportsAWrongPasswordAndAClosedPort() throws Exception {
		SmtpSender4SecurePdf sender = new SmtpSender4SecurePdf();
		sender.connect("127.0.0.1", _port);
		SecurePdfMailErrorException e = assertThrows(SecurePdfMailErrorException.class,
				() -> sender.authenticate("sender@example.test", "account", "wrong"));
		assertEquals(SmtpErrorException.SMTP, e.getType());
		// The 535 from the server's AUTH LOGIN reply arrives as the exception code, with type
		// SMTP.
		assertEquals(535, e.getCode());
		sender.close();

		int closed = freePort();
		e = assertThrows(SecurePdfMailErrorException.class, () -> new SmtpSender4SecurePdf().connect("127.0.0.1", closed));
		assertEquals(SmtpErrorException.TCP, e.getType());
		// The same TCP type and code 10024 that SmtpTest expects from Smtp for a refused
		// connection.
		assertEquals(10024, e.getCode());
	}

	/** A server that stops writing after the greeting, but still reads what the client sends. */
	@Test
	void reportsAConnectionClosedByTheServerAndStillClosesTheSocket() throws Exception {
		// Written by the server thread and read only after join.
		List<String> seen = new ArrayList<>();
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Thread server = new Thread(() -> {
				try (Socket socket = listener.accept()) {
					// The 5-second timeout ends a read that would otherwise wait forever; the
					// exception text is recorded instead.
					socket.setSoTimeout(5000);
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
					socket.getOutputStream().write("220 ESMTP\r\n".getBytes(StandardCharsets.US_ASCII));
					seen.add(in.readLine());
					// Half-closes the socket: the client reads end of stream while waiting for the
					// EHLO reply, yet the server can still read what the client sends.
					socket.shutdownOutput();
					seen.add(in.readLine());
					// String.valueOf turns the end-of-stream null into "null", which shows that
					// the client closed its socket after QUIT.
					seen.add(String.valueOf(in.readLine()));
				} catch (IOException e) {
					seen.add(e.toString());
				}
			});
			server.start();

			SmtpSender4SecurePdf sender = new SmtpSender4SecurePdf();
			sender.connect("127.0.0.1", listener.getLocalPort());
			SecurePdfMailErrorException e = assertThrows(SecurePdfMailErrorException.class,
					() -> sender.authenticate("sender@example.test", "account", "secret"));
			assertEquals(SmtpErrorException.TCP, e.getType());
			// QUIT gets no reply either; the socket is closed all the same, so the server reads its end
			sender.close();
			// Waits for the server thread so that seen is complete before the check below.
			server.join(10000);
		}
		assertEquals(List.of("EHLO example.test", "QUIT", "null"), seen);
	}
}
