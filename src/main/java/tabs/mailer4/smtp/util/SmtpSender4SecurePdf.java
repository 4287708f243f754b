/*
 * A small SMTP-style client that opens a TCP connection, sends EHLO and an optional AUTH LOGIN
 * exchange, and pushes a byte payload with a PDATA command that announces its length, ending the
 * session with QUIT. connect must run first, because it sets the socket, writer and reader fields
 * that every command method shares; authenticate and send follow, and close releases everything.
 * Each command writes one CRLF-terminated line, reads the reply and parses its three-digit code.
 * Any unexpected code, I/O failure or unparsable reply becomes a thrown
 * SecurePdfMailErrorException typed SMTP, TCP or DNS.
 */
package tabs.mailer4.smtp.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import biz.source_code.base64Coder.Base64Coder;

import tabs.mailer4.smtp.SecurePdfMailErrorException;
import tabs.mailer4.smtp.SmtpErrorException;

public class SmtpSender4SecurePdf {
	/**
	 * Mutable holder the private connect fills with the address it actually dials, so the caller
	 * can learn which one was used.
	 */
	public class ServerIp{
		private String _value = "";
		public void setValue(String value) {
			_value = value;
		}
		public String getValue() {
			return _value;
		}
	}
	
	/**
	 * Mutable holder set to true by connect when the greeting line contains "esmtp" in any letter
	 * case.
	 */
	public class Esmtp{
		private boolean _value = false;
		public void setValue(boolean value) {
			_value = value;
		}
		public boolean getValue() {
			return _value;
		}
	}
	
	private Socket _socket = null;
	private OutputStream  _writer;
	private BufferedReader _reader;
	private String _response;
	/**
	 * Used for both the connect timeout and the read timeout, after multiplying by 1000; the
	 * default 10 gives 10000 ms.
	 */
	private int _timeoutSec = 10;
	
	public void setTimeoutSec(int timeoutSec) {
		_timeoutSec = timeoutSec;
	}
	
	/**
	 * Passes fresh holders and then drops them, so the dialed address and the ESMTP flag are not
	 * returned to the caller.
	 */
	public void connect(String server, int port)
			throws SecurePdfMailErrorException {
		ServerIp serverIp = new ServerIp();
		Esmtp		esmtp = new Esmtp(); 
		connect(server, port, _timeoutSec, serverIp, esmtp);
	}
	
	/**
	 * A failing QUIT is ignored so the streams and socket still get closed, and nulling _socket
	 * makes a second close do nothing.
	 */
	public void close() {
		if(_socket != null) {
			try{
				quitCommand();
			}catch(Exception e){ }
			try{
				_reader.close();
				_writer.close();
				_socket.close();
			}catch(Exception e){ }
			_socket = null;
		}		
	}
	
	public void authenticate(String mailFrom, String authAccount, String authPassword) 
		throws SecurePdfMailErrorException
	{
		String heloDomain = getDomain(mailFrom);
		ehloCommand(heloDomain);
		if (authAccount.length() > 0) {
			authCommand();
			authUserCommand(authAccount);
			authPasswdCommand(authPassword);
		}
	}
	
