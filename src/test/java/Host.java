import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;
import org.microemu.microedition.ImplFactory;

import com.sun.net.httpserver.HttpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/**
 * Starts, once for the whole test run, the speech stand-in from stubs/ and Main in MicroEmulator's
 * Headless, as the host starts it, with the file roots under a temporary user.home. Commands are
 * pressed as the host does it: through the listener that the screen holds.
 */
final class Host {

    static File roots;
    static int speechPort;
    static Displayable firstScreen;

    static synchronized Main start() throws Exception {
        if (Main.instance == null) {
            File home = Files.createTempDirectory("voice-uz").toFile();
            roots = new File(home, ".microemulator/filesystem");
            new File(roots, "root1/music/old").mkdirs();
            new File(roots, "root1/music/song.mp3").createNewFile();
            new File(roots, "root1/music/notes.txt").createNewFile();
            new File(roots, "root2/saves").mkdirs();
            System.setProperty("user.home", home.getPath());
            speechPort = freePort();
            final Process speech = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "stubs/SpeechStub.java", "" + speechPort).inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(speech::destroy));
            waitFor("the speech stand-in", () -> {
                try (Socket s = new Socket("127.0.0.1", speechPort)) {
                    return true;
                } catch (IOException e) {
                    return false;
                }
            });
            proxy(speechPort);
            Headless.main(new String[] {"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", "Main"});
            waitFor("Main's first screen", () -> Main.instance != null && Main.instance.dis.getCurrent() != null);
            firstScreen = Main.instance.dis.getCurrent();
        }
        return Main.instance;
    }

    /** Types the text, picks the language by its index in Main.code and presses Eshitish. */
    static void speak(String text, int language) throws Exception {
        Main.instance.text.setString(text);
        Main.lang.setSelectedIndex(language, true);
        press(Main.instance.main, "Eshitish");
    }

    /** What the speech stand-in answers, asked directly, for a text and a language. */
    static byte[] speech(String text, String language) throws Exception {
        URL url = new URL("http://127.0.0.1:" + speechPort + "/translate_tts?q="
                + URLEncoder.encode(text, "UTF-8") + "&tl=" + language);
        try (InputStream in = url.openConnection(Proxy.NO_PROXY).getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** Saqlash on the form, root2/ then saves/ in the browser, В этой папке, the name and Saqlash. */
    static void saveAs(String name) throws Exception {
        press(Main.instance.main, "Saqlash");
        awaitListing(Main.instance.file, "..", "root1/", "root2/");
        choose(Main.instance.file, "root2/");
        awaitListing(Main.instance.file, "..", "saves/");
        choose(Main.instance.file, "saves/");
        waitFor("root2/saves/", () -> FileBrowser.currentPath.equals("root2/saves/"));
        press(Main.instance.file, "В этой папке");
        awaitScreen(Main.instance.saving);
        Main.instance.saving.setString(name);
        press(Main.instance.saving, "Saqlash");
    }

    /** Selects the entry with this name in the browser. */
    static void choose(FileBrowser browser, String name) throws Exception {
        for (int i = 0; i < browser.size(); i++) {
            if (browser.getString(i).equals(name)) {
                browser.setSelectedIndex(i, true);
            }
        }
        press(browser, "Выбрать");
    }

    /** Waits for the browser's own thread to list these entries, each once, in any order. */
    static void awaitListing(FileBrowser browser, String... names) throws Exception {
        List<String> expected = new ArrayList<>(Arrays.asList(names));
        Collections.sort(expected);
        List<String> listed = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 10000; !listed.equals(expected)
                && System.currentTimeMillis() < end; Thread.sleep(50)) {
            listed.clear();
            for (int i = 0; i < browser.size(); i++) {
                listed.add(browser.getString(i));
            }
            Collections.sort(listed);
        }
        assertEquals("listing of " + FileBrowser.currentPath, expected, listed);
    }

    /** Waits for the display, which changes screens on its own thread, to show this one. */
    static void awaitScreen(Displayable screen) throws Exception {
        waitFor(screen.getTitle(), () -> Main.instance.dis.getCurrent() == screen);
    }

    /** Waits for an alert and gives its text. */
    static String awaitAlert() throws Exception {
        waitFor("an alert", () -> Main.instance.dis.getCurrent() instanceof Alert);
        return ((Alert) Main.instance.dis.getCurrent()).getString();
    }

    interface Steps {
        void run() throws Exception;
    }

    /** Runs the steps with the proxy at a closed port, where every download fails. */
    static void offline(Steps steps) throws Exception {
        through(freePort(), steps);
    }

    /** Runs the steps with the proxy at a server that answers every request with this status alone. */
    static void answering(int status, Steps steps) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        try {
            through(server.getAddress().getPort(), steps);
        } finally {
            server.stop(0);
        }
    }

    /** Runs the steps with the proxy at this port, then points it back at the speech stand-in. */
    static void through(int port, Steps steps) throws Exception {
        proxy(port);
        try {
            steps.run();
        } finally {
            proxy(speechPort);
        }
    }

    /** Points the JVM's HTTP proxy, which the app's HTTP connections use, at a port here. */
    static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
        }
    }

    /** How many file connections the host's file system holds open. */
    static int openFiles() throws Exception {
        Object files = ImplFactory.getCGFImplementation("file:///");
        Field open = files.getClass().getDeclaredField("openConnection");
        open.setAccessible(true);
        return ((List<?>) open.get(files)).size();
    }

    /** The commands on a screen, a List's select command included. */
    static List<Command> commands(Displayable screen) throws Exception {
        List<Command> commands = new ArrayList<>((Vector<Command>) call(screen, "getCommands"));
        if (screen instanceof javax.microedition.lcdui.List) {
            Field select = javax.microedition.lcdui.List.class.getDeclaredField("selCommand");
            select.setAccessible(true);
            commands.add((Command) select.get(screen));
        }
        return commands;
    }

    static CommandListener listener(Displayable screen) throws Exception {
        return (CommandListener) call(screen, "getCommandListener");
    }

    /** Presses the command with this label on the screen. */
    static void press(Displayable screen, String label) throws Exception {
        Command command = null;
        for (Command c : commands(screen)) {
            if (label.equals(c.getLabel())) {
                command = c;
            }
        }
        assertNotNull(label + " on " + screen.getTitle(), command);
        listener(screen).commandAction(command, screen);
    }

    private static Object call(Displayable screen, String name) throws Exception {
        Method method = Displayable.class.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(screen);
    }
}
