/*
 * A ListCanvas that saves its top and selected indices through ViewPosition.setGenrePosition after
 * each paint. Its key handlers simply pass through to ListCanvas.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PreviewScreen extends ListCanvas
{
	public PreviewScreen(final String url, final CatalogEntry page) throws Exception
	{
		super(url, page);
	}

	public final void paint(final Graphics g)
	{
		super.paint(g);
		ViewPosition.setGenrePosition(super.topIndex, super.selectedIndex);
	}

	public final void keyRepeated(final int keyCode)
	{
		super.keyRepeated(keyCode);
	}

	public final void keyPressed(final int keyCode)
	{
		super.keyPressed(keyCode);
	}
}
