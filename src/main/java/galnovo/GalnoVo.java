package galnovo;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.ShortByReference;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/*
Java Wrapper für die CT-API
Verbindet die Kartenlesebibliothek mit anderen Programmen.
Die Kommunikation mit der Karte wird direkt an die Bibliothek übergeben.
Kartenleser werden über die CT-API angesprochen.
Erfordert: CT-API Treiber
           Importierte Klasse: JNA
 */

public class GalnoVo {


	private static String lib; // Bibliothekspfad
	private boolean bib = false; // Wurde Bibliothek geladen?
	private short ctn = 0; // Nummer des Kartenterminals
	private short pn = 0; // Port-Nummer
	private int baud = 9600; // Baudrate
	private boolean eGK = false; // Ist eine eGK gesteckt?
	ShortByReference lenr = new ShortByReference();
	/**
	 * All commands share this buffer and lenr, so each reply overwrites the one before.
	 */
	private byte response[] = new byte[2000];
	private ExtCLib CBib; // Die JNA-Bibliothek
	private String Error; // Fehler ausgeben
	public Kartendaten karte = new Kartendaten(); // Objekt mit den Stammdaten

	public GalnoVo() {
		// Every new instance resets the shared static library path.
		lib = "";
	}

	// Datenstruktur mit Kartenstammdaten zum auslesen


	public class Kartendaten
	{
		public String Kassenname = "";
		public String Kassennr = "";
		public String VKNR = "";
		public String VersNr = "";
		public String Status = "";
		public String StatusErg = "";
		public String Titel = "";
		public String Vorname = "";
		public String Namenszus = "";
		public String Name = "";
		public String GebDatum = "";
		public String Strasse = "";
		public String LKZ = "";
		public String PLZ = "";
		public String Ort = "";
		public String Gueltig = "";
		public String Pruefsumm = "";
		public String Einlesedt = "";
		public String Zulassungnr = "";

		Kartendaten() {}
	}

	// JNA-Bibliothek-Wrapper für die Interaktion mit der GALNOVO-Lib

	public interface ExtCLib extends Library {
		/**
		 * INSTANCE takes the value of lib at the moment the interface is first initialised. Later
		 * setLib calls change only CBib, not INSTANCE.
		 */
		ExtCLib INSTANCE = Native.loadLibrary(lib, ExtCLib.class);

		// Initialisierung
		// ctn: Nummer des Kartenterminals
		// port: Schnittstelle
		int CT_init(short ctn, short port);

		// CT-Data Name der Funktion Identisch mit DLL-Funktion
		// ctn: Nummer des Kartenterminals
		// dad: Zieladresse der Anfrage
		// sad: Quelladresse der Anfrage
		// lenc: Länge des Befehls
		// command: Befehl
		// lenr: Platz für die Länge des Responses
		// response: Platz für den Response
		int CT_data(short ctn, ShortByReference dad, ShortByReference sad,
					short lenc, byte[] command, ShortByReference lenr, byte[] response);

		// CTClose, nur 1 Parameter: ctn
		// ctn: Nummer des Kartenterminals
		int CT_close(short ctn);
	}

	public void setLib(String libr) {
		lib = libr;
		try {
			// lib is static, so a new path here applies to every instance. The library is loaded
			// again on every call.
			CBib = Native.loadLibrary(lib, ExtCLib.class); // bei jedem Aufruf den neuen Pfad laden
		} catch (Throwable e) {
			Error = "CT-API konnte nicht geladen werden";
			bib = false;
			return;
		}
		bib = true;
	}

