/*
 * Hides and disposes the window that is closing, then ends the JVM with status 0 only if the
 * constructor flag was true.
 */
package gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class WindowClosingAdapter extends WindowAdapter {

	//Programm beim Schließen beenden?
	private boolean exitSystem;

	//Konstruktor
	public WindowClosingAdapter(boolean exitSystem) {

		this.exitSystem = exitSystem;
	}

	//Fenster schließen
	public void windowClosing(WindowEvent event) {

		event.getWindow().setVisible(false);
		event.getWindow().dispose();
		if (exitSystem) {
			System.exit(0);
		}
	}
}
