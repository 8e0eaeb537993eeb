/*
 * Fetches spoken audio for a piece of text over HTTP and manages record stores that are keyed by a
 * name. fetchSpeech URL-encodes the text, sends a GET request and returns the whole response body
 * as bytes, or null on any failure. hasRecord, loadRecord and deleteRecord each name their store
 * with the decimal string of name.hashCode(), so two names with equal hash codes share one store.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class Voice
{

    Player player;
    public byte[] audio = null;

    public static byte[] fetchSpeech(String question, String lang)
    {
        HttpConnection conn = null;
        InputStream is = null;
        try
        {
// Encode the question
            question = UrlEncoder.encode(question);
            String urlStr = "http://translate.google.com/translate_tts?q=";
            // The lang value is appended without encoding, so it must already be URL-safe; spaces
            // in the question come out as '+'.
            urlStr = urlStr.concat(question + "&tl=" + lang);
            System.out.println(urlStr);
// Create a connection to the given URL
            conn = (HttpConnection) Connector.open(urlStr);
// Setup the User-Agent to Opera 9
            conn.setRequestProperty("User-Agent", "Opera 9/0");
            conn.setRequestProperty("Accept-Language", lang);
// Setup the connection
            conn.setRequestMethod(HttpConnection.GET);
// Any other status carries no audio
            if (conn.getResponseCode() != HttpConnection.HTTP_OK)
            {
                // This is a second call to getResponseCode for the message; the catch below turns
                // this exception into a null return.
                throw new IOException("HTTP " + conn.getResponseCode());
            }
// Create input stream
            is = conn.openInputStream();
// Storage for the data
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int read = 0;
            // Reads in chunks of up to 128 bytes until read returns -1, appending each chunk so
            // the result keeps the stream's byte order.
            byte[] buff = new byte[128];
            do
            {
                read = is.read(buff, 0, buff.length);
                if (read != -1)
                {
                    baos.write(buff, 0, read);
                }
            }
            while (read != -1);
            byte[] playerData = baos.toByteArray();
            is.close();
            conn.close();
            return (playerData);
        }
        catch (Exception ex)
        {
// Close what was opened
            try
            {
                if (is != null)
                {
                    is.close();
                }
                if (conn != null)
                {
                    conn.close();
                }
            }
            catch (IOException ioe)
            {
            }
            // Any exception in the try block, including a non-200 status, ends here, so callers
            // must treat null as no audio.
            return null;
        }
    }

    // Checks whether a record store exists for the name
    public static boolean hasRecord(String name)
    {
        boolean has = true;
        try
        {
            // Passing false means a missing store throws, and the catch then reports false.
            RecordStore rs = RecordStore.openRecordStore(name.hashCode() + "", false);
            // A store left empty by a failed write holds no audio.
            has = rs.getNumRecords() > 0;
            if (rs != null)
            {
                rs.closeRecordStore();
            }
        }
        catch (Throwable t)
        {
            has = false;
        }
        return has;
    }

    // Reads the first record of the store for the name, or null
    public static byte[] loadRecord(String name)
    {
        byte[] data = null;
        try
        {
            RecordStore rs = RecordStore.openRecordStore(name.hashCode() + "", false);
            try
            {
                // This reads the record with ID 1; a missing store or record throws, and data
                // stays null.
                data = rs.getRecord(1);
            }
            finally
            {
                if (rs != null)
                {
                    rs.closeRecordStore();
                }
            }
        }
        catch (Throwable t)
        {
        }
        return data;
    }

    public static void deleteRecord(String name)
    {
        try
        {
            // Passing true creates a missing store just so the delete below has one to remove; the
            // store is closed first because an open store cannot be deleted.
            RecordStore rs = RecordStore.openRecordStore(name.hashCode() + "", true);
            rs.closeRecordStore();
            RecordStore.deleteRecordStore(name.hashCode() + "");
        }
        catch (Throwable t)
        {
        }
    }
}
