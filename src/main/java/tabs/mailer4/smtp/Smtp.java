/*
 * Collects sender, recipients, headers, bodies and file paths through setters, then send() renders
 * them into a MIME message and hands it to an SMTP sender. send first calls createEml, which
 * copies the stored state into a MsgMaker writing into an in-memory buffer, adds its own tracking
 * headers and an optional trace image, and reads the attachment files. Only if that succeeds are
 * the To, Cc and Bcc lists merged into the envelope recipient list and passed, with the buffered
 * bytes, to SmtpSender. Setters for encoding, priority and timeout normalise their input, and the
 * list fields persist across sends until cleared.
 */
package tabs.mailer4.smtp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.UUID;

import tabs.mailer4.smtp.util.BufferOutputStream;
import tabs.mailer4.smtp.util.MimeOutputStream;
import tabs.mailer4.smtp.util.MsgMaker;
import tabs.mailer4.smtp.util.SmtpSender;

public class Smtp {	
	private String _serverName;
	private int _port;
	private int _timeoutSec;

	private String _fromAddress;
	private String _fromName;

	private String _smtpAuthId;
	private String _smtpAuthPassword;

	private String _charset;
	private String _encoding;
	private String _priority;
	private String _replyTo;

	private String _subject;
	private String _bodyHtml;
	private String _bodyText;
	private String _traceUrl;

	private boolean _useTLS;

	private String _id;
	private String _campaignId;
	private Date _schedule;
	private String _xmailer;

	/**
	 * Name/address pair kept for the To, Cc and Bcc lists; createEml copies each into a MsgMaker
	 * recipient.
	 */
	public class Recipient {
		private String _name;
		private String _address;
		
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
	
	/**
	 * Extra header added through addHeader or by createEml; removeHeader matches names without
	 * regard to case.
	 */
	private class Rfc822Header {
		private String _name;
		private String _value;
		
		public Rfc822Header(String name, String value) {
			_name  = name;
			_value = value;
		}
		public String getName() {
			return _name;
		}
		public String getValue() {
			return _value;
		}
	}
	
	/**
	 * Path and caller-given MIME type of an attachment; the file is only opened when createEml
	 * runs.
	 */
	private class AttachFile {
		private String _attachFile;
		private String _mimeType;
		
		public AttachFile(String attachFile, String mimeType) {
			_attachFile = attachFile;
			_mimeType   = mimeType;
		}
		public String getAttachFile() {
			return _attachFile;
		}
		public String getMimeType() {
			return _mimeType;
		}
	}
	
	/**
	 * All lists are filled with push, which inserts at the head, so iteration yields entries in
	 * the reverse of the order they were added, e.g. adding To addresses a then b gives b, a.
	 */
	private LinkedList <Recipient> _to = new LinkedList <Recipient> ();
	private LinkedList <Recipient> _cc = new LinkedList <Recipient> ();
	private LinkedList <Recipient> _bcc = new LinkedList <Recipient> ();	
	private LinkedList <Rfc822Header> _headers = new LinkedList <Rfc822Header> ();
	private LinkedList <AttachFile> _attachFiles = new LinkedList <AttachFile> ();
	/**
	 * Paths of files sent as related parts; their MIME type is guessed from the file name in
	 * createEml.
	 */
	private LinkedList <String> _relateFiles = new LinkedList <String> ();
	
    public Smtp() {
	    _serverName  = "localhost";
	    _port        = 25;
	    _timeoutSec  = 10;
	    _smtpAuthId       = "";
	    _smtpAuthPassword = "";
	    _charset     = "ks_c_5601-1987";
	    _encoding    = "base64";
	    _priority    = "3";
	    _useTLS      = false;
	    // A random id per instance; createEml reuses it for the Message-ID, the X-TABS-MsgID
	    // header and the trace URL, so repeated sends from one instance share it unless setID
	    // changes it.
	    _id          = UUID.randomUUID().toString();
	    // Default campaign id, written to the X-TABS-Campaign header and the trace URL.
	    _campaignId  = "63e3f849-267f-4b6b-bc6e-496295d789b3";
	    _fromAddress = "";
	    _fromName    = "";
	    _bodyHtml    = "";
	    _bodyText    = "";
	    _traceUrl    = "";
		// Null means no X-TABS-Schedule header is written.
		_schedule     = null;
	    _xmailer     = "TABS Mailer 4 Java";
    }
    
