/*
 * Builds, shows and starts the game canvas on the first startApp; later startApp calls only resume
 * it, and pauseApp and destroyApp forward to pause and stop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// 程序入口：创建游戏画面并启动帧循环
public class BubbleMidlet extends MIDlet
{
    private GameScreen screen = null;

    protected void startApp()
    {
        if (screen == null)
        {
            Display display = Display.getDisplay(this);
            screen = new GameScreen(this, display);
            screen.init();
            screen.setFullScreenMode(true);
            display.setCurrent(screen);
            // Started last, so the loop thread begins with input reset and full-screen mode
            // already set.
            screen.start();
        } else
        {
            screen.resume();
        }
    }

    protected void pauseApp()
    {
        screen.pause();
    }

    protected void destroyApp(boolean unconditional)
    {
        screen.stop();
    }
}
