/*
 * Tests GalnoVo.karteLesen against card files that each test writes into the ZEMO_KARTE directory,
 * which setup empties before every test. Each test builds the raw file bytes, calls karteLesen,
 * and checks either the return code and getError text or the fields of getKarte.
 */
package galnovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Test;

// GalnoVo so, wie ZemoTool es aufruft, mit dem Stand-in target/libzemo.so; die Karte liegt in ZEMO_KARTE
public class GalnoVoTest {

	/**
	 * System.getenv returns null when ZEMO_KARTE is unset, and new File(null) then throws, so the
	 * class cannot initialise without that variable.
	 */
	private static final File KARTE = new File(System.getenv("ZEMO_KARTE"));

	private GalnoVo api = new GalnoVo();

	@Before
	public void karteZiehen() {
		// mkdirs covers a missing directory on the first run, and deleting every file keeps one
		// test's card files out of the next.
		KARTE.mkdirs();
		for (File f : KARTE.listFiles()) {
			f.delete();
		}
		api.setLib(new File("target/libzemo.so").getAbsolutePath());
	}

	// KVK: 60 81 LL, dann Tag-Länge-Wert
	private static void kvkStecken() throws IOException {
		// Each field is one tag byte, one length byte and the ISO-8859-1 value; write(int) keeps
		// only the low eight bits, so a value over 255 characters would get a wrong length. Here
		// the values total 113 bytes plus 30 tag and length bytes, so felder.size() is 143.
		ByteArrayOutputStream felder = new ByteArrayOutputStream();
		String[][] werte = { { "80", "AOK Bayern Die Gesundheitskasse" }, { "81", "108310400" }, { "8F", "48102" },
				{ "82", "1234567890" }, { "83", "3000" }, { "90", "4" }, { "84", "Prof." }, { "85", "Hans" },
				{ "87", "M}ller" }, { "88", "01021960" }, { "89", "Hauptstra~e 1" }, { "8A", "D" }, { "8B", "80331" },
				{ "8C", "M}nchen" }, { "8D", "1229" } };
		for (String[] w : werte) {
			felder.write(Integer.parseInt(w[0], 16));
			felder.write(w[1].length());
			felder.write(w[1].getBytes("ISO-8859-1"));
		}
		ByteArrayOutputStream kvk = new ByteArrayOutputStream();
		// The cast keeps the low eight bits, so 143 is written as the byte 0x8F; a field list over
		// 255 bytes would not fit in this one length byte.
		kvk.write(new byte[] { 0x60, (byte) 0x81, (byte) felder.size() });
		felder.writeTo(kvk);
		Files.write(new File(KARTE, "kvk").toPath(), kvk.toByteArray());
	}

