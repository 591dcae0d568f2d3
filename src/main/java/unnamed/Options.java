package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound: channel 0 plays the music tracks, channel 1 the sound effects. A track whose file is
 * missing or cannot be played stays silent.
 */
public final class Options {

	// Per channel: 1 while the channel may play.
	public static int[] playing = {1, 1};
	// Per channel: the track playing, or -1.
	public static int[] selection = {-1, -1};
	// Per channel: volume 0..100.
	public static int[] volumes = {100, 100};

	private static Player[][] players = new Player[2][];
	private static boolean enabled = false;

	/**
	 * (Re)creates the players of a channel, one per file.
	 */
	public static final synchronized void loadMusic(int channel, String[] files) {
		// The channel is stopped before its old players are closed and replaced.
		reset(channel);
		if (players[channel] != null) {
			for (int i = 0; i < players[channel].length; i++) {
				if (players[channel][i] != null) {
					players[channel][i].close();
				}
			}
		}
		players[channel] = new Player[files.length];
		for (int i = 0; i < files.length; i++) {
			// Any failure leaves that slot null, and the track stays silent.
			try {
				InputStream in = Application.instance.getClass().getResourceAsStream(files[i]);
				if (in != null) {
					// The type goes by extension: ".mid" is MIDI, any other file is taken as AMR.
					Player player = Manager.createPlayer(in, files[i].endsWith(".mid") ? "audio/midi" : "audio/amr");
					if (player != null) {
						// Realized and prefetched at load so a later start has the least delay.
						player.realize();
						player.prefetch();
						players[channel][i] = player;
					}
				}
			} catch (Exception e) {
			}
		}
		// New players take the channel's stored volume.
		setVolume(channel, volumes[channel]);
	}

	/**
	 * Master switch; off stops everything. On does not start any track.
	 */
	public static final synchronized void setEnabled(boolean on) {
		enabled = on;
		if (!on) {
			pause();
		}
	}

	/**
	 * Lets a channel play or stops it.
	 */
	public static final synchronized void setFlag(int channel, boolean on) {
		// Turning a channel on starts nothing; the next play does.
		playing[channel] = on ? 1 : 0;
		if (!on) {
			reset(channel);
		}
	}

	/**
	 * Starts a track on a channel, unless sound or the channel is off. A looping track that is
	 * already playing goes on undisturbed.
	 */
	public static final synchronized void play(int channel, int track, boolean loop, int unused) {
		if (!enabled || playing[channel] == 0 || players[channel] == null || track < 0 || track >= players[channel].length) {
			return;
		}
		Player player = players[channel][track];
		if (player == null) {
			return;
		}
		// A track that does not loop, or another track, restarts from the beginning.
		if (loop && selection[channel] == track && player.getState() == Player.STARTED) {
			return;
		}
		// Only one track per channel plays at a time.
		reset(channel);
		try {
			// A loop count of -1 repeats without end.
			player.setLoopCount(loop ? -1 : 1);
			player.setMediaTime(0);
			player.start();
			// Set only once start has succeeded.
			selection[channel] = track;
		} catch (Exception e) {
		}
	}

	public static final void playSound(int id) {
		play(1, id, false, 0);
	}

	/**
	 * Stops all channels; the players stay loaded.
	 */
	public static final synchronized void pause() {
		reset(0);
		reset(1);
	}

	/**
	 * Stops one channel.
	 */
	public static final synchronized void reset(int channel) {
		selection[channel] = -1;
		if (players[channel] == null) {
			return;
		}
		for (int i = 0; i < players[channel].length; i++) {
			Player player = players[channel][i];
			if (player != null && player.getState() == Player.STARTED) {
				try {
					player.stop();
				} catch (Exception e) {
				}
			}
		}
	}

	public static final synchronized void setVolume(int channel, int volume) {
		// Clamped to 0..100: 130 becomes 100, -5 becomes 0.
		volumes[channel] = volume < 0 ? 0 : (volume > 100 ? 100 : volume);
		if (players[channel] == null) {
			return;
		}
		for (int i = 0; i < players[channel].length; i++) {
			if (players[channel][i] != null) {
				VolumeControl control = (VolumeControl) players[channel][i].getControl("VolumeControl");
				if (control != null) {
					control.setLevel(volumes[channel]);
				}
			}
		}
	}
}
