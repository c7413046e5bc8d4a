/*
 * Builds a fixed-layout AWT window for reading card data and checking the driver setup through a
 * single GalnoVo object that holds the library, port and baud settings. main creates the window,
 * shows it and then calls onstart. onstart reports the system properties, tries a default CT-API
 * library path for the detected OS and enables the reader controls if loading succeeds. The device
 * list comes from a fixed COM list on Windows or from zemo.conf on Linux and Mac. Choosing a
 * device pushes a port or terminal number into the api. Button clicks are dispatched by their
 * label in actionPerformed, and every click ends with a refresh of the log buttons.
 */
package gui;

import galnovo.GalnoVo;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

/**
 * The frame is the ActionListener for all four buttons and tells them apart by their labels, so a
 * label change must also be made in actionPerformed.
 */
public class ZemoTool extends Frame implements ActionListener {

	//Konstanten
	static final long serialVersionUID = 1;
	
	//Buttons und Anzeigefelder
	private Button KarteLesen = new Button("Karte lesen");
	private Button BibLaden = new Button("CT-API laden");
	private Button LogZeigen = new Button("Logfile anzeigen");
	private Button LogLoesch = new Button("Log Löschen");
	private TextArea Karte = new TextArea("Keine Karte eingelesen");
	private TextArea Info = new TextArea("");
	private TextField Com = new TextField("0");
	private Label Bib = new Label("");
	private Label Conf = new Label("");
	private Label Udev = new Label("");
	private Label BibC = new Label("");
	private Label ConfC = new Label("");
	private Label UdevC = new Label("");
	
	private Choice Dev = new Choice();
	private Choice Baud = new Choice();
	
	/**
	 * A single instance is shared by the constructor's item listeners and by every action, so
	 * port, terminal, baud and library settings carry over between clicks.
	 */
	private GalnoVo api;
	
	//Farben
	private Color white = Color.WHITE;
	private Color green = Color.GREEN;
	private Color red = Color.RED;

