import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: runs Mutoview in MicroEmulator's headless host in this JVM and works its screens
 * the way a user does, through the host's command and key dispatch.
 */
public final class Phone {
	private static Common host;
	private static com.sun.net.httpserver.HttpServer server;

	/** Starts the stub server (stubs/www) once in this JVM. */
	public static void server() throws Exception {
		if (server == null) {
			server = stubserver.StubServer.start(20009, new java.io.File("stubs/www"));
		}
	}

	/** Posts a form to one of the stub server's servlets and returns its reply. */
	public static String post(String url, String form) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes("UTF-8"));
		return new String(stubserver.StubServer.read(c.getInputStream()), "UTF-8");
	}

	/** Starts (or restarts) the MIDlet and waits for its main menu. */
	public static Mutoview start() throws Exception {
		Mutoview old = (Mutoview) MIDletBridge.getCurrentMIDlet();
		if (host == null) {
			Headless headless = new Headless();
			Field f = Headless.class.getDeclaredField("emulator");
			f.setAccessible(true);
			host = (Common) f.get(headless);
			host.initParams(new ArrayList(Arrays.asList("--rms", "memory", "--appclassloader", "system",
					"--impl", "org.microemu.cldc.file.FileSystem", "Mutoview")), new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
					J2SEDevice.class);
		} else {
			MIDletBridge.getMIDletAccess(old).destroyApp(true);
			MIDletBridge.notifyDestroyed();
		}
		host.initMIDlet(true);
		for (int i = 0; i < 300 && MIDletBridge.getCurrentMIDlet() == old; i++) {
			Thread.sleep(50);
		}
		Mutoview m = (Mutoview) MIDletBridge.getCurrentMIDlet();
		for (int i = 0; i < 300 && (m.mainList == null || current() != m.mainList); i++) {
			Thread.sleep(50);
		}
		return m;
	}

	/** Starts the MIDlet as a user registered on the stub server. */
	public static Mutoview startAs(String user, String password) throws Exception {
		server();
		post("http://www.service.example:20009/servlet/MiniServ?type=register", "usr=" + user + "&pwd=" + password);
		start();
		try {
			javax.microedition.rms.RecordStore.deleteRecordStore("usrpwd");
		} catch (javax.microedition.rms.RecordStoreNotFoundException e) {
		}
		javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("usrpwd", true);
		byte[] record = (user + "\036" + password).getBytes();
		rs.addRecord(record, 0, record.length);
		rs.closeRecordStore();
		return start();
	}

	public static Mutoview app() {
		return (Mutoview) MIDletBridge.getCurrentMIDlet();
	}

	public static Displayable current() {
		return Display.getDisplay(app()).getCurrent();
	}

	/** Waits until the current screen's title contains the text, and returns it. */
	public static Displayable waitFor(String title) throws Exception {
		return waitFor(title, null);
	}

	/** Waits for a screen with the title other than the one given. */
	public static Displayable waitFor(String title, Displayable old) throws Exception {
		for (int i = 0; i < 400; i++) {
			Displayable d = current();
			if (d != null && d != old && d.getTitle() != null && d.getTitle().indexOf(title) != -1) {
				return d;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no screen \"" + title + "\", showing: " + describe(current()));
	}

	/** Waits for an alert on the screen, and returns its text. */
	public static String waitForAlert() throws Exception {
		for (int i = 0; i < 100 && !(current() instanceof Alert); i++) {
			Thread.sleep(50);
		}
		return ((Alert) current()).getString();
	}

	/** Selects the first row of the current list that contains the text, and fires its select on an IMPLICIT list. */
	public static void select(String row) throws Exception {
		for (int tries = 0;; tries++) {
			Displayable d = current();
			if (d instanceof List) {
				List list = (List) d;
				for (int i = 0; i < list.size(); i++) {
					if (list.getString(i).indexOf(row) != -1) {
						list.setSelectedIndex(i, true);
						if (implicit(list)) {
							Command c = selectCommand(list);
							fire(c == null ? List.SELECT_COMMAND : c, list);
						}
						return;
					}
				}
			}
			if (tries == 400) {
				throw new AssertionError("no row \"" + row + "\" in " + describe(d));
			}
			Thread.sleep(50);
		}
	}

	/** Fires the current screen's command with this label, once the screen has one. */
	public static void command(String label) throws Exception {
		for (int tries = 0;; tries++) {
			Displayable d = current();
			Vector commands = d == null ? new Vector() : commands(d);
			for (int i = 0; i < commands.size(); i++) {
				Command c = (Command) commands.elementAt(i);
				if (c.getLabel().equals(label)) {
					fire(c, d);
					return;
				}
			}
			if (tries == 400) {
				throw new AssertionError("no command " + label + " on " + describe(d));
			}
			Thread.sleep(50);
		}
	}

	static Vector commands(Displayable d) throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		Vector v = new Vector((Vector) m.invoke(d));
		if (d instanceof List && implicit((List) d) && selectCommand((List) d) != null) {
			v.addElement(selectCommand((List) d));
		}
		return v;
	}

	/** The host offers a List's select command only on an IMPLICIT list. */
	static boolean implicit(List list) throws Exception {
		Field g = List.class.getDeclaredField("choiceGroup");
		g.setAccessible(true);
		Field t = ChoiceGroup.class.getDeclaredField("choiceType");
		t.setAccessible(true);
		return t.getInt(g.get(list)) == Choice.IMPLICIT;
	}

	private static Command selectCommand(List list) throws Exception {
		Field f = List.class.getDeclaredField("selCommand");
		f.setAccessible(true);
		return (Command) f.get(list);
	}

	private static void fire(Command c, Displayable d) {
		MIDletBridge.getMIDletAccess(app()).getDisplayAccess().commandAction(c, d);
	}

	/** Types into the text field with this label on the current form, or into a text box. */
	public static void type(String label, String text) throws Exception {
		for (int tries = 0;; tries++) {
			Displayable d = current();
			if (d instanceof TextBox && ((TextBox) d).getTitle().equals(label)) {
				((TextBox) d).setString(text);
				return;
			}
			for (int i = 0; d instanceof Form && i < ((Form) d).size(); i++) {
				Item item = ((Form) d).get(i);
				if (item instanceof TextField && label.equals(item.getLabel())) {
					((TextField) item).setString(text);
					return;
				}
			}
			if (tries == 400) {
				throw new AssertionError("no field " + label + " on " + describe(d));
			}
			Thread.sleep(50);
		}
	}

	public static void key(int code) {
		MIDletBridge.getMIDletAccess(app()).getDisplayAccess().keyPressed(code);
	}

	/** The title, rows or items, and commands of a screen, as text. */
	public static String describe(Displayable d) {
		if (d == null) {
			return "nothing";
		}
		StringBuffer b = new StringBuffer(d.getClass().getName() + " \"" + d.getTitle() + "\"");
		if (d instanceof List) {
			b.append(rows((List) d));
		} else if (d instanceof Form) {
			Form f = (Form) d;
			for (int i = 0; i < f.size(); i++) {
				b.append(" | ").append(item(f.get(i)));
			}
		} else if (d instanceof Alert) {
			b.append(" | ").append(((Alert) d).getString());
		} else if (d instanceof TextBox) {
			b.append(" | ").append(((TextBox) d).getString());
		} else if (d instanceof PlayerCanvas) {
			PlayerCanvas p = (PlayerCanvas) d;
			b.append(" | title=" + p.title + " status=" + p.statusText + " active=" + p.mediaActive);
		}
		try {
			Vector commands = commands(d);
			b.append(" | commands:");
			for (int i = 0; i < commands.size(); i++) {
				b.append(" [").append(((Command) commands.elementAt(i)).getLabel()).append("]");
			}
		} catch (Exception e) {
		}
		return b.toString();
	}

	private static String item(Item i) {
		if (i instanceof StringItem) {
			return i.getLabel() + ": " + ((StringItem) i).getText();
		} else if (i instanceof TextField) {
			return i.getLabel() + "=" + ((TextField) i).getString();
		} else if (i instanceof Gauge) {
			return "gauge " + i.getLabel();
		} else if (i instanceof ChoiceGroup) {
			return i.getLabel() + rows((ChoiceGroup) i);
		}
		return i.getClass().getName() + " " + i.getLabel();
	}

	private static String rows(Choice c) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < c.size(); i++) {
			b.append(i == 0 ? " {" : ", ").append(c.getString(i));
		}
		return b.append(c.size() == 0 ? " {}" : "}").toString();
	}
}
