/*
 * Counts timeout periods on demand: each poll made more than the timeout after the last tick adds
 * one tick, and a timeout of zero or less stops counting.
 */
package unnamed;

public final class TickCounter {
    private long m_lastTickTime = 0;
    private int m_msTimeout = 0;
    private int m_tickCount = 0;

    public final void start(int msTimeout) {
        m_lastTickTime = System.currentTimeMillis();
        m_msTimeout = msTimeout;
        m_tickCount = 0;
    }

    public final int poll() {
        if (m_msTimeout <= 0)
            return 0; // Timer is stopped
        if (System.currentTimeMillis() - m_lastTickTime > m_msTimeout) {
            ++m_tickCount;
            m_lastTickTime = System.currentTimeMillis();
        }
        return m_tickCount;
    }
}