	public int karteLesen() {
		int nSuccess = 0;
		// Error is cleared here because the read steps judge the parse result only by whether
		// Error is still empty.
		Error = "";
		// Starting with a new object keeps data from an earlier card out of a failed or partial
		// read.
		karte = new Kartendaten(); // jede Lesung beginnt leer
		if (!bib) {
			Error = "Keine Bibliothek ausgewählt!";
			return -1;
		}
		nSuccess = CTInit();
		if (nSuccess == 0) {
			nSuccess = CTReset();
			if (nSuccess == 0) {
				nSuccess = CTRequest();
				if (nSuccess == 0) {
					if (eGK) { // ausgelagerte eGK-Daten anfordern
						if(CTSelectFileEGK() != 0) { // Select File für die eGK durchführen
							// Every exit after CTInit closes the terminal, including the failure
							// paths.
							CTClose();
							return -1;
						}
						// The three reads short-circuit in order: status, then PD, then VD.
						// Because VD runs last, its values win where both contain the same tag.
						if(CTReadStatus() != 0 || CTReadPD() != 0 || CTReadVD() != 0) { // Lesefehler nicht als Erfolg melden
							CTClose();
							return -1;
						}
						CTErase();
						CTClose();
						eGK = false;
						return 0;
					} else {
						if(CTSelectFileKVK()!= 0) { // Select File für die KVK durchführen
							CTClose();
							return -1;
						}
						if(CTReadBinary() != 0) {
							CTClose();
							return -1;
						}
						CTErase();
						CTClose();
						return 0;
					}
				} else {

					Error = "Request fehlgeschlagen. Keine Karte vorhanden?";
					CTClose();
					return -1;
				}
			} else {
				Error = "CT_Reset fehlgeschlagen";
				CTClose();
				return -1;
			}
		} else {
			Error = "Initialisierung fehlgeschlagen";
			CTClose();
			return -1;
		}
	}

	private int CTInit() {
		try {
			return CBib.CT_init(ctn, pn);
		} catch (Exception e) {
			Error = "Gerät konnte nicht gefunden werden";
			return -1;
		}
	}

	private int CTReset() {

		// Bilde die Parameter für die CT-Data-Funktion
		ShortByReference dad = new ShortByReference((short) 1); // PC an Terminal
		ShortByReference sad = new ShortByReference((short) 2); // PC an Terminal
		// Erzeuge den Befehl-String
		short lenc = 5; // 5 Byte Länge
		byte command[] = new byte[lenc];
		// Only the first two bytes are set; Java leaves the other three zero.
		command[0] = 32;
		command[1] = 17;
		// CT_data uses lenr both ways: it reads the buffer size in and writes the reply length
		// out. It must be reset before every call, because CmdSuccess reads the previous reply
		// length from it.
		lenr.setValue((short) response.length);

		// Absenden
		int nSuccess = CBib.CT_data(ctn, dad, sad, lenc, command, lenr,
				response);
		if (nSuccess == 0) {

			if(CmdSuccess("Reset")== 0) {
				return 0;
			}
			Error = "Reset fehlgeschlagen.";
			return -1;	}
		else {
			Error = "Reset fehlgeschlagen.";
			return -1;
		}
	}

	private int CTRequest() {
		// Bilde die Parameter für die CT-Data-Funktion
		ShortByReference dad = new ShortByReference((short) 1); // PC an Kartenterminal
		ShortByReference sad = new ShortByReference((short) 2);
		// Erzeuge den Befehl-String
		short lenc = 6; // 6 Byte Länge
		byte command[] = new byte[lenc];
		command[0] = 32;
		command[1] = 18;
		command[2] = 1;
		command[4] = 1;
		command[5] = 1;
		lenr.setValue((short) response.length);

		// Absenden
		int nSuccess = CBib.CT_data(ctn, dad, sad, lenc, command, lenr,
				response);
		if (nSuccess == 0) {

			if(CmdSuccess("Request")== 0) {
				return 0;
			}
			Error = "Request fehlgeschlagen.";
			return -1;	}
		else {
			Error = "Request fehlgeschlagen.";
			return -1;
		}
	}
	private int CTSelectFileKVK() {
		// Bilde die Parameter für die CT-Data-Funktion
		ShortByReference dad = new ShortByReference((short) 0); // PC an Karte
		ShortByReference sad = new ShortByReference((short) 2);

		short lenc = 11; // 11 Byte Länge
		byte command[] = new byte[lenc];
		command[1] = -92;
		command[2] = 4;
		command[4] = 6;
		command[5] = -46;
		command[6] = 118;
		command[9] = 1;
		command[10] = 1;
		lenr.setValue((short) response.length);

		// Absenden
		int nSuccess = CBib.CT_data(ctn, dad, sad, lenc, command, lenr,
				response);
		if (nSuccess == 0) {
			if(CmdSuccess("") == 0)
			{
				return 0;
			}
			Error = "Kartendaten können nicht gelesen werden. Gerät offen? (Pinneingabe)";
			return -1;
		}
		Error = "Kartendaten können nicht gelesen werden. Gerät offen? (Pinneingabe)";
		return -1;
	}

