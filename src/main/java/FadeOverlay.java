/*
 * Full-screen GameCanvas that serves as the platform layer. It turns key codes into the game's
 * action bitmask, routes numeric and string commands to MusicPlayer and the MIDlet, and sets
 * GameCanvas pause flags when the canvas is hidden or shown. drawTintedRect fills one row of the
 * shared pixelBuffer to draw a flat, possibly translucent rectangle; paint draws nothing itself.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class FadeOverlay extends javax.microedition.lcdui.game.GameCanvas {
	public static int screenWidth = 320;
	public static int screenHeight = 240;
	public static boolean platformFlag = false;
	
	public static final Font[] fonts = {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)
	};
	
	public static final int[] fontPadding = {
		-1, 
		0, 
		-1, 
		-1, 
		-1, 
		-2
	};
	
	public static int[] fontKinds = {
		0,
		0,
		0,
		0
	};
	
	public static final int[] blendAlpha = {
		0, -1, 
		0, -1, 0, -1, 0, -1
	};
	public static final int[] slotStyles = {
		1, 0x00FFFFFF, 
		0x00000000, 0x00FFFFFF, 0x00000000, 0x00FFFFFF, 
		0x00000000, 0x00FFFFFF
	};
	
	public static final String[] dirKeyNames = {
		"2", "8", "4", "6", "1", "3", "7", "9"
	};
	public static final String[] digitNames = {
		"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"
	};
	
	/**
	 * The buffer holds exactly one screen row; drawTintedRect passes scanlength 0, so this single
	 * row is reused for every line of the rectangle, and w must not exceed screenWidth.
	 */
	public static int[] pixelBuffer = new int[screenWidth];
	
	public FadeOverlay() {
		super(false);
		setFullScreenMode(true);
	}
	
	public static void onPlatformEvent(int eventId) {}
	
	public static int invoke(int methodId) {
		return dispatchCommand(methodId, 0);
	}
	
	/**
	 * Ids 0 to 6 map to MusicPlayer calls, with arg used as the track index or volume. Only id 2
	 * returns a result: 1 when music is playing or nothing needs playing. Unknown ids do nothing
	 * and return 0.
	 */
	public static int dispatchCommand(int methodId, int arg) {
		switch(methodId) {
		case 0:
			MusicPlayer.initPlayers(); break;
		case 1:
			MusicPlayer.stopTrack(); break;
		case 2:
			return MusicPlayer.ensurePlaying() ? 1 : 0;
		case 3:
			MusicPlayer.playTrack(arg); break;
		case 4:
			MusicPlayer.setVolume(arg); break;
		case 5:
			MusicPlayer.loadTrack(arg); break;
		case 6:
			MusicPlayer.unloadTrack(arg); break;
		}
		return 0;
	}
	
	/**
	 * Id 0 passes str to MIDP platformRequest and exits the app when that call returns true,
	 * meaning the MIDlet must exit before the request is handled. Id 1 sets platformFlag only for
	 * the exact string "1".
	 */
	public static int dispatchStringCommand(int methodId, String str) throws Exception {
		switch(methodId) {
		case 0:
			if(GameCanvas.midlet.platformRequest(str))
				GameCanvas.exitApp();
			break;
		case 1:
			platformFlag = str.equals("1");
			break;
		}
		return 0;
	}
	
	public void onFocus(boolean focus) {}
	/**
	 * Hiding sets both paused and pauseRequested, while showing clears only paused, so the pause
	 * request stays set until the engine deals with it.
	 */
	public void hideNotify() { GameCanvas.paused = GameCanvas.pauseRequested = true; }
	public void showNotify() { GameCanvas.paused = false; }
	
	/**
	 * Returns an action bitmask. Letter keys are checked first, then soft keys, then the device
	 * game actions. 'r' and 'y' combine bit 32768 with 256 or 512. Any key not mapped gives 16384.
	 */
	public int keyToAction(int keyCode) {
		if (keyCode == 'g') {
			return 16;
		} else if (keyCode == 'm') {
			return 32;
		} else if (keyCode == -6) {
			// When mirrorLayout is set, the two soft keys swap masks 64 and 128.
			return GameCanvas.mirrorLayout ? 128 : 64;
		} else if (keyCode == -7) {
			return GameCanvas.mirrorLayout ? 64 : 128;
		}
		if (keyCode == 't')
			return 1;
		if (keyCode == 'b')
			return 2;
		if (keyCode == 'f')
			return 4;
		if (keyCode == 'h')
			return 8;
		if (keyCode == 'r')
			return 33024;
		if (keyCode == 'y')
			return 33280;
		if (keyCode == 'v')
			return 1024;
		if (keyCode == 'n')
			return 2048;
		if (keyCode == 'u')
			return 4096;
		if (keyCode == 'j')
			return 8192;
		// Arrow and fire keys give the same masks as t, b, f, h and g.
		switch (this.getGameAction(keyCode)) {
		case Canvas.LEFT:
			return 4;
		case Canvas.RIGHT:
			return 8;
		case Canvas.UP:
			return 1;
		case Canvas.DOWN:
			return 2;
		case Canvas.FIRE:
			return 16;
		}
		return 16384;
	}
	
	public void paint(Graphics g) {}
	
	public static void drawTintedRect(Graphics g, int color, int x, int y, int w, int h) {
		// Only the first w entries are written. Since drawRGB processes alpha, the top byte of
		// color sets the transparency.
		for(int i = 0; i < w; i++)
			pixelBuffer[i] = color;
		g.drawRGB(pixelBuffer, 0, 0, x, y, w, h, true);
	}
}
