/*
 * Base object for everything placed in a level: a tile position, a screen position and a state
 * byte array, with null frames for objects that are never drawn and act only through scripts. act
 * is the entry point: a non-negative type runs a script event, while a negative type runs one tick
 * that advances animation, reads keys for type 0, and carries out the mode in state[10] (thinking,
 * walking, attacking, dying until remove). Moves go through world.offsetPosition and findObjectAt
 * and must refresh state[0..1] from screenToTile; contact damage and knockback go through tryPush.
 */
package evolution;

import javax.microedition.lcdui.Graphics;

public class Unit {
    // 0-1 tile, 2-3 spawn tile, 5 timer, 6 frame, 7 animation, 8 script, 9 direction, 10 mode, 11 countdown
    protected byte[] state;
    protected GameWorld world;
    /**
     * Animation rows indexed by state[7]; null marks a frameless object, which is never animated
     * or drawn and whose visibility comes from its tile.
     */
    protected int[][] frames;
    public byte health;
    /**
     * Index 0 is maximum health, 1 attack (also the heal the player gets for a kill), 2 defence, 3
     * step per tick, 4 money paid to the player on removal.
     */
    public byte[] stats;
    protected short[] position;

    /**
     * Counts ticks in dying mode 5; odd values make draw skip a tick.
     */
    public byte timer;
    /**
     * Last result of updateVisibility, compared there to fire events; think moves only visible
     * units.
     */
    protected boolean visible;
    // packed: type in bits 4-9, step in bits 10-15, width in bits 16-23, height in bits 24-31
    protected int info;

    public byte facing = 1;

    public Unit spawned;
    /**
     * stepMove state: moveState 0 picks a heading and 1 walks it, visited marks directions found
     * blocked, and turnMode picks which axis is tried first.
     */
    byte moveState;
    /**
     * Event table act uses when state[8] selects no level script.
     */
    static int[] defaultEvents = {273678753, 689963808, -1991245422};
    byte[] visited;
    byte turnMode;


    /**
     * 0 and 2 swap, as do 1 and 3.
     */
    final byte opposite(byte dir) {
        if (dir > 1) {
            return (byte) (dir - 2);
        }
        return (byte) (dir + 2);
    }

    // Fills dirs with the four directions ordered by preference toward the given point.
    final void computeDirs(byte[] dirs, int posX, int posY) {
        // Scales the offset from the unit to the point by ten before converting to tiles. The
        // dominant axis comes first and its reverse last, with ties going to the horizontal axis.
        // Example: dx=3, dy=-1 gives {1, 2, 0, 3}.
        int targetX = (posX - position[0]) * 10 + position[0];
        int targetY = (posY - position[1]) * 10 + position[1];
        short[] pos = world.screenToTile(targetX, targetY, null, true);
        int dx = pos[0] - state[0];
        int dy = pos[1] - state[1];
        if (Math.abs(dy) > Math.abs(dx)) {
            if (dy > 0) {
                dirs[0] = 0;
                dirs[3] = 2;
            } else {
                dirs[0] = 2;
                dirs[3] = 0;
            }

            if (dx > 0) {
                dirs[1] = 1;
                dirs[2] = 3;
            } else {
                dirs[1] = 3;
                dirs[2] = 1;
            }
            return;
        }

        if (dx > 0) {
            dirs[0] = 1;
            dirs[3] = 3;
        } else {
            dirs[0] = 3;
            dirs[3] = 1;
        }

        if (dy > 0) {
            dirs[1] = 0;
            dirs[2] = 2;
        } else {
            dirs[1] = 2;
            dirs[2] = 0;
        }
    }

