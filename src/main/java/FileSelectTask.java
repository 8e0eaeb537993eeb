/**
 * Reports a selected plain file name to the outer listener; for a folder, a root or "..", it moves
 * the browser there instead.
 */
final class FileSelectTask implements Runnable {

    private final FileBrowser browser;

    FileSelectTask(FileBrowser browser) {
        this.browser = browser;
    }

    public final void run() {
        if (!FileBrowser.getSelectedName(browser).endsWith("/") && !FileBrowser.getSelectedName(browser).equals("..")) {
            FileBrowser.notifySelected(browser);
            return;
        }
        FileBrowser.navigate(browser, FileBrowser.getSelectedName(browser));
    }
}
