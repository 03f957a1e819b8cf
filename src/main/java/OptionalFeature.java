/*
 * No-op hooks: every callback does nothing, isSupported reports false and getOptional returns
 * null.
 */
import javax.microedition.lcdui.Graphics;

public class OptionalFeature {
	public static void onTrigger(int triggerId) {}
	public static boolean isSupported() { return false; }
	public static Object getOptional(int id) { return null; }
	public static void onMessage(int id, String msg) {}
	public static void onTick(int tick) {}
	public static void onRender(Graphics g) {}
}