	private int CTReadBinary() {
		// Bilde die Parameter für die CT-Data-Funktion
		ShortByReference dad = new ShortByReference((short) 0); // PC an Karte
		ShortByReference sad = new ShortByReference((short) 2);
		// Erzeuge den Befehl-String
		short lenc = 5; // 5 Byte Länge
		byte command[] = new byte[lenc];
		command[1] = -80;
		lenr.setValue((short) response.length);
		int nSuccess = CBib.CT_data(ctn, dad, sad, lenc, command, lenr,
				response);
		if (nSuccess == 0) {
			if(CmdSuccess("")==0){
				KVKDaten();
				// KVKDaten reports parse problems only through Error, so success here depends on
				// Error being empty.
				return Error.equals("") ? 0 : -1; // Fehler beim Auswerten nicht als Erfolg melden
			}
			Error = "Read Binary fehlgeschlagen.";
			return -1;
		} else {
			Error = "Read Binary fehlgeschlagen.";
			return -1;
		}
	}

	private int CTSelectFileEGK() {
		// Bilde die Parameter für die CT-Data-Funktion
		ShortByReference dad = new ShortByReference((short) 0); // PC an Karte
		ShortByReference sad = new ShortByReference((short) 2);

		// Erzeuge den Befehl-String
		short lenc = 11; // 11 Byte Länge
		byte command[] = new byte[lenc];
		command[1] = -92;
		command[2] = 4;
		command[3] = 12;
		command[4] = 6;
		command[5] = -46;
		command[6] = 118;
		command[9] = 1;
		command[10] = 2;
		lenr.setValue((short) response.length);

		// Absenden
		int nSuccess = CBib.CT_data(ctn, dad, sad, lenc, command, lenr,
				response);
		if (nSuccess == 0) {
			if(CmdSuccess("") == 0) {
				return 0;

			}
			Error = "Kartendaten können nicht gelesen werden. Gerät offen? (Pinneingabe)";
			return -1;
		}
		Error = "Select File fehlgeschlagen.";
		return -1;
	}

	private int CTReadStatus() {
		// Bilde die Parameter für die CT-Data-Funktion
		ShortByReference dad = new ShortByReference((short) 0); // PC an Karte
		ShortByReference sad = new ShortByReference((short) 2);
		// Erzeuge den Befehl-String
		short lenc = 5; // 5 Byte Länge
		byte command[] = new byte[lenc];
		command[1] = -80; // 0xB0
		command[2] = -116; // 0x8C
		lenr.setValue((short) response.length);

		// Absenden
		int nSuccess = CBib.CT_data(ctn, dad, sad, lenc, command, lenr,
				response);
		// The status word is checked only when CT_data itself has returned 0.
		if (nSuccess == 0 && CmdSuccess("") == 0) {
			return 0;
		} else {
			Error = "Read Status fehlgeschlagen.";
			return -1; }
	}

