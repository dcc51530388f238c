/*
 * Runs an MP3 file browser on a phone. It lists storage roots and folders, and for the selected
 * file it offers playback in a cutter screen, cutting by time or by byte range, file options, ID3
 * tag editing and a join list. All commands from every screen arrive in the one commandAction.
 * Each handler takes its target file from currentPath plus the entry selected in the static
 * mainList. Cut size and phone profile are loaded from a record store on first start, saved from
 * the settings form, and passed on to the cutting, copying, tagging and joining work.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Serves as both the MIDlet and the single CommandListener. Every screen it builds registers this
 * instance, so a new screen only needs its commands added and a matching branch in commandAction.
 */
public class MP3Tools extends MIDlet implements CommandListener
{
    /**
     * These are public static, so they can be reached without the MIDlet instance; updateMainList,
     * being static, relies on mainList and audioIcon.
     */
    public static Display display;
    /**
     * Stays null until the first pauseApp, which is how startApp tells a first start from a
     * resume.
     */
    private Displayable savedDisplayable;
    public static List mainList;
    private List optionsList;
    /**
     * Created once and never rebuilt by refreshList, so its entries persist while the user browses
     * other folders.
     */
    private List joinList = new List("Joinning list", List.IMPLICIT);
    private Form form;
    private Alert alert;
    private TextBox renameBox;
    private ChoiceGroup vbrGroup;
    /**
     * Each job object is kept in a field so that the matching Back command can stop or cancel the
     * job that is still running.
     */
    private Mp3Cutter cutter;
    private Mp3Cutter2 timeCutter;
    private ByteCutter byteCutter;
    private Id3Reader tagEditor;
    private Joiner joiner;
    public static ProgressForm progressScreen;
    private Command exitCommand = new Command("Exit", Command.SCREEN, 2);
    private Command openCommand = new Command("Open", Command.SCREEN, 2);
    private Command parentCommand = new Command("Atrás", Command.BACK, 1);
    private Command backToListCommand = new Command("Back", Command.BACK, 1);
    private Command backFromCutCommand = new Command("Back", Command.BACK, 1);
    private Command cutMp3Command = new Command("Cut MP3", Command.SCREEN, 2);
    private Command cutConfirmCommand = new Command("Cut", Command.SCREEN, 2);
    private Command backFromTimeCutCommand = new Command("Back",Command.SCREEN, 1);
    private Command backFromByteCutCommand = new Command("Back",Command.SCREEN, 1);
    private Command fileOptionsCommand = new Command("File options", Command.SCREEN, 2);
    private Command okOptionsCommand = new Command("Ok", Command.SCREEN, 2);
    private Command okRenameCommand = new Command("Ok", Command.SCREEN, 2);
    private Command deleteConfirmCommand = new Command("Delete", Command.SCREEN, 2);
    private Command cancelCommand = new Command("Cancel", Command.SCREEN, 2);
    private Command editTagCommand = new Command("Edit Tag", Command.SCREEN, 2);
    private Command assignTagCommand = new Command("Assign", Command.SCREEN, 2);
    private Command deleteId3v1Command = new Command("Delete ID3v1 tag", Command.SCREEN, 2);
    private Command deleteId3v2Command = new Command("Delete ID3v2 tag", Command.SCREEN, 2);
    private Command id3v1ToV2Command = new Command("ID3v1 -> ID3v2", Command.SCREEN, 2);
    private Command id3v2ToV1Command = new Command("ID3v2 -> ID3v1", Command.SCREEN, 2);
    private Command backFromTagCommand = new Command("Back",Command.SCREEN, 1);
    private Command settingsCommand = new Command("Settings", Command.SCREEN, 2);
    private Command saveSettingsCommand = new Command("Assign", Command.SCREEN, 2);
    private Command aboutCommand = new Command("About...", Command.SCREEN, 2);
    private Command joinListCommand = new Command("Joinning list", Command.SCREEN, 2);
    private Command addToJoinCommand = new Command("Add to joining list", Command.SCREEN, 2);
    private Command removeFromJoinCommand = new Command("Remove from list", Command.SCREEN, 2);
    private Command cleanJoinCommand = new Command("Clean list", Command.SCREEN, 2);
    private Command joinCommand = new Command("Join", Command.SCREEN, 2);
    private Command backFromJoinCommand = new Command("Back",Command.SCREEN, 1);
    public static Image audioIcon;
    private Image audioTmpIcon;
    private Image diskIcon;
    private Image folderIcon;
    /**
     * Parallel to entryNames: icon i belongs to entry i, and a null slot shows the entry without
     * an icon.
     */
    public Image[] itemIcons = null;
    private TextField kbpsField;
    private TextField startField;
    private TextField endField;
    private TextField artistField;
    private TextField albumField;
    private TextField songField;
    private TextField artistV2Field;
    private TextField albumV2Field;
    private TextField songV2Field;

