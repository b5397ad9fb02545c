/*
 * Holds all text state as statics: the string table of the loaded language, a single medium system
 * font, one scrolling-text region and a cache of decoded images. loadLanguage fills the string
 * table from a numbered-entry text resource, and getString returns an empty string for anything
 * missing. All text drawing goes through drawString, which applies anchors itself from the font
 * metrics and then always draws top-left. The wrapping and scrolling functions build on split and
 * wrap. Text passed to drawLines or initScrollText must already be wrapped.
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 文字：语言表、字体、换行、滚动文字与图片缓存
public class TextManager
{
    // 当前语言的字符串表（按编号）
    public static String[] labels = null;
    /**
     * Stays -1 until loadLanguage runs, then holds the index of the loaded language.
     */
    public static int language = -1;
    // 系统字体只画字形，文字背后不需要擦除
    public static boolean transparentText = true;

    private static final int TEXT_COLOR = 0xffffff;
    /**
     * Only index 0 exists, so loadFont, setFont and lineHeight throw for any other index.
     */
    private static final Font[] fonts = new Font[1];
    private static Font font = null;
    /**
     * Set by wrapText and read by lineCount, so lineCount reports only the most recently wrapped
     * text.
     */
    private static int lastLineCount = 0;

    // 滚动文字：行、区域与当前偏移
    private static Vector scrollLines = null;
    private static int scrollX;
    private static int scrollY;
    private static int scrollWidth;
    private static int scrollHeight;
    private static int scrollOffset;

    private static final Hashtable images = new Hashtable();

    public static final void loadLanguage(int index)
    {
        // A fresh table drops the previous language's strings; an entry numbered 64 or higher
        // makes readStrings throw.
        labels = new String[64];
        language = index;
        readStrings(BaseCanvas.readEntry("/1/" + index + ".txt"));
    }

    public static final boolean isLanguageLoaded()
    {
        return labels != null;
    }

    // 每行 "编号=文字"，文字中的 \n 为换行
    static final void readStrings(byte[] data)
    {
        String text;
        try
        {
            // If UTF-8 decoding fails, the method returns and the table stays as it was.
            text = new String(data, "UTF-8");
        } catch (IOException e)
        {
            return;
        }
        Vector lines = split(text, '\n');
        for (int i = 0; i < lines.size(); i++)
        {
            // Trimming also strips a trailing carriage return, so CRLF files parse the same way.
            String line = ((String) lines.elementAt(i)).trim();
            int mark = line.indexOf('=');
            // Lines with no '=' or starting with '=' are skipped; an id that is not a number
            // throws NumberFormatException.
            if (mark > 0)
            {
                int id = Integer.parseInt(line.substring(0, mark).trim());
                // The two-character sequence backslash-n becomes a real newline; a later line with
                // the same id overwrites the earlier one.
                labels[id] = replace(line.substring(mark + 1), "\\n", "\n");
            }
        }
    }

    public static final String getString(int id)
    {
        // Never returns null, so the result can be measured or drawn directly.
        if (labels == null || id < 0 || id >= labels.length || labels[id] == null)
        {
            return "";
        }
        return labels[id];
    }

    // ===== 字体 =====
    public static final void loadFont(int index)
    {
        if (fonts[index] == null)
        {
            fonts[index] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        }
        // The first font loaded becomes the current font if none is set yet.
        if (font == null)
        {
            font = fonts[index];
        }
    }

    public static final void setFont(int index)
    {
        loadFont(index);
        font = fonts[index];
    }

    public static final int fontHeight()
    {
        loadFont(0);
        return font.getHeight();
    }

    public static final int lineHeight(int index)
    {
        loadFont(index);
        // Adds one pixel of spacing between lines.
        return fonts[index].getHeight() + 1;
    }

    // 锚点：水平 1 居中 / 8 右，垂直 2 居中 / 32 底部，其余为左上
    public static final void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        loadFont(0);
        // For example, a 40-pixel-wide string centred at x=100 starts at x=80.
        if ((anchor & Graphics.HCENTER) != 0)
        {
            x -= font.stringWidth(s) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= font.stringWidth(s);
        }
        if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= font.getHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= font.getHeight();
        }
        g.setFont(font);
        g.setColor(TEXT_COLOR);
        // The position is already adjusted, so the anchor passed on is always top-left.
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // 按宽度换行后逐行绘制，垂直锚点作用于整段文字
    public static final void drawWrapped(String s, Graphics g, int width, int x, int y, int anchor)
    {
        Vector lines = split(wrap(s, width), '\n');
        // The whole block is measured once for the vertical anchor; with a 14-pixel font, three
        // lines are 45 pixels high, so when centred at y=100 they start at y=78.
        int height = lines.size() * lineHeight(0);
        if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= height;
        }
        // Only the horizontal bits go to drawString, because the vertical offset is already
        // applied.
        int horizontal = anchor & (Graphics.HCENTER | Graphics.RIGHT);
        for (int i = 0; i < lines.size(); i++)
        {
            drawString(g, (String) lines.elementAt(i), x, y + i * lineHeight(0), horizontal);
        }
    }

    public static final String wrapText(String s, int width)
    {
        String wrapped = wrap(s, width);
        lastLineCount = split(wrapped, '\n').size();
        return wrapped;
    }

    public static final int lineCount()
    {
        return lastLineCount;
    }

    // s 为 wrapText 按 width 排好行的文字，每帧只切行，不再重新排
    public static final void drawLines(String s, Graphics g, int width, int x, int y, int first, int count, int anchor)
    {
        Vector lines = split(s, '\n');
        // first and count select a window of lines, and a window running past the end draws only
        // the lines that exist.
        for (int i = first; i < first + count && i < lines.size(); i++)
        {
            drawString(g, (String) lines.elementAt(i), x, y + (i - first) * lineHeight(0), anchor);
        }
    }

    // 在空格处换行，保留原有换行
    private static String wrap(String s, int width)
    {
        loadFont(0);
        StringBuffer out = new StringBuffer();
        Vector paragraphs = split(s, '\n');
        for (int p = 0; p < paragraphs.size(); p++)
        {
            String paragraph = (String) paragraphs.elementAt(p);
            if (p > 0)
            {
                out.append('\n');
            }
            // A word wider than width stays alone on its line rather than being split.
            String line = "";
            Vector words = split(paragraph, ' ');
            for (int w = 0; w < words.size(); w++)
            {
                String word = (String) words.elementAt(w);
                String candidate = line.length() == 0 ? word : line + " " + word;
                // The length check lets the first word of a line stand even if it alone exceeds
                // width.
                if (line.length() > 0 && font.stringWidth(candidate) > width)
                {
                    out.append(line).append('\n');
                    line = word;
                } else
                {
                    line = candidate;
                }
            }
            out.append(line);
        }
        return out.toString();
    }

    // 按分隔符切开（换行切成行，空格切成词）
    static final Vector split(String s, char separator)
    {
        Vector parts = new Vector();
        int start = 0;
        int end;
        // Consecutive separators produce empty parts, and a trailing separator produces a final
        // empty string.
        while ((end = s.indexOf(separator, start)) >= 0)
        {
            parts.addElement(s.substring(start, end));
            start = end + 1;
        }
        // The text after the last separator is always added, so an empty input still yields one
        // empty part.
        parts.addElement(s.substring(start));
        return parts;
    }

    public static final String replace(String s, String from, String to)
    {
        StringBuffer out = new StringBuffer();
        int start = 0;
        int found;
        while ((found = s.indexOf(from, start)) >= 0)
        {
            out.append(s.substring(start, found)).append(to);
            // The search resumes after the match, so inserted text is never searched again.
            start = found + from.length();
        }
        return out.append(s.substring(start)).toString();
    }

    // ===== 滚动文字 =====
    // 按整屏宽度（两侧各留 4 像素）排好行
    public static final String prepareText(String s)
    {
        return wrap(s, BaseCanvas.screenWidth - 8);
    }

    // 已排好行的文字，在屏幕中部高 height 的区域内滚动
    public static final void initScrollText(String s, int height)
    {
        // The area is inset 4 pixels on each side, matching prepareText's width, and centred
        // vertically; on a 208-pixel screen with height 100, it starts at y=54.
        setScroll(split(s, '\n'), 4, (BaseCanvas.screenHeight - height) / 2, BaseCanvas.screenWidth - 8, height);
    }

    public static final void initScrollArea(String s, int width, int height, int x, int y)
    {
        // Unlike initScrollText, this wraps the text itself to the given width.
        setScroll(split(wrap(s, width), '\n'), x, y, width, height);
    }

    private static void setScroll(Vector lines, int x, int y, int width, int height)
    {
        scrollLines = lines;
        scrollX = x;
        scrollY = y;
        scrollWidth = width;
        scrollHeight = height;
        // Each new text starts unscrolled.
        scrollOffset = 0;
    }

    public static final boolean hasScrollText()
    {
        return scrollLines != null;
    }

    // 画出最近一次 initScroll 设置的文字；放不下时先重画整屏背景，每帧上移一像素
    // （s、a、b 为调用方沿用的参数，文字以 initScroll 设置的为准）
    public static final void drawScrollText(String s, Graphics g, Object a, Object b)
    {
        int lineHeight = lineHeight(0);
        int textHeight = scrollLines.size() * lineHeight;
        // Text that fits is drawn still; only text taller than the area scrolls.
        if (textHeight > scrollHeight)
        {
            if (GameSprite.background != null)
            {
                // The full screen is repainted so the lines drawn in the previous frame do not
                // remain.
                g.drawImage(GameSprite.background, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else
            {
                g.setColor(0);
                g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            }
            scrollOffset++;
            // 全部移出后从区域底部重新进入
            if (scrollOffset > textHeight)
            {
                // For example, with textHeight 150 and area height 80, the offset runs from 1 to
                // 151 and then jumps to -80, so the first line re-enters at the bottom edge of the
                // area.
                scrollOffset = -scrollHeight;
            }
        }
        // The clip hides lines scrolled outside the area and is reset to the full screen
        // afterwards.
        g.setClip(scrollX, scrollY, scrollWidth, scrollHeight);
        for (int i = 0; i < scrollLines.size(); i++)
        {
            drawString(g, (String) scrollLines.elementAt(i), scrollX + scrollWidth / 2,
                    scrollY + i * lineHeight - scrollOffset, Graphics.HCENTER);
        }
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    }

    public static final void fillBackground(Graphics g, int x, int y, int w, int h)
    {
        // Fills only when transparentText is false, so with the default value nothing is drawn.
        if (!transparentText)
        {
            g.setColor(0);
            g.fillRect(x, y, w, h);
        }
    }

    // ===== 图片 =====
    public static final Image loadImage(String pkg, int index)
    {
        // The path is also the cache key, so each resource is decoded once until clearCache runs.
        String path = pkg + "/" + index + ".png";
        Image image = (Image) images.get(path);
        if (image == null)
        {
            try
            {
                image = Image.createImage(path);
            } catch (IOException e)
            {
                // A failed load is not cached, so the next call tries again.
                return null;
            }
            images.put(path, image);
        }
        return image;
    }

    // 预先解码包 "/pkg" 中从 first 起的 count 张图片
    public static final void prepareImages(int count, int pkg, int first)
    {
        // Only fills the cache; images that fail to load are skipped without notice.
        for (int i = first; i < first + count; i++)
        {
            loadImage("/" + pkg, i);
        }
    }

    public static final void clearCache()
    {
        images.clear();
    }

    public static final boolean isDisplayReady(Canvas canvas)
    {
        // True once the canvas is at least as large as the screen size in BaseCanvas, in both
        // dimensions.
        return canvas.getWidth() >= BaseCanvas.screenWidth && canvas.getHeight() >= BaseCanvas.screenHeight;
    }
}
