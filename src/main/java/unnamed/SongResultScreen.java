package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Browse page that also records where the Songs view was left
 */
public final class SongResultScreen extends ListCanvas
{

	/**
	 * @param url
	 *        the url to load.
	 * @param page
	 *        the page to show.
	 * @throws Exception
	 */
	public SongResultScreen(String url, CatalogEntry page) throws Exception
	{
		super(url, page);

	}

	/**
	 * Paint the screen.
	 * 
	 * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
	 */
	public final void paint(Graphics g)
	{
		// Saved on every repaint, after the list has drawn, so the stored position follows
		// scrolling and selection.
		super.paint(g);

		// Remember where the Songs view was left.
		ViewPosition.setSongPosition(super.topIndex, super.selectedIndex);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.lcdui.Canvas#keyRepeated(int)
	 */
	public final void keyRepeated(int keyCode)
	{
		// Both key handlers only delegate to ListCanvas.
		super.keyRepeated(keyCode);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.lcdui.Canvas#keyPressed(int)
	 */
	public final void keyPressed(int keyCode)
	{
		super.keyPressed(keyCode);
	}

}