	/**
	 * Needs an open connection from connect, and authentication first if the server demands it.
	 */
	public void send(byte[] data) throws SecurePdfMailErrorException
	{
		pdataCommand(data);
	}
	private void connect(String server, int port, int timeoutSec, ServerIp serverIp, Esmtp esmtp)
			throws SecurePdfMailErrorException
	{
		// Any earlier socket is closed before reconnecting, and a failure there is only printed.
		if(_socket != null) {
			try {
				_socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// a server name without letters is taken as an IP address
	    boolean isIP = true;
	    String upper = server.toUpperCase();
	    for(int pos = 0; pos < upper.length(); pos++) {
	        int ch = upper.charAt(pos);
	        if (ch >= 'A' && ch <= 'Z') {
	        	isIP = false;
	        	break;
	        }
	    }
	    if (isIP) {
	    	try {
				_socket = new Socket();
		    	// Port 0 lets the system choose a free local port.
		    	_socket.bind(new InetSocketAddress(0));
		    	serverIp.setValue(server);
				_socket.connect(new InetSocketAddress(server, port), timeoutSec*1000); 
				_socket.setSoTimeout(timeoutSec*1000); 
				_writer = _socket.getOutputStream();
				_reader = new BufferedReader(new InputStreamReader(_socket.getInputStream()));
				_response = readReply();
				int retCode = getSmtpRetCode(_response);
				if(retCode != 220) {
					makeSmtpError("GREETING", retCode, _response);
					return;
				}
				// Lowercasing lets "ESMTP" in the greeting match the search.
				_response = _response.toLowerCase();
				if(_response.indexOf("esmtp") != -1) {
					esmtp.setValue(true);
				}
				return;
			} catch (IOException e) {
				makeTcpError(10024, String.format("Connect failure to %1$s (%2$s)",  server, e.getMessage()));
				return;
			}
	    }
		// lookupMX is tried first, and lookupA is tried only when its dnsStatus is false.
		DnsQuery dns = new DnsQuery();
		DnsQuery.IpLookuped ipLookuped = dns.lookupMX(server);
		if(!ipLookuped.dnsStatus) {
			ipLookuped = dns.lookupA (server);
		}

		if(!ipLookuped.dnsStatus || ipLookuped.ipList == null) {
			makeDnsError(0 , String.format("DNS lookup failure for %s (%s)",  server, ipLookuped.errorMsg));
			return;
		}
		int tried = 0;
	    for(String ip:ipLookuped.ipList) {
			try {
				_socket = new Socket();
		    	_socket.bind(new InetSocketAddress(0));
		    	serverIp.setValue(ip);
				_socket.connect(new InetSocketAddress(ip, port), timeoutSec*1000); 
				_socket.setSoTimeout(timeoutSec*1000); 
				_writer = _socket.getOutputStream();
				_reader = new BufferedReader(new InputStreamReader(_socket.getInputStream()));
				_response = readReply();
				int retCode = getSmtpRetCode(_response);
				if(retCode != 220) {
					makeSmtpError("GREETING", retCode, _response);
					return;
				}
				_response = _response.toLowerCase();
				if(_response.indexOf("esmtp") != -1) {
					esmtp.setValue(true);
				}
				return;
			} catch (IOException e) {
				if(++tried < ipLookuped.ipList.size())
					continue;
				String errIps = "";
				int index = 0;
				for(String errIp:ipLookuped.ipList) {
					if (index == 0) {
						errIps = errIp;
					} else {
						errIps = errIps + ", " + errIp;
					}
					index++;
				}
				makeTcpError(10024, String.format("Connect failure to %1$s(%2$s) (%3$s)",  server, errIps, e.getMessage()));
			}
	    }
	}

	private void heloCommand(String domain)
			throws SecurePdfMailErrorException
	{
		try {
			_writer.write(String.format("HELO %s", domain).getBytes("US-ASCII"));
			_writer.write("\r\n".getBytes("US-ASCII"));
			_response = _reader.readLine();
			int retCode = getSmtpRetCode(_response);
			if(retCode == 250)
				return;
			makeSmtpError("HELO", retCode, _response);
		} catch (IOException e) {
			makeTcpError(0, String.format("HELO: TCP/IP Error(%s)", e.getMessage()));
		}
	}
	/**
	 * Uses readReply because the EHLO answer usually spans several lines that list the server's
	 * extensions.
	 */
	private boolean ehloCommand(String domain)
	throws SecurePdfMailErrorException
	{
		try {
			_writer.write(String.format("EHLO %s", domain).getBytes("US-ASCII"));
			_writer.write("\r\n".getBytes("US-ASCII"));
			_response = readReply();
			int retCode = getSmtpRetCode(_response);
			if(retCode != 250)
				makeSmtpError("EHLO", retCode, _response);
			return true;
		} catch (IOException e) {
			makeTcpError(0, String.format("EHLO: TCP/IP Error(%s)", e.getMessage()));
		}
		return false;
	}
	private void authCommand()
	throws SecurePdfMailErrorException
	{
		try {
			_writer.write("AUTH LOGIN".getBytes("US-ASCII"));
			_writer.write("\r\n".getBytes("US-ASCII"));
			_response = _reader.readLine();
			int retCode = getSmtpRetCode(_response);
			if(retCode == 334)
				return;
			makeSmtpError("AUTH", retCode, _response);
		} catch (IOException e) {
			makeTcpError(0, String.format("AUTH: TCP/IP Error(%s)", e.getMessage()));
		}
	}
	/**
	 * AUTH LOGIN takes the user name as a Base64-encoded line; the password below is sent the same
	 * way.
	 */
	private void authUserCommand(String authUser)
	throws SecurePdfMailErrorException
	{
		try {
			String encodedUser = Base64Coder.encodeString(authUser);
			_writer.write(encodedUser.getBytes("US-ASCII"));
			_writer.write("\r\n".getBytes("US-ASCII"));
			_response = _reader.readLine();
			int retCode = getSmtpRetCode(_response);
			if(retCode == 334)
				return;
			makeSmtpError("AUTH", retCode, _response);
		} catch (IOException e) {
			makeTcpError(0, String.format("AUTH: TCP/IP Error(%s)", e.getMessage()));
		}
	}
	private void authPasswdCommand(String authPwd)
	throws SecurePdfMailErrorException
	{
			try {
				String encodedPwd = Base64Coder.encodeString(authPwd);
				_writer.write(encodedPwd.getBytes("US-ASCII"));
				_writer.write("\r\n".getBytes("US-ASCII"));
				_response = _reader.readLine();
				int retCode = getSmtpRetCode(_response);
				if(retCode == 235)
					return;
				makeSmtpError("AUTH", retCode, _response);
			} catch (IOException e) {
				makeTcpError(0, String.format("AUTH: TCP/IP Error(%s)", e.getMessage()));
			}
	}
	private void quitCommand()
	throws SecurePdfMailErrorException
	{
		try {
			_writer.write("QUIT".getBytes("US-ASCII"));
			_writer.write("\r\n".getBytes("US-ASCII"));
			_response = _reader.readLine();
			int retCode = getSmtpRetCode(_response);
			if(retCode == 221)
				return;
			makeSmtpError("QUIT", retCode, _response);
		} catch (IOException e) {
			makeTcpError(0, String.format("QUIT: TCP/IP Error(%s)", e.getMessage()));
		}
	}
	/**
	 * The header carries the byte count, so 1024 bytes give "PDATA 1024". After a 354 the bytes
	 * are written as they are, with no line ending or end marker, so that count is the only bound
	 * on the payload. The final reply must be 250.
	 */
	private void pdataCommand(byte[] data)
	throws SecurePdfMailErrorException
	{
		try {
			_writer.write(String.format("PDATA %d\r\n", data.length).getBytes("US-ASCII"));
			_response = _reader.readLine();
			int retCode = getSmtpRetCode(_response);
			if(retCode == 354) {
				_writer.write(data);
				_response = _reader.readLine();
				retCode = getSmtpRetCode(_response);
				if(retCode == 250)
					return;
				makeSmtpError("PDATATRAN", retCode, _response);
			}
			makeSmtpError("PDATA", retCode, _response);
		} catch (IOException e) {
			makeTcpError(0, String.format("PDATA: TCP/IP Error(%s)", e.getMessage()));
		}
	}
	private String getDomain(String addr)
	{
		int index;
		
		if((index = addr.indexOf('@')) != -1) {
			return addr.substring(index + 1);
		} 
		return null;
	}
	/**
	 * Continuation lines are joined with no separator, so "250-a" followed by "250 b" gives
	 * "250-a250 b". If the stream ends mid-reply, readLine returns null and string concatenation
	 * appends the text "null".
	 */
	private String readReply() throws IOException
	{
		// a reply of several lines ends with the line that has no '-' after its code
		String reply = _reader.readLine();
		String line = reply;
		while(line != null && line.startsWith("-", 3)) {
			line = _reader.readLine();
			reply += line;
		}
		return reply;
	}
	private int getSmtpRetCode(String response)
			throws SecurePdfMailErrorException
	{
		// a closed connection reads as null, and a short or garbled line has no code
		try {
			// The first three characters are the code, so "334 VXNl" gives 334.
			return Integer.parseInt(response.substring(0, 3));
		} catch (RuntimeException e) {
			makeTcpError(0, String.format("Bad response(%s)", response));
			return 0;
		}
	}
	/**
	 * The description is the command name, a colon and the raw reply, for example "AUTH:535 ...".
	 * It always throws, which is what stops each command method after a bad code.
	 */
	private void makeSmtpError(String cmd, int retCode, String errMsg)
			throws SecurePdfMailErrorException
	{
		SecurePdfMailErrorException error = new SecurePdfMailErrorException();
		error.setType(SmtpErrorException.SMTP);
		error.setCode(retCode);
		error.setDescription(String.format("%s:%s", cmd, errMsg));
		throw error;
	}
	/**
	 * Connect failures pass 10024 as the code, and the other callers pass 0.
	 */
	private void makeTcpError(int errorCode, String infoMsg)
			throws SecurePdfMailErrorException
	{
		SecurePdfMailErrorException error = new SecurePdfMailErrorException();
		error.setType(SmtpErrorException.TCP);
		error.setCode(errorCode);
		error.setDescription(infoMsg);
		throw error;
	}
	/**
	 * The single caller passes code 0 and a message that carries the lookup's own error text.
	 */
	private void makeDnsError(int errorCode, String infoMsg)
			throws SecurePdfMailErrorException
	{
		SecurePdfMailErrorException error = new SecurePdfMailErrorException();
		error.setType(SmtpErrorException.DNS);
		error.setCode(errorCode);
		error.setDescription(infoMsg);
		throw error;
	}
}
