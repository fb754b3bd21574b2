/*
 * Once the MIDlet starts, it loads the saved settings, then the system and bitmap fonts, and then
 * shows a full-screen Canvas. The Canvas paints a white screen with the new-game text centred and
 * the menu label as its left button. The main-menu music then begins, after the settings that
 * govern it have been read. Leaving the MIDlet saves the settings and stops the music.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet: loads the settings and fonts, shows the game's screen and plays its music.
 */
public class WholeGame extends MIDlet {

    static boolean vibraOn;
    static FontGraphic fontGraphic;

    final Texts texts = new Texts();
    final Sounds sounds = new Sounds();

    protected void startApp() {
        State.loadSettings();
        Texts.initFont();
        // A missing or unreadable font image is only traced, so fontGraphic keeps whatever it held
        // before and the screen still appears.
        try {
            fontGraphic = new FontGraphic(Image.createImage("/font.png"));
        } catch (IOException ex) {
            Debug.trace(ex.toString());
        }
        Canvas canvas = new Canvas() {
            protected void paint(Graphics g) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(0x000000);
                Texts.drawCenterString(texts.getHashedString(Texts.IDS_NEW_GAME), getHeight() / 2, g, this, 1);
                Texts.drawLeftButton(texts.getHashedString(Texts.IDS_MENU), g, this);
            }
        };
        canvas.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(canvas);
        sounds.playMusic_MainMenu();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        State.saveSettings();
        sounds.stopMusic();
    }
}
