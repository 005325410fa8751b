/*
 * A Mahjongg solitaire game for the HME application framework. The factory scans one directory for
 * .jpg and .png files, and each application instance first shows a picker that cycles through
 * tile-sheet images. Selecting a sheet runs initBoard: initTileSet cuts the sheet into 144 tiles,
 * scramble shuffles their order, layoutTiles places them on a fixed stacked layout, and
 * showMatchesLeft counts the playable pairs. Key presses then move a cursor, mark one free tile
 * and match it with a second, show hints, or deal again. Most methods share the outer fields,
 * mainly tileSet, matches and marked, and tileSetSelector being null or not decides whether keys
 * drive the picker or the board.
 */
package com.selbenia.tivoapps.mahjongg;

import com.tivo.hme.interfaces.IArgumentList;
import com.tivo.hme.interfaces.IContext;
import com.tivo.hme.sdk.Application;
import com.tivo.hme.sdk.Factory;
import com.tivo.hme.sdk.View;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.imageio.ImageIO;

public class Mahjongg extends Application {
    /**
     * Full-screen parent of the tile, cursor, marker and hint views; initBoard replaces it for
     * each deal.
     */
    View board = null;
    /**
     * Non-null while the picker is on screen; handleKeyPress checks this to send keys to the
     * picker or the board.
     */
    TileSetSelector tileSetSelector = null;
    Cursor cursor = null;
    Marker marker = null;
    /**
     * First tile of a pair picked with select; while null, the next select marks instead of
     * matching.
     */
    Tile marked = null;
    /**
     * Holds every PictureTile, ordered by compareTo at the time each was added; layoutTiles later
     * changes positions in place, and after that point the code only iterates this set.
     */
    SortedSet tileSet = null;
    /**
     * Cached set of visible free tiles that have a free partner; matchesLeft fills it when null,
     * and showMatchesLeft rebuilds it after each deal and removed pair.
     */
    Set matches = null;
    /**
     * Hint overlays on screen; hideMatches removes them on the next key press.
     */
    Collection hintBoxList = null;
    /**
     * Pair-counter icons drawn by showMatchesLeft, one per remaining pair.
     */
    Collection bbBox = null;
    Map levelMap = null;
    Image tileImage[] = null;
    /**
     * Sheet last shown by the picker; initTileSet slices this image, so the selected sheet is
     * whatever showTileSet loaded last.
     */
    Image tileSetImage = null;
    Image bbImage = null;
    /**
     * File name to File for images outside a "tiles" folder, shared from the factory.
     */
    HashMap imageMap = null;
    /**
     * File name to File for the tile sheets, shared from the factory; its keys are the picker's
     * choices.
     */
    HashMap tileSetImageMap = null;

    /**
     * Grid bounds in half-tile units, used by scramble for random slots and by the cursor's
     * fallback steps as edges.
     */
    static final int TILE_ROWS = 24;
    static final int TILE_COLUMNS = 38;
    static final int TILE_LEVELS = 5;

    /**
     * 42 names grouped by suit: four seasons, four flowers, three dragons, four winds, then nine
     * each of dots, bamboo and characters.
     */
    static final String pictureNames[] = new String[]{
            "season-1",
            "season-2",
            "season-3",
            "season-4",

            "flower-1",
            "flower-2",
            "flower-3",
            "flower-4",

            "dragon-1",
            "dragon-2",
            "dragon-3",

            "wind-1",
            "wind-2",
            "wind-3",
            "wind-4",

            "dot-1",
            "dot-2",
            "dot-3",
            "dot-4",
            "dot-5",
            "dot-6",
            "dot-7",
            "dot-8",
            "dot-9",

            "bamboo-1",
            "bamboo-2",
            "bamboo-3",
            "bamboo-4",
            "bamboo-5",
            "bamboo-6",
            "bamboo-7",
            "bamboo-8",
            "bamboo-9",

            "char-1",
            "char-2",
            "char-3",
            "char-4",
            "char-5",
            "char-6",
            "char-7",
            "char-8",
            "char-9",
    };

    /**
     * Picker screen: shows one sheet at a time between arrow labels, left and right cycle through
     * sheets, select deals a game with the sheet shown.
     */
    class TileSetSelector {
        View waitView = null;
        View tileView = null;
        /**
         * 440 by 280 pixels; initTileSet cuts a sheet of this size into 9 columns and 5 rows.
         */
        static final int width = 11 * 40;
        static final int height = 7 * 40;
        /**
         * Index into tileSetName of the sheet on screen.
         */
        int showing = 0;
        String tileSetName[] = null;
        View titleView;
        View arrowleftView;
        View arrowrightView;

