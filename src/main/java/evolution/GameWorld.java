/*
 * Runs one game session on a tile map whose cells pack several layers into bit fields. startLevel
 * builds the level's objects and places the player, update advances a session state machine kept
 * in the low byte of counters[1] once per game-loop tick, and render draws background, tiles,
 * sprites and hud when redrawFlags ask for it. Event scripts in packed int tables, run by
 * runScript, change levels, cells, timers and flags and show messages. Both map/tile conversions
 * write into viewState by default, so a result must be read before the next conversion. Settings
 * are read from record 1 of the "game" record store, and the session is kept in record recordId,
 * written and read in the same field order.
 */
package evolution;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameWorld {

	public boolean musicOn = true;
	public byte currentLevel;
	/**
	 * Bit value 1 or 2 makes render redraw map and sprites, and bit value 2 also makes update
	 * rebuild the sorted sprite list; render clears every bit after drawing. Starting at 0x7f
	 * forces a rebuild and repaint on the first update.
	 */
	protected byte redrawFlags = 0x7f;
	protected short[] imageIds;
	protected GameCanvas game;
	protected Vector sprites;
	/**
	 * Pixel size of one tile in the space screenToTile returns when allowOver is false;
	 * findObjectAt divides by it to get tile indices. startLevel sets it per map mode.
	 */
	protected byte[] tileSize = { 24, 24 };

	/**
	 * Level geometry by index: [0] map mode, [1] to [4] bit shifts of the cell layers, [6] and [7]
	 * the column step (x grows by params[6], y shrinks by params[7]), [9] and [8] the x and y row
	 * step, [10] and [11] tile width and height.
	 */
	protected byte[] params;

	protected short[] tileFrames; // [sprite frame, blocked quadrant bits] pairs per tile type
	Vector unitStats;
	/**
	 * Record id of the saved session, -1 until saveGame first adds a record. It is kept as one
	 * byte in the settings record, and -1 round-trips as byte 0xff.
	 */
	int recordId = -1;
	private String storeName;
	/**
	 * Unit grid steps for directions 0 to 3, as {column, row} pairs used by offsetPosition.
	 */
	static byte[][] DIRECTIONS = { { 0, +1 }, { +1, 0 },
			{ 0, -1 }, { -1, 0 } };

	/**
	 * Java masks an int shift count to five bits, so packed type 4 (shift 64) lands in bits 0 to
	 * 15 of counters[2] and type 5 (shift 80) in bits 16 to 31.
	 */
	protected int[] counters; // [0] ticks, [1] and [2] packed values (see packedCounter)

	/**
	 * 1024 one-bit script flags, 32 per int, addressed by script action 10 with a 10-bit index.
	 */
	private int[] flags;

	// level event tables
	protected int[][] eventTables;

	// [row][column], layers packed as bit fields (shifts in params, masks in masks)
	protected int[][] cells;
	protected int[] masks;

	/**
	 * An entry stays null until its level is first entered; null is saved as length 0 and marks
	 * the level as not yet visited.
	 */
	private byte[][] levelStates; // [level][object state index]

	// [0] tile animations, [1] object animations
	protected byte[][] tileSets;

	/**
	 * saveSettings replaces this with the id it gets when adding the first record to an empty
	 * store.
	 */
	int settingsRecordId = 1;

	public short[] viewport;
	// x0, y0, x1, y1 of the drawn area

	protected short[] viewState;
	// 0-1: last computed screen position
	// 2-3: first col/row
	// 4-5: last col/row + 1
	// 6-7: view offset
	// 8-9: map size in pixels
	// 10-11: total cols/rows

	protected Vector objects;
	protected PlayerUnit player;
	public Random random = new Random();
	/**
	 * Filled cell by cell from table 0 in the constructor.
	 */
	public byte[][] upgradeTable = new byte[15][7];
	protected String[][] strings;
	byte[][] frameSizes = { { 17, 10 }, { 20, 10 }, { 20, 12 }, { 20, 12 } };
	/**
	 * While true render draws nothing; loadSettings, load and a level change set it, and the next
	 * running update clears it.
	 */
	private boolean loading = false;
	/**
	 * While true update returns at once without ticking; load and reset clear it and a failed
	 * startLevel sets it again.
	 */
	private boolean stopped = true;

	/**
	 * Loads the upgrade and unit tables, creates the player, seeds the random generator and reads
	 * settings; no level exists until load or reset and a level start run.
	 */
	public GameWorld(GameCanvas game, int levels) {
		this.storeName = "game";
		this.game = game;

		this.viewState = new short[12];
		this.tileSets = new byte[2][];
		this.counters = new int[3];

		this.flags = new int[32];

		viewport = new short[4];
		viewport[0] = 0; // x0
		viewport[1] = 0; // y0
		viewport[2] = GameCanvas.screenWidth;
		viewport[3] = GameCanvas.screenHeight;

		levelStates = new byte[levels][];

		objects = new Vector();
		sprites = new Vector();

		Vector grid = new Vector();
		game.loadTable(0, grid);
		for (int x = 0; x < upgradeTable.length; x++)
			for (int y = 0; y < upgradeTable[0].length; y++)
				upgradeTable[x][y] = (byte) game.readVectorValue(grid, x, y, 0,
						null, false);

		unitStats = new Vector();
		game.loadTable(2, unitStats);

		this.player = new PlayerUnit(this);
		
		random.setSeed(System.currentTimeMillis());
		// loadSettings leaves loading set, so nothing is drawn before the first running update.
		loadSettings();

	}

	/**
	 * Draws the world and the hud.
	 */
	final void render(Graphics g) {
		if (loading) return;

		// Map layers are redrawn only when bit value 1 or 2 is set; the hud is drawn on every
		// call.
		if ((redrawFlags & 3) != 0) {
			g.setColor(0x3298ff);
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			drawTiles(g);
			drawSprites(g);
		}
		drawHud(g);
		// The next frame repaints only the hud unless update, centerView or a script sets a bit
		// again.
		redrawFlags = 0;
	}

	private void drawSprites(Graphics g) {
		if (cells == null) return;

		Unit actor;

		// Starts at the right-most visible column of the first visible row: tileToScreen leaves
		// its map position in viewState[0..1] and the view offset turns it into a screen position.
		tileToScreen(viewState[4] - 1, viewState[3], viewState);
		int px = viewState[0] + viewState[6];
		int py = viewState[1] + viewState[7];

		int i, j;
		// Half tile size, used to cull tiles whose centre lies more than half a tile outside the
		// viewport.
		int ddx = params[10] >> 1, ddy = params[11] >> 1;

		// Walks rows top to bottom and columns from last to first, stepping by the column and row
		// vectors in params so each cell lands where tileToScreen places it.
		for (i = viewState[3]; i < viewState[5]; i++) {
			int x1 = px;
			int y1 = py;
			// Mode 5 staggers even rows by half a tile width.
			if (params[0] == 5 && i % 2 == 0) x1 += params[10] >> 1;
			for (j = viewState[4] - 1; j >= viewState[2]; j--) {
				int tileType = 0;
				// modes 2 and up only draw tiles inside the viewport
				if ((params[0] < 2 || x1 + ddx > viewport[0] && y1 + ddy > viewport[1]
						&& x1 - ddx < viewport[2] && y1 - ddy < viewport[3])
						&& (tileType = (cells[i][j] >> params[2]) & masks[1]) > 0) {
					// Item layer value v draws animation tileSets[0][v - 1], given the tick
					// counter counters[0]; value 0 is an empty cell.
					game.drawSpriteGroup(g, game.animFrames[tileSets[0][tileType - 1]][0], x1,
							y1, counters[0], -1, viewport);
				}

				x1 -= params[6];
				y1 += params[7];
			}
			px += params[9];
			py += params[8];
		}

		// Units are drawn after all tiles in the priority order addSorted built, so later entries
		// cover earlier ones.
		for (int u = 0; u < sprites.size(); u++) {
			actor = (Unit) sprites.elementAt(u);
			actor.draw(g, viewport);
		}

		return;
	}

	private void drawTiles(Graphics g) {

		byte wx, wy; // tile dimensions

		// background band colors and their heights in tile rows
		int[] bandColors = { 0xa5fe, 0xcafe, 0x6afefe, 0x2fbc, 0x42cc, 0x52dc,
				0x75ed, 0x82fb, 0x396fe, 0xb5fe };
		byte[] bandHeights = { 1, 1, 2, 1, 1, 1, 1, 1, 3, 3 };

		// The viewport is cleared to black even when no level is loaded.
		g.setColor(0);

		g.fillRect(viewport[0], viewport[1], viewport[2] - viewport[0],
				viewport[3] - viewport[1]);
		if (cells == null) return;

		// Level 0 paints colour bands. Each band starts at the view's y offset plus viewState[11]
		// times the rows of earlier bands but is filled viewState[11] times all rows so far in
		// height, and the next band paints over the overlap; the third band starts at 2 and is 4
		// units tall.
		if (currentLevel == 0) {
			int bandRows = 0;
			for (int z = 0; z < bandColors.length; z++) {
				g.setColor(bandColors[z]);
				int startY = viewState[7] + viewState[11] * bandRows;
				bandRows += bandHeights[z];
				g.fillRect(0, startY, GameCanvas.screenWidth, viewState[11]
						* bandRows);

			}
		} else {
			g.setColor(0xc68);
			g.fillRect(viewport[0], viewport[1], viewport[2] - viewport[0],
					viewport[3] - viewport[1]);
		}

		wx = params[10];
		wy = params[11];
		int tileType = 0;
		int i, j;

		// Same walk as drawSprites, from the right-most visible column of the first visible row.
		tileToScreen(viewState[4] - 1, viewState[3], viewState);
		int px = viewState[0] + viewState[6]; // x,y of 0,0
		int py = viewState[1] + viewState[7];

		int x1, y1;
		int ddx = wx >> 1, ddy = wy >> 1;

		for (i = viewState[3]; i < viewState[5]; i++) {
			x1 = px;
			y1 = py;
			if (params[0] == 5 && i % 2 == 0) x1 += wx >> 1;
			for (j = viewState[4] - 1; j >= viewState[2]; j--) {
				// Wall values are doubled to index tileFrames pairs. Value 1 gives tileType 2,
				// which is drawn with tileFrames[0] while tileFrames[1] holds its blocked
				// quadrants.
				if ((params[0] < 2 || x1 + ddx > viewport[0] && y1 + ddy > viewport[1]
						&& x1 - ddx < viewport[2] && y1 - ddy < viewport[3])
						&& (tileType = (cells[i][j] >> params[1] & masks[0]) * 2) > 0) {
					game.drawSprite(g, tileFrames[tileType - 2], x1, y1,
							viewport, 0);
				}

				x1 -= params[6];
				y1 += params[7];
			}
			px += params[9];
			py += params[8];
		}

	}

	/**
	 * Prints hud info.
	 */
	final void drawHud(Graphics g) {
		// Health as current over stats[0], then money, each after a hud icon at a fixed position.
		game.drawVectorSprite(g, game.uiSprites, 10, 5, 4, -1);
		game.drawNumber(g, 22, 5, player.health+"/"+player.stats[0], false, viewport);			

		game.drawVectorSprite(g, game.uiSprites, 60, 5, 8, -1);

		game.drawNumber(g, 72, 5, player.money+"", false, viewport);
	}

	public final void spawnObject(Unit unit, int block) {
		// Each unit spawns at most one object. Above block 5, level 0 spawns nothing until
		// player.done. block is a 1-based index into the object animations.
		if (unit.spawned != null) return;
		if (block > 5 && !player.done && currentLevel == 0) return;

		Unit object = new Unit(this, 0, 0);
		byte index = 0;
		int[][] frames = null;
		int type = 0;

		// The object takes the animation chosen by block and starts on the owner's state[0],
		// state[1] cell.
		index = tileSets[1][block - 1];
		type = game.frameDurations[index];
		frames = game.animFrames[index];
		object.init(unit.state[0], unit.state[1], frames, type, 0, block-2, null);
		// This link is what the early return at the top checks.
		unit.spawned = object;
		objects.addElement(object);
	}

	/**
	 * Shifts map pixel position (x, y) by distance along a grid direction, projecting the step
	 * through the column vector (params[6], -params[7]) and row vector (params[9], params[8]),
	 * each term scaled by distance / params[11] with integer division. Direction 0, step (0, 1),
	 * shifts by (distance * params[9] / params[11], distance * params[8] / params[11]).
	 */
	final short[] offsetPosition(int x, int y, int distance, int direction) {
		
		int stepX = distance * DIRECTIONS[direction][0];
		int stepY = distance * DIRECTIONS[direction][1];
		
		int dx = stepX * params[6] / params[11] + stepY * params[9] / params[11];
		int dy = stepY * params[8] / params[11] + -stepX * params[7] / params[11];

		// A new array, so the collision checks' own screenToTile calls cannot overwrite the target.
		return new short[] { (short) (x + dx), (short) (y + dy) };
	}

	protected final int randomInt(int max) {
		// The constructor seeds random once. A max of 0 or less leaves the result unbounded.
		int a = Math.abs(random.nextInt());
		if (max > 0) a %= max;
		return a;
	}

	/**
	 * A negative level means the current one from packed field 2. An unvisited level or an index
	 * out of range reads as 7 and ignores writes; a write returns 0.
	 */
	final byte levelData(int level, int index, int value, boolean set) {
		if (level < 0) level = packedCounter(2, 0, false);
		byte[] states = levelStates[level];
		if (states == null) return 0x7;
		if (index < 0 || index >= states.length) return 0x7;
		
		if (set) states[index] = (byte) value;
		else return states[index];
		return 0;
	}

	/**
	 * Types 0 to 3 are the bytes of counters[1] (0 session state, 1 a script counter, 2 current
	 * level) and types 4 and 5 are 16-bit timers in counters[2]. Setting type 2 to 5 clears bits
	 * 16 to 23 and ORs in 5 << 16; value is ORed in unmasked, so it must fit its field.
	 */
	final int packedCounter(int type, int value, boolean force) {
		int result = 0;
		if (force) { // set
			if (type < 4) {
				int shift = type * 8;
				counters[1] &= ~(0xff << shift);
				counters[1] |= value << shift;
			} else {
				int shift = type * 16;
				counters[2] &= ~(0xffff << shift);
				counters[2] |= value << shift;
			}
		} else { // get
			if (type < 4) result = counters[1] >> type * 8 & 0xff;
			else result = counters[2] >> type * 16 & 0xffff;
		}
		return result;
	}

	/**
	 * Converts tile coordinates to map pixel coordinates of the tile center.
	 */
	final short[] tileToScreen(int x, int y, short[] r) {
		if (r == null) r = viewState;

		// The vertical term counts columns from the right, cols - x - 1 with viewState[10]
		// columns. On a plain grid with params[6] = params[8] = params[10] = params[11] = 24 and
		// params[7] = params[9] = 0, column 2 row 3 gives (48, 72), then (60, 84) after half-tile
		// centering.
		r[0] = (short) (params[6] * x + params[9] * y);

		r[1] = (short) ((params[8]) * y + (params[7]) * ((viewState[10]) - x - 1));
		// Mode 5 shifts every tile half a tile further right.
		if (params[0] == 5) {
			r[0] += params[10] >> 1;
		}

		r[0] += params[10] >> 1;
		r[1] += params[11] >> 1;

		return r;
	}

	/**
	 * Adds a visible object to the draw list, sorted by priority.
	 */
	final private boolean addSorted(Unit obj) {
		int len;
		// Units outside the viewport stay off the draw list.
		if (!obj.updateVisibility(viewport)) return false;
		len = sprites.size();

		if (len == 0) {
			sprites.addElement(obj);
			return true;
		}

		Unit other;
		int a = 0;
		int z = len - 1;
		int p = (a + z) / 2;
		int priority = obj.priority(params[0]);

		// At most the first priority goes to the front, at least the last to the back, otherwise a
		// binary search keeps the list sorted. Inserting 4 into 1, 3, 5: a = 0, z = 2, p = 1, 4 >
		// 3 moves a to 1, the loop ends with z - a = 1, and 4 goes to index 2.
		if (priority <= ((Unit) sprites.elementAt(a)).priority(params[0]))
			sprites.insertElementAt(obj, a);
		else if (priority >= ((Unit) sprites.elementAt(z)).priority(params[0]))
			sprites.insertElementAt(obj, z + 1);
		else {
			while (z - a > 1) {
				other = (Unit) sprites.elementAt(p);
				int pp = other.priority(params[0]);

				// An equal priority ends the search and inserts right after that entry.
				if (priority == pp) {
					a = p;
					break;
				} else if (priority > pp) a = p;
				else z = p;

				p = (a + z) / 2;
			}
			sprites.insertElementAt(obj, a + 1);
		}
		return true;
	}

	/**
	 * False only in session state 4.
	 */
	protected final boolean isActive() {
		if (packedCounter(0, 0, false) != 4) return true;
		return false;
	}

	/**
	 * Restores what saveGame wrote; with prompt set, declining returns true without loading.
	 * Returns false when no session record exists or reading fails.
	 */
	final boolean load(boolean prompt) {
		
		if (prompt && !game.confirm(game.getString(6, -1))) return true;

		game.unloadSession(this);

		boolean loaded = false;
		byte[] data = null;
		RecordStore store;

		try {
			this.loading = true;
			store = RecordStore.openRecordStore(storeName, true);

			// recordId -1 means nothing was ever saved.
			if (recordId < 0 || (data = store.getRecord(recordId)) == null) {
				store.closeRecordStore();
				return false;
			}

			ByteArrayInputStream input = new ByteArrayInputStream(data, 0,
					data.length);
			DataInputStream stream = new DataInputStream(input);

			try {
				// Read in the order saveGame writes: counters, a length byte and bytes per level,
				// flags, player data, then the level number.
				counters = (int[]) game.readArray(stream, 0, 1);

				for (int x = 0; x < this.levelStates.length; x++) {
					byte length = stream.readByte();
					// Length 0 restores the unvisited null state.
					if (length == 0) levelStates[x] = null;
					else {
						levelStates[x] = new byte[length];
						stream.read(levelStates[x]);
					}
				}

				flags = (int[]) game.readArray(stream, 0, 1);

				player.load(stream);
				currentLevel = stream.readByte();
				// targetX -1 keeps the position player.load just read; startLevel sets
				// currentLevel again from packed field 2.
				if (startLevel(packedCounter(2, 0, false), -1, -1, 0)) {
					centerView(player.position[0], player.position[1], false,
							true);
					// State 3, overriding the 1 or 2 startLevel set, makes the next update go
					// straight to play state 4 without entry events.
					packedCounter(0, 3, true);
					loaded = true;
					this.stopped = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			stream.close();
			store.closeRecordStore();

		} catch (Exception e) {
		}

		return loaded;
	}

	/**
	 * Level Loading & Initiation.
	 * @param destination level number
	 * @param targetX initial player column, or -1 to keep the player
	 * @param targetY initial player row
	 * @param direction initial player direction
	 * @return false when the level could not be loaded
	 */
	public final boolean startLevel(int destination, int targetX, int targetY, int direction) {
		// On failure the level number is shown through message 9 and the world stops.
		if (!game.loadLevel(destination, this, true)) {
			String[] list = { destination + "" };
			game.showMessage(game.formatText(game.strings[9], list), null);
			stopped = true;
			return false;
		}

		// Collision tile size per mode: mode 2 with params[10] = 44 gives 24 pixels, as does mode
		// 4 with 33.
		switch (params[0]) {
		case 2: tileSize[0] = tileSize[1] = (byte) (params[10] * 24 / 44); break;
		case 3: tileSize[0] = tileSize[1] = (byte) (params[10] * 24 / 42); break;
		case 4: tileSize[0] = tileSize[1] = (byte) (params[10] * 24 / 33); break;
		case 5: tileSize[0] = tileSize[1] = params[10]; break;
		default: tileSize[0] = params[10]; tileSize[1] = params[11]; break;
		}

		// Packed field 2 keeps the level for saving and for levelData(-1, ...).
		packedCounter(2, destination, true);
		currentLevel = (byte)destination;
		// reset timers
		counters[2] = 0;
		
		// The first object animation is the player's.
		if (tileSets[1].length > 0) { // objects
			byte index = tileSets[1][0];
			int info = game.frameDurations[index];
			int[][] frames = game.animFrames[index];

			// A negative targetX, as load passes, keeps the player in place and only swaps in this
			// level's animation.
			if (targetX >= 0) {
				player.init(targetX, targetY, frames, info, 0, 0, null);
				player.setState(direction, 0);
			} else { // keep player position
				player.frames = frames; player.info = info;
			}
		}

		objects.removeAllElements();

		// First visit: every object state starts at 1 and session state 2 makes update run type 0
		// events before the type 1 entry events; a revisit uses state 1 and runs entry events
		// only.
		if (levelStates[destination] == null) {
			this.levelStates[destination] = new byte[this.eventTables.length
					+ 1];
			for (int q = 0; q < levelStates[destination].length; q++)
				levelStates[destination][q] = 1; // clean state
			packedCounter(0, 2, true);
		} else {
			packedCounter(0, 1, true);
		}

		// create objects
		for (int x = 0; x < cells.length; x++)
			for (int y = 0; y < cells[x].length; y++) {

				// Type t selects animation tileSets[1][t - 1]. A cell with only a value yields an
				// object without frames, which findObjectAt passes over.
				int t = cells[x][y] >> params[3] & masks[2]; // object type
				int v = cells[x][y] >> params[4] & masks[3]; // object value

				if (t > 0 || v > 0) {
					Unit object = new Unit(this, 0, 0);
					byte index = 0;
					int[][] frames = null;
					int type = 0;

					if (t > 0) {
						index = tileSets[1][t - 1];
						type = game.frameDurations[index];
						frames = game.animFrames[index];
					}

					// cells is [row][column], so init gets column y and row x, plus this level's
					// state array.
					object.init(y, x, frames, type, v, 0, levelStates[destination]);
					objects.addElement(object);
				}
			}

		return true;
	}

	/**
	 * System Settings Load (from Game Record Store)
	 */
	final void loadSettings() {

		byte[] data = null;
		RecordStore store;

		try {
			// Left set on return; the first running update clears it.
			this.loading = true;

			store = RecordStore.openRecordStore(storeName, true);
			// An empty store gets default settings written, so a settings record exists
			// afterwards.
			if (store.getNumRecords() <= 0) {
				store.closeRecordStore();
				saveSettings();
				return;
			}

			if ((data = store.getRecord(1)) != null) {
				ByteArrayInputStream input = new ByteArrayInputStream(data, 0,
						data.length);
				DataInputStream stream = new DataInputStream(input);

				try {	
					// Each id was written as its low byte; readByte restores it signed, so -1
					// comes back as -1.
					musicOn = stream.readBoolean();
					settingsRecordId = stream.readByte();
					recordId = stream.readByte();
				} catch (Exception e) {
				}
			}
			store.closeRecordStore();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears level states, flags and counters, resets the player, switches to play state 4 and
	 * runs the global type 0 events.
	 */
	final boolean reset() {
		// clear all save vars
		for (int i = 0; i < this.levelStates.length; i++)
			levelStates[i] = null;
		for (int i = 0; i < this.flags.length; i++)
			flags[i] = 0;
		for (int i = 0; i < this.counters.length; i++)
			counters[i] = 0;

		player.reset();

		stopped = false;
		packedCounter(0, 4, true);

		triggerEvent(0, false);

		return true;
	}

	final Unit findObjectAt(int cx, int cy, int halfWidth, int halfHeight, Unit exclude,
			boolean playerCollision) {
		return findObjectAt(cx, cy, halfWidth, halfHeight, exclude, playerCollision, false);
	}

	/**
	 * Tests a box of the given half sizes centred at map pixel (cx, cy). Returns the player or
	 * first framed object it overlaps, exclude when the map edge or a wall blocks, and null when
	 * free, so exclude doubles as the blocked marker. With hit set, items nearby are also picked
	 * up, which needs a non-null exclude.
	 */
	final Unit findObjectAt(int cx, int cy, int halfWidth, int halfHeight, Unit exclude, boolean playerCollision,
			boolean hit) {

		// With allowOver false the result is scaled by tileSize, so dividing by tileSize gives
		// the tile and the remainder gives the position inside it.
		short[] pos = screenToTile(cx, cy, null, false);
		short cx0 = pos[0];
		short cy0 = pos[1];
		int tX = pos[0] / this.tileSize[0];
		int tY = pos[1] / this.tileSize[1];

		short[] unitHitbox = { (short) (pos[0] - halfWidth),
				(short) (pos[1] - halfHeight), (short) (pos[0] + halfWidth),
				(short) (pos[1] + halfHeight) };

		// Level 0 also blocks the top 48 pixels.
		if (currentLevel == 0) {
			if (unitHitbox[0] < 0 || unitHitbox[1] < 48
					|| unitHitbox[2] >= viewState[10] * tileSize[0]
					|| unitHitbox[3] >= viewState[11] * tileSize[1]) 
				return exclude;
		} else {
			if (unitHitbox[0] < 0 || unitHitbox[1] < 0
					|| unitHitbox[2] >= viewState[10] * tileSize[0]
					|| unitHitbox[3] >= viewState[11] * tileSize[1])
				return exclude;
		}
		
		// The player is tested first unless it is the unit being moved.
		if (exclude != player && player.collidesWith(unitHitbox)) return player;

		Unit next;
		for (int i = 0; i < objects.size(); i++) {
			next = ((Unit) objects.elementAt(i));
			if (next != exclude) {
				if (next.collidesWith(unitHitbox)) {
					if (next.frames == null) continue;
					return next;
				}
			}
		}

		byte halfTileX = (byte) (tileSize[0] >> 1);
		byte halfTileY = (byte) (tileSize[1] >> 1);

		// The 2x2 tiles nearest the point are chosen by which side of its tile centre it lies on.
		// With tileSize 24 and point (30, 10): tX = 1, tY = 0, dx = -6, dy = -2, so columns 0 and
		// 1 of rows -1 and 0 are checked, and row -1 is skipped.
		int dx = cx0 - (tX * tileSize[0] + halfTileX);
		int dy = cy0 - (tY * tileSize[1] + halfTileY);

		int xo = -1;
		int yo = -1;
		int px0 = (tX - 1) * tileSize[0];
		int py0 = (tY - 1) * tileSize[1];
		if (dx > 0) {
			xo += 1;
			px0 += tileSize[0];
		}

		if (dy > 0) {
			yo += 1;
			py0 += tileSize[1];
		}

		// quadrant offsets inside a tile
		byte[][] quadrants = { { 0, 0 }, { halfTileX, 0 }, { halfTileX, halfTileY }, { 0, halfTileY } };

		int tileType;
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 2; j++) {
				int indexX = tX + xo + j;
				int indexY = tY + yo + i;

				if (indexX < 0 || indexX >= viewState[10]) continue;
				if (indexY < 0 || indexY >= viewState[11]) continue;

				// An item's box comes from its animation's info word: type in bits 4 to 9, half
				// width in bits 16 to 23, half height in bits 24 to 31, centred on the tile.
				if (hit && (tileType = cells[indexY][indexX] >> params[2] & masks[1]) > 0) {
					byte anim = tileSets[0][tileType - 1];
					int info = game.frameDurations[anim];
					int boxType = info >> 4 & 63;
					int boxHalfWidth = info >> 16 & 255;
					int boxHalfHeight = info >> 24 & 255;

					int screenX1 = px0 + (tileSize[0] >> 1) + j * tileSize[0];
					int screenY1 = py0 + (tileSize[1] >> 1);

					short[] r = { (short) (screenX1 - boxHalfWidth), (short) (screenY1 - boxHalfHeight), (short) (screenX1 + boxHalfWidth),
							(short) (screenY1 + boxHalfHeight) };

					// only the front edge of the unit picks up items
					if (exclude.facing == 0) {
						unitHitbox[2] = (short) (unitHitbox[0] + 5);
					} else {
						unitHitbox[0] = (short) (unitHitbox[2] - 5);
					}

					// The narrowed strip stays in unitHitbox for the rest of this call, wall
					// checks included. Box types above 1 heal 1 to 4 points, type 3 also adds
					// progress, and the item is cleared from layer 1.
					if (GameCanvas.intersects(unitHitbox, r) && boxType > 1) {
						player.heal(randomInt(4) + 1);
						if (boxType == 3) {
							player.addProgress(1);
						}

						setCell(indexX, indexY, 1, 0);
					}
				}
				// Box of the whole tile; wall bits are examined only where it overlaps the unit.
				short[] r = { (short) (px0 + j * tileSize[0]),
						(short) py0, 0, 0 };
				r[2] = (short) (r[0] + tileSize[0]);
				r[3] = (short) (r[1] + tileSize[1]);
				int wallType = 0;

				// unit collision
				if (GameCanvas.intersects(unitHitbox, r) && (wallType = (cells[indexY][indexX] >> params[1] & masks[0]) * 2) >= 2) {

					// 0xf blocks the whole tile and 0 blocks nothing; otherwise bit q blocks
					// quadrant quadrants[q].
					if (tileFrames[wallType - 1] == 0xf) return exclude;
					if (tileFrames[wallType - 1] == 0) continue;

					for (int q = 0; q < 4; q++) {
						if ((tileFrames[wallType - 1] >> q & 1) == 0)
							continue;

						// Each blocked quadrant is inset 2 pixels per side; with tileSize 24,
						// quadrant 2 is an 8 by 8 box starting 14 pixels right of and below the
						// tile corner.
						short[] z = { (short) (px0 + j * tileSize[0] + quadrants[q][0] + 2),
								(short) (py0 + quadrants[q][1] + 2), 0, 0 };
						z[2] = (short) (z[0] + halfTileX - 4);
						z[3] = (short) (z[1] + halfTileY - 4);

						if (GameCanvas.intersects(unitHitbox, z)) return exclude;
					}
				}
			}
			// Next tile row for the second pass.
			py0 += tileSize[1];
		}

		return null;
	}

	/**
	 * Converts map pixel coordinates back to tile space.
	 */
	final short[] screenToTile(int cx, int cy, short[] res, boolean allowOver) {
		// Like tileToScreen, this writes into viewState[0..1] when no array is given, so the next
		// such call overwrites the result.
		if (res == null) res = viewState;

		// Inverts tileToScreen's row equation. On the plain 24-pixel grid, value is 24 * cy and
		// the divisor 576, so allowOver true gives row cy / 24, and allowOver false, scaled by
		// tileSize 24, returns cy itself.
		int value = params[7] * cx + params[6] * cy
				- (viewState[10]) * (params[7] * params[6]);

		if (!allowOver) value *= tileSize[1];
		// With allowOver, a point before the first row or column is reported as -1 instead of
		// being truncated toward 0.
		if (value < 0 && allowOver) res[1] = -1;
		else res[1] = (short) (value / (params[7] * params[9] + params[6] * params[8]));

		// Mode 5 undoes tileToScreen's half-tile shift before the column equation.
		if (params[0] == 5) cx -= params[10] >> 1;

		value = params[8] * cx - params[9] * cy
				+ params[9] * params[7] * (viewState[10]);

		if (!allowOver) value *= tileSize[0];
		if (value < 0 && allowOver) res[0] = -1;
		else res[0] = (short) (value / (params[6] * params[8] + params[9] * params[7]));
		return res;
	}

	/**
	 * With menu set and the question accepted, exit events of both tables and the objects run and
	 * the game is saved; a failed save shows a message and keeps the session. Every other path, a
	 * declined question included, saves settings and unloads without a game save.
	 */
	final boolean quit(boolean menu) {
		if (menu && game.confirm(game.getString(7, -1))) {

			triggerEvent(3, false);
			triggerEvent(3, true);
			notifyObjects(3, 0);

			if (!saveGame(0)) {
				game.showMessage(game.getString(4, 5), null);
				return false;
			}
		}
		saveSettings();
		game.unloadSession(this);
		return true;
	}

	/**
	 * Called from game loop.
	 * 
	 * @return true while the world is stopped
	 */
	final boolean update(int action) {
		// A stopped world does nothing and reports true.
		if (this.stopped) return true;

		// Tick count, also driving tile animations.
		counters[0]++;
		int state = packedCounter(0, 0, false);

		// A pending load ends here: runTransition(-1), loading cleared, runTransition(1), then
		// input reset.
		if (this.loading) {
			game.runTransition(-1);
			this.loading = false;
			game.runTransition(1);
			game.resetInput();
		}

		// State 2 runs first-visit events then falls into state 1 (entry events, full redraw) and
		// into state 3, which switches to play state 4. In state 4 the player, then objects act on
		// input; state 5 returns at once, skipping timers and redraw.
		switch (state) {
		case 2:
			triggerEvent(0, true);
			notifyObjects(0, 0);
			// fall through
		case 1:
			triggerEvent(1, true);
			notifyObjects(1, 0);
			redrawFlags |= 1 | 2;
			// fall through
		case 3:
			packedCounter(0, 4, true);
			break;
		case 4:
			player.act(-1, action);
			notifyObjects(-1, action);
			break;
		case 5:
			return false;
		default:
			break;
		}

		// timers
		for (int i = 4; i <= 5; i++)
			if ((state = packedCounter(i, 0, false)) > 0) {
				packedCounter(i, --state, true);

				if (state <= 0) triggerEvent(8, i == 5);

			}

		// Bit value 2 rebuilds the draw list from the player and every object before repainting.
		if (redrawFlags != 0) {
			if ((redrawFlags & 2) != 0) {
				sprites.removeAllElements();
				addSorted(player);
				for (int i = 0; i < objects.size(); i++)
					addSorted((Unit) objects.elementAt(i));
			}

			game.repaintNow();
		}

		return false;
	}

	/**
	 * Passes an event to the objects until one handles it.
	 */
	private void notifyObjects(int type, int b) {
		for (int i = 0; i < objects.size(); i++) {
			if (((Unit) objects.elementAt(i)).act(type, b)) return;
		}
	}

	/**
	 * Needs a loaded level. The first save adds a record and keeps its id in recordId, which
	 * reaches the store only when saveSettings runs later, as quit does.
	 */
	final boolean saveGame(int slotNo) {
		if (this.cells == null) return false;
		boolean r = false;

		DataOutputStream stream;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		stream = new DataOutputStream(data);

		try {
			try {
				game.writeArray(stream, counters, 1);
				for (int x = 0; x < this.levelStates.length; x++) {
					if (levelStates[x] == null) stream.writeByte(0);
					else {
						stream.writeByte(levelStates[x].length);
						stream.write(levelStates[x]);
					}
				}
			
				game.writeArray(stream, flags, 1);

				player.save(stream);
				
				stream.writeByte(currentLevel);

			} catch (Exception e) {
			}

			stream.close();
			byte[] bytes = data.toByteArray();

			RecordStore store = RecordStore.openRecordStore(storeName, true);
			if (recordId < 0) recordId = store.addRecord(bytes, 0, bytes.length);
			else store.setRecord(recordId, bytes, 0, bytes.length);
			store.closeRecordStore();
			r = true;

		} catch (Exception e) {
		}

		return r;
	}

	/**
	 * Records Game Global Settings.
	 */
	final boolean saveSettings() {
		boolean r = false;

		DataOutputStream stream;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		stream = new DataOutputStream(data);

		try {
			try {
				stream.writeBoolean(musicOn);
				// write keeps only the low byte of each id, which loadSettings reads back with
				// readByte.
				stream.write(settingsRecordId);
				stream.write(recordId);
			} catch (Exception e) {
				stream.close();
			}

			stream.close();
			byte[] bytes = data.toByteArray();

			RecordStore store;
			int len = (store = RecordStore.openRecordStore(storeName, true))
					.getNumRecords();
			// An empty store gets its first record and its id is kept; otherwise the record at
			// settingsRecordId is replaced.
			if (len <= 0) settingsRecordId = store.addRecord(bytes, 0,
					bytes.length);
			else store.setRecord(settingsRecordId, bytes, 0, bytes.length);
			store.closeRecordStore();
			r = true;

		} catch (Exception e) {
		}

		return r;
	}

	/**
	 * Writes type into layer grid of the cell at column indexX, row indexY, with masks[grid] and
	 * shift params[grid + 1]; grid 0 is the wall layer, 1 the item layer. Returns false for grid
	 * outside 0 to 4, an empty mask or a cell off the map. With params[2] = 4 and masks[1] = 0xf,
	 * setCell(x, y, 1, 0) clears bits 4 to 7.
	 */
	final boolean setCell(int indexX, int indexY, int grid, int type) {

		if (grid < 0 || grid > 4) return false;
		int mask = masks[grid];

		if (mask == 0) return false;
		byte shift = params[grid + 1];

		if (indexX < 0 || indexY < 0 || indexY >= cells.length
				|| indexX >= cells[indexY].length) return false;

		// Bits of type beyond the mask are dropped.
		int value = type & mask;
		cells[indexY][indexX] &= ~(mask << shift);
		cells[indexY][indexX] |= value << shift;

		return true;
	}

	/**
	 * Executes the entries of an event table that match the given type.
	 * 
	 * @param table event table
	 * @param type event type
	 * @param direction direction matched by entries without the facing bit
	 * @param facing direction matched by entries with the facing bit
	 * @param strings texts used by the entries
	 * @param me object owning the event, or null
	 * @return true when an entry moved to another level or a type 4 event ran
	 */
	final boolean runScript(int[] table, int type, int direction, int facing, String[] strings, Unit me) {
		// Direction 7 runs nothing.
		if (table == null || direction == 7) return false;
		boolean active = false;
		int a;
		int b;
		int j;
		int[] icon;

		for (int i = 0; i < table.length; i++) {
			// Entry layout: bits 28 to 31 event type, bits 24 to 26 a required direction (0
			// matches any), bit 27 compares it with facing instead, bits 20 to 23 the action, low
			// 20 bits its arguments.
			if ((table[i] >> 28 & 0xf) != type) continue;

			if ((a = table[i] >> 24 & 0x7) != 0) {
				if ((table[i] >> 27 & 0x1) != 0) a = facing;
				else a = direction;

				if (a != (table[i] >> 24 & 0x7)) continue;
			}

			// A matching type 4 entry restores the player's state[9], clears input and makes the
			// call return true.
			if (type == 4) {
				player.setState(player.state[9], 0);
				game.resetInput();
				active = true;
			}

			switch (table[i] >> 20 & 0xf) {

			case 0: // Show Message
				// On level 0 after player.done, a message entry ends the whole run.
				if (currentLevel == 0 && player.done) return false;

				// String index in bits 10 to 17; a line starting with @ shows the owner's last
				// frame as icon, ^ the player's, and the marker is stripped.
				int index = table[i] >> 10 & 0xff;
				String[] lines = game.splitLines(strings[index]);
				for (int j0 = 0; j0 < lines.length; j0++) {
					// An empty line has no marker.
					char flag = lines[j0].length() > 0 ? lines[j0].charAt(0) : ' ';

					if (flag == '@' && me != null) {
						icon = me.lastFrame();
						lines[j0] = lines[j0].substring(1);
					} else if (flag == '^') {
						icon = player.lastFrame();
						lines[j0] = lines[j0].substring(1);
					} else icon = null;

					game.showMessage(lines[j0], icon);
				}
				break;

			case 1: // Move to another level
				// Level in bits 12 to 19, column 7 to 11, row 2 to 6, direction 0 to 1. Exit
				// events run first, and returning right away leaves later entries unrun.
				int bx = table[i] >> 12 & 0xff;
				int cx = table[i] >> 7 & 0x1f;
				int cy = table[i] >> 2 & 0x1f;
				a = table[i] & 0x3;

				triggerEvent(3, true);
				notifyObjects(3, 0);

				this.loading = true;
				startLevel(bx, cx, cy, a);
				centerView(cx, cy, true, true);
				// The draw list holds only the player until update rebuilds it, which the full
				// redraw mask causes on the next tick.
				sprites.removeAllElements();
				addSorted(player);
				redrawFlags = 0x7f;

				return true;
			case 2: // set value

				// Low 20 bits go to the owner's position[2], or without an owner to timer 5 for
				// the level table or timer 4 for any other.
				a = table[i] & 0xfffff;

				if (me != null) me.position[2] = (short) a;
				else if (table == eventTables[0]) packedCounter(5, a, true);
				else packedCounter(4, a, true);

				break;

			case 3: // set level data

				// Level in bits 12 to 19 minus 1, so 0 selects the current level; object index in
				// bits 4 to 11, state in bits 0 to 3.
				a = (table[i] >> 12 & 0xff) - 1; // level
				j = (table[i] >> 4 & 0xff); // cell
				int s = (table[i] & 0xf);

				levelData(a, j, s, true);

				break;
			case 4: // spawn object at the owner
				// The low byte is the 1-based object animation; spawnObject needs a non-null
				// owner.
				spawnObject(me, table[i] & 255);
				break;
			case 5: // setup timer

				// Only owned entries set a timer, from bits 12 to 19 and bits 8 to 15 minus 25.
				if (me == null) break;

				me.setTimer((table[i] >> 12 & 0xff), (table[i] >> 8 & 0xff)-25, player.state[5]);
				me.setState(0, 0);

				break;

			case 6:
				break;

			case 7:
				break;
			
			case 8: // object state in a level
				// Level in bits 10 to 17, object index 0 to 4, state 5 to 9; state 0 leaves the
				// stored value. In the current level, objects whose state[8] equals the index get
				// state[7] = -1.
				a = packedCounter(2, 0, false);
				int level = table[i] >> 10 & 0xff;
				b = table[i] & 0x1f; // cell
				j = (table[i] >> 5 & 0x1f); // state
				if (levelStates[level] != null) {
					if (j > 0) levelStates[level][b] = (byte) j;
					
					if (level == a) {
						for (int k = 0; k < objects.size(); k++)
							if (((Unit) objects.elementAt(k)).state[8] == b)
								((Unit) objects.elementAt(k)).state[7] = -1;
					}
				}
				break;
				
			case 9: // save
				saveGame((table[i] & 0xff));
				break;
			case 10: // set flag
				// Flag index in bits 1 to 10, value in bit 0; index 37 rewrites bit 5 of flags[1].
				a = (table[i] >> 1 & 0x3ff);
				b = (table[i] & 0x1);
				j = a / 32;
				flags[j] &= ~(1 << (a % 32));
				flags[j] |= b << (a % 32);
				break;
			case 11: // ask confirmation
				// String index in bits 14 to 19; a positive amount in bits 0 to 7 must also pass
				// player.allowMove(b, -amount) or the question is skipped. Refusal runs the
				// table's type 10 entries, acceptance type 9.
				a = (table[i] >> 14 & 0x3f);
				b = (table[i] >> 8 & 0x3f);
				j = (table[i] & 0xff);

				if (j > 0 && !player.allowMove(b, -j, false) || !game.confirm(strings[a]))
					runScript(table, 10, direction, facing, strings, me);
				else runScript(table, 9, direction, facing, strings, me);
				break;
			case 12: // choose one of several options
				a = (table[i] >> 14 & 0x3f);
				b = (table[i] >> 8 & 0x3f);
				j = (table[i] & 0xff);

				String[] strs;
				// The first line is the prompt, the rest options; the chosen index is both
				// direction and facing, so picking option 2 runs type 11 entries with direction
				// bits 2 or 0.
				if (j > 0 && !player.allowMove(b, j, false) || (strs = game.splitLines(strings[a])).length <= 1)
					break;
				String prompt = strs[0];
				String[] options = new String[strs.length - 1];
				for (int r = 0; r < options.length; r++) options[r] = strs[r + 1];
				if ((j = game.choose(prompt, options)) >= 0) {
					runScript(table, 11, j, j, strings, me);
				}
				break;
			case 13: // force-move hero x,y
				// Column in bits 10 to 15, row 4 to 9; tileToScreen recomputes the player's pixel
				// position.
				byte moveX = (byte) (table[i] >> 10 & 0x3f);
				byte moveY = (byte) (table[i] >> 4 & 0x3f);

				player.state[0] = moveX;
				player.state[1] = moveY;
				tileToScreen(moveX, moveY, player.position);
				break;
			case 14: // set level cell
				// Column bits 15 to 19, row 10 to 14, layer 7 to 9, value 0 to 6.
				setCell(table[i] >> 15 & 0x1f,
						table[i] >> 10 & 0x1f, table[i] >> 7 & 7,
						table[i] & 0x7f);
				break;
			default:
				break;
			}
		}
		return active;
	}

	/**
	 * Runs the level event table or the global event table for an event type.
	 */
	private void triggerEvent(int type, boolean entities) {

		// Packed field 1 is facing for the level table and both directions for the global one; the
		// level table's direction is the current level's state byte 0.
		int counter = packedCounter(1, 0, false);
		if (entities) {
			if (eventTables != null)
				runScript(eventTables[0], type, levelData(-1, 0, 0, false), counter, strings[0], null);
			return;
		}

		runScript(game.eventTable, type, counter, counter, game.strings, null);
	}

	/**
	 * Scroll view to specific screen location, limited to the map bounds.
	 */
	final boolean centerView(int px, int py, boolean tile, boolean force) {

		if (tile) {
			tileToScreen(px, py, viewState);
			px = viewState[0];
			py = viewState[1];
		}

		short x0 = viewState[6], y0 = viewState[7];

		// Centres the point, then clamps so the view never shows past the left map edge or, with
		// map width viewState[8], the right. With viewport 0 to 240, point 50 gives offset 70,
		// clamped to 0; on a 480-pixel map point 460 gives -340, clamped to -240.
		viewState[6] = (short) ((viewport[2] + viewport[0] >> 1) - px);

		if (viewState[6] > viewport[0]) viewState[6] = viewport[0];

		if ((viewport[2] - viewState[6]) > viewState[8]) viewState[6] = (short) (viewport[2] - viewState[8]);

		viewState[7] = (short) ((viewport[3] + viewport[1] >> 1) - py);
		if (viewState[7] > viewport[1]) viewState[7] = viewport[1];

		if ((viewport[3] - viewState[7]) > viewState[9])
			viewState[7] = (short) (viewport[3] - viewState[9]);
		
		// Unchanged and not forced: nothing to recompute.
		if (!force && x0 == viewState[6] && y0 == viewState[7]) return false;

		// Modes 0 and 1 limit drawing to visible columns and rows plus a margin; other modes walk
		// every cell and cull per tile. With offset -240 and 24-pixel tiles, viewState[2] = 8 and
		// viewState[4] = 22, so columns 8 to 21 are walked before clamping to the map.
		if (this.params[0] < 2) {
			viewState[2] = (short) (((viewport[0] - viewState[6]) / params[10]) - 2);
			viewState[4] = (short) (((viewport[2] - viewState[6] + params[10] - 1) / params[10]) + 2);

			viewState[3] = (short) (((viewport[1] - viewState[7]) / params[11]) - 1);
			viewState[5] = (short) (((viewport[3] - viewState[7] + params[11] - 1) / params[11]) + 1);

			// view limits
			if (viewState[2] < 0) viewState[2] = 0;
			if (viewState[3] < 0) viewState[3] = 0;
			if (viewState[5] > viewState[11]) viewState[5] = (viewState[11]);
			if (viewState[4] > viewState[10]) viewState[4] = (viewState[10]);
		} else {
			viewState[2] = viewState[3] = 0;
			viewState[4] = (viewState[10]);
			viewState[5] = (viewState[11]);
		}
		redrawFlags |= 1; // redraw

		return true;
	}
}
