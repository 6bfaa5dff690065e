package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.control.VolumeControl;

/**
 * Handles the visual side of volume changes
 */
public final class VolumeIndicator
{
	/**
	 * -1 means no baseline yet: the first reading after a reset is recorded without showing the
	 * indicator.
	 */
	private int		lastLevel	= -1;
	private long	hideUntil	= 0;

	public final void setActive(boolean active)
	{
		if (active)
		{
			hideUntil = System.currentTimeMillis() + PageTemplates.getShortDelay();
		}
		else
		{
			hideUntil = 0;
			lastLevel = -1;
		}
	}

	/**
	 * Visible until hideUntil; setActive(false) hides it at once and resets the baseline.
	 */
	public final boolean isActive()
	{
		return System.currentTimeMillis() < hideUntil;
	}

	/**
	 * Paint the volume indicator at this specified location using the given graphics context
	 * 
	 * @param g
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 * @param enabled
	 * @param litColor
	 * @param vc
	 */
	public final void paint(Graphics g, int x, int y, int w, int h, boolean enabled, int litColor, VolumeControl vc)
	{
		int currentLevel = vc.getLevel();
		if (currentLevel != lastLevel && lastLevel != -1)
		{
			lastLevel = currentLevel;
			// Display for a short delay
			hideUntil = System.currentTimeMillis() + PageTemplates.getShortDelay();
		}
		lastLevel = currentLevel;
		if (isActive())
		{

			Displayable current = Display.getDisplay(JukeBox.m_this).getCurrent();
			// On the Now Playing screen, when enabled, the level is drawn as text; elsewhere as a
			// bar.
			if (Device.isNowPlayingEnabled() && current instanceof AppState.NowPlayingScreen)
			{
				WidgetCanvas.drawVolumeText(g, y, lastLevel);
			}
			else
			{
				WidgetCanvas.drawEqualizerBar(g, x, y, h, w, lastLevel, enabled, litColor);
			}
		}

	}

}