    private void think(int type) {
        if (frames == null) return;
        // A running countdown keeps the heading. At zero a new one is chosen by type: 3 takes a
        // random odd direction held 100 ticks, 5 and 7 chase, 6 uses stepMove, and others chase
        // once the player's upgrades[2] is 1 and otherwise wander with a short random countdown.
        if (state[11] > 0) {
            state[11]--;
        } else {
            switch (type) {
                case 3:
                    state[9] = (byte) (world.randomInt(2) * 2 + 1);
                    state[11] = 100;
                    break;
                case 5:
                case 7:
                    chasePlayer();
                    break;
                case 6:
                    stepMove();
                    break;
                default:
                    if (world.player.upgrades[2] == 1) {
                        chasePlayer();
                        break;
                    }
                    state[9] = (byte) world.randomInt(4);
                    state[11] = (byte) world.randomInt(6);
                    break;
            }
            setDirection(state[9]);
        }

        if (visible) {
            short[] newPos;
            Unit other;
            byte step = stats[3];
            newPos = world.offsetPosition(position[0], position[1], step, state[9]);

            // Types 4, 5 and 7 probe with a box from frameSizes[type-4]. Touching a player who is
            // idle or walking puts this unit in attack mode 3 with direction and row facing+2 and
            // hurts the player; if the player's knockback is blocked, this unit shifts 10 in
            // direction (facing+1)%2 instead, so facing 1 gives direction 0.
            if ((type == 7
                    || type == 5
                    || type == 4)
                    && world.findObjectAt(newPos[0], newPos[1],
                    world.frameSizes[type - 4][0],
                    world.frameSizes[type - 4][1], this, true) == world.player
                    && (world.player.state[10] == 1 || world.player.state[10] == 0)) {
                setState(facing + 2, 3);
                if (world.player.tryPush(this, (byte) (facing + 2))) {
                    moveTo((byte) ((facing + 1) % 2));
                }
                return;
            }

            // With its own size, an empty spot or any non-player object lets the unit step,
            // entering mode 1 with row facing if needed. The player is pushed only while idle or
            // walking, and type 3 pushes without entering attack mode.
            if ((other = world.findObjectAt(newPos[0], newPos[1],
                    info >> 16 & 0xff, info >> 24 & 0xff,
                    this, true)) == null) {
                if (state[10] != 1) {
                    setState(state[9], 1);
                    state[7] = facing;
                }
                position[0] = newPos[0];
                position[1] = newPos[1];
                newPos = world.screenToTile(position[0], position[1], null, true);
                state[0] = (byte) newPos[0];
                state[1] = (byte) newPos[1];
                world.redrawFlags |= 2;
            } else if (other != this
                    && other == world.player) {
                if (world.player.state[10] == 1 || world.player.state[10] == 0) {
                    if (type != 3) {
                        setState(facing + 2, 3);
                    }
                    if (world.player.tryPush(this, (byte) (facing + 2))) {
                        moveTo((byte) ((facing + 1) % 2));
                    }
                }
            } else if (other == this) {
                // When findObjectAt reports this unit itself, the step is refused and the
                // countdown is cleared, so the next tick picks a new heading.
                state[11] = 0;
            } else {
                if (state[10] != 1) {
                    setState(state[9], 1);
                    state[7] = facing;
                }
                position[0] = newPos[0];
                position[1] = newPos[1];
                newPos = world.screenToTile(position[0], position[1], null, true);
                state[0] = (byte) newPos[0];
                state[1] = (byte) newPos[1];
                world.redrawFlags |= 2;
            }
        } else {
            state[11] = 0;
        }
    }

    public Unit(GameWorld world, int posCount, int statesCount) {
        stats = new byte[5];
        visited = new byte[4];
        this.world = world;
        // Non-positive sizes fall back to 3 positions and 12 state bytes, which the state layout
        // needs; state[7] = -1 keeps the unit hidden until init.
        if (posCount <= 0) {
            posCount = 3;
        }
        if (statesCount <= 0) {
            statesCount = 12;
        }
        position = new short[posCount];
        state = new byte[statesCount];
        state[7] = -1;
    }

    final int priority(int type) {
        // Ordering key: types 0 and 1 use screen y; others use row*100+100-column, so tile (3,5)
        // gives 597, later rows rank higher, and within a row smaller columns do.
        if (type < 2) {
            return position[1];
        }
        return state[1] * 100 + 100 - state[0];
    }

