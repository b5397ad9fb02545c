/*
 * Parses a text frame table into frame rectangles and animation sequences over one shared image.
 * It then draws frames either straight from that image or, once a palette index is set, from a
 * recoloured copy cached per frame and palette. The constructor fills both tables before any
 * drawing, and setPalette changes state that every later drawFrame call shares. getFrameRect
 * mirrors the anchor rules used when drawing, so callers can get a frame's placed bounds without
 * drawing it.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 图集：一张图片与帧表（每帧 x y w h）、动画（帧序列）和调色板
public class SpriteSheet
{
    private final Image image;
    private final int[][] frames;
    final int[][] animations;
    // 调色板 p 的颜色；setPalette(p) 之后帧中不透明的像素按明暗染成该颜色
    final int[] paletteColors = new int[16];
    /**
     * The value -1 means no palette, and frames are drawn directly from the source image.
     */
    private int palette = -1;
    /**
     * Maps frame*16+palette to the recoloured image, so each pair is built once and then reused.
     */
    private final Hashtable recoloured = new Hashtable();

    // 帧表每行 "f x y w h"（帧）或 "a 帧 帧 ..."（动画）
    public SpriteSheet(Image image, String text)
    {
        this.image = image;
        Vector frameList = new Vector();
        Vector animationList = new Vector();
        Vector lines = TextManager.split(text, '\n');
        for (int i = 0; i < lines.size(); i++)
        {
            String line = (String) lines.elementAt(i);
            // Lines with any other prefix, including blank lines, are ignored.
            if (line.startsWith("f "))
            {
                frameList.addElement(numbers(line));
            } else if (line.startsWith("a "))
            {
                animationList.addElement(numbers(line));
            }
        }
        // Frame and animation indices are positions in these arrays, in the order the lines appear
        // in the text.
        frames = new int[frameList.size()][];
        frameList.copyInto(frames);
        animations = new int[animationList.size()][];
        animationList.copyInto(animations);
    }

    // 行首字母之后的整数
    private static int[] numbers(String line)
    {
        // substring(2) drops the letter and its space; two spaces in a row would give an empty
        // word, and parseInt would throw on it.
        Vector words = TextManager.split(line.substring(2).trim(), ' ');
        int[] values = new int[words.size()];
        for (int i = 0; i < values.length; i++)
        {
            values[i] = Integer.parseInt((String) words.elementAt(i));
        }
        return values;
    }

    public int frameWidth(int frame)
    {
        return frames[frame][2];
    }

    public int frameHeight(int frame)
    {
        return frames[frame][3];
    }

    public void setPalette(int palette)
    {
        this.palette = palette;
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int anchor)
    {
        drawFrame(g, frame, 0, x, y, anchor);
    }

    public void drawFrame(Graphics g, int frame, int transform, int x, int y, int anchor)
    {
        // A negative frame index draws nothing instead of throwing.
        if (frame < 0)
        {
            return;
        }
        int[] f = frames[frame];
        if (palette < 0)
        {
            g.drawRegion(image, f[0], f[1], f[2], f[3], transform, x, y, anchor);
        } else
        {
            // The recoloured image holds only this frame, so its source region starts at 0,0.
            g.drawRegion(recolour(frame), 0, 0, f[2], f[3], transform, x, y, anchor);
        }
    }

    // 帧在 (x, y) 按锚点放置后的矩形 {x0, y0, x1, y1}；转置 4..7 交换宽高
    public int[] getFrameRect(int[] out, int frame, int transform, int x, int y, int anchor)
    {
        int w = frames[frame][2];
        int h = frames[frame][3];
        // Transforms 4 to 7 include a quarter turn, so the placed width and height swap.
        if (transform >= 4)
        {
            w = frames[frame][3];
            h = frames[frame][2];
        }
        // HCENTER wins over RIGHT and VCENTER over BOTTOM; for example, a 20x10 frame at (50,50)
        // with HCENTER|BOTTOM gives {40,40,60,50}.
        if ((anchor & Graphics.HCENTER) != 0)
        {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= h;
        }
        out[0] = x;
        out[1] = y;
        out[2] = x + w;
        out[3] = y + h;
        return out;
    }

    private Image recolour(int frame)
    {
        // Packs frame and palette into one key, which relies on palette being below 16 as
        // paletteColors has 16 slots; frame 3 with palette 2 gives key 50.
        Integer key = new Integer(frame * 16 + palette);
        Image result = (Image) recoloured.get(key);
        if (result == null)
        {
            int[] f = frames[frame];
            int[] pixels = new int[f[2] * f[3]];
            // The scan length equals the frame width, so pixels holds the frame row by row.
            image.getRGB(pixels, 0, f[2], f[0], f[1], f[2], f[3]);
            int color = paletteColors[palette];
            for (int i = 0; i < pixels.length; i++)
            {
                int alpha = pixels[i] & 0xff000000;
                // Fully transparent pixels are left unchanged.
                if (alpha != 0)
                {
                    // The brightest channel is the shade, and each palette channel is scaled by
                    // shade/255; for example, shade 128 on colour 0xff8000 gives 0x804000, keeping
                    // the pixel's alpha.
                    int shade = Math.max(pixels[i] >> 16 & 0xff, Math.max(pixels[i] >> 8 & 0xff, pixels[i] & 0xff));
                    pixels[i] = alpha | ((color >> 16 & 0xff) * shade / 255) << 16
                            | ((color >> 8 & 0xff) * shade / 255) << 8 | (color & 0xff) * shade / 255;
                }
            }
            // Passing true keeps the alpha channel, so transparent pixels stay transparent.
            result = Image.createRGBImage(pixels, f[2], f[3], true);
            recoloured.put(key, result);
        }
        return result;
    }
}
