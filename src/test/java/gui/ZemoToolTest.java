/*
 * Starts the real window once through ZemoTool.main and finds it by title. It then drives its
 * buttons and choice by calling their listeners on the event thread, and checks the text areas and
 * the field by component index.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

// Das Fenster, wie main() es startet (unter Xvfb); Teile in der Reihenfolge ihres add()
public class ZemoToolTest {

	private static Component[] teile;

	@BeforeClass
	public static void starten() {
		// This runs once for the whole class, so all tests share the same window and its state.
		ZemoTool.main(new String[0]);
		for (Frame f : Frame.getFrames()) {
			// If no frame has this title, teile stays null and every test fails with a
			// NullPointerException.
			if (f.getTitle().equals("Zemo Servicetool")) {
				teile = f.getComponents();
			}
		}
	}

	private static void druecken(Button b) throws Exception {
		// invokeAndWait runs the listeners on the event dispatch thread and blocks until they
		// return, so the assertions that follow see their effects.
		EventQueue.invokeAndWait(() -> {
			for (ActionListener l : b.getActionListeners()) {
				l.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand()));
			}
		});
	}

	@Test
	public void start() {
		assertTrue(((TextArea) teile[8]).getText().startsWith("Betriebssystem: Linux"));
	}

	@Test
	public void terminalWaehlen() throws Exception {
		Choice dev = (Choice) teile[5];
		EventQueue.invokeAndWait(() -> dev.getItemListeners()[0].itemStateChanged(
				new ItemEvent(dev, ItemEvent.ITEM_STATE_CHANGED, "2: /dev/ttyUSB1 Zemo VML-GK1", ItemEvent.SELECTED)));
		assertEquals("2", ((TextField) teile[6]).getText());
	}

	@Test
	public void logZeigenUndLoeschen() throws Exception {
		File log = new File("/tmp/zemo.log");
		// Files.write ends each line with the system line separator, which under Linux is the \n
		// the assertion expects.
		Files.write(log.toPath(), Arrays.asList("CT_init ctn=1 pn=0", "CT_close ctn=1"));
		druecken((Button) teile[3]);
		assertEquals("CT_init ctn=1 pn=0\nCT_close ctn=1\n", ((TextArea) teile[0]).getText());
		druecken((Button) teile[4]);
		assertFalse(log.exists());
		assertEquals("Log-Datei wurde gelöscht", ((TextArea) teile[8]).getText());
	}
}