    private TextField bytesField;
    private ChoiceGroup profileGroup;

    public RecordStore recordStore = null;
    
    /**
     * Holds the names from the last refreshList. Folder names end in "/" and are appended directly
     * to currentPath.
     */
    public String[] entryNames;
    /**
     * The empty string means the list of storage roots. Any other value ends in "/", so a file
     * path is just currentPath plus an entry name.
     */
    public String currentPath;
    /**
     * Defaults to 100000 and keeps that value when the stored record can't be read. It is passed
     * as the last size argument to every cut, copy, tag and join job.
     */
    public int cutSize = 100000;
    /**
     * A one-byte array so it can be passed directly to getRecord and addRecord as record 2. Its
     * value is the index chosen in the settings profile group, from 0 to 3.
     */
    public byte[] profile = new byte[1];
    /**
     * If an image fails to load, the catch leaves that icon and any later ones null, and the lists
     * then show those entries without an icon.
     */
    public MP3Tools() {
        currentPath = "";
        try {
            audioIcon = Image.createImage("/fbrowser/audio.png");
            audioTmpIcon = Image.createImage("/fbrowser/audiotmp.png");
            diskIcon = Image.createImage("/fbrowser/disk.png");
            folderIcon = Image.createImage("/fbrowser/folder.png");
        }
        catch (IOException ex) {
            System.out.println("ex = " + ex);
        }
        joinList.addCommand(backToListCommand);
        joinList.addCommand(joinCommand);
        joinList.addCommand(removeFromJoinCommand);
        joinList.addCommand(cleanJoinCommand);

        // The Display is only available once the MIDlet exists, so it is fetched last, and every
        // screen change goes through this static field.
        display = Display.getDisplay(this);
    }

    public void pauseApp() {
        savedDisplayable = display.getCurrent();
    }

    public void destroyApp(boolean b) {
    }

    /**
     * On a first start it loads settings and shows the root list. On a resume it puts back the
     * screen that pauseApp saved, so a resume doesn't reset browsing.
     */
    public void startApp() {
        if (savedDisplayable == null) {
            try{    
                // Nine bytes matches the zero-padded nine-character text written by the
                // save-settings branch, so record "000100000" parses to a cut size of 100000.
                byte[] recData = new byte[9];
                recordStore = RecordStore.openRecordStore("mp3tools", false); 
                recordStore.getRecord(1, recData, 0);
                cutSize = Integer.parseInt(new String(recData));
                
                // Record 2 holds the profile byte. It is read only if record 1 parsed, so a parse
                // failure leaves profile[0] at 0.
                recordStore.getRecord(2, profile, 0);
                recordStore.closeRecordStore();
            }
            catch(Exception e){
                System.out.println(""+e);
                // A record that can't be read must not leave the store open for the next save.
                try {
                    recordStore.closeRecordStore();
                }
                catch (Exception e2) {
                }
            }
            refreshList();
            display.setCurrent(mainList);
        }
        else {
            display.setCurrent(savedDisplayable);
        }
    }

    /**
     * Selection 1 inserts text after the selected entry unless an entry with equal text exists. 2
     * deletes the selected entry. 3 replaces the selected entry's text and gives it the audio
     * icon. Any other value changes nothing.
     */
    public static void updateMainList(String text, int selection) {
        int existe;
        switch (selection) {
            case 1:
                existe = 0;
                // The whole list is scanned and existe only records a match, so a duplicate
                // anywhere blocks the insert.
                for (int i = 0; i < mainList.size(); i++) {
                    if (mainList.getString(i).equals(text)) {
                        existe = 1;
                    }
                }
                if (existe == 0) {
                    // On an empty list getSelectedIndex is -1, so the new entry goes to index 0.
                    mainList.insert(mainList.getSelectedIndex() + 1, text,
                                    audioIcon);
                }
                break;
            case 2:
                mainList.delete(mainList.getSelectedIndex());
                break;
            case 3:
                mainList.set(mainList.getSelectedIndex(), text, audioIcon);
        }
    }

