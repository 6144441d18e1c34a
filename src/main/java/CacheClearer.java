import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Deletes every record in "store00" and "store00meta" and keeps both stores. Progress is shown on
 * an indefinite gauge.
 */
public final class CacheClearer extends Thread {

	public Mutoview app;

	public CacheClearer(Mutoview app) {
		this.app = app;
	}

	public final void run() {
		Form clearForm = new Form("Formatting");
		Gauge g = new Gauge("Please wait...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
		clearForm.append(g);

		Display.getDisplay(app).setCurrent(clearForm);

		try {
			RecordStore store = RecordStore.openRecordStore("store00", true);
			RecordEnumeration enum2 = store.enumerateRecords(null, null, false);
			// The enumeration does not track changes, so numRecords() keeps its starting count
			// while records are deleted. A failed delete is skipped.
			for (int i = 0; i < enum2.numRecords(); i++) {
				try {
					store.deleteRecord(enum2.nextRecordId());
					g.setLabel("Deleting " + (i+1) + "/" + enum2.numRecords());
				}
				catch (Exception ex) {
				}
			}
			enum2.destroy();
			store.closeRecordStore();


			RecordStore store2 = RecordStore.openRecordStore("store00" + "meta", true);

			RecordEnumeration enum22 = store2.enumerateRecords(null, null, false);

			for (int i = 0; i < enum22.numRecords(); i++) {
				try {
					store2.deleteRecord(enum22.nextRecordId());
				}
				catch (Exception ex) {
				}
			}
			enum22.destroy();
			store2.closeRecordStore();

			Form successForm = new Form("Formatted");
			successForm.append("Format performed successfully");
			successForm.addCommand(app.okCommand);
			successForm.setCommandListener(app);

			Display.getDisplay(app).setCurrent(successForm);
		}
		catch (Exception ex) {
			Form errorForm = new Form("Error");
			errorForm.append("Error while resetting.\n" + ex);
			errorForm.addCommand(app.okCommand);
			errorForm.setCommandListener(app);

			Display.getDisplay(app).setCurrent(errorForm);
		}
	}
}
