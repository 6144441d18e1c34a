/*
 * Deletes the entry selected in mutoview.entryList on a background thread while a spinning gauge
 * form is shown. It reads the selected StoreEntry's meta record from "store00meta" by the entry's
 * id and deletes that record. It then parses a start-end range out of the text it read and deletes
 * each of those records from "store00". Each stage logs and absorbs its own exceptions, so the
 * "Deleted" form with the back command is normally shown afterwards; only an exception escaping to
 * the outer catch shows the error form instead.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.rms.RecordStore;

public final class DeleteThread extends Thread {
	public Mutoview mutoview = null;

	public DeleteThread(Mutoview _mutoview) {
		mutoview = _mutoview;
	}

	public final void run() {
		String id1 = "";

		Form f = new Form("Deleting");
		f.append(new Gauge("Please wait...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
		Display.getDisplay(mutoview).setCurrent(f);

		try {
			RecordStore rs = null;

			String metaRecord = "";

			try {
				// read meta record
				rs = RecordStore.openRecordStore("store00meta", true);
				// The text must be read before the delete below, because the range of content
				// records removed later is kept only in it; storeEntries is keyed by the list
				// index as a decimal string.
				metaRecord = new String(rs.getRecord(
						((StoreEntry) mutoview.storeEntries.get(mutoview.entryList.getSelectedIndex() + "")).id));
				// delete meta record
				rs.deleteRecord(
						((StoreEntry) mutoview.storeEntries.get(mutoview.entryList.getSelectedIndex() + "")).id);

			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}

			rs = null;

			try {

				rs = RecordStore.openRecordStore("store00", true);

				// strip out number range
				// The range sits between the first code 29 and the first code 30 character, as
				// "start-end". For example, "12-15" deletes records 12, 13, 14 and 15, inclusive
				// at both ends.
				String id = metaRecord.substring(metaRecord.indexOf((char) 29) + 1, metaRecord.indexOf((char) 30));

				String startId = id.substring(0, id.indexOf("-"));
				String endId = id.substring(id.indexOf("-") + 1, id.length());

				int startI = Integer.parseInt(startId);
				int endI = Integer.parseInt(endId);
				// delete range of records
				for (int i = startI; i <= endI; i++) {
					rs.deleteRecord(i);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}

			Form fe;
			fe = new Form("Deleted");

			fe.append("The item has been deleted" + "\n\n");

			fe.append(id1);
			fe.addCommand(mutoview.backCommand);
			fe.setCommandListener(mutoview);
			Display.getDisplay(mutoview).setCurrent(fe);

		} catch (Exception e) {
			e.printStackTrace();
			Form fe;

			fe = new Form("Error");

			fe.append("Error while deleting." + "\n" + e);

			fe.addCommand(mutoview.backCommand);
			fe.setCommandListener(mutoview);
			Display.getDisplay(mutoview).setCurrent(fe);

		}
	}
}
