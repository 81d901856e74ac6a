/*
 * Shows a GameCanvas as soon as the MIDlet is built. On destroy it may ask the platform to open a
 * more-games address, then saves the game state while play or a pause screen is active, disposing
 * an unfinished level first.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BPGameMIDlet extends MIDlet {

	public Display display;

	public GameCanvas gameCanvas = null;

	public BPGameMIDlet() {
		display = Display.getDisplay(this);
		gameCanvas = new GameCanvas(this);

		display.setCurrent(gameCanvas);

	}

	public void startApp() {

	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		if (gameCanvas.openUrlOnExit) {
			try {
				// A failed platform request is ignored, so saving below still runs.
				this.platformRequest("http://" + GameCanvas.moreGamesUrls[GameCanvas.moreGamesIndex]);

			} catch (Exception e) {

			}
		}

		if (GameCanvas.mode == 1 || (GameCanvas.mode == 0 && (GameCanvas.currentScreen == GameCanvas.pauseMenu || GameCanvas.currentScreen == GameCanvas.pauseOptionsMenu || GameCanvas.currentScreen == GameCanvas.pauseTip || GameCanvas.currentScreen == GameCanvas.pauseResetScoresScreen))) {
			if (GameCanvas.levelScreen != null && !LevelScreen.finished) {
				LevelScreen.dispose();
			}

			GameCanvas.saveState();
		}

	}

}
