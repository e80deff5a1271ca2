import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the start-up sequence as a state machine inside getKind: two splash screens of 26 frames
 * each, then one image per pass, then the sin and atan tables, then a wipe before returning. paint
 * draws whichever screen matches the current state.
 */
public final class ResourceLoadProcess extends BaseProcess {

    /**
     * getKind's loop exits only once result is zero or more, so this value keeps the loop running
     * until the wipe completes.
     */
    private static final byte RESULT_INVALID = -1;

    //****************************************************************
    // 関連クラス
    //****************************************************************
    private V09DMK_P5 game = null;
    private Canvas canvas = null;

    //****************************************************************
    // 状態保持
    //****************************************************************
    /** 遷移用 */
    private int result = 0;
    /** 内部処理用 */
    private int state = 0x00;
    /** 描画フラグ */
    private int dirty = 0;
    //****************************************************************
    // ロード用
    //****************************************************************
    /** イメージロード数 */
    private int loadImageNum;
    /** リソースロード数 */
    private int loadResNum;
    /** 進行バー描画座標 */
    private int progressX, progressY;
    /** 進行バー全体量 */
    private int progressMax;
    /** 進行バー高さ */
    private int progressH;
    /** ファイル入力 */
    private InputStream is_res;
    /** 1区画当たりのバー表示値 */
    private int barPerUnit;
    /** 区画数 */
    private int barUnitNum;
    /** 区画単位で表示しきれない値*/
    private int barUnitAmari;
    /** バー表示値 */
    private int barNum;
    //****************************************************************
    // リソース定義
    //****************************************************************
    private final String[] RES_IMAGE_NAMES = {
        "REC0", "REC1", "REC2", "REC3", "REC4", "laser"
    };
    /**
     * Sizes game.images and marks the end of the image phase: six entries, indices 0 to 5.
     */
    private final int RES_IMAGE_NUM = RES_IMAGE_NAMES.length;

    /**
     * Values of state in the order they are normally reached; state is an int, so these bytes
     * widen when compared.
     */
    private final byte STEP_MOBILE = 0;
    private final byte STEP_VOJA = 1;
    private final byte STEP_LOADIMAGES = 2;
    private final byte STEP_LOADRES = 3;
    private final byte STEP_WAIT = 4;

    private int stepCnt = 0;

    //****************************************************************
    // ResourceLoadProcess():
    //****************************************************************
    public ResourceLoadProcess() {
        // The layout is computed once here and again on every STEP_MOBILE pass, so barNum starts
        // at zero before any drawing.
        initLayout();
    }

    //****************************************************************
    // init():
    //****************************************************************
    private void init() {
        // owner must already be a V09DMK_P5 before getKind runs, or this cast throws.
        game = (V09DMK_P5) owner;
        canvas = game.canvas;

        // 各種初期化
        result = RESULT_INVALID;
        dirty = 0;
        // getKind sets this again right after calling init.
        state = STEP_MOBILE;

        // 画像配列動的生成
        game.images = new Image[RES_IMAGE_NUM];

        // Clears the wipe flag so neither getKind nor paint starts on the wipe branch.
        pendingWait = 0;

        // 起動画像ロード
        try {
            // A failed load is swallowed and leaves the field unchanged, and paint skips drawing a
            // null image.
            game.imgMobile = Image.createImage("/mobile.png");
            game.imgBox = Image.createImage("/box.png");
        } catch (Exception _ex) {
        }

        // キャンバスを表示
        Display display = Display.getDisplay(game);
        // The canvas is shown only if it is not already current, so a canvas that is already on
        // screen is not set again.
        if (display.getCurrent() != canvas) {
            display.setCurrent(canvas);
        }
    }


    private void enableSound() {
        // Called once, after getKind's loop exits.
        V09DMK_P5.iStateSnd = 1;
    }
    ///////////////////////////////////////////////////////////////////////////////////////////
    private void initLayout() {
        progressX = 16;
        progressY = 79;
        progressMax = 73;
        progressH = 3;

        barUnitNum = 8;

        // With 73 and 8 this gives 9 per unit and a remainder of 1, which updateProgress spreads
        // over the units.
        barPerUnit = progressMax / barUnitNum;
        barUnitAmari = progressMax % barUnitNum;
        barNum = 0;
    }

    /**
     * 画像を読み込む
     */
    private int loadImage(int _n) {

        // 画像のロード
        try {
            // ★一度明示的にnull化する
            game.images[_n] = null;

            // GC
            System.gc();

            // 画像のロード
            game.images[_n] = Image.createImage("/" + RES_IMAGE_NAMES[_n] + ".png");

        } catch (Exception _ex) {
            // TODO: 処理中断を怠らないように！！！
            state = STEP_VOJA;
            // Returning the same index leaves loadImageNum unchanged. The next pass then runs
            // STEP_VOJA, which resets the count to 0, so loading starts again from the first image
            // after another 26 frames.
            return _n;
        }

        // On success the caller gets the next index to load, so the returned value doubles as the
        // count of images loaded.
        _n++;
        return _n;
    }

