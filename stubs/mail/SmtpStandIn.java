/*
 * STAND-IN for the bank's SMTP server (not part of the product): GreenMail, a served package,
 * receives mail on localhost port 25 (the port EmailUtil fixes) and keeps every mail it is sent.
 * Usage: java -cp ... mail.SmtpStandIn   (prints each mail as it arrives; stop it with Ctrl-C)
 */
package mail;

import java.util.Arrays;
import java.util.stream.Collectors;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Address;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

public class SmtpStandIn {

	/** Starts GreenMail's SMTP service on 127.0.0.1:25; stop() it when done. */
	public static GreenMail start() {
		// Mail is only kept and printed, never delivered onward as a real SMTP server would.
		GreenMail greenMail = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
		return greenMail;
	}

	static String names(Address[] addresses) {
		return Arrays.stream(addresses).map(a -> ((InternetAddress) a).toUnicodeString()).collect(Collectors.joining(", "));
	}

	public static void main(String[] args) throws Exception {
		GreenMail greenMail = start();
		System.out.println("SMTP stand-in listening on localhost:25");
		for (int seen = 0;; Thread.sleep(500)) {
			MimeMessage[] messages = greenMail.getReceivedMessages();
			for (; seen < messages.length; seen++) {
				MimeMessage m = messages[seen];
				System.out.println("SMTP received: from " + names(m.getFrom()) + " to " + names(m.getAllRecipients())
						+ ", subject [" + m.getSubject() + "]");
			}
		}
	}
}
