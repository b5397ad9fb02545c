/*
 * Starts the game's MIDlet in MicroEmulator's headless host and acts like a player. key and tap
 * send a press and a release to the current display with short pauses. tapEntry, tapSoftkey and
 * tapGroup work out where to touch from Menu, GameScreen and Game. waitFor polls the static
 * BaseCanvas.state until the wanted screen appears, so tests follow each action with a wait for
 * the screen it should open. field and pixel read private state and the off-screen buffer by
 * reflection.
 */
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// 测试用：在 MicroEmulator 的无界面主机中启动游戏，像玩家一样按键、点击，等待状态
public class Phone
{
    /**
     * Raw key codes for the soft keys, sent to the display unchanged.
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    // 启动真实的 MIDlet；fileRms 为 true 时存档写在 home 目录下，重启后还在
    static void start(String... options) throws Exception
    {
        // The temporary home is made once per JVM, so a second start in the same run finds the
        // file store written by the first.
        if (System.getProperty("phone.home") == null)
        {
            System.setProperty("phone.home", Files.createTempDirectory("home").toString());
            System.setProperty("user.home", System.getProperty("phone.home"));
        }
        // Caller options come first, then the system class loader flag and the MIDlet class name.
        String[] args = Arrays.copyOf(options, options.length + 2);
        args[options.length] = "--usesystemclassloader";
        args[options.length + 1] = "BubbleMidlet";
        Headless.main(args);
        // Returns once the first screen, state 0, is reached.
        waitFor(0);
    }

    // 首次启动直到主菜单（英语，声音关）
    static void toMainMenu()
    {
        waitFor(1);
        key(fire());
        waitFor(2);
        key(fire());
        waitFor(3);
        key(fire());
        waitFor(4);
    }

    // 主菜单：退出 > 是，MIDlet 结束
    static void quitFromMainMenu()
    {
        key(code(Canvas.UP));
        key(fire());
        waitFor(13);
        key(code(Canvas.DOWN));
        // 按下即退出，松开时 MIDlet 可能已结束
        display().keyPressed(fire());
        // -1 is the state the tests wait for once the game has ended.
        waitFor(-1);
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static int code(int gameAction)
    {
        return BaseCanvas.instance.getKeyCode(gameAction);
    }

    static int fire()
    {
        return code(Canvas.FIRE);
    }

    static void key(int keyCode)
    {
        display().keyPressed(keyCode);
        sleep(100);
        display().keyReleased(keyCode);
        sleep(100);
    }

    static void tap(int x, int y)
    {
        display().pointerPressed(x, y);
        sleep(100);
        display().pointerReleased(x, y);
        sleep(150);
    }

    // 点击菜单的第 i 项
    static void tapEntry(int i) throws Exception
    {
        // Rows start at Menu.top and are rowHeight tall, and x 88 is the middle of the 176-pixel
        // screen. With top 60 and rowHeight 20, entry 2 is tapped at y 60 + 40 + 10 = 110.
        int top = (Integer) field(Menu.class, "top");
        int rowHeight = (Integer) field(Menu.class, "rowHeight");
        tap(88, top + i * rowHeight + rowHeight / 2);
    }

    // 快速点击左 (0) / 右 (1) 软键：按下与松开常落在同一帧
    static void tapSoftkey(int side)
    {
        int[] bounds = GameScreen.sideSprites[side].getBounds();
        // Touches the centre of the sprite's current bounds.
        display().pointerPressed((bounds[0] + bounds[2]) / 2, (bounds[1] + bounds[3]) / 2);
        display().pointerReleased((bounds[0] + bounds[2]) / 2, (bounds[1] + bounds[3]) / 2);
        sleep(150);
    }

    // 点击最大（largest）或最小的可消除组，返回组的大小
    static int tapGroup(boolean largest)
    {
        int best = -1;
        for (int i = 0; i < Game.board.length; i++)
        {
            int size = Game.groupSize(i);
            // Cells in groups smaller than two are skipped. Strict comparison keeps the first cell
            // found with the best size.
            if (size >= 2 && (best < 0 || (largest ? size > Game.groupSize(best) : size < Game.groupSize(best))))
            {
                best = i;
            }
        }
        int size = Game.groupSize(best);
        // Cell 19 is tapped at (3 × 22 + 11, 2 × 22 + 11) = (77, 55).
        tap(best % 8 * 22 + 11, best / 8 * 22 + 11);
        return size;
    }

    // 简介 -> 加载，加载完成（进度条隐藏）后按键 -> 游戏
    static void startLevel() throws Exception
    {
        waitFor(15);
        key(fire());
        waitFor(9);
        // Loading accepts a key once element 1 of loadingSprites is hidden, and key 1 then starts
        // play (10).
        while (!((GameSprite[]) field(GameScreen.class, "loadingSprites"))[1].hasFlag(GameSprite.FLAG_HIDDEN))
        {
            sleep(50);
        }
        key(Canvas.KEY_NUM1);
        waitFor(10);
    }

    static Object field(Class owner, String name) throws Exception
    {
        return field(owner, null, name);
    }

    static Object field(Class owner, Object object, String name) throws Exception
    {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        // With a null object this reads a static field.
        return f.get(object);
    }

    // 离屏缓冲中 (x, y) 的颜色
    static int pixel(int x, int y) throws Exception
    {
        Field f = BaseCanvas.class.getDeclaredField("screenImage");
        f.setAccessible(true);
        int[] rgb = new int[1];
        ((Image) f.get(BaseCanvas.instance)).getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    // 等到进入状态 s 并初始化完（几帧之后）
    static void waitFor(int s)
    {
        // Gives up after 15 s with an AssertionError naming the current state. It also keeps
        // waiting until BaseCanvas.instance is set.
        long end = System.currentTimeMillis() + 15000;
        while (BaseCanvas.state != s || BaseCanvas.instance == null)
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("state " + BaseCanvas.state + " instead of " + s);
            }
            sleep(20);
        }
        sleep(200);
    }

    static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        } catch (InterruptedException e)
        {
            // Interruption is rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
