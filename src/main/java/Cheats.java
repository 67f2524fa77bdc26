/*
 * MIDlet entry point: startApp runs the menu canvas on its own thread, loads twelve numbered data
 * files into it, then shows it on the display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Cheats
extends MIDlet {

	public Cheats() {
	}

	public void pauseApp() {
	}

	public void startApp() {
		MenuCanvas menu = new MenuCanvas(this, this);
		
		Thread splashThread = new Thread(menu);
		// keep the splash showing while the data files load
		menu.splashStartTime = System.currentTimeMillis() + 1000 * 60;
		splashThread.start(); 
		
		// Loads 1.db through 12.db, passing each file's number as its index.
		for (int i = 1; i <= 12; i++)
			menu.loadData(i + ".db", i);
		
		menu.splashStartTime = System.currentTimeMillis();
				
		Display.getDisplay(this).setCurrent(menu);
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
