/*
 * Discards a stopped recording on its own thread. It shows a busy form, deletes from store00 the
 * record range written through recorder.outputStream, and closes the recorder's streams, player
 * and record control. It then clears main.recorder and returns the display to mainList.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.rms.RecordStore;

public final class RecordCleaner extends Thread{
	public Mutoview main;

	public RecordCleaner(Mutoview main){
		this.main = main;
	}

	public final void run(){
		Form displayForm = new Form("Stopping...");
		Gauge messageGauge = new Gauge("Please wait...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
		displayForm.append(messageGauge);
		Display.getDisplay(this.main).setCurrent(displayForm);
		RecordStore recordStore = null;
		try{
			recordStore = RecordStore.openRecordStore("store00", true);
			// The range comes from recorder.outputStream, so this must run before main.recorder is
			// cleared; the first failing delete ends the loop.
			for(int n = this.main.recorder.outputStream.firstRecordId; n <= this.main.recorder.outputStream.lastRecordId; n++){
				recordStore.deleteRecord(n);
				messageGauge.setLabel("Deleted " + n);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		try{
			recordStore.closeRecordStore();
		}catch(Exception e){
		}
		// Each close has its own try so that one failure doesn't skip the rest.
		try{
			this.main.recorder.byteStream.close();
		}catch(Exception ex){
		}
		try{
			this.main.recorder.outputStream.close();
		}catch(Exception ex){
		}
		try{
			this.main.recorder.player.close();
		}catch(Exception ex){
		}
		try{
			this.main.recorder.recordControl.close();
		}catch(Exception e){
		}
		this.main.recorder = null;
		System.gc();
		Display.getDisplay(this.main).setCurrent(this.main.mainList);
	}
}
