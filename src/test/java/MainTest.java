/*
 * Drives Main end to end through Host. Every test calls Host.start, which boots the emulator and
 * speech server only once, so state such as Main.lang, main.voice.audio and
 * FileBrowser.currentPath carries from one test into the next. Tests speak a text and compare the
 * app's audio with what the speech server returns when asked directly. Failure paths are tested by
 * pointing the HTTP proxy at a closed port or at a server that answers with a status alone. The
 * browser and display change on their own threads, so checks wait through Host instead of
 * asserting at once.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The jobs, through Main as MicroEmulator's Headless runs it. The exit test ends the MIDlet, so
 * the names run in order and it comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainTest {

    @Test
    public void startShowsTheForm() throws Exception {
        Main main = Host.start();
        assertSame(main.main, Host.firstScreen);
        assertSame(main.text, main.main.get(0));
        assertSame(Main.lang, main.main.get(1));
        assertEquals(4, Main.lang.size());
        assertSame(main, Host.listener(main.main));
        assertTrue(Host.commands(main.main).containsAll(Arrays.asList(main.play, main.exit)));

        // Pausing and restarting through the emulator's MIDlet access must leave the form with
        // five items and the language choice still second.
        MIDletAccess host = MIDletBridge.getMIDletAccess(main);
        host.pauseApp();
        host.startApp();
        assertEquals(5, main.main.size());
        assertSame(Main.lang, main.main.get(1));
    }

    @Test
    public void speakFetchesTheTextInItsLanguage() throws Exception {
        Main main = Host.start();
        // The expected bytes come from the speech server directly, bypassing the proxy, so they do
        // not depend on the app's request.
        byte[] english = Host.speech("salom dunyo", "en");
        Host.speak("salom dunyo", 1);
        assertArrayEquals(english, main.voice.audio);
        // An empty log means the fetch reported no error, and the form then carries the save
        // command.
        assertEquals("", main.log.getText());
        assertTrue(Host.commands(main.main).contains(main.save));
        Host.speak("salom dunyo", 0);
        assertArrayEquals(Host.speech("salom dunyo", "ru"), main.voice.audio);
        assertFalse(Arrays.equals(english, main.voice.audio));

        // A 204 with no body leaves no audio. Speaking the same text again through the real server
        // then fetches it, so the empty answer does not stand in for that text later.
        Host.answering(204, () -> Host.speak("javobsiz", 1));
        assertNull(main.voice.audio);
        Host.speak("javobsiz", 1);
        assertArrayEquals(Host.speech("javobsiz", "en"), main.voice.audio);
    }

    @Test
    public void cachePlaysTheSameTextWithoutTheNetwork() throws Exception {
        Main main = Host.start();
        // Index 2 with a text no other test speaks, so this first call has to go over the network.
        Host.speak("kesh", 2);
        byte[] fetched = main.voice.audio;
        // With the proxy at a closed port, the same text still gives the fetched bytes, while a
        // new text gives null.
        Host.offline(() -> {
            Host.speak("kesh", 2);
            assertArrayEquals(fetched, main.voice.audio);
            Host.speak("kesh emas", 2);
            assertNull(main.voice.audio);
        });
    }

    @Test
    public void blankTextSendsNothingAndChangesNothing() throws Exception {
        Main main = Host.start();
        Host.speak("bo'sh", 3);
        byte[] before = main.voice.audio;
        // Blank text spoken offline must leave the very same array, so the earlier audio is
        // neither replaced nor cleared.
        Host.offline(() -> {
            Host.speak("   ", 3);
            assertSame(before, main.voice.audio);
        });
    }

    @Test
    public void fileBrowserGoesIntoFoldersUpAndFilters() throws Exception {
        Main main = Host.start();
        Host.speak("papka", 1);
        Host.press(main.main, "Saqlash");
        Host.awaitListing(main.file, "..", "root1/", "root2/");
        // Choosing ".." at the top level leaves the browser for the form with the path at "/".
        Host.choose(main.file, "..");
        Host.awaitScreen(main.main);
        assertEquals("/", FileBrowser.currentPath);

        Host.press(main.main, "Saqlash");
        FileBrowser browser = main.file;
        Host.awaitListing(browser, "..", "root1/", "root2/");
        Host.choose(browser, "root1/");
        Host.awaitListing(browser, "..", "music/");
        Host.choose(browser, "music/");
        // notes.txt, which Host.start created in music/, is not listed, while song.mp3 and the
        // folder are.
        Host.awaitListing(browser, "..", "old/", "song.mp3");
        assertEquals("root1/music/", FileBrowser.currentPath);
        Host.choose(browser, "..");
        Host.awaitListing(browser, "..", "music/");
        Host.choose(browser, "..");
        Host.awaitListing(browser, "..", "root1/", "root2/");
        assertEquals("/", FileBrowser.currentPath);
        Host.press(browser, "Назад");
        Host.awaitScreen(main.main);
        // Host.openFiles reads the emulator's list of open file connections, which must drain to
        // empty once the browser is closed.
        Host.waitFor("no open file connections", () -> Host.openFiles() == 0);

        // A second browser built from the display alone lists the same roots and enters folders
        // the same way.
        FileBrowser unfiltered = new FileBrowser(main.dis);
        Host.awaitListing(unfiltered, "..", "root1/", "root2/");
        Host.choose(unfiltered, "root1/");
        Host.awaitListing(unfiltered, "..", "music/");
    }

    @Test
    public void saveWritesTheAudioIntoTheChosenFolder() throws Exception {
        Main main = Host.start();
        Host.speak("saqlanadigan matn", 1);
        Host.saveAs("nutq");
        // Saving under the name nutq writes nutq.mp3, holding exactly the current audio.
        File saved = new File(Host.roots, "root2/saves/nutq.mp3");
        assertArrayEquals(main.voice.audio, Files.readAllBytes(saved.toPath()));
        assertEquals("Saqlandi!", Host.awaitAlert());

        // A different text saved under the same name must replace the file's contents.
        Host.speak("boshqa", 3);
        Host.saveAs("nutq");
        assertArrayEquals(main.voice.audio, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void saveAfterAFailedDownloadShowsTheError() throws Exception {
        Host.start();
        // The offline speak leaves no audio, so saving shows the error alert. A length of 0 also
        // holds when the file is missing.
        Host.offline(() -> Host.speak("yuklanmaydi", 1));
        Host.saveAs("buzuq");
        assertTrue(Host.awaitAlert().startsWith("Saqlashda xato yuz berdi: "));
        assertEquals(0, new File(Host.roots, "root2/saves/buzuq.mp3").length());
    }

    @Test
    public void thenChiqishEndsTheMidlet() throws Exception {
        Main main = Host.start();
        // After Chiqish the emulator holds no context for Main and no longer reports it as the
        // current MIDlet.
        Host.press(main.main, "Chiqish");
        assertNull(MIDletBridge.getMIDletContext(main));
        assertNotSame(main, MIDletBridge.getCurrentMIDlet());
    }
}
