/*
 * A stand-in for the Secure PDF mail server, which no package serves. It makes no PDF: it answers
 * the commands that SmtpSender4SecurePdf sends (EHLO, AUTH LOGIN, PDATA, QUIT) on 127.0.0.1 and
 * saves each message it receives, byte for byte, as a new file in a folder.
 *
 * java stubs/SecurePdfMailServer.java PORT ACCOUNT PASSWORD FOLDER
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

public class SecurePdfMailServer {
	private final String _account;
	private final String _password;
	private final Path _folder;

	public SecurePdfMailServer(String account, String password, Path folder) {
		_account = account;
		_password = password;
		_folder = folder;
	}

	public static void main(String[] args) throws IOException {
		SecurePdfMailServer server = new SecurePdfMailServer(args[1], args[2], Files.createDirectories(Paths.get(args[3])));
		try (ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"))) {
			System.out.println("listening on 127.0.0.1:" + listener.getLocalPort());
			while (true) {
				Socket socket = listener.accept();
				new Thread(() -> server.serve(socket)).start();
			}
		}
	}

	private void serve(Socket socket) {
		try (socket) {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			reply(out, "220 localhost ESMTP Secure PDF mail stand-in");
			String line;
			while ((line = readLine(in)) != null) {
				String command = line.toUpperCase();
				if (command.startsWith("EHLO ")) {
					reply(out, "250-localhost\r\n250-AUTH LOGIN\r\n250 PDATA");
				} else if (command.equals("AUTH LOGIN")) {
					reply(out, "334 VXNlcm5hbWU6");
					String account = decode(readLine(in));
					reply(out, "334 UGFzc3dvcmQ6");
					String password = decode(readLine(in));
					reply(out, _account.equals(account) && _password.equals(password)
							? "235 authentication succeeded" : "535 authentication failed");
				} else if (command.startsWith("PDATA ")) {
					int length = Integer.parseInt(line.substring(6).trim());
					reply(out, "354 send " + length + " bytes");
					byte[] data = in.readNBytes(length);
					Path file = Files.createTempFile(_folder, "message-", ".eml");
					Files.write(file, data);
					reply(out, "250 saved " + file.getFileName());
				} else if (command.equals("QUIT")) {
					reply(out, "221 bye");
					return;
				} else {
					reply(out, "502 command not implemented");
				}
			}
		} catch (IOException | RuntimeException e) {
			System.err.println(e);
		}
	}

	private static String decode(String line) {
		return line == null ? null : new String(Base64.getDecoder().decode(line), StandardCharsets.UTF_8);
	}

	/** Reads one line up to CRLF byte by byte, so that what follows PDATA stays in the stream. */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
		}
		return (c == -1 && line.size() == 0) ? null : line.toString(StandardCharsets.US_ASCII);
	}

	private static void reply(OutputStream out, String text) throws IOException {
		out.write((text + "\r\n").getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}
}
