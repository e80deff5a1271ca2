/*
 * Hosts up to six processes, indexed by kind, and runs one at a time on a single background
 * thread. run keeps calling the current process's getKind, which blocks in that process's own loop
 * and returns the next kind; a registered kind becomes current, and anything else leaves the same
 * process to run again. loopSystemCall paces those loops at one frame per waitTime milliseconds.
 */
import javax.microedition.midlet.MIDlet;

public abstract class ProcessHostMidlet extends MIDlet implements Runnable
{

  public static final byte KEY_RIGHTPAD = 22;

  // 主线程
  private Thread mainThread = null;

  // 循环的等待时间
  private int waitTime = 125;

  // 上次循环时间
  private long lastTick = 0;

  // 已注册的进程
  private BaseProcess[] processes = new BaseProcess[6];

  // 当前进程
  private BaseProcess currentProcess = null;


  public ProcessHostMidlet()
  {
    // 初始化
    for (int i = 0; i < processes.length; i++)
    {
      processes[i] = null;
    }
    currentProcess = null;
  }


  /**
   * 设置等待时间
   *
   * @param waitTime
   *        等待时间
   */
  public void setWaitTime(int waitTime)
  {
    this.waitTime = waitTime;
  }


  /**
   * 注册进程
   *
   * @param kind
   *        进程标志
   */
  public boolean registProcess(int kind, BaseProcess process)
  {
    // Kinds outside 0..5 are refused. Registering a kind again replaces the earlier process, and
    // process must be non-null because its owner is assigned here.
    if (kind < 0 || kind >= processes.length)
    { return false; }

    processes[kind] = process;
    processes[kind].owner = this;

    return true;
  }


  /**
   * 设置当前进程
   *
   * @param kind
   *        进程标志
   */
  public boolean setCurrentProcess(int kind)
  {
    // 如果进程类型不存在 返回
    if (kind < 0 || kind >= processes.length)
    { return false; }

    if (processes[kind] == null)
    { return false; }

    currentProcess = processes[kind];

    return true;
  }


  /** 取得现行进程 */
  public BaseProcess getCurrentProcess()
  {
    return currentProcess;
  }


  /** 发动主线 */
  public void startMainThread()
  {
    // run dereferences currentProcess, so setCurrentProcess must have succeeded before this is
    // called.
    if (mainThread == null)
    {
      mainThread = new Thread(this);
      mainThread.start();
    }
  }


  /** 系统处理：未到等待时间返回 -1，否则返回 0 */
  public int loopSystemCall()
  {
    // Example with the default of 125 ms: calls made 40 ms and 100 ms after the last tick return
    // -1, and a call at 130 ms returns 0 and restarts the interval.
    Thread.yield();
    long now = System.currentTimeMillis();
    long diff = now - lastTick;
    if (diff < waitTime)
    {
      return -1;
    }
    lastTick = System.currentTimeMillis();

    return 0;
  }


  /** 主要动作 */
  public void run()
  {
    while (true)
    {
      int kind = 0;
      // Because setCurrentProcess ignores unknown kinds, a negative or unregistered result calls
      // the same process's getKind again.
      if ((kind = currentProcess.getKind()) >= 0)
      {
        setCurrentProcess(kind);
      }
    }
  }

}
