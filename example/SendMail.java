/*
 * Sends one message with Smtp to the SMTP server given, with a To, a Cc, a text and an HTML body,
 * and the file given as an attachment:
 * java -cp CLASSPATH example/SendMail.java SERVER PORT [ATTACHMENT]
 */
import tabs.mailer4.smtp.Smtp;
import tabs.mailer4.smtp.SmtpErrorException;

public class SendMail {
	public static void main(String[] args) {
		Smtp smtp = new Smtp();
		smtp.setServerName(args[0]);
		smtp.setPort(Integer.parseInt(args[1]));
		smtp.setFromAddress("sender@example.test");
		smtp.setFromName("Sender");
		smtp.addToAddr("to@example.test", "To");
		smtp.addCcAddr("cc@example.test", "");
		smtp.setSubject("Hello from tabs.mailer4.smtp");
		smtp.setCharset("utf-8");
		smtp.setBodyText("Hello,\r\nthis is the text body.\r\n");
		smtp.setBodyHtml("<p>Hello,<br>this is the <b>HTML</b> body.</p>");
		if (args.length > 2)
			smtp.addAttachFile(args[2], "application/octet-stream");
		try {
			smtp.send();
			System.out.println("sent");
		} catch (SmtpErrorException e) {
			System.out.println("not sent: type " + e.getType() + ", code " + e.getCode() + ", " + e.getDescription());
			System.exit(1);
		}
	}
}