        TileSetSelector() {
            // Names come from HashMap keys, so cycling follows hash order rather than file order.
            Set tileSetNameSet = tileSetImageMap.keySet();
            tileSetName = new String[tileSetNameSet.size()];
            tileSetNameSet.toArray(tileSetName);

            // The "Loading..." text shares the rectangle of tileView and is drawn first, so it
            // shows until the scaled sheet covers it.
            waitView = new View(getRoot(), 100, 100, width, height);
            waitView.setResource(createText("default-36-bold.font", Color.white, "Loading..."), 34);

            titleView = new View(getRoot(), 100, 50, width, 50);
            titleView.setResource(createText("default-36-bold.font", Color.white, "Mahjongg"), 66);

            arrowleftView = new View(getRoot(), 50, 215, 50, 50);
            arrowleftView.setResource(createText("default-36-bold.font", Color.white, "<"), 36);

            arrowrightView = new View(getRoot(), 540, 215, 50, 50);
            arrowrightView.setResource(createText("default-36-bold.font", Color.white, ">"), 33);

            showTileSet();
        }

        /**
         * Drops the previous sheet view and loads the picture from disk again on every step; the
         * result also lands in tileSetImage for initTileSet.
         */
        void showTileSet() {
            if (tileView != null) tileView.remove();
            System.out.println("Showing " + tileSetName[showing]);
            tileSetImage = loadImage(tileSetName[showing], width, height, tileSetImageMap);
            tileView = new View(getRoot(), 100, 100, width, height);
            tileView.setResource(tileSetImage);
        }

        /**
         * Steps back one sheet with wrap-around: with three names, showing goes from 0 to 2.
         */
        void moveLeft() {
            showing--;
            if (showing < 0) showing = tileSetName.length - 1;
            showTileSet();
        }

        /**
         * Steps forward with wrap-around: with three names, showing goes from 2 to 0.
         */
        void moveRight() {
            showing++;
            if (showing >= tileSetName.length) showing = 0;
            showTileSet();
        }

        /**
         * Removes the picker views and deals from the sheet in tileSetImage; tileSetSelector is
         * cleared only after initBoard returns, so the next key press is handled as board mode.
         */
        void selectTileSet() {
            System.out.println("selecting " + tileSetName[showing]);
            tileView.remove();
            waitView.remove();
            titleView.remove();
            arrowleftView.remove();
            arrowrightView.remove();
            initBoard();
            tileSetSelector = null;
        }
    }

    /**
     * Runs per connection: takes the factory's maps, loads the 30 by 30 counter icon from "bb.jpg"
     * in the general map, then opens the picker.
     */
    public void init(IContext context) {
        MahjonggFactory factory = (MahjonggFactory) getFactory();
        imageMap = factory.imageMap;
        tileSetImageMap = factory.tileSetImageMap;
        bbImage = loadImage("bb.jpg", BB.width, BB.height);
        tileSetSelector = new TileSetSelector();
    }

    Image loadImage(String imageName, int width, int height) {
        return loadImage(imageName, width, height, imageMap);
    }

    Image loadTileSetImage(String imageName, int width, int height) {
        return loadImage(imageName, width, height, tileSetImageMap);
    }

    /**
     * Looks up the File by bare name and scales it with smooth scaling. A name missing from the
     * map, or a file ImageIO can't decode, ends in the catch, is logged and yields null.
     */
    Image loadImage(String imageName, int width, int height, Map map) {
        Image result = null;
        File file = null;
        try {
            file = (File) map.get(imageName);
            result = ImageIO.read(file).getScaledInstance(width, height, Image.SCALE_SMOOTH);
        } catch (Exception e) {
            System.err.println(e + " reading " + file);
        }

        return result;
    }

    /**
     * Loads a sheet at the picker's 440 by 280 size, the size initTileSet's slicing math expects.
     */
    void loadTileSet(String tileSetName) {
        tileSetImage = loadImage(tileSetName, TileSetSelector.width, TileSetSelector.height, tileSetImageMap);
    }

