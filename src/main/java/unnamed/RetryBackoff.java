package unnamed;

/**
 * The multiplier is 1 on the first call after reset; 7 s later it is 4, since 7000 / 3000 gives 2
 * intervals.
 */
public final class RetryBackoff {
	private long startTime;

	public RetryBackoff() {
		reset();
	}

	public final void reset() {
		startTime = -1;
	}

	public final int getMultiplier() {
		long now = System.currentTimeMillis();
		if (startTime == -1) {
			startTime = now;
		}

		// Doubles for every three seconds since the first call after reset,
		// up to the largest power of two an int holds.
		long intervals = (now - startTime) / 3000L;
		int multiplier = 1;
		for (int i = 0; i < intervals && multiplier < 0x40000000; i++) {
			multiplier *= 2;
		}
		return multiplier;
	}
}
