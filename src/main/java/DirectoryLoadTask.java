/*
 * Runs FileBrowser.populate on its own thread. If file access throws a SecurityException, it shows
 * a two-second error alert and then returns to the browser; any other exception is only printed.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

final class DirectoryLoadTask implements Runnable {

    private final FileBrowser browser;

    DirectoryLoadTask(FileBrowser browser) {
        this.browser = browser;
    }

    public final void run() {
        try {
            FileBrowser.populate(browser);
        } catch (SecurityException se) {
            Alert alert = new Alert("Error", "You are not authorized to access the restricted API", null, AlertType.ERROR);
            alert.setTimeout(2000);
            FileBrowser.getDisplay(browser).setCurrent(alert, browser);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