    public final boolean tryPush(Unit pusher, byte dir) {
        int damage;
        byte hurtRow;
        // Damage is the pusher's attack minus this unit's defence, at least 1: attack 5 against
        // defence 3 costs 2. A survivor enters hurt mode 2; a non-player gets row 4 or 5 depending
        // on whether dir matches its facing, and the player gets a 6-tick countdown that act uses
        // to end the hurt. A killed unit enters mode 5 and returns false. Otherwise it is knocked
        // 10 along dir, and true means that spot was occupied and the unit stayed, which callers
        // take as a cue to move the pusher instead.
        if ((damage = pusher.stats[1] - stats[2]) <= 0) {
            damage = 1;
        }
        damage *= -1;
        health += damage;
        if (health <= 0) {
            health = 0;
        } else {
            if (this != world.player) {
                if (dir == facing) {
                    hurtRow = (byte) (Math.abs(facing - 1) + 4);
                } else {
                    hurtRow = (byte) (facing + 4);
                }
                state[7] = hurtRow;
            } else {
                state[11] = 6;
            }
            state[10] = 2;
            state[6] = 0;
        }
        if (health == 0) {
            setState(facing, 5);
            return false;
        }
        world.game.showPopup(damage, (short) (position[0] + world.viewState[6]),
                (short) (position[1] + world.viewState[7]));
        short[] newPos;
        newPos = world.offsetPosition(position[0], position[1], 10, dir);
        if (world.findObjectAt(newPos[0], newPos[1],
                info >> 16 & 0xff, info >> 24 & 0xff, this, true) != null) {
            return true;
        }
        position[0] = newPos[0];
        position[1] = newPos[1];
        newPos = world.screenToTile(position[0], position[1], null, true);
        state[0] = (byte) newPos[0];
        state[1] = (byte) newPos[1];
        if (this == world.player) {
            world.centerView(position[0], position[1], false, false);
        }
        world.redrawFlags |= 2;
        return false;
    }

    final int[] lastFrame() {
        // The last animation row, or null for a frameless object.
        if (frames == null) return null;
        return frames[frames.length - 1];
    }

    final boolean collidesWith(short[] rect) {
        // Half-extents come from info, or from half of world.params[10] and [11] plus 2 for
        // frameless objects; hidden or dying framed units never collide.
        int w = info >> 16 & 0xff;
        int h = info >> 24 & 0xff;

        if (frames == null) {
            w = (world.params[10] >> 1) + 2;
            h = (world.params[11] >> 1) + 2;
        } else if (isIdle(false)) {
            return false;
        }

        short[] pos;
        pos = world.screenToTile(position[0], position[1], null, false);

        return GameCanvas.intersects(rect, new short[]{(short) (pos[0] - w), (short) (pos[1] - h),
                (short) (pos[0] + w), (short) (pos[1] + h)});
    }

    void remove() {
        // Hides the unit and runs type-specific follow-ups: type 5 starts level 1 only from level
        // 0, type 6 starts level 2, and type 7 shows a message and may quit. A removed non-player
        // pays stats[4] to the player and heals a living player by its attack stat.
        state[7] = -1;
        switch (info >> 4 & 0x3f) {
            case 5:
                if (world.currentLevel == 0) {
                    world.startLevel(1, 0, 1, 1);
                }
                break;

            case 6:
                world.startLevel(2, 2, 0, 0);
                break;
            case 7:
                world.game.showMessage(world.game.strings[15], null);
                if (world.quit(false)) {
                    world.game.loadFrames(1, world.game.effects, true);
                    world.game.state = 100;
                }
                break;
        }
        if (this != world.player) {
            world.player.addMoney(stats[4]);
            if (world.player.health > 0) {
                world.player.heal(stats[1]);
            }
        }
        world.objects.removeElement(this);
        // Only the first unit whose spawned points here is cleared, since the loop returns at
        // once.
        for (int i = 0; i < world.objects.size(); i++) {
            Unit other;
            if ((other = (Unit) world.objects.elementAt(i)).spawned == this) {
                other.spawned = null;
                return;
            }
        }
    }

    /**
     * Plain units ignore keys; PlayerUnit overrides this.
     */
    void handleKey(int i) {

    }

    final boolean isIdle(boolean obstacle) {
        // Idle means hidden, dying in mode 5, or, when obstacle is set, of type 6 or higher.
        if (state[7] < 0) {
            return true;
        }
        if (state[10] == 5) {
            return true;
        }
        if (obstacle && (info >> 4 & 0x3f) >= 6) {
            return true;
        }
        return false;
    }

    void draw(Graphics g, short[] clip) {
        // Odd timer values skip drawing, so a dying unit, whose timer rises each tick, flickers.
        if (timer % 2 == 1) {
            return;
        }
        if (frames == null) return;
        if (state[7] < 0) {
            return;
        }
        int x, y;

        x = position[0] + world.viewState[6];
        y = position[1] + world.viewState[7];
        // The frame is clamped to the row's last entry, since state[6] can run past a shorter row.
        world.game.drawSpriteGroup(g, frames[state[7]],
                x, y, Math.min(state[6], frames[state[7]].length - 1), -1, clip);
    }

