/*
 * Registers the user with a remote servlet. It shows a connecting gauge, then posts the
 * URL-encoded username, password, phone and email along with every device property gathered by a
 * new DeviceInfo, and reads the whole reply. A reply starting with '!' is a server error, and its
 * remaining text is shown. Any other reply counts as success: the credentials are written to the
 * "usrpwd" record store and a restart prompt is shown. Exceptions are appended to the connecting
 * form.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.rms.RecordStore;

public final class RegistrationThread extends Thread {
    public Form resultForm;
    public Mutoview app;

  public RegistrationThread(Mutoview m) {
      app = m;
  }

  public final void run() {
    HttpConnection sc = null;
    OutputStream os = null;
    InputStream is = null;
    String returnStr = "";
    RecordStore processing = null;
    Form f = null;
    try {
      resultForm = new Form("Connecting");
      Gauge progressGauge = new Gauge("Please wait...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
      resultForm.append(progressGauge);
      Display.getDisplay(app).setCurrent(resultForm);

      resultForm.addCommand(app.backCommand);
      resultForm.setCommandListener(app);
      Display.getDisplay(app).setCurrent(resultForm);

      //Connecting
          if (app.deviceInfo.infoMap != null)
        sc = (HttpConnection) Connector.open("http://www.service.example:20009/servlet/MiniServ?type=register&tie="+app.deviceInfo.encodedParams+"&cali=1", Connector.READ_WRITE);
          else
        sc = (HttpConnection) Connector.open("http://www.service.example:20009/servlet/MiniServ?type=register&tie="+app.deviceInfo.encodedParams, Connector.READ_WRITE);

    String phoneNumber = app.phoneField.getString();
    String email = app.emailField.getString();
    String params = "usr="+UrlEncoder.encode(app.usernameField.getString())+"&pwd="+UrlEncoder.encode(app.passwordField.getString())+"&ph="+UrlEncoder.encode(phoneNumber)+"&em="+UrlEncoder.encode(email);
	DeviceInfo di = new DeviceInfo(app);
	di.collectInfo();
	String value;
	// Each property is appended as &key=value, with only the value encoded.
	for (Enumeration e=di.infoMap.keys() ; e.hasMoreElements();)
    {
		String key = (String) e.nextElement();
		value = (String)di.infoMap.get(key);
		params = params+"&"+key+"="+UrlEncoder.encode(value);
    }

    String contentType = "application/x-www-form-urlencoded";
    sc.setRequestMethod("POST");
    sc.setRequestProperty("Content-Type",contentType);
    sc.setRequestProperty("Content-Length", params.length()+"");
    os = sc.openOutputStream();
    os.write(params.getBytes());


      // Reading the response code completes the request before the reply body is opened.
      sc.getResponseCode();
      is = sc.openInputStream();
      boolean serverError = false;
      int ch;
      int len = 0;
           while ((ch = is.read()) != -1) {
              len++;
              returnStr += (char) ch;
              // Only the first character decides whether the reply is an error; the whole reply,
              // including that '!', is still collected.
              if (len==1) {
                  if (((char) ch) == '!') {
                      f = new Form("Error");
                      serverError = true;
                  }
              }
           }
           // Once a reply has been read, the map is cleared and the done record written, so later
           // registrations leave cali=1 out of the request.
           if (app.deviceInfo.infoMap != null) {
               app.deviceInfo.infoMap = null;
               DeviceInfo.writeDoneRecord();
           }
      try {
        is.close();
      } catch (Exception e0) {}
      try {
        os.close();
      } catch (Exception e1) {}
      try {
        sc.close();
      } catch (Exception e2) {}

           if (serverError) {
             // substring(1) drops the leading '!' so only the server's message is shown.
             f.append(returnStr.substring(1));
             f.addCommand(app.backCommand);
             f.setCommandListener(app);
             Display.getDisplay(app).setCurrent(f);
             return;
           }
           boolean greatSuccess = false;
		// The done record is written again on every non-error reply, even when the device map was
		// already clear.
		DeviceInfo.writeDoneRecord();
           try {
              // Deleting the store first leaves exactly one record afterwards: username, character
              // code 30, then password. A failed delete, as when no store exists yet, is ignored.
              try {
                   RecordStore.deleteRecordStore("usrpwd");
              }
              catch (Exception e) {}
			    processing = RecordStore.openRecordStore("usrpwd", true);
                            byte[] record = (app.usernameField.getString()+""+(char) 30 + app.passwordField.getString()).getBytes();
                            processing.addRecord(record, 0, record.length);
                            processing.closeRecordStore();
				greatSuccess = true;
		} catch (Exception e) {e.printStackTrace();}
                if (greatSuccess) {
                    resultForm = new Form("Registration Result");
                    resultForm.append("Registered OK. Please restart the application.");
                    resultForm.addCommand(app.okCommand);
                    resultForm.setCommandListener(app);
                    Display.getDisplay(app).setCurrent(resultForm);
                }
                else
                {
                    resultForm = new Form("Error");
                    resultForm.append("Couldn't access RecordStore.");
                    resultForm.addCommand(app.okCommand);
                    resultForm.setCommandListener(app);
                    Display.getDisplay(app).setCurrent(resultForm);
                }

    }
    catch (Exception e) {
          e.printStackTrace();
          // The error is added to resultForm, and each close is attempted separately because any
          // of the three may still be null.
          resultForm.append(e + "");
          try { is.close(); } catch (Exception e0) {}
          try { os.close(); } catch (Exception e1) {}
          try { sc.close(); } catch (Exception e2) {}
    }
  }
}
