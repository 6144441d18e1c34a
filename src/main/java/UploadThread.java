import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.rms.RecordStore;

// instantiate the thread with a reference to the mutoview class and
// the recordStore index of the record to upload. The media is posted
// to the server and the server's reply is shown in a result form.
public final class UploadThread extends Thread
{
	public Mutoview mutoview=null;
	public Gauge gauge=null;
	public int recordId=-1;
	public Form resultForm=null;
	
	public UploadThread(Mutoview mutoview,int recId)
	{
		recordId=recId;
		this.mutoview=mutoview;
	}
	// do the upload, then format the result
	// for a response for the user
	public final void run()
	{
		Form errorForm = new Form("Error");
		String response="",response2="";

		RecordStore record=null;
		DataInputStream dis=null;
		DataOutputStream dos=null;
		
		try {
			String[] details=Mutoview.loadCredentials();
			String user=details[0];
			String auth=details[1];
			record=null;
			// get the recorded entry
	        record = RecordStore.openRecordStore("store00meta", true);
	        String metaRecord=new String (record.getRecord(recordId));		        
	        String origin=metaRecord.substring(metaRecord.indexOf(">")+1,metaRecord.indexOf(" "));
	        String uniqueString=metaRecord.substring(metaRecord.indexOf(" ")+1,metaRecord.indexOf("<"));
	        String rotationValue=metaRecord.substring(metaRecord.indexOf("<")+1,metaRecord.indexOf("*"));
	        String title=metaRecord.substring(metaRecord.indexOf("*")+1,metaRecord.indexOf("\u001c"));
	        String mimetype=metaRecord.substring(metaRecord.indexOf("\u001c")+1,metaRecord.indexOf("\u001d"));
	        String mime=mimetype.substring(0,mimetype.indexOf("~"));
	        String enc=mimetype.substring(mimetype.indexOf("~")+1,mimetype.length());
	        String index=metaRecord.substring(metaRecord.indexOf("\u001d")+1,metaRecord.indexOf("\u001e"));
			int length=Integer.parseInt(metaRecord.substring(metaRecord.indexOf("\u001e")+1,metaRecord.indexOf("\u001f")));
				try {Integer.parseInt(metaRecord.substring(metaRecord.indexOf("\u0002")+1,metaRecord.indexOf("\u0003")));
				}catch (Exception exception){}
	        String description=metaRecord.substring(metaRecord.indexOf("\u0003")+1,metaRecord.indexOf("\u0004"));
	        String dimensions=metaRecord.substring(metaRecord.indexOf("\u0004")+1,metaRecord.length());
			record.closeRecordStore();

			// build the authorization details and the upload details from the record
			String authString="MutoUser="+UrlEncoder.encode(user)+
					"&MutoAuth=" +auth+
					"&MutoMime="+UrlEncoder.encode(mime)+"&MutoEnc="+UrlEncoder.encode(enc)+
					"&MutoTitle="+UrlEncoder.encode(title)+"&MutoDesc=" +UrlEncoder.encode(description)+
					"&MutoPlatform="+UrlEncoder.encode(System.getProperty("microedition.platform"))+
					"&MutoDim="+dimensions+"&tie="+mutoview.deviceInfo.encodedParams+"&myunique="+uniqueString+
					"&MutoRotate="+rotationValue;

			int totalLength = authString.length()+4+4+length;
			HttpConnection conn=null;
			
			Form statusForm = new Form("Uploading");
			gauge= new Gauge("Please wait...", false, totalLength, 2);
			statusForm.append(gauge);
			statusForm.addCommand(mutoview.okCommand);
			statusForm.setCommandListener(mutoview);
			Display.getDisplay(mutoview).setCurrent(statusForm);

			conn=null;
			dis=null;
			dos=null;
			int resp=0;
			
			// get a token from the server. the token is the variable we
			// pass to identify as a client on the webserver session
			conn = (HttpConnection)(Connector.open("http://upload.example:20009/servlet/MiniMutoServ?type=gettoken&size="+totalLength, Connector.READ_WRITE));
			resp=conn.getResponseCode();
			dis = conn.openDataInputStream();
			StringBuffer sbuf=new StringBuffer();
			int c = 0;
			String line="";
			int lines=0;
			String token="";
			boolean found=false;
			while ((c = dis.read()) != -1){
				char in=((char)c);
				if (in=='\n') {
					lines++;
					line=line.replace('\r',' ');
					line=line.trim();
					if (line.startsWith("!")) {
						errorForm.append(line.substring(1));
						found=true;
					}
					if (found==false && lines==1) token=line;
					if (line.equals(".")) break;
					line="";
				}else{
					line=line+in;		
				}
				sbuf.append(in);				
			}
			try { dis.close(); conn.close();
			}catch (Exception E){}
			if (found) {
				try { dis.close();
				}catch (Exception E){}
				errorForm.addCommand(mutoview.okCommand);
				errorForm.setCommandListener(mutoview);
				Display.getDisplay(mutoview).setCurrent(errorForm);
				return;
			}
			
			// post the media on to the server
			conn = (HttpConnection)(Connector.open("http://upload.example:20009/servlet/MiniMutoServ?type=poststuff", Connector.READ_WRITE));
			String type="application/octet-stream";
			conn.setRequestMethod(HttpConnection.POST);
			conn.setRequestProperty("Content-Type", type);
			// the body adds writeUTF's two length bytes and the token to totalLength
			conn.setRequestProperty("Content-Length", (totalLength+2+("token="+token+"&").length())+"");	
			dos=new DataOutputStream(conn.openOutputStream());		                	
			dos.writeUTF("token="+token+"&"+authString);
			int count = 0;
			// send the content type header indicator: 0 audio, 1 video, 2 image
			if (mime.startsWith("audio") || mime.startsWith("x-audio")) {
				dos.writeInt(0);
			}else if (mime.startsWith("video") || mime.startsWith("x-video")) {
				dos.writeInt(1);
			}else if (mime.startsWith("image")) {
				dos.writeInt(2);
			}
	    	count = count +4;
			gauge.setValue(count);		
			// send the length of the file in bytes to the server
	    	dos.writeInt(length);				
	    	count = count +4;
			gauge.setValue(count);

			// send the media stream
	        if (index.startsWith("FC-")) {
				DataInputStream mediaInput=null;
				FileConnection fc=(FileConnection)Connector.open(index.substring(index.indexOf("-")+1,index.length()), Connector.READ);
				mediaInput = fc.openDataInputStream();
				byte[] buffer = new byte[4096];
				int bytesRead=0;
				while ((bytesRead=mediaInput.read(buffer,0,buffer.length))!=-1) {
					dos.write(buffer, 0, bytesRead);
					count+=bytesRead;
					gauge.setValue(count);
				}
				try { mediaInput.close(); fc.close();
				}catch (Exception exception) {}
			}else {
				// read from the record store
				record = RecordStore.openRecordStore("store00", true);
				int startIndex=Integer.parseInt(index.substring(0,index.indexOf("-")));
				int endIndex=Integer.parseInt(index.substring(index.indexOf("-")+1,index.length()));
				byte[] recordRetrieve=null;
				ByteArrayInputStream mediaInput=null;
				
				for (int x=startIndex;x<=endIndex;x++) {
					recordRetrieve=null;
					try { recordRetrieve=record.getRecord(x);
					}catch (Exception exception) {exception.printStackTrace(); throw exception;}
					mediaInput = new ByteArrayInputStream(recordRetrieve);
					byte[] buffer = new byte[4096];
					int bytesRead=0;
					while ((bytesRead=mediaInput.read(buffer,0,buffer.length))!=-1) {
						dos.write(buffer, 0, bytesRead);
						count+=bytesRead;
						gauge.setValue(count);
					}
					try { mediaInput.close();
					}catch (Exception exception) {}
				}
				try { record.closeRecordStore();
				}catch (Exception exception) {}
			}
			
			// flush and close up
			try { dos.close();
			}catch (Exception E){}
	                		                	
			String mediaUrl="";
			// read the server's response
			resp=0;
			dis = conn.openDataInputStream();
	    	sbuf=new StringBuffer();
	    	c = 0;
			line="";
	    	lines=0;
			found=false;
	    	while ((c = dis.read()) != -1){
    			char in=((char)c);
	    		if (in=='\n') {
	    			lines++;
	    			line=line.replace('\r',' ');
	    			line=line.trim();
	    			if (line.startsWith("!")) {
	    				errorForm.append(line.substring(1));
	    				found=true;
	    			}
	    			if (line.equals(".")) break;
	    			if (line.startsWith("~")) {
		    			mediaUrl=line.substring(1);
	    			}else {
	    				response=response+line;
	    			}
	    			line="";
	    		}else{
	    			line=line+in;		
	    		}
	    		response2=response2+in;
	    	}	    	
			resp=conn.getResponseCode();
			if (found==false) {
				
				RecordStore rs=null;
				try {
					rs = RecordStore.openRecordStore("store00meta",true);
						String neu=metaRecord.substring(0,metaRecord.indexOf("\u001f")+1)+"9"+
									metaRecord.substring(metaRecord.indexOf("\u0002"), metaRecord.length());
						String replace=mediaUrl+">"+origin+" "+neu.substring(neu.indexOf(" ")+1, neu.length());
						rs.setRecord(recordId,replace.getBytes(),0,replace.getBytes().length);
				}catch (Exception exception){
					exception.printStackTrace();
				}
				try { rs.closeRecordStore();					
				}catch (Exception exception) {}
	
				resultForm=new Form("Result");
				resultForm.append(response);
				resultForm.addCommand(mutoview.okCommand);
				resultForm.setCommandListener(mutoview);
				Display.getDisplay(mutoview).setCurrent(resultForm);
			}else {
				errorForm.addCommand(mutoview.okCommand);
				errorForm.setCommandListener(mutoview);
				Display.getDisplay(mutoview).setCurrent(errorForm);
			}
			try { dos.close();
			}catch (Exception E){}
			try { dis.close();
			}catch (Exception E){}
			try { conn.close();
			}catch (Exception E){}
		}catch (Exception exception){errorForm.append(""+exception);errorForm.addCommand(mutoview.okCommand);
		errorForm.setCommandListener(mutoview);
		Display.getDisplay(mutoview).setCurrent(errorForm);
			exception.printStackTrace();}
	}
}