	private static byte[] gzip(String xml) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Closing the GZIPOutputStream through try-with-resources writes the gzip trailer before
		// toByteArray reads the buffer.
		try (GZIPOutputStream gz = new GZIPOutputStream(b)) {
			gz.write(xml.getBytes("ISO-8859-15"));
		}
		return b.toByteArray();
	}

	@Test
	public void kvkLesen() throws IOException {
		Files.write(new File(KARTE, "kvk").toPath(), new byte[0]);
		assertEquals(-1, api.karteLesen());
		assertEquals("Read Binary fehlgeschlagen.", api.getError());
		kvkStecken();
		assertEquals(0, api.karteLesen());
		GalnoVo.Kartendaten k = api.getKarte();
		assertEquals("AOK Bayern Die Gesundheitskasse|108310400|48102|1234567890|3000|Hans|Müller|01021960|Hauptstraße 1|80331|München|1229",
				String.join("|", k.Kassenname, k.Kassennr, k.VKNR, k.VersNr, k.Status, k.Vorname, k.Name, k.GebDatum,
						k.Strasse, k.PLZ, k.Ort, k.Gueltig));
	}

	@Test
	public void egkNachKvkLesen() throws IOException {
		// eGK, deren Daten nicht gelesen werden können: erst ohne status, dann mit leerer pd
		Files.write(new File(KARTE, "pd").toPath(), new byte[0]);
		Files.write(new File(KARTE, "vd").toPath(), new byte[0]);
		// pd and vd exist but status does not, so the read is expected to fail on status first.
		assertEquals(-1, api.karteLesen());
		assertEquals("Read Status fehlgeschlagen.", api.getError());
		Files.write(new File(KARTE, "status").toPath(), "0".getBytes());
		// With status present, the empty pd is expected to fail at XML parsing.
		assertEquals(-1, api.karteLesen());
		assertEquals("Fehler beim parsen der XML-Daten", api.getError());
		kvkStecken();
		assertEquals(0, api.karteLesen());
		// Removing kvk makes the next read depend on pd and vd alone.
		new File(KARTE, "kvk").delete();

		// EF.PD: zwei Bytes Länge, dann gzip
		byte[] pd = gzip("<?xml version=\"1.0\" encoding=\"ISO-8859-15\"?><UC_PersoenlicheVersichertendatenXML>"
				+ "<Versicherter><Versicherten_ID>X110411675</Versicherten_ID><Person><Geburtsdatum>19640615</Geburtsdatum>"
				+ "<Vorname>Jürgen</Vorname><Nachname>Weiß</Nachname><StrassenAdresse><Postleitzahl>10117</Postleitzahl>"
				+ "<Ort>Berlin</Ort><Strasse>Friedrichstraße</Strasse></StrassenAdresse></Person></Versicherter>"
				+ "</UC_PersoenlicheVersichertendatenXML>");
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// The length goes big-endian in two bytes: 300 bytes would be written as 1 and 44, and
		// lengths over 65535 would not fit.
		b.write(new byte[] { (byte) (pd.length >> 8), (byte) pd.length });
		b.write(pd);
		Files.write(new File(KARTE, "pd").toPath(), b.toByteArray());

		// EF.VD: Anfang und Ende der VD, Anfang und Ende der GVD, dann gzip
		byte[] vd = gzip("<?xml version=\"1.0\" encoding=\"ISO-8859-15\"?><UC_AllgemeineVersicherungsdatenXML>"
				+ "<Versicherter><Versicherungsschutz><Beginn>20200101</Beginn><Kostentraeger>"
				+ "<Kostentraegerkennung>109500969</Kostentraegerkennung><Name>Test GKV-SV</Name></Kostentraeger>"
				+ "</Versicherungsschutz></Versicherter></UC_AllgemeineVersicherungsdatenXML>");
		// The 8-byte header comes first, so the VD starts at offset 8 and ends at the index of its
		// last byte; a 200-byte vd gives 207. The GVD start and end are both written as 0.
		int ende = 8 + vd.length - 1;
		b.reset();
		b.write(new byte[] { 0, 8, (byte) (ende >> 8), (byte) ende, 0, 0, 0, 0 });
		b.write(vd);
		Files.write(new File(KARTE, "vd").toPath(), b.toByteArray());

		assertEquals(0, api.karteLesen());
		GalnoVo.Kartendaten k = api.getKarte();
		// VKNR and Titel are expected as empty strings, and neither XML supplies them.
		assertEquals("Weiß|Jürgen|19640615|X110411675|Friedrichstraße|10117|Berlin|Test GKV-SV|109500969||",
				String.join("|", k.Name, k.Vorname, k.GebDatum, k.VersNr, k.Strasse, k.PLZ, k.Ort, k.Kassenname,
						k.Kassennr, k.VKNR, k.Titel));
	}

	@Test
	public void keineKarte() {
		assertEquals(-1, api.karteLesen());
		assertEquals("Request fehlgeschlagen. Keine Karte vorhanden?", api.getError());
	}

	@Test
	public void bibliothekWechseln() throws IOException {
		File datei = new File("target/keine-bibliothek.so");
		Files.write(datei.toPath(), "keine Bibliothek".getBytes());
		api.setLib(datei.getAbsolutePath());
		assertFalse(api.isBib());
		assertEquals("CT-API konnte nicht geladen werden", api.getError());
		api.setLib(new File("target/libzemo.so").getAbsolutePath());
		assertTrue(api.isBib());
	}

	@Test
	public void keineBibliothek() {
		GalnoVo ohne = new GalnoVo();
		assertEquals(-1, ohne.karteLesen());
		assertEquals("Keine Bibliothek ausgewählt!", ohne.getError());
	}
}