    final boolean updateVisibility(short[] screen) {
        boolean visible;
        // Frameless objects count as visible inside the tile range viewState[2..5] widened by one
        // tile. Framed ones are visible when their current frame's bounds at the screen offset
        // intersect screen, and hidden framed ones never are.
        if ((visible = state[7] >= 0 || frames == null)) {
            if (frames == null) {
                visible = state[0] >= world.viewState[2] - 1
                        && state[0] < world.viewState[4] + 1
                        && state[1] >= world.viewState[3] - 1
                        && state[1] < world.viewState[5] + 1;
            } else {
                short[] bounds = new short[]{0, 0, 0, 0};
                int x, y;
                int[] frame;
                int f;

                x = position[0] + world.viewState[6];
                y = position[1] + world.viewState[7];

                frame = frames[state[7]];
                f = Math.min(state[6], frame.length - 1);

                world.game.computeGroupBounds(x, y, frame[f], bounds, -1);
                visible = GameCanvas.intersects(screen, bounds);
            }
        }

        if (this.visible != visible) {
            // Script event 5 fires on appearing and 12 on disappearing, for any row or frameless
            // objects.
            if (state[7] >= 0 || frames == null) {
                if (visible) {
                    act(5, 0);
                } else {
                    act(12, 0);
                }
            }
            // Flag 4 requests a redraw whenever visibility flips.
            world.redrawFlags |= 4;
            this.visible = visible;
        }
        return visible;
    }

    final void moveTo(byte dir) {
        // Fixed 10-unit shift, the same distance as knockback in tryPush.
        relocate(dir, (byte) 10);
    }

    final void relocate(byte dir, byte distance) {
        short[] newPos;
        // Moves with no collision check and no redraw flag, then re-derives the tile; callers
        // handle both.
        newPos = world.offsetPosition(position[0], position[1], distance, dir);
        position[0] = newPos[0];
        position[1] = newPos[1];
        newPos = world.screenToTile(position[0], position[1], null, true);
        state[0] = (byte) newPos[0];
        state[1] = (byte) newPos[1];
    }

    public final void chasePlayer() {
        boolean aligned;
        byte delta;
        int dx, dy;
        aligned = false;
        // Closes vertical distance first and turns horizontally only within one step of the
        // player's y; within one step on both axes the heading is kept. Example: step 3, dy=10
        // turns to direction 2.
        dy = position[1] - world.player.position[1];
        delta = stats[3];
        if (Math.abs(dy) > delta) {
            if (dy > 0) {
                setDirection((byte) 2);
            } else if (dy < 0) {
                setDirection((byte) 0);
            } else {
                aligned = true;
            }
        } else {
            aligned = true;
        }
        if (aligned) {
            dx = position[0] - world.player.position[0];
            if (Math.abs(dx) > delta) {
                if (dx > 0) {
                    setDirection((byte) 3);
                } else if (dx < 0) {
                    setDirection((byte) 1);
                }
            }
        }
    }

    final void stepMove() {
        short[] newPos;
        byte step;
        Unit other;
        // Phase 0 picks a heading; phase 1 steps each tick until findObjectAt reports this unit or
        // the player, then marks that direction visited and returns to phase 0. Other units do not
        // stop it.
        switch (moveState) {
            case 0:
                int dx, dy;
                dx = position[0] - world.player.position[0];
                dy = position[1] - world.player.position[1];
                // Maps to 3 when the unit's x is smaller than the player's (else 1) and to 2 when
                // its y is smaller (else 0), the reverse of chasePlayer's choice for the same
                // offsets.
                dx = dx < 0 ? 3 : 1;
                dy = dy < 0 ? 2 : 0;
                switch (turnMode) {
                    // turnMode 0 tries horizontal first, then falls into mode 1's order: vertical,
                    // horizontal, reverse vertical, and reverse horizontal as the last resort even
                    // if visited.
                    case 0:
                        if (visited[dx] == 0) {
                            setDirection((byte) dx);
                            break;
                        }
                        // falls through
                    case 1:
                        if (visited[dy] == 0) {
                            setDirection((byte) dy);
                        } else if (visited[dx] == 0) {
                            setDirection((byte) dx);
                        } else if (visited[opposite((byte) dy)] == 0) {
                            setDirection(opposite((byte) dy));
                        } else {
                            setDirection(opposite((byte) dx));
                        }
                        break;
                }
                moveState = 1;
                break;

            case 1:
                step = stats[3];
                newPos = world.offsetPosition(position[0], position[1], step, state[9]);
                if ((other = world.findObjectAt(newPos[0], newPos[1],
                        info >> 16 & 0xff,
                        info >> 24 & 0xff, this, true)) == this
                        || other == world.player) {
                    visited[state[9]] = 1;
                    // A horizontal block sets turnMode 1 so the vertical axis is tried first next
                    // time; a vertical block sets 0.
                    turnMode = (byte) (state[9] % 2);
                    moveState = 0;
                    return;
                }
                relocate(state[9], step);
                // After a step, the marks on the perpendicular axis are cleared, so those
                // directions can be tried again.
                if (state[9] % 2 == 0) {
                    visited[1] = 0;
                    visited[3] = 0;
                } else {
                    visited[0] = 0;
                    visited[2] = 0;
                }
                break;
        }
    }

