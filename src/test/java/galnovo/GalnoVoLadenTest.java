package galnovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

// Eigene JVM (reuseForks=false): eine CT-API wird je JVM nur einmal geladen
public class GalnoVoLadenTest {

	@Test
	public void keineBibliothekDatei() throws Exception {
		File datei = new File("target/keine-bibliothek.so");
		Files.write(datei.toPath(), "keine Bibliothek".getBytes());
		GalnoVo api = new GalnoVo();
		api.setLib(datei.getAbsolutePath());
		assertFalse(api.isBib());
		assertEquals("CT-API konnte nicht geladen werden", api.getError());
	}
}
