package tabs.mailer4.smtp;

/**
 * The SmtpErrorException that SmtpSender4SecurePdf throws.
 */
public class SecurePdfMailErrorException extends SmtpErrorException {
	private static final long serialVersionUID = 43L;
}
