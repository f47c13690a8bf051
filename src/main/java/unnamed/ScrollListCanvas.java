package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ScrollListCanvas extends Canvas 
{
	// Font of the title bar.
	private static final Font headerFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	// Width of the scroll bar: a quarter of the title font height, at least 4.
	public static final int scrollBarWidth;
	
	static
	{
		int quarter = headerFont.getHeight() / 4;
		scrollBarWidth = quarter > 4 ? quarter : 4;
	}
	
	// A callback for selection and key events.
	public ListListener listener;
	
	// The title or null for no title.
	private String title;
	
	// Whether painting is suspended.
	public boolean paused = false;
	
	// Icons which can be rendered to the left of the text.
	public TileSheet iconSet = null;
	
	// Selected and top indices.
	public int selectedIndex = 0;
	public static final ItemStyle itemStyle = new ItemStyle();
	private int savedSelected = 0, savedTop = 0;
	private int topIndex = 0;
	
	// Size passed to the list fonts.
	public int fontSize = Font.SIZE_MEDIUM;
	
	// Colors and spacing.
	private int bgColor = 0xFFFFFF, highlightColor = 0x808080;
	public int spacing = 0;
	private int textColor = 0x000000;
	
	// Selection mode; 3 scrolls the view along with the selection and shows no highlight.
	public int mode = 2;
	
	// Fonts.
	private Font fontPlain, fontBold, fontItalic;
	
	// The last time the user clicked on the element.
	private static long lastClickTime = 0;
	
	// Position of last press and thumb.
	private static int pressY = -1, pressX = -1;
	private static int dragStartTop = -1, thumbTop = -1, thumbBottom = -1;
		
	// Off-screen bitmap used when the canvas isn't double buffered.
	public static Image backBuffer = null;
	
	// Constructors.
	public ScrollListCanvas(String t) 
	{
		// Set basic properties.
		setTitle(t);
		
		textColor = 0x000000; bgColor = 0xFFFFFF;
		
		// Default font size and mode.
		fontSize = Font.SIZE_MEDIUM;
		mode = 2;
		
		createFonts();
	}
	
	/**
	* Fills the style with the appearance of the item at the index.
	*/
	public abstract void populateItem(int index, ItemStyle style);
	
	/**
	 * @return Total number of items.
	 */
	public abstract int getItemCount();
	
	// Returns the list font for a style index; other values get a system font
	// of that style.
	public final Font getFont(int style) 
	{
		switch (style) 
		{
			case Font.STYLE_PLAIN: return fontPlain;
			case Font.STYLE_BOLD: return fontBold;
			case Font.STYLE_ITALIC: return fontItalic;
	    	default: return Font.getFont(Font.FACE_SYSTEM, style, fontSize);
		}
	}
	
	public final int getViewportHeight() 
	{
		return getViewHeight() - getTitleHeight();
	}
	
	//! Style.
	public final void setFontSize(int newSize) 
	{
		if (fontSize == newSize) 
		{
			return;
		}
		
		fontSize = newSize;
		createFonts();
		
		ensureSelectionVisible();
		requestRepaint();
	}
	
	public void setColors(int newText, int newBG, int newHL, int spacing) 
	{
		this.textColor = newText;
		this.bgColor = newBG;
		this.highlightColor = newHL;
		this.spacing = spacing;
		
		repaint();
	}
	
	private void createFonts() 
	{
		fontPlain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
		fontBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, fontSize);
		fontItalic = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, fontSize);
	}
	
	public final int getVisibleItemCount() 
	{
		// Find out how many items fit.
		int count = getItemCount(), visibleCount = 0, y = 0, viewHeight = getViewportHeight(), 
			topIndex = this.topIndex;
		
		if (count == 0) 
		{
			return 0;
		}
		
		// Top should be of reasonable size.
		if (topIndex < 0) 
		{
			topIndex = 0;
		}
		
		if (topIndex >= count) 
		{
			topIndex = count - 1;
		}
		
		for (int i = topIndex; i < count - 1; i++) 
		{
			if ((y += getItemHeight(i)) > viewHeight) 
			{
				return visibleCount;
			}
			
			visibleCount++;
		}
		// The rest fits; count how many items fit from the bottom of the list.
		int fitCount = 0;
		for (int y2 = viewHeight, i = count - 1; i >= 0 && (y2 -= getItemHeight(i)) >= 0; i--) 
		{
			fitCount++;
 		}
		
		return fitCount;
	}
	
	// The height of an item which may not be equal to the default.
	public int getItemHeight(int index) 
	{
 		int fontHeight = getDefaultItemHeight(), iconHeight = iconSet != null ? iconSet.tileHeight + 1 : 0;
		
 		return fontHeight > iconHeight ? fontHeight : iconHeight;
	}
	
	// Repaints unless paused.
	public final void requestRepaint() 
	{
		if (paused) 
		{
			return;
		}
		
		repaint();
	}
	
	//! Attributes.
	public final void setMode(int newMode) 
	{
		if (mode == newMode) 
		{
			return;
		}
		
		mode = newMode; requestRepaint();
	}
	
	public final void setIconSet(TileSheet iconSet) 
	{
		this.iconSet = iconSet;
		
		requestRepaint();
	}
	
	public final void clampSelection() 
	{
		if (selectedIndex < 0) 
		{
			selectedIndex = 0;
		}
		
		if (selectedIndex >= getItemCount() - 1) 
		{
			selectedIndex = getItemCount() - 1;
		}
	}
	
	public final void ensureSelectionVisible() 
	{
		int count = getItemCount();
		int visibility = getVisibleItemCount();
		
		if (count == 0) 
		{
			topIndex = 0;
			return;
		}
		
		if (selectedIndex >= topIndex + visibility - 1) 
		{
			topIndex = selectedIndex - visibility + 1;
		}      
		
		if (selectedIndex < topIndex) 
		{
			topIndex = selectedIndex;
		}
		
		// Prevent scrolling beyond the bounds of the list.
		if (count - topIndex <= visibility) 
		{
			topIndex = count > visibility ? count - visibility : 0;
		}
		
		if (topIndex < 0) 
		{
			topIndex = 0;
		}
	}
	
	public final boolean isItemVisible(int index) 
	{
		return (index >= topIndex) && (index <= topIndex + getVisibleItemCount());
	}
	
	//! Selection setting and notification.
	public final void saveState() 
	{
		this.savedSelected = this.selectedIndex;
		this.savedTop = topIndex;
	}
	
	public final void notifyIfChanged() 
	{
		if (savedSelected != this.selectedIndex || savedTop != topIndex) 
		{
			requestRepaint();
			if (listener != null) 
			{
				listener.onSelectionChanged(this);
			}
		}
	}
	
	public void moveSelection(int byDelta, boolean allowScroll) 
	{
		saveState();
		if (allowScroll && mode == 3) 
		{
			topIndex += byDelta;
		}
		this.selectedIndex += byDelta;
		clampSelection();
		ensureSelectionVisible();
		notifyIfChanged();
	}
	
	// Called when an item is activated.
	public void onSelect() {}
	
	//! Key events.
	private void handleGameKey(int key) 
	{
		try 
		{
			switch (getGameAction(key)) 
			{
				case Canvas.UP:
					moveSelection(-1, false); break;
				case Canvas.DOWN:
					moveSelection(1, false); break;
				case Canvas.FIRE:
					onSelect();
					if (listener != null) 
					{
						listener.onItemSelected(this);
					}
					break;
				default:
			}
		} 
		catch (Exception e) 
		{
			return;
		}
		
		switch (key) 
		{
			case KEY_NUM3:
				moveSelection(-getVisibleItemCount(), false);
				break;
			case KEY_NUM9:
				moveSelection(getVisibleItemCount(), false);
				break;
			case KEY_NUM1:
				saveState();
				topIndex = 0;
				selectedIndex = 0;
				notifyIfChanged();
				break;
			case KEY_NUM7:
				saveState();
				selectedIndex = getItemCount() - 1;
				ensureSelectionVisible();
				notifyIfChanged();
				break;
			default:
		}
	}
	
	// Events: 1 = pressed, 2 = repeated, 3 = released.
	public final void handleKey(int keyCode, int event) 
	{
		switch (event) 
		{
	    	case 2:
	    		handleGameKey(keyCode);
	    		break;
	    	case 1:
	    		handleGameKey(keyCode);
		}
		if (listener != null) 
		{
	    	listener.onKey(this, keyCode, event);
		}
	}
	
	public final void keyPressed(int keyCode) 
	{
		handleKey(keyCode, 1);
	}
	
	public final void keyRepeated(int keyCode) 
	{
		handleKey(keyCode, 2);
	}
	
	public final void keyReleased(int keyCode) 
	{
		handleKey(keyCode, 3);
	}
	
	//! Pointer events.
	/**
	 * Scrolls the list while the scroll bar thumb is dragged.
	 */
	public final void pointerDragged(int x, int y) 
	{
		if (dragStartTop == -1) 
		{
			return;
		}
		
		// Find the ratio of viewport to thumb bar.
		int viewHeight = getViewHeight() - getTitleHeight(); 
		int itemCount = getItemCount(), visibleCount = getVisibleItemCount();
		
		if (itemCount == visibleCount) 
		{
			return;
		}
		
		saveState();
		this.topIndex = dragStartTop + itemCount * (y - pressY) / viewHeight;
		
		if (this.topIndex < 0) 
		{
			this.topIndex = 0;
		}
		
		if (this.topIndex > itemCount - visibleCount) 
		{
			this.topIndex = itemCount - visibleCount;
		}
		
		notifyIfChanged();
	}
	
	
	//! Click handling.
	public boolean isClickIgnored(int x) 
	{
		return false;
	}
	
	public static int abs(int value) 
	{
		return value < 0 ? -value : value;
	}
	
	public final void pointerPressed(int x, int y) 
	{
		int elementStart = getTitleHeight();
		// Check where a click falls.
		if (x >= getViewWidth() - 3 * scrollBarWidth) 
		{
			if (thumbTop <= y && y < thumbBottom) 
			{
				pressY = y;
				dragStartTop = this.topIndex;
			}
			return;
		}
		
		dragStartTop = -1;
		int itemCount = getItemCount();
		for (int i = this.topIndex; i < itemCount; i++) 
		{
			int elementEnd = elementStart + getItemHeight(i);
			if (elementStart <= y && y < elementEnd) 
			{
				setSelected(i);
				if (!isClickIgnored(x)) 
				{
					long time = System.currentTimeMillis();
					// A second click close in time and place activates the item.
					if ((time - lastClickTime) < 500 
						&& abs(x - pressX) < 10
						&& abs(y - pressY) < 10) 
					{
						onSelect();
						if (listener != null) 
						{
							listener.onItemSelected(this);
						}
					}
					lastClickTime = time;
				}
				break;
			}
			elementStart = elementEnd;
		}
		pressX = x;
		pressY = y;
	}
	
	//! Other.
	public final void setTitle(String s) 
	{
		if (title != null && title.equals(s)) 
		{
			return;
		}
		title = s == null ? null : new String(s);
		repaint();
	}
	
	//! Scrolling.
	public final void scrollTo(int index) 
	{				
		saveState();
		this.topIndex = index;
		selectedIndex = index;
		ensureSelectionVisible();
		notifyIfChanged();
	}
	
	public final void setSelected(int index) 
	{
		saveState();
		this.selectedIndex = index;
		ensureSelectionVisible();
		notifyIfChanged();
	}
	
	private int getTitleHeight() 
	{
		return title != null ? headerFont.getHeight() + 3 : 0;
	}
	
	// Draw the title at the top of the view and return the height it takes.
	// To prevent this from drawing it, set the title to null.
	private int drawTitle(Graphics g) 
	{
		if (title == null) 
		{
			return 0;
		}
		
		int viewWidth = getViewWidth();
		
		g.setFont(headerFont);
		int fontHeight = headerFont.getHeight();
		
		g.setColor(bgColor);
		g.fillRect(0, 0, viewWidth, fontHeight + 3);
		
		g.setColor(textColor);
		g.drawString(title, 2, 1, Graphics.LEFT | Graphics.TOP);
		
		// Underline the title.
		g.drawLine(0, fontHeight + 1, viewWidth, fontHeight + 1);
		
		// List contents start below the title's background, as getTitleHeight has it.
		return fontHeight + 3;
	}
	
	// Return true if the list with a particular index is selected. Indices need not
	// be distinct--two items can be selected at the same time.
	public boolean isSelectedItem(int index) 
	{
		return index == selectedIndex && mode != 3;
	}
	
	// Draws an item at the provided y-position with the provided height. Returns
	// the given y-position offset by height. The Graphics context's color, stroke style,
	// and font are undefined after this returns.
	private int drawItem(int index, Graphics g, int y, int w, int height, int fontHeight) 
	{
		// Do the customized rendering.
		drawItemContent(g, selectedIndex == index, index, 2, y, w - height / 3, y + height, fontHeight);

		return y + height;
	}
	
	// Draw the scroll bar.
	private void drawScrollBar(Graphics g, int startY, int visibleCount) 
	{
		int x = getViewWidth() - scrollBarWidth, viewHeight = getViewHeight();
		int totalItemCount = getItemCount();
		boolean canScroll = totalItemCount > visibleCount && totalItemCount > 0;		
		int color = adjustBrightness(adjustBrightness(bgColor, 32), -32);
		
		if (color == 0) 
		{
			color = 0x808080;
		}
		
	    // Paint background.
	    g.setStrokeStyle(Graphics.SOLID);
	    g.setColor(color);
	    g.fillRect(x + 1, startY, scrollBarWidth - 1, viewHeight - startY);
	    g.setColor(adjustBrightness(color, -64));
	    g.drawLine(x, startY, x, viewHeight);
	    
	    if (canScroll) 
	    {
	    	int thumbHeight = (viewHeight - startY) * visibleCount / totalItemCount;
	    	
	    	if (thumbHeight < 7) 
	    	{	
	    		thumbHeight = 7;
	    	}
	    	
	    	thumbTop = startY + topIndex * (viewHeight - thumbHeight - startY) / (totalItemCount - visibleCount);
	    	thumbBottom = thumbTop + thumbHeight;
	    	
	    	// Paint foreground.
		    g.setColor(color);
		    g.fillRect(x + 2, thumbTop + 2, scrollBarWidth - 3, thumbBottom - thumbTop - 3);
		    g.setColor(adjustBrightness(color, -192));
		    g.drawRect(x, thumbTop, scrollBarWidth - 1, thumbBottom - thumbTop - 1);
		    g.setColor(adjustBrightness(color, 96));
		    g.drawLine(x + 1, thumbTop + 1, x + 1, thumbBottom - 2);
		    g.drawLine(x + 1, thumbTop + 1, x + scrollBarWidth - 2, thumbTop + 1);
	    }
	}
	
	// Get the height of the default font.
	public final int getDefaultItemHeight() 
	{
		return getFont(Font.STYLE_PLAIN).getHeight();
	}
	
	private int drawItems(Graphics g, int y, int fontHeight) 
	{
		// Get the selected region of the visible items.
		int firstHL = -1, lastHL = -1, height = getViewHeight(), count = getItemCount();
		int width = getViewWidth() - scrollBarWidth;
		// Draw a rectangle with the background of the list.
		g.setColor(bgColor);
		g.fillRect(0, y, width, height - y);
		
		// Find start and end of highlight area.
		for (int y2 = y, i = topIndex, h = 0; i < count; i++, y2 += h) 
		{
			h = getItemHeight(i);
			if (isSelectedItem(i)) 
			{
				if (firstHL == -1) 
				{
					firstHL = y2;
				}
				lastHL = y2 + h - 1;
			}
			if (y2 + h >= height) 
			{
				break;
			}
		}
		
		if (firstHL != -1) 
		{
			// Draw visual highlight.
			g.setStrokeStyle(Graphics.DOTTED);
			g.setColor(highlightColor);
			
			// Draw the head of the region where there is no adjacent
			// selection.
			int nearest = this.topIndex - 1;
			boolean selectAdjacent = false;
		
			if (nearest >= 0) 
			{
				selectAdjacent = isSelectedItem(nearest);
			}
			
			if (!selectAdjacent) 
			{
				g.drawLine(1, firstHL, width - 2, firstHL);
			}
			// Draw the left and right.
			g.drawLine(0, firstHL + 1, 0, lastHL - 1);
			g.drawLine(width - 1, firstHL + 1, width - 1, lastHL - 1);
			g.drawLine(1, lastHL, width - 2, lastHL);
		}
		
		// Draw items.
		itemStyle.reset();
		int y2 = y;
		for (int i = topIndex, h = 0; i < count; i++) 
		{
			h = getItemHeight(i);
			// Reset the stroke for each item.
			g.setStrokeStyle(Graphics.SOLID);
			y2 = drawItem(i, g, y2, width, h, fontHeight);
			
			if (y2 >= height) 
			{
				break;
			}
		}
		
		return y2;
	}
	
	// Lighten or darken an RGB color, clamping each channel.
	private static int adjustBrightness(int color, int by) 
	{
		int red = (color & 0xFF) + by;		
		int green = ((color & 0xFF00) >> 8) + by;		
		int blue = ((color & 0xFF0000) >> 16) + by;
		
		if (red < 0) 
		{
			red = 0; 
		}
		
		if (red > 255) 
		{
			red = 255;
		}
		
		if (green < 0) 
		{
			green = 0; 
		}
		
		if (green > 255) 
		{
			green = 255;
	    }
	    
	    if (blue < 0) 
	    {
	    	blue = 0;
	    }
	    
	    if (blue > 255) 
	    {
	    	blue = 255;
	    }
		    
	    return red | green << 8 | blue << 16;
	}
	
	public final void paintContent(Graphics g) 
	{
		int visibleCount = getVisibleItemCount();		
		// Items start below the title.
		int y = drawTitle(g);
		
		drawItems(g, y, getDefaultItemHeight());
		drawScrollBar(g, y, visibleCount);
	}
	
	// Paint itself. If the canvas is not to be updated, this call will
	// do nothing.
	public final void paint(Graphics g) 
	{
		if (paused) 
		{
			return;
		}
		
	    if (isDoubleBuffered()) 
	    {
	        paintContent(g);
	    } 
	    else 
	    {
	        // See if we can do the paint on an offscreen buffer.
	        try 
	        {
	        	if (backBuffer == null) 
	        	{
	        		backBuffer = Image.createImage(getViewWidth(), getViewHeight());
	        	}
				paintContent(backBuffer.getGraphics());
				g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
	        } 
	        catch (Exception e) 
	        {
	        	paintContent(g);
	        }
	    }
	}
	
	// Draw an item's contents between startY and endY, centered vertically
	// by the given font height; selected is true for the selected item.
	public void drawItemContent(Graphics g, boolean selected, 
		int index, int x, int startY, int endX, int endY, int fontHeight) 
	{
    	this.populateItem(index, itemStyle);
    	g.setFont(getFont(itemStyle.fontStyle));
    	g.setColor(itemStyle.color);
    	
    	TileSheet iconSet = this.iconSet;
    	int iconOffset = 0;
    	// Paint an icon if defined.
    	if (iconSet != null && itemStyle.iconIndex >= 0 && itemStyle.iconIndex < iconSet.getTileCount()) 
    	{
    		iconOffset = iconSet.tileWidth + 3;
    		g.drawImage(iconSet.getTile(itemStyle.iconIndex), x + 1, 
    			(startY + endY - iconSet.tileHeight) / 2, 
    			Graphics.LEFT | Graphics.TOP);
    	}
    	// Paint the text.
    	if (itemStyle.text != null) 
    	{    		    		
	   		g.drawString(itemStyle.text, x + iconOffset, (startY + endY - fontHeight) / 2, 
	   			Graphics.LEFT | Graphics.TOP);
    	}
	}
	
	//! Structural.
	// Pausing stops all painting; resuming calls onResume() and redraws.
	public final void pause() 
	{
		paused = true;
	}
	
	public void onResume() {}
	
	public final void resume() 
	{
		paused = false;		
		onResume();
		
		requestRepaint();
	}
	
	/**
	* If the overrideHeight is set, returns it. Otherwise,
	* returns the canvas height.
	*/
	public final int getViewHeight() 
	{
		return overrideHeight == -1 ? getHeight() : overrideHeight;
	}
	
	public final int getViewWidth() 
	{
		return overrideWidth == -1 ? getWidth() : overrideWidth;
	}
	
	private int overrideWidth = -1, overrideHeight = -1;
}
