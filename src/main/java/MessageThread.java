import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/** This thread is used to show My Messages and to compose new messages **/

public final class MessageThread extends Thread implements CommandListener, ItemCommandListener {

    public Mutoview midlet;

    /** This should be GET or SEND **/
    public String mode;

    public HttpConnection connection;
    public OutputStream output;
    public InputStream input;

    /** For replying to message **/
    public TextField titleField = null;
    public TextBox messageBox = null;
    public TextField user1Field;

    public TextField user2Field;
    public TextField user3Field;
    public TextField user4Field;
    public TextField user5Field;
    public KeyValueRecord currentMessage = null;
    public String lastDate = "";
    public String replyUser = null;
    public String replySubject = null;

    public MutoviewSender sendTask = null;

    /** Menu items for pre-view message list and message form **/
    public Command backCommand = new Command("Back", Command.BACK, 0);

    public Command closeCommand = new Command("Back", Command.BACK, 0);
    public Command backToListCommand = new Command("Back", Command.BACK, 0);
    public Command selectCommand = new Command("Select", Command.OK, 1);
    public Command playCommand = new Command("Play File", Command.OK, 1);
    public Command downloadCommand = new Command("Download", Command.OK, 1);
    public Command addFeedCommand = new Command("Add Feed", Command.OK, 1);
    public Command sendCommand = new Command("Send", Command.OK, 1);
    public Command okCommand = new Command("OK", Command.OK, 1);
    public Command titleOkCommand = new Command("OK", Command.OK, 1);
    public Command messageOkCommand = new Command("OK", Command.OK, 1);
    public Command replyCommand = new Command("Reply", Command.OK, 1);
    public Command fromListCommand = new Command("From List", Command.OK, 2);
    public Command openLinkCommand = new Command("Open Link", Command.OK, 1);

    /** Vector of KeyValueRecords created from messages received from the server **/
    public Vector messages = new Vector();

    /** List of recipients if we are sending a message from a address book **/
    public Vector recipients = null;

    /** Preview list of messages **/
    public List messageList = null;

    /** Form shown when a media transfer has finished **/
    public Form homeForm = null;

    public MediaPlayerThread transfer;
    public List messageTypeList;
    public StoreEntry attachment = null;
    public FriendsListThread friendsListThread = null;
    public OpenMessageThread openThread = null;

    /** Constructor just initializes our data **/
    public MessageThread(Mutoview m, String mode) {
        midlet = m;
        this.mode = mode;
    }

