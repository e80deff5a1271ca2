/*
 * Runs one play session as a state machine that advances inside paint. The load state reads a
 * stage, a wipe opens, and each play frame moves the ship, shots, enemies, the boss, bullets and
 * money; other states show the continue, clear, ending and game over screens. getKind spins the
 * host loop and requests paints until paint sets nextState, then returns it. Score, lives, bombs,
 * stage and keys live on the host object game and are saved through it. keyPressed gathers new
 * presses in iKeyTrg between paints, and paint zeroes it at its end.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The game itself (process 2): a stage scrolls down, the ship fires on its own at the enemies
 * that the stage's data brings in, and a boss closes each stage.
 */
public final class GameProcess extends BaseProcess
{
	// 状態　100：ステージ読込　0：ワイプ　1：プレイ　2：コンティニュー　3：ステージクリア　4：エンディング　5：終了ワイプ　6：ゲームオーバー
	private static final int ST_LOAD = 100;
	private static final int ST_OPEN = 0;
	private static final int ST_PLAY = 1;
	private static final int ST_CONTINUE = 2;
	private static final int ST_CLEAR = 3;
	private static final int ST_ENDING = 4;
	private static final int ST_LEAVE = 5;
	private static final int ST_OVER = 6;

	private static final int PL_LIFE_MAX = 30;//自機の体力（１被弾で10）
	private static final int LASER_MAX = 10;//レーザーゲージ満タン（撃破数）
	/**
	 * Each player shot that touches the boss takes one point, so 60 hits end the stage.
	 */
	private static final int BOSS_HP = 60;
	// 敵の種類ごとの体力と得点（0は空き）
	private static final int[] EN_HP = {0, 1, 3, 2};
	/**
	 * Both tables are indexed by the kind byte from the stage data, so kinds run from 1 to 3, and
	 * kind 0 marks a free enemy slot.
	 */
	private static final int[] EN_SCORE = {0, 100, 200, 150};
	// ステージデータ：先頭2byteが行数、1行13byte（横11枚のタイル番号、敵の種類、敵の横位置）
	private static final int ROW_SIZE = 13;

	private V09DMK_P5 game = null;
	/**
	 * While -1, getKind keeps looping; paint sets it to 0 once the leaving wipe has closed.
	 */
	private int nextState;
	private int state;
	private boolean needRepaint;
	private boolean bStop;
	private boolean bLastStage;
	private int iFrame;
	private int iWait;
	/**
	 * keyPressed fills it with bits that were not held before, and every paint zeroes it at its
	 * end, so each press acts on one frame only.
	 */
	private int iKeyTrg;//このフレームで押されたキー
	private int iContinueLeft;//このプレイの残りコンティニュー数

	// 自機
	private int iPlX, iPlY, iPlLife, iStun;
	// 自機の弾
	private int[] iShotX = new int[24], iShotY = new int[24];
	private boolean[] bShot = new boolean[24];
	// 敵
	private int[] iEnKind = new int[16], iEnX = new int[16], iEnY = new int[16], iEnHp = new int[16], iEnCt = new int[16];
	// 敵弾（1/256ドット単位）
	private int[] iBulX = new int[48], iBulY = new int[48], iBulVx = new int[48], iBulVy = new int[48];
	private boolean[] bBul = new boolean[48];
	// ボムで敵弾から変わったお金
	private int[] iMonX = new int[48], iMonY = new int[48];
	/**
	 * The bomb turns bullet slot i into money slot i, so both pools are 48 long and share indexes.
	 */
	private boolean[] bMon = new boolean[48];
	// ボス
	private boolean bBoss;
	private int iBossX, iBossY, iBossHp, iBossCt;
	// ステージ
	private int iRowLeft;//残りのデータ行数
	private int iScroll;//16ドット内のスクロール位置
	// 超能激光
	private int iLaser, iLaserTime, iLaserHits;