    /**
     * Each PictureTile constructor adds itself to tileSet, so building a tile is what registers
     * it. The (row, column, level) passed here are only distinct keys for the TreeSet until
     * scramble assigns real positions; the four copies of a face differ by level 0 to 3 so that
     * all four are kept.
     */
    void initTileSet() {
        tileSet = new TreeSet();
        tileImage = new Image[5 * 9];

        for (int row = 0; row < 5; row++) {
            for (int column = 0; column < 9; column++) {
                // Each cell gets its own image object, and PictureTile.matches compares images by
                // identity, so only the copies cut from one cell match each other.
                BufferedImage img = new BufferedImage(Tile.width, Tile.height, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2d = img.createGraphics();
                g2d.setColor(Color.BLACK);
                g2d.fillRect(0, 0, Tile.width, Tile.height);
                // Integer division sets the source rectangle: column 2, row 1 gives x 97 to 146
                // and y 56 to 112. It is drawn at 35 by 45 into the 40 by 50 black tile, leaving a
                // black strip on the right and bottom.
                g2d.drawImage(tileSetImage, 0, 0, 35, 45, TileSetSelector.width * column / 9, TileSetSelector.height * row / 5,
                        TileSetSelector.width * (column + 1) / 9, TileSetSelector.height * (row + 1) / 5, null);

                // Rows 0 to 2 give 9 faces times 4 copies, 36 tiles each, and skip the second
                // switch with continue; rows 3 and 4 leave with break and reach it.
                switch (row) {
                    case 0: //dots
                        new DotTile(row, column, 0, img);
                        new DotTile(row, column, 1, img);
                        new DotTile(row, column, 2, img);
                        new DotTile(row, column, 3, img);
                        continue;
                    case 1: //bamboo
                        new BambooTile(row, column, 0, img);
                        new BambooTile(row, column, 1, img);
                        new BambooTile(row, column, 2, img);
                        new BambooTile(row, column, 3, img);
                        continue;
                    case 2: //characters
                        new CharacterTile(row, column, 0, img);
                        new CharacterTile(row, column, 1, img);
                        new CharacterTile(row, column, 2, img);
                        new CharacterTile(row, column, 3, img);
                        continue;
                    case 3: //season/wind
                        switch (column) {
                            case 0: //season
                            case 1:
                            case 2:
                            case 3:
                                // Seasons get one copy per cell; SeasonTile.matches pairs any two
                                // of them instead.
                                new SeasonTile(row, column, 0, img);
                                break;
                            case 4: //wind
                            case 5:
                            case 6:
                            case 7:
                                new WindTile(row, column, 0, img);
                                new WindTile(row, column, 1, img);
                                new WindTile(row, column, 2, img);
                                new WindTile(row, column, 3, img);
                                break;
                            default:
                                break;
                        }
                        // Leaving with break rather than continue also sends row 3 into the flower
                        // and dragon switch below.
                        break;
                    case 4: //dragon,flower
                        break;
                    default:
                        continue;
                }

                // For row 4 this adds 4 flowers plus 3 dragons times 4, 16 tiles. For row 3 these
                // constructions reuse the keys of the season and wind tiles already added, so the
                // TreeSet keeps those and rejects these; row 3 yields 4 + 16 = 20, and the total
                // is 108 + 20 + 16 = 144, the count layoutTiles places.
                switch (column) {
                    case 0: //flower
                    case 1:
                    case 2:
                    case 3:
                        new FlowerTile(row, column, 0, img);
                        break;
                    case 4: //dragon
                    case 5:
                    case 6:
                        new DragonTile(row, column, 0, img);
                        new DragonTile(row, column, 1, img);
                        new DragonTile(row, column, 2, img);
                        new DragonTile(row, column, 3, img);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The board stays hidden while tiles are built, shuffled and placed, with flush calls between
     * steps. Tiles get views only in layoutTiles, so every neighbor and match test before that
     * sees no tiles. Cursor and marker start at (9,15,4), the single top tile of the layout.
     */
    void initBoard() {
        if (board != null) board.remove();

        board = new View(getRoot(), 0, 0, getRoot().getWidth(), getRoot().getHeight());
        board.setVisible(false);
        flush();

        initTileSet();
        flush();
        scramble();
        flush();
        layoutTiles();
        showMatchesLeft();

        cursor = new Cursor(9, 15, 4);
        marker = new Marker(9, 15, 4);
        marked = null;

        board.setVisible(true);
        play("thumbsup.snd");
    }

    /**
     * Gives each tile a random slot in the 24 by 38 by 5 grid, retrying while tmp already holds a
     * tile at that slot, since contains compares positions through compareTo. tileSet is replaced
     * by a set ordered by the new random positions, and layoutTiles deals in that order, which is
     * what shuffles the board; 144 tiles among 4560 slots make retries rare.
     */
    void scramble() {
        SortedSet tmp = new TreeSet();
        Iterator it = tileSet.iterator();
        while (it.hasNext()) {
            Tile tile = (Tile) it.next();
            do {
                tile.row = (int) (Math.random() * TILE_ROWS);
                tile.column = (int) (Math.random() * TILE_COLUMNS);
                tile.level = (int) (Math.random() * TILE_LEVELS);
            } while (tmp.contains(tile));
            tmp.add(tile);
        }
        tileSet = new TreeSet();
        tileSet.addAll(tmp);
    }

    /**
     * Does nothing when no hints are on screen.
     */
    void hideMatches() {
        if (hintBoxList == null) return;
        Iterator it = hintBoxList.iterator();
        while (it.hasNext()) {
            Tile tile = (Tile) it.next();
            tile.view.remove();
        }
        hintBoxList = null;
    }

    /**
     * Puts a green overlay on every tile in matches, the visible free tiles that have a free
     * partner.
     */
    void showMatches() {
        play("thumbsup.snd");
        Iterator it = matches.iterator();
        while (it.hasNext()) {
            Tile tile = (Tile) it.next();
            new HintBox(tile);
        }
    }

    /**
     * A held key acts as repeated presses, so a held arrow keeps the cursor moving.
     */
    public boolean handleKeyRepeat(int code, long rawcode) {
        return handleKeyPress(code, rawcode);
    }

    /**
     * In board mode every press first clears hint overlays. When no pair is left, the press only
     * swaps the board for the picker and goes to the superclass without acting on the key.
     */
    public boolean handleKeyPress(int code, long rawcode) {
        if (tileSetSelector == null) {
            hideMatches();
            if (matchesLeft() < 1) {
                if (board != null) board.remove();
                tileSetSelector = new TileSetSelector();
                return super.handleKeyPress(code, rawcode);
            }
        }

        switch (code) {
            case 4: // left
                if (tileSetSelector != null) {
                    tileSetSelector.moveLeft();
                } else
                    cursor.moveLeft();
                break;
            case 5: // right
                if (tileSetSelector != null) {
                    tileSetSelector.moveRight();
                } else
                    cursor.moveRight();
                break;
            case 2: // up
                if (tileSetSelector == null) cursor.moveUp();
                break;
            case 3: // down
                if (tileSetSelector == null) cursor.moveDown();
                break;
            case 6: // select
                if (tileSetSelector != null) {
                    tileSetSelector.selectTileSet();
                } else {
                    if (marked == null) mark();
                    else
                        match();
                }
                break;
            case 14: // show hints
                if (tileSetSelector == null) showMatches();
                break;
            case 15: // new board
                if (tileSetSelector == null) initBoard();
                break;
            // Code 8 deactivates the application.
            case 8:
                setActive(false);
                break;
            // Any other key plays the error sound.
            default:
                play("bonk.snd");
        }
        return super.handleKeyPress(code, rawcode);
    }

    /**
     * A position on a half-tile grid: a tile covers two rows and two columns, so side-by-side
     * tiles differ by 2 and half-overlapping ones by 1. Cursor, Marker and HintBox reuse it for
     * placement and movement.
     */
    class Tile implements Comparable {
        int row = 0;
        int column = 0;
        int level = 0;
        View view = null;
        /**
         * View size in pixels; initTileSet draws the face into the 35 by 45 top-left part.
         */
        final static int width = 40;
        final static int height = 50;

        Tile(int row, int column, int level) {
            // Creates the shared set on first use so the PictureTile constructor can add to it.
            if (tileSet == null) tileSet = new TreeSet();
            this.row = row;
            this.column = column;
            this.level = level;
        }

        /**
         * The view is a child of board, so initBoard must have created board first.
         */
        void createView() {
            view = new View(board, 0, 0, width, height);
            setLocation();
        }

        /**
         * One grid step is half a tile, 17 or 18 pixels across and 22 or 23 down; each level
         * shifts 5 pixels up and left. The top tile (9,15,4) lands at x = 15 + 262 - 20 = 257, y =
         * 50 + 202 - 20 = 232.
         */
        void setLocation() {
            int x = 15 + 35 * column / 2 - 5 * level;
            int y = 50 + 45 * row / 2 - 5 * level;
            view.setLocation(x, y);
        }

        boolean samePosition(Tile t) {
            return t.row == row && t.column == column && t.level == level;
        }

        /**
         * Jumps to a west neighbor on the highest level that has one. The loop uses this tile's
         * own level field as its counter, from TILE_LEVELS down to 0, and the neighbor test
         * requires equal level, so the first hit at the highest level wins, ties going to
         * iteration order. With no hit the loop exits with level at -1 and the cursor steps one
         * half-column left, stopping at column 0.
         */
        void moveLeft() {
            play("left.snd");
            for (level = TILE_LEVELS; level >= 0; level--) {
                Iterator it = tileSet.iterator();
                while (it.hasNext()) {
                    Tile t = (Tile) it.next();
                    if (!t.samePosition(this) && isNeighborToWest(t)) {
                        moveTo(t);
                        return;
                    }
                }
            }
            if (column > 0) column--;
            setLocation();
        }

        /**
         * Mirror of moveLeft eastward; the fallback step stops once column reaches TILE_COLUMNS.
         */
        void moveRight() {
            play("right.snd");
            for (level = TILE_LEVELS; level >= 0; level--) {
                Iterator it = tileSet.iterator();
                while (it.hasNext()) {
                    Tile t = (Tile) it.next();
                    if (!t.samePosition(this) && isNeighborToEast(t)) {
                        moveTo(t);
                        return;
                    }
                }
            }
            if (column < TILE_COLUMNS) column++;
            setLocation();
        }

        /**
         * Same search northward; the fallback steps one half-row up, stopping at row 0.
         */
        void moveUp() {
            play("updown.snd");
            for (level = TILE_LEVELS; level >= 0; level--) {
                Iterator it = tileSet.iterator();
                while (it.hasNext()) {
                    Tile t = (Tile) it.next();
                    if (!t.samePosition(this) && isNeighborToNorth(t)) {
                        moveTo(t);
                        return;
                    }
                }
            }
            if (row > 0) row--;
            setLocation();
        }

        /**
         * Same search southward; the fallback step stops once row reaches TILE_ROWS.
         */
        void moveDown() {
            play("updown.snd");
            for (level = TILE_LEVELS; level >= 0; level--) {
                Iterator it = tileSet.iterator();
                while (it.hasNext()) {
                    Tile t = (Tile) it.next();
                    if (!t.samePosition(this) && isNeighborToSouth(t)) {
                        moveTo(t);
                        return;
                    }
                }
            }
            if (row < TILE_ROWS) row++;
            setLocation();
        }

        void moveTo(Tile t) {
            moveTo(t.row, t.column, t.level);
        }

        /**
         * During layoutTiles tiles have no view yet, so only the fields change; the location is
         * applied when the view exists.
         */
        void moveTo(int row, int column, int level) {
            this.row = row;
            this.column = column;
            this.level = level;
            if (view != null) setLocation();
        }

        boolean samerow(Tile target) {
            return row == target.row;
        }

        boolean samecolumn(Tile target) {
            return column == target.column;
        }

        boolean isVisible() {
            return view.getVisible();
        }

        void hide() {
            view.setVisible(false);
        }

        /**
         * Free means nothing covers the tile and at least one side is open. Example: the level 3
         * tile (8,14,3) is covered by (9,15,4), one row and one column away and higher, so it
         * isn't free until that tile is hidden.
         */
        boolean isFree() {
            Neighbor neighbor = getNeighbor();
            return neighbor.top == null && (neighbor.east == null || neighbor.west == null);
        }

        /**
         * Scans every tile; when several qualify in one direction, the last one in iteration order
         * is kept.
         */
        Neighbor getNeighbor() {
            Neighbor result = new Neighbor();
            Iterator it = tileSet.iterator();
            while (it.hasNext()) {
                Tile t = (Tile) it.next();
                if (this == t) continue;
                if (isNeighborAbove(t)) result.top = t;
                if (isNeighborToEast(t)) result.east = t;
                if (isNeighborToWest(t)) result.west = t;
                if (isNeighborToNorth(t)) result.north = t;
                if (isNeighborToSouth(t)) result.south = t;
            }
            return result;
        }

        class Neighbor {
            Tile top = null;
            Tile east = null;
            Tile west = null;
            Tile north = null;
            Tile south = null;

            public String toString() {
                return " top: " + top + " east: " + east + " west: " + west + " north: " + north + " south: " + south;
            }
        }

        /**
         * Counts tiles on the same or a higher level within one row and one column. Same-level
         * tiles in the layout sit 2 columns apart, so they don't cover each other, while a tile
         * one level up and offset by half a tile does; hidden tiles and tiles without a view never
         * count, here or in the four side tests.
         */
        boolean isNeighborAbove(Tile t) {
            if (t == null) return false;
            if (t.view == null) return false;
            if (!t.isVisible()) return false;
            if (t.level < level) return false;
            if (Math.abs(t.row - row) > 1) return false;
            if (Math.abs(t.column - column) > 1) return false;
            return true;
        }

        /**
         * Same level, within one row, and t.column from this column up to two more. From column
         * 10, a tile at column 12 qualifies and one at 13 doesn't; a tile at column 10 in the next
         * row also qualifies.
         */
        boolean isNeighborToEast(Tile t) {
            if (t == null) return false;
            if (t.view == null) return false;
            if (!t.isVisible()) return false;
            if (t.level != level) return false;
            if (Math.abs(t.row - row) > 1) return false;
            if (t.column < column) return false;
            if (t.column - column > 2) return false;
            return true;
        }

        /**
         * Mirror of the east test: t.column from two less up to this column. The end tile (9,2,0)
         * is thus a west neighbor of (8,4,0) and (10,4,0).
         */
        boolean isNeighborToWest(Tile t) {
            if (t == null) return false;
            if (t.view == null) return false;
            if (!t.isVisible()) return false;
            if (t.level != level) return false;
            if (Math.abs(t.row - row) > 1) return false;
            if (column < t.column) return false;
            if (column - t.column > 2) return false;
            return true;
        }

        /**
         * Same level, within one column, and t.row from two less up to this row.
         */
        boolean isNeighborToNorth(Tile t) {
            if (t == null) return false;
            if (t.view == null) return false;
            if (!t.isVisible()) return false;
            if (t.level != level) return false;
            if (Math.abs(t.column - column) > 1) return false;
            if (row < t.row) return false;
            if (row - t.row > 2) return false;
            return true;
        }

        /**
         * Same level, within one column, and t.row from this row up to two more.
         */
        boolean isNeighborToSouth(Tile t) {
            if (t == null) return false;
            if (t.view == null) return false;
            if (!t.isVisible()) return false;
            if (t.level != level) return false;
            if (Math.abs(t.column - column) > 1) return false;
            if (t.row < row) return false;
            if (t.row - row > 2) return false;
            return true;
        }

        /**
         * Orders by level, then column, then row, so two tiles at one position compare equal and a
         * TreeSet holds at most one of them; any non-Tile compares equal.
         */
        public int compareTo(Object o) {
            if (!(o instanceof Tile)) return 0;
            Tile t = (Tile) o;
            if (level != t.level) return level - t.level;
            if (column != t.column) return column - t.column;
            if (row != t.row) return row - t.row;
            return 0;
        }

        public String toString() {
            return "" + row + ":" + column + ":" + level;
        }
    }

    /**
     * First select: takes the highest free tile within one step of the cursor. The marker goes to
     * the cursor's position, not the tile's.
     */
    void mark() {
        marked = findTopFreeTileUnder(cursor);
        if (marked != null) {
            marker.moveTo(cursor.row, cursor.column, cursor.level);
            marker.view.setVisible(true);
            play("select.snd");
        } else {
            play("bonk.snd");
        }
    }

    /**
     * Returns the first visible, free tile other than target that target accepts, in tileSet
     * order. The cast holds because only the PictureTile constructor adds to tileSet.
     */
    PictureTile findMatch(PictureTile target) {
        Iterator it = tileSet.iterator();
        while (it.hasNext()) {
            PictureTile tile = (PictureTile) it.next();
            if (tile == null) continue;
            if (tile.view == null) continue;
            if (!tile.isVisible()) continue;
            if (!tile.isFree()) continue;
            if (tile == target) continue;
            if (target.matches(tile)) {
                return tile;
            }
        }
        return null;
    }

    /**
     * Counts pairs as half the tiles in matches: three free tiles of one face all enter the set,
     * giving 3 / 2 = 1; four give 2.
     */
    int matchesLeft() {
        if (matches == null) findMatches();
        return matches.size() / 2;
    }

    /**
     * Each free visible tile is added together with its first free partner; the set keeps a tile
     * that shows up in several pairs once.
     */
    void findMatches() {
        matches = new HashSet();
        Iterator it = tileSet.iterator();
        while (it.hasNext()) {
            PictureTile tile = (PictureTile) it.next();
            if (tile == null) continue;
            if (tile.view == null) continue;
            if (!tile.isVisible()) continue;
            if (!tile.isFree()) continue;
            Tile t = findMatch(tile);
            if (t == null) continue;
            matches.add(t);
            matches.add(tile);
        }
    }

    /**
     * Second select: choosing the marked tile again unmarks it; a matching free tile removes both
     * by hiding their views, which drops them from every later neighbor and match test. If the
     * rebuilt count is zero, thumbsdown.snd plays and the next key press returns to the picker.
     */
    void match() {
        PictureTile match = (PictureTile) findTopFreeTileUnder(cursor);
        if (match == null) {
            play("bonk.snd");
            return;
        }
        if (match == marked) {
            play("deselect.snd");
            marker.hide();
            marked = null;
            return;
        }
        // The marked tile's matches decides, so a season marked first accepts any season.
        if (((PictureTile) marked).matches(match)) {
            match.hide();
            marked.hide();
            marker.hide();
            marked = null;
            play("select.snd");
            showMatchesLeft();
            if (matchesLeft() < 1) play("thumbsdown.snd");
        } else
            play("bonk.snd");
    }

    /**
     * Rebuilds matches, removes the old counter icons and draws one per pair; with 3 pairs they
     * sit at x 30, 60 and 90.
     */
    void showMatchesLeft() {
        findMatches();
        if (bbBox != null) {
            Iterator it = bbBox.iterator();
            while (it.hasNext()) {
                BB bb = (BB) it.next();
                bb.remove();
            }
            bbBox = null;
        }
        for (int i = 0; i < matchesLeft(); i++) {
            new BB(i);
        }
    }

    /**
     * Dot, bamboo, character, wind and dragon tiles all use the inherited picture-identity test.
     */
    class DotTile extends PictureTile {
        DotTile(int row, int column, int level, Image picture) {
            super(row, column, level, picture);
        }
    }

    class BambooTile extends PictureTile {
        BambooTile(int row, int column, int level, Image picture) {
            super(row, column, level, picture);
        }
    }

    class CharacterTile extends PictureTile {
        CharacterTile(int row, int column, int level, Image picture) {
            super(row, column, level, picture);
        }
    }

    /**
     * Any two seasons match, whatever their pictures.
     */
    class SeasonTile extends PictureTile {
        SeasonTile(int row, int column, int level, Image picture) {
            super(row, column, level, picture);
        }

        boolean matches(PictureTile other) {
            if (other instanceof SeasonTile) return true;
            return false;
        }

    }

    class WindTile extends PictureTile {
        WindTile(int row, int column, int level, Image picture) {
            super(row, column, level, picture);
        }
    }

    /**
     * Any two flowers match, whatever their pictures.
     */
    class FlowerTile extends PictureTile {
        FlowerTile(int row, int column, int level, Image picture) {
            super(row, column, level, picture);
        }

        boolean matches(PictureTile other) {
            if (other instanceof FlowerTile) return true;
            return false;
        }
    }

    class DragonTile extends PictureTile {
        DragonTile(int row, int column, int level, Image picture) {
            super(row, column, level, picture);
        }
    }

    /**
     * A tile with a face picture; constructing one registers it in tileSet.
     */
    class PictureTile extends Tile {
        Image picture = null;

        PictureTile(int row, int column, int level, Image picture) {
            super(row, column, level);
            tileSet.add(this);
            this.picture = picture;
        }

        /**
         * Identity comparison: true only for copies cut from the same sheet cell, since
         * initTileSet makes one image per cell.
         */
        boolean matches(PictureTile other) {
            if (picture == other.picture) return true;
            return false;
        }

        void setPicture(Image picture) {
            this.picture = picture;
            setPicture();
        }

        /**
         * Needs the view from createView; layoutTiles calls this right after it.
         */
        void setPicture() {
            view.setResource(picture);
        }
    }

    /**
     * Translucent yellow overlay, visible from the start.
     */
    class Cursor extends Tile {
        Cursor(int row, int column, int level) {
            super(row, column, level);
            createView();
            view.setResource(new Color(255, 255, 0, 120));
        }
    }

    /**
     * Green overlay at the hinted tile's position, recorded in hintBoxList so hideMatches can
     * remove it.
     */
    class HintBox extends Tile {
        HintBox(Tile t) {
            super(t.row, t.column, t.level);
            createView();
            view.setResource(new Color(0, 100, 0, 120));
            if (hintBoxList == null) hintBoxList = new ArrayList();
            hintBoxList.add(this);
        }
    }

    /**
     * A translucent full-screen layer stored in levelMap under "level " plus its number, such as
     * "level 2".
     */
    class Level extends View {
        final static int width = 640;
        final static int height = 480;

        Level(int level) {
            super(getRoot(), 0, 0, width, height);
            setResource(new Color(50, 50, 50, 50));
            if (levelMap == null) levelMap = new HashMap();
            levelMap.put("level " + level, this);
        }
    }

    /**
     * Icon i sits at x = 30 + 30 * i along the top, sharing bbImage, and records itself in bbBox
     * for removal.
     */
    class BB extends View {
        final static int width = 30;
        final static int height = 30;

        BB(int i) {
            super(getRoot(), 30 + i * width, 30, width, height);
            setResource(bbImage);
            if (bbBox == null) bbBox = new ArrayList();
            bbBox.add(this);
        }
    }

    /**
     * Translucent blue overlay for the marked tile, hidden until mark shows it.
     */
    class Marker extends Tile {
        Marker(int row, int column, int level) {
            super(row, column, level);
            createView();
            view.setResource(new Color(0, 0, 255, 120));
            view.setVisible(false);
        }
    }

    /**
     * Deals tiles in tileSet iteration order, which scramble randomised, onto 144 fixed slots;
     * next() is called without hasNext(), so the set must hold at least 144 tiles. Coordinates are
     * doubled because the grid counts half-tiles.
     */
    void layoutTiles() {
        Iterator it = tileSet.iterator();
        // Level 0 long rows: rows 2, 8, 10 and 16, twelve tiles each at columns 4 to 26.
        for (int j = 2; j <= 13; j++) {
            ((Tile) it.next()).moveTo(2, j * 2, 0);
            ((Tile) it.next()).moveTo(8, j * 2, 0);
            ((Tile) it.next()).moveTo(10, j * 2, 0);
            ((Tile) it.next()).moveTo(16, j * 2, 0);
        }
        // Rows 6 and 12, ten tiles each at columns 6 to 24.
        for (int j = 3; j <= 12; j++) {
            ((Tile) it.next()).moveTo(6, j * 2, 0);
            ((Tile) it.next()).moveTo(12, j * 2, 0);
        }
        // Rows 4 and 14, eight tiles each at columns 8 to 22.
        for (int j = 4; j <= 11; j++) {
            ((Tile) it.next()).moveTo(4, j * 2, 0);
            ((Tile) it.next()).moveTo(14, j * 2, 0);
        }
        // Level 1 is a 6 by 6 block over rows 4 to 14 and columns 10 to 20; levels 2 and 3 shrink
        // to 4 by 4 and 2 by 2.
        for (int j = 5; j <= 10; j++) {
            for (int i = 2; i <= 7; i++) {
                ((Tile) it.next()).moveTo(i * 2, j * 2, 1);
            }
        }
        for (int j = 6; j <= 9; j++) {
            for (int i = 3; i <= 6; i++) {
                ((Tile) it.next()).moveTo(i * 2, j * 2, 2);
            }
        }
        // After this block come four single tiles on row 9, between row pairs: one at the left
        // end, two at the right end and the top one at (9,15,4), centered over level 3.
        for (int j = 7; j <= 8; j++) {
            for (int i = 4; i <= 5; i++) {
                ((Tile) it.next()).moveTo(i * 2, j * 2, 3);
            }
        }
        ((Tile) it.next()).moveTo(9, 2, 0);
        ((Tile) it.next()).moveTo(9, 28, 0);
        ((Tile) it.next()).moveTo(9, 30, 0);
        ((Tile) it.next()).moveTo(9, 15, 4);
        // Views are made only now, once every position is final, and each gets its picture.
        it = tileSet.iterator();
        while (it.hasNext()) {
            PictureTile tile = (PictureTile) it.next();
            tile.createView();
            tile.setPicture();
        }
    }

    /**
     * Returns the top tile near the position only if it is free; a blocked top tile gives null
     * rather than a lower tile.
     */
    Tile findTopFreeTileUnder(Tile tile) {
        Tile result = findTopTileUnder(tile);
        if (result != null && result.isFree()) return result;
        return null;
    }

    /**
     * Among visible tiles within one row and one column of the given position, keeps the highest
     * level; on equal levels the first in iteration order stays.
     */
    Tile findTopTileUnder(Tile tile) {
        Tile result = null;
        Iterator it = tileSet.iterator();
        while (it.hasNext()) {
            Tile target = (Tile) it.next();
            if (target.view == null) continue;
            if (!target.isVisible()) continue;
            if (Math.abs(tile.row - target.row) > 1) continue;
            if (Math.abs(tile.column - target.column) > 1) continue;
            if (result == null) {
                result = target;
                continue;
            }
            if (target.level > result.level) {
                result = target;
            }
        }
        return result;
    }

    /**
     * Scans the image directory once at startup; every Mahjongg instance reads its two maps.
     */
    public static class MahjonggFactory extends Factory {
        HashMap imageMap = new HashMap();
        HashMap tileSetImageMap = new HashMap();
        /**
         * Needs exactly one remaining argument naming an existing path; otherwise usage ends the
         * process.
         */
        protected void init(IArgumentList args) {
            if (args.getRemainingCount() != 1) {
                usage();
            }

            String root = args.shift();
            if (!new File(root).exists()) {
                System.out.println("Directory not found: " + root);
                usage();
            }

            find(root);
        }

        void usage() {
            System.err.println("Usage: Mahjongg <directory>");
            System.exit(1);
        }


        /**
         * Walks the tree in sorted order. .jpg and .png files, in any case, directly inside a
         * directory named "tiles" go to tileSetImageMap, and the rest go to imageMap. Both maps
         * are keyed by bare file name, so a later file with the same name replaces an earlier one.
         */
        void find(String path) {
            File file = new File(path);
            if (file.isDirectory()) {
                // Adds a separator so child names join onto the path.
                if (path.length() > 0 && !path.endsWith("/")) {
                    path += "/";
                }

                String[] list = file.list();
                Arrays.sort(list);
                for (int i = 0; i < list.length; i++) {
                    find(path + list[i]);
                }

            } else if (path.toLowerCase().endsWith(".jpg") || path.toLowerCase().endsWith(".png")) {
                System.out.println("ADDING: " + file.getName() + "=" + path);
                if ("tiles".equals(file.getParentFile().getName())) {
                    tileSetImageMap.put(file.getName(), file);
                } else {
                    imageMap.put(file.getName(), file);
                }
            }
        }
    }

}