    public void setServerName(String serverName) {
        _serverName = serverName;
    }
    
    public String getServerName() {
        return _serverName;
    }
    
    public void setPort(int port) {
        _port = port;
    }
    
    public int getPort() {
        return _port;
    }
    
    public void setFromAddress(String fromAddress) {
        _fromAddress = fromAddress;
    }
    
    public String getFromAddress() {
        return _fromAddress;
    }
    
    public void setFromName(String fromName) {
        _fromName = fromName;
    }
    
    public String getFromName() {
        return _fromName;
    }
    
    public void setSmtpAuthId(String smtpAuthId) {
        _smtpAuthId = smtpAuthId;
    }
    
    public String getSmtpAuthId() {
        return _smtpAuthId;
    }
    
    public void setSmtpAuthPassword(String smtpAuthPassword) {
        _smtpAuthPassword = smtpAuthPassword;
    }
    
    public String getSmtpAuthPassword() {
        return _smtpAuthPassword;
    }
    
    public void setCharset(String charset) {
        _charset = charset;
    }
    
    public String getCharset() {
        return _charset;
    }
    
    public void setEncoding(String encoding) {
        // Lower-cased before the check, so "QP" is kept as "qp"; any other value falls back to
        // "base64", and a null argument throws NullPointerException.
        _encoding = encoding.toLowerCase();
        if (!"base64".equals(_encoding) && !"qp".equals(_encoding))
            _encoding = "base64";
    }
    
    public String getEncoding() {
        return _encoding;
    }
    
    public void setPriority(String priority) {
        // Only "1" and "5" are kept; everything else, including null, becomes "3", the value for
        // which createEml writes no X-Priority header.
        _priority = priority;
        if (!"1".equals(_priority) && !"5".equals(_priority))
        	_priority = "3";
    }
    
    public String getPriority() {
        return _priority;
    }
    
    public void setReplyTo(String replyTo) {
        _replyTo = replyTo;
    }
    
    public String getReplyTo() {
        return _replyTo;
    }
    
    public void setSubject(String subject) {
        _subject = subject;
    }
    
    public String getSubject() {
        return _subject;
    }
    
    public void setBodyText(String bodyText) {
        _bodyText = bodyText;
    }
    
    public String getBodyText() {
        return _bodyText;
    }
    
    public void setBodyHtml(String bodyHtml) {
        _bodyHtml = bodyHtml;
    }
    
    public String getBodyHtml() {
        return _bodyHtml;
    }
    
    public void setUseTLS(boolean useTLS) {
        _useTLS = useTLS;
    }
    
    public boolean getUseTLS() {
        return _useTLS;
    }
    
    public void setID(String id) {
        _id = id;
    }
    
    public String getID() {
        return _id;
    }
    
    public void setCampaignID(String id) {
        _campaignId = id;
    }
    
    public String getCampaignID() {
        return _campaignId;
    }
    
    public void setSchedule(Date time) {
        _schedule = time;
    }
    
    public Date getSchedule() {
        return _schedule;
    }
    
    public void setTimeoutSec(int timeoutSec) {
    	_timeoutSec = timeoutSec;
    	// Values below 3 are raised to 3, e.g. 0 or -5 both give 3.
    	if (_timeoutSec < 3)
    		_timeoutSec = 3;
    }
    
    public int getTimeoutSec() {
    	return _timeoutSec;
    }
    
    public void setTraceURL(String url) {
        _traceUrl = url;
    }
    
    public String getTraceURL() {
        return _traceUrl;
    }
    
    public void setXMailer(String xmailer) {
        _xmailer = xmailer;
    }
    
    public String getXMailer() {
        return _xmailer;
    }

    
    public void addToAddr(String address, String name) {
        _to.push(new Recipient(name, address));
    }
    
    public void addCcAddr(String address, String name) {
        _cc.push(new Recipient(name, address));
    }
    
    public void addBccAddr(String address, String name) {
        _bcc.push(new Recipient(name, address));
    }
    
    /**
     * Leaves headers, bodies and files in place so the same message can be sent to a new set of
     * recipients.
     */
    public void clearRecipients() {
    	_to.clear();
    	_cc.clear();
    	_bcc.clear();
    }
    
