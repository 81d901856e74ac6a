/*
 * A short keypad text field of at most six characters with multi-tap letter entry. The text
 * buffer, caret position, visible text and caret pixel offset are static, so every instance shares
 * them. handleKey edits the text, onKeyPressed tracks held keys through handleRepeat, and each
 * edit is followed by refreshText. refreshText recomputes the scroll start, visible slice and
 * caret offset, which paint then draws.
 */
import javax.microedition.lcdui.Graphics;

public final class ScoreScreen {
	public int fieldX;
	public int fieldY;
	public int fieldWidth;

	public int textX;
	public static byte promptSlot;
	
	/**
	 * Letter sets are parallel to keyCodes, which are the character codes of '1'–'9', '0', '*' and
	 * '#'.
	 */
	public String[] keyLetters = new String[] { "1@.", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9", "0", "@*._-", "@*._-" };		
	public final int[] keyCodes = { 
		49, 50, 51, 
		52, 53, 54, 
		55, 56, 57, 
		48, 42, 35 		
	};	
	public static int caretPos = 0;
	public static StringBuffer text = new StringBuffer();
	public int viewStart = 0;
	
	public static String visibleText = "";

	public int letterIndex = -1;
	public int cycleIndex = 0;
	
	public static int caretShift = 0;
		
	public boolean composing = false;
	public int holdCount = 0;
	public byte frameCounter = 0;
	public int lastKey = -100;
	public boolean clearPending = false;


	public boolean active = true;
	
	public ScoreScreen(int x, int w, int y) {
		fieldX = x;
		fieldWidth = w;
		fieldY = y;
		textX = fieldX + 2;
	}

	public final void paint(Graphics g) {		
		GameCanvas.drawFooter(g);
		g.translate(ChoiceScreen.slideX, 0);
		
		// paintTitle reassigns fieldY and paintLines advances it, so this panel height uses the
		// value left by the previous paint.
		LevelScreen.drawPanel(g, 12, 110, 216, fieldY + 8 - 110);
		fieldY = paintTitle(g);
		int y = fieldY;
		paintLines(g, 1, 6);
		paintSoftKeys(g);
		g.translate(ChoiceScreen.slideX, 0);
		
		// The caret shows on one frame in six.
		final int cursorPhase = ++frameCounter % 6;
		TextRenderer.drawString(visibleText, textX, y, 0, 2, g, 0, 240);
		
		if(active && !MenuScreen.transitionOut && !MenuScreen.transitionIn) {
			paintCaret(textX, cursorPhase, g, y);
		}
		
	}
		
	private static int paintTitle(Graphics g) {
		TextRenderer.drawParagraph(111 + ScoreScreen.promptSlot, 120, 120, 0, 0, 300, g, 1, 0);
		// Reads the y that drawParagraph leaves in TextRenderer.cursorY and adds 10 pixels.
		return TextRenderer.cursorY + 10;
	}

	
	private void paintLines(Graphics g, int count, int spacing) {
		
		g.setClip(0, 0, 240, 300);
		if(active) {
			g.setColor(0xFFFFFF);
			// The box is count rows of line height plus spacing; fieldY then moves below it.
			g.fillRect(fieldX - 2, fieldY - 2, fieldWidth + 4, count * (TextRenderer.lineHeight(0) + spacing));
			g.setColor(0x000000);
			g.drawRect(fieldX - 2, fieldY - 2, fieldWidth + 4, count * (TextRenderer.lineHeight(0) + spacing));
		}
		fieldY += count * (TextRenderer.lineHeight(0) + spacing);
	}
	
	private static void paintSoftKeys(Graphics g) {
		GameCanvas.drawSoftKeys(g, 4, text.length() == 0 ? -100 : 0);
	}
	
	private static void paintCaret(int x, int blinkPhase, Graphics g, int y) {
		g.setClip(0, 0, 240, 300);
		if(blinkPhase == 0) {
			// A caretPos of -1 pins the caret to the field start.
			if (caretPos == -1) {
				caretShift = 0;
			}
			g.setColor(0x000000);
			g.drawLine(x - 2 + caretShift, y, x - 2 + caretShift, y + TextRenderer.lineHeight(0));
		}
	}
	
	public final void handleKey(int key) {
		boolean letterKey = false;
		
		for (int j = 0; j < keyCodes.length; j++) {				
				
				if (keyCodes[j] == key) {
					letterKey = true;
				break;
			}
		}
		
		if (!letterKey) {			
			handleControlKey(key);		 
			
		} else {		
			handleDigitKey(key);
		}
				
		refreshText();
	}
	
	private void handleControlKey(int key) {
		// Both 22 and -22 delete, as does -8; -2 and -5 only end composing, so the next press of
		// the same key inserts a new letter.
		if (Math.abs(key) == Math.abs(-22)) {
			composing = false;			
			deleteChar();
			letterIndex = -1;
		} else if (key == -8) {
			composing = false;
			deleteChar();
			letterIndex = -1;
		} else if (key == -2 || key == -5) {
			composing = false;
		}
	}
	
	private void handleDigitKey(int key) {			
		
		
		// Pressing the same key again while composing replaces the last letter with the next one
		// in its set, skipping characters TextRenderer cannot draw. Example: key 50 twice gives
		// "A" and then "B".
		if (letterIndex != -1 && keyCodes[letterIndex] == key && composing) {
			do {
			cycleIndex++;
			if (cycleIndex == keyLetters[letterIndex].length()) {
				cycleIndex = 0;
			}
				
			} while (TextRenderer.indexOfChar(keyLetters[letterIndex].charAt(cycleIndex), 0) == -1);		
			replaceCharAt(keyLetters[letterIndex].charAt(cycleIndex));
		} else {
			// This scan has no bound; it relies on handleKey calling it only for codes in
			// keyCodes.
			for(letterIndex = 0; ; letterIndex++) {
				if(keyCodes[letterIndex] == key)
				break;
			}
			cycleIndex = 0;
			
			insertChar(keyLetters[letterIndex].charAt(cycleIndex));
		}
		
	}
	
	/**
	 * During a transition, a key only advances the transition. Repeating the last key counts as a
	 * hold, while a new key restarts the counters.
	 */
	public final void onKeyPressed(int key) {		
		if (MenuScreen.transitionOut || MenuScreen.transitionIn) {			
			GameCanvas.transitionScreen.tick();
			return;
		}
		
		if (clearPending) {
			refreshText();
		}
						if (lastKey == key) {		
							boolean changed = handleRepeat(key);			
							if (changed && key != -100) {
								refreshText();
							}							
							return;
						}
		clearPending = false;
		lastKey = key;			
		holdCount = 0;
	}
	
	private boolean handleRepeat(int key) {
		boolean changed = false;
		holdCount++;			
		 // Holding -22 for more than 30 repeats clears everything, while holding -8 deletes one
		 // character every 30 repeats.
		 if (holdCount > 30 && (key == -22 || key == -8)) {
			changed = true;
							if (key == -22) {
								clearAll();
				} else {				
					deleteChar();				
				}
			holdCount = 0;
	}

		// A long hold of -2 or -5 sets clearPending, so the next key event refreshes the text.
		if (holdCount > 8 && (key == -2 || key == -5)) {
			clearPending = true;
			holdCount = 0;
		}
		// Past 5 repeats while composing, key -100 ends composing and commits the letter; any
		// other key reports a change so the text is refreshed.
		if (holdCount > 5 && composing) {	

			if (key != -100) {
				changed = true;
			} else {
				composing = false;
				holdCount = 0;
	}
}																				
		return changed;
	}
	
	/**
	 * Setting lastKey to -1 keeps the next key from counting as a repeat.
	 */
	public final void reset() {	
		lastKey = -1;	
		holdCount = 0;
		clearPending = false;
	}
	
	
	private void refreshText() {
		
		if (caretPos == -1) {
			caretShift = 0;
			visibleText = computeVisibleText();
			return;
		}
		
		String fullText = text.toString();	
		if (fullText.length() == 0) {
			caretShift = 0;
			visibleText = "";			
			return;
		}
			
		// viewStart becomes the first index from which the text up to the caret fits in
		// fieldWidth. caretShift is then the pixel width of the visible text before the caret plus
		// 1.
		for (int j = 0; j < text.length(); j++) {
			if (TextRenderer.measureString(fullText.substring(j, caretPos), 0, 2) < fieldWidth) {
					viewStart = j;
				break;
			}
		}
	
		visibleText = computeVisibleText();
		if (caretPos <= fullText.length()) {
			caretShift = TextRenderer.measureString(visibleText.substring(0, caretPos - viewStart), 0, 2) + 1;
		}
	}
	/**
	 * The entered text; GameCanvas and ChoiceScreen read it on confirm.
	 */
	public final String getText() {
		return text.toString();
	}

	public final String computeVisibleText() {	
		String fullText = text.toString();
		
		// Grows the slice until it is wider than fieldWidth, then drops its last character.
		for (int i = viewStart; i < fullText.length(); i++) {				
			if (TextRenderer.measureString(fullText.substring(viewStart, i), 0, 2) > fieldWidth) {
				return fullText.substring(viewStart, i - 1);
			}
		}	
		return fullText.substring(viewStart, fullText.length());
	}
	private void clearAll() {
		caretPos = 0;
		viewStart = 0;
		text = new StringBuffer();
		caretShift = -1;
	}
	private void replaceCharAt(char ch) {		
		composing = true;
		caretPos--;
		text.setCharAt(caretPos, ch);
		caretPos++;		
	}
	
	
	/**
	 * At caretPos 0 or -1 this removes the first character; otherwise it removes the one before
	 * the caret and moves the caret back.
	 */
	private static void deleteChar() {
		if (text.length() > 0) {
			if (caretPos == 0 || caretPos == -1) {
				text.deleteCharAt(0);
			} else {				
				caretPos--;
				text.delete(caretPos, caretPos + 1);								
			}			
		}
	}
	
	private void insertChar(char ch) {
		// At six characters nothing is inserted and composing ends, so pressing the same key again
		// does not cycle the last letter.
		if (text.length() >= 6) {
			composing = false;
			return;
		}
	composing = true;
		if (caretPos == text.length()) {
			text.append(ch);
		} else {		
		// A caret of -1 is first moved to 0, so the letter goes in at the front.
		if(caretPos == -1) caretPos++;
			text.insert(caretPos, ch);
		}
		
		caretPos++;
	}
}
