import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class BluetoothSync implements Runnable, CommandListener
{
    public LocalDevice localDevice;
    public static final UUID SERVICE_UUID = new UUID("102030405060708090A0B0C0D0E0F010", false);
    public StreamConnectionNotifier notifier;
    public Mutoview midlet;
    public DataInputStream input = null;
    public DataOutputStream output = null;
    public Form statusForm;
    public static int protocolVersion = 1;
    public Command backCommand = new Command("Back", Command.BACK, 0);
    public StreamConnection connection = null;
    public Vector items = null;
    public CachingInputStream currentReader = null;

    public BluetoothSync(Mutoview caller, Vector items)
    {
        midlet = caller;
        this.items = items;
    }

    public final void startServer()
    {
        try
        {
            statusForm = new Form("Auto-Sync");
            statusForm.addCommand(backCommand);
            statusForm.setCommandListener(this);
            Display.getDisplay(midlet).setCurrent(statusForm);
            localDevice = LocalDevice.getLocalDevice();
            localDevice.setDiscoverable(DiscoveryAgent.GIAC);
            Thread t = new Thread(this);
            t.start();
        }
        catch(BluetoothStateException e)
        {
            e.printStackTrace();
        }
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if(command == backCommand)
        {
            try
            {
                output.writeUTF("ABORTED");
                output.flush();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            midlet.exitSync();
        }
    }

    public final void run()
    {
        String serviceName = "Mutoview";
        try
        {
            notifier = (StreamConnectionNotifier)Connector.open("btspp://localhost:" + SERVICE_UUID.toString() + ";name=" + serviceName);
            ServiceRecord record = localDevice.getRecord(notifier);
            int attrId = 8;
            record.setAttributeValue(attrId, new DataElement(DataElement.U_INT_1, 255L));
            record.setDeviceServiceClasses(4194304);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            showStatus(e.getClass().getName() + " " + e.getMessage());
            return;
        }
        try
        {
            showStatus("Waiting for a connection from BlueMuto...\n");
            System.out.println(buildSelectionString());
            connection = notifier.acceptAndOpen();
            RemoteDevice dev = RemoteDevice.getRemoteDevice(connection);
            showStatus(dev.getFriendlyName(false) + " connected OK!\n");
            input = connection.openDataInputStream();
            String request = input.readUTF();
            output = connection.openDataOutputStream();
            if(request.equals("GO"))
            {
                String nameList = "SYNC " + buildSelectionString();
                output.writeUTF(nameList);
                output.flush();
                showStatus("Bluetooth connection setup ok. Waiting for files from PC...\n");
                receiveFiles(input);
            }
            else
            {
                output.writeUTF("ERROR NOT GO");
                output.flush();
                showStatus("Error: Wrong code sent from client");
                output.close();
                input.close();
                output = null;
                input = null;
                connection.close();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            showStatus(e + "");
        }
    }

    private static int findCacheIndex(String crc)
    {
        int recordId = 0;
        String cacheData = null;
        RecordEnumeration itemRecords = null;
        RecordStore indexStore = null;
        try
        {
            indexStore = RecordStore.openRecordStore("logocacheindex", false);
            itemRecords = indexStore.enumerateRecords(null, null, false);
            for(int i = 0; i < itemRecords.numRecords(); i++)
                try
                {
                    int nexti = itemRecords.nextRecordId();
                    cacheData = new String(indexStore.getRecord(nexti));
                    String cName = cacheData.substring(0, cacheData.indexOf(" "));
                    String cIndex = cacheData.substring(cacheData.indexOf(" ") + 1, cacheData.length());
                    if(crc.equals(cName))
                    {
                        recordId = Integer.parseInt(cIndex);
                        break;
                    }
                }
                catch(Exception exception) { }
        }
        catch(Exception exception) { }
        try
        {
            itemRecords.destroy();
        }
        catch(Exception exception) { }
        try
        {
            indexStore.closeRecordStore();
        }
        catch(Exception exception) { }
        return recordId;
    }

    private static String saveToCache(byte bytes[], String crc)
    {
        String testResults = "";
        RecordStore myLogoCache = null;
        RecordStore myLogoCacheIndex = null;
        int recordId = -1;
        try
        {
            myLogoCache = RecordStore.openRecordStore("logocache", true);
            recordId = myLogoCache.addRecord(bytes, 0, bytes.length);
            myLogoCache.closeRecordStore();
            myLogoCacheIndex = RecordStore.openRecordStore("logocacheindex", true);
            byte data[] = (crc + " " + recordId).getBytes();
            myLogoCacheIndex.addRecord(data, 0, data.length);
            myLogoCacheIndex.closeRecordStore();
            testResults += "saved ok[" + recordId + "(" + crc + ")]";
        }
        catch(Exception e)
        {
            e.printStackTrace();
            testResults = testResults + "[" + e.getMessage() + "]";
        }
        try
        {
            myLogoCache.closeRecordStore();
        }
        catch(Exception exception) { }
        try
        {
            myLogoCacheIndex.closeRecordStore();
        }
        catch(Exception exception) { }
        return testResults;
    }

    private static boolean hasSpace(int check)
    {
        int avail = 0;
        RecordStore myStuffStore = null;
        try
        {
            myStuffStore = RecordStore.openRecordStore("store00", true);
            avail = myStuffStore.getSizeAvailable();
            myStuffStore.closeRecordStore();
            int testSize = avail - 5000;
            if(testSize <= check)
                return false;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    private void receiveFiles(InputStream input)
    {
        int fileCount = 0;
        Form importForm = null;
        try
        {
            importForm = new Form("Auto-Sync");
            importForm.addCommand(backCommand);
            importForm.setCommandListener(this);
            DataInputStream dis = new DataInputStream(input);
            int numLogo = dis.readInt();
            for(int ln = 0; ln < numLogo; ln++)
            {
                String crc = dis.readUTF();
                int logoLen = dis.readInt();
                byte logoData[] = new byte[logoLen];
                dis.readFully(logoData);
                int cacheIndex = findCacheIndex(crc);
                if(cacheIndex == 0)
                    saveToCache(logoData, crc);
            }

            int mediaFiles = dis.readInt();
            Display.getDisplay(midlet).setCurrent(importForm);
            String errorCode = null;
            int size;
            while(true) 
            {
                if((size = dis.readInt()) > 0 && !hasSpace(size))
                {
                    errorCode = "NOSPACE";
                    break;
                }
                if(size == 0)
                    break;
                if(size == -1)
                {
                    fileCount++;
                    importForm.append("\n#" + fileCount + " not found\n");
                    output.writeUTF("ANOTHER");
                    output.flush();
                } else  {
                	fileCount++;
                	importForm.setTitle("Progress (" + fileCount + "/" + mediaFiles + ")");
                	String fdId = dis.readUTF();
                	String crcVal = dis.readUTF();
                	String mediaType = dis.readUTF();
            	    String title = dis.readUTF();
            	    Gauge mediaGauge = new Gauge(title,false, size, 2); 
            	    mediaGauge.setLabel(title);
            	    importForm.append(mediaGauge);
                	currentReader = new CachingInputStream(input, size, mediaGauge); 
            	    byte buffer[] = new byte[4096];
            	    while(currentReader.read(buffer, 0, buffer.length) != -1) { } 
            	    RecordStore myStuffStore = null;
            	    try {
            			myStuffStore = RecordStore.openRecordStore("store00meta", true);
            			String cdt = "" + new Date().getTime();
           				String thisRec = crcVal + ">" + fdId + " " + cdt + "<norotate*" + title + '\u001C' + mediaType + "~" + "notused" + '\u001D' + currentReader.firstRecordId + "-" + currentReader.lastRecordId + '\u001E' + currentReader.totalBytes + '\u001F' + "0" + '\u0002' + "-1" + '\u0003' + "nodesc" + '\u0004' + ""; 
           					byte[] bytes = thisRec.getBytes();
           					myStuffStore.addRecord(bytes, 0, bytes.length);
            		} catch(Exception ex) {
            			ex.printStackTrace();
            		}
            		try { myStuffStore.closeRecordStore(); } catch (Exception ex) {}          
           	        output.writeUTF("ANOTHER");
                    output.flush();            
            	}   // end else---            	
            }
            if(errorCode != null)
            {
                importForm.append("\nNot enough disk space!\n");
                output.writeUTF(errorCode);
                output.flush();
            }
            else
            {
                importForm.setTitle("All Done!");
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            importForm.append(ex + "\n");
        }
        currentReader = null;
    }

    private String buildSelectionString()
    {
        StringBuffer nameList = new StringBuffer();
        for(int i = 0; i < items.size(); i++)
        {
            Vector thisRow = (Vector)items.elementAt(i);
            nameList.append('\u001D');
            for(int j = 0; j < thisRow.size(); j++)
                nameList.append(thisRow.elementAt(j) + " ");

        }

        return nameList.toString();
    }

    private void showStatus(String status)
    {
        statusForm.append(status);
    }
}