    public void addHeader(String name, String value) {
    	_headers.push(new Rfc822Header(name, value));
    }
    
    public void clearHeaders() {
    	_headers.clear();
    }
    
    public void addAttachFile(String filePath, String mimeType) {
    	_attachFiles.push(new AttachFile(filePath, mimeType));
    }
    
    public void addRelatedFile(String filePath) {
    	_relateFiles.push(filePath);
    }
    
    /**
     * Clears related files as well as attachments.
     */
    public void clearAttachFile() {
    	_attachFiles.clear();
    	_relateFiles.clear();
    }
    
    public void send() throws SmtpErrorException {
        // The message is rendered fully into memory before the sender is created.
        BufferOutputStream outMsg = new BufferOutputStream(32*1024);
    	// A false result covers an unreadable attachment or related file as well as a failure
    	// inside makeMailMessage; all are reported as one GENERAL error with code 0.
    	if (createEml(outMsg)) {
	    	// Bcc recipients enter only this envelope list; createEml writes To and Cc into the
	    	// message but not Bcc.
	    	LinkedList <Recipient> recipients = new LinkedList <Recipient> ();
	    	for (Recipient to: _to)
	    		recipients.add(to);
	    	for (Recipient cc: _cc)
	    		recipients.add(cc);
	    	for (Recipient bcc: _bcc)
	    		recipients.add(bcc);
	    	
	        // The timeout from setTimeoutSec, at least 3 when set through it, is handed to the
	        // sender here.
	        SmtpSender smtp = new SmtpSender(_timeoutSec);	        
	        smtp.send(_serverName, _port, _useTLS, _smtpAuthId, _smtpAuthPassword, _fromAddress, recipients, outMsg.getBytes());
    	} else {
    		throw new SmtpErrorException(SmtpErrorException.GENERAL, 0, "cannot create eml message");
    	}    	
    }
    
    /**
     * Replaces the HTML body with the file's decoded content; getTextFromFile lets a UTF-8 byte
     * order mark override the charset.
     */
    public void loadBodyHtml(String filePath, String charset) throws FileNotFoundException, IOException, UnsupportedEncodingException  {
    	_bodyHtml = getTextFromFile(filePath, charset);
    }
    
    public void loadBodyText(String filePath, String charset) throws FileNotFoundException, IOException, UnsupportedEncodingException  {
    	_bodyText = getTextFromFile(filePath, charset);
    }
    