    final boolean act(int type, int arg) {
        int t;
        int step;
        short[] newPos;
        Unit other;
        // Events run only for units with a nonzero type or no frames, and return the script's
        // result.
        if (type >= 0) {
            if ((t = info >> 4 & 0x3f) > 0 || frames == null) {
                // state[8] above 0 selects a level script; otherwise the defaultEvents table and
                // script 0 are used.
                if (state[8] > 0) {
                    return world.runScript(world.eventTables[state[8]], type,
                            world.levelData(-1, state[8], 0, false),
                            world.levelData(-1, 0, 0, false),
                            world.strings[state[8]], this);
                }
                return world.runScript(defaultEvents, type, 1,
                        world.levelData(-1, 0, 0, false),
                        world.strings[0], this);
            }
            return false;
        }
        // A negative type is one tick; type 0, the player, reads arg as its key.
        if ((t = info >> 4 & 0x3f) == 0) {
            handleKey(arg);
        }
        if (frames != null) {
            // The frame advances every tick, and the player's countdown from tryPush returns it to
            // mode 0 at zero. When a row ends, hurt and attack go back to idle, mode 6 does so
            // only for the player, and the frame wraps to 0.
            state[6]++;
            if (t == 0 && state[11] > 0) {
                state[11]--;
                if (state[11] == 0) {
                    state[10] = 0;
                }
            }
            if (state[7] >= 0 && state[6] >= frames[state[7]].length) {
                switch (state[10]) {
                    case 2:
                        state[10] = 0;
                        break;
                    case 3:
                        state[10] = 0;
                        break;
                    case 6:
                        if (this == world.player) {
                            state[10] = 0;
                        }
                        break;
                    default:
                        break;
                }
                state[6] = 0;
            }
            // Sets all seven redraw flags on every tick of a framed unit.
            world.redrawFlags = 127;
        }
        switch (state[10]) {
            case 1:
                // Non-player walkers hand off to think, which moves them only while visible; the
                // rest of this case is the player's own step.
                if (this != world.player) {
                    if (visible) {
                        think(t);
                    }
                    break;
                }
                if (frames == null) {
                    break;
                }
                step = info >> 10 & 0x3f;

                if (this == world.player) {
                    step = world.player.stats[3];
                }
                newPos = world.offsetPosition(position[0], position[1], step, state[9]);
                if ((other = world.findObjectAt(newPos[0], newPos[1],
                        info >> 16 & 0xff, info >> 24 & 0xff, this, true)) != null
                        && other != this) {
                    // Walking into an object hurts the player through tryPush, with the object as
                    // pusher; if the knockback is blocked, the object is shoved along instead. A
                    // frameless object then ends the tick, and a framed object's event 4 ends it
                    // when the script returns true.
                    if (t == 0) {
                        if (tryPush(other, opposite(state[9]))) {
                            other.moveTo(state[9]);
                        }
                        if (other.frames == null) {
                            return true;
                        }
                        if (other.act(4, 0)) {
                            return true;
                        }
                    } else {
                        byte[] dirs = new byte[]{0, 0, 0, 0};
                        computeDirs(dirs, world.player.position[0], world.player.position[1]);
                        setState(dirs[0], 3);
                    }
                    // A frameless obstacle that did not end the tick does not block the step.
                    if (other.frames == null) other = null;
                }
                if (other == this) {
                    if (this != world.player) {
                        setState(0, 0);
                    }
                }

                if (other == null) {
                    position[0] = newPos[0];
                    position[1] = newPos[1];
                    newPos = world.screenToTile(position[0], position[1], null, true);
                    state[0] = (byte) newPos[0];
                    state[1] = (byte) newPos[1];
                    if (t == 0) {
                        world.centerView(position[0], position[1], false, false);
                    }
                    world.redrawFlags |= 2;
                }
                break;
            case 0:
                // Idle non-player units think every tick; think itself stops off-screen units from
                // moving.
                if (this != world.player) {
                    think(t);
                }
                break;
            case 3:
                if (this == world.player) {
                    // Probes 5 units ahead on the facing side, direction 1 or 3. A hit jumps to
                    // the row's last frame so the attack ends next tick, then damages the target;
                    // if its knockback is blocked, the player recoils 10 the other way. Otherwise,
                    // including a miss, the player moves the 5 units forward. A probe reporting
                    // the player itself moves nothing.
                    int f;
                    f = 1;
                    if (facing == 0) {
                        f = 3;
                    }

                    newPos = world.offsetPosition(position[0], position[1], 5, f);
                    if ((other = world.findObjectAt(newPos[0], newPos[1],
                            info >> 16 & 0xff, info >> 24 & 0xff, world.player, true, true)) != this) {
                        if (other != null) {
                            state[6] = (byte) (frames[state[7]].length - 1);
                            if (other.tryPush(this, (byte) f)) {
                                newPos = world.offsetPosition(position[0], position[1],
                                        10, opposite((byte) f));
                                position[0] = newPos[0];
                                position[1] = newPos[1];
                                newPos = world.screenToTile(position[0], position[1], null, true);
                                state[0] = (byte) newPos[0];
                                state[1] = (byte) newPos[1];
                                world.centerView(position[0], position[1], false, false);
                                break;
                            }
                        }
                        position[0] = newPos[0];
                        position[1] = newPos[1];
                        newPos = world.screenToTile(position[0], position[1], null, true);
                        state[0] = (byte) newPos[0];
                        state[1] = (byte) newPos[1];
                        world.centerView(position[0], position[1], false, false);
                        world.redrawFlags |= 2;
                    }
                }
                break;
            case 5:
                // A dying unit is removed on its seventh tick in mode 5, with timer reset to 0.
                timer++;
                if (timer > 6) {
                    timer = 0;
                    remove();
                }
                break;
        }
        return false;
    }

