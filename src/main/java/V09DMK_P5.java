/*
 * Runs a MIDlet that registers screen processes with its ProcessHostMidlet base and points a
 * full-screen canvas at whichever process is current, forwarding paint, key and show/hide events
 * to it. Around that it keeps the shared game state: score, lives, bombs, shot level and
 * continues, each kept in its own record store so it survives restarts. It also draws a 176x256
 * off-screen background that scrolls in 16-row steps by moving a split row instead of copying
 * pixels. MIDI tracks are played through one Player, with some tracks looped when they end. A
 * single wipe state machine drives screen transitions, and the file adds text, collision and
 * byte-conversion helpers.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class V09DMK_P5 extends ProcessHostMidlet implements PlayerListener
{
	/**
	 * Set by the constructor and cleared at the very end of exit, so other code can reach the
	 * running MIDlet until then.
	 */
	public static V09DMK_P5 instance;
	/**
	 * startApp does its setup only while this is false; it becomes true after that first setup and
	 * again in pauseApp, so a resume reuses the existing processes and canvas.
	 */
	public boolean restart = false;
	public Canvas canvas; //ゲーム画面のキャンバス
	public int iCvsWidth;                 //Canvasの幅
	/**
	 * Fixed at 204 in initCanvas, not read from the canvas, unlike the width.
	 */
	public int iCvsHeight;                  //ゲーム画面の高さ
	public boolean bContinue = false;
	public int iPlayCount; //プレイした回数
	public long lPlayerScore; //自分の得点
	public int iLevelMajor;
	public int iPlRemain; //残機数
	public int iBomStock; //ボムの残り個数
	public int iDangerCt; //ピンチカウンタ
	public int byPlShotLev;//プレイヤーの弾強さ
	/**
	 * keyProcess moves the previous iKeyNew into iKeyOld before it decodes a new key, so the two
	 * can be compared to tell a fresh press from a held one.
	 */
	public int iKeyOld;
	public int iKeyNew;
	private ResourceLoadProcess loadProcess;
	private MainMenu menuProcess;
	public GameProcess procGame;
	public IntroProcess procRule;
	private IntroProcess aboutProcess;
	public Random random;
	public Font fontSmall;
	public long lHiScore;
	private Player midiPlayer;
	/**
	 * 1 means sound on and 0 means off; playMidi loads nothing while it is 0.
	 */
	public static int iStateSnd;

	/**
	 * Both tables are static and are dropped in exit along with the instance data.
	 */
	public static byte[] byAtn = new byte[16384];//;アーク爆発、大爆発軌跡計算
	public static int[] iSin = new int[0x100];//;角度サイン

	public Image[] images;
	public Image[] tempImg;
	public Image imgMobile;
	public Image imgBox;
	/**
	 * Used as a ring buffer: iGMap_renewP marks which row of this image appears at the top of the
	 * screen.
	 */
	public Image imgBG; //;ステージ背景
	public Graphics grpBG;
	public int iEzInKey = 0;
	public int iEzOutKey = 0;
	public int iContinue;

	public int WipeNum;//ゲーム、タイトル時のワイプの切り替え ０：タイトル　１：ゲーム
	public int WipeCol;//ゲーム用のワイプの処理

	/**
	 * -1 means no track is loaded; otherwise it holds the id whose "/<id>.mid" resource is in
	 * midiPlayer.
	 */
	public static int curSoundId = -1;

	// ステージ用
	public int iGMap_renewP;

	/**
	 * Opened by openFile, read in chunks by handleData and released by closeFile.
	 */
	private InputStream dataStream;
	public int WipeCou;//外部(各、画面)からも操作する

	/**
	 * wipeIn and wipeOut share these three fields, so only one wipe can run at a time, and each
	 * must return true before the other starts. Otherwise the other would take over midway, and
	 * state 1 means "grow" in one and "wait" in the other.
	 */
	private int wipeFrame;
	private int wipeStep;
	private byte wipeState = 0;

	public V09DMK_P5()
	{
		instance = this;
		midiPlayer=null;
		// The background buffer is created here, before startApp, so it already exists when the
		// first process draws.
		initOffscreen();
	}

	public void keyProcess(int keyCode)
	{
		// Keys that match no case leave iKeyNew unchanged, so after such a key iKeyOld and iKeyNew
		// are equal.
		iKeyOld = iKeyNew;

		switch (keyCode)
		{
			// テンキー2,4,6,8は上下左右キーと共用
			case 1:
			case Canvas.KEY_NUM2:
				// Each direction is a single bit (4096, 8192, 16384, 32768), so the keypad corners
				// below are sums of two of them.
				iKeyNew = 4096;
				break;
			case 2:
			case Canvas.KEY_NUM4:
				iKeyNew = 8192;
				break;
			case 5:
			case Canvas.KEY_NUM6:
				iKeyNew = 16384;
				break;
			case 6:
			case Canvas.KEY_NUM8:
				iKeyNew = 32768;
				break;
			// テンキー5は中央キーと共用
			case 20:
			case Canvas.KEY_NUM5:
				iKeyNew = 65536;
				break;
			case Canvas.KEY_POUND:
				iKeyNew = 2048;
				break;
			case Canvas.KEY_STAR:
				iKeyNew = 1024;
				break;
			case Canvas.KEY_NUM0:
				iKeyNew = 1;
				break;
			// テンキー1,3,7,9は斜め入力
			case Canvas.KEY_NUM1:
				// 12288 is 4096 + 8192, the values of keypad 2 and keypad 4 together; 20480, 40960
				// and 49152 pair the other neighbouring directions the same way.
				iKeyNew = 12288;
				break;
			case Canvas.KEY_NUM3:
				iKeyNew = 20480;
				break;
			case Canvas.KEY_NUM7:
				iKeyNew = 40960;
				break;
			case Canvas.KEY_NUM9:
				iKeyNew = 49152;
				break;
		}
	}



	private void initCanvas()
	{
		// Each handler asks for the current process at the moment of the event, so switching
		// processes redirects drawing and input without building a new canvas.
		canvas = new Canvas()
	    {
		    private final V09DMK_P5 midlet = V09DMK_P5.this;
			public final void paint(Graphics g)
			{
				midlet.getCurrentProcess().paint(g);
	    	}
	        // キー押下時のイベントを通知する。
			public final void keyPressed(int keyCode)
			{
				midlet.getCurrentProcess().keyPressed(keyCode);
			}

	        // キー開放時のイベントを通知する。
			public final void keyReleased(int keyCode)
			{
				midlet.getCurrentProcess().keyReleased(keyCode);

			}

	        // キー押しっぱなし時のイベントを通知する。
			public final void keyRepeated(int keyCode)
			{
				midlet.getCurrentProcess().keyRepeated(keyCode);
			}

			public final void showNotify()
			{
				// Every time the canvas becomes visible, the current process is prepared and then
				// started; hiding it only stops it.
				midlet.getCurrentProcess().prepare();
				midlet.getCurrentProcess().start();
			}

			public final void hideNotify()
			{
				midlet.getCurrentProcess().stop();
			}
		};

		// Full-screen mode is switched on before the width is read, because it can change the size
		// the canvas reports.
		canvas.setFullScreenMode(true);

		iCvsWidth = canvas.getWidth();
		iCvsHeight = 204;
	}

	//オフスクリーン用のimageとgraphicsを取得
	public final void initOffscreen()
	{
		imgBG = Image.createImage(176,256);
		grpBG=imgBG.getGraphics();
	}

	//背景を16ドットスクロール
	public void bgScrool16(boolean isBoss)
	{
		// Moves the split row down 16 rows and wraps it into 0..255 with the mask, for example 240
		// + 16 = 256 becomes 0, so iGMap_renewP only ever takes multiples of 16.
		iGMap_renewP=(iGMap_renewP+16)&255;
	}

	/**
	 * Boss stages show the whole buffer unscrolled at vertical position 0. Other stages draw it
	 * rotated so that row 256 - iGMap_renewP appears at the top.
	 */
	public void drawBG(Graphics g,int x, int y, boolean isBoss)
	{
		if(isBoss)
		{
			g.drawImage(imgBG,x,0,
					Graphics.TOP|Graphics.LEFT);
		}
		else
		{
			// With iGMap_renewP = 16, rows 240..255 are drawn at y..y+15 and rows 0..239 below
			// them from y+16. At 0 this first strip has height 0 and the second draws the whole
			// image.
			g.drawRegion(imgBG,0, 256-iGMap_renewP,176, iGMap_renewP,0,
					x, y,
					Graphics.TOP|Graphics.LEFT);
			g.drawRegion(imgBG,0, 0,176, 256-iGMap_renewP,0,
					x, y+iGMap_renewP,
					Graphics.TOP|Graphics.LEFT);

		}
	}
	public void drawBGRegion(Graphics g,int x, int y, int sx, int sy ,int sw,int sh)
	{

		g.drawRegion(imgBG,sx, sy, sw, sh, 0,x, y,Graphics.TOP|Graphics.LEFT);
	}
	public void drawmakeBG(int x, int y, int sx, int sy ,int sw,int sh)
	{
		// The offset 240 - iGMap_renewP equals 256 - (iGMap_renewP + 16), the first row drawBG
		// shows once bgScrool16 adds another 16. With iGMap_renewP = 32 and y = 0, the tile lands
		// on rows 208..223.
		grpBG.drawRegion(tempImg[0],sx, sy, sw, sh, 0,x, y+(240-iGMap_renewP), Graphics.TOP|Graphics.LEFT);
	}
	public void offdrawImageTemp(int x, int y)
	{
		grpBG.drawImage(tempImg[0], x, y, Graphics.TOP|Graphics.LEFT);
	}
	public void drawInitBG(int x, int y, int sx, int sy ,int sw,int sh)
	{
		// Unlike drawmakeBG, this applies no scroll offset, so it writes at absolute buffer
		// coordinates.
		grpBG.drawRegion(tempImg[0],sx, sy, sw, sh, 0,x, y, Graphics.TOP|Graphics.LEFT);
	}
	public void offdrawRegion(int n,int x, int y, int sx, int sy ,int sw,int sh,int trn)
	{
		// trn is passed through as the Sprite-style transform of drawRegion, applied to the region
		// copied from tempImg[0].
		grpBG.drawRegion(tempImg[0],sx, sy, sw, sh, trn,x, y, Graphics.TOP|Graphics.LEFT);
	}

	/**
	 * Any exception from repaint is swallowed, including a null canvas before initCanvas has run.
	 */
	public void requestPaint()
	{
		try
		{
			canvas.repaint();
		}
		catch (Exception e) { }
	}

	/**
	 * キャンバス取得
	 */
	public final Canvas getCanvas()
	{
		return canvas;
	}
	public final int getCanvasWidth()
	{
		return iCvsWidth;
	}
	public final int getCanvasHeight()
	{
		return iCvsHeight;
	}

    /**
     * The high score is stored as an 8-byte long; if the store is empty, lHiScore keeps the value
     * it already had.
     */
    public void loadSaveData()
    {
        byte[] temp;
        if ((temp = loadData("hiscore")) != null)
        {
            lHiScore = convertByteToLong(temp);
        }
    }
    public void loadScore()
    {
        byte[] temp;
        if ((temp = loadData("pscore")) != null)
        {
            lPlayerScore = convertByteToLong(temp);
        }
    }

    /**
     * A stored 0 and a missing record are treated the same, so the count starts at 3 in both
     * cases.
     */
    public void loadContinue()
    {
        byte[] temp;
        iContinue = 0;
        if ((temp = loadData("continue")) != null)
        {
            iContinue = convertInt(temp);
        }
        if (iContinue == 0)
        {
            iContinue = 3;
        }
    }
    /**
     * These loaders read the 4-byte little-endian ints written by convertByte, and each leaves its
     * field unchanged when nothing is stored.
     */
    public void loadMajorLevel()
    {
        byte[] temp;
        if ((temp = loadData("majorlevel")) != null)
        {
            iLevelMajor = convertInt(temp);
        }
    }
    public void loadPlayCount()
    {
        byte[] temp;
        if ((temp = loadData("pcount")) != null)
        {
            iPlayCount = convertInt(temp);
        }
    }
    public void loadPlRemain()
    {
        byte[] temp;
        if ((temp = loadData("plremain")) != null)
        {
            iPlRemain = convertInt(temp);
        }
    }
    public void loadBombStock()
    {
        byte[] temp;
        if ((temp = loadData("bombstock")) != null)
        {
            iBomStock = convertInt(temp);
        }
    }
    public void loadShotLevel()
    {
        byte[] temp;
        if ((temp = loadData("shotlevel")) != null)
        {
            byPlShotLev = convertInt(temp);
        }
    }

    public void playLight(){}


    public void drawRegion(Graphics g,int n,int dx, int dy, int sx, int sy ,int sw,int sh, int trn, int lay)
    {

        g.drawRegion(images[n], sx, sy, sw, sh, trn, dx, dy, lay);

    }
    public void drawTempRegion(Graphics g,int n,int dx, int dy, int sx, int sy ,int sw,int sh, int trn, int lay)
    {

        g.drawRegion(tempImg[n], sx, sy, sw, sh, trn, dx, dy, lay);

    }

    /**
     * The old image is released and garbage collection is requested before decoding, so both
     * images never sit in memory at once. On failure the slot stays null and false is returned.
     */
    public boolean loadTempImage(String fPatern, int no)
    {
        try
        {
        	tempImg[no] = null;
		    System.gc();
		    tempImg[no] = Image.createImage("/"+fPatern+".png");
		    return true;
        }
        catch (Exception e)
        {
        	return false;
        }
    }

    /**
    * 指定したキーを元にデータを保存.
    * @param data
    * @param keyData
    */
    public void saveData(byte[] data, String keyData)
    {
        try
        {
        	// Each key is its own record store with a single record, id 1. Every failure is
        	// silently ignored.
        	RecordStore recordStore = RecordStore.openRecordStore(keyData, true);
        	// setRecord throws InvalidRecordIDException when record 1 does not exist yet; the
        	// fallback addRecord then creates it, and it gets id 1 in a new store.
        	try
        	{
        		// レコードが存在すれば上書き
        		recordStore.setRecord(1, data, 0, data.length);
        	}
        	catch (InvalidRecordIDException ee)
        	{
        		// レコードが存在しなければ追加
        		recordStore.addRecord(data, 0, data.length);
        	}
        	recordStore.closeRecordStore();
        }
        catch (Exception e) { }
    }

    /**
     * 指定したキーでデータロード
     * @param keyData
     * @return
     */
    public byte[] loadData(String keyData)
    {
    	// The store is opened with create set to true, so an unknown key creates an empty store
    	// and the method returns null. Any store error also yields null.
    	byte[] data = null;
        try
        {
        	// 指定キーによりデータを取得する。
            RecordStore recordStore = RecordStore.openRecordStore(keyData, true);
            if (recordStore.getNumRecords() > 0)
            {
            	// Only record 1 is read, matching saveData, which writes only record 1.
            	data = recordStore.getRecord(1);
            }
            recordStore.closeRecordStore();
        }
        catch (RecordStoreException e) { }
        return data;
    }

 // int型（１６進数）→byte
 	public static byte[] convertByte(int input)
 	{
 		// Little-endian order, lowest byte first: 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}.
 		byte[] bytes = new byte[4];
 		bytes[3] = (byte)((input >> 24) & 0x000000FF);
 		bytes[2] = (byte)((input >> 16) & 0x000000FF);
 		bytes[1] = (byte)((input >> 8) & 0x000000FF);
 		bytes[0] = (byte)((input) & 0x000000FF);
 		return bytes;
 	}

 	// byte→int型（１６進数）
 	public static int convertInt(byte[] bytes, int startIndex)
 	{
 		// Reads four little-endian bytes starting at startIndex, so the array needs at least
 		// startIndex + 4 entries.
 		int result = 0;
 		result += (bytes[startIndex] & 0x000000FF) << 0;
 		result += (bytes[startIndex+1] & 0x000000FF) << 8;
 		result += (bytes[startIndex+2] & 0x000000FF) << 16;
 		result += (bytes[startIndex+3] & 0x000000FF) << 24;
 		return result;
 	}

 	// byte→int型（１６進数）
 	public static int convertInt(byte[] bytes)
 	{
 		// Same byte order as convertByte, so convertInt(convertByte(n)) gives back n for any int,
 		// negatives included.
 		int result = 0;
 		result += (bytes[3] & 0x000000FF) << 24;
 		result += (bytes[2] & 0x000000FF) << 16;
 		result += (bytes[1] & 0x000000FF) << 8;
 		result += (bytes[0] & 0x000000FF) << 0;
 		return result;
 	}

 	// byte→short型（１６進数）
 	public static short convertShort(byte[] bytes)
 	{
 		// Little-endian over two bytes: {0x34, 0x12} gives 0x1234. Values above 0x7FFF come out
 		// negative because the compound assignment narrows the sum to short.
 		short result = 0x0000;
 		result += (bytes[1] & 0x00FF) << 8;
 		result += (bytes[0] & 0x00FF) << 0;

 		return result;
 	}

    public byte[] convertLongToByte(long v)
    {
        // Big-endian through DataOutputStream, unlike the int helpers, which are little-endian, so
        // a long and an int record cannot be read with each other's converter.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try
        {
            dos.writeLong(v);
            dos.close();
        }
        catch (IOException e)
        {

        }
        return baos.toByteArray();
    }

    public long convertByteToLong(byte[] bytes)
    {
        // readLong needs 8 bytes; a shorter array throws EOFException, which is caught, and 0 is
        // returned.
        long result = 0L;
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
        try
        {
            result = dis.readLong();
            dis.close();
        }
        catch (IOException e)
        {

        }
        return result;
    }

    // Playerのイベント通知を受ける
    public void playerUpdate(Player player, String event, Object eventData)
    {
        // When a track ends, ids 15 to 33 restart while sound is on; all other tracks simply stop.
        if (event == PlayerListener.END_OF_MEDIA )
        {
            // 15～33番の曲は終端で再度再生する
            if (15 <= curSoundId && curSoundId <= 33 && iStateSnd == 1)
            {
        		try
        		{
        			// The id is unchanged, so playMidi only calls start again, or reloads the file
        			// if the player has been closed.
        			playMidi(curSoundId);
				}
        		catch (Exception e)
				{

        		}
        	}
        }
    }

    // 音源の再生と停止を行う
    public void changeSnd(int next, int id)
    {
        // -1：オン／オフ切り替え
        if (next == -1)
        {
            // XOR with 1 flips between 0 and 1, so next = -1 toggles sound; any other next is
            // stored as given, and only 0 counts as off in the test below.
            iStateSnd = iStateSnd ^ 1;
        }
        else
        {
            iStateSnd = next;
        }

        if (iStateSnd == 0)
        {
            playMidi(-1);//音停止
        }
        else
        {
            playMidi(id);
        }
    }

    // 音源の再生と停止を行う (-1で停止)
    public final void playMidi(int nextId)
    {
        // Stopping closes the player, waits 30 ms and clears both fields. Requests to play while
        // iStateSnd is not 1 do nothing, and every media, I/O or security error is swallowed.
        try
        {
            // 音停止
            if (nextId == -1)
            {
                if (curSoundId != -1 && midiPlayer != null)
                {
                    // playerを停止する
                	midiPlayer.close();
                    curSoundId = -1;
                	sleepMs(30);
                    midiPlayer = null;
                }
            }
            else if (iStateSnd == 1)
            {
                // Asking for the track that is already current skips reloading and only calls
                // start, which resumes that player, unless the handset closed it at its end.
                if (curSoundId != nextId || midiPlayer.getState() == Player.CLOSED)
                {
                    // 音停止
                    if (curSoundId != -1)
                    {
                        // The current track is closed through the stop branch first, so only one
                        // Player exists at a time.
                        playMidi(-1);
                    }

                    // Track files are loaded as "/" + id + ".mid". curSoundId is set only after
                    // loading succeeds, so a failed load leaves it at -1 and the next call tries
                    // again.
                    midiPlayer = Manager.createPlayer(getClass().getResourceAsStream(
                    		"/" + nextId + ".mid"),"audio/midi");
					midiPlayer.addPlayerListener(this);
                    midiPlayer.prefetch();
                    midiPlayer.realize();
                    curSoundId = nextId;
                	sleepMs(30);
                }
                // Reached for a new track and for the current one, so asking again for the playing
                // id restarts or resumes it.
                midiPlayer.start();
            }
        }
        catch (IOException e)
        {
        }
        catch (MediaException e)
        {
        }
        catch (SecurityException e)
        {
        }
    }


	public void openFile(String file)
	{

	    closeFile();

		try
		{
			// Any earlier stream was closed just above. A resource that is not found leaves
			// dataStream null.
			this.dataStream ="o".getClass().getResourceAsStream(file);
		}
		catch(Exception e)
		{

		}

	}
	public void closeFile()
	{

		if (dataStream !=null)
		{

			try
			{
				dataStream.close();
			     // The stream is cleared only when close succeeds.
			     dataStream = null;
			}
			catch(Exception e){}

		}
	}

    public synchronized byte[] handleData(int size)
    {
    	byte[] b;
        // Synchronized so two callers cannot interleave reads from the shared stream. A null
        // stream throws inside the try, so the caller gets size zero bytes.
        b = new byte[size];

        try
        {
        	// readFully waits for every byte, however the stream hands them over. Running out of
        	// data or an error leaves the rest of the array as zeros.
        	new DataInputStream(this.dataStream).readFully(b);
        }
        catch (Exception e)
        {
        }
        return b;
    }

    /**
     * ワイプイン
     */
    public final boolean wipeIn(int stepSpeed, int frame)
    {
    	boolean finished = false;
    	// wipeIn grows WipeCou from 0 to 88 with an accelerating step and then holds for frame
    	// calls. Case 0 falls through into case 1, so the first call already grows WipeCou.
    	switch(wipeState)
    	{
    		// 初期化
    		case 0:
    			WipeCou = 0;
    			wipeFrame = 0;
    			wipeStep = stepSpeed;
    			wipeState = 1;
    		// ワイプ
    		case 1:
    			// With stepSpeed 4, WipeCou goes 4, 12, 24, 40, 60, 84, then 112, which is clamped
    			// to 88; the wait phase starts on the seventh call.
    			WipeCou += wipeStep;
    			if (WipeCou >= 88)
    			{
    				WipeCou = 88;
    				wipeState = 2;
    			}
    			else
    			{
    				wipeStep += stepSpeed;
    			}
    			break;
    		// 待ち
    		case 2:
    			// Counting before the test means frame 0 or 1 both end on the first wait call.
    			// True is returned once, and the state resets to 0 for the next wipe.
    			wipeFrame++;
    			if (wipeFrame >= frame)
    			{
    			    wipeState = 0;
    			    finished = true;
    			}
    			break;
    	}
    	return finished;
    }

    /**
     * ワイプアウト
     */
    public final boolean wipeOut(int stepSpeed, int frame)
    {
    	boolean finished = false;
    	// wipeOut holds first and then shrinks WipeCou from 88. Case 0 falls through, so the first
    	// call already counts one waiting frame.
    	switch(wipeState)
    	{
    		// 初期化
    		case 0:
    			WipeCou = 88;
    			wipeFrame = 0;
    			wipeStep = -stepSpeed;
    			wipeState = 1;
    		// 待ち
    		case 1:
    			wipeFrame++;
    			if (wipeFrame >= frame)
    			{
    				wipeState = 2;
    			}
    			break;
    		// ワイプ
    		case 2:
    			// With stepSpeed 4, WipeCou goes 84, 76, 64, 48, 28, 4, -24. It is not clamped, so
    			// it can end below 0.
    			WipeCou += wipeStep;
    			if (WipeCou <= 0)
    			{
    			    wipeState = 0;
    			    finished = true;
    			}
    			else
    			{
    				wipeStep -= stepSpeed;
    			}
    			break;
    	}
    	return finished;
    }

    public final void drawWipe(Graphics g)
    {
    /**描画**/
        int[] WipeCC={0,3,6,1,4,7,2,5,8,9};
    	// Only WipeCC is read below.
    	int[] WipeC2={9,1,7,3,5,4,6,2,8,0};
    	int tw;

        // Mode 0 draws ten pairs of black bars, each starting on a 12-pixel column chosen by
        // WipeCC and mirrored from the right edge.
        if(WipeNum==0)
    	{
    		g.setColor(0x000000);
    	    for (int i = 0; i < 10; i++)
        	{
    			  // Later bars grow more slowly because of the divide by i + 1: at WipeCou 88, bar
    			  // 0 is capped at 12, bar 7 is 11 wide and bar 9 is 8. A negative WipeCou gives
    			  // negative widths, which fillRect does not draw.
    			  tw = WipeCou/(i+1);
    			  if(tw>=12)
    			    tw = 12;

          		g.fillRect(12*WipeCC[i], 0, tw, canvas.getHeight());
          		g.fillRect( canvas.getWidth()-(12*WipeCC[i]+tw), 0, tw,
          		      canvas.getHeight());
    		}
    	}

        if(WipeNum==1)
    	{
    	  if(WipeCol==1)
          {
          	// Mode 1 has no partial frames: the screen is filled only while WipeCou is exactly 88,
          	// white for WipeCol 1 and black otherwise.
          	if (WipeCou != 88)
          		return;
    		g.setColor(0xffffff);
        	g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
          }
    	  else
          {
          	if (WipeCou != 88)
          		return;
    		   g.setColor(0x000000);
        	   g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
          }
    	}
    }

    // 影付き文字列を描画する。(テキスト・フキダシを表示する場合に利用)
    public void drawShadowString(Graphics g, String s, int x, int y, int col, int shadowCol, int anc)
    {
        // The shadow is drawn one pixel right and one pixel down before the text, so the text
        // covers the overlap.
        g.setColor(shadowCol);
        g.drawString(s, x + 1, y, anc);
		g.drawString(s, x, y + 1, anc);
		g.setColor(col);
		g.drawString(s, x, y, anc);
    }

 // 影付き文字列を描画する。(テキスト・フキダシを表示する場合に利用)
    public void drawShadowString2(Graphics g, String s, int x, int y, int col, int shadowCol, int anc)
    {
        // Drawing the shadow at all eight neighbouring offsets gives a one-pixel outline around
        // the text.
        g.setColor(shadowCol);
        g.drawString(s, x + 1, y- 1, anc);
		g.drawString(s, x, y- 1, anc);
		g.drawString(s, x- 1, y- 1, anc);
		g.drawString(s, x+ 1, y, anc);
		g.drawString(s, x- 1, y, anc);
		g.drawString(s, x+1, y+ 1, anc);
		g.drawString(s, x, y+ 1, anc);
		g.drawString(s, x- 1, y+ 1, anc);

		g.setColor(col);
		g.drawString(s, x, y, anc);
    }

    /**
     * hiスコアのセーブ
     * @return 　保存：true 非保存：false
     */
    public boolean saveHiscore(long lPlayerScore)
    {
    	// ハイスコア自動保存
    	if (lHiScore < lPlayerScore)
    	{
    		// Only a strictly greater score replaces and saves the high score; a tie returns
    		// false.
    		lHiScore = lPlayerScore;
    		saveData(convertLongToByte(lHiScore), "hiscore");
    		return true;
    	}
    	return false;
    }

    /**
     * コンティニューセーブ
     * @param temp
     */
    public int saveContinue(int temp)
    {
    	// Counts above 10 are rejected without saving and return 0; exactly 10 returns 2 after
    	// saving, and any other count, negatives included, returns 1.
    	if (temp > 10)
    	{
    		return 0;
    	}
    	iContinue = temp;
    	saveData(convertByte(iContinue), "continue");
    	if (iContinue == 10)
    	{
    		return 2;
    	}
    	return 1;
    }

    /**
     * 自動セーブ
     * @param iLevelMajor
     * @param lPlayerScore
     * @param iPlayCount
     * @param iPlRemain
     * @param iBomStock
     */
    public void autoSave(int iLevelMajor, long lPlayerScore, int iPlayCount, int iPlRemain, int iBomStock, int byPlShotLev)
    {
    	// データ補正
    	if (iLevelMajor < 0 || iLevelMajor >= 4)
    	{
    		// A level outside 0..3 rejects the whole save, so none of the six values is stored.
    		// Otherwise each value goes to its own record store, one after another.
    		return;
    	}

    	this.iLevelMajor = iLevelMajor;
    	saveData(convertByte(iLevelMajor), "majorlevel");
    	// スコア
    	this.lPlayerScore = lPlayerScore;
    	saveData(convertLongToByte(lPlayerScore), "pscore");
    	// ゲーム回数
    	this.iPlayCount = iPlayCount;
    	saveData(convertByte(iPlayCount), "pcount");
    	// 残り残機
    	this.iPlRemain = iPlRemain;
    	saveData(convertByte(iPlRemain), "plremain");
    	// ストックボム
    	this.iBomStock = iBomStock;
    	saveData(convertByte(iBomStock), "bombstock");
    	// プレイヤー弾レベル
    	this.byPlShotLev = byPlShotLev;
    	saveData(convertByte(byPlShotLev), "shotlevel");
    }

    /**
     * 線分の当たり判定
     */
    public boolean checkTwoLine(int Sx,int Sy,int Ex,int Ey,int s1x,int s1y,
    		int e1x,int e1y)
    {
    	// Tests whether two segments cross: S to E against s1 to e1, with coordinates scaled by
    	// 256 into longs.
    	long xSA, ySA, xS1A, yS1A, xSB, ySB, xS1B, yS1B;
    	long a;
    	long b;
    	long c;

    	xSA=Ex<<8;
    	ySA=Ey<<8;
    	xS1A=Sx<<8;
    	yS1A=Sy<<8;
    	xSB=e1x<<8;
    	ySB=e1y<<8;
    	xS1B=s1x<<8;
    	yS1B=s1y<<8;
    	         // a is the cross product of the two direction vectors. At 0 the segments are
    	         // parallel or collinear, and the method returns false even if they overlap.
    	         a = (xSA-xS1A)*(ySB-yS1B)-(ySA-yS1A)*(xSB-xS1B);
    	        if (a != 0)
    	        {
    	            b = (yS1A-yS1B)*(xSB-xS1B)-(xS1A-xS1B)*(ySB-yS1B);
    	            c = (yS1A-yS1B)*(xSA-xS1A)-(xS1A-xS1B)*(ySA-yS1A);
    	            // b and c are the crossing point's positions along each segment, multiplied by
    	            // a. Both must lie between 0 and a, sign included, so touching endpoints
    	            // count. Example: (0,0)-(2,2) against (0,2)-(2,0) gives a = -8 and b = c = -4,
    	            // so they cross at the halfway point.
    	            if (((a>0 && 0<=b && b<=a) || (a<0 && a<=b && b<=0)) && ((a>0 && 0<=c && c<=a) || (a<0 && a<=c && c<=0)))
    	            {
    	            	return true;
    	            }
    	        }

    	return false;
    }

    /**
     * 文字列合成
     */
    public String addString(String conststr,int i)
    {
		// Returns a string exactly as long as conststr: the number's last digits, padded on the
		// left with conststr's leading characters.
		int k1, k2;
		String s;

		s = "" + i;

		// Too many digits are cut from the front: with conststr "00000", 1234567 becomes "34567".
		if (s.length() > conststr.length()) 		{
			k1 = s.length() - conststr.length();
			k2 = s.length();
			s = s.substring(k1, k2);
		}

		k1 = conststr.length() - s.length();
		if (k1 < 0) 		{
			k1 = 0;
		}
		// Short numbers are padded: with conststr "00000", 42 becomes "00042". A minus sign counts
		// as one character.
		s = conststr.substring(0, k1) + s;

		return s;
    }

    public static void sleepMs(int time)
    {
		try
		{
			// An interrupted sleep returns early without reporting it.
			Thread.sleep(time);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * プログラム開始処理
	 */
	public void startApp()
	{
		// lHiScore is set to 0 before loadSaveData, so it stays 0 when nothing is stored. Sound
		// starts on because iStateSnd is 1.
		if (!restart)
		{
			iEzInKey = 0;
			iEzOutKey = 0;

			random = new Random(System.currentTimeMillis());

			// フォント
			fontSmall = Font.getFont(Font.FACE_SYSTEM,
					Font.STYLE_PLAIN, Font.SIZE_SMALL);

			// 最高スコア
			lHiScore = 0;

			// 音　nomal[0] -> main[1]
			iStateSnd = 1;

			// ワイプの形状をタイトルにしておく＆ワイプのお試し　０：タイトル　１：ゲーム
			WipeNum = 0;

			// プロセス生成
			setWaitTime(30);
			// Processes are registered under ids 1, 0, 4 and 5, and id 1 is made current below,
			// before the canvas exists.
			loadProcess = new ResourceLoadProcess();
			menuProcess = new MainMenu();
			procRule = new IntroProcess(true);
			aboutProcess = new IntroProcess(false);

			registProcess(1, loadProcess);
			registProcess(0, menuProcess);
			registProcess(4, procRule);
			registProcess(5, aboutProcess);
			initCanvas();
			// 最初のプロセス開始
			setCurrentProcess(1);

			// データロード
			loadSaveData();//最ハイスコアロード
			// Saved values are loaded after the first process becomes current but before the main
			// thread starts.
			loadContinue();//コンティニュー数ロード
			loadMajorLevel();//メジャーレベルロード
			loadPlayCount();//プレイ回数ロード
			loadScore();//スコアロード
            loadPlRemain();
            loadBombStock();
            loadShotLevel();
			startMainThread();//スレッドをスタート
			// Marks setup as done, so a later startApp call skips all of it.
			restart = true;
		}
	}

	/**
	 * プログラム休止処理
	 */
	public void pauseApp()
	{
		// Clears both key fields and marks setup as done, so resuming does not rebuild processes
		// or the canvas.
		iEzInKey = 0;
		iEzOutKey = 0;
		restart = true;
	}

	/**
	 * プログラム終了処理
	 */
	public void destroyApp(boolean arg0)
	{
		// 曲を止める
		playMidi(-1);
	}

	/**
	 * プログラム終了処理
	 */
	public void exit()
	{
		// データ解放！！
		byAtn = null;
		// The static tables are dropped too, so they stay null for any later use in this VM.
		iSin = null;

		images = null;
		tempImg = null;
		imgBG = null;
		random = null;
		loadProcess = null;
		procGame = null;
		procRule = null;
		aboutProcess = null;

		// ゲーム終了
		instance.destroyApp(true);
		// The static instance is cleared only after these two calls, which still go through it.
		instance.notifyDestroyed();

		// メニュー解放
		menuProcess = null;
		instance = null;
	}
}
