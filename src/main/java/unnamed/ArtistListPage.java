/*
 * A list page over a catalog entry that, after each paint, saves its top and selected rows through
 * ViewPosition.setArtistPosition; its key handling is inherited unchanged.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ArtistListPage extends ListCanvas
{
    public ArtistListPage(String url, CatalogEntry page)
    throws Exception
    {
        super(url, page);
    }

    public final void paint(Graphics g)
    {
        super.paint(g);

        ViewPosition.setArtistPosition(super.topIndex, super.selectedIndex);
    }

    public final void keyRepeated(int key)
    {
        super.keyRepeated(key);
    }

    public final void keyPressed(int key)
    {
        super.keyPressed(key);
    }
}
