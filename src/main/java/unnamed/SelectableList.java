/*
 * List canvas that lets the user reorder entries: after the base class handles each key press or
 * repeat, the value in column 1 of the selected row is swapped with the one on the row step away.
 * The constructor finds the first and last selectable rows, which bound that swap and decide which
 * arrow markers paint draws around the cursor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SelectableList extends ListCanvas {
    private final int firstSelectable;
    private final int lastSelectable;

    public SelectableList(String url, CatalogEntry page) throws Exception {
        super(url, page);
        // Stays 0 if no row is selectable.
        int first = 0;
        for (int i = 0; i < super.model.sections.length; i++) {
            if (isSelectable(super.model.sections[i])) {
                first = i;
                break;
            }
        }
        this.firstSelectable = first;
        // Stays the last row if no row is selectable.
        int last = super.model.sections.length - 1;
        int i = last;
        while (i >= 0) {
            if (!isSelectable(super.model.sections[i])) {
                i--;
            } else {
                last = i;
                break;
            }
        }
        this.lastSelectable = last;
    }

    @Override
    public final void paint(Graphics g) {
        super.paint(g);
        ViewPosition.setMovePosition(super.selectedIndex, super.position);
        if (super.cursorY != -1) {
            int color = PageTemplates.getStripeColors()[0];
            int w = getWidth();
            int h = WidgetCanvas.baseFont.getHeight();
            int orig = g.getColor();
            // x1..x2 is an h-wide base centred on the screen, and each apex sits h/2 beyond its
            // line, above the top line and below the bottom one; e.g. w 240, h 16: base 112..128,
            // apex at x 120.
            int x1 = (w / 2) - (h / 2);
            int x2 = (w / 2) + (h / 2);
            int xh = w / 2;
            int y = super.cursorY;
            int yh = (y + h) - 1;
            g.setColor(color);
            // A marker is left out at each end of the selectable range, where no move in that
            // direction is possible.
            if (super.selectedIndex != this.firstSelectable) {
                g.drawLine(0, y, w - super.scrollBarWidth, y);
                g.fillTriangle(x1, y, x2, y, xh, y - (h / 2));
            }
            if (super.selectedIndex != this.lastSelectable) {
                g.drawLine(0, yh, w - super.scrollBarWidth, yh);
                g.fillTriangle(x1, yh, x2, yh, xh, (h / 2) + yh);
            }
            g.setColor(orig);
        }
    }

    @Override
    public final void keyRepeated(int keyCode) {
        super.keyRepeated(keyCode);
        moveSelection();
    }

    @Override
    public final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        moveSelection();
    }

    // Swaps the selected entry's value with the one a step away, clamped to the selectable range.
    private void moveSelection() {
        String selected = super.model.sections[super.selectedIndex][1];
        int newIndex = super.selectedIndex + super.step;
        // Clamping makes a step past either end, or a step of 0, swap the row with itself, leaving
        // the data unchanged.
        if (newIndex < this.firstSelectable) {
            newIndex = this.firstSelectable;
        }
        if (newIndex > this.lastSelectable) {
            newIndex = this.lastSelectable;
        }
        super.model.sections[super.selectedIndex][1] = super.model.sections[newIndex][1];
        super.model.sections[newIndex][1] = selected;
    }
}
