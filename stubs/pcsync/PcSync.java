/*
 * Stand-in for the PC program on the other side of Bluetooth Auto-Sync and the relay (the
 * phone's status text calls it BlueMuto). It runs on the bluecove emulator
 * (-Dbluecove.stack=emulator, radio: com.intel.bluetooth.emu.EmuServer), finds the phone's sync
 * service, sends GO and reads the phone's SYNC list. For each feed in the list it reads the feed
 * over HTTP and sends the feed's logo and the media of its items that the phone lacks, taking the
 * files from its folder (default stubs/pc); a file it doesn't have is "not found". Then it relays:
 * it answers one "GET url" by fetching the URL itself (status, byte count, body) and closes, as the
 * phone reads each answer to the end of the stream. Then it looks for the phone again.
 *
 * Start: java -Dbluecove.stack=emulator -Djdk.net.hosts.file=stubs/hosts -cp <class path> pcsync.PcSync [folder]
 */
package pcsync;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;

import com.intel.bluetooth.MicroeditionConnector;

public final class PcSync implements Runnable {
	static final UUID SERVICE = new UUID("102030405060708090A0B0C0D0E0F010", false);

	final File folder;
	String last;
	/** What the last session did, line by line. */
	public final List<String> log = new ArrayList<>();

	public PcSync(File folder) {
		this.folder = folder;
	}

	public static void main(String[] args) {
		new PcSync(new File(args.length > 0 ? args[0] : "stubs/pc")).run();
	}

	/** Serves the phone whenever its sync service is there. */
	public void run() {
		while (true) {
			try {
				String url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(SERVICE,
						ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
				if (url == null) {
					Thread.sleep(500);
					continue;
				}
				session((StreamConnection) MicroeditionConnector.open(url));
			} catch (Exception e) {
				if (!e.toString().equals(last)) {
					say("session ended: " + e);
				}
				last = e.toString();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					return;
				}
			}
		}
	}

	void session(StreamConnection connection) throws IOException {
		DataOutputStream out = connection.openDataOutputStream();
		DataInputStream in = connection.openDataInputStream();
		try {
			out.writeUTF("GO");
			out.flush();
			String sync = in.readUTF();
			say(sync.replace('\035', '|'));
			if (!sync.startsWith("SYNC ")) {
				return;
			}
			List<String[]> logos = new ArrayList<>();
			List<String[]> files = new ArrayList<>();
			for (String feed : sync.substring(5).split("\035")) {
				String[] ids = feed.trim().split(" ");
				if (ids[0].length() > 0) {
					read(ids, logos, files);
				}
			}
			out.writeInt(logos.size());
			for (String[] logo : logos) {
				byte[] data = Files.readAllBytes(new File(folder, logo[1]).toPath());
				out.writeUTF(logo[0]);
				out.writeInt(data.length);
				out.write(data);
			}
			out.writeInt(files.size());
			for (String[] f : files) {
				File file = new File(folder, f[1].substring(f[1].lastIndexOf('/') + 1));
				if (!file.isFile()) {
					out.writeInt(-1);
				} else {
					byte[] data = Files.readAllBytes(file.toPath());
					out.writeInt(data.length);
					out.writeUTF(f[0]);
					out.writeUTF(f[1]);
					out.writeUTF(f[2]);
					out.writeUTF(f[3]);
					out.write(data);
				}
				out.flush();
				String answer = in.readUTF();
				say(file.getName() + ": " + answer);
				if (!answer.equals("ANOTHER")) {
					return;
				}
			}
			out.writeInt(0);
			out.flush();
			relay(in, out);
		} finally {
			// the link ends once the connection and both its streams are closed
			out.close();
			in.close();
			connection.close();
		}
	}

	/** Adds the feed's logo and the media of the items the phone lacks (listed after the feed). */
	void read(String[] ids, List<String[]> logos, List<String[]> files) throws IOException {
		String xml = new String(fetch(ids[0]).body, "UTF-8");
		Matcher logo = Pattern.compile("<itunes:image href=\"([^\"]+)\"|<logo>([^<]+)</logo>|<image>\\s*<url>([^<]+)</url>")
				.matcher(xml);
		if (logo.find()) {
			String href = logo.group(1) != null ? logo.group(1) : logo.group(2) != null ? logo.group(2) : logo.group(3);
			if (new File(folder, href.substring(href.lastIndexOf('/') + 1)).isFile()) {
				logos.add(new String[] { ids[0], href.substring(href.lastIndexOf('/') + 1) });
			}
		}
		Matcher item = Pattern.compile("<(item|entry)[\\s>].*?</(item|entry)>", Pattern.DOTALL).matcher(xml);
		while (item.find()) {
			Matcher title = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL).matcher(item.group());
			Matcher enclosure = Pattern.compile("<(enclosure|link rel=\"enclosure\")[^>]*?(url|href)=\"([^\"]+)\"[^>]*?type=\"([^\"]+)\"|"
					+ "<(enclosure|link rel=\"enclosure\")[^>]*?type=\"([^\"]+)\"[^>]*?(url|href)=\"([^\"]+)\"").matcher(item.group());
			if (title.find() && enclosure.find()) {
				String media = enclosure.group(3) != null ? enclosure.group(3) : enclosure.group(8);
				String type = enclosure.group(4) != null ? enclosure.group(4) : enclosure.group(6);
				boolean onPhone = false;
				for (int i = 1; i < ids.length; i++) {
					onPhone |= ids[i].equals(media);
				}
				if (!onPhone) {
					files.add(new String[] { ids[0], media, type, title.group(1).trim() });
				}
			}
		}
	}

	/** Answers one "GET url" with the status, the byte count and the body. */
	void relay(DataInputStream in, DataOutputStream out) throws IOException {
		String request = in.readUTF();
		while (!request.startsWith("GET ")) {
			request = in.readUTF();
		}
		Response r = fetch(request.substring(4));
		say(request + ": " + r.status);
		out.writeUTF(r.status + "");
		out.writeUTF(r.body.length + "");
		out.write(r.body);
		out.flush();
	}

	static final class Response {
		int status;
		byte[] body;
	}

	static Response fetch(String url) throws IOException {
		Response r = new Response();
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		r.status = c.getResponseCode();
		r.body = stubserver.StubServer.read(r.status < 400 ? c.getInputStream() : c.getErrorStream());
		return r;
	}

	synchronized void say(String line) {
		log.add(line);
		System.out.println("PC: " + line);
	}
}
