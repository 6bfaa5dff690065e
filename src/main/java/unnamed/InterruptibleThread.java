/*
 * Gives threads of this class cooperative cancellation: interrupt sets a flag, and code running on
 * the thread calls checkInterrupt at safe points, which throws InterruptedException once the flag
 * is set.
 */
package unnamed;

public abstract class InterruptibleThread extends Thread
{
	private volatile boolean	interruptPending	= false;

	public final void interrupt()
	{
		interruptPending = true;
		super.interrupt();
	}

	public static void checkInterrupt() throws InterruptedException
	{
		Thread t;
		// Threads not of this class pass without a check.
		if ((t = Thread.currentThread()) instanceof InterruptibleThread)
		{
			if (((InterruptibleThread) t).interruptPending)
			{
				Log.out.println("\n\nInterruptableThread.allowInterrupt  " + t + " Thread.currentThread() " + Thread.currentThread() + "\n\n");

				throw new InterruptedException("InterruptableThread.allowInterrupt");
			}
		}
	}

}