    final void setState(int dir, int st) {
        // The direction doubles as the animation row for framed units and the frame restarts;
        // frameless units stay hidden.
        state[9] = (byte) dir;
        state[10] = (byte) st;
        if (frames == null) {
            state[7] = -1;
            return;
        }
        state[6] = 0;
        state[7] = (byte) dir;
    }

    final void init(int x, int y, int[][] frames, int info, int offset, int statsRow, byte[] types) {
        // The start tile is kept in state[2..3] beside the current tile, and position comes from
        // tileToScreen. info and frames are set only for framed units; framed non-players load
        // stats row statsRow from world.unitStats at full health. The countdown of 2 delays
        // think's first choice by two ticks.
        state[0] = state[2] = (byte) x;
        state[1] = state[3] = (byte) y;
        visible = false;
        world.tileToScreen(state[2], state[3], position);
        state[8] = (byte) offset;
        if (frames == null) {
            state[7] = -1;
        } else {
            state[7] = 0;
        }
        if (frames != null) {
            this.info = info;
            this.frames = frames;
            state[11] = 2;
        }
        if (this != world.player && frames != null) {
            for (int i = 0; i < stats.length; i++) {
                stats[i] = (byte) world.game.readVectorValue(world.unitStats, statsRow, i, 0, null, false);
            }
            health = stats[0];
        }
        position[2] = 0;
    }

    final void setTimer(int value, int variance, int defInterval) {
        // A positive value is stored as is. Otherwise defInterval is used, shifted by
        // randomInt(5)-1 when variance is nonzero and raised by variance when it is at least 1:
        // value 0, variance 2, defInterval 10 gives 10 + (randomInt(5)-1) + 2.
        state[5] = (byte) value;
        if (state[5] <= 0) {
            state[5] = (byte) defInterval;
            if (variance != 0) {
                state[5] += world.randomInt(5) - 1;
            }
            if (variance < 1) return;
            state[5] = (byte) (state[5] + variance);
        }
    }

    public final void setDirection(byte dir) {
        // Only directions 1 and 3 change facing, and the row becomes facing, so vertical moves
        // keep the last horizontal row.
        state[9] = dir;
        if (state[9] == 1) {
            facing = 1;
        }
        if (state[9] == 3) {
            facing = 0;
        }
        state[7] = facing;
    }
}
