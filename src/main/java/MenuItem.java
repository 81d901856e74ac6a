import javax.microedition.lcdui.Graphics;

public final class MenuItem {
	public int kind;
	public MenuScreen owner = null;
	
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
	
	public MenuItem(int s, MenuScreen p) {
		kind = s;
		owner = p;
		rowHeight = TextRenderer.lineHeight(kind) + 1;
		updateWidth();
	}
	
	/**
	 * Cycling item showing entries firstValue to firstValue + count - 1. With no owner,
	 * updateWidth relays out no screen.
	 */
	public MenuItem(int a, int i, int v) {
		kind = a;
		rowHeight = TextRenderer.lineHeight(kind) + 1;
		firstValue = i;
		count = v;
		hasRange = true;
		updateWidth();
	}
	
	public final boolean attachTo(MenuScreen menu) {
		
		if(owner != null) {					
			GameCanvas.switchScreen(owner, menu, 0);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Width covers the label plus, for range items, " : " and the widest value, so the row keeps
	 * its width while cycling.
	 */
	public final void updateWidth() {
		width = TextRenderer.measureEntry(kind, 0);
		int sNum = 0;
		if(hasRange) {
			// Only entry 44 and the first value are measured here, since middle indexes are drawn
			// as numbers.
			if(kind == 16) {
				width += TextRenderer.measureString(" : ", 0, 0);
				sNum = TextRenderer.measureEntry(44, 0);
				int otFix = TextRenderer.measureEntry(firstValue, 0);
				if(otFix > sNum) {
					sNum = otFix;
				}
			} else {
				width += TextRenderer.measureString(" : ", 0, 0);
				// 最大の文字の幅を加える
				sNum = 0;
				for(int j = 0; j < count; j++) {
					int otFix = TextRenderer.measureEntry(firstValue + j, 0);
					if(otFix > sNum) {
						sNum = otFix;
					}
				}
			}
			
			width += sNum;
		}
		if(owner != null) {
			owner.updateItems();
		}
	}

	/**
	 * Wraps from 0 to count - 1.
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
		int otFix = 0;
		if(selected) {
			otFix = GameCanvas.menuImages[1].getWidth();
			// When label, margin and end cap would reach bannerWidth, the highlight is clipped and
			// marquee scrolling starts; with banner 160, cap 10 and margin 2 the background is 148
			// wide.
			if(width + kMenuMarqueeMargin + otFix >= MenuScreen.bannerWidth) {
				bgWidth = MenuScreen.bannerWidth - kMenuMarqueeMargin - otFix;
				MenuScreen.marquee = true;
			} else {
				MenuScreen.marquee = false;
			}
			
			bgShift = MenuScreen.textScroll;
			int translateY = g.getTranslateY();
			g.translate(0, -translateY);
			g.translate(0, +translateY);
			int startOffsetX = 0;
			// Centres the tiled background on the text: half the height difference, raised, plus
			// one; an image 20 high on text 12 high gives -3.
			int jBackgroundH = -(GameCanvas.menuImages[2].getHeight() - TextRenderer.lineHeight(kind) >> 1) + 1;
			g.setClip(0, jBackgroundH, bgWidth + kMenuMarqueeMargin, 300);
			// The do-while draws at least one tile even when the width is zero.
			do {
				g.drawImage(GameCanvas.menuImages[2], startOffsetX, jBackgroundH, 0);
				startOffsetX += GameCanvas.menuImages[2].getWidth();
			} while (startOffsetX < bgWidth + kMenuMarqueeMargin);
			g.setClip(0, jBackgroundH, 240, 300);
			g.drawImage(GameCanvas.menuImages[1], bgWidth + kMenuMarqueeMargin, jBackgroundH, 0);
			// Places the cursor one "W" width left of the background's end.
			cursorX = (short)(bgWidth - TextRenderer.measureString("W", 0, 0));
		} else {
			g.setClip(0, 0, 240, 300);
		}
		
		if(!hasRange) {
			
			TextRenderer.drawEntry(kind, 0, kMenuMarqueeMargin + bgShift, 1, g, 0, MenuScreen.bannerWidth - otFix);
			return;
			
		}
		// For kind 16, middle indexes show the bare number, the last index shows entry 44 and
		// index 0 shows firstValue.
		if(kind == 16 && index != 0 && index != count - 1) {
			TextRenderer.drawLabel(kind, 0, new StringBuffer().append(" : ").append(index).toString(), kMenuMarqueeMargin + bgShift, 0, 0, 0, g, 0, MenuScreen.bannerWidth - otFix);
		 
		} else if(kind == 16 && index == count - 1) {
			TextRenderer.drawTripleLabel(kind, 0, " : ", 44, 0, kMenuMarqueeMargin + bgShift, 0, 0, 0, g, 0, MenuScreen.bannerWidth - otFix);
		} else {
			TextRenderer.drawTripleLabel(kind, 0, " : ", firstValue + index, 0, kMenuMarqueeMargin + bgShift, 0, 0, 0, g, 0, MenuScreen.bannerWidth - otFix);
		}
	}
	
	/**
	 * bannerWidth is static and recomputed on every paint from the current screen and this row's
	 * vertical position.
	 */
	private static void layoutForScreen(Graphics g) {
		int entryHeight = TextRenderer.glyphHeight(0);
		int centingNum = entryHeight >> 1;
		int cursorY = g.getTranslateY() + centingNum;
		if(GameCanvas.currentScreen == GameCanvas.pauseMenu || GameCanvas.currentScreen == GameCanvas.playMenu) {
			MenuScreen.bannerWidth = 160;
		} else if(MenuScreen.bannerIndex == 4) {
			MenuScreen.bannerWidth = 240;
			int k = GameCanvas.menuImages[4].getHeight();
			short l = (short)GameCanvas.menuImages[4].getWidth();
			// 背景画像の形に合わせてバナー幅を狭める。
			cursorY -= 114;
			short k1 = 23;
			int cursorStart = 0;
			if(cursorY >= k - 49 && cursorY < k) {
				cursorStart = l - k1;
			} else if(cursorY >= k - 86 && cursorY < k - 49) {
				cursorStart = l;
			} else if (cursorY >= k - 129 && cursorY < k - 86) {
				k1 = 9; cursorStart = l - k1;
			} else if (cursorY >= k - 147 && cursorY < k - 129) {
				k1 = 20; cursorStart = l - k1;
			} else if (cursorY >= k - 169 && cursorY < k - 147) {
				k1 = 31; cursorStart = l - k1;
			} else {
				k1 = 133; cursorStart = l - k1;
			}
			MenuScreen.bannerWidth = (short)(240 - cursorStart);
			cursorStart = 0;
			cursorY = (cursorY += 114);
			
			// アイコン画像と重なる場合はさらに狭める。
			if(cursorY > 80 + 1 && cursorY < 81 + (GameCanvas.menuImages[3].getHeight() >> 1) ) {
				cursorStart = GameCanvas.menuImages[3].getWidth() - 7;
				
			} else if(cursorY > 81 && cursorY < 81 + GameCanvas.menuImages[3].getHeight() ) {
				cursorStart = GameCanvas.menuImages[3].getWidth();
			}
			
			if(MenuScreen.bannerWidth > 240 - cursorStart ) MenuScreen.bannerWidth = (short)(240 - cursorStart);
		
		} else {
			MenuScreen.bannerWidth = 123;
		}
	}
}
