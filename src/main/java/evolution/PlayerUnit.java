/*
 * The player-controlled unit, which adds to Unit an upgrade level for each of five slots, money,
 * and a progress count that sets done at five. Upgrades rebuild stats entirely from
 * world.upgradeTable through computeBonuses, and the same levels choose the layered sprites that
 * draw combines into the body. Key presses passed in by Unit.act become mode changes in state[10],
 * which Unit.act then carries out on later ticks. save and load handle the same fields in the same
 * order, so the two must change together.
 */
package evolution;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PlayerUnit extends Unit {
    /**
     * Level per slot; computeBonuses reads index i as the level of table path i, and draw picks
     * sprite layers from all five slots.
     */
    public byte[] upgrades;
    public int progress;
    public boolean done;
    public int money;
    private GameCanvas game;


    final void addMoney(int value) {
        money += value;
    }

    /**
     * Health is capped at stats[0], but the popup shows the full value even when the cap cuts it
     * short.
     */
    final void heal(int value) {
        health += value;
        if (health >= stats[0]) {
            health = stats[0];
        }
        game.showPopup(value, (short) (position[0] + world.viewState[6]),
                (short) (position[1] + world.viewState[7]));
    }

    final boolean allowMove(int x, int y, boolean warning) {
        return true;
    }

    final void addProgress(int goal) {
        progress += goal;
        if (progress >= 5) {
            done = true;
        }
    }

    /**
     * Replaces Unit.remove: the player stays in world.objects, and the game switches to state 100
     * only when world.quit(false) returns true.
     */
    final void remove() {
        game.showMessage(game.strings[14], null);
        if (world.quit(false)) {
            world.game.loadFrames(1, world.game.effects, true);
            world.game.state = 100;
        }
    }

    /**
     * setTimer(1, 0, 0) just stores 1, because a positive value skips the default. Stats come from
     * the level-0 rows of every path, with the last column zeroed.
     */
    final void reset() {
        setTimer(1, 0, 0);
        for (int i = 0; i < upgrades.length; i++) {
            upgrades[i] = 0;
        }
        stats = computeBonuses(0, 0);
        stats[4] = 0;
        health = stats[0];
        progress = 0;
        facing = 1;
        money = 0;
        done = false;
    }

    /**
     * upgradeTable rows are path, level, then stat bonuses. The first row matching each path is
     * added.
     */
    public final byte[] computeBonuses(int path, int level) {
        // Loops i over stat indices and reuses i as the path, so paths 0 to 4 line up with
        // upgrades. The chosen path takes its row at level and adds all five columns; every other
        // path takes its row at upgrades[i] and skips the last column; a path with no matching row
        // adds nothing. Example: rows (0,0,1,0,0,1,5) and (1,2,0,2,0,0,3), upgrades[0]=0, path 1,
        // level 2 give {1,2,0,1,3}.
        byte[] bonuses = new byte[stats.length];
        for (int i = 0; i < bonuses.length; i++) {
            for (int j = 0; j < world.upgradeTable.length; j++) {
                if (path == i) {
                    if (world.upgradeTable[j][0] == i
                            && world.upgradeTable[j][1] == level) {
                        for (int k = 0; k < bonuses.length; k++) {
                            bonuses[k] += world.upgradeTable[j][k + 2];
                        }
                        break;
                    }
                } else if (world.upgradeTable[j][0] == i
                        && world.upgradeTable[j][1] == upgrades[i]) {
                    for (int k = 0; k < bonuses.length - 1; k++) {
                        bonuses[k] += world.upgradeTable[j][k + 2];
                    }
                    break;
                }
            }
        }
        return bonuses;
    }

    public final void upgrade(int path, int level, int cost) {
        // Maps the path to a slot: 0 stays 0, 1 uses slot 1 below level 2 and slot 3 from level 2
        // with the level lowered by 2, 2 goes to slot 4, 3 to slot 2, and larger paths keep their
        // number. Example: path 1, level 3 becomes slot 3, level 1.
        byte slot = (byte) path;
        switch (path) {
            case 1:
                if (level >= 2) {
                    slot = 3;
                    level -= 2;
                }
                break;
            case 2:
                slot = 4;
                break;
            case 3:
                slot = 2;
                break;
        }
        // Buying the level a slot already has changes nothing and costs nothing.
        if (upgrades[slot] == level) return;
        money -= cost * 100;
        stats = computeBonuses(slot, level);
        upgrades[slot] = (byte) level;
        // Mode 6 plays row 52 or 53 from frame 0; draw shows only that row, and Unit.act returns
        // the player to mode 0 when the row ends.
        state[10] = 6;
        state[7] = (byte) (52 + facing);
        state[6] = 0;
        health = world.player.stats[0];
    }

    /**
     * Reads fields in exactly the order save writes them, filling the state, stats and upgrades
     * arrays already allocated.
     */
    final void load(DataInputStream stream) throws Exception {
        position = (short[]) world.game.readArray(stream, 0, 2);
        stream.read(state);
        stream.read(stats);
        stream.read(upgrades);
        money = stream.readInt();
        health = stream.readByte();
        progress = stream.readInt();
        done = stream.readBoolean();
        facing = stream.readByte();
    }

    final void save(DataOutputStream stream) throws Exception {
        world.game.writeArray(stream, position, 2);
        stream.write(state);
        stream.write(stats);
        stream.write(upgrades);
        stream.writeInt(money);
        stream.writeByte(health);
        stream.writeInt(progress);
        stream.writeBoolean(done);
        stream.writeByte(facing);
    }

    public PlayerUnit(GameWorld world) {
        super(world, 0, 0);
        this.upgrades = new byte[5];
        this.game = world.game;
    }

    final void draw(Graphics g, short[] clip) {
        // Odd timer values skip the whole draw, which makes the player blink.
        if (timer % 2 == 1) {
            return;
        }

        if (state[7] < 0) return;
        int x, y;
        x = position[0] + world.viewState[6];
        y = position[1] + world.viewState[7];
        // while hurt, the body is drawn only on even ticks
        if (state[10] != 2
                || world.counters[0] % 2 == 0) {
            if (state[10] != 6) {
                // Builds up to four indices into frames from upgrade levels, with -1 for a missing
                // layer. With upgrades[1] at 0 the body mixes slots 3 and 4: upgrades {1,0,0,1,1}
                // facing 1 gives body 6+2+1=9 and layer 1 at 18+2+1=21. Otherwise each layer has
                // its own block, starting at 30, 36, 42 and 48.
                int[] sprites = new int[4];
                if (upgrades[1] == 0) {
                    sprites[0] = upgrades[3] * 6 + upgrades[4] * 2 + facing;
                    sprites[1] = 18 + upgrades[0] * 2 + facing;
                    if (upgrades[2] > 0) {
                        sprites[2] = 24 + (upgrades[2] - 1) * 2 + facing;
                    } else {
                        sprites[2] = -1;
                    }
                    sprites[3] = -1;
                } else {
                    sprites[0] = 30 + upgrades[4] * 2 + facing;
                    sprites[1] = 36 + upgrades[0] * 2 + facing;
                    if (upgrades[2] > 0) {
                        sprites[2] = 42 + (upgrades[2] - 1) * 2 + facing;
                    } else {
                        sprites[2] = -1;
                    }

                    if (upgrades[3] > 0) {
                        sprites[3] = 48 + (upgrades[3] - 1) * 2 + facing;
                    } else {
                        sprites[3] = -1;
                    }
                }
                for (int i = 0; i < sprites.length; i++) {
                    if (sprites[i] < 0) continue;
                    // Layer 1 is the row handleKey sets as the attack animation, so it holds frame
                    // 0 except in mode 3, when it plays.
                    if (i == 1
                            && state[10] != 3) {
                        world.game.drawSpriteGroup(g, frames[sprites[i]],
                                x, y, 0, -1, clip);
                    } else
                        world.game.drawSpriteGroup(g, frames[sprites[i]],
                                x, y, Math.min(state[6], frames[sprites[i]].length - 1), -1, clip);
                }
            } else {
                world.game.drawSpriteGroup(g, frames[state[7]],
                        x, y, Math.min(state[6], frames[state[7]].length - 1), -1, clip);
            }
        }
        // The hurt overlay from row 54 or 55 is drawn on every even timer tick, including ticks on
        // which the body itself is skipped.
        if (state[10] == 2) {
            world.game.drawSpriteGroup(g, frames[54 + facing],
                    x, y, Math.min(state[6], frames[54 + facing].length - 1), -1, clip);
        }
    }

    final void handleKey(int key) {
        int dir;
        if (key == 0) return;

        // Keys count only when idle, moving or hurt. The digit keys 2, 4, 5, 6 and 8 are each
        // handled with a negative code.
        if (state[10] == 0
                || state[10] == 1
                || state[10] == 2) {
            dir = -1;
            switch (key) {
                // The layer-1 row of the current form becomes state[7], so its length decides when
                // Unit.act ends attack mode 3.
                case Canvas.KEY_NUM5:
                case -5:
                    state[10] = 3;
                    if (upgrades[1] == 0) {
                        state[7] = (byte) (18 + upgrades[0] * 2 + facing);
                    } else {
                        state[7] = (byte) (36 + upgrades[0] * 2 + facing);
                    }
                    state[6] = 0;
                    game.resetInput();
                    break;
                case Canvas.KEY_NUM4:
                case -3:
                    dir = 3;
                    facing = 0;
                    break;
                case Canvas.KEY_NUM6:
                case -4:
                    dir = 1;
                    facing = 1;
                    break;
                case Canvas.KEY_NUM8:
                case -2:
                    dir = 0;
                    break;
                case Canvas.KEY_NUM2:
                case -1:
                    dir = 2;
                    break;
            }
            // A press in a new direction only turns, since setState also resets the frame, and
            // returns. A second press in the same direction starts walking in mode 1 at frame 1,
            // or keeps a hurt player in mode 2 with the new heading. While walking, nothing
            // changes.
            if (dir >= 0) {
                if (state[9] != dir) {
                    setState(dir, state[10]);
                    return;
                }
                if (state[10] != 1) {
                    if (state[10] == 2) {
                        setState(dir, state[10]);
                    } else {
                        setState(dir, 1);
                        state[6] = 1;
                    }
                    world.redrawFlags |= 1;
                }
            }
        }
    }
}