	/**
	 * Copies the owner as game, resets the keys and sets ST_LOAD. When continuing, it takes stage,
	 * score, lives, bombs and shot level from the save; otherwise it sets fresh values and counts
	 * one more play.
	 */
	private synchronized boolean init()
	{
		game = (V09DMK_P5)owner;
		nextState = -1;
		state = ST_LOAD;
		needRepaint = true;
		bStop = false;
		iKeyTrg = 0;
		// Clearing both held and previous keys stops a key still down from the menu from acting in
		// the first frames.
		game.iKeyNew = 0;
		game.iKeyOld = 0;
		// ゲーム用のワイプ
		game.WipeNum = 1;
		game.WipeCol = 0;
		if(game.bContinue)
		{
			// 自動セーブしたステージから
			game.loadMajorLevel();
			game.loadScore();
			game.loadPlayCount();
			game.loadPlRemain();
			game.loadBombStock();
			game.loadShotLevel();
		}
		else
		{
			game.iLevelMajor = 0;
			game.lPlayerScore = 0;
			game.iPlRemain = 3;
			game.iBomStock = 3;
			game.byPlShotLev = 0;
			game.iPlayCount++;
		}
		// The host's continue count grows by one after a game over with none left, so later plays
		// get more continues.
		iContinueLeft = game.iContinue;
		iLaser = 0;
		return true;
	}

	/**
	 * Each pass lets the host handle its system calls; a nonzero result retries without a paint.
	 * Once paint has set nextState, the stage file is closed (it can still be open mid-stage), the
	 * wipe is turned off and nextState goes back to the host.
	 */
	public final int getKind()
	{
		if(init())
		{
			do
			{
				if(game.loopSystemCall() != 0)
				{
					continue;
				}
				if(nextState >= 0)
				{
					break;
				}
				game.requestPaint();
			} while(true);
			game.closeFile();
			game.WipeNum = 0;
			return nextState;
		}
		return 0;
	}

	/** ステージの読込：タイル画像、データ、曲 */
	private void loadStage()
	{
		// Called from paint while in ST_LOAD: stage number lv picks the map image, the data file
		// and tune 15 plus lv, so stage 2 plays tune 17.
		int lv = game.iLevelMajor;
		game.loadTempImage("map" + lv, 0);
		// Without the tile image the state stays ST_LOAD, so the next paint tries again.
		if(game.tempImg[0] == null)
		{
			return;
		}
		game.openFile("/map" + lv + ".dat");
		// The first two bytes give the row count; nextRow then reads 13 bytes per row and counts
		// down.
		iRowLeft = V09DMK_P5.convertShort(game.handleData(2));
		// リングバッファ全体をタイル0で埋める
		for(int y = 0; y < 256; y += 16)
		{
			for(int x = 0; x < 176; x += 16)
			{
				game.drawInitBG(x, y, 0, 0, 16, 16);
			}
		}
		game.iGMap_renewP = 0;
		iScroll = 0;
		bBoss = false;
		for(int i = 0; i < 48; i++)
		{
			bBul[i] = false;
			bMon[i] = false;
			if(i < 24)
			{
				bShot[i] = false;
			}
			if(i < 16)
			{
				iEnKind[i] = 0;
			}
		}
		iPlX = 80;
		iPlY = 160;
		iPlLife = PL_LIFE_MAX;
		iStun = 0;
		iLaserTime = 0;
		game.playMidi(15 + lv);
		state = ST_OPEN;
	}

	/** 背景を1行進め、その行の敵を出す。データが尽きたらボス */
	private void nextRow()
	{
		byte[] row = game.handleData(ROW_SIZE);
		for(int x = 0; x < 11; x++)
		{
			// Each tile number is read unsigned and multiplied by 16 to give the source x, so tile
			// 3 is taken from x 48.
			game.drawmakeBG(x << 4, 0, (row[x] & 0xff) << 4, 0, 16, 16);
		}
		game.bgScrool16(false);
		// Kind 0 means no enemy. Otherwise the enemy enters just above the screen at its column
		// times 16, so column 5 gives x 80.
		if(row[11] != 0)
		{
			addEnemy(row[11], row[12] << 4, -16);
		}
		// After the last row the file closes and the boss starts above the screen at (64,-32) with
		// tune 19. bBoss then stops the scroll, so nextRow is not called again.
		if(--iRowLeft <= 0)
		{
			game.closeFile();
			bBoss = true;
			iBossX = 64;
			iBossY = -32;
			iBossHp = BOSS_HP;
			iBossCt = 0;
			game.playMidi(19);
		}
	}