	private int CTReadPD() {
		// Bilde die Parameter für die CT-Data-Funktion
		ShortByReference dad = new ShortByReference((short) 0); // PC an Karte
		ShortByReference sad = new ShortByReference((short) 2);
		// Erzeuge den Befehl-String
		short lenc = 7; // 7 Byte Länge
		byte command[] = new byte[lenc];
		command[1] = -80;
		command[2] = -127; // 0x81
		lenr.setValue((short) response.length);

		// Absenden
		int nSuccess = CBib.CT_data(ctn, dad, sad, lenc, command, lenr,
				response);
		if (nSuccess == 0) {
			if(CmdSuccess("")== 0)
			{
				EGKDatenPD();
				return Error.equals("") ? 0 : -1; // Fehler beim Parsen nicht als Erfolg melden
			}
			Error = "Read PD fehlgeschlagen.";
			return -1;
		} else {
			Error = "Read PD fehlgeschlagen.";
			return -1;
		}
	}

	private int CTReadVD() {
		// Bilde die Parameter für die CT-Data-Funktion
		ShortByReference dad = new ShortByReference((short) 0); // PC an Karte
		ShortByReference sad = new ShortByReference((short) 2);
		// Erzeuge den Befehl-String
		short lenc = 7; // 7 Byte Länge
		byte command[] = new byte[lenc];
		command[1] = -80;
		command[2] = -126; // 0x82
		lenr.setValue((short) response.length);

		// Absenden
		int nSuccess = CBib.CT_data(ctn, dad, sad, lenc, command, lenr,
				response);
		if (nSuccess == 0) {
			if(CmdSuccess("")== 0)
			{
				EGKDatenVD();
				return Error.equals("") ? 0 : -1; // Fehler beim Parsen nicht als Erfolg melden
			}
			Error = "Read VD fehlgeschlagen.";
			return -1;
		} else {
			Error = "Read VD fehlgeschlagen.";
			return -1;
		}
	}

	// Erase-Befehl an die Karte senden
	private int CTErase() {
		// Bilde die Parameter für die CT-Data-Funktion
		ShortByReference dad = new ShortByReference((short) 0); // PC an Karte
		ShortByReference sad = new ShortByReference((short) 2);
		// Erzeuge den Befehl-String
		short lenc = 4; // 4 Byte Länge
		byte command[] = new byte[lenc];
		command[1] = 14; // 0x0E
		lenr.setValue((short) response.length);

		// Absenden
		int nSuccess = CBib.CT_data(ctn, dad, sad, lenc, command, lenr,
				response);
		if (nSuccess == 0) {
			// The Erase result comes from the status word alone.
			return CmdSuccess("");
		}
		Error = "Erase fehlgeschlagen.";
		return -1;
	}

	private int CTClose() {
		int nSuccess = CBib.CT_close(ctn);
		if (nSuccess == 0) {
			return 0;
		} else {
			return -1; }
	}

	// Kontrolliere ob das Kartenterminal das Ergebnis erfolgreich zurückgegeben hat
	private int CmdSuccess(String cmd) {
		int len = lenr.getValue();
		if (len < 2 || len > response.length) {
			return -1;
		}
		// The last two bytes of the reply, at the length the driver wrote into lenr, are the
		// status word. For example, lenr 2 with reply 90 00 gives sw1 = -112 (0x90) and sw2 = 0. A
		// length under 2 or beyond the buffer counts as failure, never as an index.
		byte sw2 = response[len - 1];
		byte sw1 = response[len - 2];

		// Prüfe auf Erfolg (unterschiedliche Positivcodes beachten: 9000, 9500 beim Reset, 9001 beim Request)
		if (cmd.equals("") && (sw2 == 0) && (sw1 == -112)) { return 0; }
		else if (cmd.equals("Reset") && (sw2 == 0) && ((sw1 == -112) || (sw1 == -107))) { return 0; }
		else if (cmd.equals("Request") && (sw1 == -112)){
			if(sw2 == 0){ // 9000: KVK
				eGK = false;
				return 0;
			}
			if(sw2 == 1){ // 9001: eGK
				eGK = true;
				return 0;
			}
			else { return -1; }
		}
		else {
			return -1;
		}
	}