    /**
     * Rebuilds mainList from scratch for currentPath. Roots get disk icons, and folders, .mp3 and
     * .mp3x files get their own icons.
     */
    public final void refreshList() {
        String title;
        FileManager fm = new FileManager(currentPath);
        title = currentPath;
        if (currentPath.equals("")) {
            title = "MP3 Tools";
            entryNames = FileManager.listRoots();
            itemIcons = new Image[entryNames.length];
            for (int i = 0; i < entryNames.length; i++) {
                itemIcons[i] = diskIcon;
            }
        } else {
            entryNames = fm.list();

            itemIcons = new Image[entryNames.length];
            for (int i = 0; i < entryNames.length; i++) {
                // Entries ending in "/" are folders; the same test is used by open, rename, move,
                // cut, tag and join to tell folders from files.
                if (entryNames[i].endsWith("/")) {
                    itemIcons[i] = folderIcon;
                }
                else {
                    // The length check skips names of four characters or fewer. Lower-casing makes
                    // "SONG.MP3" match, and since ".mp3x" does not end in ".mp3", only one of the
                    // two tests below can set the icon.
                    if (entryNames[i].length() > 4) {
                        if (entryNames[i].toLowerCase().endsWith(".mp3")) {
                            itemIcons[i] = audioIcon;
                        }
                        if (entryNames[i].toLowerCase().endsWith(".mp3x")) {
                            itemIcons[i] = audioTmpIcon;
                        }
                    }
                }
            }        }
        // A new List replaces the old one, so the selection returns to the first entry and all
        // commands and the listener must be attached again below.
        mainList = new List(title, List.IMPLICIT, entryNames, itemIcons);
        // The root list only gets exit and open, because the file actions need a real folder in
        // currentPath.
        if (currentPath.equals("")) {

            mainList.addCommand(exitCommand);
            mainList.addCommand(openCommand);
        }
        else {
            mainList.addCommand(parentCommand);
            mainList.addCommand(openCommand);
            mainList.addCommand(fileOptionsCommand);
            mainList.addCommand(cutMp3Command);
            mainList.addCommand(editTagCommand);
            mainList.addCommand(addToJoinCommand);
            mainList.addCommand(joinListCommand);
        }
        mainList.addCommand(aboutCommand);
        mainList.addCommand(settingsCommand);
        mainList.addCommand(exitCommand);
        // Selecting an entry fires openCommand, which enters a folder or opens the file in the
        // cutter.
        mainList.setSelectCommand(openCommand);
        mainList.setCommandListener(this);
    }

    /**
     * The alert is shown first and next is displayed when it is dismissed. Handlers use this to
     * report a failure and then return to mainList.
     */
    public final void showAlert(String title, String message, AlertType atype, Displayable next) {
        alert = new Alert(title, message, null, atype);
        display.setCurrent(alert,next);
    }
    
    
    /**
     * Returns the first 30 characters, so a 35-character title loses its last 5, and shorter text
     * is returned as it is.
     */
    private static String fitV1(String text) {
        return text.length() > 30 ? text.substring(0, 30) : text;
    }

