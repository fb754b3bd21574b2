/*
 * Starts MicroEmulator headless once for the whole class, with the WholeGame MIDlet, and waits up
 * to five seconds for it to show a screen. Each test then drives the running game's static
 * settings, sounds and text drawing directly. Private Sounds fields are read by reflection.
 * Drawing is checked by painting into a white 176 by 220 image and reading back grey levels, with
 * glyph strips in which each glyph is its own grey, so a pixel tells which glyph was drawn. The
 * tests share static state, so several put defaults back at their end.
 */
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
 * The game's settings, sounds and texts, tested inside MicroEmulator started once, headless, on the
 * real WholeGame MIDlet.
 */
public class WholeGameTest {

    static WholeGame game;

    @BeforeClass
    public static void startTheGame() throws Exception {
        // The MIDlet's startApp may not have run yet when the instance is fetched, so the test
        // waits until a Displayable is current.
        Headless.main(new String[] {"--usesystemclassloader", "WholeGame"});
        game = (WholeGame) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> Display.getDisplay(game).getCurrent() != null);
    }

    /**
     * A boolean check that may throw, so conditions can use reflection inside lambdas.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Polls every 20 ms and fails with "timed out" once 5000 ms pass without the condition
     * holding; an exception from the condition fails the test at once.
     */
    static void waitFor(Condition condition) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; !condition.holds(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /**
     * get(null) only works for static fields; an instance field name would throw.
     */
    static Object soundsField(String name) throws Exception {
        Field field = Sounds.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * True only while the sound-effect player exists and reports itself as playing.
     */
    static boolean soundPlayerStarted() throws Exception {
        Player player = (Player) soundsField("soundPlayer");
        return player != null && player.getState() == Player.STARTED;
    }

    /**
     * Any pixel darker than 0x80 afterwards is ink; the expected centre and right-edge columns
     * below are computed from this 176 width.
     */
    static Image blankScreen() {
        Image image = Image.createImage(176, 220);
        Graphics g = image.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 176, 220);
        g.setColor(0x000000);
        return image;
    }

    // an image strip of glyphs, each a solid grey that tells which it is: 0, step, 2 * step...
    static Image strip(int glyphs, int width, int height, int step) {
        Image strip = Image.createImage(glyphs * width, height);
        Graphics g = strip.getGraphics();
        for (int i = 0; i < glyphs; i++) {
            g.setColor(i * step, i * step, i * step);
            g.fillRect(i * width, 0, width, height);
        }
        return strip;
    }

    // the grey levels of a row of pixels
    static int[] row(Image image, int x, int y, int length) {
        // Only the low byte of each ARGB pixel is kept, which equals the grey level because
        // everything drawn here is grey.
        int[] rgb = new int[length];
        image.getRGB(rgb, 0, length, x, y, length, 1);
        for (int i = 0; i < length; i++) {
            rgb[i] &= 0xff;
        }
        return rgb;
    }

    // the columns of the leftmost and the rightmost dark pixel, or -1 when there is none
    static int[] inkColumns(Image image) {
        // The left column is taken from the first dark pixel found and then narrowed by min; the
        // right one starts at -1, so max takes any dark column.
        int[] columns = {-1, -1};
        for (int y = 0; y < image.getHeight(); y++) {
            int[] row = row(image, 0, y, image.getWidth());
            for (int x = 0; x < row.length; x++) {
                if (row[x] < 0x80) {
                    columns[0] = columns[0] == -1 ? x : Math.min(columns[0], x);
                    columns[1] = Math.max(columns[1], x);
                }
            }
        }
        return columns;
    }

    @Test
    public void startShowsTheScreenPlaysTheMenuMusicAndLeavingSavesTheSettings() throws Exception {
        // Stops any music left from the emulator's start, so this startApp has to begin the menu
        // music itself.
        game.sounds.stopMusic();
        Sounds.musicOn = true;
        game.startApp();
        Canvas canvas = (Canvas) Display.getDisplay(game).getCurrent();
        assertEquals(GameDef._HEIGHT, canvas.getHeight());
        assertTrue(Sounds.musicPlaying());

        Image screen = blankScreen();
        // paint is protected, so reflection calls it to draw the canvas into the off-screen image;
        // some ink proves that text was drawn, not where.
        Method paint = Canvas.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(canvas, screen.getGraphics());
        assertNotEquals(-1, inkColumns(screen)[0]);

        // 33 is set before leaving so destroyApp saves it; musicVol is then overwritten with 75,
        // so reading 33 back can only come from the store.
        Sounds.musicVol = 33;
        game.destroyApp(true);
        assertFalse(Sounds.musicPlaying());
        Sounds.musicVol = 75;
        State.loadSettings();
        assertEquals(33, Sounds.musicVol);
    }

    @Test
    public void settingsAreSavedAndLoadedWithDefaultsWhenNone() throws Exception {
        // With no store, loadSettings must fall back on the defaults: all switches on, sound
        // volume 50 and music volume 75; the delete fails harmlessly if no store exists.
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

        Sounds.soundsOn = false;
        Sounds.soundsVol = 10;
        Sounds.musicOn = false;
        Sounds.musicVol = 20;
        WholeGame.vibraOn = false;
        State.saveSettings();
        // Resetting first means the asserted values can only have come from the store.
        State.defaultSettings();
        State.loadSettings();
        assertFalse(Sounds.soundsOn || Sounds.musicOn || WholeGame.vibraOn);
        assertEquals(10, Sounds.soundsVol);
        assertEquals(20, Sounds.musicVol);
        // Stores the defaults again so later tests and runs find the same settings.
        State.defaultSettings();
        State.saveSettings();
    }

    @Test
    public void onlyAStoreHoldingRecordsHoldsASavedGame() throws Exception {
        // An absent store and an empty one both count as no saved game; only one holding a record
        // does.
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
        // With sounds off, neither effect may create a player or change currentSound.
        Sounds.soundsOn = false;
        Object before = soundsField("currentSound");
        game.sounds.playSound_Bounce();
        game.sounds.playSound_Pop();
        assertNull(soundsField("soundPlayer"));
        assertEquals(before, soundsField("currentSound"));

        Sounds.soundsOn = true;
        game.sounds.playSound_Bounce();
        waitFor(WholeGameTest::soundPlayerStarted);
        // Bounce is expected as sound 10, and the player field must return to null once the clip
        // has ended.
        waitFor(() -> soundsField("currentSound").equals(10));
        waitFor(() -> soundsField("soundPlayer") == null);

        game.sounds.playSound_Pop();
        waitFor(WholeGameTest::soundPlayerStarted);
        // Pop must give some number below 4, so only that range is checked.
        waitFor(() -> !soundsField("currentSound").equals(10));
        assertTrue((Integer) soundsField("currentSound") < 4);
        waitFor(() -> soundsField("soundPlayer") == null);
    }

    @Test
    public void musicPlaysOnceOrLoopsAndStops() throws Exception {
        // With music off, playMusic_MainMenu must start nothing.
        Sounds.musicOn = false;
        game.sounds.stopMusic();
        game.sounds.playMusic_MainMenu();
        assertFalse(Sounds.musicPlaying());

        Sounds.musicOn = true;
        game.sounds.playMusic_MainMenu();
        Player menuPlayer = (Player) soundsField("musicPlayer");
        game.sounds.setMusicVol(10);
        // Asking for the menu music while it plays keeps the same player rather than making a new
        // one, even after a volume change.
        game.sounds.playMusic_MainMenu();
        assertSame(menuPlayer, soundsField("musicPlayer"));
        Thread.sleep(1500);
        assertTrue(Sounds.musicPlaying());
        // playSoundTest must stop the music and close the menu player.
        game.sounds.playSoundTest();
        assertFalse(Sounds.musicPlaying());
        assertEquals(Player.CLOSED, menuPlayer.getState());

        // The level-won tune must stop by itself within the five-second wait, unlike a looping
        // one.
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
        // An id with no entry gives null from both lookups.
        assertNull(texts.getString("75"));
        assertNull(texts.getHashedString("75"));
    }

    @Test
    public void textResourcesAreReadWithoutTheirByteOrderMark() {
        Texts texts = new Texts();
        // bom.txt holds "New game" after a byte order mark, and both overloads must drop the mark;
        // a missing resource gives false rather than an exception.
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
        // Glyphs 6 by 8 pixels with grey step 4, so glyph n is grey 4n: A is 0, B is 4.
        WholeGame.fontGraphic = new FontGraphic(strip(FontGraphic.CHARS.length(), 6, 8, 4));
        try {
            // 18 = three characters of 6 pixels each, the space included, so size 0 is measured
            // with the bitmap font.
            assertEquals(18, Texts.strWidth("a b", 0));
            Image screen = blankScreen();
            Texts.drawStr("a b", 10, 20, screen.getGraphics(), 0);
            // Row 12 is y 20 plus 2, inside the glyphs. Samples at x 10, 16, 22 and 28 expect
            // lower-case a drawn as A (0), the space left white, b drawn as B (4), then background
            // past the text.
            int[] row = row(screen, 10, 12, 24);
            assertArrayEquals(new int[] {0, 0xff, 4, 0xff}, new int[] {row[0], row[6], row[12], row[18]});

            Canvas canvas = (Canvas) Display.getDisplay(game).getCurrent();
            screen = blankScreen();
            Texts.drawLeftButton("b", screen.getGraphics(), canvas);
            // B's grey 4 counts as ink. The left button puts the 6-pixel glyph at columns 3 to 8,
            // the right button ends it at 172, three from the 176 edge, and centred it starts at
            // 85 = (176 - 6) / 2.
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
        // Medium size lets the width be compared with the platform's own system font; small is set
        // back at the end.
        Texts.setFontSize(Font.SIZE_MEDIUM);
        int w = Texts.strWidth(s, 1);
        assertEquals(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).stringWidth(s), w);
        Image screen = blankScreen();
        Texts.drawCenterString(s, 40, screen.getGraphics(), null, 1);
        int[] ink = inkColumns(screen);
        // The ink must fall inside the text's box: centred it starts at (176 - w) / 2, and
        // right-aligned it ends 3 pixels before the right edge.
        assertTrue(ink[0] >= (176 - w) / 2 && ink[1] < (176 - w) / 2 + w);
        screen = blankScreen();
        Texts.drawRightString(s, 40, screen.getGraphics(), null, 1);
        ink = inkColumns(screen);
        assertTrue(ink[0] >= 176 - w - 3 && ink[1] < 176 - 3);
        Texts.setFontSize(Font.SIZE_SMALL);
    }

    @Test
    public void numbersAreDrawnFromTheirStrip() {
        // Glyphs 4 by 5 pixels with grey step 8, so glyph n is grey 8n.
        Image strip = strip(Texts.NUMBERS.length(), 4, 5, 8);
        Image screen = blankScreen();
        Texts.drawNumbers(screen.getGraphics(), strip, "1:0", 0, 0);
        // A null strip or null text must draw nothing.
        Texts.drawNumbers(screen.getGraphics(), null, "1", 20, 0);
        Texts.drawNumbers(screen.getGraphics(), strip, null, 20, 0);
        int[] row = row(screen, 0, 0, 15);
        // Expected: 1 at x 0 is grey 8, x 4 is white, the colon at x 5 is grey 80 (glyph 10), and
        // 0 at x 10 is black. Each glyph therefore advances 5 pixels, one more than its width, and
        // the ink ends at column 13.
        assertArrayEquals(new int[] {8, 0xff, 80, 0, 0xff}, new int[] {row[0], row[4], row[5], row[10], row[14]});
        assertArrayEquals(new int[] {0, 13}, inkColumns(screen));
    }
}
