/*
 * Shared base for the app's canvases: it holds theme fonts and colours taken from PageTemplates
 * and supplies drawing helpers for backgrounds, scaled images, titles with tabs, scroll bars,
 * progress and volume meters, popup lists, tooltips and scrolling text. Most text goes through
 * drawFormattedText, a renderer of backslash escapes that also serves as the measuring tool: it
 * draws off-screen at x = 7500 and reads back the end position. Most helpers save and restore the
 * caller's colour and font, and the gradient fills share one blending routine. Animations read
 * per-instance clocks, and a class-wide timer repaints the current canvas every 500 ms, throttled
 * by each canvas's nextRepaint.
 */
package unnamed;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class WidgetCanvas extends Canvas implements PauseApplication, CommandListener {

	/**
	 * Both images are loaded once at class initialisation; either is null when its path is null or
	 * reading it throws IOException, and drawBackground and drawEqualizerBar then fall back to
	 * plain drawing.
	 */
	private final static Image background = loadImage(PageTemplates.DEFAULT.getBackgroundImagePath());
	private final static Image volumeIcon = loadImage(PageTemplates.getVolumeIconPath());
	/**
	 * Rescaled copy of the background, shared by all canvases and rebuilt by scaleImage only when
	 * the requested canvas size differs from its current size.
	 */
	private static Image scaledBackground;
	
	public final static Font baseFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	public final static Font boldFont = Font.getFont(baseFont.getFace(), Font.STYLE_BOLD, baseFont.getSize());
	public final static Font italicFont = Font.getFont(baseFont.getFace(), Font.STYLE_ITALIC, baseFont.getSize());
	/**
	 * Large plain font tried first by drawTitle; boldFont is its fallback when the title does not
	 * fit on one line.
	 */
	public final static Font plainFont = Font.getFont(baseFont.getFace(), Font.STYLE_PLAIN, Font.SIZE_LARGE);
	/**
	 * May be null; drawTitle then chooses between plainFont and boldFont.
	 */
	public final static Font customFont = PageTemplates.getDefaultFont();
	
	public final static int fillColor = PageTemplates.getWhiteColor();
	public final static int textColor = PageTemplates.getShadowColor();
	public final static int highlightColor = PageTemplates.getDisplayBackground();
	public final static int selectedColor = PageTemplates.getBorderColor();
	
	public final static int borderColor = PageTemplates.getPanelColor();
	public final static int shadowColor = PageTemplates.getLightestColor();
	public final static int gaugeColor = PageTemplates.getPanelColorAlt();
	
	public final static int tooltipBorderColor = PageTemplates.DEFAULT.getCurrentDisplayBackground();
	public final static int tooltipTextColor = PageTemplates.DEFAULT.getCurrentShadowColor();
	
	/**
	 * Colour stop arrays: fillGradient blends between neighbouring entries row by row, while
	 * fillGradientBars uses one entry per column, so the scroll track and slider widths equal the
	 * lengths of trackGradient and sliderGradient.
	 */
	public final static int[] tabGradient = PageTemplates.getFadeDownColors();
	public final static int[] sliderGradient = PageTemplates.getShadeColors();
	public final static int[] trackGradient = PageTemplates.getFadeColors();
	
	/**
	 * Earliest time, in milliseconds, at which the static timer may repaint this canvas; the timer
	 * pushes it 500 ms ahead after each repaint and delayRepaint can only bring it earlier.
	 */
	private long nextRepaint = 0;
	/**
	 * Start time for drawScrollingText and drawLoadingSpinner; resetScrollTimer restarts both
	 * animations.
	 */
	private long scrollStartTime = 0;
	/**
	 * Clock origin for the \R timed cycles in drawFormattedText.
	 */
	private long animationStartTime = 0;
	
	/**
	 * Last \F...\f text extracted by hasMarqueeText; it is static, so all canvases share one
	 * value.
	 */
	private static String marqueeText = "";
	
	/**
	 * Parallel vectors: the key at each index names the image at the same index in imageCache,
	 * which may be null for an image that failed to load.
	 */
	private final Vector imageKeys = new Vector();
	private final Vector imageCache = new Vector();
	
	public final SoftKeyMenu inputHandler = new SoftKeyMenu(this);
	
	/**
	 * Set by drawScrollBar to the slider's top and height in canvas coordinates.
	 */
	public int sliderY = 0;
	public int sliderHeight = 0;
	
	/**
	 * Both clocks start at construction, so scrolling and \R cycles count from when the canvas was
	 * created until a reset.
	 */
	public WidgetCanvas() {
		resetScrollTimer();
		resetAnimationTimer();
	}
	
	/**
	 * Returns the width that fits source inside maxWidth by maxHeight while keeping its aspect
	 * ratio; the *100 factors cancel out. For a 100x200 source in 100x80, the height at full width
	 * would be 200, too tall, so the width becomes 100*80/200 = 40.
	 */
	private static int fitWidth(Image source, int maxWidth, int maxHeight) {
		int fullWidth = source.getWidth();
		int fullHeight = source.getHeight();
		int scaledWidth;
		int scaledHeight = fullHeight * maxWidth * 100 / (fullWidth * 100);
		if (scaledHeight > maxHeight) {
			scaledWidth = fullWidth * maxHeight * 100 / (fullHeight * 100);
		} else {
			scaledWidth = fullWidth * scaledHeight * 100 / (fullHeight * 100);
		}
		if (scaledWidth > maxWidth) {
			return maxWidth;
		}
		return scaledWidth;
	}
	
	/**
	 * Height counterpart of fitWidth using the same arithmetic, so the pair stays consistent: the
	 * 100x200 source in 100x80 clamps to 80, while a 200x100 source gives 100*100/200 = 50.
	 */
	private static int fitHeight(Image source, int maxWidth, int maxHeight) {
		int fullWidth = source.getWidth();
		int fullHeight = source.getHeight();
		int scaledWidth;
		int scaledHeight = fullHeight * maxWidth * 100 / (fullWidth * 100);
		if (scaledHeight > maxHeight) {
			scaledHeight = maxHeight;
			scaledWidth = fullWidth * scaledHeight * 100 / (fullHeight * 100);
		} else {
			scaledWidth = fullWidth * scaledHeight * 100 / (fullHeight * 100);
		}
		if (scaledWidth > maxWidth) {
			return fullHeight * maxWidth * 100 / (fullWidth * 100);
		}
		return scaledHeight;
	}
	
	/**
	 * Fits source into the box and reuses buffer when it already has exactly those dimensions, so
	 * callers can pass back the previous result each frame and only pay for scaling when the box
	 * changes.
	 */
	public static Image getScaledImage(Image buffer, Image source, int maxWidth, int maxHeight) {
		int scaledWidth = fitWidth(source, maxWidth, maxHeight);
		int scaledHeight = fitHeight(source, maxWidth, maxHeight);
		if ((buffer == null) || (buffer.getHeight() != scaledHeight) || (buffer.getWidth() != scaledWidth)) {
			return scaleImage(null, source, scaledWidth, scaledHeight);
		} else {
			return buffer;
		}
	}
	
	/**
	 * Scales in two nearest-neighbour passes, first columns into an image of the target width and
	 * full height, then rows of that into the target. Reuse of buffer depends only on its size,
	 * not on which source it came from. Both target dimensions must be positive, as they serve as
	 * divisors and image sizes.
	 */
	public static Image scaleImage(Image buffer, Image source, int scaledWidth, int scaledHeight) {
		if ((buffer == null) || (buffer.getWidth() != scaledWidth) || (buffer.getHeight() != scaledHeight)) {
			int fullWidth = source.getWidth();
			int fullHeight = source.getHeight();
			Image shrunkWidth = Image.createImage(scaledWidth, fullHeight);
			Graphics shrunkWidthGraphics = shrunkWidth.getGraphics();
			// resize width (nearest neighbor)
			{
				// 16.16 fixed-point step through the source; starting at half a step samples the
				// middle of each span. Shrinking 200 columns to 100 gives dx = 2.0, so target
				// columns take source columns 1, 3, 5 and so on.
				int dx = (fullWidth << 16) / scaledWidth;
				int x = dx / 2;
				for (int ix = 0; ix < scaledWidth; ix++) {
					// Clipping to one column and offsetting the whole source draws only source
					// column x>>16 at ix.
					shrunkWidthGraphics.setClip(ix, 0, 1, fullHeight);
					shrunkWidthGraphics.drawImage(source, ix - (x >> 16), 0, Graphics.TOP | Graphics.LEFT);
					x += dx;
				}
			}
			Image target = Image.createImage(scaledWidth, scaledHeight);
			Graphics targetGraphics = target.getGraphics();
			// resize height (nearest neighbor)
			{
				int dy = (fullHeight << 16) / scaledHeight;
				int y = dy / 2;
				for (int iy = 0; iy < scaledHeight; iy++) {
					// Same one-line clip trick per row, reading from the width-scaled intermediate
					// image.
					targetGraphics.setClip(0, iy, scaledWidth, 1);
					targetGraphics.drawImage(shrunkWidth, 0, iy - (y >> 16), Graphics.TOP | Graphics.LEFT);
					y += dy;
				}
			}
			return target;
		} else {
			return buffer;
		}
	}
	
	/**
	 * Draws the scaled background when one is loaded, rescaling only when width or height changes;
	 * otherwise fills with fillColor and restores the previous colour.
	 */
	public static void drawBackground(Graphics g, int width, int height) {
		if (background != null) {
			scaledBackground = scaleImage(scaledBackground, background, width, height);
			g.drawImage(scaledBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		} else {
			int color = g.getColor();
			g.setColor(fillColor);
			g.fillRect(0, 0, width, height);
			g.setColor(color);
		}
	}
	
	/**
	 * Returns null for a null path or when reading throws IOException, so callers test for null
	 * instead of catching.
	 */
	public static Image loadImage(String path) {
		Image image = null;
		if (path != null) {
			try {
				image = Image.createImage(path);
			} catch (final IOException e) {
			}
		}
		return image;
	}
	
	/**
	 * Any exception while decoding yields null.
	 */
	public static Image loadImageFromBytes(byte[] imgData, int start, int length) {
		Image image = null;
		try {
			image = Image.createImage(imgData, start, length);
		} catch (final Exception e) {
		}
		return image;
	}
	
	/**
	 * Returns the y just below the title band, whose height is the given height plus the height of
	 * the wrapped title. Without customFont the large plain font is used when the title fits on
	 * one line, else the small bold one.
	 */
	public final int drawTitle(Graphics g, String title, int x, int y, int width, int height) {
		int oldColor = g.getColor();
		Font oldFont = g.getFont();
		Font font;
		if (customFont != null) {
			font = customFont;
		} else {
			g.setFont(plainFont);
			font = (stringWidth(g, title) < width) ? plainFont : boldFont;
		}
		g.setFont(font);
		// measure the title height off-screen
		height += drawFormattedText(g, title, 7500, 0, width, 1000);
		// Centring offset: zero when the title is at least as wide as the band, which keeps long
		// titles left-aligned.
		int offset = stringWidth(g, title);
		offset = offset >= width ? 0 : (width - offset) / 2;
		// The band gets a vertical gradient from the light fade colours before the text is drawn
		// on top.
		fillGradient(g, x, y, width, height, PageTemplates.getLightFadeColors(), 0);
		g.setColor(PageTemplates.getDarkTextColor());
		drawFormattedText(g, title, x + offset, y, width, 1000);
		g.setFont(oldFont);
		g.setColor(oldColor);
		return y + height;
	}
	
	/**
	 * Draws the title, then below it a row of slanted tabs that scrolls horizontally to keep
	 * selectedTab in view, and returns the y just under the tab row's 2-pixel baseline. Tab widths
	 * are measured in the bold font so a tab does not change width when it becomes selected.
	 */
	public final int drawTabs(Graphics g, String[] tabs, int selectedTab, int width, String title) {
		int inColor = PageTemplates.getZeroColor();
		int midColor = PageTemplates.DEFAULT.getBaseColor();
		int outColor = PageTemplates.getDarkGrayColor();
		int oldColor = g.getColor();
		Font oldFont = g.getFont();
		int slant = 3;
		int padding = 3;
		// measure tabs
		Font tabFont = g.getFont();
		Font selectedFont = Font.getFont(tabFont.getFace(), tabFont.getStyle() | Font.STYLE_BOLD, tabFont.getSize());
		int height = selectedFont.getHeight() * 6 / 5;
		// drawTitle returns the title bottom plus the tab height, so subtracting height leaves top
		// at the title's bottom edge.
		int top = drawTitle(g, title, 0, 0, width, height) - height;
		int slantY = top + slant;
		int bottom = top + height;
		int titleRight = width;
		int totalWidth = 0;
		int selectStart = 0;
		int selectEnd = 0;
		int selectCenter = 0;
		// Records the span of the selected tab; totalWidth ends as the width of all tabs together.
		for (int i = 0; i < tabs.length; i++) {
			int tabWidth = padding + selectedFont.stringWidth(tabs[i]) + padding;
			if (i == selectedTab) {
				selectStart = totalWidth;
				totalWidth += tabWidth;
				selectEnd = totalWidth;
				selectCenter = (selectStart + selectEnd) / 2;
			} else {
				totalWidth += tabWidth;
			}
		}
		// calculate X offset
		int offset;
		// no scrolling to be done
		if (totalWidth <= titleRight) {
			offset = 0;
		// don't scroll left
		} else if (selectStart == 0) {
			offset = 0;
		// scroll right to left justify
		} else if (selectEnd == totalWidth) {
			offset = titleRight - totalWidth;
		// the selected tab is already visible
		} else if (selectEnd < titleRight - padding * 2) {
			offset = 0;
		// scroll maximum span
		} else if (totalWidth - selectCenter < titleRight / 2) {
			// When centring would leave blank space after the last tab, right-align the row
			// instead.
			offset = titleRight - totalWidth;
		// attempt to center the tab
		} else {
			// Centres the selected tab: with a 100-pixel screen, tabs 180 wide and the selection
			// spanning 90 to 130, no earlier case applies and offset = 50 - 110 = -60, so the tab
			// lands at 30 to 70.
			offset = titleRight / 2 - selectCenter;
		}
		// draw tabs
		int tabX = offset;
		for (int i = 0; i < tabs.length; i++) {
			int tabStart = tabX;
			int tabWidth = padding + selectedFont.stringWidth(tabs[i]) + padding;
			int tabEnd = tabStart + tabWidth;
			tabX = tabEnd;
			int innerRight = tabEnd - slant;
			int innerLeft = tabStart + slant;
			// Tabs scrolled fully off the left are skipped but tabX still advances; the loop stops
			// at the first tab starting past the right edge.
			if (tabEnd < 0) {
				continue;
			}
			if (tabStart > titleRight) {
				break;
			}
			if (i == selectedTab) {
				// The selected tab gets a solid fill and bold text; the others a gradient and the
				// normal font, centred within the bold-measured width.
				fillLines(g, tabStart + 1, top, tabWidth, height, fillColor, slant);
				g.setFont(selectedFont);
				g.setColor(inColor);
				g.drawString(tabs[i], innerLeft, top + (height - selectedFont.getHeight()) / 2 + 1, Graphics.TOP | Graphics.LEFT);
			} else {
				fillGradient(g, tabStart + 1, top, tabWidth, height, tabGradient, slant);
				g.setFont(tabFont);
				g.setColor(midColor);
				g.drawString(tabs[i], innerLeft + (selectedFont.stringWidth(tabs[i]) - tabFont.stringWidth(tabs[i])) / 2, top + (height - tabFont.getHeight()) / 2 + 1, Graphics.TOP | Graphics.LEFT);
			}
			// full border
			g.setColor(outColor);
			// Vertical sides run from slantY down, and the diagonals cut the top corners by slant
			// pixels.
			g.drawLine(tabStart, slantY, tabStart, bottom);
			g.drawLine(tabStart, slantY, innerLeft, top);
			g.drawLine(innerLeft, top, innerRight, top);
			g.drawLine(innerRight, top, tabEnd, slantY);
			g.drawLine(tabEnd, slantY, tabEnd, bottom);
			if (i == selectedTab) {
				// selected tab double border
				g.drawLine(tabStart + 1, slantY, tabStart + 1, bottom);
				g.drawLine(tabStart + 1, slantY, innerLeft, top + 1);
				g.drawLine(tabStart + 1, slantY + 1, innerLeft + 1, top + 1);
				g.drawLine(innerLeft, top + 1, innerRight, top + 1);
				g.drawLine(innerRight, top + 1, tabEnd - 1, slantY);
				g.drawLine(innerRight - 1, top + 1, tabEnd - 1, slantY + 1);
				g.drawLine(tabEnd - 1, slantY, tabEnd - 1, bottom);
			} else {
				// bottom line under unselected tabs
				g.fillRect(tabStart - 1, bottom, tabEnd - tabStart + 3, 2);
			}
		}
		// fill in the right cap to the screen border
		g.setColor(outColor);
		// Extends the baseline from where the tab loop stopped to the right edge.
		g.fillRect(tabX, bottom, width - tabX, 2);
		
		g.setFont(oldFont);
		g.setColor(oldColor);
		return bottom + 2;
	}
	
	/**
	 * Draws a right-pointing triangle a third of the font height wide and half of it tall, centred
	 * on the text line starting at y, and returns the x just past it.
	 */
	private static int drawArrow(Graphics g, int x, int y) {
		int height = g.getFont().getHeight();
		y += height / 2;
		g.fillTriangle(
				x, y + height / 4,
				x, y - height / 4,
				x + height / 3, y);
		x += height / 3;
		return x;
	}
	
	/**
	 * Maps a formatting escape letter to a font: lowercase s, m and l all restore the default
	 * font's size, uppercase S, M and L pick small, medium and large, and b, i, u clear while B,
	 * I, U set the bold, italic and underline bits. Any other letter returns null so
	 * drawFormattedText tries its other escapes.
	 */
	private static Font applyFontStyle(Font currentFont, Font defaultFont, char modifier) {
		Font newFont = null;
		switch (modifier) {
		case 's':
			newFont = Font.getFont(currentFont.getFace(), currentFont.getStyle(), defaultFont.getSize());
			break;
		case 'm':
			newFont = Font.getFont(currentFont.getFace(), currentFont.getStyle(), defaultFont.getSize());
			break;
		case 'l':
			newFont = Font.getFont(currentFont.getFace(), currentFont.getStyle(), defaultFont.getSize());
			break;
		case 'S':
			newFont = Font.getFont(currentFont.getFace(), currentFont.getStyle(), Font.SIZE_SMALL);
			break;
		case 'M':
			newFont = Font.getFont(currentFont.getFace(), currentFont.getStyle(), Font.SIZE_MEDIUM);
			break;
		case 'L':
			newFont = Font.getFont(currentFont.getFace(), currentFont.getStyle(), Font.SIZE_LARGE);
			break;
		case 'b':
			newFont = Font.getFont(currentFont.getFace(), (currentFont.getStyle() & ~Font.STYLE_BOLD), currentFont.getSize());
			break;
		case 'B':
			newFont = Font.getFont(currentFont.getFace(), currentFont.getStyle() | Font.STYLE_BOLD, currentFont.getSize());
			break;
		case 'i':
			newFont = Font.getFont(currentFont.getFace(), (currentFont.getStyle() & ~Font.STYLE_ITALIC), currentFont.getSize());
			break;
		case 'I':
			newFont = Font.getFont(currentFont.getFace(), currentFont.getStyle() | Font.STYLE_ITALIC, currentFont.getSize());
			break;
		case 'u':
			newFont = Font.getFont(currentFont.getFace(), (currentFont.getStyle() & ~Font.STYLE_UNDERLINED), currentFont.getSize());
			break;
		case 'U':
			newFont = Font.getFont(currentFont.getFace(), currentFont.getStyle() | Font.STYLE_UNDERLINED, currentFont.getSize());
			break;
		default:
			// not a font modifier
			return null;
		}
		return newFont != null ? newFont : currentFont;
	}
	
	/**
	 * Reads 0x and exactly six hex digits at position i, case-insensitive, returning the RGB value
	 * or -1 when the text is too short, the prefix is missing or a digit is invalid; a bad digit
	 * ORs in -1, which keeps the result negative through later shifts. For \C0xFF8000 the result
	 * is 0xFF8000 and the caller skips all ten characters.
	 */
	private static int parseHexColor(String text, int i) {
		// parse hex color
		String prefix = "0x";
		int result = 0;
		if ((i + prefix.length() + 6) > text.length()) {
			return -1;
		}
		if (text.regionMatches(true, i, prefix, 0, prefix.length())) {
			for (int j = i + prefix.length(); j < i + prefix.length() + 6; j++) {
				int value = "0123456789abcdef".indexOf(Character.toLowerCase(text.charAt(j)));
				result <<= 4;
				result |= value;
			}
			return result >= 0 ? result : -1;
		} else {
			return -1;
		}
	}
	
	/**
	 * Draws time, in seconds, as MM:SS character by character, with a space instead of a leading
	 * zero below ten minutes: 125 shows as " 2:05". Negative times draw nothing, and the first
	 * digit stays a digit only up to 99 minutes.
	 */
	public static void drawTime(Graphics g, int time, int x, int y) {
		if (time < 0) {
			return;
		}
		Font f = g.getFont();
		char c;
		c = time < 600 ? ' ' : (char)('0' + (time / 60 / 10));
		g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
		x += f.charWidth(c);
		c = (char)('0' + ((time / 60) % 10));
		g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
		x += f.charWidth(c);
		c = ':';
		g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
		x += f.charWidth(c);
		c = (char)('0' + ((time % 60) / 10));
		g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
		x += f.charWidth(c);
		c = (char)('0' + (time % 10));
		g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
		x += f.charWidth(c);
	}
	
	/**
	 * Runs the formatter in width mode (nLines -1) at x = 7500, so escapes are interpreted and
	 * sized exactly as when drawn, then subtracts the start; the 15000 width keeps it from
	 * truncating.
	 */
	public final int stringWidth(Graphics g, String text) {
		// draws off-screen to measure
		return drawFormattedText(g, text, 7500, 0, 15000, -1) - 7500;
	}
	
	/**
	 * Draws text with inline backslash escapes and returns the final x when nLines is negative,
	 * otherwise the bottom y of everything drawn. With nLines below 2 the text stays on one line
	 * and stops before the first character that would reach the right edge; with 2 or more it
	 * wraps, and each wrap decrements nLines, so the last allowed line falls back to truncation.
	 * Font and colour changes from escapes are undone before returning.
	 */
	public final int drawFormattedText(Graphics g, String text, int x, int y, int width, int nLines) {
		if (text == null) {
			return y;
		}
		// Plain single-line text without escapes or newlines goes straight to drawString; this
		// quick path does not truncate at width.
		if ((nLines < 2) && (text.indexOf('\\') == -1) && (text.indexOf('\n') == -1)) {
			Font font = g.getFont();
			g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
			return nLines < 0 ? x + font.stringWidth(text) : y + font.getHeight();
		}
		Font defaultFont = g.getFont();
		int defaultColor = g.getColor();
		Font f = defaultFont;
		
		int lineHeight = f.getHeight();
		int startX = x;
		int rightEdge = x + width;
		// Halfway point of the line; a word starting past it that would overflow moves whole to
		// the next line.
		int alignmentEdge = startX + (int)(width * 50 / 100D);
		// lineBottom tracks the lowest edge on the current line, including taller fonts and
		// images; blockBottom keeps the lowest edge of earlier \E columns.
		int lineBottom = y + lineHeight;
		int blockBottom = lineBottom;
		
		// cycleLength is -1 outside a \R cycle; cycleOffset is the end time of the last \R slot
		// examined.
		int cycleLength = -1;
		int cycleOffset = -1;
		
		// True after a non-word character or an escape, meaning the next character starts a word
		// whose fit must be checked.
		boolean atWordStart = false;
		
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c != '\\') {
				int charWidth = f.charWidth(c);
				if (nLines < 2) {
					// Single-line mode: stop at the first character that would touch the edge.
					if (x + charWidth >= rightEdge) {
						break;
					}
				} else {
					if (x + charWidth > rightEdge) {
						atWordStart = false;
					} else if (atWordStart) {
						// Check if the word needs to be moved to the next line
						atWordStart = false;
						// Calculate the width of the word
						int testX = x + charWidth;
						// Measures the rest of the word plus one trailing punctuation mark;
						// cutoffs counts how many of those characters would end past the edge.
						int cutoffs = 0;
						int j = i + 1;
						while (j < text.length()) {
							char testC = text.charAt(j);
							if (CharClass.isWordChar(testC)) {
								testX += f.charWidth(testC);
								if (testX > rightEdge) {
									cutoffs++;
								}
								j++;
								continue;
							}
							if ((testC == '.') || (testC == ',') || (testC == ')') || (testC == ':') || (testC == '\'')) {
								testX += f.charWidth(testC);
								if (testX > rightEdge) {
									cutoffs++;
								}
							}
							break;
						}
						// Wrap before the word if the line is past its midpoint and the word
						// overflows, or if only 1 or 2 characters would overflow; longer overflows
						// break mid-word below. A space at the wrap point is consumed rather than
						// drawn at the start of the new line.
						if (((x >= alignmentEdge) && (testX > rightEdge)) || ((cutoffs > 0) && (cutoffs < 3))) {
							x = startX;
							nLines--;
							y = lineBottom;
							if (c == ' ') {
								i++;
							}
							continue;
						}
					}
					// Character-level wrap for anything that still does not fit.
					if (x + charWidth > rightEdge) {
						x = startX;
						nLines--;
						y = lineBottom;
						if (c == ' ') {
							i++;
							continue;
						}
					} else {
						atWordStart = !CharClass.isWordChar(c);
					}
				}
				g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
				x += charWidth;
				lineBottom = y + lineHeight > lineBottom ? y + lineHeight : lineBottom;
				i++;
				continue;
			}
			// A lone trailing backslash ends the text.
			if (i + 1 >= text.length()) {
				break;
			}
			// Every escape counts as a word boundary for the next character.
			atWordStart = true;
			char next = text.charAt(i + 1);
			Font newFont = applyFontStyle(f, defaultFont, next);
			if (newFont != null) {
				f = newFont;
				g.setFont(f);
				lineHeight = f.getHeight();
				i += 2;
				continue;
			} else if (next == 'C') {
				// On a malformed colour only the backslash is skipped and the rest is drawn as
				// text.
				int rgb = parseHexColor(text, i + 2);
				if (rgb != -1) {
					g.setColor(rgb);
					i += 10;
					continue;
				}
			} else if (next == 'c') {
				g.setColor(defaultColor);
				i += 2;
				continue;
			} else if (next == 'F') {
				// The \F...\f text is skipped here entirely; drawMarquee shows it separately.
				int j = text.indexOf("\\f", i);
				if (j != -1) {
					i = j + 2;
					continue;
				}
			} else if (next == 'R') {
				// On the first \R of a cycle, totals the durations of every \R marker from here to
				// the end of the text. A marker's duration is the digits after it when followed by
				// a space, as in "\R1500 "; otherwise it is PageTemplates.getLongDelay().
				if (cycleLength == -1) {
					// sum up the durations of all parts of the cycle
					cycleLength = 0;
					cycleOffset = 0;
					int j = i;
					int marker;
					while ((j < text.length()) && ((marker = text.indexOf("\\R", j)) != -1)) {
						j = marker + 2;
						int pause = 0;
						while ((j < text.length()) && (Character.isDigit(text.charAt(j)))) {
							pause = pause * 10 + (text.charAt(j) - '0');
							j++;
						}
						if ((j < text.length()) && (text.charAt(j) == ' ')) {
							cycleLength += pause;
							j++;
						} else {
							cycleLength += PageTemplates.getLongDelay();
						}
					}
					if (animationStartTime == 0) {
						resetAnimationTimer();
					}
				}
				i += 2;
				// Position within the cycle. With "\R1000 A\R2000 B\r", cycleLength is 3000; at
				// 1500 ms the first slot [0, 1000) misses, so drawing jumps to the second \R,
				// whose slot [1000, 3000) matches and B is drawn.
				int offset = (int)(System.currentTimeMillis() - animationStartTime) % cycleLength;
				int previousOffset = cycleOffset;
				int pause = 0;
				int j = i;
				while ((j < text.length()) && (Character.isDigit(text.charAt(j)))) {
					pause = pause * 10 + (text.charAt(j) - '0');
					j++;
				}
				// Digits without a following space are not consumed and get drawn as text, while
				// the slot still gets the long delay.
				if ((j < text.length()) && (text.charAt(j) == ' ')) {
					cycleOffset += pause;
					i = j + 1;
				} else {
					cycleOffset += PageTemplates.getLongDelay();
				}
				// show this part only while the cycle time is inside its slot
				if ((offset < cycleOffset) && (offset >= previousOffset)) {
					continue;
				}
				// Outside its slot the segment is skipped up to the next \R or \r, whichever comes
				// first, or to the end of the text.
				int next1 = text.indexOf("\\R", i);
				int next2 = text.indexOf("\\r", i);
				if ((next1 == -1) && (next2 == -1)) {
					i = text.length();
					continue;
				}
				i = (next2 != -1) && ((next1 == -1) || (next1 >= next2)) ? next2 : next1;
				continue;
			} else if (next == 'r') {
				// Closes the cycle so a later \R starts a new one with fresh totals.
				cycleLength = -1;
				i += 2;
				continue;
			} else if (next == 'n') {
				// Forces a line break by moving x to the right edge; the next character then wraps
				// or, in single-line mode, ends the text.
				x = rightEdge;
				i += 2;
				continue;
			} else if (next == '*') {
				// Arrow plus a backslash-width gap.
				x = drawArrow(g, x, y) + f.charWidth('\\');
				lineBottom = y + lineHeight > lineBottom ? y + lineHeight : lineBottom;
				i += 2;
				continue;
			} else if (next == 'P') {
				// Draws an image found by loadCachedImage inline and raises the line bottom to its
				// bottom; the text between the markers is passed unparsed as the cache key.
				int j = text.indexOf("\\p", i);
				if (j != -1) {
					Image image = loadCachedImage(text, i + 2, j);
					if (image != null) {
						g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
						x += image.getWidth();
						lineBottom = y + image.getHeight() > lineBottom ? y + image.getHeight() : lineBottom;
					}
					i = j + 2;
					continue;
				}
			} else if (next == 'E') {
				// start a new column at the current position
				blockBottom = lineBottom > blockBottom ? lineBottom : blockBottom;
				// Wrapped lines from here return to this x, not the original left edge;
				// blockBottom has kept the bottom of the earlier column.
				startX = x;
				alignmentEdge = x + (int)((rightEdge - startX) * 50 / 100D);
				lineBottom = y;
				i += 2;
				continue;
			} else if (next == 'T') {
				// Sets the remaining line budget from one character: 1 to 9 give 1 to 9 lines and
				// A to Z give 10 to 35, so \T1 switches to single-line truncation. Other
				// characters leave the escape to be drawn as text.
				String alphabet = "123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
				int index = i + 2 < text.length() ? alphabet.indexOf(Character.toUpperCase(text.charAt(i + 2))) : -1;
				if (index != -1) {
					nLines = index + 1;
					i += 3;
					continue;
				}
			} else if (next == '\\') {
				g.drawChar('\\', x, y, Graphics.TOP | Graphics.LEFT);
				x += f.charWidth('\\');
				lineBottom = y + lineHeight > lineBottom ? y + lineHeight : lineBottom;
				i += 2;
				continue;
			}
			// Unknown or failed escapes skip only the backslash; the following character is then
			// drawn normally.
			i++;
		}
		g.setColor(defaultColor);
		g.setFont(defaultFont);
		// Multi-column text ends at the lowest bottom of any column.
		int bottom = blockBottom > lineBottom ? blockBottom : lineBottom;
		return nLines < 0 ? x : bottom;
	}
	
	/**
	 * Draws a vertical scroll bar whose right edge is x, from y down to canvasHeight, and returns
	 * its width, or 0 when canvasHeight exceeds maxY because everything fits. sliderY and
	 * sliderHeight are updated as a side effect.
	 */
	public final int drawScrollBar(Graphics g, int scrollOffset, int maxY, int x, int canvasHeight, int y) {
		// remove scrollbars if necessary
		if (canvasHeight > maxY) {
			return 0;
		}
		int arrowColor = PageTemplates.getHighlightColor();
		int color = g.getColor();
		int dx = (trackGradient.length - sliderGradient.length) / 2;
		int sliderWidth = sliderGradient.length;
		int arrowWidth = 5;
		int arrowHeight = (sliderWidth - arrowWidth) / 2;
		// draw track
		int trackWidth = trackGradient.length;
		int trackX = x - trackWidth;
		int trackY = y;
		fillGradientBars(g, trackX, trackY, trackWidth, canvasHeight - trackY, trackGradient);
		// draw up arrow
		g.setColor(arrowColor);
		int arrowX = trackX + dx;
		int arrowTop = trackY + arrowHeight + 1;
		g.fillTriangle(
			arrowX, arrowTop + arrowWidth - 1,
			arrowX + sliderWidth - 1, arrowTop + arrowWidth - 1,
			arrowX + arrowWidth - 1, arrowTop);
		// draw top border line
		int topLine = trackY + sliderWidth + 1;
		g.setColor(sliderGradient[0]);
		g.drawLine(trackX, topLine, x, topLine);
		// draw slider
		int scrollTop = topLine + 4;
		int borderSize = sliderWidth + 4 + 1;
		int scrollSize = canvasHeight - scrollTop - borderSize;
		int scrollRange = maxY - scrollTop - borderSize;
		int sliderStart = scrollOffset * scrollSize / scrollRange;
		int sliderEnd = scrollSize * scrollSize / scrollRange;
		// Length is at least 2 and is trimmed so the slider ends no more than one pixel past the
		// track.
		sliderEnd = sliderEnd < 2 ? 2 : sliderStart + sliderEnd > scrollSize ? scrollSize - sliderStart + 1 : sliderEnd;
		sliderY = scrollTop + sliderStart;
		sliderHeight = sliderEnd;
		fillGradientBars(g, arrowX + 1, sliderY, sliderGradient.length - 2, sliderHeight, sliderGradient);
		// draw bottom border line
		int bottomLine = scrollTop + scrollSize + 4;
		g.setColor(sliderGradient[0]);
		g.drawLine(trackX, bottomLine, x, bottomLine);
		// draw down arrow
		g.setColor(arrowColor);
		int arrowBottom = bottomLine + arrowHeight + 1;
		g.fillTriangle(
				arrowX, arrowBottom,
				arrowX + sliderWidth - 1, arrowBottom,
				arrowX + arrowWidth - 1, arrowBottom + arrowWidth - 1);
		g.setColor(color);
		return trackWidth;
	}
	
	/**
	 * Fills columns left to right with one gradient entry each; columns beyond the array reuse its
	 * last entry.
	 */
	private static void fillGradientBars(Graphics g, int x, int y, int width, int height, int[] gradient) {
		int oldColor = g.getColor();
		for (int ix = 0; ix < width; ix++) {
			g.setColor(gradient[ix < gradient.length ? ix : gradient.length - 1]);
			g.drawLine(x + ix, y, x + ix, y + height - 1);
		}
		g.setColor(oldColor);
	}
	
	/**
	 * Fills rows with a vertical blend: row iy maps to stop i1 plus fraction i2/(height-1), mixing
	 * each RGB channel linearly. With 3 stops and height 5, row 1 is halfway between stops 0 and 1
	 * and row 2 is exactly stop 1. height must be at least 2, since it divides by height-1; wedge
	 * insets the first rows by a shrinking margin, giving slanted top corners.
	 */
	private static void fillGradient(Graphics g, int x, int y, int width, int height, int[] gradient, int wedge) {
		int oldColor = g.getColor();
		int edge = wedge;
		for (int iy = 0; iy < height; iy++) {
			int i1 = iy * (gradient.length - 1) / (height - 1);
			int i2 = iy * (gradient.length - 1) % (height - 1);
			int color1 = gradient[i1];
			int color2 = (i1 + 1) < gradient.length ? gradient[i1 + 1] : gradient[i1];
			int color = 
					// RR
					((((0xff & (color2 >> 16)) * i2 + (0xff & (color1 >> 16)) * ((height - 1) - i2)) / (height - 1)) << 16)
					// GG
					| ((((0xff & (color2 >> 8)) * i2 + (0xff & (color1 >> 8)) * ((height - 1) - i2)) / (height - 1)) << 8)
					// BB
					| ((((0xff & (color2 >> 0)) * i2 + (0xff & (color1 >> 0)) * ((height - 1) - i2)) / (height - 1)) << 0);
			g.setColor(color);
			g.drawLine(x + edge, y + iy, x + width - 1 - edge * 2, y + iy);
			edge = edge > 0 ? edge - 1 : 0;
		}
		g.setColor(oldColor);
	}
	
	/**
	 * Solid counterpart of fillGradient with the same wedge insets, used for the selected tab.
	 */
	private static void fillLines(Graphics g, int x, int y, int width, int height, int color, int wedge) {
		int oldColor = g.getColor();
		int edge = wedge;
		g.setColor(color);
		for (int iy = 0; iy < height; iy++) {
			g.drawLine(x + edge, y + iy, x + width - (edge * 2) - 1, y + iy);
			edge = edge > 0 ? edge - 1 : 0;
		}
		g.setColor(oldColor);
	}
	
	/**
	 * Fills progress percent of width with the gradient, centres optional italic black text and
	 * frames the full width. On devices flagged by Device.useBlackProgressFrame the frame is black
	 * while the now-playing screen is current. Negative progress draws nothing.
	 */
	public final void drawProgressBar(Graphics g, int x, int y, int width, int height, int progress, String text, int[] gradient) {
		if (progress < 0) {
			return;
		}
		int oldColor = g.getColor();
		Font oldFont = g.getFont();
		fillGradient(g, x, y, progress * width / 100, height, gradient, 0);
		if (text != null) {
			g.setFont(italicFont);
			g.setColor(PageTemplates.getBlackColor());
			g.drawString(text, x + width / 2 - stringWidth(g, text) / 2, y, Graphics.TOP | Graphics.LEFT);
		}
		if (Device.useBlackProgressFrame()) {
			Displayable currentMenu = Display.getDisplay(JukeBox.m_this).getCurrent();
			if (currentMenu instanceof AppState.NowPlayingScreen) {
				g.setColor(0x000000);
			} else {
				g.setColor(PageTemplates.getLinkColor());
			}
		} else {
			g.setColor(PageTemplates.getLinkColor());
		}
		g.drawRect(x, y, width, height);
		g.setFont(oldFont);
		g.setColor(oldColor);
	}
	
	/**
	 * Draws a full-width bar in gradient, then overlays the clamped progress in blendGradient.
	 */
	public final void drawDualProgressBar(Graphics g, int x, int y, int width, int height, int progress, String text, int[] gradient, int[] blendGradient) {
		if (progress < 0) {
			return;
		}
		progress = progress > 100 ? 100 : progress;
		drawProgressBar(g, x, y, width, height, 100, null, gradient);
		drawProgressBar(g, x, y, width, height, progress, text, blendGradient);
	}
	
	/**
	 * Draws elapsed time at x, total time after the bar and a progress bar between, returning the
	 * new sliderReady, which the caller must keep. While settingProgress is true the flag flips on
	 * each call and the drag gradient is drawn only on calls where it was true, so the bar
	 * alternates looks on successive repaints. Negative percentage draws nothing and returns the
	 * flag unchanged.
	 */
	public final boolean drawTimeSlider(Graphics g, int x, int y, int width, int height, boolean sliderReady, boolean settingProgress, int elapsedTime, int totalTime, int percentage, int[] progressGradient, int[] sliderGradient, int[] dragGradient) {
		if (percentage < 0) {
			return sliderReady;
		}
		drawTime(g, elapsedTime, x, y);
		int progressX = x + stringWidth(g, "00.00");
		int progressY = y;
		// The bar is inset by the left margin on both sides, leaving room on the right for the
		// total time.
		int progressWidth = (width - progressX) - progressX;
		int progressHeight = height;
		drawTime(g, totalTime, progressX + progressWidth + 0, y);
		drawDualProgressBar(g, progressX, progressY, progressWidth, progressHeight, percentage, null, progressGradient, sliderGradient);
		if (settingProgress) {
			if (sliderReady) {
				drawDualProgressBar(g, progressX, progressY, progressWidth, progressHeight, percentage, null, progressGradient, dragGradient);
			}
			if (!sliderReady) {
				sliderReady = true;
			} else {
				sliderReady = false;
			}
		}
		return sliderReady;
	}
	
	/**
	 * Draws a vertical volume meter: an optional box with a 3-pixel drop shadow, the volume icon
	 * with a dotted separator when available, an up triangle, five stacked segments that narrow
	 * toward the bottom, and a down triangle. Each segment is 3/20 of the remaining height in
	 * 1-pixel rows, and a row takes litColor when level exceeds its threshold.
	 */
	public static void drawEqualizerBar(Graphics g, int x, int y, int height, int width, int level, boolean framed, int litColor) {
		int oldColor = g.getColor();
		// draw border and behind
		if (framed) {
			g.setColor(PageTemplates.getLinkColor());
			g.fillRect(x + 3, y + 3, width, height);
			g.drawRect(x, y, width, height);
			g.setColor(fillColor);
			g.fillRect(x, y, width, height);
			g.setColor(PageTemplates.getLinkColor());
			g.drawRect(x, y, width, height);
			g.setColor(fillColor);
		}
		// draw header and move start height down
		if (volumeIcon != null) {
			int borderWidth = 2;
			y += borderWidth;
			g.drawImage(volumeIcon, x + (width - volumeIcon.getWidth()) / 2, y, Graphics.TOP | Graphics.LEFT);
			y += volumeIcon.getHeight();
			height -= volumeIcon.getHeight() + borderWidth;
			// draw border
			int oldStrokeStyle = g.getStrokeStyle();
			g.setColor(PageTemplates.getLinkColor());
			g.setStrokeStyle(Graphics.DOTTED);
			g.drawLine(x + borderWidth, y, x + width - (borderWidth * 2), y);
			g.setStrokeStyle(oldStrokeStyle);
			// move border down
			y += 4;
			height -= 4;
		}
		// draw top triangle
		g.setColor(PageTemplates.getLinkColor());
		int borderSize = 3;
		y += 4;
		g.fillTriangle(x + width / 2 - borderSize, y, x + width / 2 + borderSize, y, x + width / 2, y - 4);
		y += 2;
		height -= 12;
		int eqHeight = 5;
		int equalizerHeight = 3 * height / 20;
		int equalizerGap = height / eqHeight;
		for (int i = 0; i < eqHeight; i++) {
			for (int adjustedHeight = 0; adjustedHeight < equalizerHeight; adjustedHeight++) {
				// Row threshold from 0 to 99: segment i covers a 20-point band with the top
				// segment highest, and rows step down within it. With 6 rows per segment and level
				// 50, the middle segment's rows get 56, 53, 50, 46, 43, 40, so the top three stay
				// silver and the lower three are lit.
				int equalizerBoxLevel = 100 * (equalizerHeight - adjustedHeight - 1) / (equalizerHeight * eqHeight) + 100 * (eqHeight - i - 1) / eqHeight;
				g.setColor(equalizerBoxLevel >= level ? PageTemplates.getSilverColor() : litColor);
				g.fillRect(x + (i + 1) * width / 8, y + adjustedHeight + i * equalizerGap, width - (i + 2) * width / 8, 1);
			}
		}
		// draw bottom triangle
		g.setColor(PageTemplates.getLinkColor());
		// The bottom triangle sits after all five segment gaps, independent of the segment row
		// height.
		int bottomY = y + eqHeight * equalizerGap;
		g.fillTriangle(x + width / 2 - borderSize, bottomY, x + width / 2 + borderSize, bottomY, x + width / 2, bottomY + 4);
		g.setColor(oldColor);
	}
	
	public static void drawVolumeText(Graphics g, int startY, int volLevel) {
		int oldColor = g.getColor();
		String string = "Vol : " + Integer.toString(volLevel) + " %";
		g.drawString(string, 0, startY, Graphics.TOP | Graphics.LEFT);
		g.setColor(oldColor);
	}
	
	/**
	 * Draws a three-line popup list starting at topItem, wrapping around the end of menuItems,
	 * with a highlight bar on the row at selectedOffset and triangles above and below; fewer than
	 * two items draw nothing.
	 */
	public final void drawCarousel(Graphics g, int x, int y, int width, int height, int selectedOffset, int topItem, UrlHelper[] menuItems) {
		// there must be at least 2 selectable items on what we're looking at to need to scroll
		if (menuItems.length <= 1) {
			return;
		}
		int oldColor = g.getColor();
		int lineHeight = g.getFont().getHeight();
		g.setColor(PageTemplates.getLinkColor());
		g.fillRect(x + 3, y + 3, width, height);
		g.setColor(fillColor);
		g.fillRect(x, y, width, height);
		g.setColor(PageTemplates.getLinkColor());
		g.drawRect(x, y, width, height);
		int startY = y + lineHeight / 2;
		int endY = startY + selectedOffset * lineHeight;
		// highlight selection
		g.setColor(highlightColor);
		drawGradientBar(g, x, endY, width, lineHeight);
		// draw each item of the viewable menu
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		// Items are clipped to the box and the caller's clip is restored afterwards.
		g.setClip(x, y, width, height);
		int i = topItem;
		int maxItems = i + 3;
		while (i < maxItems) {
			UrlHelper menuItem = menuItems[i % menuItems.length];
			g.setColor((i == (topItem + selectedOffset)) ? selectedColor : textColor);
			startY = drawFormattedText(g, menuItem.displayName, x + 3, startY, width - 3, 1);
			i++;
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		// draw up and down arrows
		{
			int borderSize = 3;
			int borderHeight = y + lineHeight / 2 - borderSize;
			g.setColor(PageTemplates.getLinkColor());
			g.fillTriangle(
				x + width / 2 - borderSize, borderHeight,
				x + width / 2 + borderSize, borderHeight,
				x + width / 2, borderHeight - 4);
			
			// The lower arrow sits three lines plus margins below the upper one, matching the
			// three rows drawn.
			int arrowDistance = 3 * lineHeight + 6;
			
			g.fillTriangle(
					x + width / 2 - borderSize, borderHeight + arrowDistance,
					x + width / 2 + borderSize, borderHeight + arrowDistance,
					x + width / 2, borderHeight - 4 + arrowDistance + 8);
		}
		g.setColor(oldColor);
	}
	
	public static void drawImageFrame(Graphics g, int imgX, int imgY, Image image) {
		int oldColor = g.getColor();
		g.drawImage(image, imgX, imgY, Graphics.TOP | Graphics.LEFT);
		g.setColor(PageTemplates.getMutedColor());
		g.drawRect(imgX, imgY, image.getWidth(), image.getHeight());
		g.setColor(oldColor);
	}
	
	/**
	 * Finds the first \F...\f pair and copies its contents into marqueeText, replacing the stored
	 * string only when the contents differ; returns false when either marker is missing.
	 */
	private static boolean hasMarqueeText(String text) {
		int start = text.indexOf("\\F", 0);
		if (start == -1) {
			return false;
		}
		int end = text.indexOf("\\f", start);
		if (end == -1) {
			return false;
		}
		if ((marqueeText.length() != ((end - (start + 2)))) || (!marqueeText.regionMatches(false, 0, text, start + 2, end - (start + 2)))) {
			marqueeText = text.substring(start + 2, end);
		}
		return true;
	}
	
	/**
	 * Draws the \F...\f text as a tooltip box centred near x at line y, wrapping to at most 5
	 * lines, and returns the y just below it; text without the markers returns y unchanged. The
	 * left edge stays right of leftX plus an arrow's width and the right edge at maxX minus the
	 * border; the box shifts left when the text needs more width and shrinks to fit short text.
	 */
	public final int drawMarquee(Graphics g, int leftX, int maxX, int x, int y, String text) {
		if (text == null) {
			return y;
		}
		if (!hasMarqueeText(text)) {
			return y;
		}
		int borderSize = 2;
		Font f = g.getFont();
		int arrowWidth = f.charWidth('Z');
		int lowerLimit = leftX + stringWidth(g, "\\*") - arrowWidth / 2;
		int totalWidth = stringWidth(g, marqueeText);
		int half = totalWidth / 2;
		int upperLimit = maxX - borderSize;
		int l = x - borderSize - half > lowerLimit ? x - borderSize - half : lowerLimit;
		int w = upperLimit - l;
		int textX = l + borderSize;
		int textWidth = w - borderSize - borderSize;
		if (totalWidth > textWidth) {
			int abandonedWidth = totalWidth - textWidth;
			l = l - abandonedWidth > lowerLimit ? l - abandonedWidth : lowerLimit;
			w = upperLimit - l;
			textX = l + borderSize;
			textWidth = w - borderSize - borderSize;
		}
		if (totalWidth < textWidth) {
			textWidth = totalWidth;
			w = totalWidth + borderSize + borderSize;
		}
		int oldColor = g.getColor();
		// This first pass only measures the height; the background drawn next covers it before the
		// text is drawn again on top.
		int bottom = drawFormattedText(g, marqueeText, textX, y, textWidth, 5);
		int h = bottom - y;
		// lighten the border color for the background
		g.setColor(tooltipBorderColor);
		int borderRed = g.getRedComponent();
		int borderGreen = g.getGreenComponent();
		int borderBlue = g.getBlueComponent();
		int brightnessStep = 75;
		// Each channel moves 75% of the way to white: a channel of 100 becomes 100 + 155*75/100 =
		// 216.
		borderRed += (255 - borderRed) * brightnessStep / 100;
		borderGreen += (255 - borderGreen) * brightnessStep / 100;
		borderBlue += (255 - borderBlue) * brightnessStep / 100;
		g.setColor(borderRed, borderGreen, borderBlue);
		g.fillRect(l, y, w, h);
		g.setColor(tooltipBorderColor);
		g.drawRect(l, y, w, h);
		g.setColor(tooltipTextColor);
		drawFormattedText(g, marqueeText, textX, y, textWidth, 5);
		g.setColor(oldColor);
		return bottom + 1;
	}
	
	/**
	 * Fills a band of height menuOffset ending at startMenuOffset and returns its top y.
	 */
	public static int drawFooterBar(Graphics graphics, int canvasWidth, int startMenuOffset, int menuOffset, int color) {
		int oldColor = graphics.getColor();
		graphics.setColor(color);
		graphics.fillRect(0, startMenuOffset - menuOffset, canvasWidth, menuOffset);
		graphics.setColor(oldColor);
		return startMenuOffset - menuOffset;
	}
	
	/**
	 * Rotates one label slot by labelOffset mod 3: 0 shows primary, 1 shows secondary unless
	 * empty, 2 shows the duration as MM:SS unless zero, with primary as the fallback. secondary
	 * must not be null.
	 */
	public static void drawLabel(Graphics g, int x, int y, String primary, String secondary, int duration, int labelOffset) {
		int index = labelOffset % 3;
		if (index == 1 && !secondary.equals("")) {
			g.drawString(secondary, x, y, Graphics.TOP | Graphics.LEFT);
		} else if (index == 2 && duration != 0) {
			drawTime(g, duration, x, y);
		} else {
			g.drawString(primary, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * Only ListCanvas instances resolve keys, through their model's attributes; other canvases get
	 * null.
	 */
	private String lookupString(String key) {
		if (this instanceof ListCanvas) {
			ListCanvas listCanvas = (ListCanvas)this;
			{
				return Attribute.findValueJoined(listCanvas.model.attributes, key);
			}
		} else {
			return null;
		}
	}
	
	// Images are cached by key
	private Image loadCachedImage(String text, int start, int end) {
		// The text from start to end is either a key alone or a key, a space and encoded image
		// data. A cached key matches case-insensitively when followed by end or a space, so inline
		// data is decoded only the first time it is seen.
		for (int i = 0; i < imageKeys.size(); i++) {
			String testKey = (String) imageKeys.elementAt(i);
			int keyEnd = start + testKey.length();
			if (text.regionMatches(true, start, testKey, 0, testKey.length()) && (keyEnd == end || (keyEnd < end && text.charAt(keyEnd) == ' '))) {
				return (Image) imageCache.elementAt(i);
			}
		}
		Image image;
		String key;
		// Without a space before end, the key's value from lookupString is decoded with Codec when
		// present, or else the resource /key is loaded.
		int base64Marker = text.indexOf(" ", start);
		if ((base64Marker == -1) || (base64Marker >= end)) {
			key = text.substring(start, end);
			if (lookupString(key) != null) {
				byte[] imgData = Codec.decode(lookupString(key));
				image = loadImageFromBytes(imgData, 0, imgData.length);
			} else {
				image = loadImage("/" + key);
			}
		} else {
			byte[] imgData = Codec.decode(text.substring(base64Marker + 1, end));
			image = loadImageFromBytes(imgData, 0, imgData.length);
			key = text.substring(start, base64Marker);
		}
		// Failed loads are cached as null too, so they are not retried; entries are never removed.
		imageKeys.addElement(key);
		imageCache.addElement(image);
		return image;
	}
	
	/**
	 * Only brings the next timer repaint earlier; a time later than the current nextRepaint is
	 * ignored.
	 */
	public final void delayRepaint(int time) {
		long repaintTime = System.currentTimeMillis() + time;
		if (repaintTime < nextRepaint) {
			nextRepaint = repaintTime;
		}
	}
	
	public final void resetScrollTimer() {
		scrollStartTime = System.currentTimeMillis();
	}
	
	public final void resetAnimationTimer() {
		animationStartTime = System.currentTimeMillis();
	}
	
	/**
	 * Draws one line and returns its bottom y. Text narrower than w is drawn in place; wider text
	 * scrolls left at w pixels per 5 seconds, drawn twice with a three-character gap so a second
	 * copy follows the first.
	 */
	public final int drawScrollingText(Graphics g, String text, int x, int y, int w, boolean fillWidth) {
		int textWidth = stringWidth(g, text);
		if (textWidth < w) {
			return drawFormattedText(g, text, x, y, 15000, 1);
		}
		int gap = 3 * g.getFont().charWidth('Z');
		long currentTimeModTotal;
		if (fillWidth) {
			// In fillWidth mode the value is negative for the first 5 seconds, which shifts the
			// text right: it starts one full width w to the right and slides into place before
			// scrolling.
			currentTimeModTotal = System.currentTimeMillis() - scrollStartTime - 5000;
			if (currentTimeModTotal >= 0) {
				// Period is the time to move one text width plus the gap: w = 100, text 150 and
				// gap 15 give 8250 ms.
				currentTimeModTotal %= (textWidth + gap) * 5000 / w;
			}
		} else {
			// Otherwise the text holds still for half a second before scrolling.
			long elapsed = System.currentTimeMillis() - scrollStartTime - 500;
			if (elapsed < 0) {
				elapsed = 0;
			}
			currentTimeModTotal = elapsed % ((textWidth + gap) * 5000 / w);
		}
		int endX = drawFormattedText(g, text, (int)(x - w * currentTimeModTotal / 5000L), y, 15000, -1);
		return drawFormattedText(g, text, endX + gap, y, 15000, 1);
	}
	
	public final void drawLoadingSpinner(Graphics g, int x, int y, int size, int width) {
		if (size <= 0) {
			return;
		}
		int oldColor = g.getColor();
		long elapsed = System.currentTimeMillis() - scrollStartTime;
		// The modulus works out to 10000 for any width other than 5, so the dots sweep from x to x
		// + width every 10 seconds: 2500 ms in, with width 100, the first dot is at x + 25.
		int dotX = (int) (x + width * (elapsed % ((width - 5) * 10000 / (width - 5))) / 10000L);
		g.setColor(PageTemplates.getFocusColor());
		for (int i = 0; i < 3; i++) {
			g.fillArc(dotX + i * size, y, size, size, 0, 360);
		}
		g.setColor(oldColor);
	}
	
	// Gradient bar
	public static void drawGradientBar(Graphics graphics, int barX, int startY, int barWidth, int barHeight) {
		fillGradient(graphics, barX, startY, barWidth, barHeight, PageTemplates.getStripeColors(), 0);
	}
	
	public abstract void pauseApplication();
	
	public abstract void commandAction(Command command, Displayable displayable);
	
	/**
	 * Returns 0 when the platform rejects the key code instead of propagating its exception.
	 */
	public int getGameAction(int keyCode) {
		int action = 0;
		try {
			action = super.getGameAction(keyCode);
		} catch (Exception e) {
		}
		return action;
	}
	
	static {
		// One timer for the whole class, started when the class loads: after 100 ms and then every
		// 500 ms it repaints whichever Canvas is current and calls AppState.instance.tick(). For a
		// current WidgetCanvas both steps are skipped until its nextRepaint time, which is then
		// set 500 ms ahead.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public final void run() {
				Display display = Display.getDisplay(JukeBox.m_this);
				Displayable currentMenu = display.getCurrent();
				long t = System.currentTimeMillis();
				if ((currentMenu instanceof WidgetCanvas) && (t < ((WidgetCanvas)currentMenu).nextRepaint)) {
					return;
				}
				if (currentMenu instanceof Canvas) {
					((Canvas)currentMenu).repaint();
				}
				if (AppState.instance != null) {
					AppState.instance.tick();
				}
				if (currentMenu instanceof WidgetCanvas) {
					((WidgetCanvas)currentMenu).nextRepaint = t + 500;
				}
			}
		}, 100L, 500L);
	}
}
