/*
 * Tracks an index that moves one step at a time between 0 and size minus one, clamping at
 * whichever end it would pass instead of leaving the range. advance and retreat report whether the
 * whole step fit, and reset returns to the position given at construction, which is not
 * range-checked.
 */
package unnamed;

public final class BoundedCursor {
    private final int lastIndex;
    private final int initialPosition;
    public int position;

    public BoundedCursor(int size) {
        this.position = 0;
        this.initialPosition = 0;
        this.lastIndex = size - 1;
    }

    public BoundedCursor(int size, int initialPosition) {
        this.position = initialPosition;
        this.initialPosition = initialPosition;
        this.lastIndex = size - 1;
    }

    public final boolean advance() {
        return advanceBy(1);
    }

    private boolean advanceBy(int distance) {
        // Overshooting pins position at lastIndex and reports false; e.g. size 3, position 2: 2+1
        // > 2, so it stays 2.
        if (this.position + distance > this.lastIndex) {
            this.position = this.lastIndex;
            return false;
        }
        this.position += distance;
        return true;
    }

    public final boolean retreat() {
        return retreatBy(1);
    }

    private boolean retreatBy(int distance) {
        // Stepping below 0 pins position at 0 and reports false.
        if (distance > this.position) {
            this.position = 0;
            return false;
        }
        this.position -= distance;
        return true;
    }

    public final void reset() {
        this.position = this.initialPosition;
    }

    public final int size() {
        return this.lastIndex + 1;
    }
}
