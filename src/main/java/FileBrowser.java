/*
 * Shows the device file system as a list. The root level lists file system roots; every other
 * level lists subfolders first, then files, which can be limited by a substring filter. Loading
 * runs on a DirectoryLoadTask thread that calls populate. Choosing an entry runs a FileSelectTask,
 * which either reports the file through notifySelected or calls navigate; navigate changes the
 * shared static currentPath and reloads. The browser stays the list's own command listener and
 * passes other commands on to the listener given through setCommandListener.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class FileBrowser extends List implements CommandListener {

    public static String currentPath;
    /**
     * Set on the event thread before FileSelectTask starts, and read by that task.
     */
    private String selectedName;
    private static Vector fileTypes = new Vector();
    private static Vector fileNames = new Vector();
    private Image folderIcon;
    private Image upIcon;
    private Image discIcon;
    private Image fileIcon;
    private static Command selectCommand = new Command("Выбрать", Command.OK, 1);
    private static Command inFolderCommand = new Command("В этой папке", Command.CANCEL, 0);
    private static Command backCommand = new Command("Назад", Command.BACK, 1);
    /**
     * Outer listener, set through setCommandListener. It gets selections and every command that
     * does not end in the select branch.
     */
    private CommandListener listener;
    private Display display;
    /**
     * Null shows all files; otherwise only names containing this text are shown.
     */
    private String filter = null;
    /**
     * A non-null title stops populate from replacing the title with the path.
     */
    private String title;

    public FileBrowser(Display display) {
        super("", List.IMPLICIT);
        // Resets the shared path, so a new browser always starts at the roots.
        currentPath = "/";
        this.display = display;
        // Calls the superclass directly, because the overriding setCommandListener only records
        // the outer listener.
        super.setCommandListener(this);
        // In an IMPLICIT list, picking an entry delivers this command.
        setSelectCommand(selectCommand);
        addCommand(backCommand);
        try {
            // A missing icon stays null, and its entries show text only.
            folderIcon = Image.createImage("/res/folder.png");
        } catch (IOException ioe) {
            folderIcon = null;
        }
        try {
            upIcon = Image.createImage("/res/up.png");
        } catch (IOException ioe) {
            upIcon = null;
        }
        try {
            discIcon = Image.createImage("/res/disc.png");
        } catch (IOException ioe) {
            discIcon = null;
        }
        try {
            fileIcon = Image.createImage("/res/file.png");
        } catch (IOException ioe) {
            fileIcon = null;
        }
        // populate runs on a new thread, so the constructor returns before the list is filled.
        reload();
    }

    private void reload() {
        new Thread(new DirectoryLoadTask(this)).start();
    }

    public final void commandAction(Command command, Displayable displayable) {
        // At the roots, entry 0 is "..", so having it selected switches to the main screen. This
        // check runs for every command.
        if (currentPath.equals("/")) {
            if (isSelected(0)) {
                Main.instance.dis.setCurrent(Main.instance.main);
            }
        }
        if (command == backCommand) {
            Main.instance.dis.setCurrent(Main.instance.main);
        }
        if (command == inFolderCommand) {
            Main.instance.dis.setCurrent(Main.instance.saving);
        }
        // The selection is read here, on the event thread, and FileSelectTask then chooses between
        // reporting and navigating. For ".." at the roots it navigates, and navigate returns
        // without change.
        if (command.equals(selectCommand)) {
            List list = (List) displayable;
            selectedName = list.getString(list.getSelectedIndex());
            new Thread(new FileSelectTask(this)).start();
            return;
        }
        // Back, in-folder and any other non-select command also reach the outer listener after the
        // screen switches above.
        listener.commandAction(command, displayable);
    }

    /**
     * Stored so that populate keeps this title instead of showing the path.
     */
    public final void setTitle(String title) {
        this.title = title;
        super.setTitle(title);
    }

    public final void setFilter(String filter) {
        this.filter = filter;
    }

    public final void setCommandListener(CommandListener commandListener) {
        listener = commandListener;
    }

    static void populate(FileBrowser browser) {
        if (browser.title == null) {
            browser.setListTitle(currentPath);
        }
        Enumeration e = null;
        FileConnection fc = null;
        // Clears the previous level. ".." is always added as the first entry, even when listing
        // fails.
        browser.deleteAll();
        if ("/".equals(currentPath)) {
            browser.append("..", browser.upIcon);
            e = FileSystemRegistry.listRoots();
        } else {
            try {
                fc = (FileConnection) Connector.open("file:///" + currentPath);
                e = fc.list();
            } catch (IOException ioe) {
            }
            browser.append("..", browser.upIcon);
        }
        // Listing failed, so the list keeps only "..", and the connection is closed if it was
        // opened.
        if (e == null) {
            try {
                if (fc != null) {
                    fc.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            return;
        }
        while (e.hasMoreElements()) {
            String fileName = (String) e.nextElement();
            // Only names ending in '/' pass this first pass, so folders and roots come before
            // files.
            char last = fileName.charAt(fileName.length() - 1);
            if (last != '/') {
                continue;
            }
            // The in-folder command changes only when some entry passes the check above: it is
            // removed for roots and added inside a folder.
            if (currentPath.equals("/")) {
                browser.append(fileName, browser.discIcon);
                browser.removeCommand(inFolderCommand);
            } else {
                browser.append(fileName, browser.folderIcon);
                browser.addCommand(inFolderCommand);
            }
        }
        try {
            // A second listing is opened because the first enumeration has been used up. The first
            // connection is closed before it.
            if (fc != null) {
                fc.close();
            }
            // At the roots fc is null, so nothing is closed before this open. If the open fails, e
            // is still the used-up first enumeration, and the loop below adds nothing.
            fc = (FileConnection) Connector.open("file:///" + currentPath);
            e = fc.list();
        } catch (IOException ioe) {
        }

        while (e.hasMoreElements()) {
            String file = (String) e.nextElement();
            // Folders were listed in the first pass.
            if (file.endsWith("/")) {
                continue;
            }
            if (browser.filter != null) {
                // A plain substring test: the filter ".mp3" keeps "a.mp3" and also "a.mp3.bak".
                if (file.indexOf(browser.filter) >= 0) {
                    browser.append(file, browser.fileIcon);
                }
            } else {
                browser.append(file, browser.fileIcon);
            }
        }

        System.gc();
        if (fc != null) {
            try {
                fc.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    static Display getDisplay(FileBrowser browser) {
        return browser.display;
    }

    static String getSelectedName(FileBrowser browser) {
        return browser.selectedName;
    }

    static void navigate(FileBrowser browser, String fileName) {
        if (currentPath.equals("/")) {
            if (fileName.equals("..")) {
                return;
            }
            // Root names end in '/', so the new path is ready for further names.
            currentPath = fileName;
        } else if (fileName.equals("..")) {
            // The search starts at the second-last character to skip the trailing '/'. Example:
            // "E:/music/" has length 9, so the search starts at index 7, finds '/' at index 2 and
            // gives "E:/". From "E:/" no '/' is found at or before index 1, so the path returns to
            // "/".
            int i = currentPath.lastIndexOf('/', currentPath.length() - 2);
            if (i != -1) {
                currentPath = currentPath.substring(0, i + 1);
            } else {
                currentPath = "/";
            }
        } else {
            // Folder names from the listing end in '/', which keeps the path's trailing slash.
            currentPath = currentPath + fileName;
        }
        // Every change, going up included, reloads on a new thread.
        browser.reload();
    }

    static void notifySelected(FileBrowser browser) {
        if (browser.listener != null) {
            // Sends the select command with the browser as the displayable, so the listener can
            // read the chosen entry from the list.
            browser.listener.commandAction(selectCommand, browser);
        }
    }

    /* Sets the list title without remembering it as a custom title */
    private void setListTitle(String title) {
        super.setTitle(title);
    }
}