	private void addEnemy(int kind, int x, int y)
	{
		for(int i = 0; i < 16; i++)
		{
			if(iEnKind[i] == 0)
			{
				iEnKind[i] = kind;
				iEnX[i] = x;
				iEnY[i] = y;
				iEnHp[i] = EN_HP[kind];
				iEnCt[i] = 0;
				return;
			}
		}
	}

	/** (x,y)から自機へ向かう角度 */
	private int aim(int x, int y)
	{
		// Aims at the ship's centre, 8 pixels in. Both offsets are halved until they fit the
		// table's -64..63 range, which keeps the direction: (200,-100) becomes (100,-50) and then
		// (50,-25).
		int dx = iPlX + 8 - x;
		int dy = iPlY + 8 - y;
		while(dx < -64 || dx > 63 || dy < -64 || dy > 63)
		{
			dx >>= 1;
			dy >>= 1;
		}
		// byAtn[(dy+64)*128 + (dx+64)] は (dx,dy) の向きを1周256段階で表す（右が0、下が64）
		return V09DMK_P5.byAtn[((dy + 64) << 7) + dx + 64] & 0xff;
	}

	/** 敵弾を撃つ。速さはドット／フレーム */
	private void fire(int x, int y, int ang, int spd)
	{
		// Uses the first free slot of 48 and drops the bullet when none is free. Velocity is the
		// 256-scaled sine times spd, which matches the 1/256 positions: angle 64 at speed 3 gives
		// vy 768, 3 dots down per frame.
		for(int i = 0; i < 48; i++)
		{
			if(!bBul[i])
			{
				bBul[i] = true;
				iBulX[i] = x << 8;
				iBulY[i] = y << 8;
				// iSin[a] は sin(a/256周) の256倍、cos は a+64 で引く
				iBulVx[i] = V09DMK_P5.iSin[(ang + 64) & 255] * spd;
				iBulVy[i] = V09DMK_P5.iSin[ang & 255] * spd;
				return;
			}
		}
	}

	/**
	 * Adds the kind's score and frees the slot. A laser kill adds 100 times the current beam's
	 * kill count, so three kills by one beam add 100, 200 and 300 more. A shot kill raises the
	 * laser gauge by one, up to 10.
	 */
	private void destroyEnemy(int i, boolean byLaser)
	{
		game.lPlayerScore += EN_SCORE[iEnKind[i]];
		iEnKind[i] = 0;
		if(byLaser)
		{
			// 一度のレーザーで倒した数だけボーナスが増える
			iLaserHits++;
			game.lPlayerScore += 100 * iLaserHits;
		}
		else if(iLaser < LASER_MAX)
		{
			iLaser++;
		}
	}

	/** 被弾：体力が減り気絶、体力が尽きると残機が減る */
	private void hitPlayer()
	{
		// From a full 30, three hits (20, 10, 0) cost one life and refill the bar; during the
		// 30-frame stun the ship ignores hits.
		iPlLife -= 10;
		iStun = 30;
		if(iPlLife > 0)
		{
			return;
		}
		game.iPlRemain--;
		iPlLife = PL_LIFE_MAX;
		if(game.iPlRemain > 0)
		{
			return;
		}
		// With no lives left, the game stops at the continue screen while continues remain.
		if(iContinueLeft > 0)
		{
			state = ST_CONTINUE;
		}
		else
		{
			// 全部使い切ったら次のプレイは継続が1回増える
			game.saveHiscore(game.lPlayerScore);
			game.saveContinue(game.iContinue + 1);
			game.playMidi(-1);
			state = ST_OVER;
			iWait = 0;
		}
	}

	/**
	 * The comparisons are strict, so boxes that only touch do not hit: a box at x 0 with width 4
	 * against one at x 4 gives 4 < 4, which is false.
	 */
	private boolean hitBox(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh)
	{
		return ax < bx + bw && bx < ax + aw && ay < by + bh && by < ay + ah;
	}

