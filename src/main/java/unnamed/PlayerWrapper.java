/*
 * Wraps a media Player held in a public field and forwards each Player method to it unchanged, so
 * the field must be set before any of them is called. close is the only forwarding method a
 * subclass can override. The static helpers work on MMAPI times in microseconds and treat
 * TIME_UNKNOWN specially.
 */
package unnamed;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.TimeBase;

public abstract class PlayerWrapper implements Player {
    public Player player;
	public Id3Tag helper;

	public static boolean isTimeUnknown(Player p) {
		return p.getMediaTime() == Player.TIME_UNKNOWN || p.getDuration() == Player.TIME_UNKNOWN;
	}

	/**
	 * Past start means more than 100 000 microseconds, a tenth of a second, into the media; a null
	 * player is never past start.
	 */
	public static boolean isPastStart(Player p) {
		if (p != null) {
			return p.getMediaTime() > 100000L;
		} else {
			return false;
		}
	}

	/**
	 * Before the limit means under 5 000 000 microseconds, five seconds; a null player gives false
	 * here too.
	 */
	public static boolean isBeforeLimit(Player p) {
		if (p != null) {
			return p.getMediaTime() < 5000000L;
		} else {
			return false;
		}
	}

	/**
	 * Truncates toward zero, so 2 500 000 microseconds gives 2 seconds; TIME_UNKNOWN gives the
	 * caller's default.
	 */
	public static int toSecondsOr(long microsec, int defValue) {
		if (microsec != Player.TIME_UNKNOWN) {
			return (int) (microsec / 1000000L);
		} else {
			return defValue;
		}
	}

	/**
	 * Returns -1 when either time is unknown and 0 when the two are equal. Otherwise it returns
	 * 100 times part divided by whole in long arithmetic, truncated; for example, 30 000 000 of
	 * 120 000 000 gives 25.
	 */
	public static int percentOf(long part, long whole) {
		if (whole == Player.TIME_UNKNOWN || part == Player.TIME_UNKNOWN) {
			return -1;
		} else if (part == whole) {
			return 0;
		} else {
			return (int) (100L * part / whole);
		}
	}

	// -------------------------------------------------------
	// --------------------- Player API ----------------------
	// -------------------------------------------------------

	public final void addPlayerListener(PlayerListener listener) {
        player.addPlayerListener(listener);
    }

	public void close() {
        player.close();
    }

	public final void deallocate() {
        player.deallocate();
    }

	public final String getContentType() {
        return player.getContentType();
    }

	public final long getDuration() {
        return player.getDuration();
    }

	public final long getMediaTime() {
        return player.getMediaTime();
    }

	public final int getState() {
        return player.getState();
    }

	public final void prefetch() throws MediaException {
        player.prefetch();
    }

	public final void realize() throws MediaException {
        player.realize();
    }

	public final void removePlayerListener(PlayerListener listener) {
        player.removePlayerListener(listener);
    }

	public final void setLoopCount(int count) {
        player.setLoopCount(count);
    }

	public final long setMediaTime(long time) throws MediaException {
        return player.setMediaTime(time);
    }

	public final void start() throws MediaException {
        player.start();
    }

	public final void stop() throws MediaException {
        player.stop();
    }

	public final TimeBase getTimeBase() {
        return player.getTimeBase();
    }

	public final void setTimeBase(TimeBase master) throws MediaException {
        player.setTimeBase(master);
    }

	public final Control getControl(String controlType) {
        return player.getControl(controlType);
    }

	public final Control[] getControls() {
        return player.getControls();
    }
}
