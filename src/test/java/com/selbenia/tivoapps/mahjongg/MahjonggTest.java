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
import java.util.Set;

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
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The game as the host starts it, with the sounds it plays kept.
     */
    public static class Played extends Mahjongg {
        List sounds = new ArrayList();

        public void play(String sound) {
            sounds.add(sound);
        }

        String last() {
            return (String) sounds.get(sounds.size() - 1);
        }
    }

    /**
     * A picture folder: bb.jpg and tile sets set0.png, set1.png, ... whose 45 grid cells differ,
     * the red of each set being 100 times its number.
     */
    File pictures(int sets) throws Exception {
        File dir = folder.newFolder("images");
        ImageIO.write(new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, "bb.jpg"));
        new File(dir, "tiles").mkdir();
        for (int set = 0; set < sets; set++) {
            BufferedImage img = new BufferedImage(440, 280, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2d = img.createGraphics();
            for (int row = 0; row < 5; row++) {
                for (int column = 0; column < 9; column++) {
                    g2d.setColor(new Color(set * 100, row * 50, column * 28));
                    g2d.fillRect(440 * column / 9, 280 * row / 5, 440 / 9 + 1, 280 / 5 + 1);
                }
            }
            ImageIO.write(img, "png", new File(dir, "tiles/set" + set + ".png"));
        }
        return dir;
    }

    Played start(File dir) throws Exception {
        return (Played) Main.open(new String[]{Played.class.getName(), dir.getPath()});
    }

    /**
     * Starts on one tile set and selects it.
     */
    Played deal() throws Exception {
        Played app = start(pictures(1));
        press(app, 6);
        app.sounds.clear();
        return app;
    }

    void press(Mahjongg app, int code) {
        app.handleKeyPress(code, code);
    }

    Mahjongg.Tile tileAt(Mahjongg app, int row, int column, int level) {
        Iterator it = app.tileSet.iterator();
        while (it.hasNext()) {
            Mahjongg.Tile tile = (Mahjongg.Tile) it.next();
            if (tile.row == row && tile.column == column && tile.level == level) return tile;
        }
        return null;
    }

    void assertAt(Mahjongg.Tile tile, int row, int column, int level) {
        assertEquals(row + ":" + column + ":" + level, tile.toString());
    }

    /**
     * Moves the cursor onto the tile and selects.
     */
    void select(Mahjongg app, Mahjongg.Tile tile) {
        app.cursor.moveTo(tile);
        press(app, 6);
    }

    int count(Mahjongg app, Class kind) {
        int n = 0;
        Iterator it = app.tileSet.iterator();
        while (it.hasNext()) {
            if (kind.isInstance(it.next())) n++;
        }
        return n;
    }

    String run(String[] args) throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        List command = new ArrayList();
        command.add(java);
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(Main.class.getName());
        for (int i = 0; i < args.length; i++) command.add(args[i]);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        InputStream in = process.getInputStream();
        StringBuilder out = new StringBuilder();
        for (int c; (c = in.read()) != -1; ) out.append((char) c);
        return process.waitFor() + " " + out;
    }

    @Test
    public void thumbsDownDealsAFreshBoardWithNothingMarked() throws Exception {
        Played app = deal();
        press(app, 6);
        assertNotNull(app.marked);
        Object old = app.tileSet;
        press(app, 15);
        assertEquals("thumbsup.snd", app.last());
        assertNotSame(old, app.tileSet);
        assertEquals(144, app.tileSet.size());
        assertNull(app.marked);
        press(app, 6);
        assertEquals("select.snd", app.last());
        assertSame(tileAt(app, 9, 15, 4), app.marked);
    }

}