	/** レーザーの線が箱の対角線と交わるか */
	private boolean laserCross(int x, int y, int w, int h)
	{
		// The beam runs straight up from the ship's top centre to y 0. A vertical segment through
		// a box crosses at least one of its diagonals, so both diagonals are tried.
		int bx = iPlX + 8;
		return game.checkTwoLine(bx, iPlY, bx, 0, x, y, x + w, y + h)
				|| game.checkTwoLine(bx, iPlY, bx, 0, x + w, y, x, y + h);
	}

	/** 1フレーム分のゲーム進行 */
	private void update()
	{
		// Movement reads held keys from key, while the laser and bomb read new presses from
		// iKeyTrg, so holding those keys does not repeat them.
		int key = game.iKeyNew;
		int i, j;
		iFrame++;

		// 移動
		if((key & 0x1000) != 0)
		{
			iPlY -= 4;
		}
		if((key & 0x8000) != 0)
		{
			iPlY += 4;
		}
		if((key & 0x2000) != 0)
		{
			iPlX -= 4;
		}
		if((key & 0x4000) != 0)
		{
			iPlX += 4;
		}
		iPlX = Math.max(0, Math.min(160, iPlX));
		iPlY = Math.max(0, Math.min(188, iPlY));
		if(iStun > 0)
		{
			iStun--;
		}

		// 超能激光
		if((iKeyTrg & 1) != 0 && iLaser >= LASER_MAX && iLaserTime == 0)
		{
			// The laser needs a full gauge and no beam on screen; it empties the gauge, restarts
			// the per-beam kill count and lights the beam for 12 frames.
			iLaser = 0;
			iLaserHits = 0;
			iLaserTime = 12;
		}
		// 超光能炸弹：敵弾をお金に
		if((iKeyTrg & (2048 | 1024)) != 0 && game.iBomStock > 0)
		{
			game.iBomStock--;
			for(i = 0; i < 48; i++)
			{
				if(bBul[i])
				{
					bBul[i] = false;
					bMon[i] = true;
					iMonX[i] = iBulX[i] >> 8;
					iMonY[i] = iBulY[i] >> 8;
				}
			}
		}

		// 背景スクロール（ボス中は止まる）
		if(!bBoss)
		{
			iScroll += 2;
			if(iScroll >= 16)
			{
				iScroll = 0;
				nextRow();
			}
		}

		// 自機の弾
		if(iFrame % 3 == 0)
		{
			// Every third frame it fires 1 plus the shot level, at most 3, into free slots: the
			// first at x+6, the second at x, the third at x+12. Level 1 therefore gives two shots,
			// and fewer free slots give fewer shots.
			int n = Math.min(1 + game.byPlShotLev, 3);
			for(j = 0, i = 0; i < 24 && j < n; i++)
			{
				if(!bShot[i])
				{
					bShot[i] = true;
					iShotX[i] = iPlX + 6 + (j == 1 ? -6 : j == 2 ? 6 : 0);
					iShotY[i] = iPlY - 8;
					j++;
				}
			}
		}
		for(i = 0; i < 24; i++)
		{
			if(!bShot[i])
			{
				continue;
			}
			iShotY[i] -= 8;
			if(iShotY[i] < -8)
			{
				bShot[i] = false;
				continue;
			}
			for(j = 0; j < 16; j++)
			{
				if(iEnKind[j] != 0 && hitBox(iShotX[i], iShotY[i], 4, 8, iEnX[j], iEnY[j], 16, 16))
				{
					bShot[i] = false;
					if(--iEnHp[j] <= 0)
					{
						destroyEnemy(j, false);
					}
					break;
				}
			}
			// Only a shot that met no enemy can hit the boss. The boss's last point ends the stage
			// and returns at once, skipping the rest of the frame.
			if(bShot[i] && bBoss && iBossHp > 0 && hitBox(iShotX[i], iShotY[i], 4, 8, iBossX, iBossY, 48, 32))
			{
				bShot[i] = false;
				if(--iBossHp <= 0)
				{
					stageClear();
					return;
				}
			}
		}

		// 敵
		for(i = 0; i < 16; i++)
		{
			int kind = iEnKind[i];
			if(kind == 0)
			{
				continue;
			}
			iEnCt[i]++;
			iEnY[i] += (kind == 1) ? 3 : 2;
			if(kind == 3)
			{
				// 左右に揺れる
				iEnX[i] += (V09DMK_P5.iSin[(iEnCt[i] << 3) & 255] * 3) >> 8;
			}
			if(iEnY[i] > 204 || iEnX[i] < -16 || iEnX[i] > 176)
			{
				iEnKind[i] = 0;
				continue;
			}
			// Kinds 2 and 3 may fire after 10 frames alive while at least 32 pixels above the
			// ship, with a 1 in 30 chance each frame, at speed 3.
			if(kind != 1 && iEnCt[i] > 10 && iEnY[i] < iPlY - 32 && game.random.nextInt(30) == 0)
			{
				fire(iEnX[i] + 5, iEnY[i] + 8, aim(iEnX[i] + 8, iEnY[i] + 8), 3);
			}
			if(iStun == 0 && hitBox(iEnX[i], iEnY[i], 16, 16, iPlX + 4, iPlY + 4, 8, 8))
			{
				hitPlayer();
			}
		}

		// ボス：降りてきて左右に動き、扇状に撃つ
		if(bBoss)
		{
			iBossCt++;
			// The boss descends 2 pixels a frame to y 16. Then its x swings over 64 plus or minus
			// 56 every 128 frames, and every 24 frames it fires five bullets 12 of 256 steps apart
			// around the aim.
			if(iBossY < 16)
			{
				iBossY += 2;
			}
			else
			{
				iBossX = 64 + ((V09DMK_P5.iSin[(iBossCt << 1) & 255] * 56) >> 8);
				if(iBossCt % 24 == 0)
				{
					int a = aim(iBossX + 24, iBossY + 28);
					for(j = -2; j <= 2; j++)
					{
						fire(iBossX + 21, iBossY + 28, a + j * 12, 2);
					}
				}
			}
		}

		// 敵弾
		for(i = 0; i < 48; i++)
		{
			if(!bBul[i])
			{
				continue;
			}
			iBulX[i] += iBulVx[i];
			iBulY[i] += iBulVy[i];
			int x = iBulX[i] >> 8;
			int y = iBulY[i] >> 8;
			if(x < -6 || x > 176 || y < -6 || y > 204)
			{
				bBul[i] = false;
			}
			else if(iStun == 0 && hitBox(x, y, 6, 6, iPlX + 4, iPlY + 4, 8, 8))
			{
				bBul[i] = false;
				hitPlayer();
			}
		}

		// お金
		for(i = 0; i < 48; i++)
		{
			if(!bMon[i])
			{
				continue;
			}
			// Money falls 2 pixels a frame and is caught with the ship's full 16 by 16 box, even
			// while stunned, for 50 points each.
			iMonY[i] += 2;
			if(iMonY[i] > 204)
			{
				bMon[i] = false;
			}
			else if(hitBox(iMonX[i], iMonY[i], 8, 8, iPlX, iPlY, 16, 16))
			{
				bMon[i] = false;
				game.lPlayerScore += 50;
			}
		}

		// レーザーの当たり
		if(iLaserTime > 0)
		{
			// Each of the 12 beam frames destroys every enemy it crosses, whatever its hit points,
			// and removes every bullet it crosses.
			iLaserTime--;
			for(i = 0; i < 16; i++)
			{
				if(iEnKind[i] != 0 && laserCross(iEnX[i], iEnY[i], 16, 16))
				{
					destroyEnemy(i, true);
				}
			}
			for(i = 0; i < 48; i++)
			{
				if(bBul[i] && laserCross(iBulX[i] >> 8, iBulY[i] >> 8, 6, 6))
				{
					bBul[i] = false;
				}
			}
		}
	}

