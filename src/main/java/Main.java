/*
 * MIDlet entry point that builds the GameCanvas, flags a pause request when paused, and on destroy
 * saves record 0 and stops the game loop.
 */
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
	public static Main instance;
	private GameCanvas engine;
	
	public Main() {
		instance = this;
		engine = new GameCanvas(this);
	}
	
	protected void startApp() {}
	protected void pauseApp() {
		if(engine != null)
			GameCanvas.pauseRequested = true;
	}
	
	protected void destroyApp(boolean unconditional) {
		engine.saveRecord(0);
		GameCanvas.gameRunning = false;
	}
}