	private void EGKDatenPD(){
		// Berechne die Länge aus den ersten beiden Bytes
		int byte1;
		if (response[0] < 0) { byte1 = response[0] + 256; }
		else { byte1 = response[0]; }
		int byte2;
		if (response[1] < 0) { byte2 = response[1] + 256; }
		else { byte2 = response[1]; }
		// The first two bytes are an unsigned big-endian length, plus one; the data starts at
		// offset 2. For example, 0x01 0x2C gives 256 + 44 + 1 = 301 bytes, taken from response[2]
		// through response[302].
		int laenge = (byte1 * 256) + byte2 + 1;
		// The length must fit inside the 2000-byte buffer together with the 2-byte header.
		if (laenge + 2 > response.length) {
			Error = "Fehler beim parsen der XML-Daten";
			return;
		}
		// Byte-Array für Gzip-Daten
		byte gzipDaten[] = new byte[laenge];
		// Byte-Array befüllen
		for (int i=0; i<gzipDaten.length;i++) { gzipDaten[i] = response[i+2]; }
		// Reader für das Byte-Array
		try{
			ByteArrayInputStream PD = new ByteArrayInputStream(gzipDaten);
			GZIPInputStream gzin = new GZIPInputStream(PD);
			// XML
			char c;
			String Temp ="";
			c = (char) gzin.read();
			// read() returns -1 at end of stream, and -1 cast to char is 65535, so this loop ends
			// exactly at end of data. Each byte becomes one char.
			while(c != (char) 65535){
				Temp = Temp + c;
				c = (char) gzin.read();
			}
			InputStream in = new ByteArrayInputStream(Temp.getBytes("ISO-8859-15"));

			XMLInputFactory factory = XMLInputFactory.newInstance();
			// DTDs and external entities are turned off, so the XML from the card cannot load DTDs
			// or external entities.
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

			XMLStreamReader parser = factory.createXMLStreamReader(in,"ISO-8859-15");

			// Nach einem kompletten XML-Durchlauf den Stream schließen
			// Durchwandere alle "Start Tags"
			while (parser.hasNext()) {
				if (parser.next() == XMLStreamConstants.START_ELEMENT) {
					// Stammdaten in die Felder übernehmen
					if (parser.getLocalName().equals("Vorname")) {
						karte.Vorname = parser.getElementText();
					}
					if (parser.getLocalName().equals("Nachname")) {
						karte.Name = parser.getElementText();
					}
					if (parser.getLocalName().equals("Ort")) {
						karte.Ort = parser.getElementText();
					}
					if (parser.getLocalName().equals("Geburtsdatum")) {
						karte.GebDatum = parser.getElementText();
					}
					if (parser.getLocalName().equals("Versicherten_ID")) {
						karte.VersNr = parser.getElementText();
					}
					if (parser.getLocalName().equals("Vorsatzwort")) {
						karte.Namenszus = parser.getElementText();
					}
					if (parser.getLocalName().equals("Titel")) {
						karte.Titel = parser.getElementText();
					}
					if (parser.getLocalName().equals("Strasse")) {
						karte.Strasse = parser.getElementText();
					}
					if (parser.getLocalName().equals("Postleitzahl")) {
						karte.PLZ = parser.getElementText();
					}
					if (parser.getLocalName().equals("Wohnsitzlaendercode")) {
						karte.LKZ = parser.getElementText();
					}
				}
			}
			parser.close();
		}
		catch (Exception e) {
			Error = "Fehler beim parsen der XML-Daten";
			return;
		}
	}