	/** ボス撃破：次のステージを自動セーブ */
	private void stageClear()
	{
		// Adds 5000 and marks major level 3 and above as the last stage. It then saves the next
		// stage number with score, plays, lives, bombs and shot level.
		bBoss = false;
		game.lPlayerScore += 5000;
		bLastStage = game.iLevelMajor >= 3;
		game.saveHiscore(game.lPlayerScore);
		game.autoSave(game.iLevelMajor + 1, game.lPlayerScore, game.iPlayCount, game.iPlRemain, game.iBomStock, game.byPlShotLev);
		game.playMidi(-1);
		state = ST_CLEAR;
		iWait = 0;
	}

	private void drawScene(Graphics g)
	{
		int i;
		if(bBoss)
		{
			game.drawBG(g, 0, 0, true);
		}
		else
		{
			game.drawBG(g, 0, iScroll - 16, false);
		}
		for(i = 0; i < 16; i++)
		{
			if(iEnKind[i] != 0)
			{
				game.drawRegion(g, 1, iEnX[i], iEnY[i], (iEnKind[i] - 1) << 4, 0, 16, 16, 0, 20);
			}
		}
		if(bBoss)
		{
			game.drawRegion(g, 4, iBossX, iBossY, 0, 0, 48, 32, 0, 20);
		}
		for(i = 0; i < 24; i++)
		{
			if(bShot[i])
			{
				game.drawRegion(g, 2, iShotX[i], iShotY[i], 0, 0, 4, 8, 0, 20);
			}
		}
		// 気絶中は点滅
		if((iStun & 2) == 0)
		{
			// Bit 2 of iStun hides the ship on two frames in every four.
			game.drawRegion(g, 0, iPlX, iPlY, 0, 0, 16, 16, 0, 20);
		}
		if(iLaserTime > 0)
		{
			for(int y = iPlY - 16; y > -16; y -= 16)
			{
				game.drawRegion(g, 5, iPlX + 4, y, 0, 0, 8, 16, 0, 20);
			}
		}
		for(i = 0; i < 48; i++)
		{
			if(bBul[i])
			{
				game.drawRegion(g, 2, iBulX[i] >> 8, iBulY[i] >> 8, 4, 0, 6, 6, 0, 20);
			}
			if(bMon[i])
			{
				game.drawRegion(g, 3, iMonX[i], iMonY[i], 16, 0, 8, 8, 0, 20);
			}
		}
		// 得点
		game.drawShadowString2(g, "SC " + game.addString("00000000", (int)game.lPlayerScore), 2, 2, 0xffffff, 0, 20);
		game.drawShadowString2(g, "HI " + game.addString("00000000", (int)Math.max(game.lHiScore, game.lPlayerScore)), 174, 2, 0xffff00, 0, 24);
		// 残機（宝石）とボム（魔法球）
		for(i = 0; i < game.iPlRemain; i++)
		{
			game.drawRegion(g, 3, 2 + i * 10, 194, 0, 0, 8, 8, 0, 20);
		}
		for(i = 0; i < game.iBomStock; i++)
		{
			game.drawRegion(g, 3, 2 + i * 10, 184, 8, 0, 8, 8, 0, 20);
		}
		// 右側：青は体力、黄はレーザーゲージ
		g.setColor(0xffffff);
		g.drawRect(169, 139, 5, 61);
		g.drawRect(162, 139, 5, 61);
		g.setColor(0x0000ff);
		// A full bar is 60 pixels tall with its bottom at y 200: life 20 draws 40 pixels from y
		// 160, and a laser gauge of 5 draws 30.
		g.fillRect(170, 200 - iPlLife * 60 / PL_LIFE_MAX, 4, iPlLife * 60 / PL_LIFE_MAX);
		g.setColor(0xffff00);
		g.fillRect(163, 200 - iLaser * 60 / LASER_MAX, 4, iLaser * 60 / LASER_MAX);
	}

