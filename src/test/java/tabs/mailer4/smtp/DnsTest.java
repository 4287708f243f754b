/*
 * Runs Smtp and the DNS helpers against a dnsmasq process that the class starts once on a free UDP
 * port of 127.0.0.1. It points lookups there through the java.naming.provider.url system property,
 * which DnsQuery must read for these tests to pass. The tests check that MX answers come out in
 * preference order, and that Smtp reaches a name through MX or A records. They also check that it
 * fails with a DNS-typed error when no address results, that it moves on to the next exchanger,
 * and that checkRcpt tells accepted from refused recipients.
 */
package tabs.mailer4.smtp;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tabs.mailer4.smtp.util.DnsQuery;
import tabs.mailer4.smtp.util.SmtpSender;

/** Host names resolved by Debian's dnsmasq on 127.0.0.1, with only the records below. */
class DnsTest {
	/**
	 * Shared by every test; started in startDnsmasq and destroyed in stopDnsmasq.
	 */
	static Process _dnsmasq;

	@BeforeAll
	static void startDnsmasq() throws Exception {
		// Binds an ephemeral UDP port and closes the socket at once, only to learn a port number
		// that dnsmasq can then take.
		int port;
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			port = socket.getLocalPort();
		}
		// dnsmasq answers MX records in the reverse order of its arguments, so the lower preference
		// of pref.test and backup.test comes last in its answer
		_dnsmasq = new ProcessBuilder("/usr/sbin/dnsmasq", "--keep-in-foreground", "--port=" + port,
				"--listen-address=127.0.0.1", "--bind-interfaces", "--no-resolv", "--no-hosts", "--pid-file=",
				"--mx-host=pref.test,a.pref.test,10", "--mx-host=pref.test,b.pref.test,20",
				"--host-record=a.pref.test,127.0.0.3", "--host-record=b.pref.test,127.0.0.4",
				"--mx-host=mx.test,mail.mx.test,10", "--host-record=mail.mx.test,127.0.0.1",
				"--mx-host=check.test,mail.mx.test,10", "--host-record=aonly.test,127.0.0.1",
				"--mx-host=backup.test,down.backup.test,10", "--mx-host=backup.test,up.backup.test,20",
				"--host-record=down.backup.test,127.0.0.2", "--host-record=up.backup.test,127.0.0.1",
				"--mx-host=nohost.test,missing.nohost.test,10", "--host-record=ready.test,127.0.0.1").inheritIO().start();
		System.setProperty("java.naming.provider.url", "dns://127.0.0.1:" + port);
		// start() returns before dnsmasq answers, so this polls ready.test up to 50 times, 100 ms
		// apart (about 5 seconds), until dnsStatus is true; the loop ends quietly if it never is.
		for (int i = 0; i < 50 && !new DnsQuery().lookupA("ready.test").dnsStatus; i++)
			Thread.sleep(100);
	}

	@AfterAll
	static void stopDnsmasq() {
		// Cleared first so later code in the same JVM does not query the port of a dead process.
		System.clearProperty("java.naming.provider.url");
		_dnsmasq.destroy();
	}

	@Test
	void lookupMxGivesTheExchangersInPreferenceOrder() {
		DnsQuery.IpLookuped mx = new DnsQuery().lookupMX("pref.test");
		assertTrue(mx.dnsStatus, mx.errorMsg);
		// a.pref.test has preference 10 and b.pref.test 20 but dnsmasq lists b first, so this
		// order shows the exchangers are sorted by preference and replaced by their A records.
		assertEquals(List.of("127.0.0.3", "127.0.0.4"), mx.ipList);
	}

	@Test
	void sendsToHostNamesThroughMxOrARecords() throws Exception {
		try (MailSink sink = new MailSink()) {
			Smtp smtp = SmtpTest.newSmtp(sink.port());
			smtp.setBodyText("by name");
			smtp.setServerName("mx.test");
			// mx.test resolves through its MX record to mail.mx.test, while aonly.test below has
			// only an A record.
			smtp.send();
			smtp.setServerName("aonly.test");
			smtp.send();
			assertEquals(2, sink.received.size());

			smtp.setServerName("unknown.test");
			// unknown.test has no record of any kind.
			SmtpErrorException e = assertThrows(SmtpErrorException.class, smtp::send);
			assertEquals(SmtpErrorException.DNS, e.getType());

			// its only exchanger has no address
			smtp.setServerName("nohost.test");
			e = assertThrows(SmtpErrorException.class, smtp::send);
			assertEquals(SmtpErrorException.DNS, e.getType());
		}
	}

	@Test
	void sendsThroughTheNextMxWhenTheFirstIsDown() throws Exception {
		try (MailSink sink = new MailSink()) {
			Smtp smtp = SmtpTest.newSmtp(sink.port());
			smtp.setBodyText("through the backup");
			smtp.setServerName("backup.test");
			smtp.send();
			assertEquals(1, sink.received.size());
		}
	}

	/** checkRcpt always asks port 25, so this test binds it (CI runs as root). */
	@Test
	void checkRcptTellsAcceptedFromRefusedRecipients() throws Exception {
		try (MailSink sink = new MailSink(25, builder -> builder)) {
			SmtpSender sender = new SmtpSender(5);
			assertTrue(sender.checkRcpt("sender@example.test", "someone@check.test"));
			assertFalse(new SmtpSender(5).checkRcpt("sender@example.test", "unknown@check.test"));
		}
	}
}