    /**
     * Returns false instead of throwing when a file cannot be read, so send can turn every build
     * failure into a single exception.
     */
    private boolean createEml(MimeOutputStream outMsg)
    {
        MsgMaker msg = new MsgMaker(outMsg);
        msg.setFrom(_fromAddress, _fromName);
        for (Recipient to: _to) {
        	msg.getTo().add(msg.new Recipient(to.getName(), to.getAddress()));
        }
        for (Recipient cc: _cc) {
        	msg.getCc().add(msg.new Recipient(cc.getName(), cc.getAddress()));
        }
        // A null or empty reply-to leaves the header unset; otherwise the address goes in with an
        // empty name.
        if (_replyTo != null && _replyTo.length() != 0)
            msg.setReplyTo(msg.new Recipient("", _replyTo)); 

        // Each generated header is removed before being pushed again, so a second send on the same
        // instance does not duplicate it, and a caller's header with the same name is replaced.
        removeHeader("X-Priority");
        if (!"3".equals(_priority)) {
        	_headers.push(new Rfc822Header("X-Priority", _priority));
        }
        // Example: an id of abc gives the Message-ID abc@tabsmailer4Java.
        String msgId = String.format("%s@tabsmailer4Java", _id);
        removeHeader("Message-ID");
        _headers.push(new Rfc822Header("Message-ID", msgId));
        removeHeader("X-TABS-MsgID");
        _headers.push(new Rfc822Header("X-TABS-MsgID", _id));
        removeHeader("X-TABS-Campaign");
        _headers.push(new Rfc822Header("X-TABS-Campaign", _campaignId));
        removeHeader("X-TABS-Schedule");
        if (_schedule != null)
        {
    		// Formats in the JVM's default time zone, with a space between date and time.
    		DateFormat df = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
            _headers.push(new Rfc822Header("X-TABS-Schedule", df.format(_schedule)));
        }
        
        // Because the generated headers were pushed last, they come first in this loop.
        for (Rfc822Header header: _headers) {
            msg.getExHeaders().add(msg.new ExHeader(header.getName(), header.getValue()));
        }
        msg.setXMailer(_xmailer);
        msg.setSubject(_subject);
        msg.setTextBody(_bodyText);
        
        // Working on a local copy keeps _bodyHtml unchanged, so repeated sends do not append the
        // trace tag twice.
        String htmlBody = _bodyHtml;

        String traceImgTag = "";
        // The trace image tag is appended to the very end of the HTML text, only when a trace URL
        // is set.
        if (_traceUrl.length() > 0)
            traceImgTag = makeTraceImageTag(_traceUrl, _id);
        
        if (traceImgTag.length() > 0) {
            htmlBody += traceImgTag;
        }
        
        
        msg.setHtmlBody(htmlBody);
        
        for (AttachFile attachFile: _attachFiles) {
			try {
				File file = new File(attachFile.getAttachFile());
				FileInputStream fis = new FileInputStream(file);
				// The whole file is read into one array sized from its length; any open or read
				// failure aborts the whole message.
				byte[] buffer = new byte[(int) file.length()];
				try {
					fis.read(buffer);
					msg.getAttachments().add(msg.new Attachment(file.getName(), attachFile.getMimeType(), buffer));
				} finally {
					fis.close();
				}
			} catch (FileNotFoundException e1) {
				return false;
			} catch (IOException e2) {
				return false;
			}
        }
        
        for (String relateFile: _relateFiles) {
        	File file = new File(relateFile);
        	// Guessed from the file name only; unknown names fall back to
        	// application/octet-stream.
        	String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        	try {
        		msg.getRelatedFiles().add(msg.new Attachment(file, mimeType != null ? mimeType : "application/octet-stream"));
        	} catch (IOException e) {
        		return false;
        	}
        }
        
        msg.setCharset(_charset);
        msg.setEncoding("base64".equals(_encoding) ? MsgMaker.Encoding.BASE64 : MsgMaker.Encoding.EIGHTBIT);
        return msg.makeMailMessage();
    }
    
    private boolean isIp4Address(String domain) {
    	boolean isNum = false;
    	boolean isDot = false;
    	
    	String s = domain.toUpperCase();
    	for (int i = 0; i < s.length(); i++) {
            int c = s.charAt(i);
            if (c >= '0' && c <= '9')
                isNum = true;
            if (c == '.')
            	isDot = true;
    	}
    	if (isNum && isDot)
    		return true;
    	else
    		return false;
    }
    
    /**
     * Reads the whole file into one array sized by its length and decodes it with the given
     * charset; an unknown charset name raises UnsupportedEncodingException.
     */
    private String getTextFromFile(String filePath, String charset) throws FileNotFoundException, IOException, UnsupportedEncodingException {
    	String body = "";
    	File file = new File(filePath);
		BufferedInputStream fin = new BufferedInputStream(new FileInputStream(file));
    	try {
    		int fileSize = (int)file.length();
    		byte[] buffer = new byte[fileSize];
    		fin.read(buffer);
    		// a UTF-8 byte order mark overrides the given charset
    		if (buffer.length >= 3 && buffer[0] == (byte)0xEF && buffer[1] == (byte)0xBB && buffer[2] == (byte)0xBF)
    			charset = "UTF-8";
    		body = new String(buffer, charset);
    	} finally {
    		fin.close();
    	}
    	return body;
  	}
      
    /**
     * Drops every header whose name equals the given one ignoring case, e.g. "x-priority" also
     * removes "X-Priority".
     */
    private void removeHeader(String name) {
    	Iterator <Rfc822Header> it = _headers.iterator();
    	while (it.hasNext()) {
    		if (it.next()._name.compareToIgnoreCase(name) == 0)
    			it.remove();
    	}
    }
    
    private String makeTraceImageTag(String traceUrl, String msgId) {
    	if (traceUrl.indexOf('?') > 0)
    		return String.format("<img alt=\"trace\" src=\"%1$s&campaign=%2$s&msgid=%3$s\">", traceUrl, _campaignId, msgId);
    	else
    		return String.format("<img alt=\"trace\" src=\"%1$s?campaign=%2$s&msgid=%3$s\">", traceUrl, _campaignId, msgId);
    }
}
