/*
 * Shows one wrapped text entry from TextRenderer in a framed panel that scrolls row by row; on the
 * ranking screen it shows a table of five saved scores per competition instead. activate() rewraps
 * the entry and fixes panelY, panelHeight and scrollbarShown, and render() reads them, draws the
 * text and stores scrollRange. selectNext() uses scrollRange as its upper bound, so a render must
 * run before scrolling down can move. keyPressed() starts scrolling or a slide back to the parent,
 * and tick() moves slideX 40 px per tick, repeats held keys and hands control to
 * MenuScreen.nextScreen when the slide ends. The slide flags and several layout fields are static,
 * so they are shared with MenuScreen and with every other instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChoiceScreen extends MenuScreen {

    /**
     * Index of the TextRenderer entry shown; it selects both the wrapped lines and the line height
     * used for layout.
     */
    public int entryIndex;
    public int lineCount;
    /**
     * First visible text row; render shifts the paragraph up by scrollRow times the row height
     * (line height plus rowPadding), and the scrollbar thumb moves by the same count.
     */
    public int scrollRow;
    public static short slideX = 0;
    public static short panelY;
    public static short panelHeight;
    /**
     * Rows still below the visible area, as returned by drawParagraph in render and clamped at
     * zero; selectNext never lets scrollRow pass it.
     */
    public int scrollRange;
    /**
     * Static: activate sets it to the row count (5 on the ranking screen) for updateScrollOffset,
     * while render overwrites it with the negative part of drawParagraph's result, or zero.
     */
    public static int overflow;
    /**
     * Static, so each constructor call sets the extra gap between text rows for all instances.
     */
    public static int rowPadding;
    /**
     * Centred panels sit in the middle of the 80% text area; other panels start at menuTop.
     */
    public boolean centered;
    /**
     * Set by activate, or by render once the text overflows; when the scrollbar is shown, the
     * panel's right margin shrinks from 12 to 8 px.
     */
    public static boolean scrollbarShown;
    /**
     * Horizontal offset of a long ranking title, moved 5 px left per frame.
     */
    public static short scrollX;

    /**
     * The padding value also goes to the superclass as menuId, so activate's menuId tests against
     * 1 and 8 check this value.
     */
    public ChoiceScreen(int entryIndex, MenuScreen parent, int kind, int padding, int spare, boolean centered) {
        super(padding, parent);
        rowPadding = padding;
        this.centered = centered;
        repeatingUp = false;
        repeatingDown = false;
        this.entryIndex = entryIndex;
        scrollRow = 0;
        // lineCount is fixed here from the current wrap. activate() may rewrap the entry later,
        // and lineCount is not updated then.
        lineCount = TextRenderer.lines[entryIndex].length;
    }

    /**
     * Layout assumes a 300 px tall screen. freeHeight is what remains below a top band of one line
     * height: a 14 px line height gives 300 - 30 = 270, whose 80% slice (216 px, starting at 27)
     * holds the text and the scrollbar.
     */
    public final void render(Graphics g, int yOffset) {
        int titleClipX;
        if (this != GameCanvas.pauseTip && this != GameCanvas.pauseResetScoresScreen && GameCanvas.loadingImages[0] != null) {
            GameCanvas.drawFooter(g);
        }
        // The header image pushes the content down by half its height; activate adds the same
        // shift to panelY, so panel and text stay aligned.
        if ((this == GameCanvas.soundPrompt || this == GameCanvas.exitScreen || this == GameCanvas.sendScoreScreen)
                && GameCanvas.menuImages != null && GameCanvas.menuImages[0] != null) {
            g.drawImage(GameCanvas.menuImages[0], 120, 0, 17);
            yOffset += GameCanvas.menuImages[0].getHeight() >> 1;
        }
        g.translate(slideX, 0);
        int freeHeight = 300 - (15 + TextRenderer.lineHeight(entryIndex) + 1);
        if (this == GameCanvas.rankingMenu) {
            int title;
            titleClipX = 23;
            // panelY is capped at 100, so the ranking panel starting at y 85 is panelHeight + 40
            // px tall at most.
            if (panelY > 100) {
                panelY = 100;
            }
            LevelScreen.drawPanel(g, 15, 85, 210, (panelY - 100) + panelHeight + 40);
            // Competition 0 uses title entry 41, and competition c from 1 up uses entry c + 50;
            // for example, 3 gives 53.
            if (GameCanvas.selectedCompetition == 0) {
                title = 41;
            } else {
                title = (GameCanvas.selectedCompetition + 51) - 1;
            }
            int width = TextRenderer.measureEntry(title, 0);
            // Long titles scroll horizontally inside a clipped area
            if (width > 194) {
                scrollX = (short) (scrollX - 5);
                // Once the title has scrolled fully off the left edge, scrollX jumps to +width so
                // the title re-enters from the right.
                if ((-scrollX) > width) {
                    scrollX = (short) width;
                }
                g.setClip(titleClipX, 0, 199, 300);
            }
            TextRenderer.drawEntry(title, 0, scrollX + 120, 100, g, 1, 240);
            // Drops the vertical translation and keeps only the slide offset before the rows are
            // drawn.
            g.translate(slideX - g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, 240, 300);
            int rowY = 100 + (TextRenderer.glyphHeight(0) << 1);
            for (int i = 0; i < 5; i++) {
                String score = "" + GameCanvas.levelScores[GameCanvas.selectedCompetition][i];
                String scoreText;
                // Competition 3 stores seconds and shows them as m:ss, so 125 gives "2:05"; the
                // others are padded to four digits, so 42 gives "0042".
                if (GameCanvas.selectedCompetition == 3) {
                    String secStr;
                    if (GameCanvas.levelScores[GameCanvas.selectedCompetition][i] % 60 <= 9) {
                        secStr = "0";
                    } else {
                        secStr = "";
                    }
                    secStr = secStr + (GameCanvas.levelScores[GameCanvas.selectedCompetition][i] % 60);
                    scoreText = (GameCanvas.levelScores[GameCanvas.selectedCompetition][i] / 60) + ":" + secStr;
                } else {
                    String prefix;
                    if (GameCanvas.levelScores[GameCanvas.selectedCompetition][i] <= 9) {
                        prefix = "000";
                    } else if (GameCanvas.levelScores[GameCanvas.selectedCompetition][i] <= 99) {
                        prefix = "00";
                    } else if (GameCanvas.levelScores[GameCanvas.selectedCompetition][i] <= 999) {
                        prefix = "0";
                    } else {
                        prefix = "";
                    }
                    scoreText = prefix + GameCanvas.levelScores[GameCanvas.selectedCompetition][i];
                }
                TextRenderer.drawString(GameCanvas.levelNames[GameCanvas.selectedCompetition][i], 65, rowY, 0, 0, g, 0, 10000);
                TextRenderer.drawString(scoreText, 185, rowY, 0, 0, g, 8, 10000);
                rowY += TextRenderer.glyphHeight(0);
            }
            // Left soft key id 2 is passed only when the best score is nonzero; otherwise -100 is
            // passed.
            GameCanvas.drawSoftKeys(g, GameCanvas.levelScores[GameCanvas.selectedCompetition][0] != 0 ? 2 : -100, 0);
            // The extra images at the bottom centre are drawn only while no slide is running.
            if (!MenuScreen.transitionOut && !MenuScreen.transitionIn) {
                g.drawImage(GameCanvas.softKeyImages[3], 115 - GameCanvas.softKeyImages[3].getWidth(), 298 - GameCanvas.softKeyImages[3].getHeight(), 0);
                g.drawImage(GameCanvas.softKeyImages[6], 125, 298 - GameCanvas.softKeyImages[6].getHeight(), 0);
                return;
            }
            return;
        }
        int rightMargin;
        // scrollbarShown still holds the value from activate or from the previous frame at this
        // point.
        if (!scrollbarShown) {
            rightMargin = 12;
        } else {
            rightMargin = 8;
        }
        LevelScreen.drawPanel(g, 6, panelY - 15, 240 - rightMargin, panelHeight + 30);
        int leftButton = 4;
        int rightButton = 0;
        if (this == GameCanvas.soundPrompt) {
            // soundPrompt gets right key 1 and the result screen gets -100; other centred screens,
            // except intro and replace-game, pass -100 for the left key.
            rightButton = 1;
        } else if (this == LevelScreen.resultScreen) {
            rightButton = -100;
        } else if (centered && this != LevelScreen.introScreen && this != GameCanvas.replaceGameScreen) {
            leftButton = -100;
        }
        GameCanvas.drawSoftKeys(g, leftButton, rightButton);
        g.translate(slideX, 0);
        int top;
        if (!centered) {
            top = yOffset;
        } else {
            int topPad = 0;
            // Centred text sits in the middle of the 80% area when it fits. With freeHeight 270,
            // maxH is 216; five rows of 14 px plus 2 px padding take 80 px, so topPad is 68 and
            // top is 27 + 68 = 95, which matches the panelY that activate computes.
            int maxH = (freeHeight << 3) / 10;
            int contentH = TextRenderer.lines[entryIndex].length * (TextRenderer.lineHeight(entryIndex) + rowPadding);
            if (contentH < maxH) {
                topPad = maxH - contentH >> 1;
            }
            top = freeHeight / 10 + topPad;
        }
        int textShift = -(scrollRow * (TextRenderer.lineHeight(entryIndex) + rowPadding));
        scrollRange = TextRenderer.drawParagraph(entryIndex, 96, textShift, 24, top, (freeHeight << 3) / 10, g, 1, rowPadding);
        // The raw result is split: scrollRange keeps the positive part, and overflow keeps the
        // negative part or zero.
        overflow = scrollRange;
        scrollRange = Math.max(scrollRange, 0);
        overflow -= scrollRange;
        if (scrollRange > 0) {
            scrollbarShown = true;
            g.setClip(0, 0, 240, 300);
            int barTop = freeHeight / 10;
            int barHeight = (freeHeight << 3) / 10;
            g.setColor(0);
            g.drawRect(222, barTop, 6, barHeight - 1);
            // The thumb moves thumbStep px per row, and the division's remainder is added to its
            // height so the thumb ends exactly at the inner bottom on the last row. For example,
            // barHeight 216 and scrollRange 4 give step 42 and height 44, ending at 2 + 168 + 44 =
            // 214.
            int thumbStep = (barHeight - 4) / (scrollRange + 1);
            int thumbHeight = thumbStep + ((barHeight - 4) % (scrollRange + 1));
            g.fillRect(224, barTop + 2 + (scrollRow * thumbStep), 3, thumbHeight);
        }
    }

    public final void keyPressed(int keyCode) {
        if (!MenuScreen.transitionIn && !MenuScreen.transitionOut) {
            if (this == GameCanvas.rankingMenu) {
                // On the ranking screen, 303 and 302 cycle the competition through 0..6 with
                // wrap-around, and activate() redoes the layout.
                if (keyCode == 303) {
                    if (++GameCanvas.selectedCompetition >= 7) {
                        GameCanvas.selectedCompetition = 0;
                    }
                    activate();
                } else if (keyCode == 302) {
                    if (--GameCanvas.selectedCompetition <= -1) {
                        GameCanvas.selectedCompetition = 6;
                    }
                    activate();
                }
            }
            // Resetting repeatSpeed makes the first step of a new press exactly one row.
            repeatSpeed = 0;
            // Keys 299, 304 and 305 go back to the parent and reset the scroll. The pause tip screen
            // uses switchScreen; other screens start the slide-out instead.
            if (keyCode == 299 || keyCode == 304 || keyCode == 305) {
                repeatingUp = false;
                repeatingDown = false;
                scrollRow = 0;
                if (this == GameCanvas.pauseTip) {
                    GameCanvas.switchScreen(parent, null, 100);
                    return;
                } else {
                    MenuScreen.nextScreen = parent;
                    MenuScreen.transitionOut = true;
                    return;
                }
            }
            // After a press, the held key repeats once repeatDelay, set to 3, has counted down in
            // tick.
            if (keyCode == 300) {
                repeatingUp = true;
                repeatingDown = false;
                selectPrevious();
                repeatDelay = 3;
            } else if (keyCode == 301) {
                repeatingUp = false;
                repeatingDown = true;
                selectNext();
                repeatDelay = 3;
            }
        }
    }

    public final void tick() {
        if (MenuScreen.transitionOut) {
            // The transition out slides this panel right 40 px per tick. At 240 it is off screen,
            // and only then does the target screen take over.
            if (slideX >= 240) {
                // transitionIn is raised before the target's activate() runs, so the target places
                // itself off screen and then slides in.
                MenuScreen.transitionOut = false;
                MenuScreen.transitionIn = true;
                // Screen id 101 returns straight to the home menu and drops the more-games images.
                if (GameCanvas.screenId == 101) {
                    GameCanvas.moreGamesImages = null;
                    GameCanvas.screenId = 0;
                    GameCanvas.currentScreen = GameCanvas.homeMenu;
                    return;
                }
                // While name input is active, leaving submits the score under the entered text.
                // League games whose gameState is not 1 go on to the result display; the rest
                // finish the level and open the ranking at gameType + 1 in league mode, or at 0
                // otherwise.
                if (GameCanvas.inputActive) {
                    GameCanvas.inputActive = false;
                    LevelScreen.submitScore(LevelScreen.gameType + 1, LevelScreen.score, GameCanvas.textInput.getText());
                    if (LevelScreen.leagueMode && LevelScreen.gameState != 1) {
                        LevelScreen.showResult = true;
                        GameCanvas.mode = 1;
                        return;
                    }
                    LevelScreen.finishLevel();
                    GameCanvas.selectedCompetition = LevelScreen.leagueMode ? (byte) (LevelScreen.gameType + 1) : (byte) 0;
                    GameCanvas.mode = 0;
                    GameCanvas.currentScreen = GameCanvas.rankingMenu;
                    GameCanvas.switchScreen(GameCanvas.currentScreen, null, 100);
                    return;
                }
                // With throttleLoading set, screen id 102 is chosen if more games are enabled,
                // otherwise shutdown() is called; either way the image wait and the offscreen draw
                // follow.
                if (GameCanvas.throttleLoading) {
                    if (GameCanvas.moreGamesEnabled) {
                        GameCanvas.screenId = 102;
                    } else {
                        GameCanvas.shutdown();
                    }
                    // Wait until the preloaded images are available
                    if (GameCanvas.moreGamesImages == null) {
                        // Busy-waits in 5 ms steps until moreGamesLoaded is set. This blocks the
                        // calling thread until then.
                        do {
                            try {
                                Thread.sleep(5L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } while (!GameCanvas.moreGamesLoaded);
                    }
                    LevelScreen.hideFooter = true;
                    // drawMoreGames is run into a throwaway 1x1 image while hideFooter is set, so its
                    // side effects happen with no visible output.
                    Image alphaImg = Image.createImage(1, 1);
                    GameCanvas.drawMoreGames(alphaImg.getGraphics());
                    LevelScreen.hideFooter = false;
                    return;
                }
                if (MenuScreen.nextScreen == LevelScreen.introScreen) {
                    LevelScreen.eventIndex = 0;
                }
                if (GameCanvas.currentScreen == GameCanvas.exitScreen && MenuScreen.nextScreen == GameCanvas.pauseMenu) {
                    GameCanvas.loadingImages = null;
                }
                GameCanvas.currentScreen = MenuScreen.nextScreen;
                MenuScreen.nextScreen.activate();
                return;
            }
            // Six ticks of 40 px move the panel from 0 to 240.
            slideX = (short) (slideX + 40);
            return;
        } else if (MenuScreen.transitionIn) {
            // The transition in slides the panel back in from 240 and stops at 0.
            slideX = (short) (slideX - 40);
            if (slideX <= 0) {
                slideX = 0;
                MenuScreen.transitionIn = false;
                return;
            }
            return;
        } else {
            // repeatDelay counts down every tick, so a held key first repeats after 3 ticks and
            // then on every tick. repeatSpeed grows by 3 up to 21, so the step (repeatSpeed / 8 +
            // 1) grows from 1 row to 3.
            if (repeatingUp) {
                if (repeatDelay <= 0) {
                    selectPrevious();
                }
            } else if (repeatingDown && repeatDelay <= 0) {
                selectNext();
            }
            repeatDelay--;
            if (repeatSpeed < 20) {
                repeatSpeed += 3;
            }
        }
    }

    public final void selectNext() {
        // For example, repeatSpeed 21 gives 3 rows; the new row is clamped at scrollRange.
        int amount = (repeatSpeed / 8) + 1;
        if (scrollRow + amount > scrollRange) {
            scrollRow = scrollRange;
        } else {
            scrollRow += amount;
        }
    }

    public final void selectPrevious() {
        scrollRow -= (repeatSpeed / 8) + 1;
        if (scrollRow < 0) {
            scrollRow = 0;
        }
    }

    /**
     * Centres a block of overflow rows vertically on the 300 px screen: with a 16 px row and
     * overflow 5, menuTop = 142 - 40 = 102. Because render overwrites overflow, the result depends
     * on whether activate or a render ran last.
     */
    public final void updateScrollOffset() {
        GameCanvas.menuTop = ((300 - (TextRenderer.lineHeight(entryIndex) + rowPadding)) >> 1) - (((TextRenderer.lineHeight(entryIndex) + rowPadding) * overflow) >> 1);
    }

    public final void updateItems() {
    }

    public final void activate() {
        scrollX = 0;
        // A target that is sliding in starts at 240, so tick() can bring it to 0.
        slideX = MenuScreen.transitionIn ? (short) 240 : (short) 0;
        if (GameCanvas.currentScreen != GameCanvas.connectingScreen) {
            // Rewrapping is skipped while the connecting screen is current; menuId 1 wraps at
            // width 192 and menuId 8 at width 96.
            if (menuId == 1) {
                TextRenderer.wrapEntry(entryIndex, 96 << 1, true);
            }
            if (menuId == 8) {
                TextRenderer.wrapEntry(entryIndex, 96, true);
            }
        }
        // The ranking screen always lays out its five score rows.
        if (this == GameCanvas.rankingMenu) {
            overflow = 5;
        } else {
            overflow = TextRenderer.lines[entryIndex].length;
        }
        updateScrollOffset();
        int freeHeight = 300 - (15 + TextRenderer.lineHeight(entryIndex) + 1);
        int padding = 0;
        int maxH = (freeHeight << 3) / 10;
        int contentH = overflow * (TextRenderer.lineHeight(entryIndex) + rowPadding);
        // Non-centred panels follow menuTop. Centred panels either fit inside the 80% area
        // or fill it and show a scrollbar.
        if (!centered) {
            panelY = (short) GameCanvas.menuTop;
            panelHeight = (short) contentH;
        } else if (contentH < maxH) {
            // For example, freeHeight 270 and contentH 80 give panelY = 27 + 68 = 95, the same top
            // that render computes.
            panelY = (short) ((freeHeight / 10) + (maxH - contentH >> 1));
            panelHeight = (short) contentH;
            scrollbarShown = false;
        } else {
            scrollbarShown = true;
            panelY = (short) (freeHeight / 10);
            panelHeight = (short) ((freeHeight << 3) / 10);
        }
        if ((this == GameCanvas.soundPrompt || this == GameCanvas.exitScreen || this == GameCanvas.sendScoreScreen)
                && GameCanvas.menuImages != null && GameCanvas.menuImages[0] != null) {
            // This is the same half-height shift that render applies to yOffset for these three
            // screens.
            panelY += GameCanvas.menuImages[0].getHeight() >> 1;
        }
        // Clears the held-key state so scrolling does not carry over into the new layout.
        repeatingUp = false;
        repeatingDown = false;
    }
}
