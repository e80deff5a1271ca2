/*
 * Shows a scrollable text page for one process of the game: either the story-and-rules list or the
 * about list, chosen in the constructor. getKind runs init and then a paced loop that asks the
 * owner for repaints until vars[3] holds a next process number. paint drives a state machine in
 * vars[0]: 100 loads a background image, 0 plays the entry wipe, 2 reads input and draws the
 * panel, and 1 plays the exit wipe and then sets vars[3] to 0. The key callbacks only record bits
 * in the owner's iEzInKey and iEzOutKey words, and handleInput consumes them once per frame while
 * browsing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroProcess extends BaseProcess
{

  /**
   * Static so the static setState can reach it, which means every instance shares it; init
   * replaces it with a fresh array on each run.
   */
  public static int[] vars; // 0: 现在状态
                            // 1: 上个状态
                            // 2: 当前选择位置
                            // 3: 选择结果（下一个进程编号）
                            // 4: 按键记录
                            // 5: 句柄数
                            // 6: 快速移动计时器
                            // 7: 已经滚动的行数

  private V09DMK_P5 context; // 游戏

  private Canvas canvas; // 游戏的画布

  private boolean needRedraw; // 是否需要重新绘图

  private boolean storyMode = true; // 故事模式（否则是关于模式）

  // 游戏背景故事
  public String[] storyLines = {
    "游戏介绍：　　　　　",
    " ",
    "圣经中记载有七个代表",
    "七种罪恶的恶魔,他们",
    "分别是懒惰恶魔：贝利",
    "亚，傲慢恶魔：路西法",
    "，贪婪恶魔：马蒙，嫉",
    "妒恶魔：利威旦，暴怒",
    "恶魔：撒旦，淫欲恶魔",
    "：阿斯蒙蒂斯，暴食恶",
    "魔：贝鲁赛巴布。冥王",
    "哈得斯将他们放入了人",
    "间，妄想将人间变为地",
    "狱。众神之神宙斯为了",
    "粉碎哈得斯的阴谋，派",
    "战神阿瑞斯来到人间消",
    "灭这些恶魔，于是展开",
    "了这场众神之战。    ",
    "　",
    "　",
    "游戏规则：　　　　　",
    "  ",
    "１。画面右侧的蓝色条",
    "表示生命。受伤进入昏",
    "迷状态，多次受伤会丢",
    "掉一条生命。　　　　",
    "２。画面右侧的黄色条",
    "表示超能激光枪的能量",
    "，此为最大值时可以发",
    "射超能激光。　　　　",
    "３。超能激光枪：射击",
    "后，根据消灭敌人的数",
    "量计算出得分。好好把",
    "握此功能，调好射击的",
    "时间，即可取得最佳护", "身的效果。          ",
    "４。画面左下边的蓝宝",
    "石为生命数，左下边的",
    "魔法球为超光能炸弹数",
    "。使用超光能炸弹可以",
    "把敌人的子弹化为金钱",
    "。遇难时可以使用此功",
    "能。　　　　　　　　",
    "５。每一次过关，会自",
    "动保存。下次可以从下",
    "一关继续游戏。　　　",
    "６。每玩一次到全部生",
    "命和继续都用光后，下",
    "次玩会增加一次继续机",
    "会。　　　　　　　　", "　", "　",
    "操作说明：　　　　　", "　",
    "方向键上／数字键２：",
    "　　　　　　向上移动",
    "方向键下／数字键８：",
    "　　　　　　向下移动",
    "方向键左／数字键４：",
    "　　　　　　向左移动",
    "方向键右／数字键６：",
    "　　　　　　向右移动",
    "确定键／数字键５：　",
    "　　　　　　　　确认",
    "数字键０：　　　　　",
    "　　　　　超能激光枪",
    "＃，＊　键：　　　　",
    "　　　　　超光能炸弹",
    "右软键：　　　　　　",
    "确定／选择：在游戏中",
    "，暂停游戏返回主菜单",
    "。　　　　　　　　　",
    "左软键：　　　　返回", "　", "　",  "　", "　", "　"
  };

  // 关于
  private String[] aboutLines = {" ",
      "关于。。。　　　　　",
      "七宗罪           　",
      "星海互动娱乐　　　　",
      "　　　　　游戏工作室",
      "  http://www.game-studio.example",
      "Email：　　　　　　　",
      " service@game-studio.example",
      "客服电话：　　　　　",
      "　　　000-0000 0000",
      " ",
      " ",
      " ",
      " "
  };

  /** 页面上总共有多少行 */
  public int lineCount = 0;


  /**
   * 构造函数
   *
   * @param story
   *        如果是故事模式，此处为true；
   */
  public IntroProcess(boolean story)
  {
    context = null;
    canvas = null;
    storyMode = story;
    // lineCount fixes the scroll range: drawPanel shows ten lines, so scrollBy keeps the top line
    // between 0 and lineCount - 10.
    if (storyMode)
    {
      lineCount = storyLines.length;
    }
    else
    {
      lineCount = aboutLines.length;
    }
  }


  /**
   * 初始化
   *
   * @return 初始化是否成功，成功则返回 true，否则返回 false
   */
  private synchronized boolean init()
  {
    // owner is assigned by the host's registProcess after construction, so the context is fetched
    // here rather than in the constructor.
    context = (V09DMK_P5) super.owner;
    canvas = context.canvas;

    needRedraw = true; // 设置是否需要重绘
    // A new array on every run, so the scroll position, key history and next-process choice from
    // an earlier visit start over.
    vars = new int[8];
    vars[5] = 0;
    // State 100 makes the next paint load the background before any transition begins.
    setState(100);
    vars[5] = 2;
    // -1 means no next process yet; getKind keeps looping until this becomes non-negative.
    vars[3] = -1;
    vars[2] = 0;
    vars[7] = 0;
    vars[6] = 0;

    // Dropping the old image array and requesting collection before allocating new slots lets
    // memory held by a previous process be reclaimed first.
    context.tempImg = null; // 暂存区
    System.gc();
    // 初始化
    context.tempImg = new Image[3];

    return true; // 返回成功
  }


  /**
   * 改变状态
   *
   * @param s
   *        指定的新状态
   */
  private synchronized static void setState(int s)
  {
    vars[1] = vars[0];
    vars[0] = s;
  }


  /**
   * 滚动
   *
   * @param offs
   *        移动的行数
   */
  private void scrollBy(int offs)
  {
    // Example with the 14-line about list: the largest top line is 14 - 10 = 4, so scrolling down
    // from 4 stays at 4, and scrolling up from 0 stays at 0.
    vars[7] += offs;
    if (vars[7] < 0)
    {
      vars[7] = 0;
    }
    else if (vars[7] > lineCount - 10)
    {
      vars[7] = lineCount - 10;
    }
  }


  /** 清屏 */
  private void clearScreen(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, context.iCvsWidth, context.iCvsHeight);
  }


  /** 画文字面板 */
  private void drawPanel(Graphics g)
  {
    // A white frame at the edge and at insets 2 through 4 surrounds an area filled 5 pixels in,
    // and the text is then drawn over it in black.
    g.setColor(0);
    g.fillRect(0, 0, context.iCvsWidth, context.iCvsHeight);
    g.setColor(0xffffff);
    g.drawRect(0, 0, context.iCvsWidth, context.iCvsHeight);
    for (int i = 2; i < 5; i++)
    {
      g.drawRect(i, i, context.iCvsWidth - 2 * i, context.iCvsHeight - 2 * i);
    }
    g.setColor(0xff6699);
    g.fillRect(5, 5, context.iCvsWidth - 10, context.iCvsHeight - 10);
    g.setColor(0);
    g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
    // Ten rows from top line vars[7]; anchor 17 is HCENTER|TOP, so each row is centred on x 88,
    // and rows sit 30 pixels apart starting at y 30. The index stays in range only while scrollBy
    // keeps vars[7] at most lineCount - 10.
    for (int i = 0; i < 10; i++)
    {
      g.drawString(storyMode ? storyLines[vars[7] + i] : aboutLines[vars[7] + i],
          88,
          30 + i * 30, 17);
    }

    // Only the story list gets arrows, which fits drawScrollArrows measuring against
    // storyLines.length.
    if (storyMode)
    {
      // 画滚动箭头
      drawScrollArrows(g);
    }

  }


  /**
   * 画滚动箭头
   *
   * @param g
   *        Graphics
   */
  private void drawScrollArrows(Graphics g)
  {
    // Up arrow only when lines are hidden above. Each arrow is four one-pixel bars: first drawn in
    // black one pixel lower and to the right as a shadow, then in red on top.
    if (vars[7] != 0)
    {
      g.setColor(0);
      g.fillRect(87, 192, 2, 1); // 画上箭头
      g.fillRect(86, 193, 4, 1);
      g.fillRect(85, 194, 6, 1);
      g.fillRect(84, 195, 8, 1);
      g.setColor(0xff0000);
      g.fillRect(86, 191, 2, 1);
      g.fillRect(85, 192, 4, 1);
      g.fillRect(84, 193, 6, 1);
      g.fillRect(83, 194, 8, 1);
    }

    // Down arrow while the top line is below its maximum, that is, while more lines remain below.
    if (vars[7] != storyLines.length - 10)
    {
      g.setColor(0); // 画下箭头
      g.fillRect(84, 198, 8, 1);
      g.fillRect(85, 199, 6, 1);
      g.fillRect(86, 200, 4, 1);
      g.fillRect(87, 201, 2, 1);
      g.setColor(0xff0000);
      g.fillRect(83, 197, 8, 1);
      g.fillRect(84, 198, 6, 1);
      g.fillRect(85, 199, 4, 1);
      g.fillRect(86, 200, 2, 1);

    }
  }


  /**
   * 进场过渡，结束后进入浏览状态
   *
   * @param g
   *        Graphics
   */
  private void runEnterState(Graphics g)
  {
    // wipeOut returns true when the wipe completes; only then does browsing (state 2) begin. Until
    // then the panel is drawn under the wipe on each frame.
    if (context.wipeOut(4, 2))
    {
      setState(2);
    }
    drawPanel(g);
    context.drawWipe(g);
  }


  /**
   * 退场过渡，结束后返回进程 0
   *
   * @param g
   *        Graphics
   */
  private void runExitState(Graphics g)
  {
    // When the closing wipe finishes, vars[3] = 0 makes getKind leave its loop and return process
    // 0.
    if (context.wipeIn(4, 2))
    {
      vars[3] = 0;
    }
    drawPanel(g);
    context.drawWipe(g);
  }


  /**
   * 浏览状态
   *
   * @param g
   *        Graphics
   */
  private void runBrowseState(Graphics g)
  {
    drawPanel(g);
  }


  /** 事件响应 */
  private void handleInput()
  {
    // 释放已松开的键：方向键上
    if ((context.iEzOutKey & context.iEzInKey & 0x1000) != 0)
    {
      // A bit set in both words means the key was pressed and then released, and XOR clears it
      // from both. A press and a release that both arrive between two frames are therefore cleared
      // here before being read, and they scroll nothing.
      context.iEzInKey ^= 0x1000;
      context.iEzOutKey ^= 0x1000;
    }

    // 方向键下
    if ((context.iEzOutKey & context.iEzInKey & 0x8000) != 0)
    {
      context.iEzInKey ^= 0x8000;
      context.iEzOutKey ^= 0x8000;
    }

    // 方向键左
    if ((context.iEzOutKey & context.iEzInKey & 0x2000) != 0)
    {
      context.iEzInKey ^= 0x2000;
      context.iEzOutKey ^= 0x2000;
    }

    // 方向键右
    if ((context.iEzOutKey & context.iEzInKey & 0x4000) != 0)
    {
      context.iEzInKey ^= 0x4000;
      context.iEzOutKey ^= 0x4000;
    }

    // 确定键
    if ((context.iEzOutKey & context.iEzInKey & 0x10000) != 0)
    {
      context.iEzInKey ^= 0x10000;
      context.iEzOutKey ^= 0x10000;
    }

    // 数字键2
    if ((context.iEzOutKey & context.iEzInKey & 4) != 0)
    {
      context.iEzInKey ^= 4;
      context.iEzOutKey ^= 4;
    }

    // 数字键8
    if ((context.iEzOutKey & context.iEzInKey & 0x100) != 0)
    {
      context.iEzInKey ^= 0x100;
      context.iEzOutKey ^= 0x100;
    }

    // Only one scroll key is honoured per frame, checked in the order up, down, 2, 8.
    int keys = context.iEzInKey;

    // 方向键上
    if ((keys & 0x1000) != 0)
    {
      // 刚按下时移动一行
      if ((vars[4] & 0x1000) == 0)
      {
        // vars[4] holds the previous frame's keys, so a missing bit there marks the first frame of
        // a press. Trace: the press resets vars[6] to 0. Frame 1 scrolls once and counts to 1,
        // frames 2 to 6 only count, and from frame 7 (vars[6] = 6) it scrolls on every frame.
        scrollBy(-1);
      }

      // 快速计数
      if (vars[6] > 5)
      {
        scrollBy(-1);
      }

      // 按键计数
      if (vars[6] < 100)
      {
        // Capped at 100 so a long hold cannot overflow; any value above 5 keeps fast scrolling on.
        vars[6]++;
      }

    } // 方向键下
    else if ((keys & 0x8000) != 0)
    {
      if ((vars[4] & 0x8000) == 0)
      {
        scrollBy(1);
      }

      // 快速计数
      if (vars[6] > 5)
      {
        scrollBy(1);
      }

      // 按键计数
      if (vars[6] < 100)
      {
        vars[6]++;
      }

    } // 数字键2
    else if ((keys & 4) != 0)
    {
      if ((vars[4] & 4) == 0)
      {
        scrollBy(-1);
      }

      // 快速计数
      if (vars[6] > 5)
      {
        scrollBy(-1);
      }

      // 按键计数
      if (vars[6] < 100)
      {
        vars[6]++;
      }
    } // 数字键8
    else if ((keys & 0x100) != 0)
    {
      if ((vars[4] & 0x100) == 0)
      {
        scrollBy(1);
      }

      // 快速计数
      if (vars[6] > 5)
      {
        scrollBy(1);
      }

      // 按键计数
      if (vars[6] < 100)
      {
        vars[6]++;
      }
    }
    // Kept so the next frame can tell a fresh press from a held key.
    vars[4] = keys;

  }


  /**
   * 主要绘图
   *
   * @param g
   *        绘图的用 Graphics 对象
   */
  public final void paint(Graphics g)
  {
    // 设置绘图中心
    g.translate(-g.getTranslateX(), -g.getTranslateY());

    g.setClip(0, 0, context.iCvsWidth, context.iCvsHeight);

    g.setFont(context.fontSmall);

    // 装入图景
    if (vars[0] == 100)
    {
      // While loading, the screen is only cleared. loadBackground moves to state 0 only once image
      // slot 0 is filled; otherwise the load is tried again on the next paint.
      clearScreen(g);
      loadBackground();
      return;
    }

    // 清除前次画面
    if (needRedraw)
    {
      // needRedraw is set by init and start, so the full clear happens once after (re)starting
      // rather than on every frame.
      clearScreen(g);
      needRedraw = false;
    }

    // 响应输入
    if (vars[0] == 2)
    {
      // Input is consumed only while browsing; keys recorded during the wipes stay in the bit
      // words until then.
      handleInput();
    }

    // 画
    switch (vars[0])
    {

      // 进场过渡
      case 0:
        runEnterState(g);
        break;

      // 退场过渡
      case 1:
        runExitState(g);
        break;

      // 浏览
      case 2:
        runBrowseState(g);
        break;
    }
  }


  /** 当某一个键被按下时的响应 */
  public final void keyPressed(int keyCode)
  {
    int keyState = 0;
    try
    {
      // getGameAction throws IllegalArgumentException for a code that is not a valid key. keyState
      // then stays 0, so only the keyCode checks below can match.
      keyState = canvas.getGameAction(keyCode); // 按键状态
    }
    catch (Exception e)
    {
    }

    // 响应 确定键
    if (keyState == Canvas.FIRE)
    {

      context.iEzInKey |= 0x10000;
    }
    else if (keyState == Canvas.UP)
    { // 响应 方向键上

      context.iEzInKey |= 0x1000;
      // Restarting the hold counter gives each new press the initial delay before fast scrolling.
      vars[6] = 0;
    }
    else if (keyState == Canvas.DOWN)
    { // 响应 方向键下

      context.iEzInKey |= 0x8000;
      vars[6] = 0;
    }
    else if (keyState == Canvas.LEFT)
    { // 响应 方向键左

      context.iEzInKey |= 0x2000;
    }
    else if (keyState == Canvas.RIGHT)
    { // 响应 方向键右

      context.iEzInKey |= 0x4000;
    }
    else if (keyCode == Canvas.KEY_NUM2)
    { // 数字键2
      context.iEzInKey |= 4;
      vars[6] = 0;
    }
    else if (keyCode == Canvas.KEY_NUM8)
    { // 数字键8
      context.iEzInKey |= 0x100;
      vars[6] = 0;
    }

    // 响应 左软键
    if (Math.abs(keyCode) == 21)
    {
      // Left soft key, matched by absolute value so both 21 and -21 count: it plays a sound and
      // starts the exit wipe from whatever state is current.
      context.playMidi(6);

      setState(1);
    }
    canvas.serviceRepaints(); // 强制立即重绘
  }


  /** 当某一个键被释放时的响应 */
  public final void keyReleased(int keyCode)
  {
    int keys = 0;
    try
    {
      keys = canvas.getGameAction(keyCode); // 按键状态
    }
    catch (Exception e)
    {
    }

    // 响应 确定键
    if (keys == Canvas.FIRE && (context.iEzInKey & 0x10000) != 0)
    {
      // A release is recorded only for a key whose press bit is set, so handleInput finds it in
      // both words and clears it on the next browsing frame.
      context.iEzOutKey |= 0x10000;
    }
    else if (keys == Canvas.UP && (context.iEzInKey & 0x1000) != 0)
    { // 响应 方向键上

      context.iEzOutKey |= 0x1000;
      vars[6] = 0;
    }
    else if (keys == Canvas.DOWN && (context.iEzInKey & 0x8000) != 0)
    { // 响应 方向键下

      context.iEzOutKey |= 0x8000;
      vars[6] = 0;
    }

    else if (keys == Canvas.LEFT && (context.iEzInKey & 0x2000) != 0)
    { // 响应 方向键左

      context.iEzOutKey |= 0x2000;
    }
    else if (keys == Canvas.RIGHT && (context.iEzInKey & 0x4000) != 0)
    { // 响应 方向键右

      context.iEzOutKey |= 0x4000;
    }
    else if (keyCode == Canvas.KEY_NUM2 && (context.iEzInKey & 4) != 0)
    { // 数字键2

      context.iEzOutKey |= 4;
      vars[6] = 0;
    }
    else if (keyCode == Canvas.KEY_NUM8 && (context.iEzInKey & 0x100) != 0)
    { // 数字键8

      context.iEzOutKey |= 0x100;
      vars[6] = 0;
    }
  }


  /** 当某一个键被连续按下时的响应 */
  public final void keyRepeated(int keyCode)
  {
  }


  /** 进程开始 */
  public final void start()
  {
    needRedraw = true;
  }


  /** 进程结束 */
  public final void stop()
  {
  }


  /** 预备 */
  public final void prepare()
  {
  }


  /**
   * 运行进程主循环
   *
   * @return 下一个进程编号
   */
  public final int getKind()
  {
    // init runs on every call, so each visit to this process starts again from loading state 100.
    if (init())
    {
      while (true)
      {
        // Nonzero means the frame interval has not yet elapsed, so the loop spins (loopSystemCall
        // yields inside) instead of painting.
        if (context.loopSystemCall() != 0)
        {
          continue;
        }

        if (vars[3] >= 0)
        {
          // Clearing the shared key words and the counter keeps held or half-released keys from
          // carrying into the next process.
          context.iEzInKey = 0;
          context.iEzOutKey = 0;
          vars[6] = 0;
          break;
        }

        context.requestPaint();
      }
      return vars[3];
    }
    return 0;
  }


  /** 装入背景 */
  private void loadBackground()
  {
    // Uses slot 0 of the owner's temporary images; the state advances only once that slot is
    // non-null.
    context.loadTempImage("RECTT", 0);
    if (context.tempImg[0] != null)
    {
      setState(0);

      return;
    }
  }
}
