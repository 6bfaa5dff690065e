// Stand-in for the phone's media device: JSR-135 (Mobile Media API) javax.microedition.media.Manager and its players.
// It replaces MicroEmulator's MIDP-subset Manager (no capture, no RecordControl). No sound is made: a player reads its
// whole stream when realized, takes the duration from the data (ID3 TLEN frame, MPEG audio frame bitrate
// or ADTS AAC frames; otherwise TIME_UNKNOWN), moves its media time on with the wall clock while started, sends
// STARTED / STOPPED / END_OF_MEDIA / VOLUME_CHANGED to its listeners on a thread of its own and keeps a volume level.
// "capture://audio" gives a player whose RecordControl writes, on commit, a WAV of silence (8 kHz, 8 bit, mono) as
// long as the time recorded while the player was started.
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VolumeControl;

public final class Manager {
	private static final String CONTROLS = "javax.microedition.media.control.";

	private static final TimeBase SYSTEM_TIME_BASE = new TimeBase() {
		public long getTime() {
			return System.currentTimeMillis() * 1000L;
		}
	};

	private static final int[][] MPEG_KBPS = {
			{ 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 }, // MPEG-1 layer I
			{ 0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 }, // MPEG-1 layer II
			{ 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 }, // MPEG-1 layer III
			{ 0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 }, // MPEG-2/2.5 layer I
			{ 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } }; // MPEG-2/2.5 layers II, III

