/*
 * Drives the Mahjongg game through the host's own start-up path, with one generated picture folder
 * per test, and checks each behaviour by the sounds it plays and the state it leaves. Main.open
 * finds the factory nested in Played, so the factory scans the folder and builds the game. Most
 * tests begin with deal(), which selects the only tile set so a full board is on screen. Keys are
 * sent as raw codes through handleKeyPress, and tiles are found by their "row:column:level"
 * position. Only the usage check starts a separate JVM, because that path ends the process.
 */
package com.selbenia.tivoapps.mahjongg;

import com.tivo.hme.host.sample.Main;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class MahjonggTest {
    /**
     * JUnit makes a fresh temporary folder before each test and deletes it afterwards, so every
     * test can call newFolder("images") once without colliding with another test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The game as the host starts it, with the sounds it plays kept.
     */
    public static class Played extends Mahjongg {
        /**
         * Records each sound name in order, so tests can check the newest one with last().
         */
        List sounds = new ArrayList();

        /**
         * Overrides the host's play, which prints a line, so no output is produced and every sound
         * stays available to the asserts.
         */
        public void play(String sound) {
            sounds.add(sound);
        }

        /**
         * Throws IndexOutOfBoundsException when no sound has been played since the list was last
         * cleared.
         */
        String last() {
            return (String) sounds.get(sounds.size() - 1);
        }
    }

    /**
     * A picture folder: bb.jpg and tile sets set0.png, set1.png, ... whose 45 grid cells differ,
     * the red of each set being 100 times its number.
     */
    File pictures(int sets) throws Exception {
        // Each picture has 5 rows by 9 columns, which gives the 45 distinct cells. Color accepts 0
        // to 255, so a red of set * 100 limits this helper to at most three sets.
        File dir = folder.newFolder("images");
        // The background picture only has to exist; its content is black.
        ImageIO.write(new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, "bb.jpg"));
        new File(dir, "tiles").mkdir();
        for (int set = 0; set < sets; set++) {
            BufferedImage img = new BufferedImage(440, 280, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2d = img.createGraphics();
            for (int row = 0; row < 5; row++) {
                for (int column = 0; column < 9; column++) {
                    // Green is row * 50 (up to 200) and blue is column * 28 (up to 224), so no two
                    // cells in a set share a colour.
                    g2d.setColor(new Color(set * 100, row * 50, column * 28));
                    // Integer division leaves cells 48 or 49 pixels wide, such as x = 48 for
                    // column 1 and x = 97 for column 2. The extra pixel in each width and height
                    // closes the gaps that the rounding would leave, and column 8 ends exactly at
                    // 391 + 49 = 440.
                    g2d.fillRect(440 * column / 9, 280 * row / 5, 440 / 9 + 1, 280 / 5 + 1);
                }
            }
            ImageIO.write(img, "png", new File(dir, "tiles/set" + set + ".png"));
        }
        return dir;
    }

    Played start(File dir) throws Exception {
        // Class.getClasses includes inherited public member classes, so the host finds Mahjongg's
        // factory through Played. Because the host creates the app with newInstance, Played must
        // stay public and static and keep a no-argument constructor.
        return (Played) Main.open(new String[]{Played.class.getName(), dir.getPath()});
    }

    /**
     * Starts on one tile set and selects it.
     */
    Played deal() throws Exception {
        Played app = start(pictures(1));
        // With only one set, the selector is already showing set 0, so one select deals the board.
        press(app, 6);
        // Clearing here drops the sound of the deal, so later asserts only see sounds caused by
        // the test.
        app.sounds.clear();
        return app;
    }

    void press(Mahjongg app, int code) {
        app.handleKeyPress(code, code);
    }

    Mahjongg.Tile tileAt(Mahjongg app, int row, int column, int level) {
        // Looks through every tile, hidden ones included, and returns null when no tile sits at
        // that exact row, column and level.
        Iterator it = app.tileSet.iterator();
        while (it.hasNext()) {
            Mahjongg.Tile tile = (Mahjongg.Tile) it.next();
            if (tile.row == row && tile.column == column && tile.level == level) return tile;
        }
        return null;
    }

    void assertAt(Mahjongg.Tile tile, int row, int column, int level) {
        // Tiles print as "row:column:level", so a single string comparison checks all three
        // coordinates and names them in the failure message.
        assertEquals(row + ":" + column + ":" + level, tile.toString());
    }

    /**
     * Moves the cursor onto the tile and selects.
     */
    void select(Mahjongg app, Mahjongg.Tile tile) {
        // The cursor has to be placed before the select key, because the select acts on whatever
        // the cursor is over.
        app.cursor.moveTo(tile);
        press(app, 6);
    }

    String run(String[] args) throws Exception {
        // Runs the host in a new JVM with this test's classpath, so an exit and the usage text
        // cannot end or clutter the test run.
        String java = System.getProperty("java.home") + "/bin/java";
        List command = new ArrayList();
        command.add(java);
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(Main.class.getName());
        for (int i = 0; i < args.length; i++) command.add(args[i]);
        // Standard error is merged into the output, so the usage text is captured whichever stream
        // it is written to.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        InputStream in = process.getInputStream();
        StringBuilder out = new StringBuilder();
        // The whole output is read before waitFor, so the child never blocks on a full pipe. Each
        // byte is taken as one character, which is enough for ASCII text.
        for (int c; (c = in.read()) != -1; ) out.append((char) c);
        // Gives the exit status, a space and then the output, such as "1 Usage: ...".
        return process.waitFor() + " " + out;
    }

    @Test
    public void startScansThePictureFolderOrPrintsTheUsage() throws Exception {
        File dir = pictures(1);
        new File(dir, "tiles/more").mkdir();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "tiles/more/deep.PNG"));
        new File(dir, "notes.txt").createNewFile();
        Mahjongg.MahjonggFactory factory = (Mahjongg.MahjonggFactory) start(dir).getFactory();
        // The scan goes down into nested folders, accepts an upper-case ".PNG", and skips
        // notes.txt. Tile sets under tiles are kept out of imageMap and put in their own map.
        assertEquals(new HashSet(Arrays.asList(new String[]{"bb.jpg", "deep.PNG"})), factory.imageMap.keySet());
        assertEquals(Collections.singleton("set0.png"), factory.tileSetImageMap.keySet());

        String mahjongg = Mahjongg.class.getName();
        String usage = "Usage: Mahjongg <directory>";
        // With no directory argument, or with a directory that does not exist, the host must end
        // with status 1 after printing the usage. (?s) lets ".*" match across lines.
        assertTrue(run(new String[]{mahjongg}).matches("(?s)1 .*" + usage + ".*"));
        assertTrue(run(new String[]{mahjongg, dir.getPath() + "/none"}).matches("(?s)1 .*" + usage + ".*"));
    }

    @Test
    public void selectorWrapsBothWaysAndSelectDealsTheSetOnScreen() throws Exception {
        Played app = start(pictures(3));
        press(app, 2);
        press(app, 3);
        press(app, 14);
        press(app, 15);
        // Until a set is chosen, keys 2, 3, 14 and 15 change nothing: there is no board, no sound
        // and no move.
        assertNull(app.board);
        assertTrue(app.sounds.isEmpty());
        assertEquals(0, app.tileSetSelector.showing);
        // With three sets, key 4 from set 0 wraps to set 2, and key 5 from set 2 wraps back to 0.
        press(app, 4);
        assertEquals(2, app.tileSetSelector.showing);
        press(app, 5);
        assertEquals(0, app.tileSetSelector.showing);
        press(app, 5);
        String name = app.tileSetSelector.tileSetName[1];
        press(app, 6);
        assertNull(app.tileSetSelector);
        // Names have the form "set" + number, so character 3 is the digit, which is enough for
        // sets 0 to 2.
        int set = name.charAt(3) - '0';
        BufferedImage picture = (BufferedImage) ((Mahjongg.PictureTile) app.tileSet.first()).picture;
        // Pixel (17, 22) falls inside a tile picture cut from the sheet, and its red value of set
        // * 100 shows which sheet was dealt.
        assertEquals(set * 100, new Color(picture.getRGB(17, 22)).getRed());
    }

    @Test
    public void boardHas144TilesInTheLayoutWithAnIconPerFreePair() throws Exception {
        Played app = start(pictures(1));
        press(app, 6);
        assertEquals("thumbsup.snd", app.last());
        assertEquals(144, app.tileSet.size());
        Map kinds = new TreeMap();
        Set positions = new HashSet();
        int[] levels = new int[5];
        Iterator it = app.tileSet.iterator();
        while (it.hasNext()) {
            Mahjongg.Tile tile = (Mahjongg.Tile) it.next();
            String kind = tile.getClass().getSimpleName();
            // A TreeMap keeps the kinds sorted by name, so toString gives a fixed order. 36 * 3 +
            // 12 + 4 + 4 + 16 = 144.
            kinds.put(kind, Integer.valueOf(kinds.containsKey(kind) ? ((Integer) kinds.get(kind)).intValue() + 1 : 1));
            positions.add(tile.toString());
            // Five counters allow levels 0 to 4 only; any other level fails here with
            // ArrayIndexOutOfBoundsException.
            levels[tile.level]++;
            assertNotNull(tile.view);
        }
        assertEquals("{BambooTile=36, CharacterTile=36, DotTile=36, DragonTile=12, FlowerTile=4, SeasonTile=4, WindTile=16}",
                kinds.toString());
        assertEquals(144, positions.size());
        // 87 + 36 + 16 + 4 + 1 = 144, with a single tile on top at (9, 15, 4).
        assertEquals("[87, 36, 16, 4, 1]", Arrays.toString(levels));
        assertNotNull(tileAt(app, 9, 15, 4));
        assertTrue(app.matches.size() >= 2);
        // matches holds both tiles of every free pair, while each pair gets one bb box.
        assertEquals(app.matches.size() / 2, app.bbBox.size());
        assertAt(app.cursor, 9, 15, 4);
    }

    @Test
    public void cursorGoesToTheHighestNeighbourElseAHalfStep() throws Exception {
        Played app = deal();
        // From the top tile, key 4 moves to a real tile one column left, one level down at 3, and
        // not to an empty spot on level 4.
        press(app, 4);
        assertEquals("left.snd", app.last());
        assertEquals(3, app.cursor.level);
        assertEquals(14, app.cursor.column);
        assertNotNull(tileAt(app, app.cursor.row, 14, 3));
        press(app, 5);
        assertEquals("right.snd", app.last());
        assertAt(app.cursor, 9, 15, 4);
        press(app, 2);
        assertEquals("updown.snd", app.last());
        assertEquals(8, app.cursor.row);
        assertEquals(3, app.cursor.level);
        press(app, 3);
        assertAt(app.cursor, 9, 15, 4);

        // Where there is no neighbour, the cursor moves one column: from column 2 to 1 on key 4,
        // and from row 16 to 17 on key 3.
        app.cursor.moveTo(9, 2, 0);
        press(app, 4);
        assertEquals(9, app.cursor.row);
        assertEquals(1, app.cursor.column);
        app.cursor.moveTo(16, 26, 0);
        press(app, 3);
        assertEquals(17, app.cursor.row);
        assertEquals(26, app.cursor.column);
    }

    @Test
    public void selectMarksAFreeTileAndSelectAgainUnmarksIt() throws Exception {
        Played app = deal();
        Mahjongg.Tile top = tileAt(app, 9, 15, 4);
        press(app, 6);
        assertEquals("select.snd", app.last());
        assertSame(top, app.marked);
        assertTrue(app.marker.view.getVisible());
        assertAt(app.marker, 9, 15, 4);
        press(app, 6);
        assertEquals("deselect.snd", app.last());
        assertNull(app.marked);
        assertFalse(app.marker.view.getVisible());

        app.cursor.moveTo(7, 14, 0);
        press(app, 6);
        assertEquals("bonk.snd", app.last());
        app.cursor.moveTo(2, 14, 0);
        press(app, 6);
        assertEquals("bonk.snd", app.last());
        assertNull(app.marked);
    }

    @Test
    public void selectOnAMatchingTileTakesThePairAndOnAnotherBonks() throws Exception {
        Played app = deal();
        Mahjongg.PictureTile first = (Mahjongg.PictureTile) app.matches.iterator().next();
        Mahjongg.PictureTile second = app.findMatch(first);
        Mahjongg.PictureTile other = null;
        Iterator it = app.tileSet.iterator();
        while (it.hasNext()) {
            Mahjongg.PictureTile tile = (Mahjongg.PictureTile) it.next();
            // Keeps the last free tile that does not pair with first. After a bonk on it, the mark
            // stays on first.
            if (tile != first && tile.isFree() && !first.matches(tile)) other = tile;
        }
        select(app, first);
        select(app, other);
        assertEquals("bonk.snd", app.last());
        assertSame(first, app.marked);
        select(app, second);
        assertEquals("select.snd", app.last());
        assertFalse(first.isVisible());
        assertFalse(second.isVisible());
        assertNull(app.marked);
        assertFalse(app.marker.view.getVisible());
        assertFalse(app.matches.contains(first));
        // Once no free pair is left, bbBox may be null, and that is counted as zero boxes.
        assertEquals(app.matches.size() / 2, app.bbBox == null ? 0 : app.bbBox.size());
    }

    @Test
    public void thumbsUpBoxesEachFreePairUntilTheNextKey() throws Exception {
        Played app = deal();
        press(app, 14);
        assertEquals("thumbsup.snd", app.last());
        // There is one box per tile in matches. Boxes are separate objects, so they are compared
        // with the tiles by their printed positions.
        assertEquals(app.matches.size(), app.hintBoxList.size());
        Set boxed = new HashSet();
        Iterator it = app.hintBoxList.iterator();
        while (it.hasNext()) boxed.add(it.next().toString());
        Set paired = new HashSet();
        it = app.matches.iterator();
        while (it.hasNext()) paired.add(it.next().toString());
        assertEquals(paired, boxed);
        Mahjongg.Tile box = (Mahjongg.Tile) app.hintBoxList.iterator().next();
        assertSame(app.board, box.view.getParent());
        // Any key, key 4 here, takes every box off the board view and clears the list.
        press(app, 4);
        assertNull(app.hintBoxList);
        assertNull(box.view.getParent());
    }

    @Test
    public void thumbsDownDealsAFreshBoardWithNothingMarked() throws Exception {
        Played app = deal();
        press(app, 6);
        assertNotNull(app.marked);
        Object old = app.tileSet;
        press(app, 15);
        assertEquals("thumbsup.snd", app.last());
        // A new deal builds a new tile set, drops the mark, and puts the cursor back on the top
        // tile, as the select that follows shows.
        assertNotSame(old, app.tileSet);
        assertEquals(144, app.tileSet.size());
        assertNull(app.marked);
        press(app, 6);
        assertEquals("select.snd", app.last());
        assertSame(tileAt(app, 9, 15, 4), app.marked);
    }

    @Test
    public void withNoPairLeftTheNextKeyReopensTheSelector() throws Exception {
        Played app = deal();
        // Each pass removes one pair, so the loop ends. It stops when no free pair is left,
        // whether or not the board is empty.
        while (app.matchesLeft() > 0) {
            Mahjongg.PictureTile first = (Mahjongg.PictureTile) app.matches.iterator().next();
            Mahjongg.PictureTile second = app.findMatch(first);
            select(app, first);
            select(app, second);
            assertFalse(second.isVisible());
        }
        assertEquals("thumbsdown.snd", app.last());
        // After the thumbs-down sound, key 5 reopens the selector instead of moving the cursor.
        press(app, 5);
        assertNotNull(app.tileSetSelector);
        press(app, 6);
        assertNull(app.tileSetSelector);
        assertEquals("thumbsup.snd", app.last());
        assertTrue(app.matchesLeft() > 0);
    }

    @Test
    public void pauseQuits() throws Exception {
        Played app = deal();
        assertTrue(app.isActive());
        press(app, 8);
        assertFalse(app.isActive());
    }

    @Test
    public void anOtherKeyBonksAndAHeldKeyRepeatsThePress() throws Exception {
        Played app = deal();
        press(app, 7);
        assertEquals("bonk.snd", app.last());
        // A held key acts like a press: key 4 moves left and plays the same sound.
        app.handleKeyRepeat(4, 4);
        assertEquals("left.snd", app.last());
        assertEquals(14, app.cursor.column);
    }

    @Test
    public void aTileIsFreeWhenUncoveredWithOneSideOpen() throws Exception {
        Played app = deal();
        Mahjongg.Tile top = tileAt(app, 9, 15, 4);
        Mahjongg.Tile under = tileAt(app, 8, 14, 3);
        assertTrue(top.isFree());
        assertFalse(under.isFree());
        // In row 2, tiles sit two columns apart, as 12 and 14 show. A middle tile is blocked on
        // both sides, while the tiles at the row ends, columns 4 and 26, are free.
        assertFalse(tileAt(app, 2, 14, 0).isFree());
        assertTrue(tileAt(app, 2, 4, 0).isFree());
        assertTrue(tileAt(app, 2, 26, 0).isFree());
        // Hiding the tile above frees the tile beneath it, and hiding the left neighbour at column
        // 12 opens the left side of column 14.
        top.hide();
        assertTrue(under.isFree());
        tileAt(app, 2, 12, 0).hide();
        assertTrue(tileAt(app, 2, 14, 0).isFree());
    }

    @Test
    public void seasonsAndFlowersMatchTheirKindOtherTilesTheirPicture() throws Exception {
        Played app = deal();
        List seasons = new ArrayList();
        List flowers = new ArrayList();
        List dots = new ArrayList();
        Iterator it = app.tileSet.iterator();
        while (it.hasNext()) {
            Object tile = it.next();
            if (tile instanceof Mahjongg.SeasonTile) seasons.add(tile);
            if (tile instanceof Mahjongg.FlowerTile) flowers.add(tile);
            if (tile instanceof Mahjongg.DotTile) dots.add(tile);
        }
        Mahjongg.PictureTile season = (Mahjongg.PictureTile) seasons.get(0);
        Mahjongg.PictureTile flower = (Mahjongg.PictureTile) flowers.get(0);
        // Any two seasons match, and any two flowers match, but a season never matches a flower.
        assertTrue(season.matches((Mahjongg.PictureTile) seasons.get(3)));
        assertTrue(flower.matches((Mahjongg.PictureTile) flowers.get(3)));
        assertFalse(season.matches(flower));
        assertFalse(flower.matches(season));

        Mahjongg.PictureTile dot = (Mahjongg.PictureTile) dots.get(0);
        int same = 0;
        // The loop also meets dot itself, so the count of 4 includes it: each dot picture is
        // shared by exactly four tiles.
        it = dots.iterator();
        while (it.hasNext()) {
            Mahjongg.PictureTile other = (Mahjongg.PictureTile) it.next();
            if (dot.matches(other)) {
                same++;
                assertSame(dot.picture, other.picture);
            }
        }
        assertEquals(4, same);
        assertFalse(dot.matches(season));
    }

    @Test
    public void theTopTileUnderIsTheHighestVisibleWithinOneRowAndColumn() throws Exception {
        Played app = deal();
        Mahjongg.Tile top = tileAt(app, 9, 15, 4);
        app.cursor.moveTo(8, 14, 0);
        // From (8, 14), the top tile at (9, 15) is within one row and one column, and it wins
        // because it is the highest.
        assertSame(top, app.findTopTileUnder(app.cursor));
        app.cursor.moveTo(7, 14, 0);
        // Row 7 is two rows from 9, so the level-3 tile at (8, 14) is found instead.
        assertSame(tileAt(app, 8, 14, 3), app.findTopTileUnder(app.cursor));
        top.hide();
        app.cursor.moveTo(9, 15, 0);
        assertEquals(3, app.findTopTileUnder(app.cursor).level);
        app.cursor.moveTo(1, 4, 0);
        assertSame(tileAt(app, 2, 4, 0), app.findTopTileUnder(app.cursor));
        app.cursor.moveTo(0, 4, 0);
        // Row 0 is two rows from the row-2 tile, so nothing lies under the cursor.
        assertNull(app.findTopTileUnder(app.cursor));
    }
}