	private void EGKDatenVD(){

		// Berechne Offset Anfang und Offset Ende
		int offsetA1;
		if (response[0] < 0) { offsetA1 = response[0] + 256; }
		else { offsetA1 = response[0]; }
		int offsetA2;
		if (response[1] < 0) { offsetA2 = response[1] + 256; }
		else { offsetA2 = response[1]; }
		//-------
		int offsetE1;
		if (response[2] < 0) { offsetE1 = response[2] + 256; }
		else { offsetE1 = response[2]; }
		int offsetE2;
		if (response[3] < 0) { offsetE2 = response[3] + 256; }
		else { offsetE2 = response[3]; }

		// Bytes 0-1 hold the start offset and bytes 2-3 the end offset, both unsigned big-endian,
		// and the range includes both ends. For example, Start 8 and Ende 307 copy 300 bytes.
		int Start = (offsetA1*256)+offsetA2;
		int Ende = (offsetE1*256)+offsetE2;
		// Stops a reversed range or an end offset beyond the buffer before anything is copied.
		if (Ende < Start || Ende >= response.length) {
			Error = "Fehler beim parsen der XML-Daten";
			return;
		}
		// Byte-Array für Gzip-Daten
		byte gzipDaten[] = new byte[(Ende - Start) + 1];
		// Byte-Array befüllen
		for (int i=0; i<gzipDaten.length;i++) { gzipDaten[i] = response[i+Start]; }
		// Reader für das Byte-Array
		try{
			ByteArrayInputStream VD = new ByteArrayInputStream(gzipDaten);
			GZIPInputStream gzin = new GZIPInputStream(VD);
			// XML
			char c;
			String Temp ="";
			c = (char) gzin.read();
			while(c != (char) 65535){
				Temp = Temp + c;
				c = (char) gzin.read();
			}
			InputStream in = new ByteArrayInputStream(Temp.getBytes("ISO-8859-15"));

			XMLInputFactory factory = XMLInputFactory.newInstance();
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

			XMLStreamReader parser = factory.createXMLStreamReader(in,"ISO-8859-15");

			// Nach einem kompletten XML-Durchlauf den Stream schließen
			// Durchwandere alle "Start Tags"
			while (parser.hasNext()) {
				if (parser.next() == XMLStreamConstants.START_ELEMENT) {
					// Versicherungsdaten in die Felder übernehmen
					if (parser.getLocalName().equals("Name")) {
						karte.Kassenname = parser.getElementText();
					}
					if (parser.getLocalName().equals("Kostentraegerkennung")) {
						karte.Kassennr = parser.getElementText();
					}
					if (parser.getLocalName().equals("Ort")) {
						// The VD read runs after the PD read, so for tags found in both, such as
						// Ort or Geburtsdatum, the VD value overwrites the PD value.
						karte.Ort = parser.getElementText();
					}
					if (parser.getLocalName().equals("Geburtsdatum")) {
						karte.GebDatum = parser.getElementText();
					}
					if (parser.getLocalName().equals("Versicherten_ID")) {
						karte.VersNr = parser.getElementText();
					}
					if (parser.getLocalName().equals("Vorsatzwort")) {
						karte.Namenszus = parser.getElementText();
					}
					if (parser.getLocalName().equals("Titel")) {
						karte.Titel = parser.getElementText();
					}
					if (parser.getLocalName().equals("Strasse")) {
						karte.Strasse = parser.getElementText();
					}
					if (parser.getLocalName().equals("Postleitzahl")) {
						karte.PLZ = parser.getElementText();
					}
					if (parser.getLocalName().equals("Wohnsitzlaendercode")) {
						karte.LKZ = parser.getElementText();
					}
				}
			}
			parser.close();
		}
		catch (Exception e) {
			Error = "Fehler beim parsen der XML-Daten";
			return;
		}
	}