    //****************************************************************
    // openResource():
    //****************************************************************
    private void openResource(String _n) {
        // 入力ストリームを用意
        closeResource();
        // Any stream that is still open is closed first, so only one stream is held in is_res at a
        // time.
        try {
            // The leading slash makes the path absolute from the root of the resources.
            is_res = "o".getClass().getResourceAsStream(_n);
        } catch (Exception _ex) {
            state = STEP_VOJA;
        }
    }

    //****************************************************************
    // closeResource():
    //****************************************************************
    private void closeResource() {
        // 入力ストリームをクローズ
        if (is_res != null) {
            // is_res is cleared only if close succeeds; a failure leaves the old reference in
            // place and sets state to STEP_VOJA.
            try {
                is_res.close();
                is_res = null;
            } catch (Exception _ex) {
                state = STEP_VOJA;
            }
        }
    }

    //****************************************************************
    // readBytes():
    //****************************************************************
    private synchronized byte[] readBytes(int _length) {
        // The array is zero-filled on allocation, so a failed read still returns _length bytes.
        byte[] data = new byte[_length];

        try {
            // データ読込み
            new DataInputStream(is_res).readFully(data);
        } catch (Exception _ex) {
            state = STEP_VOJA;
        }
        return data;
    }

    /**
     * プログレスバー更新
     */
    private void updateProgress() {

        // barNum is derived only from loadImageNum and loadResNum, so it is correct only while
        // those two stay within barUnitNum units in total.
        barNum = loadImageNum * barPerUnit;
        // Example: 6 images give 6*9 = 54 plus 6*1/8 = 0, so 54. Adding 2 resources gives 54 + 18
        // + 0 = 72.
        barNum += (loadImageNum * barUnitAmari) / barUnitNum;

        barNum += (loadResNum * barPerUnit);
        barNum += (loadResNum * barUnitAmari) / barUnitNum;

    }

    //****************************************************************
    // drawProgress():
    //****************************************************************
    private void drawProgress(Graphics g) {
        // フォント設定
        g.setFont(game.fontSmall);
        // 色設定
        g.setColor(0xFFFFFF);

        // Every state constant here is zero or more, so the text and bar are drawn whenever paint
        // reaches this method.
        if (state >= 0) {
            // ロード中文字列表示
            g.drawString("\u6b63\u5728\u8bfb\u53d6...", game.iCvsWidth >> 1, 110, Graphics.HCENTER | Graphics.TOP);

            // プログレスバー描画
            g.setColor(0xFFBF00);
            // Layout values are doubled when drawn: y is 158, and a full barNum of 72 fills 144
            // pixels starting at x = 16.
            g.fillRect(progressX, progressY << 1, barNum << 1, progressH);

            // ロード中外枠描画
            g.setColor(0xFFFFFF);
            // The outline sits one pixel outside the bar, from x 15 to 160 and y 157 to 161, so a
            // bar up to 145 pixels wide fits inside it.
            g.drawRect(progressX - 1, (progressY << 1) - 1, (progressMax << 1) - 1, progressH + 1);
        }
    }

    //****************************************************************
    // start():
    //****************************************************************
    public final void start() {
    }

