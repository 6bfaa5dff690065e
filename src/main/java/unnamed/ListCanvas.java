package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

// A catalog page: title, tabs, rows of text and links with their own soft keys, and an optional popup
public class ListCanvas extends WidgetCanvas {
	
	public final CatalogEntry model;
	
	public int selectedIndex = 0;
	public int topIndex = 0;
	// the row the list was opened on
	public int position;
	public int cursorY = -1;
	public int scrollBarWidth = 0;
	// old index - new index after a key, 0 when the selection did not move
	public int step = 0;
	
	private final String url;
	private final int activeTab;
	private int windowStartY = 0;
	// scroll the selected row into view at the next paint
	private boolean reveal = false;
	
	// row bounds from the top of the list, measured at layoutWidth
	private int[] rowTop;
	private int[] rowBottom;
	private int layoutWidth = -1;
	private int textWidth;
	private int contentHeight = 0;
	private int viewHeight = 0;
	
	private String[] popup;
	private long popupEnd;
	
	public ListCanvas(String url, CatalogEntry page) throws Exception {
		Log.out.println("ListCanvas " + url);
		this.url = url;
		if (page == null) {
			String name = UrlParams.stripParams(url.substring("0:".length()));
			// a target holding a query is a request of its own on the server
			page = name.indexOf('?') != -1 ? new PListManager(PageTemplates.DEFAULT.getServerUrl() + name).entries[0] : PListManager.getCatalog(name);
		}
		model = page;
		int line = 0;
		if (url != null) {
			String variable = UrlParams.getParamString(url, ";catalogVariable=", null);
			if (variable != null) {
				model.addEntries(variable);
			}
			line = UrlParams.getParamInt(url, ";line=", 0);
			reveal = url.indexOf(";line=") != -1;
			windowStartY = UrlParams.getParamInt(url, ";windowStartY=", 0);
		}
		// the first link from the line on, else the last one before it
		for (int i = 0; i < model.sections.length; i++) {
			if (isSelectable(model.sections[i])) {
				selectedIndex = i;
				if (i >= line) {
					break;
				}
			}
		}
		position = selectedIndex;
		activeTab = model.getActiveTab() == null ? 0 : Integer.parseInt(model.getActiveTab());
		popup = model.getPopup();
		if (popup != null) {
			popupEnd = System.currentTimeMillis() + Integer.parseInt(popup[2]);
		}
		updateSoftKeys();
		setCommandListener(this);
		JukeBox.m_this.setCurrentDisplayable(this);
	}
	
	// A row is a link to row[0] + ":" + row[2] when it has a target
	public final boolean isSelectable(String[] row) {
		return row.length > 2;
	}
	
	private String fromUrl() {
		if (url == null) {
			return null;
		}
		return UrlParams.stripParams(url) + ";line=" + selectedIndex + ";windowStartY=" + windowStartY;
	}
	
	private void updateSoftKeys() {
		String[] back = model.getBack();
		if (back != null) {
			inputHandler.addSoftKey(back[0], back[1]);
		} else if (model.getNoBack() == null) {
			inputHandler.addEntry(new Command(PageTemplates.DEFAULT.getBackKeyLabel(), Command.BACK, 0), "0:back");
		}
		inputHandler.loadFromAttributes(model.attributes);
		if (selectedIndex < model.sections.length) {
			String[] row = model.sections[selectedIndex];
			inputHandler.loadFromStrings(row, 3, row.length);
		}
		inputHandler.apply();
	}
	
	private void closePopup() {
		String[] closed = popup;
		popup = null;
		if (closed.length > 3) {
			JukeBox.m_this.gotoUrl(null, closed[3]);
		}
		repaint();
	}
	
	public final void pauseApplication() {
		Log.out.println("ListCanvas.pauseApplication");
		if (url != null) {
			JukeBox.m_this.pushUrl(fromUrl());
		}
	}
	
	public final void commandAction(Command c, Displayable d) {
		Log.out.println("ListCanvas.commandAction " + c.getLabel());
		try {
			popup = null;
			String target;
			if ((target = inputHandler.getBackTarget(c)) != null) {
				JukeBox.m_this.gotoUrl(null, target);
			} else if ((target = inputHandler.getTargetFor(c)) != null) {
				JukeBox.m_this.gotoUrl(fromUrl(), target);
			}
		} catch (Exception e) {
			JukeBox.m_this.handleException(e, "ListCanvas.commandAction " + c.getLabel());
		}
	}
	
	// Draws a row unselected and returns its bottom; at x 7500 it only measures
	private int drawRow(Graphics g, String[] row, int x, int y) {
		int lineHeight = baseFont.getHeight();
		if (row[0].equals("10")) {
			g.drawLine(x + 2, y + lineHeight / 2, x + textWidth - 4, y + lineHeight / 2);
			return y + lineHeight;
		}
		String text = row.length > 1 ? row[1] : "";
		if (!isSelectable(row) && (row[0].equals("5") || row[0].equals("333"))) {
			return drawFormattedText(g, text, x + 5, y, textWidth - 10, 1000);
		}
		return drawFormattedText(g, text, x + 5, y, textWidth - 5, 1);
	}
	
	private int layout(Graphics g) {
		String[][] rows = model.sections;
		rowTop = new int[rows.length];
		rowBottom = new int[rows.length];
		int y = 0;
		for (int i = 0; i < rows.length; i++) {
			rowTop[i] = y;
			y = rowBottom[i] = drawRow(g, rows[i], 7500, y);
		}
		contentHeight = y;
		return y;
	}
	
