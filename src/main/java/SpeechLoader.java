/*
 * Turns text into spoken audio. loadsound first looks for an earlier download in a record store
 * keyed by hashes of the text and language. If none is found, it fetches the audio bytes over HTTP
 * and stores them. play then feeds the loaded bytes to a media player as MPEG audio. The static
 * helpers name each store by the hash code of the key string they get, and play needs loadsound to
 * have set audio first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class SpeechLoader {

    /**
     * Returns the whole response body as bytes, or null on any failure, so the caller must check
     * for null.
     */
    public static byte[] fetchSpeech(String text, String lang) {
        HttpConnection conn = null;
        InputStream inp = null;
        try {
            // The text is query-encoded. lang is the code from Main.code and is sent both as tl and
            // as Accept-Language.
            String url = "http://translate.google.com/translate_tts?q=".concat(UrlEncoder.encode(text)) + "&tl=" + lang ;
            System.out.println(url);
            conn = (HttpConnection) Connector.open(url);
            conn.setRequestProperty("User-Agent","Opera 9/0");
            conn.setRequestProperty("Accept-Language", lang);
            conn.setRequestMethod(HttpConnection.GET);
            // Any other status carries no audio.
            if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            inp = conn.openInputStream();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            
            // Reads 128 bytes at a time into a growing buffer until the stream ends.
            byte[] rd = new byte[128];
            int len = 0;
            do {
                len = inp.read(rd, 0, rd.length);
                if (len != -1) {
                    baos.write(rd, 0, len);
                }
            } while (len != -1);
            byte[] buffer = baos.toByteArray();
            inp.close();
            conn.close();
            return buffer;
        } catch (Exception e) {
            // Any failure closes what was opened and gives null instead of an exception.
            try {
                if (inp != null) {
                    inp.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (IOException ioe) {
            }
            return null;
        }
    }

    /**
     * Opening with create set to false throws when no store exists, which leads to false. The
     * store name is the key's hash code as decimal text.
     */
    public static boolean isCached(String text) {
        try {
            RecordStore rs = RecordStore.openRecordStore(text.hashCode() + "", false);
            // A store left empty by a failed write holds no audio.
            boolean cached = rs.getNumRecords() > 0;
            if ( rs != null )
                    rs.closeRecordStore();
            return cached;
        } catch (Throwable e) {
            return false;
        }
    }

    public static byte[] loadCached(String text) {
        byte[] data = null;
        try {
            RecordStore rs = RecordStore.openRecordStore(text.hashCode() + "", false);
            try {
                // Reads record 1 only. The store is deleted before each write, so the single
                // record added to the new store gets ID 1. Any failure leaves null.
                data = rs.getRecord(1);
            } finally {
                if ( rs != null )
                    rs.closeRecordStore();
            }
        } catch (Throwable e) {
        }
        return data;
    }

    public static void deleteCached(String text) {
        try {
            // Creating the store first means deleteRecordStore always finds one to delete, so a
            // later write starts with an empty store.
            RecordStore rs = RecordStore.openRecordStore(text.hashCode() + "", true);
            rs.closeRecordStore();
            RecordStore.deleteRecordStore(text.hashCode() + "");
        } catch (Throwable e) {
        }
    }
    /**
     * The one player kept between calls; play closes it before making the next one.
     */
    Player player;
    
    /**
     * Set by loadsound and read by play; it is null after a failed load.
     */
    public byte [] audio = null;
    
    public void loadsound(String audioText,String lang) {
        // The cache key combines text and language, so the same text in two languages is kept
        // apart. The helpers hash "voice." + hc again to form the store name.
        int hc = (audioText + lang).hashCode();
        audio = null;
        try{
            if (SpeechLoader.isCached("voice." + hc))
            {
                audio = SpeechLoader.loadCached("voice." + hc);
            }
            else
            {
                // Получаем аудио поток.
                audio = SpeechLoader.fetchSpeech(audioText, lang);
                // A null from fetchSpeech throws here and ends in the outer catch, so nothing is
                // stored and audio stays null.
                System.out.println(audioText + " " + audio.length);
                // Записываем его.
                SpeechLoader.deleteCached("voice." + hc);
                try {
                        // Uses the same store name that the helpers build: the hash code of
                        // "voice." + hc.
                        RecordStore rs = RecordStore.openRecordStore(("voice." + hc).hashCode() +  "", true);
                        try {
                            rs.addRecord(audio, 0, audio.length);
                        } finally {
                            if ( rs != null )
                                    rs.closeRecordStore();
                        }
                } catch (Throwable e) {
                }
            }
            
        } 
        catch (Exception e) {  
        
        }
    }
    
    /**
     * Plays the bytes from the last loadsound call as MPEG audio.
     */
    public void play() 
    {
        // Any failure, such as null audio, is ignored and nothing plays.
        try {
            /* Если есть аудио поток */
            if (player != null)	
                /* Закрываем его */
                player.close();

            /* Создаем поток для воспроизведения */
            player = Manager.createPlayer(new ByteArrayInputStream(audio), "audio/mpeg"); 
            // getControl needs a realized player, so realize and prefetch come before the volume
            // is set and before start.
            player.realize();	
            player.prefetch();

            /* Устанавливаем громкость на максимум */
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null)
                volume.setLevel(100);
            // start begins playback and returns without waiting for it to finish.
            player.start();	
            
        } catch (Exception e) {
        }
    }
}
