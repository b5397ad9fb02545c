/*
 * Builds a drawable sprite from a short array whose first entry picks the kind. A rectangle keeps
 * its own size, the two image kinds load a picture and take its size, and the two sheet kinds
 * share a sprite sheet loaded through Game. Changes to position, frame or animation set the redraw
 * flag. paint draws only while that flag is set and the hidden flag is not, then clears it, so
 * each change is drawn once. update steps through a frame list taken from the sheet, and getBounds
 * reports the rectangle of whatever is currently shown.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 屏幕上的精灵：data[0] 为种类，之后是 x, y 与种类的参数
// 100 实心矩形 {x, y, w, h}；103 图片 {x, y, 图片号}；5 背景图 {x, y, 图片号}；
// 2 图集 0 的动画 {x, y}；3 图集 2 的软键 {x, y, 帧}
public class GameSprite
{
    static final int FLAG_HIDDEN = 64;
    static final int FLAG_REDRAW = 256;

    // 菜单与界面共用的背景图
    public static Image background = null;

    public Image image = null;
    public SpriteSheet sheet = null;
    public short x;
    public short y;
    public short baseX;
    public short baseY;

    private final int kind;
    private int width;
    private int height;
    private int color = 0;
    /**
     * Bits are combined in one int. A new sprite starts with only the redraw bit set, so its first
     * paint always draws it.
     */
    private int flags = FLAG_REDRAW;
    private int frame = 0;
    private int[] animation = null;
    private int animationPos = 0;
    private int timesLeft = 0;
    private boolean animationDone = true;

    public GameSprite(short[] data)
    {
        kind = data[0];
        x = data[1];
        y = data[2];
        switch (kind)
        {
            case 100:
                width = data[3];
                height = data[4];
                break;
            case 5:
                image = TextManager.loadImage("/3", data[3]);
                // Kind 5 also replaces the shared background, so the kind-5 sprite built most
                // recently supplies it.
                background = image;
                break;
            case 103:
                image = TextManager.loadImage("/3", data[3]);
                break;
            case 2:
                Game.loadSheet(0);
                sheet = Game.sheets[0];
                break;
            case 3:
                Game.loadSheet(2);
                sheet = Game.sheets[2];
                frame = data[3];
                break;
            default:
                break;
        }
        // Image kinds take their size from the picture, and a rectangle keeps data[3] and data[4].
        // Sheet kinds keep width and height 0, but getBounds takes the sheet path for them and
        // never reads these.
        if (image != null)
        {
            width = image.getWidth();
            height = image.getHeight();
        }
        // The position from the data is kept in baseX and baseY; setPosition moves only x and y.
        baseX = x;
        baseY = y;
    }

    public void setPosition(int x, int y)
    {
        this.x = (short) x;
        this.y = (short) y;
        setFlag(FLAG_REDRAW);
    }

    public void setColor(int color)
    {
        this.color = color;
    }

    public void setFlag(int flag)
    {
        flags |= flag;
    }

    public void clearFlag(int flag)
    {
        flags &= ~flag;
    }

    public boolean hasFlag(int flag)
    {
        return (flags & flag) != 0;
    }

    // 直接显示某一帧（-1 为不显示），停止动画
    public void setAnimation(int frame)
    {
        // Only a real change of frame asks for a redraw, but any running animation is dropped
        // either way.
        if (this.frame != frame)
        {
            setFlag(FLAG_REDRAW);
        }
        this.frame = frame;
        animation = null;
        animationDone = true;
    }

    // 播放图集的第 anim 个动画 times 次，0 为循环不停
    public void playAnimation(int anim, int times)
    {
        // Needs a sheet, so only kinds 2 and 3 can play. The first frame of the list shows at
        // once, and update moves on from position 0.
        animation = sheet.animations[anim];
        animationPos = 0;
        timesLeft = times;
        animationDone = false;
        frame = animation[0];
        setFlag(FLAG_REDRAW);
    }

    public boolean isAnimationDone()
    {
        return animationDone;
    }

    public void update()
    {
        // A sprite showing a fixed frame, or one whose animation is done, keeps its frame.
        if (animation == null || animationDone)
        {
            return;
        }
        animationPos++;
        if (animationPos >= animation.length)
        {
            // Traced with times 2 on a 3-frame list: positions 0, 1, 2 play, and the first wrap
            // leaves timesLeft at 1 and restarts at 0. The second wrap drops it to 0, marks the
            // animation done and stays on the last frame. With times 0 the first test fails, so
            // the list loops forever.
            if (timesLeft > 0 && --timesLeft == 0)
            {
                animationDone = true;
                animationPos = animation.length - 1;
            } else
            {
                animationPos = 0;
            }
        }
        // A redraw is requested only when the frame shown actually changes, so a list that repeats
        // a frame adds no paint.
        if (frame != animation[animationPos])
        {
            frame = animation[animationPos];
            setFlag(FLAG_REDRAW);
        }
    }

    // 只在需要重绘时绘制，画完清除重绘标记
    public void paint(Graphics g, int dx, int dy)
    {
        if (hasFlag(FLAG_HIDDEN) || !hasFlag(FLAG_REDRAW))
        {
            return;
        }
        // The flag is cleared before any branch, so a sprite that matches none of them is also
        // treated as drawn.
        clearFlag(FLAG_REDRAW);
        // Rectangles are picked by kind; the others by what the constructor loaded, with an image
        // taking precedence over a sheet.
        if (kind == 100)
        {
            g.setColor(color);
            g.fillRect(x + dx, y + dy, width, height);
        } else if (image != null)
        {
            g.drawImage(image, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
        } else if (sheet != null)
        {
            sheet.drawFrame(g, frame, x + dx, y + dy, 0);
        }
    }

    // 当前帧的矩形 {x0, y0, x1, y1}
    public int[] getBounds()
    {
        if (sheet != null)
        {
            // A frame of -1 shows nothing, so it gives an empty rectangle at the position.
            // Otherwise the sheet fills a fresh four-int array for that frame placed at x, y.
            if (frame < 0)
            {
                return new int[]{x, y, x, y};
            }
            return sheet.getFrameRect(new int[4], frame, 0, x, y, 0);
        }
        // A rectangle at 10, 20 sized 30 by 5 gives {10, 20, 40, 25}.
        return new int[]{x, y, x + width, y + height};
    }
}
