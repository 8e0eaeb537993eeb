/*
 * A text-to-speech front end: the main form takes text and a language, and the play command gets
 * MP3 bytes for them from a record-store cache or from SpeechLoader, plays them, then offers a
 * save command. The clip lives in the shared voice.audio buffer, which both playback and Save
 * read, so Save writes whatever clip was loaded last. Save writes that buffer to a file in
 * FileBrowser.currentPath, named from the saving text box. startApp builds the screens once, and
 * commandAction dispatches on which screen raised the command.
 */
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet implements CommandListener {
	public Form main = new Form("Google Voice UZ");
	public static Main instance;
	public TextBox saving;
	public Display dis = Display.getDisplay(this);
	public Command exit = new Command("Chiqish", Command.EXIT, 0);
	public Command back = new Command("Orqaga", Command.BACK, 0);
	public Command play = new Command("Eshitish", Command.OK, 0);
	public Command save = new Command("Saqlash", Command.OK, 1);
	public TextField text = new TextField("Teksni kiriting:", "",100,TextField.ANY);
	/**
	 * Parallel to code: the language chosen at index i in the choice group is sent as code[i], so
	 * both arrays must keep the same order and length.
	 */
	public static String name[] = { "Ruscha", "Inglizcha", "Nemedcha","Fransuzcha" };
	public static String code[] = { "ru", "en", "de","fr" };
	public SpeechLoader voice;
	public FileBrowser file;
	public static ChoiceGroup lang;
	public StringItem log=new StringItem("", "");
	private FileConnection fileConnection;
	private DataOutputStream outputStream;
	public void startApp() {
		// On resume the form already holds its items.
		if (instance == this)
			return;
		instance=this;
		voice=new SpeechLoader();
		saving= new TextBox("Nom kiriting ( .mp3 siz)","",1024,TextField.ANY);
		saving.addCommand(save);
		saving.addCommand(back);
		saving.setCommandListener(this);
		lang = new ChoiceGroup("Teks tili:",
				 ChoiceGroup.POPUP, name, null);
		main.addCommand(play);
		main.addCommand(exit);
		main.append(text);
		main.append(lang);
		main.append(log);
		main.append("Example Studio");
		main.append("http://studio.example");
		dis.setCurrent(main);
		main.setCommandListener(this);
	}
    public void Save(String nam){
    	System.out.println(FileBrowser.currentPath);
    	fileConnection = null;
    	outputStream = null;
    	boolean failed = false;
	 	try{
	 		 // currentPath is joined directly to the name, so it must already end with a slash.
	 		 fileConnection = (FileConnection)Connector.open("file:///"+FileBrowser.currentPath+nam+".mp3");
	 		 if (!fileConnection.exists())
	 	  		fileConnection.create();
	 	  else{
	 	  	// An existing file is deleted and recreated so the new clip is not written over the
	 	  	// tail of a longer old one.
	 	  	fileConnection.delete();
	 	  	fileConnection.create();
	 	  }
	 	  outputStream = fileConnection.openDataOutputStream();
	 	  byte[] data = voice.audio;                   
	 	  for (int i = 0; i < voice.audio.length; i++) { 
	 	  	this.outputStream.writeByte(data[i]);
	 	  }
	 	}catch (Exception e) {
	 		  // The flag keeps the finally block from also showing the success alert; the return
	 		  // still runs finally, which closes the stream and connection.
	 		  failed = true;
	 		  Alert alert= new Alert("Saqlash:", ("Saqlashda xato yuz berdi: "+e.getMessage()), null, AlertType.ERROR);
	 		  alert.setTimeout(1000);
	 		  dis.setCurrent(alert, main);
	 		  return;
	 	}finally{
	 	  try {
	 		  if (outputStream != null) {
	 		      outputStream.flush();
	 	          outputStream.close();
	 		  }
	 		  if (fileConnection != null)
	 		      fileConnection.close();
	 		  // Success is shown only after flush and close succeed, since an IOException from
	 		  // them jumps to the error alert instead.
	 		  if (!failed) {
	 		      Alert alert= new Alert("Saqlash:", ("Saqlandi!"), null, AlertType.INFO);
	 		      alert.setTimeout(1000);
	 		      dis.setCurrent(alert, main);
	 		  }
	 	   }catch (IOException e) {
	 		  Alert alert= new Alert("Saqlash:", ("Saqlashda xato yuz berdi: "+e.getMessage()), null, AlertType.ERROR);
	 		  alert.setTimeout(1000);
	 		  dis.setCurrent(alert, main);
	 	  }
	 	}
    }
	public void pauseApp() {
		
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public void commandAction(Command c, Displayable d) {
		if (d == main) {
			if (c == exit)
				destroyApp(true);
			// Play does nothing for blank or whitespace-only text.
			if (c==play && !"".equals(text.getString().trim())){
				log.setText("Yuklanmoqda...\n");
				String key = text.getString().trim() + code[lang.getSelectedIndex()];
				String word = text.getString().trim();
				String language = code[lang.getSelectedIndex()];
				// Example: text hello with Inglizcha selected gives key helloen, and its hashCode
				// names the cache entry, so the same text in another language gets a separate
				// entry.
				int hash = key.hashCode();
				// Cleared first so a failed load cannot replay, or later save, the previous clip.
				voice.audio = null;
				// audio is cached in a record store keyed by the text and language
				try {
					if (SpeechLoader.isCached("voice UZ." + hash)) {
						voice.audio = SpeechLoader.loadCached("voice UZ." + hash);
					} else {
						voice.audio = SpeechLoader.fetchSpeech(word, language);
						System.out.println(word + " " + voice.audio.length);
						String storeName = "voice UZ." + hash;
						byte[] data = voice.audio;
						// Any old entry under this name is removed so the store holds the fresh
						// clip as its only record.
						SpeechLoader.deleteCached(storeName);
						try {
							// The store is opened under the decimal hashCode of storeName, with
							// create set to true.
							RecordStore store = RecordStore.openRecordStore(storeName.hashCode() + "", true);
							try {
								store.addRecord(data, 0, data.length);
							} finally {
								if (store != null)
									store.closeRecordStore();
							}
						} catch (Throwable e) {}
					}
				} catch (Exception e) {}
				try {
					// The previous player is closed so only one player holds audio resources at a
					// time.
					if (voice.player != null)
						voice.player.close();
					voice.player = Manager.createPlayer(new ByteArrayInputStream(voice.audio), "audio/mpeg");
					// The player is realized and prefetched before start, and its volume is set to
					// the maximum of 100 when it exposes a VolumeControl.
					voice.player.realize();
					voice.player.prefetch();
					VolumeControl control = (VolumeControl) voice.player.getControl("VolumeControl");
					if (control != null)
						control.setLevel(100);
					voice.player.start();
				} catch (Exception e) {}
				log.setText("");
				// Save becomes available only after a first play attempt; adding the same command
				// again on later plays has no effect.
				main.addCommand(save);
			}
			if (c==save){
				// Opens a directory browser filtered to .mp3, with this MIDlet as its command
				// listener.
				file=new FileBrowser(dis);
				file.setFilter(".mp3");
				file.setTitle("Saqlash uchun papkani tanlang:");
				file.setCommandListener(this);
				dis.setCurrent(file);
			}
		}
		if (d == saving) {
			if (c == back)
				dis.setCurrent(main);
			// A blank name is ignored; Save adds the .mp3 extension itself.
			if (c == save && !"".equals(saving.getString().trim()))
				Save(saving.getString().trim());
		}
	}
}
