import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** Register Account against the stub server's MiniServ. */
public class RegisterTest {
	@Test
	public void registeringStoresTheUserAndGivesTheRegisteredMenu() throws Exception {
		Phone.server();
		Phone.start();
		register("ann", "pw1");
		Phone.waitFor("Registration Result");
		assertEquals("ann", Mutoview.loadCredentials()[0]);
		assertEquals("pw1", Mutoview.loadCredentials()[1]);
		assertEquals("+447700900001", stubserver.StubServer.last.users.get("ann")[1]);
		assertTrue(DeviceInfo.canOpenStore());
		Mutoview m = Phone.start();
		assertEquals("Messages", m.mainList.getString(4));
	}

	@Test
	public void aNameTheServerRefusesShowsItsMessageAndStoresNothing() throws Exception {
		Phone.server();
		Phone.post("http://www.service.example:20009/servlet/MiniServ?type=register", "usr=bob&pwd=secret");
		Phone.start();
		register("bob", "other");
		Form error = (Form) Phone.waitFor("Error");
		assertEquals("The user name bob is taken, please choose another", ((StringItem) error.get(0)).getText());
		assertTrue(!"bob".equals(Mutoview.loadCredentials()[0]));
		Phone.command("Back");
		Phone.waitFor("Mutoview");
	}

	static void register(String user, String password) throws Exception {
		Phone.select("Register Account");
		Phone.command("I Agree");
		Phone.type("Username", user);
		Phone.type("Password", password);
		Phone.type("Phone No.", "+447700900001");
		Phone.command("Register");
	}
}