    public final int getKind() {
        init();
        state = STEP_MOBILE;

        // Each pass handles one step. Whenever loopSystemCall returns nonzero, the pass is skipped
        // without checking result.
        for (;;) {
            if (game.loopSystemCall() != 0) {
                continue;
            } else if (result >= 0) {
                break;
            }

            // While the wipe runs, the state switch is skipped. When wipeIn reports completion,
            // result becomes 0, and the STEP_WAIT case that follows in the same pass sets
            // pendingWait again before the next check breaks the loop.
            if (pendingWait == 1) {
                // ワイプ表示
                if (!game.wipeIn(4, 2)) {
                    game.requestPaint();
                    continue;
                } else {
                    result = 0;
                    pendingWait = 0;
                }
            }

            switch (state) {
                case STEP_MOBILE:
                    initLayout();
                    frameCnt++;
                    // frameCnt passes 25 on the 26th pass, so each splash screen is held for 26
                    // frames.
                    if (frameCnt > 25) {
                        state = STEP_VOJA;
                        frameCnt = 0;
                        game.imgMobile = null;
                        try {
                            game.imgBox = Image.createImage("/box.png");
                        } catch (Exception _ex) {
                        }
                    }
                    game.requestPaint();
                    break;
                case STEP_VOJA:
                    // 最初に0をセット
                    loadImageNum = 0;
                    loadResNum = 0;
                    dirty |= 6;
                    updateProgress();

                    frameCnt++;
                    if (frameCnt > 25) {
                        state = STEP_LOADIMAGES;
                        frameCnt = 0;
                        game.imgMobile = null;
                        // Both splash images are dropped before the image phase so that memory can
                        // be reclaimed before the six images are loaded.
                        game.imgBox = null;
                        //シフトする場合明示的にnullとしてGC
                        System.gc();
                    }
                    game.requestPaint();
                    break;
                case STEP_LOADIMAGES:
                    dirty |= 6;
                    updateProgress();
                    // One image is loaded per pass and a repaint is requested each time, so the
                    // bar can advance between images.
                    loadImageNum = loadImage(loadImageNum);

                    game.requestPaint();

                    // 終了判断
                    if (loadImageNum >= RES_IMAGE_NUM) {
                        state = STEP_LOADRES;
                        break;
                    }
                    break;
                case STEP_LOADRES:
                    dirty |= 6;
                    updateProgress();
                    byte[] data = null;
                    // Sin
                    openResource("/sin_256.dat");
                    // 256 entries of 4 bytes each. convertInt reads entry i from byte offset i*4,
                    // so entry 255 starts at 1020.
                    data = readBytes(256 * 4);
                    closeResource();
                    for (int i = 0; i < 256; i++) {
                        V09DMK_P5.iSin[i] = V09DMK_P5.convertInt(data, i << 2);
                    }
                    data = null;
                    System.gc();
                    loadResNum++;

                    // Angle
                    openResource("/atan_128_128.dat");
                    // 128*128 = 16384 bytes, stored unconverted as byte values.
                    data = readBytes(128 * 128);
                    closeResource();
                    V09DMK_P5.byAtn = data;
                    data = null;
                    System.gc();
                    loadResNum++;

                    updateProgress();

                    // フェードイン完了を待つ
                    state = STEP_WAIT;
                    // The next process is created and registered before the wait, so it already
                    // exists when getKind returns.
                    game.procGame = new GameProcess();
                    game.registProcess(2, game.procGame);

                    game.requestPaint();
                    break;
                case STEP_WAIT:
                    updateProgress();
                    // Sets up the wipe that the top of the loop runs on the following passes.
                    pendingWait = 1;
                    game.setWaitTime(50);
                    game.requestPaint();
                    break;

                default:
                    break;
            }

        }

        // Runs only after result has been set to 0 by a completed wipe.
        enableSound();
        return result;
    }

    /**
     * 1 while the wipe is pending. getKind uses it to skip the switch, and paint uses it to draw
     * the wipe.
     */
    private byte pendingWait;
    /**
     * One counter shared by both splash states and reset to 0 on each move between them, so each
     * splash gets a full 26 frames.
     */
    private int frameCnt = 0;

    //****************************************************************
    // paint():
    //****************************************************************
    public final void paint(Graphics g) {
        // Resets any translation and clipping left over from earlier drawing, so the fills below
        // cover the whole canvas from its origin.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, game.iCvsWidth, game.iCvsHeight);
        // The two splash states draw on white. All later states share the black loading screen.
        if (state == STEP_MOBILE) {
            // 画面クリア
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, game.iCvsWidth, game.iCvsHeight);
            // Mobile Info
            if (game.imgMobile != null) {
                g.drawImage(game.imgMobile, game.iCvsWidth / 2, game.iCvsHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            }
        } else if (state == STEP_VOJA) {
            // 画面クリア
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, game.iCvsWidth, game.iCvsHeight);
            // Box
            if (game.imgBox != null) {
                g.drawImage(game.imgBox, game.iCvsWidth / 2, game.iCvsHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            }
        } else {
            // 画面クリア
            g.setColor(0x000000);
            g.fillRect(0, 0, game.iCvsWidth, game.iCvsHeight);
            // ロード中
            drawProgress(g);

            // ワイプ
            if (pendingWait == 1) {
                // The wipe is drawn over the bar after it, so it covers the loading screen as it
                // runs.
                game.drawWipe(g);
            }
            // ダーティクリア
            dirty = 0;
        }
    }

    //****************************************************************
    // keyPressed():
    //****************************************************************
    public final void keyPressed(int key) {
    }

    //****************************************************************
    // keyRepeated():
    //****************************************************************
    public final void keyRepeated(int key) {
    }

    //****************************************************************
    // keyReleased():
    //****************************************************************
    public final void keyReleased(int key) {
    }

    //****************************************************************
    // stop():
    //****************************************************************
    public final void stop() {
    }

    public final void prepare() {
	}
}
