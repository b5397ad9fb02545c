/*
 * Keeps one active vertical menu in static state. open lays out rows centred in a given area and
 * builds their texts. update turns taps and keys into selection changes and a choice, and choose
 * passes that choice to the GameScreen handler for the current BaseCanvas.state. paint draws the
 * rows, rebuilding the text first if changed is set, then refreshes softkeys. close clears ids,
 * which turns update and paint off.
 */
import javax.microedition.lcdui.Graphics;

// 文字菜单：条目为字符串编号，上下键或点击移动选择，确认键、点击或 confirmed 选中
public class Menu
{
    public static int selected = 0;
    /**
     * Lets other code trigger a choice; the next update consumes it once.
     */
    public static boolean confirmed = false;
    // 为 true 时重建条目文字（声音条目显示开/关）
    public static boolean changed = false;
    public static String[] entries = null;

    private static int[] ids = null;
    private static boolean overlay = false;
    private static int rowHeight;
    private static int left;
    private static int top;
    private static int width;

    /**
     * With w = 176 the rows are 132 wide starting at x + 22. With a font height of 14, rows are 24
     * high, so four rows take 96 and h = 220 gives top = y + 62.
     */
    public static final void open(int x, int y, int w, int h, int[] stringIds, boolean overlayGame)
    {
        ids = stringIds;
        overlay = overlayGame;
        selected = 0;
        confirmed = false;
        buildEntries();
        rowHeight = TextManager.fontHeight() + 10;
        width = w * 3 / 4;
        left = x + (w - width) / 2;
        top = y + (h - rowHeight * ids.length) / 2;
        // A non-overlay menu loads the background image once and keeps it in GameSprite.background
        // for later menus.
        if (!overlay && GameSprite.background == null)
        {
            GameSprite.background = TextManager.loadImage("/3", 2);
        }
    }

    private static void buildEntries()
    {
        entries = new String[ids.length];
        for (int i = 0; i < ids.length; i++)
        {
            entries[i] = TextManager.getString(ids[i]);
            // 10 为声音条目：3 开，6 关
            if (ids[i] == 10)
            {
                entries[i] += ": " + TextManager.getString(BaseCanvas.isSoundOn() ? 3 : 6);
            }
        }
        changed = false;
    }

    public static final void close()
    {
        ids = null;
        entries = null;
    }

    public static final void update()
    {
        if (ids == null)
        {
            return;
        }
        boolean choose = confirmed;
        confirmed = false;
        for (int i = 0; i < ids.length; i++)
        {
            // A press selects its row; a release chooses only when it lands on the selected row.
            // For a quick tap, both flags are published in one frame: the press branch wins this
            // frame, and the release, which stays set, chooses on the next frame.
            if (BaseCanvas.pointerPressedIn(left, top + i * rowHeight, width, rowHeight))
            {
                selected = i;
            } else if (i == selected && BaseCanvas.pointerReleasedIn(left, top + i * rowHeight, width, rowHeight))
            {
                BaseCanvas.clearPointer();
                choose = true;
            }
        }
        if (BaseCanvas.upPressed())
        {
            // Adding ids.length before the modulo avoids a negative index, so up from row 0 wraps
            // to the last row.
            selected = (selected + ids.length - 1) % ids.length;
        } else if (BaseCanvas.downPressed())
        {
            selected = (selected + 1) % ids.length;
        } else if (BaseCanvas.firePressed())
        {
            choose = true;
        }
        if (choose)
        {
            choose();
        }
    }

    // 调用当前状态的菜单处理
    private static void choose()
    {
        // States without a case ignore the choice.
        switch (BaseCanvas.state)
        {
            case 1:
                GameScreen.handleLanguageMenu();
                break;
            case 2:
                GameScreen.handleSoundPrompt();
                break;
            case 4:
                GameScreen.handleMainMenu();
                break;
            case 6:
                GameScreen.handleOptionsMenu();
                break;
            case 8:
                GameScreen.handlePauseMenu();
                break;
            case 13:
                GameScreen.handleExitMenu();
                break;
            default:
                break;
        }
    }

    // 每帧重画整个菜单，软键随后重画
    public static final void paint(Graphics g)
    {
        if (ids == null)
        {
            return;
        }
        if (changed)
        {
            buildEntries();
        }
        // An overlay draws a framed box over the current frame; otherwise the full background
        // image covers the previous frame.
        if (overlay)
        {
            g.setColor(0x202040);
            g.fillRect(left - 4, top - 4, width + 8, rowHeight * ids.length + 8);
            g.setColor(0xffffff);
            g.drawRect(left - 4, top - 4, width + 7, rowHeight * ids.length + 7);
        } else if (GameSprite.background != null)
        {
            g.drawImage(GameSprite.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        TextManager.setFont(0);
        for (int i = 0; i < ids.length; i++)
        {
            int rowY = top + i * rowHeight;
            g.setColor(i == selected ? 0x3070d0 : 0x404060);
            g.fillRoundRect(left, rowY + 2, width, rowHeight - 4, 8, 8);
            TextManager.drawString(g, entries[i], left + width / 2, rowY + rowHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (GameScreen.sideSprites != null)
        {
            GameScreen.refreshSoftkeys();
        }
    }
}