	public void paint(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		int lineHeight = baseFont.getHeight();
		String[][] rows = model.sections;
		g.setColor(textColor);
		drawBackground(g, w, h);
		g.setFont(baseFont);
		String[] tabs = model.getTabs();
		int top = tabs != null ? drawTabs(g, tabs, activeTab, w, model.getPageTitle()) : drawTitle(g, model.getPageTitle(), 0, 0, w, 0);
		viewHeight = h - top;
		if (w != layoutWidth) {
			layoutWidth = w;
			textWidth = w;
			if (layout(g) >= viewHeight) {
				textWidth = w - trackGradient.length;
				layout(g);
			}
		}
		if (reveal && selectedIndex < rows.length && isSelectable(rows[selectedIndex])) {
			if (rowBottom[selectedIndex] > windowStartY + viewHeight) {
				windowStartY = rowBottom[selectedIndex] - viewHeight;
			}
			if (rowTop[selectedIndex] < windowStartY) {
				windowStartY = rowTop[selectedIndex];
			}
		}
		reveal = false;
		windowStartY = Math.max(0, Math.min(windowStartY, contentHeight - viewHeight));
		topIndex = 0;
		while (topIndex < rows.length - 1 && rowBottom[topIndex] <= windowStartY) {
			topIndex++;
		}
		cursorY = -1;
		g.setClip(0, top, w, viewHeight);
		for (int i = topIndex; i < rows.length && top + rowTop[i] - windowStartY < h; i++) {
			int y = top + rowTop[i] - windowStartY;
			if (i == selectedIndex && isSelectable(rows[i])) {
				cursorY = y;
				g.setColor(highlightColor);
				drawGradientBar(g, 2, y, textWidth - 4, lineHeight);
				g.setColor(selectedColor);
				g.clipRect(5, y, textWidth - 5, lineHeight);
				drawScrollingText(g, rows[i][1], 5, y, textWidth - 5, false);
				g.setClip(0, top, w, viewHeight);
				g.setColor(textColor);
			} else {
				drawRow(g, rows[i], 0, y);
			}
		}
		g.setClip(0, 0, w, h);
		scrollBarWidth = drawScrollBar(g, windowStartY, top + contentHeight, w, h, top);
		if (cursorY != -1) {
			drawMarquee(g, 5, w - scrollBarWidth, 5, cursorY + lineHeight, rows[selectedIndex][1]);
		}
		if (popup != null && System.currentTimeMillis() >= popupEnd) {
			closePopup();
		}
		if (popup != null) {
			// POPUP = title, text, timeout[, url]
			int width = w - 20;
			int height = drawFormattedText(g, popup[1], 7500, drawFormattedText(g, popup[0], 7500, 0, width - 10, 1000), width - 10, 1000) + 10;
			int y = (h - height) / 2;
			g.setColor(fillColor);
			g.fillRect(10, y, width, height);
			g.setColor(borderColor);
			g.drawRect(10, y, width, height);
			g.setColor(textColor);
			drawFormattedText(g, popup[1], 15, drawFormattedText(g, popup[0], 15, y + 5, width - 10, 1000), width - 10, 1000);
		}
	}
	
	// Selects the next link in the direction once it is in view or right at its edge, else scrolls a line
	private void move(int direction) {
		String[][] rows = model.sections;
		boolean laidOut = rowTop != null;
		int viewBottom = windowStartY + viewHeight;
		// a selected link reaching out of view that way is scrolled in first
		boolean selectedOut = laidOut && selectedIndex < rows.length && isSelectable(rows[selectedIndex]) && (direction > 0 ? rowBottom[selectedIndex] > viewBottom : rowTop[selectedIndex] < windowStartY);
		// links already scrolled past are skipped
		int next = selectedIndex + direction;
		while (next >= 0 && next < rows.length && (!isSelectable(rows[next]) || (laidOut && (direction > 0 ? rowBottom[next] <= windowStartY : rowTop[next] >= viewBottom)))) {
			next += direction;
		}
		if (!selectedOut && next >= 0 && next < rows.length && (!laidOut || (direction > 0 ? rowTop[next] <= viewBottom : rowBottom[next] >= windowStartY))) {
			step = selectedIndex - next;
			selectedIndex = next;
			reveal = true;
			resetScrollTimer();
			updateSoftKeys();
		} else {
			windowStartY = Math.max(0, Math.min(windowStartY + direction * baseFont.getHeight(), contentHeight - viewHeight));
		}
		repaint();
	}
	
	private void handleKey(int action) {
		step = 0;
		try {
			if (popup != null) {
				closePopup();
				return;
			}
			switch (action) {
			case Canvas.UP:
				move(-1);
				break;
			case Canvas.DOWN:
				move(1);
				break;
			case Canvas.FIRE:
				if (selectedIndex < model.sections.length && isSelectable(model.sections[selectedIndex])) {
					String[] row = model.sections[selectedIndex];
					JukeBox.m_this.gotoUrl(fromUrl(), row[0] + ":" + row[2]);
				}
				break;
			case Canvas.LEFT:
				if (model.getLeft() != null) {
					JukeBox.m_this.gotoUrl(fromUrl(), model.getLeft());
				}
				break;
			case Canvas.RIGHT:
				if (model.getRight() != null) {
					JukeBox.m_this.gotoUrl(fromUrl(), model.getRight());
				}
				break;
			}
		} catch (Exception e) {
			JukeBox.m_this.handleException(e, "ListCanvas.keyPressed " + action);
		}
	}
	
	// Not through keyPressed, which a subclass may override to act once per key
	public void keyRepeated(int keyCode) {
		int action = getGameAction(keyCode);
		step = 0;
		if ((action == Canvas.UP) || (action == Canvas.DOWN)) {
			handleKey(action);
		}
	}
	
	public void keyPressed(int keyCode) {
		Log.out.println("ListCanvas.keyPressed " + keyCode);
		handleKey(getGameAction(keyCode));
	}
}
