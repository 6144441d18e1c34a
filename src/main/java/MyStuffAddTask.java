import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class MyStuffAddTask extends Thread implements CommandListener {
    public FileBrowser owner;

    public TextField titleField = new TextField
        ("Title", "", 50, TextField.ANY);
    public TextBox descriptionBox = new TextBox("Description", "", 200, TextField.ANY);

    public Command descriptionBackCommand = new Command("Back", Command.CANCEL, 1);
    public Command titleBackCommand = new Command("Back", Command.CANCEL, 1);
    public Command selectCommand = new Command("Select", Command.OK, 1);
    public Command addCommand = new Command("Add", Command.OK, 1);

    public Form titleForm;
    public MediaPlayerThread uploadThread = null;

    public MyStuffAddTask(final FileBrowser owner) {
        this.owner = owner;
    }

    public final void run() {
        startUpload();
    }

    private void startUpload() {
        uploadThread = new MediaPlayerThread(owner.midlet, 
                                             5, null);
        uploadThread.mediaType = owner.pendingFile.mediaType;
        uploadThread.length = owner.pendingFile.length + "";
        uploadThread.filePath = owner.pendingFile.filePath;
        uploadThread.start();
    }

    public final void showTitleForm() {
        if(titleForm == null){
            titleForm = new Form("Enter Title");
            titleForm.append(titleField);
            titleForm.addCommand(titleBackCommand);
            titleForm.addCommand(selectCommand);
            titleForm.setCommandListener(this);
            Display.getDisplay(owner.midlet).setCurrent(titleForm);
        }else{
            //go back to title form
            Display.getDisplay(owner.midlet).setCurrent(titleForm);
        }
    }

    private void showDescriptionForm() {
        if(titleField.getString().length() <3){
            Alert alert = new Alert("Invalid Title", "Please enter a full title", 
                                    null, AlertType.INFO);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(owner.midlet).setCurrent(alert);
            return;
        }
        descriptionBox.addCommand(descriptionBackCommand);
        descriptionBox.addCommand(addCommand);
        descriptionBox.setCommandListener(this);
        Display.getDisplay(owner.midlet).setCurrent(descriptionBox);
    }

    private void saveRecord() {
        boolean wasOk = true;
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore("store00meta", true);
            String recordToAdd = new StringBuffer()
                .append("fileurl>noorig ")
                .append(new Date().getTime())
                .append("_")
                .append(Mutoview.sessionStamp())
                .append("<norotate*")
                .append(titleField.getString())
                .append('\u001c')
                .append(owner.pendingFile.mediaType)
                .append("~notused")
                .append('\u001d')
                .append("FC-")
                .append(owner.pendingFile.filePath)
                .append('\u001e')
                .append(owner.pendingFile.length)
                .append('\u001f')
                .append("1")
                .append('\u0002')
                .append("-1")
                .append('\u0003')
                .append(descriptionBox.getString())
                .append('\u0004')
                .append("unknown")
                .toString();

            byte[] rec = recordToAdd.getBytes();
            rs.addRecord(rec, 0, rec.length);
        } catch (Exception ex) {
            // failed :(
            final Form error = new Form("Error okfile");
            error.append(new StringBuffer().append("Error adding to MyStuff:").append(ex).toString());
            error.addCommand(owner.midlet.doneCommand);
            error.setCommandListener(owner.midlet);
            Display.getDisplay(owner.midlet).setCurrent(error);
            wasOk = false;
        }

        if (wasOk) {
            final Form notify = new Form("Added");
            notify.append("Your file has been added to MyStuff");
            notify.addCommand(owner.midlet.doneCommand);
            notify.setCommandListener(owner.midlet);
            Display.getDisplay(owner.midlet).setCurrent(notify);         
        }

        try {
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == descriptionBackCommand) {
            showTitleForm();
        } else if (c == titleBackCommand) {
            owner.commandAction(owner.backCommand, d);
        } else if (c == selectCommand) {
            showDescriptionForm();
        } else if(c == addCommand){
            saveRecord();
        }
    }
}
