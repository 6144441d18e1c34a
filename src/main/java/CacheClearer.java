/*
 * Runs on its own thread to empty the app's record stores while a gauge form is shown. It deletes
 * the records of "store00" and then of "store00meta", opening each with create set so a missing
 * store is made rather than failing. It then shows a success or error form whose OK command goes
 * to the app.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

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
			RecordEnumeration storeRecords = store.enumerateRecords(null, null, false);
			// The label counts up as records are removed; a record that fails to delete is skipped
			// silently and the loop carries on.
			for (int i = 0; i < storeRecords.numRecords(); i++) {
				try {
					store.deleteRecord(storeRecords.nextRecordId());
					g.setLabel("Deleting " + (i+1) + "/" + storeRecords.numRecords());
				}
				catch (Exception ex) {
				}
			}
			storeRecords.destroy();
			store.closeRecordStore();


			RecordStore metaStore = RecordStore.openRecordStore("store00" + "meta", true);

			RecordEnumeration metaRecords = metaStore.enumerateRecords(null, null, false);

			for (int i = 0; i < metaRecords.numRecords(); i++) {
				try {
					metaStore.deleteRecord(metaRecords.nextRecordId());
				}
				catch (Exception ex) {
				}
			}
			metaRecords.destroy();
			metaStore.closeRecordStore();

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
