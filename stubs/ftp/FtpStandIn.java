/*
 * STAND-IN for the bank's FTP server (not part of the product): Apache FtpServer on localhost,
 * serving one local folder as the account's home, so ftp.dir "/" is that folder. FTPDownload
 * logs in with the account and password of the settings (Base64 there) and lists and fetches
 * the day's files from it.
 * Usage: java -cp ... ftp.FtpStandIn [folder]   (port, account and password from the settings
 * file /Users/example/Env/skb/skb_batch.properties; the folder defaults to
 * /Users/example/Env/skb/ftp). Runs until stopped.
 */
package ftp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

import com.evtavik.bonus.setting.ConfigValue;

public class FtpStandIn {

	/** Starts a server on localhost:port that serves folder to user/password; stop() ends it. */
	public static FtpServer start(int port, String user, String password, Path folder) throws FtpException {
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("localhost");
		listener.setPort(port);
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		UserManager userManager = users.createUserManager();
		BaseUser account = new BaseUser();
		account.setName(user);
		account.setPassword(password);
		account.setHomeDirectory(folder.toAbsolutePath().toString());
		userManager.save(account);
		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		factory.setUserManager(userManager);
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		Path folder = Paths.get(args.length > 0 ? args[0] : "/Users/example/Env/skb/ftp");
		Files.createDirectories(folder);
		ConfigValue settings = new ConfigValue();
		start(settings.getFTPPort(), settings.getFTPAccount(), settings.getFTPPassword(), folder);
		System.out.println("FTP stand-in on localhost:" + settings.getFTPPort() + " serving " + folder.toAbsolutePath());
	}
}
