/*
 * Delivers one message over SMTP on a plain client socket, sending the protocol command by command
 * and turning unexpected reply codes and I/O failures into SmtpErrorException. send and checkRcpt
 * each start with connect. It dials a literal address directly, or looks up MX and then A records
 * and tries each address in turn, then reads the 220 greeting and notes whether it mentions ESMTP.
 * The command methods all use the socket, writer, reader and last reply held in fields, so one
 * sender carries one conversation at a time and every command must come after connect. After
 * STARTTLS these fields are replaced by their TLS counterparts, so later commands go over the
 * encrypted channel.
 */
package tabs.mailer4.smtp.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedList;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import biz.source_code.base64Coder.Base64Coder;

import tabs.mailer4.smtp.Smtp;
import tabs.mailer4.smtp.SmtpErrorException;

public class SmtpSender {

	/**
	 * Replaced by the TLS socket after STARTTLS; a socket left over from an earlier call is closed
	 * at the start of connect.
	 */
	private Socket _socket;
	private OutputStream _writer;

	private BufferedReader _reader;

	/**
	 * Last reply received; after the greeting it holds the lower-cased greeting text.
	 */
	private String _response;

	/**
	 * Multiplied by 1000 and used as both the connect timeout and the read timeout, so 30 gives
	 * 30000 ms for each.
	 */
	private int _timeoutSec;

	/**
	 * Out-parameter that connect fills with the address it is dialling.
	 */
	public class ServerIp {
		private String _value = "";

		public void setValue(String value) {
			_value = value;
		}

		public String getValue() {
			return this._value;
		}
	}

	/**
	 * Out-parameter that connect sets to true when the greeting contains "esmtp" in any letter
	 * case.
	 */
	public class Esmtp {
		private boolean _value = false;

		public void setValue(boolean value) {
			_value = value;
		}

		public boolean getValue() {
			return this._value;
		}
	}

	/**
	 * Per java.net.Socket, a value of 0 means neither connecting nor reading ever times out.
	 */
	public SmtpSender(int timeoutSec) {
		this._timeoutSec = timeoutSec;
	}