	private static final int[] ADTS_RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000,
			11025, 8000, 7350 };

	private Manager() {
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (stream == null) {
			throw new IllegalArgumentException("stream is null");
		}
		return new DevicePlayer(stream, type, false);
	}

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (locator == null) {
			throw new IllegalArgumentException("locator is null");
		}
		if (locator.startsWith("capture://")) {
			if (!locator.equals("capture://audio")) {
				throw new MediaException("cannot capture " + locator);
			}
			return new DevicePlayer(null, "audio/x-wav", true);
		}
		InputStream in = Connector.openInputStream(locator);
		try {
			return new DevicePlayer(new ByteArrayInputStream(readAll(in)), typeOf(locator), false);
		} finally {
			in.close();
		}
	}

	private static String typeOf(String locator) {
		String name = locator.toLowerCase();
		if (name.endsWith(".mp3")) {
			return "audio/mpeg";
		} else if (name.endsWith(".wav")) {
			return "audio/x-wav";
		} else if (name.endsWith(".aac")) {
			return "audio/aac";
		} else if (name.endsWith(".m4a") || name.endsWith(".mp4")) {
			return "audio/mp4";
		} else if (name.endsWith(".mid")) {
			return "audio/midi";
		}
		return null;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) != -1;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	// ---- duration from the data, in microseconds ----

	private static long be(byte[] d, int p, int n, int bitsPerByte) {
		long v = 0;
		for (int i = 0; i < n; i++) {
			v = (v << bitsPerByte) | (d[p + i] & ((1 << bitsPerByte) - 1));
		}
		return v;
	}

	private static boolean ascii(byte[] d, int p, String s) {
		if (p < 0 || p + s.length() > d.length) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (d[p + i] != s.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	static long durationOf(byte[] d) {
		int p = 0;
		if (ascii(d, 0, "ID3") && d.length >= 10) {
			int end = (int) (10 + be(d, 6, 4, 7) + ((d[5] & 0x10) != 0 ? 10 : 0));
			long ms = id3Length(d, Math.min(end, d.length));
			if (ms >= 0) {
				return ms * 1000L;
			}
			p = end;
		}
		int length = d.length;
		if (length - 128 >= p && ascii(d, length - 128, "TAG")) {
			length -= 128; // ID3v1 tag at the end
		}
		for (; p + 4 <= length; p++) {
			if ((d[p] & 0xFF) != 0xFF || (d[p + 1] & 0xE0) != 0xE0) {
				continue;
			}
			int version = (d[p + 1] >> 3) & 3; // 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5, 1 reserved
			int layer = (d[p + 1] >> 1) & 3; // 3 layer I, 2 layer II, 1 layer III, 0 ADTS (AAC)
			int index = (d[p + 2] >> 4) & 15;
			if (layer == 0) {
				long t = adtsDuration(d, p, length);
				if (t >= 0) {
					return t;
				}
			} else if (version != 1 && index != 15 && ((d[p + 2] >> 2) & 3) != 3) {
				int kbps = MPEG_KBPS[version == 3 ? 3 - layer : (layer == 3 ? 3 : 4)][index];
				if (kbps > 0) {
					return (length - p) * 8000L / kbps; // constant bit rate
				}
			}
		}
		return Player.TIME_UNKNOWN;
	}

	// The TLEN ("TLE" in ID3v2.2) frame: the length in milliseconds, or -1
	private static long id3Length(byte[] d, int end) {
		int version = d[3];
		if ((d[5] & 0x40) != 0) {
			return -1; // extended header: not looked into
		}
		int header = version == 2 ? 6 : 10;
		for (long q = 10; q + header <= end && d[(int) q] != 0;) {
			int p = (int) q;
			long size = version == 2 ? be(d, p + 3, 3, 8) : be(d, p + 4, 4, version == 4 ? 7 : 8);
			if (ascii(d, p, version == 2 ? "TLE" : "TLEN")) {
				long ms = -1;
				for (long i = p + header + 1; i < p + header + size && i < end; i++) {
					int c = d[(int) i];
					if (c >= '0' && c <= '9') {
						ms = (ms < 0 ? 0 : ms * 10) + c - '0';
					}
				}
				return ms;
			}
			q += header + size;
		}
		return -1;
	}

	private static long adtsDuration(byte[] d, int p, int length) {
		long frames = 0;
		int rate = 0;
		while (p + 7 <= length && (d[p] & 0xFF) == 0xFF && (d[p + 1] & 0xF6) == 0xF0) {
			int index = (d[p + 2] >> 2) & 15;
			int frameLength = ((d[p + 3] & 3) << 11) | ((d[p + 4] & 0xFF) << 3) | ((d[p + 5] & 0xFF) >> 5);
			if (index >= ADTS_RATES.length || frameLength < 7) {
				break;
			}
			rate = ADTS_RATES[index];
			frames++;
			p += frameLength;
		}
		return rate == 0 ? -1 : frames * 1024L * 1000000L / rate;
	}

	static void writeSilentWav(OutputStream out, long millis) throws IOException {
		int n = (int) (millis * 8); // 8000 samples a second, one byte each
		byte[] w = new byte[44 + n];
		String[] tags = { "RIFF", "WAVE", "fmt ", "data" };
		int[] at = { 0, 8, 12, 36 };
		for (int t = 0; t < 4; t++) {
			for (int i = 0; i < 4; i++) {
				w[at[t] + i] = (byte) tags[t].charAt(i);
			}
		}
		int[][] fields = { { 4, 36 + n, 4 }, { 16, 16, 4 }, { 20, 1, 2 }, { 22, 1, 2 }, { 24, 8000, 4 },
				{ 28, 8000, 4 }, { 32, 1, 2 }, { 34, 8, 2 }, { 40, n, 4 } };
		for (int f = 0; f < fields.length; f++) {
			for (int i = 0; i < fields[f][2]; i++) {
				w[fields[f][0] + i] = (byte) (fields[f][1] >> (8 * i));
			}
		}
		for (int i = 44; i < w.length; i++) {
			w[i] = (byte) 0x80; // silence
		}
		out.write(w);
		out.flush();
	}

	// ---- the player ----

	private static final class DevicePlayer implements Player, Runnable {
		private final Vector listeners = new Vector();
		private final LinkedList events = new LinkedList();
		private final Volume volume = new Volume();
		private final Recorder recorder;
		private final String type;
		private InputStream stream;
		private int state = UNREALIZED;
		private long duration = TIME_UNKNOWN;
		private long mediaTime; // microseconds, at startedAt while started
		private long startedAt; // wall clock, milliseconds
		private int loopCount = 1, loopsDone = 0;
		private int level = 100;

		DevicePlayer(InputStream stream, String type, boolean capture) {
			this.stream = stream;
			this.type = type;
			this.recorder = capture ? new Recorder() : null;
			Thread thread = new Thread(this, "Player events");
			thread.setDaemon(true);
			thread.start();
		}

		private void checkOpen() {
			if (state == CLOSED) {
				throw new IllegalStateException("player is closed");
			}
		}

		// caller holds the lock
		private void post(String event, Object data) {
			events.addLast(new Object[] { event, data });
			notifyAll();
		}

		private long now() {
			long t = mediaTime;
			if (state == STARTED) {
				t += (System.currentTimeMillis() - startedAt) * 1000L;
			}
			return duration != TIME_UNKNOWN && t > duration ? duration : t;
		}

		private void halt() {
			mediaTime = now();
			state = PREFETCHED;
			if (recorder != null) {
				recorder.update();
			}
		}

		public synchronized void realize() throws MediaException {
			checkOpen();
			if (state == UNREALIZED) {
				if (stream != null) {
					try {
						duration = durationOf(readAll(stream));
					} catch (IOException e) {
						throw new MediaException(e.toString());
					}
					stream = null;
				}
				state = REALIZED;
			}
		}

		public synchronized void prefetch() throws MediaException {
			realize();
			if (state == REALIZED) {
				state = PREFETCHED;
			}
		}

		public synchronized void start() throws MediaException {
			prefetch();
			if (state != STARTED) {
				if (duration != TIME_UNKNOWN && mediaTime >= duration) {
					mediaTime = 0;
				}
				startedAt = System.currentTimeMillis();
				state = STARTED;
				if (recorder != null) {
					recorder.update();
				}
				post(PlayerListener.STARTED, Long.valueOf(mediaTime));
			}
		}

		public synchronized void stop() throws MediaException {
			if (state == STARTED) {
				halt();
				post(PlayerListener.STOPPED, Long.valueOf(mediaTime));
			}
		}

		public synchronized void deallocate() {
			if (state == STARTED) {
				halt();
				post(PlayerListener.STOPPED, Long.valueOf(mediaTime));
			}
			if (state == PREFETCHED) {
				state = REALIZED;
			}
		}

		public synchronized void close() {
			if (state != CLOSED) {
				if (recorder != null) {
					recorder.recording = false;
				}
				halt();
				state = CLOSED;
				stream = null;
				notifyAll();
			}
		}

		public void setTimeBase(TimeBase master) throws MediaException {
			if (master != null && master != SYSTEM_TIME_BASE) {
				throw new MediaException("only the system time base is supported");
			}
		}

		public TimeBase getTimeBase() {
			return SYSTEM_TIME_BASE;
		}

		public synchronized long setMediaTime(long now) throws MediaException {
			checkOpen();
			if (state == UNREALIZED) {
				throw new IllegalStateException("player is not realized");
			}
			mediaTime = now < 0 ? 0 : (duration != TIME_UNKNOWN && now > duration ? duration : now);
			startedAt = System.currentTimeMillis();
			notifyAll();
			return mediaTime;
		}

		public synchronized long getMediaTime() {
			return now();
		}

		public synchronized int getState() {
			return state;
		}

		public synchronized long getDuration() {
			return duration;
		}

		public String getContentType() {
			return type != null ? type : "";
		}

		public synchronized void setLoopCount(int count) {
			loopCount = count;
			loopsDone = 0;
		}

		public void addPlayerListener(PlayerListener playerListener) {
			if (playerListener != null) {
				listeners.addElement(playerListener);
			}
		}

		public void removePlayerListener(PlayerListener playerListener) {
			listeners.removeElement(playerListener);
		}

		public Control[] getControls() {
			return recorder != null ? new Control[] { volume, recorder } : new Control[] { volume };
		}

		public Control getControl(String controlType) {
			String name = controlType.startsWith(CONTROLS) ? controlType.substring(CONTROLS.length()) : controlType;
			if (name.equals("VolumeControl")) {
				return volume;
			} else if (name.equals("RecordControl")) {
				return recorder;
			}
			return null;
		}

		// The event thread: delivers the events in order and ends the media when its time is up.
		public void run() {
			for (;;) {
				Object[] event;
				synchronized (this) {
					while (events.isEmpty()) {
						if (state == CLOSED) {
							return;
						}
						long wait = 0;
						if (state == STARTED && duration != TIME_UNKNOWN) {
							long t = now();
							if (t >= duration) {
								endOfMedia();
								continue;
							}
							wait = (duration - t + 999) / 1000;
						}
						try {
							wait(wait);
						} catch (InterruptedException e) {
							return;
						}
					}
					event = (Object[]) events.removeFirst();
				}
				Object[] targets = listeners.toArray();
				for (int i = 0; i < targets.length; i++) {
					try {
						((PlayerListener) targets[i]).playerUpdate(this, (String) event[0], event[1]);
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// caller holds the lock
		private void endOfMedia() {
			mediaTime = duration;
			post(PlayerListener.END_OF_MEDIA, Long.valueOf(duration));
			if (loopCount == -1 || ++loopsDone < loopCount) {
				mediaTime = 0;
				startedAt = System.currentTimeMillis();
				post(PlayerListener.STARTED, Long.valueOf(0));
			} else {
				loopsDone = 0;
				state = PREFETCHED;
			}
		}

		private final class Volume implements VolumeControl {
			public int setLevel(int newLevel) {
				synchronized (DevicePlayer.this) {
					newLevel = newLevel < 0 ? 0 : (newLevel > 100 ? 100 : newLevel);
					if (newLevel != level) {
						level = newLevel;
						post(PlayerListener.VOLUME_CHANGED, this);
					}
					return level;
				}
			}

			public int getLevel() {
				synchronized (DevicePlayer.this) {
					return level;
				}
			}
		}

		private final class Recorder implements RecordControl {
			private OutputStream out;
			boolean recording;
			private long recorded, since = -1; // milliseconds

			// Counts the time while recording and the player is started; caller holds the lock.
			void update() {
				long t = System.currentTimeMillis();
				if (since >= 0) {
					recorded += t - since;
				}
				since = recording && state == STARTED ? t : -1;
			}

			public void setRecordStream(OutputStream stream) {
				synchronized (DevicePlayer.this) {
					if (stream == null) {
						throw new IllegalArgumentException("stream is null");
					}
					if (recording) {
						throw new IllegalStateException("recording");
					}
					out = stream;
					recorded = 0;
				}
			}

			public void startRecord() {
				synchronized (DevicePlayer.this) {
					if (out == null) {
						throw new IllegalStateException("no record stream");
					}
					recording = true;
					update();
				}
			}

			public void stopRecord() {
				synchronized (DevicePlayer.this) {
					recording = false;
					update();
				}
			}

			public void commit() throws IOException {
				synchronized (DevicePlayer.this) {
					stopRecord();
					if (out != null) {
						writeSilentWav(out, recorded);
						out = null;
						recorded = 0;
					}
				}
			}
		}
	}
}
