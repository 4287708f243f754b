/*
 * Carries a category, a numeric code and a description; the three-argument constructor also makes
 * the description the exception message, while the no-argument one gives NONE, code 0 and an empty
 * description.
 */
package tabs.mailer4.smtp;

public class SmtpErrorException extends Exception {
	private static final long serialVersionUID = 42L;
	
	/**
	 * Category values for getType; Smtp.send uses GENERAL with code 0 when the message cannot be
	 * built.
	 */
	public static final int NONE    = 0;
	public static final int GENERAL = 1;
	public static final int DNS     = 2;
	public static final int TCP     = 3;
	public static final int SMTP    = 4;
	public static final int SYSTEM  = 5;
	
	private int    _type;
	private int    _code;
	private String _description;
	
	public SmtpErrorException() {
		_type = NONE;
		_code = 0;
		_description = "";
	}
	
	public SmtpErrorException(int type, int code, String description) {
		super(description);
		
		_type = type;
		_code = code;
		_description = description;
	}
	
	public void setType(int type) {
		_type = type;
	}
	
	public int getType() {
		return _type;
	}
	
	public void setCode(int code) {
		_code = code;
	}
	
	public int getCode() {
		return _code;
	}
	
	public void setDescription(String description) {
		_description = description;
	}
	
	public String getDescription() {
		return _description;
	}

}