	/**
	 * Runs one whole delivery: greeting, EHLO or HELO, optional STARTTLS and AUTH LOGIN, MAIL
	 * FROM, one RCPT per recipient, DATA and QUIT. A failing step throws and skips the remaining
	 * steps, and the finally block closes the connection in either case.
	 */
	public void send(String server, int port, boolean useTLS, String authAccount, String authPasswd, String account,
			LinkedList<Smtp.Recipient> recipientList, byte[] data) throws SmtpErrorException {

		// An account without '@' yields null, which String.format writes as the text "null" in the
		// greeting.
		String domain = getDomain(account);

		ServerIp serverIp = new ServerIp();

		Esmtp esmtp = new Esmtp();

		try {

			connect(server, port, _timeoutSec, serverIp, esmtp);

			// STARTTLS and AUTH are extensions offered only after EHLO, so EHLO is used whenever
			// TLS is required, even if the greeting did not advertise ESMTP.
			if (esmtp.getValue() || useTLS) {

				this.ehloCommand(domain);

				if (useTLS) {
					this.startTLSCommand();

					// The TLS handshake resets the session, so the client greets again over the
					// encrypted channel before authenticating.
					this.ehloCommand(domain);
				}

				// Authentication runs only when both account and password are non-empty; a null
				// for either throws NullPointerException here.
				if (!authAccount.equalsIgnoreCase("") && !authPasswd.equalsIgnoreCase("")) {
					this.authCommand();
					this.authUserCommand(authAccount);
					this.authPasswdCommand(authPasswd);
				}
			} else {
				this.heloCommand(domain);
			}

			this.mailCommand(account);

			// Recipients are sent one at a time, and the first one refused throws before DATA, so
			// the body is sent only if every recipient was accepted.
			for (Smtp.Recipient recipient : recipientList) {
				this.rcptCommand(recipient.getAddress());
			}

			this.dataCommand(data);

			this.quitCommand();
		}

		finally {
			// A close failure is swallowed so it does not replace the exception thrown by the
			// protocol steps.
			try {
				_reader.close();
				_writer.close();
				_socket.close();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Asks the recipient domain's mail server, on port 25, whether it accepts `to` by sending
	 * HELO, MAIL FROM and RCPT TO without DATA. Returns true when every step passes and the
	 * connection closes, and false when a step fails but cleanup succeeds.
	 */
	public boolean checkRcpt(String from, String to) throws SmtpErrorException {
		String domain = getDomain(from);

		String connectDomain = getDomain(to);

		ServerIp serverIp = new ServerIp();

		Esmtp esmtp = new Esmtp();

		try {

			connect(connectDomain, 25, _timeoutSec, serverIp, esmtp);

			this.heloCommand(domain);

			this.mailCommand(from);
			this.rcptCommand(to);

			this.quitCommand();
		} catch (Throwable e) {
			// If a step failed and then closing also throws, for example on a sender that never
			// connected because DNS failed, the original error is rethrown instead of returning
			// false.
			try {
				_reader.close();
				_writer.close();
				_socket.close();

				return false;
			} catch (Exception e1) {
				throw e;
			}
		}

		// Here the recipient was accepted, yet a failure while closing still makes the result
		// false.
		try {
			_reader.close();
			_writer.close();
			_socket.close();

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private String getDomain(String addr) {

		int index = addr.indexOf('@');

		if (index != -1) {
			return addr.substring(index + 1);
		}

		return null;
	}

	private int getSmtpRetCode(String rcv) throws SmtpErrorException {
		// a closed connection reads as null, and a short or garbled line has no code
		try {
			// For example, "250-mail.example" parses to 250, while a line shorter than three
			// characters or not starting with digits becomes a TCP error with code 0.
			return Integer.parseInt(rcv.substring(0, 3));
		} catch (RuntimeException e) {
			makeTcpError(0, String.format("Bad response(%s)", rcv));
			return 0;
		}
	}

	private String readReply() throws IOException {
		// a reply of several lines ends with the line that has no '-' after its code
		String reply = _reader.readLine();
		String line = reply;
		while (line != null && line.startsWith("-", 3)) {
			line = _reader.readLine();
			// Continuation lines are joined with no separator: "250-a.example" then "250 STARTTLS"
			// become "250-a.example250 STARTTLS". If the connection closes partway, the text
			// "null" is appended and the loop stops.
			reply += line;
		}
		return reply;
	}

	/**
	 * Always throws; the description joins the command name and the reply, e.g. "RCPT:550 no such
	 * user".
	 */
	private void makeSmtpError(String func, int retCode, String msg) throws SmtpErrorException {
		SmtpErrorException se = new SmtpErrorException();

		se.setType(SmtpErrorException.SMTP);
		se.setCode(retCode);
		se.setDescription(String.format("%s:%s", func, msg));

		throw se;
	}

	/**
	 * Always throws; used for socket failures and for reply lines that have no code.
	 */
	private void makeTcpError(int errorCode, String msg) throws SmtpErrorException {
		SmtpErrorException se = new SmtpErrorException();

		se.setType(SmtpErrorException.TCP);
		se.setCode(errorCode);
		se.setDescription(msg);

		throw se;
	}

	/**
	 * Always throws; used when neither an MX nor an A lookup gives addresses.
	 */
	private void makeDnsError(int errorCode, String msg) throws SmtpErrorException {
		SmtpErrorException se = new SmtpErrorException();

		se.setType(SmtpErrorException.DNS);
		se.setCode(errorCode);
		se.setDescription(msg);

		throw se;
	}

	/**
	 * Opens the connection and requires a 220 greeting. A server name with no ASCII letter is
	 * dialled as a literal address, and any other name goes through DNS.
	 */
	private void connect(String server, int port, int timeoutSec, ServerIp serverIp, Esmtp esmtp)
			throws SmtpErrorException {

		// Closing the old socket first keeps a reused sender from holding two connections; a
		// failure to close is only printed.
		if (_socket != null) {
			try {
				_socket.close();
			} catch (IOException e1) {

				e1.printStackTrace();
			}
		}

		// A server name without letters is taken as a literal IP address
		boolean isIP = true;

		String upper = server.toUpperCase();

		for (int i = 0; i < upper.length(); i++) {
			int ch = upper.charAt(i);

			if ((ch >= 'A') && (ch <= 'Z')) {
				isIP = false;

				break;
			}
		}

		if (isIP) {

			try {
				_socket = new Socket();

				// Binding to port 0 lets the system pick a free local port on any local address
				// before connecting.
				_socket.bind(new InetSocketAddress(0));

				serverIp.setValue(server);

				_socket.connect(new InetSocketAddress(server, port), timeoutSec * 1000);

				_socket.setSoTimeout(timeoutSec * 1000);

				_writer = _socket.getOutputStream();
				_reader = new BufferedReader(new InputStreamReader(_socket.getInputStream()));

				_response = readReply();

				int responseRetCode = getSmtpRetCode(_response);

				if (responseRetCode != 220) {

					makeSmtpError("GREETING", responseRetCode, _response);
				} else {
					// Lower-casing lets "ESMTP" match in any letter case.
					_response = _response.toLowerCase();

					if (_response.indexOf("esmtp") != -1) {
						esmtp.setValue(true);
					}

					return;
				}
			} catch (IOException e) {

				// Connect and read timeouts surface as IOException and are reported here as TCP
				// error 10024.
				makeTcpError(10024,
						String.format("Connect failure to %1$s (%2$s)", server, e.getMessage()));
			}
		} else {

			DnsQuery dns = new DnsQuery();

			// The A lookup is tried only when the MX lookup reports failure.
			DnsQuery.IpLookuped ipLookuped = dns.lookupMX(server);

			if (!ipLookuped.dnsStatus) {
				ipLookuped = dns.lookupA(server);
			}

			// Needs both a successful status and a non-null list; otherwise a DNS error carries
			// the resolver's message.
			if (ipLookuped.dnsStatus && ipLookuped.ipList != null) {
				int tried = 0;

				for (String ip : ipLookuped.ipList) {
					try {
						_socket = new Socket();

						_socket.bind(new InetSocketAddress(0));

						serverIp.setValue(ip);

						_socket.connect(new InetSocketAddress(ip, port), timeoutSec * 1000);

						_socket.setSoTimeout(timeoutSec * 1000);

						_writer = _socket.getOutputStream();
						_reader = new BufferedReader(new InputStreamReader(_socket.getInputStream()));

						_response = readReply();

						int responseRetCode = getSmtpRetCode(_response);

						if (responseRetCode != 220) {
							makeSmtpError("GREETING", responseRetCode, _response);
							break;
						} else {

							_response = _response.toLowerCase();

							if (_response.indexOf("esmtp") != -1) {
								esmtp.setValue(true);
							}

							return;
						}
					} catch (IOException e) {
						// tried counts failed addresses, and only the last failure raises an
						// error. With addresses a, b and c, failures one and two move on, and the
						// third reports "a, b, c" along with the last exception's message.
						if (++tried < ipLookuped.ipList.size()) {
							continue;
						}

						String errIps = "";

						int index = 0;

						// The first address starts the text, and each later one is added after ",
						// ".
						for (String errIp : ipLookuped.ipList) {
							if (index++ == 0) {
								errIps = errIp;
								continue;
							}

							errIps = errIps + ", " + errIp;
						}

						makeTcpError(10024,
								String.format("Connect failure to %1$s(%2$s) (%3$s)", server, errIps,
										e.getMessage()));
					}
				}

			} else {
				makeDnsError(0, String.format("DNS lookup failure for %s (%s)", server, ipLookuped.errorMsg));
			}
		}
	}

	private void startTLSCommand() throws SmtpErrorException {
		try {
			this._writer.write("STARTTLS".getBytes("US-ASCII"));
			this._writer.write("\r\n".getBytes("US-ASCII"));

			_response = this._reader.readLine();

			int responseRetCode = getSmtpRetCode(_response);

			if (responseRetCode != 220) {
				makeSmtpError("STARTTLS", responseRetCode, _response);
			}

			SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
			SSLSocket sslSocket = (SSLSocket) factory.createSocket(_socket,
					_socket.getInetAddress().getHostAddress(), _socket.getPort(), true);
			sslSocket.setUseClientMode(true);
			sslSocket.startHandshake();

			// From here on every command written through _writer and read through _reader goes
			// over TLS.
			_socket = sslSocket;
			_writer = _socket.getOutputStream();
			_reader = new BufferedReader(new InputStreamReader(_socket.getInputStream()));

		} catch (IOException e) {
			makeTcpError(0, String.format("HELO: TCP/IP Error(%s)", e.getMessage()));
		}
	}

	private void heloCommand(String domain) throws SmtpErrorException {
		try {
			this._writer.write(String.format("HELO %s", domain).getBytes("US-ASCII"));
			this._writer.write("\r\n".getBytes("US-ASCII"));

			_response = this._reader.readLine();

			int responseRetCode = getSmtpRetCode(_response);

			if (responseRetCode != 250) {
				makeSmtpError("HELO", responseRetCode, _response);
			}

		} catch (IOException e) {
			makeTcpError(0, String.format("HELO: TCP/IP Error(%s)", e.getMessage()));
		}
	}

	/**
	 * Uses readReply because the EHLO reply lists its extensions over several lines; returns true
	 * on 250, and any other code throws.
	 */
	private boolean ehloCommand(String domain) throws SmtpErrorException {
		try {
			this._writer.write(String.format("EHLO %s", domain).getBytes("US-ASCII"));
			this._writer.write("\r\n".getBytes("US-ASCII"));

			_response = readReply();

			int responseRetCode = getSmtpRetCode(_response);

			if (responseRetCode != 250) {
				makeSmtpError("EHLO", responseRetCode, _response);
			} else {
				return true;
			}

		} catch (IOException e) {
			makeTcpError(0, String.format("EHLO: TCP/IP Error(%s)", e.getMessage()));
		}

		return false;
	}

	/**
	 * Starts LOGIN authentication, and the server must answer with a 334 prompt.
	 */
	private void authCommand() throws SmtpErrorException {
		try {
			this._writer.write("AUTH LOGIN".getBytes("US-ASCII"));
			this._writer.write("\r\n".getBytes("US-ASCII"));

			_response = this._reader.readLine();

			int responseRetCode = getSmtpRetCode(_response);

			if (responseRetCode != 334) {
				makeSmtpError("AUTH", responseRetCode, _response);
			}

		} catch (IOException e) {
			makeTcpError(0, String.format("AUTH: TCP/IP Error(%s)", e.getMessage()));
		}
	}

	/**
	 * Sends the user name in base64 and expects the 334 prompt for the password.
	 */
	private void authUserCommand(String user) throws SmtpErrorException {
		try {
			String encodedUser = Base64Coder.encodeString(user);

			this._writer.write(encodedUser.getBytes("US-ASCII"));
			this._writer.write("\r\n".getBytes("US-ASCII"));

			_response = this._reader.readLine();

			int responseRetCode = getSmtpRetCode(_response);

			if (responseRetCode != 334) {
				makeSmtpError("AUTH", responseRetCode, _response);
			}
		} catch (IOException e) {
			makeTcpError(0, String.format("AUTH: TCP/IP Error(%s)", e.getMessage()));
		}
	}

	/**
	 * Sends the password in base64; 235 means authentication succeeded.
	 */
	private void authPasswdCommand(String password) throws SmtpErrorException {
		try {
			String encodedPasswd = Base64Coder.encodeString(password);

			this._writer.write(encodedPasswd.getBytes("US-ASCII"));
			this._writer.write("\r\n".getBytes("US-ASCII"));

			_response = this._reader.readLine();

			int responseRetCode = getSmtpRetCode(_response);

			if (responseRetCode != 235) {
				makeSmtpError("AUTH", responseRetCode, _response);
			}
		} catch (IOException e) {
			makeTcpError(0, String.format("AUTH: TCP/IP Error(%s)", e.getMessage()));
		}
	}

	private void mailCommand(String fromAddr) throws SmtpErrorException {
		try {
			this._writer.write(String.format("MAIL FROM: <%s>", fromAddr).getBytes("US-ASCII"));
			this._writer.write("\r\n".getBytes("US-ASCII"));

			_response = this._reader.readLine();

			int responseRetCode = getSmtpRetCode(_response);

			if (responseRetCode != 250) {
				makeSmtpError("MAIL", responseRetCode, _response);
			}
		} catch (IOException e) {
			makeTcpError(0, String.format("MAIL: TCP/IP Error(%s)", e.getMessage()));
		}
	}

	/**
	 * Only 250 is accepted, so any other reply code, including other 2xx codes, throws.
	 */
	private void rcptCommand(String toAddr) throws SmtpErrorException {
		try {
			this._writer.write(String.format("RCPT TO: <%s>", toAddr).getBytes("US-ASCII"));
			this._writer.write("\r\n".getBytes("US-ASCII"));

			_response = _reader.readLine();

			int responseRetCode = getSmtpRetCode(_response);

			if (responseRetCode != 250) {
				makeSmtpError("RCPT", responseRetCode, _response);
			}
		} catch (IOException e) {
			makeTcpError(0, String.format("RCPT: TCP/IP Error(%s)", e.getMessage()));
		}
	}

	/**
	 * The body is sent only after the 354 go-ahead, and the byte count comes from dataTran.
	 */
	private int dataCommand(byte[] data) throws SmtpErrorException {
		try {
			this._writer.write("DATA".getBytes("US-ASCII"));
			this._writer.write("\r\n".getBytes("US-ASCII"));

			_response = this._reader.readLine();

			int responseRetCode = getSmtpRetCode(_response);

			if (responseRetCode == 354) {
				return this.dataTran(data);
			} else {
				makeSmtpError("DATA", responseRetCode, _response);
			}
		} catch (IOException e) {
			makeTcpError(0, String.format("DATA: TCP/IP Error(%s)", e.getMessage()));
		}

		return 0;
	}

	private void quitCommand() throws SmtpErrorException {
		try {
			this._writer.write("QUIT".getBytes("US-ASCII"));
			this._writer.write("\r\n".getBytes("US-ASCII"));

			_response = this._reader.readLine();

			int responseRetCode = getSmtpRetCode(_response);

			if (responseRetCode != 221) {
				makeSmtpError("QUIT", responseRetCode, _response);
			}
		} catch (IOException e) {
			makeTcpError(0, String.format("QUIT: TCP/IP Error(%s)", e.getMessage()));
		}
	}

	private void resetCommand() throws SmtpErrorException {
		try {
			this._writer.write("RESET".getBytes("US-ASCII"));
			this._writer.write("\r\n".getBytes("US-ASCII"));

			_response = this._reader.readLine();

			int responseRetCode = getSmtpRetCode(_response);

			if (responseRetCode != 250) {
				makeSmtpError("RESET", responseRetCode, _response);
			}
		} catch (IOException e) {
			makeTcpError(0, String.format("RESET: TCP/IP Error(%s)", e.getMessage()));
		}
	}

	/**
	 * Decoding as ISO-8859-1 maps each byte to one char and back unchanged, so the dot rule works
	 * on raw bytes in any encoding: "a\r\n.b" becomes "a\r\n..b". On 250 the method returns the
	 * original data length, not the stuffed length.
	 */
	private int dataTran(byte[] data) throws SmtpErrorException {
		try {
			// a line that starts with '.' gets one more, which the server takes off again
			this._writer.write(new String(data, "ISO-8859-1").replace("\r\n.", "\r\n..").getBytes("ISO-8859-1"));

			// A line holding only "." ends the body.
			this._writer.write("\r\n.\r\n".getBytes("US-ASCII"));

			_response = this._reader.readLine();

			int responseRetCode = getSmtpRetCode(_response);

			if (responseRetCode == 250) {
				return data.length;
			} else {
				makeSmtpError("DATATRAN", responseRetCode, _response);
			}
		} catch (IOException e) {
			makeTcpError(0, String.format("DATATRAN: TCP/IP Error(%s)", e.getMessage()));
		}

		return 0;
	}
}
