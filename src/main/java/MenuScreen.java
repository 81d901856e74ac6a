/*
 * Base menu: a vertical list of MenuItem rows with selection, wrap-around, one-row paging and
 * held-key repeat, drawn under a banner with a side image at the right. A slide shared through
 * static fields moves the banner (bannerY), side image (screenX) and list (listOffsetX) off screen
 * during transitionOut and back during transitionIn. When the outward slide finishes, tick() makes
 * nextScreen current and calls its activate(), which sets the start positions for the slide in.
 * The pause screens count as special and skip this slide. activate() and the select methods set
 * GameCanvas.menuTop through updateScrollOffset, and render draws the rows from the y it is given
 * plus scrollOffset.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen {

    /**
     * Rows in display order; selectedIndex indexes this vector.
     */
    public Vector items = new Vector();
    public boolean repeatingUp;
    public boolean repeatingDown;
    public int repeatDelay = 0;
    public int repeatSpeed = 0;
    public byte selectedIndex = 0;
    /**
     * Sum of row heights added by addItem, including items that render later hides.
     */
    public short contentHeight = 0;
    public short maxItemWidth = 0;
    /**
     * Widest item plus the width of menuImages[1] plus 4 px; the list slides this far left to
     * leave the screen.
     */
    public short labelRightEdge;
    public MenuScreen parent;
    /**
     * Zero or negative shift of the list in px, changed one row height at a time by the select
     * methods.
     */
    public int scrollOffset = 0;
    public int menuId;
    public static short bannerWidth = 70;
    /**
     * Marquee offset of the selected label, reset whenever the selection moves.
     */
    public static short textScroll;
    public static boolean marquee;
    /**
     * True until the first activate() of a non-special menu, which then starts with a slide in.
     */
    public static boolean introPending = true;
    public static boolean transitionIn = false;
    public static boolean transitionOut = false;
    public static short bannerY;
    public static short listOffsetX;
    public static short screenX;
    /**
     * Which menuImages entry is the side image: 4 on the home menu, 5 otherwise.
     */
    public static byte bannerIndex;
    /**
     * Screen made current when the slide out ends.
     */
    public static MenuScreen nextScreen;

    public MenuScreen(int menuId, MenuScreen parent) {
        this.menuId = menuId;
        this.parent = parent;
    }

    /**
     * Requires menuImages to be loaded; each item adds one row height, taken from menuImages[2].
     */
    public final void addItem(MenuItem option) {
        contentHeight = (short) (contentHeight + GameCanvas.menuImages[2].getHeight());
        items.addElement(option);
        if (option.width > maxItemWidth) {
            maxItemWidth = (short) option.width;
            labelRightEdge = (short) (option.width + GameCanvas.menuImages[1].getWidth() + 4);
        }
    }

    /**
     * Compares GameCanvas.currentScreen's contentHeight, which need not be this menu's, with the
     * space between the header and the soft key bar. For example, a 60 px banner and a 20 px soft
     * key image leave 300 - 67 - 20 = 213 px; pause screens have no header.
     */
    public final boolean needsScroll() {
        boolean isScroll = false;
        int headerHeight = 0;

        if (GameCanvas.menuImages != null && GameCanvas.menuImages[0] != null) {
            headerHeight = 7 + GameCanvas.menuImages[0].getHeight();
        }

        if (this == GameCanvas.pauseMenu || this == GameCanvas.pauseOptionsMenu || this == GameCanvas.pauseTip) {
            headerHeight = 0;
        }
        if (!items.isEmpty() && GameCanvas.currentScreen.contentHeight > 300 - headerHeight - GameCanvas.softKeyImages[4].getHeight()) {
            isScroll = true;
        }
        return isScroll;
    }

    /**
     * When everything fits, the list is centred in that space: header 67, soft keys 20 and content
     * 120 give menuTop = 67 + (106 - 60) = 113. A negative scrollOffset takes the sum above the
     * header, so the clamp holds menuTop at headerHeight while scrolling.
     */
    public void updateScrollOffset() {
        int headerHeight = 0;

        if (GameCanvas.menuImages != null && GameCanvas.menuImages[0] != null) {
            headerHeight = 7 + GameCanvas.menuImages[0].getHeight();
        }

        if (this == GameCanvas.pauseMenu || this == GameCanvas.pauseOptionsMenu || this == GameCanvas.pauseTip) {
            headerHeight = 0;
        }
        if (needsScroll()) {
            GameCanvas.menuTop = headerHeight + scrollOffset;
        } else {
            GameCanvas.menuTop = headerHeight + (((300 - headerHeight - GameCanvas.softKeyImages[4].getHeight()) >> 1) - (GameCanvas.currentScreen.contentHeight >> 1));
        }
        if (GameCanvas.menuTop < headerHeight) {
            GameCanvas.menuTop = headerHeight;
        }
    }

    /**
     * Returns null for an empty menu; otherwise selectedIndex must be in range.
     */
    public final MenuItem selectedItem() {
        return items.size() > 0 ? (MenuItem) items.elementAt(selectedIndex) : null;
    }

    public void activate() {
        textScroll = 0;
        marquee = false;
        // Other screens call playMusic(0) when currentSong is not 0; the two pause menus leave the
        // music as it is.
        if (GameCanvas.currentSong != 0 && this != GameCanvas.pauseMenu && this != GameCanvas.pauseOptionsMenu) {
            GameCanvas.playMusic(0);
        }
        updateScrollOffset();
        if (!isSpecial()) {
            // On the intro or during the transition in, this places the banner, side image and list
            // off screen so that tick() can slide them in.
            if (introPending || transitionIn) {
                if (introPending) {
                    // On the first intro the language menu picks side image 5, and the home menu
                    // always picks 4.
                    if (GameCanvas.currentScreen == GameCanvas.languageMenu) {
                        bannerIndex = 5;
                    }
                    introPending = false;
                }
                if (GameCanvas.currentScreen == GameCanvas.homeMenu) {
                    bannerIndex = 4;
                }
                transitionIn = true;
                // Off-screen start positions: the banner sits above the top edge, the side image
                // lies past the right edge by its width, and the list is shifted left by
                // labelRightEdge.
                bannerY = (short) (-GameCanvas.menuImages[0].getHeight());
                screenX = (short) (240 + GameCanvas.menuImages[bannerIndex].getWidth());
                listOffsetX = (short) (-labelRightEdge);
                return;
            }
            return;
        }
        // Special menus appear at once: both slide flags are cleared and the list sits at x 42.
        transitionOut = false;
        transitionIn = false;
        listOffsetX = 42;
    }

    /**
     * Only the items are re-measured; maxItemWidth and labelRightEdge keep the values set by
     * addItem.
     */
    public void updateItems() {
        int i = 0;
        while (i < items.size()) {
            ((MenuItem) items.elementAt(i)).updateWidth();
            i++;
        }
    }

    public void render(Graphics g, int y) {
        int yPos = 0;

        // Pause screens draw a panel instead of the footer and banner, and pauseTip's panel starts
        // 3 px lower. Anchor 17 is HCENTER|TOP.
        if (this != GameCanvas.pauseMenu && this != GameCanvas.pauseOptionsMenu && this != GameCanvas.pauseResetScoresScreen && this != GameCanvas.pauseTip) {
            if (GameCanvas.loadingImages[0] != null) {
                GameCanvas.drawFooter(g);
            }
            g.drawImage(GameCanvas.menuImages[0], 120, bannerY, 17);
        } else if (this == GameCanvas.pauseTip) {
            LevelScreen.drawPanel(g, 35, y - 10, 170, contentHeight + 20);
        } else {
            LevelScreen.drawPanel(g, 35, y - 13, 170, contentHeight + 20);
        }
        if (!isSpecial()) {
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, 240, 300);
            // Anchors 24 (RIGHT|TOP) and 40 (RIGHT|BOTTOM) put each image's right edge at screenX,
            // so at rest (240) the images touch the right screen edge.
            g.drawImage(GameCanvas.menuImages[3], screenX, 81, 24);
            if (bannerIndex == 4) {
                g.drawImage(GameCanvas.menuImages[bannerIndex], screenX, 114, 24);
            } else {
                yPos = 300;
                // When banner and side image together exceed 300 px, the bottom is pushed down by
                // the excess so the side image starts right under the banner. For example, heights
                // 60 and 260 give a bottom of 320 and a top of 60.
                if (bannerIndex == 5 && GameCanvas.menuImages[0].getHeight() + GameCanvas.menuImages[5].getHeight() > 300) {
                    yPos = 300 + ((GameCanvas.menuImages[0].getHeight() + GameCanvas.menuImages[5].getHeight()) - 300);
                }
                g.drawImage(GameCanvas.menuImages[bannerIndex], screenX, yPos, 40);
            }
        }
        // Soft key ids depend on the screen; -100 is passed for the right key on the home menu and
        // on a language menu reached from soundPrompt.
        if (GameCanvas.currentScreen == GameCanvas.rankingMenu) {
            GameCanvas.drawSoftKeys(g, 4, 0);
        } else if ((GameCanvas.currentScreen == GameCanvas.languageMenu && GameCanvas.currentScreen.parent == GameCanvas.soundPrompt) || GameCanvas.currentScreen == GameCanvas.homeMenu) {
            GameCanvas.drawSoftKeys(g, 4, -100);
        } else {
            GameCanvas.drawSoftKeys(g, 4, this == GameCanvas.homeMenu ? 1 : 0);
        }
        // Each row is drawn at the translated origin, and the origin then moves down one row
        // height, so skipped rows still keep their place.
        g.translate(listOffsetX, y + scrollOffset);
        boolean overflow = false;
        int row = 0;
        int i = 0;
        while (i < items.size()) {
            MenuItem item = (MenuItem) items.elementAt(i);
            // Hidden items of the home menu take no row
            if (item.enabled || this != GameCanvas.homeMenu) {
                // A row is painted only if its bottom lies above the soft key bar and its top is
                // not above y; any other row sets overflow.
                if ((row + 1) * GameCanvas.menuImages[2].getHeight() + y + scrollOffset < 300 - GameCanvas.softKeyImages[4].getHeight()
                        && row * GameCanvas.menuImages[2].getHeight() + y + scrollOffset >= y) {
                    item.paint(g, selectedIndex == i);
                } else {
                    overflow = true;
                }
                g.translate(0, GameCanvas.menuImages[2].getHeight());
                row++;
            }
            i++;
        }
        // With rows cut off, softKeyImages 10 and 9 are drawn on either side of x 120 at the
        // bottom, but not during a slide.
        if (overflow) {
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, 240, 300);
            if (transitionOut || transitionIn) {
                return;
            }
            g.drawImage(GameCanvas.softKeyImages[10], 115 - GameCanvas.softKeyImages[10].getWidth(), 298 - GameCanvas.softKeyImages[10].getHeight(), 0);
            g.drawImage(GameCanvas.softKeyImages[9], 125, 298 - GameCanvas.softKeyImages[9].getHeight(), 0);
        }
    }

    public void keyPressed(int i) {
        if (transitionIn || transitionOut) {
            return;
        }
        // A press sets a 4-tick delay before tick starts repeating.
        repeatDelay = 4;
        if (items.isEmpty()) {
            return;
        }
        if (i == 301) {
            repeatingUp = false;
            repeatingDown = true;
            selectNext();
            return;
        }
        if (i == 300) {
            repeatingUp = true;
            repeatingDown = false;
            selectPrevious();
            return;
        }
        // Other keys only change the value of an item with a range: 302 steps back, and 303, 299
        // and 304 step forward.
        if (!selectedItem().hasRange) {
            return;
        }
        if (i == 302) {
            selectedItem().previous();
        } else if (i == 303 || i == 299 || i == 304) {
            selectedItem().next();
        }
    }

    public void tick() {
        if (transitionIn) {
            // The transition in slides the side image, banner and list in together. The flag clears
            // only when all three reach their rest positions.
            screenX = (short) (screenX - 40);
            if (screenX <= 240) {
                screenX = 240;
            }
            bannerY = (short) (bannerY + 40);
            if (bannerY > 0) {
                bannerY = 0;
            }
            // The list moves 20 px per tick, half the speed of the images.
            listOffsetX = (short) (listOffsetX + 20);
            if (listOffsetX > 0) {
                listOffsetX = 0;
            }
            if (screenX == 240 && bannerY == 0 && listOffsetX == 0) {
                transitionIn = false;
                return;
            }
            return;
        } else if (transitionOut) {
            // The transition out moves all three parts off screen, each clamped at its off-screen
            // limit. Once all three arrive, the target screen is activated and slides in.
            screenX = (short) (screenX >= 240 + GameCanvas.menuImages[bannerIndex].getWidth() ? 240 + GameCanvas.menuImages[bannerIndex].getWidth() : screenX + 40);
            bannerY = (short) (bannerY <= (-GameCanvas.menuImages[0].getHeight()) ? (-GameCanvas.menuImages[0].getHeight()) : bannerY - 40);
            listOffsetX = (short) (listOffsetX <= (-labelRightEdge) ? (-labelRightEdge) : listOffsetX - 40);
            if (screenX == 240 + GameCanvas.menuImages[bannerIndex].getWidth() && bannerY == (-GameCanvas.menuImages[0].getHeight()) && listOffsetX == (-labelRightEdge)) {
                transitionOut = false;
                transitionIn = true;
                // Without throttleLoading the target becomes current. A non-ChoiceScreen target
                // switches bannerIndex from 4 to 5 unless it is the home menu; in every other case
                // bannerIndex becomes 4.
                if (!GameCanvas.throttleLoading) {
                    GameCanvas.currentScreen = nextScreen;
                    if (!(GameCanvas.currentScreen instanceof ChoiceScreen)) {
                        bannerIndex = (byte) (bannerIndex == 4 && GameCanvas.currentScreen != GameCanvas.homeMenu ? 5 : 4);
                    }
                    nextScreen.activate();
                    // A special menu's activate() ends the slide and places its list itself.
                    if (transitionIn) {
                        // If the slide in is still on, the side image restarts past the right edge
                        // and the list at -(240 - side image width).
                        screenX = (short) (240 + GameCanvas.menuImages[bannerIndex].getWidth());
                        listOffsetX = (short) -(240 - GameCanvas.menuImages[bannerIndex].getWidth());
                    }
                    return;
                }
                // With throttleLoading set, the menu switches to screen id 101 instead.
                // ChoiceScreen's slide offset is parked at 240, and the more-games images are
                // awaited and drawn offscreen as in ChoiceScreen.tick.
                GameCanvas.throttleLoading = false;
                ChoiceScreen.slideX = 240;
                GameCanvas.screenId = 101;
                if (GameCanvas.moreGamesImages == null) {
                    // Busy-waits in 5 ms steps until moreGamesLoaded is set.
                    while (true) {
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (GameCanvas.moreGamesLoaded) {
                            break;
                        }
                    }
                }
                LevelScreen.hideFooter = true;
                Image alphaImg = Image.createImage(1, 1);
                GameCanvas.drawMoreGames(alphaImg.getGraphics());
                LevelScreen.hideFooter = false;
                return;
            }
            return;
        }
        // The selected label scrolls 3 px left per tick and restarts at VALUE_AREA_OFFSET once it
        // has scrolled past its width.
        if (marquee) {
            textScroll = (short) (textScroll - 3);
            if ((-textScroll) >= ((MenuItem) items.elementAt(selectedIndex)).width) {
                textScroll = MenuItem.VALUE_AREA_OFFSET;
            }
        }
        // After the 4-tick delay set by keyPressed, a held key steps every 2 ticks.
        if (repeatingUp) {
            repeatDelay--;
            if (repeatDelay <= 0) {
                selectPrevious();
                repeatDelay = 2;
            }
        } else if (repeatingDown) {
            repeatDelay--;
            if (repeatDelay <= 0) {
                selectNext();
                repeatDelay = 2;
            }
        }
        if (repeatSpeed < 20) {
            repeatSpeed += 10;
        }
    }

    public void selectNext() {
        // On the home menu with continueOption disabled, item 0 is skipped, so rows are counted
        // from index 1.
        int skipStartItem = 0;
        if (this == GameCanvas.homeMenu && !GameCanvas.continueOption.enabled) {
            skipStartItem = 1;
        }
        selectedIndex++;
        // Wrapping to the first item also resets the scroll to the top.
        if (selectedIndex > items.size() - 1) {
            selectedIndex = 0;
            if (this == GameCanvas.homeMenu && !GameCanvas.continueOption.enabled) {
                selectedIndex = 1;
            }
            if (needsScroll()) {
                scrollOffset = 0;
                updateScrollOffset();
            }
        }
        if (((selectedIndex + 1) - skipStartItem) * GameCanvas.menuImages[2].getHeight() + scrollOffset + GameCanvas.menuTop > 300 - (GameCanvas.softKeyImages[4].getHeight() + 2)) {
            scrollOffset = scrollOffset - GameCanvas.menuImages[2].getHeight();
            updateScrollOffset();
        }
        textScroll = 0;
        marquee = false;
    }

    public void selectPrevious() {
        int skipStart = 0;
        if (this == GameCanvas.homeMenu && !GameCanvas.continueOption.enabled) {
            skipStart = 1;
        }
        selectedIndex--;
        // Wrapping to the last item looks for an offset at which the whole list ends above the
        // soft key bar. It tests the current offset first, then 0, -1, -2 and further rows, and
        // keeps the first offset that fits.
        if (selectedIndex < skipStart) {
            selectedIndex = (byte) (items.size() - 1);
            if (needsScroll()) {
                int n = 0;
                while (true) {
                    if (scrollOffset + (items.size() - skipStart) * GameCanvas.menuImages[2].getHeight() + GameCanvas.menuTop <= 300 - GameCanvas.softKeyImages[0].getHeight() - 2) {
                        break;
                    }
                    scrollOffset = (short) (0 - (n * GameCanvas.menuImages[2].getHeight()));
                    n++;
                }
                updateScrollOffset();
            }
        }
        // If the selected row lies above the list top, the list scrolls up by one row.
        if (((selectedIndex - skipStart) * GameCanvas.menuImages[2].getHeight()) + scrollOffset < 0) {
            scrollOffset = scrollOffset + GameCanvas.menuImages[2].getHeight();
            updateScrollOffset();
        }
        textScroll = 0;
        marquee = false;
    }

    /**
     * Stops the held-key repeat; a repeatSpeed of 1 still gives ChoiceScreen a one-row step.
     */
    public final void stopRepeat() {
        repeatingUp = false;
        repeatingDown = false;
        repeatSpeed = 1;
    }

    /**
     * True only for the four pause screens; they skip the banner, the side image and the slide.
     */
    public final boolean isSpecial() {
        if (this == GameCanvas.pauseMenu || this == GameCanvas.pauseOptionsMenu || this == GameCanvas.pauseResetScoresScreen || this == GameCanvas.pauseTip) {
            return true;
        }
        return false;
    }
}
