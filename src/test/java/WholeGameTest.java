import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game's jobs, run inside MicroEmulator started once, headless, on the real WholeGame MIDlet.
 */
public class WholeGameTest {

    static WholeGame game;

    @BeforeClass
    public static void startTheGame() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "WholeGame"});
        game = (WholeGame) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> Display.getDisplay(game).getCurrent() != null);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; !condition.holds(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    static Object soundsField(String name) throws Exception {
        Field field = Sounds.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static boolean soundPlayerStarted() throws Exception {
        Player player = (Player) soundsField("soundPlayer");
        return player != null && player.getState() == Player.STARTED;
    }

    static Image blankScreen() {
        Image image = Image.createImage(176, 220);
        Graphics g = image.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 176, 220);
        g.setColor(0x000000);
        return image;
    }

    // the columns of the leftmost and the rightmost dark pixel, or -1 when there is none
    static int[] inkColumns(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int[] columns = {-1, -1};
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xff) < 0x80) {
                int x = i % image.getWidth();
                columns[0] = columns[0] == -1 ? x : Math.min(columns[0], x);
                columns[1] = Math.max(columns[1], x);
            }
        }
        return columns;
    }

    @Test
    public void startShowsTheScreenPlaysTheMenuMusicAndLeavingSavesTheSettings() throws Exception {
        game.sounds.stopMusic();
        Sounds.musicOn = true;
        game.startApp();
        Canvas canvas = (Canvas) Display.getDisplay(game).getCurrent();
        assertEquals(GameDef._HEIGHT, canvas.getHeight());
        assertTrue(Sounds.musicPlaying());

        Image screen = blankScreen();
        Method paint = Canvas.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(canvas, screen.getGraphics());
        assertNotEquals(-1, inkColumns(screen)[0]);

        Sounds.musicVol = 33;
        game.destroyApp(true);
        assertFalse(Sounds.musicPlaying());
        Sounds.musicVol = 75;
        State.loadSettings();
        assertEquals(33, Sounds.musicVol);
    }

    @Test
    public void settingsAreSavedAndLoadedWithDefaultsWhenNone() throws Exception {
        try {
            RecordStore.deleteRecordStore(State.RS_SETTINGS);
        } catch (Exception ex) {
        }
        Sounds.soundsOn = false;
        WholeGame.vibraOn = false;
        State.loadSettings();
        assertTrue(Sounds.soundsOn && Sounds.musicOn && WholeGame.vibraOn);
        assertEquals(50, Sounds.soundsVol);
        assertEquals(75, Sounds.musicVol);
        assertTrue(State.canLoadGame(State.RS_SETTINGS));

        Sounds.soundsOn = false;
        Sounds.soundsVol = 10;
        Sounds.musicOn = false;
        Sounds.musicVol = 20;
        WholeGame.vibraOn = false;
        State.saveSettings();
        State.defaultSettings();
        State.loadSettings();
        assertFalse(Sounds.soundsOn || Sounds.musicOn || WholeGame.vibraOn);
        assertEquals(10, Sounds.soundsVol);
        assertEquals(20, Sounds.musicVol);
        State.defaultSettings();
        State.saveSettings();
    }

    @Test
    public void onlyAStoreHoldingRecordsHoldsASavedGame() throws Exception {
        assertFalse(State.canLoadGame(State.RS_LOADSAVE));
        RecordStore.openRecordStore(State.RS_LOADSAVE, true).closeRecordStore();
        assertFalse(State.canLoadGame(State.RS_LOADSAVE));
        RecordStore store = RecordStore.openRecordStore(State.RS_LOADSAVE, true);
        store.addRecord(new byte[] {1}, 0, 1);
        store.closeRecordStore();
        assertTrue(State.canLoadGame(State.RS_LOADSAVE));
        RecordStore.deleteRecordStore(State.RS_LOADSAVE);
    }

    @Test
    public void soundEffectsPlayTheirWavAndFreeThePlayerAtItsEnd() throws Exception {
        Sounds.soundsOn = false;
        Object before = soundsField("currentSound");
        game.sounds.playSound_Bounce();
        game.sounds.playSound_Pop();
        assertNull(soundsField("soundPlayer"));
        assertEquals(before, soundsField("currentSound"));

        Sounds.soundsOn = true;
        game.sounds.playSound_Bounce();
        waitFor(WholeGameTest::soundPlayerStarted);
        waitFor(() -> soundsField("currentSound").equals(10));
        waitFor(() -> soundsField("soundPlayer") == null);

        game.sounds.playSound_Pop();
        waitFor(WholeGameTest::soundPlayerStarted);
        waitFor(() -> !soundsField("currentSound").equals(10));
        assertTrue((Integer) soundsField("currentSound") < 4);
        waitFor(() -> soundsField("soundPlayer") == null);
    }

    @Test
    public void musicPlaysOnceOrLoopsAndStops() throws Exception {
        Sounds.musicOn = false;
        game.sounds.stopMusic();
        game.sounds.playMusic_MainMenu();
        assertFalse(Sounds.musicPlaying());

        Sounds.musicOn = true;
        game.sounds.playMusic_MainMenu();
        Object menuPlayer = soundsField("musicPlayer");
        game.sounds.setMusicVol(10);
        game.sounds.playMusic_MainMenu();
        assertSame(menuPlayer, soundsField("musicPlayer"));
        Thread.sleep(1500);
        assertTrue(Sounds.musicPlaying());
        game.sounds.playSoundTest();
        assertFalse(Sounds.musicPlaying());

        game.sounds.playMusic_LevelWon();
        assertTrue(Sounds.musicPlaying());
        waitFor(() -> !Sounds.musicPlaying());
    }

    @Test
    public void stringTableGivesTheTextOfAnIdAndNullForAnUnknownOne() {
        Texts texts = new Texts();
        assertEquals("New game", texts.getString(Texts.IDS_NEW_GAME));
        assertEquals("Synchronizing", texts.getHashedString(Texts.IDS_SC_SYNCHRONIZING));
        StringBuffer buffer = new StringBuffer();
        texts.loadTextFromRes(Texts.IDS_QUIT, buffer);
        assertEquals("Quit", buffer.toString());
        assertNull(texts.getString("75"));
        assertNull(texts.getHashedString("75"));
    }

    @Test
    public void textResourcesAreReadWithoutTheirByteOrderMark() {
        Texts texts = new Texts();
        assertTrue(texts.loadTextResource("/bom.txt"));
        assertEquals("New game", texts.stringBuffer.toString());
        StringBuffer buffer = new StringBuffer();
        assertTrue(texts.loadTextResource("/bom.txt", buffer));
        assertEquals("New game", buffer.toString());
        assertFalse(texts.loadTextResource("/missing.txt"));
        assertFalse(texts.loadTextResource("/missing.txt", buffer));
    }

    @Test
    public void bitmapFontTextIsPlacedFromItsWidth() {
        FontGraphic fontGraphic = WholeGame.fontGraphic;
        Image strip = Image.createImage(FontGraphic.CHARS.length() * 6, 8);
        Graphics sg = strip.getGraphics();
        for (int i = 0; i < FontGraphic.CHARS.length(); i++) {
            sg.setColor(i * 4, i * 4, i * 4);
            sg.fillRect(i * 6, 0, 6, 8);
        }
        WholeGame.fontGraphic = new FontGraphic(strip);
        try {
            assertEquals(18, Texts.strWidth("a b", 0));
            Image screen = blankScreen();
            Texts.drawStr("a b", 10, 20, screen.getGraphics(), 0);
            int[] rgb = new int[24];
            screen.getRGB(rgb, 0, 24, 10, 12, 24, 1);
            assertEquals(0, rgb[0] & 0xff);
            assertEquals(0xff, rgb[6] & 0xff);
            assertEquals(4, rgb[12] & 0xff);
            assertEquals(0xff, rgb[18] & 0xff);

            Canvas canvas = (Canvas) Display.getDisplay(game).getCurrent();
            screen = blankScreen();
            Texts.drawLeftButton("b", screen.getGraphics(), canvas);
            assertArrayEquals(new int[] {3, 8}, inkColumns(screen));
            screen = blankScreen();
            Texts.drawRightButton("b", screen.getGraphics(), canvas);
            assertArrayEquals(new int[] {167, 172}, inkColumns(screen));
            screen = blankScreen();
            Texts.drawCenterString2("b", 20, screen.getGraphics(), canvas);
            assertArrayEquals(new int[] {85, 90}, inkColumns(screen));
        } finally {
            WholeGame.fontGraphic = fontGraphic;
        }
    }

    @Test
    public void systemFontTextIsPlacedFromItsOwnWidth() {
        String s = "Enter password for user name";
        Texts.setFontSize(Font.SIZE_MEDIUM);
        int w = Texts.strWidth(s, 1);
        assertEquals(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).stringWidth(s), w);
        Image screen = blankScreen();
        Texts.drawCenterString(s, 40, screen.getGraphics(), null, 1);
        int[] ink = inkColumns(screen);
        assertTrue(ink[0] >= (176 - w) / 2 && ink[1] < (176 - w) / 2 + w);
        screen = blankScreen();
        Texts.drawRightString(s, 40, screen.getGraphics(), null, 1);
        ink = inkColumns(screen);
        assertTrue(ink[0] >= 176 - w - 3 && ink[1] < 176 - 3);
        Texts.setFontSize(Font.SIZE_SMALL);
    }

    @Test
    public void numbersAreDrawnFromTheirStrip() {
        Image strip = Image.createImage(Texts.NUMBERS.length() * 4, 5);
        Graphics sg = strip.getGraphics();
        for (int i = 0; i < Texts.NUMBERS.length(); i++) {
            sg.setColor(i * 8, i * 8, i * 8);
            sg.fillRect(i * 4, 0, 4, 5);
        }
        Image screen = blankScreen();
        Texts.drawNumbers(screen.getGraphics(), strip, "1:0", 0, 0);
        Texts.drawNumbers(screen.getGraphics(), null, "1", 20, 0);
        Texts.drawNumbers(screen.getGraphics(), strip, null, 20, 0);
        int[] rgb = new int[20];
        screen.getRGB(rgb, 0, 20, 0, 0, 20, 1);
        assertEquals(8, rgb[0] & 0xff);
        assertEquals(0xff, rgb[4] & 0xff);
        assertEquals(80, rgb[5] & 0xff);
        assertEquals(0, rgb[10] & 0xff);
        assertEquals(0xff, rgb[14] & 0xff);
        assertArrayEquals(new int[] {0, 13}, inkColumns(screen));
    }
}
