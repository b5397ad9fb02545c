/*
 * Paints the strip below the board, from barTop down to 220 across a 176-pixel width. Score and
 * moves left go on the left, the goal label and progress are right-aligned just left of the pause
 * button, and the button is drawn last. pauseButtonBounds returns the same array paint draws from,
 * so touch checks and drawing use one rectangle.
 */
import javax.microedition.lcdui.Graphics;

// 棋盘下方的信息栏：分数、剩余步数、目标进度与暂停按钮
public class Hud
{
    public static final int barTop = 176;
    /**
     * Stored as {x0, y0, x1, y1}.
     */
    private static final int[] pauseButton = new int[]{144, barTop, 176, 220};

    public static final int[] pauseButtonBounds()
    {
        return pauseButton;
    }

    static final void paint(Graphics g)
    {
        int lineHeight = TextManager.lineHeight(0);
        // Centres two text lines in the 44-pixel strip: with a 14-pixel line, top is 176 + (44 -
        // 28) / 2 = 184.
        int top = barTop + (220 - barTop - 2 * lineHeight) / 2;
        g.setColor(0x202040);
        g.fillRect(0, barTop, 176, 220 - barTop);
        TextManager.setFont(0);
        TextManager.drawString(g, TextManager.getString(36) + ": " + Game.levelScore(), 4, top, 0);
        TextManager.drawString(g, TextManager.getString(9) + ": " + Game.movesLeft, 4, top + lineHeight, 0);
        TextManager.drawString(g, TextManager.getString(11), pauseButton[0] - 4, top, Graphics.RIGHT);
        TextManager.drawString(g, Game.progress() + "/" + Game.targetCount(), pauseButton[0] - 4, top + lineHeight,
                Graphics.RIGHT);
        // 暂停按钮：两条竖线
        int x = pauseButton[0] + 4;
        int y = pauseButton[1] + 6;
        g.setColor(0x404080);
        // The box is inset 4 pixels left and right and 6 top and bottom. That gives x 148 and y
        // 182, 24 wide and 32 tall. The two bars are 16 tall, from y 190.
        g.fillRoundRect(x, y, pauseButton[2] - x - 4, pauseButton[3] - y - 6, 6, 6);
        g.setColor(0xffffff);
        g.fillRect(x + 8, y + 8, 4, pauseButton[3] - y - 22);
        g.fillRect(x + 14, y + 8, 4, pauseButton[3] - y - 22);
    }
}