    /**
     * Uses a chain of separate if tests rather than else-if. Each command object is distinct, so
     * only its own branch runs. Several branches read the selection from mainList even when
     * another screen is showing.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == exitCommand) {
            destroyApp(false);
            notifyDestroyed();
        }
        // An empty folder has no entry to act on.
        if (command == openCommand && mainList.size() > 0) {
            // A name ending in "/" is a folder. For example "Music/" added to "/a/" gives
            // currentPath "/a/Music/", and the list is rebuilt for it.
            if (mainList.getString(mainList.getSelectedIndex()).endsWith("/")) {
                currentPath = currentPath +
                        mainList.getString(mainList.getSelectedIndex());
                System.out.println("OK: nameT = " + currentPath);
                refreshList();
                display.setCurrent(mainList);
            }
            else {
                // This repeats the outer else test, so every non-folder entry, not only MP3s, is
                // handed to the cutter.
                if (!mainList.getString(mainList.getSelectedIndex()).endsWith("/")) {
                    try {
                        // The cutter is given the phone profile and the bare name, plays the full
                        // path, and becomes the current screen with its own Back and Cut commands.
                        cutter = new Mp3Cutter(profile[0], mainList.getString(mainList.getSelectedIndex()));
                        cutter.playFile(currentPath +
                                mainList.getString(mainList.getSelectedIndex()));
                        cutter.addCommand(backFromCutCommand);
                        cutter.addCommand(cutMp3Command);
                        cutter.setCommandListener(this);
                        display.setCurrent(cutter);
                    }
                    catch (Exception ex) {
                    }
                }
            }
        }
        if (command == parentCommand) {
            int separador = 0;
            // Counts every "/" in currentPath. A count of exactly 2 is treated as a root such as
            // "/a/", which goes back to the roots list.
            for (int i = 1; i <= currentPath.length(); i++) {
                if (
                        currentPath.substring(currentPath.length() - i,
                                                     currentPath.length() - i +
                                                     1).equals("/")) {
                    separador++;
                }
            }
            // Scans backward from the second-to-last character for the previous "/" and cuts after
            // it. For example, "/a/mobile/audio/" (length 16) finds "/" at i = 7 and becomes
            // "/a/mobile/".
            if (separador != 2) {
                for (int i = 2; i < currentPath.length(); i++) {
                    String aux = currentPath.substring(currentPath.length() - i,
                                                     currentPath.length() - i +
                                                     1);
                    if (aux.equals("/")) {
                        currentPath = currentPath.substring(0,
                                currentPath.length() - i + 1);
                        break;
                    }
                }
            }
            else {
                // Leaving a root folder goes back to the list of roots
                currentPath = "";
            }
            System.out.println("BACK: nameT = " + currentPath);
            refreshList();
            display.setCurrent(mainList);
        }
        if (command == backToListCommand) {
            display.setCurrent(mainList);
        }
        // The cutter is released and dropped after the list is shown, so a later open always
        // builds a new one.
        if (command == backFromCutCommand) {
            display.setCurrent(mainList);
            cutter.release();
            cutter = null;
            System.gc();
        }
        if (command == cutMp3Command) {
            // Stops the cutter before the cut form replaces it. The start and end values it held
            // are copied into the fields below; with no file open they are 0.
            if (cutter != null) cutter.pause();
            // Builds the cut form for the selected file. The kbps, start and end fields below are
            // what cutConfirmCommand reads.
            form = new Form("#unknown_string_03#");
            Mp3Info info = new Mp3Info();
            // A header parse failure is ignored, so info keeps whatever bitrate it had before
            // parsing.
            try {
                info.parseHeader(currentPath +
                                      mainList.getString(mainList.getSelectedIndex()));
            }
            catch (Exception ex1) {
            }
            // The VBR box starts checked, which sends Cut to the time-based cutter. Unchecking it
            // picks the byte-range route that uses the kbps value.
            vbrGroup = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
            vbrGroup.append("VBR support", null);
            vbrGroup.setSelectedIndex(0, true);
            try {
                // The TextField constructor throws if the text is longer than its 3-character
                // limit. The catch then falls back to "0".
                kbpsField = new TextField("KBPS (not editable)", Integer.toString(info.bitrate),
                                          3, TextField.NUMERIC);
            }
            catch (Exception e) {
                kbpsField = new TextField("KBPS (not editable)", "0",
                                          3, TextField.NUMERIC);
            }

            try {
                startField = new TextField("Start cutting (miliseconds)", "" +
                                           cutter.bookmarkTime, 10,
                                           TextField.NUMERIC);
            }
            catch (Exception ex) {
                startField = new TextField("Start cutting (miliseconds)", "0",
                                           10,
                                           TextField.NUMERIC);
            }
            try {
                endField = new TextField("End cutting (miliseconds)", "" +
                                         cutter.currentTime, 10,
                                         TextField.NUMERIC);
            }
            catch (Exception ex) {
                endField = new TextField("End cutting (miliseconds)", "0", 10,
                                         TextField.NUMERIC);
            }
            form.append(vbrGroup);
            form.append(kbpsField);
            form.append(startField);
            form.append(endField);
            form.addCommand(backToListCommand);
            form.addCommand(cutConfirmCommand);
            form.setCommandListener(this);

            display.setCurrent(form);
            // The form is already on screen, so releasing the cutter here frees it while the user
            // edits the times.
            if (cutter != null) cutter.release();
            System.gc();
        }
        if (command == cutConfirmCommand && mainList.size() > 0) {
            if (!mainList.getString(mainList.getSelectedIndex()).endsWith("/")) {
                String sourcePath = currentPath +
                                    mainList.getString(mainList.getSelectedIndex());

                // The output name drops the last four characters and adds "_cut.mp3", so
                // "song.mp3" gives "song_cut.mp3". No folder is prefixed.
                String destPath = mainList.getString(mainList.getSelectedIndex()).substring(0,
                                          mainList.getString(mainList.getSelectedIndex())
                                          .length() - 4) + "_cut.mp3";
                // An empty or non-numeric field makes parseInt throw a NumberFormatException
                // before any progress screen is shown.
                int bps = Integer.parseInt(kbpsField.getString());
                int startTime = 0;
                int endTime = 0;
                int bytes = 0;
                // In the time route, start and end stay in milliseconds and go straight to
                // Mp3Cutter2, with endTime also passed to the ProgressForm.
                if (vbrGroup.isSelected(0))
                {
                    startTime = Integer.parseInt(startField.getString());
                    endTime = Integer.parseInt(endField.getString());
                    progressScreen = new ProgressForm(endTime);
                    timeCutter = new Mp3Cutter2();
                    progressScreen.addCommand(this.backFromTimeCutCommand);
                    progressScreen.setCommandListener(this);
                    display.setCurrent(progressScreen);
                    timeCutter.resultPath = destPath;
                    timeCutter.startCut(sourcePath, startTime, endTime, cutSize);
                }
                else
                {
                    // Byte offset: milliseconds * 1000 / 8000 * kbps
                    startTime = Integer.parseInt(startField.getString());
                    // Example: 30000 ms at 128 kbps gives 30,000,000, then 3750, then 480,000
                    // bytes. Inputs above 2147483 ms overflow the int product before the division.
                    startTime = (startTime*1000);
                    startTime = (startTime/8000);
                    startTime = startTime*bps;

                    endTime = Integer.parseInt(endField.getString());
                    endTime = (endTime*1000);
                    endTime = (endTime/8000);
                    endTime = endTime*bps;
                    // The byte route passes the start offset and the length, not the end. That
                    // length is also given to the ProgressForm.
                    bytes = endTime - startTime;
                    progressScreen = new ProgressForm(bytes);
                    byteCutter = new ByteCutter();
                    progressScreen.addCommand(this.backFromByteCutCommand);
                    progressScreen.setCommandListener(this);
                    display.setCurrent(progressScreen);
                    byteCutter.resultPath = destPath;
                    byteCutter.startCut(sourcePath, startTime,bytes,cutSize, profile[0]);
                }
                System.gc();
            }
        }
        // Cancelling goes through the field, so these Back commands depend on the cut branches
        // above having stored the cutter.
        if (command == backFromTimeCutCommand)
        {
            timeCutter.cancel();
            timeCutter = null;
            display.setCurrent(mainList);
        }
        if (command == backFromByteCutCommand)
        {
            byteCutter.cancel();
            byteCutter = null;
            display.setCurrent(mainList);
        }
        // The order of this array is the contract with the switch in okOptionsCommand: index 0
        // deletes, 1 renames, 2 shows properties, 3 and 4 move, 5 removes the two database files.
        if (command == fileOptionsCommand) {
            String[] file_op = { "Delete", "Rename", "Properties" ,"Move to /a/mobile/audio", "Move to /c/mobile/audio", "Delete ''MyToneDB.db'' and ''TempToneDB.db''"
                               };
            optionsList = new List("File options", List.IMPLICIT, file_op, null);
            optionsList.addCommand(backToListCommand);
            optionsList.addCommand(okOptionsCommand);
            optionsList.setSelectCommand(okOptionsCommand);
            optionsList.setCommandListener(this);
            display.setCurrent(optionsList);
        }

        if (command == okOptionsCommand) {
            FileManager fm = new FileManager(currentPath +
                    mainList.getString(mainList.getSelectedIndex()));
            // optionsList and mainList keep their selections while the options screen is up, so
            // each case acts on the entry that was selected when File options was chosen.
            switch (optionsList.getSelectedIndex()) {
                case 0:
                    alert =
                            new Alert("#unknown_string_08#",
                                      "Sure to delete " + currentPath +
                                      mainList.getString(mainList.getSelectedIndex()) +
                                      "?",
                                      null, AlertType.WARNING);
                    // Delete and Cancel are routed back to commandAction, where
                    // deleteConfirmCommand deletes the still-selected entry.
                    alert.addCommand(deleteConfirmCommand);
                    alert.addCommand(cancelCommand);
                    alert.setCommandListener(this);
                    display.setCurrent(alert, mainList);
                    break;
                case 1:
                    if (!mainList.getString(mainList.getSelectedIndex()).
                        endsWith("/")) {
                        // The box is prefilled with the current name and allows 255 characters.
                        // Folders skip renaming and go straight back to the list.
                        renameBox = new TextBox("Name",mainList.getString(mainList.getSelectedIndex()),255,TextField.ANY);
                        renameBox.addCommand(backToListCommand);
                        renameBox.addCommand(okRenameCommand);
                        renameBox.setCommandListener(this);
                        display.setCurrent(renameBox);
                    }
                    else {
                        mainList.setCommandListener(this);
                        display.setCurrent(mainList);
                    }
                    break;
                case 2:
                    // The header is parsed before the form is built, so the bitrate, MPEG version,
                    // layer and channel mode all come from that one parse.
                    Mp3Info info = new Mp3Info();
                    info.parseHeader(currentPath +
                            mainList.getString(mainList.getSelectedIndex()));
                    form = new Form("#unknown_string_07#");
                    StringItem kbps = new StringItem("KBPS:  ", info.bitrate +
                                                     " kbps");
                    StringItem mpd_type = new StringItem("MPEG tipe:  ",
                            info.getVersionName());
                    StringItem mpd_stl = new StringItem("MPEG style:  ",
                                                        info.getLayerName());
                    StringItem ch = new StringItem("Channels:  ", info.getChannelModeName());
                    // Integer division to kilobytes: a 5,000,000-byte file shows 4882 kb.
                    StringItem size = new StringItem("Size:  ", fm.fileSize() / 1024 +
                                                     " kb");
                    form.append(kbps);
                    form.append(mpd_type);
                    form.append(mpd_stl);
                    form.append(ch);
                    form.append(size);
                    form.addCommand(backToListCommand);
                    form.setCommandListener(this);
                    display.setCurrent(form);
                    break;
                case 3:
                    if (!mainList.getString(mainList.getSelectedIndex()).endsWith("/"))
                    {
                        // Move: copy to the destination, then delete the source
                        if(fm.copyTo("/a/mobile/audio/"+mainList.getString(mainList.getSelectedIndex()),cutSize))
                        {
                            // The source is deleted only after the copy reports success.
                            // updateMainList with 2 then removes the selected entry, because the
                            // file has left this folder.
                            fm.delete();
                            updateMainList("",2);
                        }
                        else
                        {
                            showAlert("#unknown_string_04#","#unknown_string_10# /a/mobile/audio/", AlertType.INFO, mainList);
                        }
                    }
                    else
                    {
                        mainList.setCommandListener(this);
                        display.setCurrent(mainList);
                    }
                    break;
                case 4:
                    if (!mainList.getString(mainList.getSelectedIndex()).endsWith("/"))
                    {
                        // Same as case 3 with the /c/mobile/audio/ destination.
                        if(fm.copyTo("/c/mobile/audio/"+mainList.getString(mainList.getSelectedIndex()),cutSize))
                        {
                            fm.delete();
                            updateMainList("",2);
                        }
                        else
                        {
                            showAlert("#unknown_string_04#","#unknown_string_11# /c/mobile/audio/", AlertType.INFO, mainList);
                        }

                    }
                    else
                    {
                        mainList.setCommandListener(this);
                        display.setCurrent(mainList);
                    }
                    break;
                case 5:
                    // Works on fixed paths under /a/mobile/audio regardless of the selection,
                    // ignores both delete results, and returns to the list.
                    FileManager fm1 = new FileManager("/a/mobile/audio/MyToneDB.db");
                    fm1.delete();
                    FileManager fm2 = new FileManager("/a/mobile/audio/TempToneDB.db");
                    fm2.delete();
                    mainList.setCommandListener(this);
                    display.setCurrent(mainList);
                    break;
            }
        }
        if (command == deleteConfirmCommand) {
            FileManager fm = new FileManager(currentPath +mainList.getString(mainList.getSelectedIndex()));
            // A successful delete removes the entry in place rather than calling refreshList, so
            // the rest of the list and its icons stay as they are.
            boolean delete = fm.delete();
            if (delete)
            {
                updateMainList("",2);
                display.setCurrent(mainList);
            }
            else
            {
                showAlert("#unknown_string_04#","#unknown_string_12#!", AlertType.INFO, mainList);
            }
        }
        if (command == cancelCommand) {
            display.setCurrent(mainList);
        }
        if (command == okRenameCommand) {
            FileManager fm = new FileManager(currentPath + mainList.getString(mainList.getSelectedIndex()));
            // The new name is resolved in the same folder. On success only the selected entry's
            // text changes, and it gets the audio icon whatever its extension.
            boolean rename = fm.rename(currentPath + renameBox.getString());
            if (rename)
            {
                updateMainList(renameBox.getString(),3);
                display.setCurrent(mainList);
            }
            else
            {
                showAlert("#unknown_string_04#","#unknown_string_09#", AlertType.INFO, mainList);
            }
        }
        // Reads both tag versions of the selected file into a form. V1 fields allow 30 characters
        // and v2 fields 255, and any value that can't be placed in a field is replaced by an empty
        // one.
        if (command == editTagCommand && mainList.size() > 0) {
            if (!mainList.getString(mainList.getSelectedIndex()).endsWith("/")) {
                Id3Reader reader = new Id3Reader();
                form = new Form("#unknown_string_05#");
                // ID3v1 is read before its three fields are built, because the fields are filled
                // from reader's v1 values.
                reader.readTagV1(currentPath + mainList.getString(mainList.getSelectedIndex()));
                try{
                    // The catch also covers text longer than the 30-character limit, which makes
                    // the constructor throw and leaves the field empty.
                    artistField = new TextField("Artist", reader.v1Artist, 30, TextField.ANY);
                }
                catch(Exception ex)
                {
                    artistField = new TextField("Artist", "", 30, TextField.ANY);
                }
                try{
                    songField = new TextField("Song", reader.v1Title, 30, TextField.ANY);
                }
                catch(Exception ex)
                {
                    songField = new TextField("Song", "", 30, TextField.ANY);
                }
                try{
                    albumField = new TextField("Album", reader.v1Album, 30, TextField.ANY);
                }
                catch(Exception ex)
                {
                    albumField = new TextField("Album", "", 30, TextField.ANY);
                }

                // ID3v2 is read into the same reader, whose v2 values fill the 255-character
                // fields below.
                reader.readTagV2(currentPath + mainList.getString(mainList.getSelectedIndex()));
                try{
                    artistV2Field = new TextField("Artist", reader.v2Artist, 255, TextField.ANY);
                }
                catch(Exception ex)
                {
                    artistV2Field = new TextField("#unknown_string_02# 2", "", 255, TextField.ANY);
                }
                try{
                    songV2Field = new TextField("Song", reader.v2Title, 255, TextField.ANY);
                }
                catch(Exception ex)
                {
                    songV2Field = new TextField("Song", "", 255, TextField.ANY);
                }

                try{
                    albumV2Field = new TextField("Album", reader.v2Album, 255, TextField.ANY);
                }
                catch(Exception ex)
                {
                    albumV2Field = new TextField("Album", "", 255, TextField.ANY);
                }

                // Both headings are label-only StringItems that split the form into the v1 group
                // and the v2 group.
                StringItem tagv1 = new StringItem("ID3v1",null);
                StringItem tagv2 = new StringItem("ID3v2",null);
                form.append(tagv1);
                form.append(artistField);
                form.append(songField);
                form.append(albumField);
                form.append(tagv2);
                form.append(artistV2Field);
                form.append(songV2Field);
                form.append(albumV2Field);
                form.addCommand(backToListCommand);
                form.addCommand(assignTagCommand);
                form.addCommand(deleteId3v1Command);
                form.addCommand(deleteId3v2Command);
                form.addCommand(id3v1ToV2Command);
                form.addCommand(id3v2ToV1Command);
                form.setCommandListener(this);
                display.setCurrent(form);
            }
        }                                                           
        // Stops the running tag job and drops it, so the next Assign creates a new Id3Reader.
        if (command == backFromTagCommand) {
            tagEditor.stop();
            tagEditor = null;
            display.setCurrent(mainList);
        }
        // Copies all six field values into a new Id3Reader. The job is kept in tagEditor so that
        // backFromTagCommand can stop it.
        if (command == assignTagCommand) {
            tagEditor = new Id3Reader();
            tagEditor.v1Artist = artistField.getString();
            tagEditor.v1Title = songField.getString();
            tagEditor.v1Album = albumField.getString();
            tagEditor.v2Artist = artistV2Field.getString();
            tagEditor.v2Title = songV2Field.getString();
            tagEditor.v2Album = albumV2Field.getString();
            FileManager fm = new FileManager(currentPath + mainList.getString(mainList.getSelectedIndex()));
            // The file size is cast to int for the ProgressForm; a size above Integer.MAX_VALUE
            // would wrap.
            progressScreen = new ProgressForm((int)fm.fileSize());
            progressScreen.addCommand(this.backFromTagCommand);
            progressScreen.setCommandListener(this);
            display.setCurrent(progressScreen);
            tagEditor.start(currentPath + mainList.getString(mainList.getSelectedIndex()), cutSize);
            System.gc();
        }
        // Only the form fields are cleared. The file changes when Assign writes the emptied
        // values.
        if (command == deleteId3v1Command) 
        {
            artistField.setString("");
            songField.setString("");
            albumField.setString("");
        }
        if (command == deleteId3v2Command)
        {
            artistV2Field.setString("");
            songV2Field.setString("");
            albumV2Field.setString("");
        }
        // Copies v1 text into the v2 fields. This always fits, since the 30-character values are
        // within the 255-character limit.
        if (command == id3v1ToV2Command)
        {
            artistV2Field.setString(artistField.getString());
            songV2Field.setString(songField.getString());
            albumV2Field.setString(albumField.getString());
        }
        if (command == id3v2ToV1Command)
        {
            // ID3v1 fields hold 30 characters: longer ID3v2 text is cut to that.
            artistField.setString(fitV1(artistV2Field.getString()));
            songField.setString(fitV1(songV2Field.getString()));
            albumField.setString(fitV1(albumV2Field.getString()));
        }
        if (command == settingsCommand) 
        {
            form = new Form("Settings");
            // ANY is zero, so the constraint is just NUMERIC. The 9-character limit keeps the
            // saved text within the 9-byte read in startApp.
            bytesField = new TextField("Cut in parts of (bytes)", ""+cutSize, 9, TextField.ANY | TextField.NUMERIC);
            String[] profiles = {"Motorola", "Samsung","SonyEricsson & other","Siemens"};
            // The position in this array is the stored profile byte: Motorola 0, Samsung 1,
            // SonyEricsson & other 2, Siemens 3.
            profileGroup = new ChoiceGroup("Profile", ChoiceGroup.EXCLUSIVE,profiles, null);
            profileGroup.setSelectedIndex(profile[0], true);
            form.append(profileGroup);
            form.append(bytesField);
            form.addCommand(backToListCommand);
            form.addCommand(saveSettingsCommand);
            form.setCommandListener(this);
            display.setCurrent(form);
        }
        if (command == saveSettingsCommand)
        {
            // An empty field throws here before anything is written, so the old store stays
            // untouched.
            cutSize = Integer.parseInt(bytesField.getString());
            // Stored as a fixed 9-character, zero-padded record
            String text = bytesField.getString();
            // Left-pads with zeros to nine characters: "100000" becomes "000100000".
            while (text.length() < 9)
            {
                text = "0"+text;
            }
            byte[] recData = text.getBytes();
            profile[0] = (byte) profileGroup.getSelectedIndex();
            System.out.println("model "+profile[0]);
            try{    
                // Deleting and recreating the store makes it empty, so the two addRecord calls
                // below get record IDs 1 and 2 in that order, matching the reads in startApp. If
                // no store exists yet, the delete throws and only a message is printed.
                RecordStore.deleteRecordStore("mp3tools");
              }
            catch(Exception e2){
                 System.out.println(""+e2);
                 }
            try{
               recordStore = RecordStore.openRecordStore("mp3tools", true); 
              }
            catch(Exception e2){
                 System.out.println(""+e2);
                 }
            try {
              // Cut size must be added before the profile, because startApp reads record 1 as the
              // size and record 2 as the profile.
              recordStore.addRecord(recData, 0, recData.length);
              recordStore.addRecord(profile, 0, profile.length);
              recordStore.closeRecordStore();
              showAlert("#unknown_string_01#", "Settings saved!", AlertType.INFO, mainList);
            }
            catch(Exception e){
                System.out.println(""+e);
                 }

        }
        if (command == aboutCommand) 
        {
            // Collecting garbage first makes the free-heap figure reflect memory that is actually
            // reachable. Both heap figures are shown in whole kilobytes.
            System.gc();
            form = new Form("About...");
            StringItem mp3 = new StringItem("MP3 Tools v2.0 ", "Cut + joing + edit your MP3s!");
            StringItem author = new StringItem("Author: A. Writer", "Translated: T. Linguist");
            StringItem total = new StringItem("Total Heap:", "" +
                                          Runtime.getRuntime().totalMemory() /
                                          1024 + " kb");
            StringItem available = new StringItem("Available Heap:", "" +
                                                  Runtime.getRuntime().freeMemory() /
                                                  1024 + " kb");
            form.append(mp3);
            form.append(author);
            form.append(total);
            form.append(available);
            form.addCommand(backToListCommand);
            form.setCommandListener(this);
            display.setCurrent(form);
        }
        // Shows the persistent join list, whose own commands were attached in the constructor.
        if (command == joinListCommand)
        {
            joinList.setCommandListener(this);
            display.setCurrent(joinList);
        }
        if (command == addToJoinCommand && mainList.size() > 0)
        {
            if (!mainList.getString(mainList.getSelectedIndex()).endsWith("/")) 
            {
                // Stores the full path, so files from different folders can be joined. Entries
                // join in the order they were added.
                joinList.append((currentPath +  mainList.getString(mainList.getSelectedIndex())), null);
            }            
        }
        if (command == removeFromJoinCommand && joinList.size() > 0)
        {
            // Removes only the highlighted entry. The size check keeps an empty list from reaching
            // delete.
            joinList.delete(joinList.getSelectedIndex());
        }
        if (command == cleanJoinCommand)
        {
            joinList.deleteAll();
        }
        // Stops the joiner that joinCommand stored in the field.
        if (command == backFromJoinCommand)
        {
            joiner.stop();
        }
        if (command == joinCommand)
        {
            // Copies the list entries in display order, which is the order passed to Joiner.
            String[] file_names = new String[joinList.size()];
            for (int i=0; i<joinList.size(); i++)
            {
                file_names[i] = joinList.getString(i);
            }
            joiner = new Joiner();
            // The ProgressForm is built with 1, unlike the cut and tag jobs, which pass a size.
            progressScreen = new ProgressForm(1);
            progressScreen.addCommand(this.backFromJoinCommand);
            progressScreen.setCommandListener(this);
            display.setCurrent(progressScreen);
            // The output goes to glue.mp3 in the folder currently being browsed, whichever folders
            // the inputs came from.
            joiner.start(currentPath+"glue.mp3", file_names, cutSize);
        }
    }
}