	//Konstruktor
	public ZemoTool() {

		//Fenster
		super("Zemo Servicetool");
		// With no layout manager, each component is placed only by its own setBounds call inside
		// the 800x600 window.
		this.setLayout(null);
		this.addWindowListener(new WindowClosingAdapter(true));
		this.setBounds(200, 50, 800, 600);

		//API Objekt anlegen
		api = new GalnoVo();
		
		//Ausgabe Karte
		this.add(Karte);
		Karte.setBounds(20, 50, 500, 420);
		Karte.setBackground(white);
			
		//Button Karte lesen
		this.add(KarteLesen);
		KarteLesen.setBounds(530, 45, 200, 50);
		KarteLesen.addActionListener(this);
		// Stays disabled until a library is loaded, either in onstart or through the CT-API laden
		// button.
		KarteLesen.setEnabled(false);
				
		//CT-API laden
		this.add(BibLaden);
		BibLaden.setBounds(530, 250, 120, 50);
		BibLaden.addActionListener(this);
		
		//Log anzeigen
		this.add(LogZeigen);
		LogZeigen.setBounds(530, 200, 120, 50);
		LogZeigen.addActionListener(this);
		LogZeigen.setVisible(false);
		
		//Log löschen
		this.add(LogLoesch);
		LogLoesch.setBounds(660, 200, 120, 50);
		LogLoesch.addActionListener(this);
		LogLoesch.setVisible(false);
		
		//Devices
		this.add(Dev);
		// Runs before the Info area is added to the window, but Info is already created as a
		// field, so devices can write its error messages there.
		this.devices(Dev);
		Dev.setBounds(530, 100, 200, 20);
		Dev.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent event) {

				//Auf Windows Textfeld für Comport nutzen

				String item = event.getItem().toString();
				Properties prop = System.getProperties();
				// On Windows the single character after the first space is the port number, for
				// example "Com 3" gives "3" and pn 3, and "Com 0 (Nur ...)" gives 0. The manual
				// entry instead shows the text field with the current pn.
				if (prop.getProperty("os.name").contains("Windows")) {
					if (item.equals("manuelle Eingabe: Com")) {
						Com.setVisible(true);
						Com.setText(String.valueOf(api.getPn()));
						Com.repaint();
					}
					else {
						Com.setVisible(false);
						String c = item.substring(item.indexOf(" ") + 1, item.indexOf(" ") + 2);
						short pn = Short.parseShort(c);
						api.setPn(pn);
						Com.setText(String.valueOf(api.getPn()));
					}

				}
				else if (prop.getProperty("os.name").equals("Linux") || prop.getProperty("os.name").contains("Mac OS")) {

					// On Linux and Mac the text before the first colon is parsed as a short and
					// used as the terminal number. For example, an entry "1: ..." sets ctn to 1.
					String c = item.substring(0, item.indexOf(":"));
					short ctn = Short.parseShort(c);
					api.setCtn(ctn);
					// Com is made visible only in the Windows branch, so on these systems the
					// value written here stays in a hidden field.
					Com.setText(String.valueOf(api.getCtn()));
					Com.repaint();
				}
			}});
		Dev.setEnabled(false);
		
		//Textfeld Comport
		this.add(Com);
		Com.setBounds(760, 100, 30, 20);
		Com.setVisible(false);
		
		//Choice Baudrate
		this.add(Baud);
		Baud.add("9600");
		Baud.add("115200");
		Baud.setBounds(530, 140, 100, 20);
		Baud.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent event) {

					String item = event.getItem().toString();

					// Each item is a plain number string, so it is parsed directly into the baud
					// rate, either 9600 or 115200.
					int baud = Integer.parseInt(item);
					api.setBaud(baud);
				}});
		Baud.setEnabled(false);
		Baud.setVisible(false);

		//Info
		this.add(Info);
		Info.setBounds(20, 480, 500, 100);

		//Dateien
		this.add(Bib);
		Bib.setBounds(550, 480, 90, 20);
		Bib.setText("Bibliothek");
		Bib.setVisible(false);
		this.add(Conf);
		Conf.setBounds(550, 505, 90, 20);
		Conf.setText("Config-Datei");
		Conf.setVisible(false);
		this.add(Udev);
		Udev.setBounds(550, 530, 90, 20);
		Udev.setText("Udev");
		Udev.setVisible(false);
		
		this.add(BibC);
		// These three labels act as status squares that TreiberDateienVorhanden colours green when
		// its file exists and red when it does not.
		BibC.setBounds(650, 480, 20, 20);
		this.add(ConfC);
		ConfC.setBounds(650, 505, 20, 20);
		this.add(UdevC);
		UdevC.setBounds(650, 530, 20, 20);
		
		
	}

	//Fuellen der Choice Liste
	private void devices(Choice c) {

		//Properties holen
		Properties prop = System.getProperties();

		if (prop.getProperty("os.name").contains("Windows")) {

			//Com ports 0-9

			c.add("Com 0 (Nur Zemo VML-GK1/GK2)");
			c.add("Com 1");
			c.add("Com 2");
			c.add("Com 3");
			c.add("Com 4");
			c.add("Com 5");
			c.add("Com 6");
			c.add("Com 7");
			c.add("Com 8");
			c.add("Com 9");
			c.add("manuelle Eingabe: Com");


		}
		else if (prop.getProperty("os.name").equals("Linux")) {

			try {
				String  line ="";
				int ch = 0;
				// The file is read one character at a time, and the line is handed over only when
				// a newline arrives. A final line without a trailing newline is therefore never
				// added.
				FileReader confDatei = new FileReader ("/usr/local/etc/zemo.conf");

				while( (ch=confDatei.read() )!= -1 ) {

					if( ch!='\n' ) {

						line += (char)ch;
					}

					if( ch=='\n' && line!="") {

						//Ignoriere Kommentare
						if ( line.charAt(0) ==  '#' || line.charAt(0) == ' ') {
							line = "";
						} 
						else {
							c.add(line.substring(0, line.length()));
							line = "";
						}
					}
				}
			} 
			catch (IOException e) {

				Info.append("Fehler beim Öffnen der zemo.conf\n");
			}
		}
		else if (prop.getProperty("os.name").equals("Mac OS X")) {

			try {

				int ch = 0;
				String  line ="";
				FileReader confDatei = new FileReader ("/usr/etc/zemo.conf");

				while( (ch=confDatei.read() )!= -1 ) {

					if( ch!='\n' ) {

						line += (char)ch;
					}

					if( ch=='\n' && line!="") {

						//Ignoriere Kommentare
						if ( line.charAt(0) ==  '#' || line.charAt(0) == ' ') {
							line = "";
						} 
						else {

							//Alles bis zum 2ten Leerzeichen einfügen
							int start = line.indexOf(" ");
							int end = line.indexOf(" ", start + 1);

							// Keeps everything before the second space, so "1: a b" becomes "1:
							// a". The part before the colon is what the item listener later
							// parses.
							c.add(line.substring(0, end));
							line = "";
						}
					}
				}
			} catch (IOException e) {

				// Unlike the Linux branch, this replaces the Info text instead of appending to it.
				Info.setText("Fehler beim Öffnen der zemo.conf\n");
			}	
		}
	}

	//aktion
	public void actionPerformed(ActionEvent e) {

		//Event holen
		String command = e.getActionCommand();

		//Karte lesen
		if (command == "Karte lesen") {

			Properties prop = System.getProperties();
			if (prop.getProperty("os.name").contains("Windows")) {

				// The port is read again from the text field on every read, so a manually typed
				// Com value takes effect. Text that is not a number throws NumberFormatException
				// here.
				api.setPn(Short.parseShort(Com.getText()));
			}

			//Daten aus Karte lesen
			if (api.karteLesen() == 0) {

				//Text anpassen
				if (api.getKarte().Name != "") {

					Karte.setText(	"Kassenname: " +	api.getKarte().Kassenname + '\n' + 
							"Kassennr: " +		api.getKarte().Kassennr + 	  '\n' + 
							"VKNR: " +			api.getKarte().VKNR         + '\n' + 
							"VersNr: " +		api.getKarte().VersNr       + '\n' + 
							"Status: " +		api.getKarte().Status       + '\n' + 
							"Statusergänzung: " + api.getKarte().StatusErg  + '\n' + 
							"Titel: " +			api.getKarte().Titel        + '\n' + 
							"Vorname: " +		api.getKarte().Vorname      + '\n' + 
							"Namenszus.: " +	api.getKarte().Namenszus    + '\n' + 
							"Name: " +			api.getKarte().Name         + '\n' + 
							"Geburtsdt.: " +	api.getKarte().GebDatum     + '\n' + 
							"Straße: " +		api.getKarte().Strasse      + '\n' + 
							"LKZ: " +			api.getKarte().LKZ          + '\n' + 
							"PLZ: " +			api.getKarte().PLZ          + '\n' + 
							"Ort: " +			api.getKarte().Ort          + '\n');
				}
				else {

					Karte.setText("Keine Karte eingelesen");	
				}
				Info.setText("Karte erfolgreich gelesen\n");
			}
			//Nachricht
			else if(api.getError() != "") {

				Info.setText(api.getError() + "\n");
				Karte.setText("Keine Karte eingelesen");
			}
		}

		//CT-API laden
		else if (command.equals("CT-API laden")) {

			//Frage nach Treiberdatei
			FileDialog openBib = new FileDialog(this, "CT-API auswählen") ;
			openBib.setBounds(250, 100 , 1 , 1);
			openBib.setVisible(true);

			// getFile returns null when the dialog is cancelled, and then nothing changes.
			if (openBib.getFile() != null) {

				//Treiber Datei setzen
				String lib = openBib.getFile();
				// Unlike onstart, this passes the full path, made by joining the directory and the
				// file name.
				api.setLib(openBib.getDirectory() + lib);

				//prüfen ob Bibliothek geladen wurde
				if (api.isBib()) {

					Baud.setEnabled(true);
					Dev.setEnabled(true);
					Info.append("CT-API " + lib + " erfolgreich geladen!" + "\n");
					KarteLesen.setEnabled(true);
				}
				else {
					// Success appends to Info, but failure replaces its earlier content.
					Info.setText("Laden der CT-API " + lib + " fehlgeschlagen!" + "\n");
				}
			}
		}

		//Log anzeigen
		else if (command.equals("Logfile anzeigen")) {

			try {

				// The log replaces the card text in the Karte area, one line at a time.
				Karte.setText("");
				String zeile = "";
				FileReader logDatei = new FileReader ("/tmp/zemo.log");
				BufferedReader br = new BufferedReader(logDatei);

				while((zeile  = br.readLine()) != null) {
					Karte.append(zeile + '\n');
				}
				br.close();
				logDatei.close();
			}
			catch (IOException error) {

				Info.setText("Fehler beim Öffnen der zemo.log\n");
			}
		}
		//Log löschen
		else if (command.equals("Log Löschen")) {

			File log = new File("/tmp/zemo.log");
			if (log.exists()) {
				// The result of delete is ignored, so the message appears even if the file
				// remains.
				log.delete();
			}
			Info.setText("Log-Datei wurde gelöscht");
			Karte.setText("");
		}

		// Runs after every button action, so the log buttons follow the current state of
		// /tmp/zemo.log.
		LogVorhanden();
	}

	//Zemotool initialisieren
	private void onstart() {

		Properties prop = System.getProperties();
		
		Info.setText("Betriebssystem: " + prop.getProperty("os.name") + " ");
		Info.append(" (" + prop.getProperty("os.arch") + ")\n");
		Info.append("Sie verwenden eine " + prop.getProperty("sun.arch.data.model") + "-bit Java-VM " + "\n");

		// CT-API Bibliothek je nach Betriebssystem laden
		String Libname = "";

		// The x86 check comes first, so a 32-bit VM on Windows uses system32. A 64-bit VM reports
		// an arch such as amd64, which fails that check and matches "64", which selects SysWOW64.
		if (prop.getProperty("os.name").contains("Windows") && prop.getProperty("os.arch").contains("x86")) {

			Libname = "C:\\Windows\\system32\\ctVML32.dll";
		} 
		else if (prop.getProperty("os.name").equals("Linux")) {

			Libname = "/usr/lib/libzemo.so";
		}
		else if (prop.getProperty("os.name").contains("Windows") && prop.getProperty("os.arch").contains("64")) {

			Libname = "C:\\Windows\\SysWOW64\\ctVML32.dll";
		}
		else if (prop.getProperty("os.name").contains("Mac OS")) {

			Libname = "/usr/lib/libzemo.dylib";
		}

		File lib = new File(Libname);
		if (lib.exists()) {

			// Only the bare file name is passed, not the path that was checked to exist.
			api.setLib(lib.getName());

			//prüfen ob Bibliothek geladen wurde
			if (api.isBib()) {

				Info.append("CT-API " + lib.getName() + " erfolgreich geladen!" + "\n");
				KarteLesen.setEnabled(true);
				Baud.setEnabled(true);
				Dev.setEnabled(true);
			}
			else {

				Info.append("Laden der CT-API " + lib.getName() + " fehlgeschlagen!" + "\n");
			}

		}
		// Both checks run whether or not a library was found, so the status squares are always
		// filled in at startup.
		LogVorhanden();
		TreiberDateienVorhanden();
		Info.repaint();
	}

	//Prüft ob die zemo.log Datei bereits existiert
	private void LogVorhanden() {

		File log = new File("/tmp/zemo.log");
		if (log.exists()) {
			LogZeigen.setVisible(true);
			LogLoesch.setVisible(true);
		}
		else {
			LogZeigen.setVisible(false);
			LogLoesch.setVisible(false);
		}
	}

	//Prüft ob Treiber und Bibliotheken vorhanden sind
	private void TreiberDateienVorhanden() {

		Properties prop = System.getProperties();
		String Libname = "";
		// The library label is always shown. The Linux branch shows the config and udev labels,
		// while the Mac branch shows only the config label but still colours the udev square.
		Bib.setVisible(true);
		if (prop.getProperty("os.name").contains("Windows") && prop.getProperty("os.arch").contains("x86")) {

			Libname = "C:\\Windows\\system32\\ctVML32.dll";

		}
		else if (prop.getProperty("os.name").contains("Windows") && prop.getProperty("os.arch").contains("64")) {

			Libname = "C:\\Windows\\SysWOW64\\ctVML32.dll";
		}
		else if (prop.getProperty("os.name").equals("Linux")) {

			Libname = "/usr/lib/libzemo.so";
			Conf.setVisible(true);
			Udev.setVisible(true);
			File conf = new File("/usr/local/etc/zemo.conf");
			if (conf.exists()) {
				ConfC.setBackground(green);
			}
			else {
				ConfC.setBackground(red);
			}
			File udev = new File("/etc/udev/rules.d/95-zemo-reader.rules");
			if (udev.exists()) {
				UdevC.setBackground(green);
			}
			else {
				UdevC.setBackground(red);
			}
		}
		else if (prop.getProperty("os.name").contains("Mac OS")) {

			Libname = "/usr/lib/libzemo.dylib";
			Conf.setVisible(true);
			File conf = new File("/usr/local/etc/zemo.conf");
			if (conf.exists()) {
				ConfC.setBackground(green);
			}
			else {
				ConfC.setBackground(red);
			}
			File udev = new File("/etc/udev/rules.d/95-zemo-reader.rules");
			if (udev.exists()) {
				UdevC.setBackground(green);
			}
			else {
				UdevC.setBackground(red);
			}
		}
		File lib = new File(Libname);
		if (lib.exists()) {
			BibC.setBackground(green);
		}
		else {
			BibC.setBackground(red);
		}
	}

	public static void main(String args[]) {

		ZemoTool Zemo = new ZemoTool();
		Zemo.setVisible(true);
		// onstart runs after the window is visible, so its status text and control changes appear
		// on screen.
		Zemo.onstart();

	}
}