	private void drawMessage(Graphics g, String s1, String s2)
	{
		game.drawShadowString2(g, s1, 88, 80, 0xffffff, 0, 17);
		game.drawShadowString2(g, s2, 88, 100, 0xffffff, 0, 17);
	}

	public final void paint(Graphics g)
	{
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, game.iCvsWidth, game.iCvsHeight);
		g.setFont(game.fontSmall);
		// The screen is cleared to black after start, while loading, and on the ending, which
		// draws no scene.
		if(needRepaint || state == ST_LOAD || state == ST_ENDING)
		{
			g.setColor(0);
			g.fillRect(0, 0, game.iCvsWidth, game.iCvsHeight);
			needRepaint = false;
		}
		if(state == ST_LOAD)
		{
			loadStage();
			return;
		}
		if(state == ST_PLAY && !bStop)
		{
			// The game moves one frame per paint only in play and while not stopped; the right
			// soft key bit leaves instead of updating.
			if((iKeyTrg & 0x20000) != 0)
			{
				// 右ソフトキー：ゲームを止めてメインメニューへ
				state = ST_LEAVE;
			}
			else
			{
				update();
			}
		}
		if(state != ST_ENDING)
		{
			drawScene(g);
		}
		switch(state)
		{
			case ST_OPEN:
				if(game.wipeOut(4, 2))
				{
					state = ST_PLAY;
				}
				break;
			case ST_CONTINUE:
				drawMessage(g, "\u7EE7\u7EED\u6E38\u620F? " + iContinueLeft, "5:\u7EE7\u7EED  \u5DE6\u8F6F\u952E:\u9000\u51FA");
				// Either accept bit continues with three lives, full life and a 30-frame stun; the
				// 0x40000 bit saves the high score and leaves.
				if((iKeyTrg & (0x10000 | 0x20000)) != 0)
				{
					iContinueLeft--;
					game.iPlRemain = 3;
					iPlLife = PL_LIFE_MAX;
					iStun = 30;
					state = ST_PLAY;
				}
				else if((iKeyTrg & 0x40000) != 0)
				{
					game.saveHiscore(game.lPlayerScore);
					state = ST_LEAVE;
				}
				break;
			case ST_CLEAR:
				drawMessage(g, "STAGE " + (game.iLevelMajor + (bLastStage ? 1 : 0)) + " CLEAR", "");
				// After 30 frames and a closed wipe, the last stage goes to the ending with tune
				// 20; any other stage returns to ST_LOAD.
				if(++iWait > 30 && game.wipeIn(4, 2))
				{
					if(bLastStage)
					{
						game.playMidi(20);
						// 閉じたワイプを消してエンディングを見せる
						game.WipeCou = 0;
						state = ST_ENDING;
						iWait = 0;
					}
					else
					{
						state = ST_LOAD;
					}
				}
				break;
			case ST_ENDING:
				drawMessage(g, "\u606D\u559C\u901A\u5173", "SC " + game.addString("00000000", (int)game.lPlayerScore));
				if(++iWait > 150 || (iKeyTrg & (0x10000 | 0x20000)) != 0)
				{
					state = ST_LEAVE;
				}
				break;
			case ST_OVER:
				drawMessage(g, "GAME OVER", "");
				if(++iWait > 40)
				{
					state = ST_LEAVE;
				}
				break;
			case ST_LEAVE:
				// Only after the wipe has closed does nextState end the getKind loop.
				if(game.wipeIn(4, 2))
				{
					game.playMidi(-1);
					nextState = 0;
				}
				break;
		}
		game.drawWipe(g);
		iKeyTrg = 0;
	}

	public final void keyPressed(int keyCode)
	{
		// The absolute value folds negative soft key codes onto positive ones. New presses are the
		// bits held now but not before, and two codes add the bits 0x20000 and 0x40000 that paint
		// reads.
		int key = Math.abs(keyCode);
		game.keyProcess(key);
		iKeyTrg |= game.iKeyNew & ~game.iKeyOld;
		if(key == ProcessHostMidlet.KEY_RIGHTPAD)
		{
			iKeyTrg |= 0x20000;
		}
		else if(key == 21)
		{
			iKeyTrg |= 0x40000;
		}
	}

	public final void keyReleased(int keyCode)
	{
		// Any release clears every held key and keeps the last state as iKeyOld.
		game.iKeyOld = game.iKeyNew;
		game.iKeyNew = 0;
	}

	public final void keyRepeated(int keyCode)
	{
	}

	public final void start()
	{
		bStop = false;
		needRepaint = true;
	}

	public final void stop()
	{
		bStop = true;
	}

	public final void prepare()
	{
	}
}
