/*
 * Writes the game's data file /res.png and its placeholder images into the given folder, in the
 * layout that GameCanvas reads (its constructor, loadTable, loadMusic, loadFrames and
 * loadLevel). The build runs it: java tools/ResourceWriter.java <classes folder>.
 * Every image is a blank placeholder of one flat colour.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class ResourceWriter {
    // GameCanvas.imagePaths: image slot k loads the k-th file
    static final String[] IMAGE_PATHS = {
        "st.png", "maps2.png", "mt.png", "objs.png", "maps.png", "title.png", "work.png", "mm.png",
        "num.png", "icon.png", "jitui.png", "bs.png", "co.png", "maps2fh.png"
    };
    // image slots: their flat colours
    static final int UI = 0, WALL2 = 1, SPLASH = 2, HEAL = 3, WALL1 = 4, TITLE = 5, EXIT = 6,
            BACKDROP = 7, DIGITS = 8, ICONS = 9, PLAYER = 10, CREATURES = 11, GROWTH = 12, BOSSES = 13;
    static final int[] COLOURS = {
        0x8c6a3c, 0x6b8e23, 0xffd700, 0xff69b4, 0x5a4632, 0xffa500, 0x9370db, 0x2e8b57,
        0xffffff, 0xff4500, 0xffff00, 0xdc143c, 0x00ffff, 0x8b0000
    };
    static final int[] imageWidth = new int[IMAGE_PATHS.length];
    static final int[] imageHeight = new int[IMAGE_PATHS.length];

    static final List<int[]> cells = new ArrayList<>();
    static final List<int[]> groups = new ArrayList<>();

    // A sprite cell: image in bits 24-31, source x and y biased by 2048; transform 0, width, height.
    static int cell(int image, int width, int height) {
        imageWidth[image] = Math.max(imageWidth[image], width);
        imageHeight[image] = Math.max(imageHeight[image], height);
        cells.add(new int[] {image << 24 | 2048 << 12 | 2048, width << 12 | height});
        return cells.size() - 1;
    }

    // A part: cell in bits 20-30, x and y offsets biased by 512.
    static int part(int cell, int dx, int dy) {
        return cell << 20 | (dx + 512) << 10 | (dy + 512);
    }

    // A frame entry that refers to a group of parts.
    static int group(int... parts) {
        groups.add(parts);
        return 0x80000000 | (groups.size() - 1);
    }

    // Animation info: type in bits 4-9, step in bits 10-15, half width and half height.
    static int info(int type, int halfWidth, int halfHeight) {
        return type << 4 | halfWidth << 16 | halfHeight << 24;
    }

    // Script entry: event type in bits 28-31, required direction in bits 24-26, action in 20-23.
    static int event(int type, int direction, int action, int args) {
        return type << 28 | direction << 24 | action << 20 | args;
    }

    static final List<int[][]> anims = new ArrayList<>();
    static final List<Integer> animInfos = new ArrayList<>();

    static int anim(int info, int[][] rows) {
        animInfos.add(info);
        anims.add(rows);
        return anims.size() - 1;
    }

    // Rows 0-1 walk, 2-3 attack, 4-5 hurt, each pair facing left then right.
    static int creature(int type, int image, int width, int height) {
        int c = cell(image, width, height);
        int[][] rows = new int[6][];
        for (int facing = 0; facing < 2; facing++) {
            int ahead = facing == 0 ? -2 : 2;
            rows[facing] = new int[] {part(c, 0, 0), part(c, 0, -1)};
            rows[2 + facing] = new int[] {part(c, 0, 0), part(c, ahead, 0), part(c, 2 * ahead, 0)};
            rows[4 + facing] = new int[] {part(c, -ahead, 0), part(c, -ahead, -1), part(c, 0, 0)};
        }
        return anim(info(type, width / 2, height / 2), rows);
    }

    static int[] row(int... frames) {
        return frames;
    }

    public static void main(String[] args) throws IOException {
        File out = new File(args[0]);
        out.mkdirs();

        // ---- user interface cells, frame set 2 (uiSprites) ----
        int corner = cell(UI, 8, 8), edgeAcross = cell(UI, 10, 4), edgeDown = cell(UI, 4, 8);
        int softKey = cell(UI, 10, 6), pointer = cell(UI, 5, 7), compare = cell(UI, 7, 7);
        int digits = cell(DIGITS, 4, 7);
        imageWidth[DIGITS] = 13 * 5; // 13 glyphs 5 px apart: 0-9, '-', '/', '+'
        int icon = cell(ICONS, 7, 7);
        int[] uiFrames = {
            // 0 dialog frame: four corners, then the edges across and down
            group(part(corner, 0, 0), part(corner, 0, 0), part(corner, 0, 0), part(corner, 0, 0),
                    part(edgeAcross, 0, -2), part(edgeDown, -2, 0)),
            // 1 soft-key icons: left, left in a list, right in a list, right
            group(part(softKey, 6, -4), part(softKey, 6, -4), part(softKey, -6, -4), part(softKey, -6, -4)),
            // 2 selection arrows, left and right
            group(part(pointer, -3, 0), part(pointer, 3, 0)),
            // 3 the digit glyph part
            part(digits, 0, 0),
            // 4-8 stat icons: health, attack, defence, step, money
            part(icon, 0, 0), part(icon, 0, 0), part(icon, 0, 0), part(icon, 0, 0), part(icon, 0, 0),
            // 9 comparison arrows: higher, lower, equal
            group(part(compare, 0, -2), part(compare, 0, 2), part(compare, 0, 0)),
        };

        // ---- splash, menu backdrop, About header, exit effect ----
        int splash = cell(SPLASH, 96, 48);
        int[] splashFrames = new int[10];
        for (int i = 0; i < splashFrames.length; i++) {
            splashFrames[i] = part(splash, 0, i - 5);
        }
        int backdrop = cell(BACKDROP, 160, 100);
        int header = cell(TITLE, 120, 30);
        int exit = cell(EXIT, 100, 60);

        // ---- walls: [cell, blocked quadrants] per wall value ----
        int wholeWall = cell(WALL1, 24, 24);
        int reefWall = cell(WALL2, 24, 24);
        imageHeight[WALL2] = 12; // only the top half shows, the half that blocks
        short[] tileFrames = {(short) wholeWall, 0xf, (short) reefWall, 0x3};

        // ---- pick-ups: box type 2 heals, 3 heals and adds progress ----
        int healBox = anim(info(2, 6, 6), new int[][] {row(part(cell(HEAL, 12, 12), 0, 0))});
        int growthBox = anim(info(3, 6, 6), new int[][] {row(part(cell(GROWTH, 10, 10), 0, 0))});

        // ---- the player: 56 rows, two per level and facing ----
        int[][] body = new int[2][3];
        for (int size = 0; size < 3; size++) {
            body[0][size] = cell(PLAYER, 16 + 2 * size, 12 + 2 * size); // sea form
            body[1][size] = cell(PLAYER, 20 + 2 * size, 14 + 2 * size); // land form
        }
        int[] weapon = {cell(PLAYER, 6, 4), cell(PLAYER, 8, 4), cell(PLAYER, 10, 5)};
        int[] shell = {cell(PLAYER, 10, 4), cell(PLAYER, 12, 5), cell(PLAYER, 14, 6)};
        int[] fin = {cell(PLAYER, 6, 5), cell(PLAYER, 8, 6)};
        int hurt = cell(ICONS, 6, 6);
        int[][] player = new int[56][];
        for (int facing = 0; facing < 2; facing++) {
            int side = facing == 0 ? -1 : 1;
            for (int level = 0; level < 3; level++) {
                for (int fins = 0; fins < 3; fins++) { // rows 0-17: fins * 6 + size * 2
                    int b = body[0][level];
                    player[fins * 6 + level * 2 + facing] = row(part(b, 0, 0), part(b, 0, -1));
                }
                int b = body[1][level]; // rows 30-35
                player[30 + level * 2 + facing] = row(part(b, 0, 0), part(b, 0, -1));
                // weapon rows 18-23 and 36-41, also the attack animation: a thrust
                int[] thrust = row(part(weapon[level], side * 10, 0), part(weapon[level], side * 13, 0),
                        part(weapon[level], side * 16, 0));
                player[18 + level * 2 + facing] = thrust;
                player[36 + level * 2 + facing] = thrust;
                player[24 + level * 2 + facing] = row(part(shell[level], 0, -8)); // rows 24-29
                player[42 + level * 2 + facing] = row(part(shell[level], 0, -9)); // rows 42-47
            }
            for (int level = 0; level < 2; level++) { // rows 48-51
                player[48 + level * 2 + facing] = row(part(fin[level], -side * 6, 8));
            }
            int b = body[0][1]; // rows 52-53: upgrade
            player[52 + facing] = row(part(b, 0, 0), part(b, 0, -2), part(b, 0, -4), part(b, 0, -4),
                    part(b, 0, -2), part(b, 0, 0));
            player[54 + facing] = row(part(hurt, 0, -12), part(hurt, 0, -14)); // hurt overlay
        }
        int playerAnim = anim(info(0, 8, 6), player);

        // ---- creatures, by the kinds that Unit.think and Unit.remove know ----
        int wanderer = creature(2, CREATURES, 16, 12);
        int sideways = creature(3, CREATURES, 20, 8);
        int firstBoss = creature(5, BOSSES, 30, 24);
        int fleeing = creature(6, CREATURES, 14, 10);
        int lastBoss = creature(7, BOSSES, 34, 28);
        int elder = creature(2, GROWTH, 16, 16);

        // ---- strings ----
        String[] strings = {
            "Continue\nNew game\nAbout\nHelp\nExit",
            "Resume\nSave\nMusic\nHelp\nQuit",
            "Evolution\n\nA small creature of the\nwarm sea eats, grows and\nchanges, until it rules\nthe deep.\n\nVersion 1.0",
            "#Keys\nArrows or 2/4/6/8: move.\nA new direction turns,\na second press swims.\n5 or select: attack and\npick up.\nLeft soft key: game menu.\nRight soft key: upgrades.\n#Goal\nEat creatures for money\nand spend it on upgrades.\nBeat the master of each\nsea to reach the next.",
            "Starting in %0\nLoading...\nNo saved game\nCannot start\nGame saved\nSave failed",
            "Yes\nNo\nOK\nClose",
            "Load the saved game?",
            "Save the game before quitting?",
            "Music on\nMusic off",
            "Jaw\nForm\nShell\nSize",
            "Small jaw\nStrong jaw\nGreat jaw",
            "Sea form\nLand form\nNo fins\nFins\nBig fins",
            "Small\nMedium\nLarge",
            "No shell\nShell\nHard shell\nSpiked shell",
            "You were eaten. The sea goes on without you.",
            "The old king is gone. The whole sea is yours!",
        };

        // ---- global events: a new game moves to level 0, column 2, row 4, facing right ----
        int[] eventTable = {event(0, 0, 1, 0 << 12 | 2 << 7 | 4 << 2 | 1)};

        ByteArrayOutputStream mainBytes = new ByteArrayOutputStream();
        DataOutputStream main = new DataOutputStream(mainBytes);
        main.writeUTF("evolution");
        writeStrings(main, strings);
        writeInts(main, eventTable);
        main.writeShort(cells.size());
        for (int[] c : cells) {
            main.writeInt(c[0]);
            main.writeInt(c[1]);
        }
        main.writeShort(groups.size());
        for (int[] g : groups) {
            writeInts(main, g);
        }
        main.writeByte(anims.size());
        for (int a = 0; a < anims.size(); a++) {
            main.writeInt(animInfos.get(a));
            main.writeByte(anims.get(a).length);
            for (int[] frames : anims.get(a)) {
                writeInts(main, frames);
            }
        }

        // ---- the tables behind the index ----
        ByteArrayOutputStream tableBytes = new ByteArrayOutputStream();
        DataOutputStream tables = new DataOutputStream(tableBytes);
        int[] dataTables = new int[3]; // 1 is unused and stays at table 0
        int[] music = new int[1];
        int[] frameSets = new int[5];
        int[] levels = new int[3];

        // data table 0: upgrade rows path, level, health, attack, defence, step, cost (x100)
        dataTables[0] = tableBytes.size();
        writeRecords(tables, new String[] {"path", "level", "health", "attack", "defence", "step", "cost"},
                new int[][] {
                    {0, 0, 30, 3, 1, 4, 0}, {0, 1, 30, 5, 1, 4, 1}, {0, 2, 30, 7, 1, 4, 3},
                    {1, 0, 0, 0, 0, 0, 0}, {1, 1, 10, 1, 1, 0, 2},
                    {2, 0, 0, 0, 0, 0, 0}, {2, 1, 0, 0, 2, 0, 1}, {2, 2, 0, 0, 3, -1, 2}, {2, 3, 5, 0, 4, -1, 4},
                    {3, 0, 0, 0, 0, 0, 0}, {3, 1, 0, 0, 0, 1, 1}, {3, 2, 0, 0, 0, 2, 2},
                    {4, 0, 0, 0, 0, 0, 0}, {4, 1, 5, 0, 0, 0, 1}, {4, 2, 10, 1, 0, 0, 2},
                });
        // data table 2: unit stats health, attack, defence, step, money; 0 level objects,
        // 1 spawned ones (block 3)
        dataTables[2] = tableBytes.size();
        writeRecords(tables, new String[] {"health", "attack", "defence", "step", "money"},
                new int[][] {{9, 2, 0, 1, 40}, {6, 1, 0, 2, 20}});

        // music: a short tone sequence, note and duration pairs
        music[0] = tableBytes.size();
        byte[] tune = {60, 4, 64, 4, 67, 4, 72, 8, 67, 4, 72, 8};
        tables.writeShort(tune.length);
        tables.write(tune);

        frameSets[0] = frameSet(tables, new int[] {SPLASH}, splashFrames);
        frameSets[1] = frameSet(tables, new int[] {BACKDROP}, new int[] {part(backdrop, 0, -20)});
        frameSets[2] = frameSet(tables, new int[] {UI, DIGITS, ICONS}, uiFrames);
        frameSets[3] = frameSet(tables, new int[] {TITLE}, new int[] {part(header, 0, 15)});
        frameSets[4] = frameSet(tables, new int[] {EXIT}, new int[] {part(exit, 0, 0)});

        byte[] itemAnims = {(byte) healBox, (byte) growthBox};
        // object types 1-7: the player, wanderer, sideways, first boss, fleeing, last boss, elder
        byte[] objectAnims = {(byte) playerAnim, (byte) wanderer, (byte) sideways, (byte) firstBoss,
                (byte) fleeing, (byte) lastBoss, (byte) elder};

        // Walls close the south and east, where a shove (Unit.moveTo) would carry a creature off the
        // map. Map legend: '#' wall, '%' reef wall, 'h' heal box, 'g' growth box, 'w' wanderer,
        // 's' sideways, 'B' first boss, 'F' fleeing, 'K' last boss, 'E' elder (event table 1), digits
        // an object value (its event table) alone.
        levels[0] = tableBytes.size();
        writeLevel(tables, "The warm sea", tileFrames, itemAnims, objectAnims,
                new String[][] {
                    {"^A warm sea. Eat, grow and change.", "The tide turns. The master of this sea waits in the east."},
                    {"A quiet reef. Rest here and save?"},
                },
                new int[][] {
                    {event(0, 0, 0, 0 << 10), event(0, 0, 2, 400), event(8, 0, 0, 1 << 10)},
                    // asks once, on its first appearance: yes saves, no carries the player back
                    {event(5, 1, 3, 0 << 12 | 1 << 4 | 2), event(5, 1, 11, 0 << 14),
                            event(9, 0, 9, 0), event(10, 0, 13, 2 << 10 | 4 << 4)},
                },
                new String[] {
                    "...................#",
                    "...................#",
                    "...................#",
                    "..........#........#",
                    "..........#.....g..#",
                    ".......g..%....w...#",
                    "...h....w...1......#",
                    ".....%.........s..B#",
                    "..g.....#.......g..#",
                    "........#.....h....#",
                    "...s....g..........#",
                    "####################",
                });
        levels[1] = tableBytes.size();
        writeLevel(tables, "The shallows", tileFrames, itemAnims, objectAnims,
                new String[][] {
                    {"The shallows. Something good lies behind the rocks."},
                    {"@Hello, little one. The way east is shut.", "Shall I open the rocks?\nNo\nYes"},
                    {},
                },
                new int[][] {
                    {event(0, 0, 0, 0 << 10), event(0, 0, 10, 1 << 1 | 1)},
                    // the elder greets once, offers a choice; "Yes" opens the rocks and it leaves
                    {event(5, 1, 0, 0 << 10), event(5, 1, 3, 0 << 12 | 1 << 4 | 2), event(4, 0, 12, 1 << 14),
                            event(11, 1, 14, 8 << 15 | 3 << 10), event(11, 1, 8, 1 << 10 | 3 << 5 | 1),
                            event(0, 0, 5, 0x21 << 12 | 0x9 << 8)},
                    // a spawner: a sideways creature (block 3) each time it comes into view
                    {event(5, 0, 4, 3)},
                },
                new String[] {
                    "........#..#",
                    "........#..#",
                    "........#.h#",
                    "..2.....#..#",
                    ".......##..#",
                    ".......E#..#",
                    "..h.%..##.h#",
                    "........#..#",
                    "......F.#..#",
                    "############",
                });
        levels[2] = tableBytes.size();
        writeLevel(tables, "The deep", tileFrames, itemAnims, objectAnims,
                new String[][] {{"The deep. The old king of the sea waits."}},
                new int[][] {{event(0, 0, 0, 0 << 10)}},
                new String[] {
                    "...........#",
                    ".....#.....#",
                    ".....#.....#",
                    ".........h.#",
                    "..%........#",
                    "......#....#",
                    "........K..#",
                    "...#.......#",
                    "...........#",
                    "############",
                });

        // ---- the index: 0 unused, 1 data tables, 2 music, 3 image slots, 4 frame sets, 5 levels ----
        int[] slots = new int[IMAGE_PATHS.length];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = i;
        }
        int[][] index = {null, dataTables, music, slots, frameSets, levels};
        int start = 4;
        for (int[] table : index) {
            start += 2 + (table == null ? 0 : 4 * table.length);
        }
        start += mainBytes.size();
        ByteArrayOutputStream fileBytes = new ByteArrayOutputStream();
        DataOutputStream file = new DataOutputStream(fileBytes);
        int length = start + tableBytes.size();
        file.writeInt(index.length << 24 | length);
        for (int[] table : index) {
            if (table == null) {
                file.writeShort(0);
                continue;
            }
            file.writeShort(table.length);
            for (int offset : table) {
                file.writeInt(table == slots ? offset : start + offset);
            }
        }
        file.write(mainBytes.toByteArray());
        file.write(tableBytes.toByteArray());
        try (FileOutputStream stream = new FileOutputStream(new File(out, "res.png"))) {
            stream.write(fileBytes.toByteArray());
        }

        for (int i = 0; i < IMAGE_PATHS.length; i++) {
            BufferedImage image = new BufferedImage(Math.max(1, imageWidth[i]), Math.max(1, imageHeight[i]),
                    BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) {
                    image.setRGB(x, y, COLOURS[i]);
                }
            }
            ImageIO.write(image, "png", new File(out, IMAGE_PATHS[i]));
        }
    }

    static void writeStrings(DataOutputStream out, String[] strings) throws IOException {
        out.writeShort(strings.length);
        for (String s : strings) {
            out.writeUTF(s);
        }
    }

    static void writeInts(DataOutputStream out, int[] ints) throws IOException {
        out.writeShort(ints.length);
        for (int i : ints) {
            out.writeInt(i);
        }
    }

    // loadTable's layout: names and their value layout (an int field each), then the records.
    static void writeRecords(DataOutputStream out, String[] names, int[][] records) throws IOException {
        out.writeShort(names.length);
        out.writeShort(records.length);
        for (String name : names) {
            out.writeUTF(name);
        }
        for (int slot = 0; slot < names.length; slot++) {
            out.writeInt(32 << 24 | slot << 8 | 1); // all 32 bits of value slot
        }
        out.writeShort(0);
        out.writeShort(names.length);
        for (int[] record : records) {
            for (int value : record) {
                out.writeInt(value);
            }
        }
    }

    // loadFrames' layout: the image ids, then the frame list.
    static int frameSet(DataOutputStream out, int[] images, int[] frames) throws IOException {
        int offset = out.size();
        out.writeShort(images.length);
        for (int image : images) {
            out.writeShort(image);
        }
        writeInts(out, frames);
        return offset;
    }

    static void writeLevel(DataOutputStream out, String name, short[] tileFrames, byte[] itemAnims,
            byte[] objectAnims, String[][] strings, int[][] events, String[] map) throws IOException {
        out.writeUTF(name);
        short[] images = {UI, WALL1, WALL2, HEAL, GROWTH, PLAYER, ICONS, CREATURES, BOSSES};
        out.writeShort(images.length);
        for (short image : images) {
            out.writeShort(image);
        }
        writeStrings(out, strings[0]);
        writeInts(out, events[0]);
        // map mode 0; shifts of walls, items, object type, object value, unused; steps; tile size
        out.write(new byte[] {0, 0, 4, 8, 16, 24, 24, 0, 24, 0, 24, 24});
        for (int mask : new int[] {0xf, 0xf, 0xff, 0xff, 0}) {
            out.writeInt(mask);
        }
        out.writeShort(tileFrames.length / 2);
        for (short s : tileFrames) {
            out.writeShort(s);
        }
        out.writeShort(itemAnims.length);
        out.write(itemAnims);
        out.writeShort(objectAnims.length);
        out.write(objectAnims);
        out.writeShort(strings.length - 1);
        for (int t = 1; t < strings.length; t++) {
            writeStrings(out, strings[t]);
            writeInts(out, events[t]);
        }
        out.writeByte(map[0].length());
        out.writeByte(map.length);
        String legend = ".#%hgwsBFKE"; // wall values 1-2, items 1-2, object types 2-7
        int[] values = {0, 1, 2, 1 << 4, 2 << 4, 2 << 8, 3 << 8, 4 << 8, 5 << 8, 6 << 8, 7 << 8 | 1 << 16};
        for (String line : map) {
            for (char c : line.toCharArray()) {
                out.writeInt(Character.isDigit(c) ? (c - '0') << 16 : values[legend.indexOf(c)]);
            }
        }
    }
}