    /** Called when finished with a media transfer **/
    public final void finishTransfer() {

        RecordStore r1 = null;
        try {
            transfer.stream.source.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            transfer.stopPlayer();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            transfer.closePlayer();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if ((transfer.cached) && (transfer.saveRequested) && ((transfer.mode == 1) || (transfer.mode == 4)) && (transfer.stream.storeFailed == false) && (transfer.canvas.mediaActive == true)) {
            try {
                r1 = RecordStore.openRecordStore("store00meta", true);
                String unique = (new Date().getTime()) + "";
                if (currentMessage.fields.get("myunique") != null) {
                    unique = currentMessage.fields.get("myunique").toString();
                }
                String mediaLink = "noorig";
                if (transfer.entry.filePath != null) {
                    mediaLink = transfer.entry.filePath;
                }
                String rec = transfer.url + ">" + mediaLink + " " + unique + "<norotate*" + transfer.title + "\u001c" + transfer.mediaType + "~notused" + "\u001d" + transfer.stream.firstRecordId + "-" + transfer.stream.lastRecordId + "\u001e" + transfer.stream.totalLength + "\u001f" + "0" + "\u0002" + "-1" + "\u0003" + "nodesc" + "\u0004" + transfer.videoSize;
                byte[] b1 = rec.getBytes();
                r1.addRecord(b1, 0, b1.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                r1.closeRecordStore();
            } catch (Exception e) {
            }
        } else {
            try {
                r1 = RecordStore.openRecordStore("store00", true);
                for (int y = transfer.stream.firstRecordId; y <= transfer.stream.lastRecordId; y++) {
                    r1.deleteRecord(y);
                    transfer.canvas.setStatus("Delete " + y);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                r1.closeRecordStore();
            } catch (Exception e) {
            }
        }
        System.gc();
        Display.getDisplay(midlet).setCurrent(homeForm);
    }

    /** For item commands **/
    public final void commandAction(Command c, Item item) {
        if (c == openLinkCommand) {
            KeyValueRecord rec = (KeyValueRecord) messages.elementAt(messages.size() - messageList.getSelectedIndex() - 1);
            try {
                String iadLink = (String) rec.fields.get("iADVERTiLINK");
                midlet.platformRequest(iadLink);
            } catch (Exception e) {
                Alert a1 = new Alert("Error", "Browser could not be loaded.", null, null);
                a1.setTimeout(Alert.FOREVER);
                Display.getDisplay(midlet).setCurrent(a1);
            }
        }
    }

    /** MAIN THREAD ROUTINE - This is where the options for this thread are processed. The mode should be set to GET or SEND before
    starting this thread.
    **/
    public final void run() {
        if (mode.equals("GET")) {
            fetchMessages();
        }
        if (mode.equals("SEND")) {
            showMessageTypeMenu();
        }
    }

    /** This function retrieves messages from the server.
     * If there is a problem with the connection an error form is displayed, otherwise
     * the new messages are added to the existing preview list and the list is redisplayed.
     */
    private void fetchMessages() {

        boolean completed = false;
        RecordStore r1 = null;
        Form f1 = new Form("Fetching");
        Gauge g1 = new Gauge("Please wait...", false, -1, Gauge.CONTINUOUS_RUNNING);
        f1.append(g1);
        f1.addCommand(backCommand);
        f1.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(f1);

        try {
            // Load any stored messages and get the date of the last message we have
            lastDate = loadStoredMessages();

            // Build the post string for a Message Server GET..
            String url = "http://www.messages.example:20009/servlet/MiniMessageServ?type=getmessages";

            String[] credentials = Mutoview.loadCredentials();
            String user = credentials[0];
            String password = credentials[1];

            connection = (HttpConnection) Connector.open(url);
            String postData = "usr=" + UrlEncoder.encode(user) + "&" + "pwd=" + UrlEncoder.encode(password);
            postData = postData + "&got=" + lastDate;
            String contentType = "application/x-www-form-urlencoded";
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("Content-Length", postData.length() + "");
            output = connection.openOutputStream();
            output.write(postData.getBytes());

            // Wait for a response from the server
            int responseCode = connection.getResponseCode();
            input = connection.openInputStream();

            messageList = new List("My Messages", Choice.IMPLICIT);
            messageList.setFitPolicy(Choice.TEXT_WRAP_ON);
            int c;
            String line = "";
            String message = "";
            int messageCount = 0;
            r1 = RecordStore.openRecordStore("usrmessages", true);
            boolean showingError = false;
            Form errorForm = null;
            while ((c = input.read()) != -1) {
                if (((char) c) == '\n') {
                    line = line.replace('\r', ' ');
                    line = line.trim();
                    if (line.startsWith("!")) {
                        errorForm = new Form("Error");
                        errorForm.append(line.substring(1));
                        showingError = true;
                    }
                    if (line.equals(".")) {
                        break;
                    }
                    if (showingError == false && responseCode == HttpConnection.HTTP_OK) {
                        messages.addElement(new KeyValueRecord(line));
                        messageCount++;
                        g1.setLabel(messageCount + " New");
                        byte[] bm = line.getBytes();
                        r1.addRecord(bm, 0, bm.length);
                    } else {
                        message = message + line + "\n";
                    }
                    line = "";
                } else {
                    line = line + (char) c;
                }
            }
            if (showingError == false) {
                for (int q = messages.size() - 1; q > -1; q--) {
                    KeyValueRecord rec = (KeyValueRecord) messages.elementAt(q);
                    if (rec.fields.get("read").equals("0")) {
                        messageList.append(rec.fields.get("title") + "", midlet.unreadIcon);
                    } else {
                        messageList.append(rec.fields.get("title") + "", midlet.readIcon);
                    }
                }
                for (int i = 0; i < messageList.size(); i++) {
                    try {
                        messageList.setFont(i, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    } catch (Exception ex) {
                    }
                }
                messageList.setSelectCommand(selectCommand);
                messageList.addCommand(backCommand);
                messageList.setCommandListener(this);
                if (responseCode != HttpConnection.HTTP_OK) {
                    Alert a1 = new Alert("Error", message, null, AlertType.INFO);
                    a1.setTimeout(Alert.FOREVER);
                    Display.getDisplay(midlet).setCurrent(a1, messageList);
                } else {
                    Display.getDisplay(midlet).setCurrent(messageList);
                }
            } else {
                errorForm.addCommand(backCommand);
                errorForm.setCommandListener(this);
                Display.getDisplay(midlet).setCurrent(errorForm);
            }
            completed = true;
        } catch (Exception e) {
            completed = false;
            e.printStackTrace();
        }
        try {
            r1.closeRecordStore();
        } catch (Exception e5) {
        }
        try {
            connection.close();
        } catch (Exception e3) {
        }
        try {
            input.close();
        } catch (Exception e4) {
        }
        try {
            output.close();
        } catch (Exception e4) {
        }
        if (completed == false) {
            Form f2 = new Form("Error");
            f2.append("Couldn't get a connection. Please try later.");
            f2.addCommand(midlet.connectionErrorCommand);
            f2.setCommandListener(midlet);
            Display.getDisplay(midlet).setCurrent(f2);
        }
    }

    /** Displays a menu to select a type of message **/
    private void showMessageTypeMenu() {
        messageTypeList = new List("Message Type", Choice.IMPLICIT);
        messageTypeList.append("Plain Message", null);
        messageTypeList.append("Media Message", null);
        messageTypeList.addCommand(backCommand);
        messageTypeList.setSelectCommand(okCommand);
        messageTypeList.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(messageTypeList);
    }

    /** Creates a form in which to receive the recipients or in which to enter recipeints **/
    private void showRecipientForm() {
        Form f1 = new Form("Send to User(s)");
        if (attachment != null) {
            f1.append("Attachment: " + attachment.title);
            f1.append("\n\n");
        }
        f1.append("Enter the name of the Clipnet members you wish to message.");
        f1.append("\n\n");

        if (replyUser != null) {
            user1Field = new TextField("User 1", replyUser, 20, javax.microedition.lcdui.TextField.UNEDITABLE);
            user2Field = new TextField("User 2", "", 20, TextField.ANY);
            user3Field = new TextField("User 3", "", 20, TextField.ANY);
            user4Field = new TextField("User 4", "", 20, TextField.ANY);
            user5Field = new TextField("User 5", "", 20, TextField.ANY);
            f1.append(user1Field);
            f1.addCommand(backCommand);
            f1.addCommand(sendCommand);
            f1.setCommandListener(this);
        } else if (recipients != null) {
            f1.append("Send to:");
            f1.append("\n");
            String names = "";
            for (int l = 0; l < recipients.size(); l++) {
                names = names + recipients.elementAt(l) + ",";
            }
            f1.append(names.substring(0, names.length() - 1));

            f1.append("\n");
            user1Field = new TextField("User 1", "", 20, TextField.ANY);
            user2Field = new TextField("User 2", "", 20, TextField.ANY);
            user3Field = new TextField("User 3", "", 20, TextField.ANY);
            user4Field = new TextField("User 4", "", 20, TextField.ANY);
            user5Field = new TextField("User 5", "", 20, TextField.ANY);
            f1.append(user1Field);
            f1.append(user2Field);
            f1.append(user3Field);
            f1.append(user4Field);
            f1.append(user5Field);

            f1.addCommand(backCommand);
            f1.addCommand(fromListCommand);
            f1.addCommand(sendCommand);
            f1.setCommandListener(this);
        } else {
            user1Field = new TextField("User 1", "", 20, TextField.ANY);
            user2Field = new TextField("User 2", "", 20, TextField.ANY);
            user3Field = new TextField("User 3", "", 20, TextField.ANY);
            user4Field = new TextField("User 4", "", 20, TextField.ANY);
            user5Field = new TextField("User 5", "", 20, TextField.ANY);
            f1.append(user1Field);
            f1.append(user2Field);
            f1.append(user3Field);
            f1.append(user4Field);
            f1.append(user5Field);

            f1.addCommand(backCommand);
            f1.addCommand(fromListCommand);
            f1.addCommand(sendCommand);
            f1.setCommandListener(this);
        }
        Display.getDisplay(midlet).setCurrent(f1);
    }

    /** Called when the user selects an attachment **/
    public final void setAttachment(StoreEntry entry) {
        attachment = entry;
        showTitleForm();
    }

    /** Displays a form by which a title could be entered **/
    private void showTitleForm() {
        Form f2 = new Form("Add a Title");
        String title = "";

        if (attachment != null) {
            title = attachment.title;
        }
        if (replySubject != null) {
            if (replySubject.startsWith("Re: ") == false) {
                replySubject = "Re: " + replySubject;
            }
            title = replySubject;
        }
        if (title.length() > 50) {
            title = title.substring(0, 45) + "...";
        }
        titleField = new TextField("Title", title, 50, TextField.ANY);
        f2.append(titleField);
        f2.addCommand(backCommand);
        f2.addCommand(titleOkCommand);
        f2.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(f2);
    }

    /** Displays a form by which a message body could be created **/
    private void showBodyForm() {
        if (titleField.getString().length() < 2) {
            Alert a1 = new Alert("Invalid Title", "Please enter a full title at least 2 characters", null, AlertType.INFO);
            a1.setTimeout(Alert.FOREVER);
            Display.getDisplay(midlet).setCurrent(a1);
        }
        String useMessage = "";
        if (attachment != null) {
            useMessage = attachment.description;
        }

        messageBox = new TextBox("Enter Message", useMessage, 600, TextField.ANY);
        messageBox.addCommand(backCommand);
        messageBox.addCommand(messageOkCommand);
        messageBox.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(messageBox);
    }

    /** Start a thread to do a message send **/
    private void sendMessage() {
        if (recipients == null) {
            int enteredLength = 0;
            enteredLength = enteredLength + user1Field.getString().length();
            enteredLength = enteredLength + user2Field.getString().length();
            enteredLength = enteredLength + user3Field.getString().length();
            enteredLength = enteredLength + user4Field.getString().length();
            enteredLength = enteredLength + user5Field.getString().length();
            if (enteredLength >= 2) {
                sendTask = new MutoviewSender(this, null);
                sendTask.start();
            } else {
                Alert a1 = new Alert("Error", "Please enter at least 1 user", null, AlertType.INFO);
                a1.setTimeout(Alert.FOREVER);
                Display.getDisplay(midlet).setCurrent(a1);
            }
        } else {
            sendTask = new MutoviewSender(this, null);
            sendTask.start();
        }
    }

    /** Called to set the recipients to a message when some selected from the contact list **/
    public final void setRecipients(Vector results) {
        recipients = results;
        showRecipientForm();
    }

    /** Loads messages from the RMS and returns the last date of these messages **/
    private String loadStoredMessages() {
        RecordStore r1 = null;
        String lastMessageDate = "";
        RecordEnumeration e1 = null;
        try {
            r1 = RecordStore.openRecordStore("usrmessages", true);
            e1 = r1.enumerateRecords(null, null, false);
            for (int y = 0; y < e1.numRecords(); y++) {
                try {
                    // Record ids start at 1
                    byte[] b1 = r1.getRecord(y + 1);
                    String line = new String(b1);
                    KeyValueRecord message = new KeyValueRecord(line);
                    messages.addElement(message);
                    if (y == e1.numRecords() - 1) {
                        lastMessageDate = message.fields.get("date2") + "";
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            e1.destroy();
        } catch (Exception e) {
        }
        try {
            r1.closeRecordStore();
        } catch (Exception e) {
        }
        return lastMessageDate;
    }

    /** Start a thread that handles the selected message **/
    private void startOpenThread() {
        openThread = new OpenMessageThread(this);
        openThread.start();
    }

    /** FOR FORM COMMANDS **/
    public final void commandAction(Command c, Displayable d) {
        if (c == replyCommand) {
            showMessageTypeMenu();
        }
        if (c == titleOkCommand) {
            if (titleField.getString().length() < 3) {
                Alert a1 = new Alert("Invalid Title", "Please enter a full title", null, AlertType.INFO);
                a1.setTimeout(Alert.FOREVER);
                Display.getDisplay(midlet).setCurrent(a1);
            } else {
                showBodyForm();
            }
        }
        if (c == messageOkCommand) {
            showRecipientForm();
        }
        if (c == okCommand) {
            if (messageTypeList.getSelectedIndex() == 0) {
                showTitleForm();
            } else {
                midlet.showMediaSelector(true);
            }
        }
        if (c == sendCommand) {
            sendMessage();
        }
        if (c == selectCommand) {
            startOpenThread();
        }
        if (c == fromListCommand) {
            friendsListThread = new FriendsListThread(midlet, "GET", null, this);
            friendsListThread.start();
        } else if (c == closeCommand) {
            midlet.showMainMenu();
        } else if (c == backToListCommand) {
            Display.getDisplay(midlet).setCurrent(messageList);
        } else if (c == backCommand) {
            try {
                input.close();
            } catch (Exception e4) {
            }
            try {
                output.close();
            } catch (Exception e4) {
            }
            // Save updated messages to the RMS
            if (mode.equals("GET")) {
                RecordStore r2 = null;
                try {
                    r2 = RecordStore.openRecordStore("usrmessages", true);
                    for (int y = 0; y < messages.size(); y++) {
                        int idx = y + 1;
                        KeyValueRecord message = (KeyValueRecord) messages.elementAt(y);
                        String sourceLine = message.source;
                        if (message.status.equals("1")) {
                            String sourceFront = sourceLine.substring(0, 5);
                            String sourceBack = sourceLine.substring(6, sourceLine.length());
                            sourceLine = sourceFront + "1" + sourceBack;
                            byte[] bytes = sourceLine.getBytes();
                            r2.setRecord(idx, bytes, 0, bytes.length);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    r2.closeRecordStore();
                } catch (Exception ex) {
                }
            }
            if (sendTask != null) {
                try {
                    sendTask.input.close();
                } catch (Exception e) {
                }
                try {
                    sendTask.output.close();
                } catch (Exception e) {
                }
            }

            replyUser = null;
            replySubject = null;
            Display.getDisplay(midlet).setCurrent(midlet.mainList);
        } else if (c == playCommand) {
            startMediaPlayerThread(false);
        } else if (c == downloadCommand) {
            startMediaPlayerThread(true);
        } else if (c == addFeedCommand) {
            midlet.feedLoader = new FeedLoader(midlet, "ADDFEED", currentMessage.fields.get("rssurl").toString(), 0, false);
            midlet.feedLoader.start();
        }
    }

    /** Called to start playing or downloading an advertisement media links **/
    private void startMediaPlayerThread(boolean download) {
        RecordStore r1 = null;
        KeyValueRecord advertRecord = (KeyValueRecord) messages.elementAt(messages.size() - messageList.getSelectedIndex() - 1);

        RecordEnumeration e1 = null;
        String mediaUrl = advertRecord.fields.get("mediaurl") + "";
        int recordId = -1;
        try {
            r1 = RecordStore.openRecordStore("store00meta", true);
            e1 = r1.enumerateRecords(null, null, false);
            for (int y = 0; y < e1.numRecords(); y++) {
                try {
                    int rid = e1.nextRecordId();
                    byte[] b2 = r1.getRecord(rid);
                    String meta = new String(b2);
                    String storedUrl = meta.substring(0, meta.indexOf(">"));
                    if (storedUrl.equals(mediaUrl)) {
                        recordId = rid;
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            e1.destroy();
        } catch (Exception ex) {
        }
        try {
            r1.closeRecordStore();
        } catch (Exception f) {
        }
        if (recordId == -1) {
            MediaItem browserEntry = new MediaItem(advertRecord.fields.get("mediaurl") + "",
                    advertRecord.fields.get("title") + "",
                    "0",
                    "nofilespecified",
                    advertRecord.fields.get("mime") + "",
                    advertRecord.fields.get("xmlpage") + "");
            if (download == true) {
                transfer = new MediaPlayerThread(midlet, 4, browserEntry);
            } else {
                transfer = new MediaPlayerThread(midlet, 1, browserEntry);
            }
        } else {
            transfer = new MediaPlayerThread(midlet, 2, null);
            transfer.recordIndex = recordId;
        }
        transfer.start();
    }
}
