/*
 * Runs a fixed-rate game loop on its own thread. Each pass moves input gathered by the event
 * thread into the current frame, calls the subclass's tick to draw into an off-screen image
 * through screenGraphics, and then repaints; paint copies that image to the screen. Key and
 * pointer events arrive as pending bits and flags guarded by inputLock. beginFrame publishes them
 * and endFrame clears the one-frame press state, so the press queries are meant to be read inside
 * tick. Static helpers read resource streams, split a package's sheets.txt into numbered sections
 * cached in entries, and pack ints big-endian into save arrays. Setting state to -1 ends the loop
 * and destroys the owning MIDlet.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// 画布基类：帧循环、离屏缓冲、按键与触屏状态、资源包、存档读写
public abstract class BaseCanvas extends Canvas implements Runnable
{
    /**
     * Set by the constructor to the most recently built canvas.
     */
    public static BaseCanvas instance = null;
    // 游戏状态，-1 结束循环并退出
    public static int state = 0;
    /**
     * Graphics of the off-screen image, not of the display; tick and the static draw helpers draw
     * here, and paint copies the result.
     */
    public static Graphics screenGraphics = null;

    /**
     * The constructor reads these once to size the off-screen image, so changes made after
     * construction only affect code that reads them live.
     */
    static int screenWidth = 176;
    static int screenHeight = 220;
    /**
     * The frame budget is 1000 / targetFps ms (30 gives 33 ms), so this must not be zero.
     */
    private static int targetFps = 30;
    /**
     * Milliseconds after resume during which the loop keeps skipping frames.
     */
    private static int pauseDelay = 0;
    private static boolean soundOn = true;

    // 资源包条目（帧表），键为 "包/编号"，如 "/0/13"
    private static final Hashtable entries = new Hashtable();

    // 按键表：keyCodes[i] 对应游戏按键 gameKeys[i]
    private static final int[] keyCodes = new int[32];
    /**
     * Entries are bit positions in the key masks, so game keys must be in 0..31.
     */
    private static final int[] gameKeys = new int[32];
    private static final boolean[] keyRepeats = new boolean[32];
    /**
     * Index of the next free slot in the three key tables.
     */
    private static int keyMapSize = 0;

    // 按键位（1 << 游戏按键）：pending 为尚未进入帧的按下，pressed 为本帧的按下，down 为按住
    private static int keysPending = 0;
    private static int keysPressed = 0;
    private static int keysDown = 0;

    // 事件线程与帧循环之间的输入锁
    private static final Object inputLock = new Object();
    // 触屏：按下只在一帧内有效，松开保留到被取走或下一次按下
    private static boolean pressPending = false;
    private static boolean releasePending = false;
    /**
     * Frame-visible copies of the pending flags, written only by beginFrame, endFrame and
     * clearPointer.
     */
    private static boolean pointerPress = false;
    private static boolean pointerRelease = false;
    private static boolean pointerDown = false;
    private static int pressX;
    private static int pressY;
    private static int releaseX;
    private static int releaseY;
    /**
     * Current pointer position, updated by press and by drag while the pointer is down.
     */
    private static int pointerX;
    private static int pointerY;

    /**
     * Notified only when the loop ends with state at -1.
     */
    private final MIDlet owner;
    private final Image screenImage;
    /**
     * Volatile because these are written from the event thread and read by the loop thread.
     */
    private volatile boolean running = false;
    private volatile boolean paused = false;
    /**
     * Wall-clock time before which frames are skipped; 0 lets frames run at once.
     */
    private volatile long resumeTime = 0L;

    /**
     * owner must be a MIDlet, or the cast throws. The constructor also resets state to 0 and sizes
     * the off-screen image from the current screen fields.
     */
    public BaseCanvas(Object owner, Object extra)
    {
        this.owner = (MIDlet) owner;
        instance = this;
        state = 0;
        screenImage = Image.createImage(screenWidth, screenHeight);
        screenGraphics = screenImage.getGraphics();
    }

    /**
     * Called once per frame on the loop thread while the canvas lock is held, between beginFrame
     * and endFrame; it should draw into screenGraphics.
     */
    public abstract void tick();

    /**
     * Empties the key map and all input state, so any mapKey calls must come after this.
     */
    public void init()
    {
        clearKeyMap();
        resetInput();
    }

    /**
     * The off-screen image only takes this size if the value is set before a canvas is
     * constructed.
     */
    public static final void setScreenWidth(int width)
    {
        screenWidth = width;
    }

    public static final void setScreenHeight(int height)
    {
        screenHeight = height;
    }

    public static final void setTargetFps(int fps)
    {
        targetFps = fps;
    }

    public static final void setPauseDelay(int delay)
    {
        pauseDelay = delay;
    }

    public static final void setSoundOn(boolean on)
    {
        soundOn = on;
    }

    public static final boolean isSoundOn()
    {
        return soundOn;
    }

    /**
     * Starts a new loop thread on every call. running is set first so that the loop's first check
     * passes.
     */
    public void start()
    {
        running = true;
        new Thread(this).start();
    }

    /**
     * The loop exits after its current pass; unless state is -1, the owner is not destroyed.
     */
    public void stop()
    {
        running = false;
    }

    public void pause()
    {
        paused = true;
    }

    public void resume()
    {
        paused = false;
        // For example, with a delay of 500, frames stay skipped for half a second after
        // showNotify.
        resumeTime = System.currentTimeMillis() + pauseDelay;
    }

    /**
     * Taking the canvas lock makes this wait for a frame already inside beginFrame..endFrame to
     * finish.
     */
    protected void hideNotify()
    {
        synchronized (this)
        {
            pause();
        }
    }

    protected void showNotify()
    {
        synchronized (this)
        {
            resume();
        }
    }

    public void run()
    {
        // Runs until stop clears running or the game sets state to -1.
        while (running && state != -1)
        {
            long start = System.currentTimeMillis();
            // While paused, or before resumeTime, the loop still sleeps each pass but does no
            // frame work.
            if (!paused && start >= resumeTime)
            {
                synchronized (this)
                {
                    beginFrame();
                    tick();
                    endFrame();
                }
                repaint();
                // serviceRepaints blocks until the pending paint has run, so the next tick cannot
                // draw into the image while it is still being copied.
                serviceRepaints();
            }
            // At 30 fps the budget is 33 ms. A 20 ms frame sleeps 13 ms; a 40 ms frame gives -7,
            // so the loop sleeps 1 ms instead.
            long wait = 1000 / targetFps - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e)
            {
            }
        }
        // State -1 is the only path to notifyDestroyed; stop alone leaves the MIDlet alive.
        if (state == -1)
        {
            owner.notifyDestroyed();
        }
    }

    protected void paint(Graphics g)
    {
        g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // ===== 按键 =====
    public static final void clearKeyMap()
    {
        // Drops only the mappings; key bits that are already set stay until clearKeys.
        keyMapSize = 0;
    }

    // repeat 为 true 时按住不放的重复事件也算一次按下
    public static final void mapKey(boolean repeat, int code, int key)
    {
        // Appends without looking for an existing code. keyIndex returns the first match, so a
        // later mapping of the same code is never reached. The tables hold at most 32 mappings.
        keyCodes[keyMapSize] = code;
        gameKeys[keyMapSize] = key;
        keyRepeats[keyMapSize] = repeat;
        keyMapSize++;
    }

    /**
     * Linear search; -1 means the code is unmapped, and the key handlers then ignore the event.
     */
    private static int keyIndex(int code)
    {
        for (int i = 0; i < keyMapSize; i++)
        {
            if (keyCodes[i] == code)
            {
                return i;
            }
        }
        return -1;
    }

    public void keyPressed(int keyCode)
    {
        int i = keyIndex(keyCode);
        if (i >= 0)
        {
            synchronized (inputLock)
            {
                // Sets both the one-shot pending bit and the held bit.
                keysPending |= 1 << gameKeys[i];
                keysDown |= 1 << gameKeys[i];
            }
        }
    }

    public void keyRepeated(int keyCode)
    {
        int i = keyIndex(keyCode);
        if (i >= 0 && keyRepeats[i])
        {
            synchronized (inputLock)
            {
                // Only the one-shot bit is set, because the held bit is already set from
                // keyPressed.
                keysPending |= 1 << gameKeys[i];
            }
        }
    }

    public void keyReleased(int keyCode)
    {
        int i = keyIndex(keyCode);
        if (i >= 0)
        {
            synchronized (inputLock)
            {
                // Only the held bit is cleared. A press still pending survives, so a tap shorter
                // than one frame is still seen by the next frame.
                keysDown &= ~(1 << gameKeys[i]);
            }
        }
    }

    /**
     * Only true during tick, since endFrame clears keysPressed after each frame.
     */
    public static final boolean isKeyPressed(int key)
    {
        return (keysPressed & (1 << key)) != 0;
    }

    public static final boolean isKeyDown(int key)
    {
        return (keysDown & (1 << key)) != 0;
    }

    // 任意键，或一次点击
    public static final boolean anyKeyPressed()
    {
        // pointerRelease stays true until clearPointer or the next press, so a tap keeps matching
        // here in later frames unless its consumer clears it.
        return keysPressed != 0 || pointerRelease;
    }

    /**
     * Each direction and fire accepts either of two game key numbers, so two mapKey codes can
     * drive one action.
     */
    public static final boolean firePressed()
    {
        return isKeyPressed(5) || isKeyPressed(11);
    }

    public static final boolean leftPressed()
    {
        return isKeyPressed(3) || isKeyPressed(10);
    }

    public static final boolean rightPressed()
    {
        return isKeyPressed(4) || isKeyPressed(12);
    }

    public static final boolean upPressed()
    {
        return isKeyPressed(1) || isKeyPressed(8);
    }

    public static final boolean downPressed()
    {
        return isKeyPressed(2) || isKeyPressed(14);
    }

    /**
     * Also clears held keys, so a key still physically held reads as up until it is pressed again.
     */
    public static final void clearKeys()
    {
        synchronized (inputLock)
        {
            keysPending = 0;
            keysPressed = 0;
            keysDown = 0;
        }
    }

    // ===== 触屏 =====
    protected void pointerPressed(int x, int y)
    {
        // A new press cancels any release not yet taken by a frame and starts a new gesture.
        synchronized (inputLock)
        {
            pressPending = true;
            releasePending = false;
            pointerDown = true;
            pressX = x;
            pressY = y;
            pointerX = x;
            pointerY = y;
        }
    }

    protected void pointerDragged(int x, int y)
    {
        // Ignored unless a press is active, so after clearPointer a drag no longer moves
        // pointerX/pointerY.
        if (pointerDown)
        {
            pointerX = x;
            pointerY = y;
        }
    }

    protected void pointerReleased(int x, int y)
    {
        synchronized (inputLock)
        {
            // 被 clearPointer 取消的手势，其松开不再计入
            if (pointerDown)
            {
                releasePending = true;
                releaseX = x;
                releaseY = y;
            }
            pointerDown = false;
        }
    }

    /**
     * The rectangle is half-open. With x = 0 and w = 22 it covers 0..21, so px = 22 falls in the
     * next cell.
     */
    private static boolean inside(int px, int py, int x, int y, int w, int h)
    {
        return px >= x && py >= y && px < x + w && py < y + h;
    }

    public static final boolean pointerPressedIn(int x, int y, int w, int h)
    {
        // True only in the frame in which the press was published.
        return pointerPress && inside(pressX, pressY, x, y, w, h);
    }

    public static final boolean pointerReleasedIn(int x, int y, int w, int h)
    {
        // True from the frame the release is published until clearPointer or the next press.
        return pointerRelease && inside(releaseX, releaseY, x, y, w, h);
    }

    // 按住（本帧按下的也算，即使已经松开）且位于矩形内
    public static final boolean pointerInside(int x, int y, int w, int h)
    {
        return (pointerDown || pointerPress) && inside(pointerX, pointerY, x, y, w, h);
    }

    public static final void clearPointer()
    {
        synchronized (inputLock)
        {
            pressPending = false;
            releasePending = false;
            pointerPress = false;
            pointerRelease = false;
            // Clearing pointerDown also makes pointerReleased ignore the release of the current
            // gesture.
            pointerDown = false;
        }
    }

    public static final void resetInput()
    {
        clearKeys();
        clearPointer();
    }

    // 帧开始：事件线程收到的输入进入本帧
    private static void beginFrame()
    {
        synchronized (inputLock)
        {
            // Each pending press moves into this frame's bits and is then cleared, so one frame
            // sees it.
            keysPressed |= keysPending;
            keysPending = 0;
            // A new press hides the previous release. If a whole tap arrived since the last frame,
            // the press clears pointerRelease and the following block sets it again, so both are
            // visible in this frame.
            if (pressPending)
            {
                pointerPress = true;
                pointerRelease = false;
                pressPending = false;
            }
            if (releasePending)
            {
                pointerRelease = true;
                releasePending = false;
            }
        }
    }

    private static void endFrame()
    {
        // pointerRelease is left set here on purpose; only a new press or clearPointer removes it.
        synchronized (inputLock)
        {
            keysPressed = 0;
            pointerPress = false;
        }
    }

    // ===== 资源包 =====
    // 读入资源包的帧表 sheets.txt：每段以 "s 编号" 开头，按 "包/编号" 存入 entries
    public static final void loadPackage(String name)
    {
        // Decoded with the platform default charset. For "s 1\nabc\ns 2\nxyz" the first pass finds
        // "\ns " at 7, stores "s 1\nabc\n" under name/1, and moves start to 8; the second pass has
        // no further header and stores "s 2\nxyz" under name/2. Each header line must end with a
        // newline, and a repeated number replaces the earlier section.
        String text = new String(readEntry(name + "/sheets.txt"));
        int start = text.indexOf("s ");
        while (start >= 0)
        {
            int end = text.indexOf("\ns ", start);
            String section = text.substring(start, end < 0 ? text.length() : end + 1);
            int number = Integer.parseInt(section.substring(2, section.indexOf('\n')).trim());
            entries.put(name + "/" + number, section);
            start = end < 0 ? -1 : end + 1;
        }
    }

    // 资源包中编号为 index 的帧表，包尚未读入时先读入
    static final String packageEntry(String name, int index)
    {
        // Loads the whole package on a miss. Returns null if the number is still not present after
        // loading.
        if (entries.get(name + "/" + index) == null)
        {
            loadPackage(name);
        }
        return (String) entries.get(name + "/" + index);
    }

    // 文字包：当前语言的那一份并入字符串表
    public static final void loadTextPackage(String name)
    {
        // The file read is name + "/" + TextManager.language + ".txt".
        TextManager.readStrings(readEntry(name + "/" + TextManager.language + ".txt"));
    }

    static final byte[] readEntry(String path)
    {
        // Returns null if the resource is absent or reading throws. The resource is read in 1 KB
        // chunks until read reports the end.
        InputStream in = BaseCanvas.class.getResourceAsStream(path);
        if (in == null)
        {
            return null;
        }
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e)
        {
            return null;
        }
    }

    // ===== 存档（大端）=====
    public static final void writeByte(byte[] data, int offset, int value)
    {
        // Keeps only the low 8 bits of value.
        data[offset] = (byte) value;
    }

    public static final void writeInt(byte[] data, int offset, int value)
    {
        // Big-endian, four bytes: 0x01020304 becomes 01 02 03 04 starting at offset.
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    public static final byte readByte(byte[] data, int offset)
    {
        // Java bytes are signed, so a stored 200 comes back as -56.
        return data[offset];
    }

    public static final int readInt(byte[] data, int offset)
    {
        // The top byte is not masked because shifting by 24 already fills the high bits; the lower
        // three are masked to stop sign extension. Bytes FF FF FF FE give -2.
        return (data[offset] << 24) | ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8)
                | (data[offset + 3] & 0xff);
    }
}