	private void KVKDaten() {
		int len1, len2;
		// Byte-Array zu einem String umwandeln
		String temp = "";
		int anzahl = Math.min(lenr.getValue(), response.length);
		for (int i = 0; i < anzahl; i++) {
			temp += (char) response[i];
		}
		// At least two chars must follow '`' so that both possible length bytes can be read.
		if (temp.indexOf('`') + 2 >= temp.length()) {
			Error = "Read Binary fehlgeschlagen.";
			return;
		}
		// Wandle die Länge der Bytes (für 1 oder 2 Byte Länge des Antwort-Strings) in Integer um
		len1 = (byte) temp.charAt(temp.indexOf('`') + 1);
		len2 = (byte) temp.charAt(temp.indexOf('`') + 2);
		if (len1 < 0) {
			len1 = 256 + len1;
		}
		if (len2 < 0) {
			len2 = 256 + len2;
		}

		// Selektiere den Antwort-String (1 oder 2 Byte Länge)
		int beginn, ende;
		// A first length byte up to 128 is the length itself. A larger one means the next byte
		// holds the length. For example, with '`' at index 0 and len1 = 80, the range is 2 to 82.
		if (len1 <= 128) {
			beginn = temp.indexOf('`') + 2;
			ende = len1 + 2;
		} else {
			beginn = temp.indexOf('`') + 3;
			ende = len2 + 3;
		}
		if (beginn > ende || ende > temp.length()) {
			Error = "Read Binary fehlgeschlagen.";
			return;
		}
		temp = temp.substring(beginn, ende);

		// Scanne den Antwort-String nach den unterschiedlichen Tags und trage diese an die richtige Stelle
		karte.Kassenname = tagscan(temp, (byte) -128);
		karte.Kassennr = tagscan(temp, (byte) -127);
		karte.VKNR = tagscan(temp, (byte) -113);
		karte.VersNr = tagscan(temp, (byte) -126);
		karte.Status = tagscan(temp, (byte) -125);
		karte.StatusErg = tagscan(temp, (byte) -112);
		karte.Titel = tagscan(temp, (byte) -124);
		karte.Vorname = tagscan(temp, (byte) -123);
		karte.Namenszus = tagscan(temp, (byte) -122);
		karte.Name = tagscan(temp, (byte) -121);
		karte.GebDatum = tagscan(temp, (byte) -120);
		karte.Strasse = tagscan(temp, (byte) -119);
		karte.LKZ = tagscan(temp, (byte) -118);
		karte.PLZ = tagscan(temp, (byte) -117);
		karte.Ort = tagscan(temp, (byte) -116);
		karte.Gueltig = tagscan(temp, (byte) -115);
	}

	// Typ-Wert String durchsuchen
	public String tagscan(String daten, byte searchtag) {
		String tagvalue = "";

		// If indexOf finds nothing it returns -1, which gives start 1; so start > 1 means the tag
		// was found.
		int start = daten.indexOf((char) searchtag) + 2;
		if (start > 1 && start <= daten.length()) {
			int end;
			int len2;
			byte len1 = (byte) daten.charAt(daten.indexOf((char) searchtag) + 1);

			// Length bytes are unsigned. For example, a tag at index 3 with length byte 0x05 gives
			// the value at chars 5 to 9.
			if (len1 < 0) {
				len2 = len1 + 256;
			} else {
				len2 = len1;
			}

			end = start + len2;
			// A value whose stated length runs past the data yields "" instead of an exception.
			if (end > daten.length()) {
				return tagvalue;
			}
			tagvalue = daten.substring(start, end);

			// These replacements turn the ASCII bracket, bar and tilde characters into German
			// umlauts and ß.
			tagvalue = tagvalue.replace('{', 'ä');
			tagvalue = tagvalue.replace('|', 'ö');
			tagvalue = tagvalue.replace('}', 'ü');
			tagvalue = tagvalue.replace('~', 'ß');

			tagvalue = tagvalue.replace('[', 'Ä');
			tagvalue = tagvalue.replace('\\', 'Ö');
			tagvalue = tagvalue.replace(']', 'Ü');
		}
		return tagvalue;

	}

	public Kartendaten getKarte() {
		return karte;
	}

	public String getError() {
		return Error;
	}

	public short getCtn() {
		return ctn;
	}

	public int getBaud() {
		return baud;
	}

	public void setBaud(int baud) {
		this.baud = baud;
	}

	public boolean isBib() {
		return bib;
	}

	public void setCtn(short ctn) {
		this.ctn = ctn;
	}

	public void setPn(short pn) {
		this.pn = pn;
	}

	public short getPn() {
		return pn;
	}
}
