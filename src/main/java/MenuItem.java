/*
 * A menu row that either opens a linked MenuScreen or cycles through a range of text entries shown
 * after " : ". It measures its own width from TextRenderer entries and paints itself with a tiled
 * background and an end cap when selected. Before each paint, layoutForScreen sets the shared
 * MenuScreen.bannerWidth for the current screen. Paint compares the item width with that banner
 * width to set MenuScreen.marquee, offsets the text by MenuScreen.textScroll and records cursorX.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuItem {
	public int labelEntry;
	public MenuScreen target = null;
	
	public int width;		// 項目分の幅
	public int rowHeight;		// 項目の高さ
	
	public boolean enabled = true;		// 項目が有効かどうか
		
	protected final static short kMenuMarqueeMargin = 2;

	// Where the marquee label starts again after it has scrolled out on the left.
	public final static short VALUE_AREA_OFFSET = 100;
	
	public boolean hasRange = false;
	
	public int count;	// 状態数
	
	public int index = 0;	// 現在位置
	
	public int firstValue;
	
	public static short cursorX;
	
	/**
	 * Link item: hasRange stays false, so its width is the label width alone.
	 */
	public MenuItem(int entry, MenuScreen screen) {
		labelEntry = entry;
		target = screen;
		rowHeight = TextRenderer.lineHeight(labelEntry) + 1;
		updateWidth();
	}
	
	/**
	 * Cycling item showing entries firstValue to firstValue + count - 1. With no target,
	 * updateWidth relays out no screen.
	 */
	public MenuItem(int entry, int first, int values) {
		labelEntry = entry;
		rowHeight = TextRenderer.lineHeight(labelEntry) + 1;
		firstValue = first;
		count = values;
		hasRange = true;
		updateWidth();
	}
	
	/**
	 * Returns whether a screen switch happened; items without a target report false.
	 */
	public final boolean open(MenuScreen menu) {
		
		if(target != null) {					
			GameCanvas.switchScreen(target, menu, 0);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Width is the label plus " : " plus the widest value the item can show, and the owning screen
	 * is relaid out afterwards.
	 */
	public final void updateWidth() {
		width = TextRenderer.measureEntry(labelEntry, 0);
		int widestValue = 0;
		if(hasRange) {
			// Entry 16 measures only entry 44 and firstValue, the two entry-based values it can
			// display; its middle indexes paint bare numbers.
			if(labelEntry == 16) {
				width += TextRenderer.measureString(" : ", 0, 0);
				widestValue = TextRenderer.measureEntry(44, 0);
				int valueWidth = TextRenderer.measureEntry(firstValue, 0);
				if(valueWidth > widestValue) {
					widestValue = valueWidth;
				}
			} else {
				width += TextRenderer.measureString(" : ", 0, 0);
				// 最大の文字の幅を加える
				widestValue = 0;
				// For example, firstValue 20 with count 3 measures entries 20, 21 and 22 and keeps
				// the largest.
				for(int j = 0; j < count; j++) {
					int valueWidth = TextRenderer.measureEntry(firstValue + j, 0);
					if(valueWidth > widestValue) {
						widestValue = valueWidth;
					}
				}
			}
			
			width += widestValue;
		}
		if(target != null) {
			target.updateItems();
		}
	}

	/**
	 * Wraps: with count 3, index 0 goes to 2, and next() turns 2 back into 0.
	 */
	public final void previous() {
		index--;
		if(index < 0) {
			index = count - 1;
		}
	}
	
	public final void next() {
		index++;
		if(index >= count) {
			index = 0;
		}
	}
	
	public final void paint(Graphics g, boolean selected) {	
		layoutForScreen(g);
		int bgWidth = width;
		int bgShift = 0;
		int capWidth = 0;
		if(selected) {
			capWidth = GameCanvas.menuImages[1].getWidth();
			// Example: bannerWidth 160, cap 10 and width 155 give 155+2+10=167 >= 160, so the
			// background shrinks to 148 and marquee scrolling is switched on.
			if(width + kMenuMarqueeMargin + capWidth >= MenuScreen.bannerWidth) {
				bgWidth = MenuScreen.bannerWidth - kMenuMarqueeMargin - capWidth;
				MenuScreen.marquee = true;
			} else {
				MenuScreen.marquee = false;
			}
			
			bgShift = MenuScreen.textScroll;
			int startOffsetX = 0;
			// Centres the background image vertically on the label line, then moves it down one
			// pixel.
			int backgroundY = -(GameCanvas.menuImages[2].getHeight() - TextRenderer.lineHeight(labelEntry) >> 1) + 1;
			g.setClip(0, backgroundY, bgWidth + kMenuMarqueeMargin, 300);
			// Tiles image 2 until it covers bgWidth plus the margin; the do-while draws at least
			// one tile.
			do {
				g.drawImage(GameCanvas.menuImages[2], startOffsetX, backgroundY, 0);
				startOffsetX += GameCanvas.menuImages[2].getWidth();
			} while (startOffsetX < bgWidth + kMenuMarqueeMargin);
			g.setClip(0, backgroundY, 240, 300);
			g.drawImage(GameCanvas.menuImages[1], bgWidth + kMenuMarqueeMargin, backgroundY, 0);
			// Places the cursor one "W" width before the end of the background.
			cursorX = (short)(bgWidth - TextRenderer.measureString("W", 0, 0));
		} else {
			g.setClip(0, 0, 240, 300);
		}
		
		if(!hasRange) {
			
			TextRenderer.drawEntry(labelEntry, 0, kMenuMarqueeMargin + bgShift, 1, g, 0, MenuScreen.bannerWidth - capWidth);
			return;
			
		}
		// For label entry 16, middle indexes show the bare number, the last index shows entry 44 and
		// index 0 shows firstValue.
		if(labelEntry == 16 && index != 0 && index != count - 1) {
			TextRenderer.drawLabel(labelEntry, 0, new StringBuffer().append(" : ").append(index).toString(), kMenuMarqueeMargin + bgShift, 0, 0, 0, g, 0, MenuScreen.bannerWidth - capWidth);
		 
		} else if(labelEntry == 16 && index == count - 1) {
			TextRenderer.drawTripleLabel(labelEntry, 0, " : ", 44, 0, kMenuMarqueeMargin + bgShift, 0, 0, 0, g, 0, MenuScreen.bannerWidth - capWidth);
		} else {
			TextRenderer.drawTripleLabel(labelEntry, 0, " : ", firstValue + index, 0, kMenuMarqueeMargin + bgShift, 0, 0, 0, g, 0, MenuScreen.bannerWidth - capWidth);
		}
	}
	
	/**
	 * Sets bannerWidth to 160 on the pause and play menus and to 123 on ordinary screens. When
	 * bannerIndex is 4, it fits the width to the outline of background image 4 at this row's
	 * vertical middle, which comes from the current translation.
	 */
	private static void layoutForScreen(Graphics g) {
		int entryHeight = TextRenderer.glyphHeight(0);
		int halfHeight = entryHeight >> 1;
		int cursorY = g.getTranslateY() + halfHeight;
		if(GameCanvas.currentScreen == GameCanvas.pauseMenu || GameCanvas.currentScreen == GameCanvas.playMenu) {
			MenuScreen.bannerWidth = 160;
		} else if(MenuScreen.bannerIndex == 4) {
			MenuScreen.bannerWidth = 240;
			int imageHeight = GameCanvas.menuImages[4].getHeight();
			short imageWidth = (short)GameCanvas.menuImages[4].getWidth();
			// 背景画像の形に合わせてバナー幅を狭める。
			cursorY -= 114;
			short inset = 23;
			int cut = 0;
			// The bands are measured up from the image bottom after a 114 pixel shift. Example:
			// with imageHeight 200, a shifted y of 160 falls in [151,200), so cut = imageWidth -
			// 23.
			if(cursorY >= imageHeight - 49 && cursorY < imageHeight) {
				cut = imageWidth - inset;
			} else if(cursorY >= imageHeight - 86 && cursorY < imageHeight - 49) {
				cut = imageWidth;
			} else if (cursorY >= imageHeight - 129 && cursorY < imageHeight - 86) {
				inset = 9; cut = imageWidth - inset;
			} else if (cursorY >= imageHeight - 147 && cursorY < imageHeight - 129) {
				inset = 20; cut = imageWidth - inset;
			} else if (cursorY >= imageHeight - 169 && cursorY < imageHeight - 147) {
				inset = 31; cut = imageWidth - inset;
			} else {
				inset = 133; cut = imageWidth - inset;
			}
			MenuScreen.bannerWidth = (short)(240 - cut);
			cut = 0;
			cursorY += 114;
			
			// アイコン画像と重なる場合はさらに狭める。
			if(cursorY > 80 + 1 && cursorY < 81 + (GameCanvas.menuImages[3].getHeight() >> 1) ) {
				cut = GameCanvas.menuImages[3].getWidth() - 7;
				
			} else if(cursorY > 81 && cursorY < 81 + GameCanvas.menuImages[3].getHeight() ) {
				cut = GameCanvas.menuImages[3].getWidth();
			}
			
			if(MenuScreen.bannerWidth > 240 - cut ) MenuScreen.bannerWidth = (short)(240 - cut);
		
		} else {
			MenuScreen.bannerWidth = 123;
		}
	}
}
