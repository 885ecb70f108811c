/*
 * STAND-INS for the batch's hosts (not part of the product): one command that starts the FTP
 * stand-in, the Billhunter stand-in and the SMTP stand-in for a run by hand, with the ports and
 * accounts of /Users/example/Env/skb/skb_batch.properties. Runs until stopped (Ctrl-C).
 * Usage: java -cp ... hosts.StartStandIns [ftp folder]
 */
package hosts;

import billhunter.BillhunterStandIn;
import ftp.FtpStandIn;
import mail.SmtpStandIn;

public class StartStandIns {
	public static void main(String[] args) throws Exception {
		FtpStandIn.main(args);
		BillhunterStandIn.main(new String[0]);
		SmtpStandIn.main(new String[0]);
	}
}
