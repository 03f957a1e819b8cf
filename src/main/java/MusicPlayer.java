/*
 * Static MIDI music manager. initPlayers sizes the player array, loadTrack fills one slot from a
 * resource and prefetches it, and playTrack always stops the current player before starting
 * another, so at most one player runs. The last looping track index is kept in
 * GameCanvas.pendingTrack, so ensurePlaying can start it again once music is on and the game is not
 * paused.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MusicPlayer {
	private static Player[] players;
	private static Player currentPlayer;
	private static String[] trackPaths = {
		"/menu.mid", "/room.mid", "/city.mid", "/wood.mid", 
		"/boss1.mid", "/boss2.mid", "/boss3.mid"
	};
	private static boolean[] loopFlags = {
		true, true, true, true, true, true, true, true
	};
	private static int[] trackOrder = {
		0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 5
	};
	private static int volume = 5;
	public static String[] urls = { "", "" };
	
	public static void initPlayers() {
		// This must run before loadTrack or playTrack, since both index into this array.
		players = new Player[trackPaths.length];
	}
	
	public static void loadTrack(int index) {
		try {
			InputStream in = "".getClass().getResourceAsStream(trackPaths[index]);
			// A missing resource leaves the slot null and returns without an error.
			if(in == null) return;
			players[index] = Manager.createPlayer(in, "audio/midi");
			players[index].realize();
			players[index].prefetch();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void unloadTrack(int index) {
		try {
			if(players[index] != null) {
				players[index].close();
				players[index] = null;
			}
		} catch(Exception e) {}
	}
	
	public static void setVolume(int value) {
		// The value is clamped to 1..10, and the live player is touched only when the clamped
		// value differs from the stored one.
		if(value < 1) value = 1;
		else if(value > 10) value = 10;
		if(volume != value) {
			volume = value;
			if(currentPlayer != null)
				setPlayerVolume(currentPlayer, value);
		}
	}
	
	private static void setPlayerVolume(Player player, int value) {
		try {
			VolumeControl control;
			control = (VolumeControl) player.getControl("VolumeControl");
			// The 1..10 scale maps to a 0..100 level, so 7 becomes 70.
			if(control != null)
				control.setLevel(value * 100 / 10);
		} catch(Exception e) {}
	}
	
	public static void playTrack(int trackIndex) {
		stopTrack();
		// A looping track is remembered before the music and pause checks, so it can still be
		// started later by ensurePlaying.
		if(loopFlags[trackIndex])
			GameCanvas.pendingTrack = trackIndex;
		if(!GameCanvas.musicOn || GameCanvas.paused)
			return;
		try {
			currentPlayer = players[trackIndex];
			setPlayerVolume(currentPlayer, volume);
			// A loop count of -1 repeats the track without end; 1 plays it once.
			currentPlayer.setLoopCount(loopFlags[trackIndex] ? -1 : 1);
			currentPlayer.start();
			System.out.println("soundOn =" + GameCanvas.musicOn);
		} catch(Exception e) {}
	}
	
	public static void stopTrack() {
		try {
			if(currentPlayer != null) {
				currentPlayer.stop();
				currentPlayer = null;
			}
		} catch(Exception e) {}
	}
	
	/**
	 * Returns true when music is off or no track is pending; otherwise it replays the pending
	 * track and reports whether its player reached STARTED.
	 */
	public static boolean ensurePlaying() {
		int trackIndex = GameCanvas.pendingTrack;
		if(!GameCanvas.musicOn || trackIndex == -1)
			return true;
		playTrack(trackIndex);
		return isPlaying();
	}
	
	private static boolean isPlaying() {
		return currentPlayer != null && 
			currentPlayer.getState() == Player.STARTED;
	}
}
