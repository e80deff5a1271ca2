/*
 * Defines the contract for one screen of the application, which the host MIDlet uses to forward
 * painting, key events and lifecycle events to its current process.
 */
import javax.microedition.lcdui.Graphics;

public abstract class BaseProcess
{
	public ProcessHostMidlet owner = null;
//	プロセス種別の取得
	public abstract int getKind();
//	描画処理
	public abstract void paint(Graphics g);
//	キー入力イベント通知
	public abstract void keyPressed(int keyCode);
//	キー離しイベント通知
	public abstract void keyReleased(int keyCode);
//	キー押しっぱなしイベント通知
	public abstract void keyRepeated(int keyCode);
//	プロセス開始イベント
	public abstract void start();
//	プロセス停止イベント
	public abstract void stop();
//	プロセス前処理
	public abstract void prepare();
}
