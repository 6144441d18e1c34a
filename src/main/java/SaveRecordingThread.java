import java.util.Date;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.rms.RecordStore;

// save recording thread is called by the video recorder class. it stores the
// media of the current recording (or an index range of already stored media)
// together with the information input by the user as a meta record string.
public final class SaveRecordingThread extends Thread
{
	public VideoRecorder recording=null;
	
	public SaveRecordingThread(VideoRecorder recording)
	{
		this.recording=recording;
	}
	public final void run()
	{
		Form saveForm = new Form("Saving");
		Gauge saveGauge = new Gauge("Please Wait...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
		saveForm.append(saveGauge);
		Display.getDisplay(recording.owner).setCurrent(saveForm);
		RecordStore record=null;
		int lastSaved=-1;
		boolean error=false;
		String errorText="";
		if (!recording.photo) {
			try { recording.byteStream.close();		
				recording.outputStream.close();		
			}catch (Exception E){}						
		}
		try {
			if (recording.photo) {
				// save in the recordstore at index
				int thisIndex=0;
				try {
		            record = RecordStore.openRecordStore("store00", true);
		            thisIndex=record.addRecord(recording.imageBytes, 0, recording.imageBytes.length);
		       }catch (Exception exception) {exception.printStackTrace(); throw exception;}
		            try { record.closeRecordStore();
		            }catch (Exception exception) {}

				record = RecordStore.openRecordStore("store00meta",true);
				String toSave=new String(("nourl>noorig "+new Date().getTime()+"_"+Mutoview.sessionStamp()+"<"+ recording.owner.rotation+
									"*"+recording.titleField.getString()+'\u001c'+"image~"+Mutoview.mimeTypes.get(recording.selectedFormat)+'\u001d'+thisIndex+"-"+thisIndex+
									'\u001e'+recording.imageBytes.length+""+'\u001f'+"1"+""+'\u0002'+"P"+'\u0003'+recording.descriptionBox.getString()+
									'\u0004'+recording.dimensions).getBytes("UTF-8"),"UTF-8");
					byte[] toWrite=toSave.getBytes();
					lastSaved=record.addRecord(toWrite,0,toWrite.length);
			}else {
			
				record = RecordStore.openRecordStore("store00meta",true);
				String toSave="nourl>noorig "+new Date().getTime()+	"_"+Mutoview.sessionStamp()+"<norotate"+"*"+recording.titleField.getString()+'\u001c'+recording.contentType+
									"~"+Mutoview.mimeTypes.get(recording.selectedFormat)+'\u001d'+recording.outputStream.firstRecordId+"-"+recording.outputStream.lastRecordId+
									'\u001e'+recording.outputStream.totalBytes+""+'\u001f'+"1"+""+'\u0002'+""+-1+'\u0003'+recording.descriptionBox.getString()+
									'\u0004'+recording.dimensions;
					byte[] toWrite=toSave.getBytes();
					lastSaved=record.addRecord(toWrite,0,toWrite.length);
				}
		}catch (Exception exception){
			error=true;
			errorText+=""+exception;
			exception.printStackTrace();
		}
		try { record.closeRecordStore();
		}catch (Exception E) {}
		if (error==false) {
			Form resultForm=new Form("Result");
			resultForm.append("Recording has been saved. Would you like to send to your pad?");
			resultForm.addCommand(recording.owner.exitCommand);
			resultForm.addCommand(recording.owner.padCommand);
			resultForm.setCommandListener(recording.owner);
			Display.getDisplay(recording.owner).setCurrent(resultForm);
			Mutoview.lastSavedId=lastSaved;
		}else {
			Form errorForm=new Form("Error");
			errorForm.append("There was an error whilst saving: "+errorText);
			errorForm.addCommand(recording.owner.exitCommand);
			errorForm.setCommandListener(recording.owner);
			Display.getDisplay(recording.owner).setCurrent(errorForm);
		}
	}
}
