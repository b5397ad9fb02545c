/*
 * Runs the real game in the emulator through Phone and checks, in order, level select, briefing
 * and loading, play, the pause menu and the result screen. Methods run in name order, so each
 * starts on the screen the previous one left. Numbers passed to waitFor or compared with
 * BaseCanvas.state are screen states. Board cells are chosen with Game.groupSize and tapped on the
 * 22-pixel grid, and score and moves are read back from Game after each action.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

// 选关、简介、游戏、暂停与结算：每个方法接着上一个方法的画面
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        // Passes the first-start screens to the main menu, then fire opens level select (12).
        Phone.start();
        Phone.toMainMenu();
        Phone.key(Phone.fire());
        Phone.waitFor(12);
    }

    private static int selected() throws Exception
    {
        return (Integer) Phone.field(GameScreen.class, "selectedLevel");
    }

    @Test
    public void a_levelSelectOpensOnlyUnlockedLevelsAndTurnsPages() throws Exception
    {
        // On a fresh start only level 0 is open. RIGHT moves the selection by one and DOWN by
        // four, so 1 becomes 5.
        assertFalse(GameScreen.isLevelLocked(0));
        assertTrue(GameScreen.isLevelLocked(1));
        Phone.key(Phone.code(Canvas.RIGHT));
        assertEquals(1, selected());
        Phone.key(Phone.code(Canvas.DOWN));
        assertEquals(5, selected());
        // Fire on a locked level leaves level select (12) open.
        Phone.key(Phone.fire());
        assertEquals(12, BaseCanvas.state);
        // Soft keys turn pages: right goes to page 1 and left back to 0.
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(1, Phone.field(GameScreen.class, "currentPage"));
        assertEquals(4, Phone.field(GameScreen.class, "pageSize"));
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(0, Phone.field(GameScreen.class, "currentPage"));
        // 第一格：按下选中，松开打开
        int x = (Integer) Phone.field(GameScreen.class, "originX");
        int y = (Integer) Phone.field(GameScreen.class, "originY");
        // A tap 16 pixels inside the first cell, measured from the grid origin, opens level 0's
        // briefing (15).
        Phone.tap(x + 16, y + 16);
        Phone.waitFor(15);
        assertEquals(0, Game.currentLevel());
    }

    @Test
    public void b_briefingThenLoadingWaitsForAKeyThenPlay() throws Exception
    {
        // Fire on the briefing starts loading (9). After 1.5 s it is still loading, and only the
        // tap opens play (10).
        Phone.key(Phone.fire());
        Phone.waitFor(9);
        Phone.sleep(1500);
        assertEquals(9, BaseCanvas.state);
        Phone.tap(88, 110);
        Phone.waitFor(10);
    }

    @Test
    public void c_aGroupPopsAndASingleBubbleDoesNot() throws Exception
    {
        // Finds the first cell with no same-coloured neighbour. Tapping it must leave the score at
        // 0 and the 15 moves untouched.
        int single = 0;
        while (Game.groupSize(single) != 1)
        {
            single++;
        }
        // Cells are 22 pixels square from the top-left, so cell 9 is tapped at (33, 33).
        Phone.tap(single % 8 * 22 + 11, single / 8 * 22 + 11);
        assertEquals(0, Game.levelScore());
        assertEquals(15, Game.movesLeft);
        int size = Phone.tapGroup(false);
        assertEquals(size * (size - 1), Game.levelScore());
        assertEquals(14, Game.movesLeft);
        // 方向键把光标移到一个组上，确认键消除它
        int target = 0;
        while (Game.groupSize(target) < 2)
        {
            target++;
        }
        int score = Game.levelScore() + Game.groupSize(target) * (Game.groupSize(target) - 1);
        // The cursor first matches the target's column. Cells are numbered row by row, so after
        // that comparing indices gives the vertical direction.
        while (Game.cursor % 8 != target % 8)
        {
            Phone.key(Phone.code(Game.cursor % 8 < target % 8 ? Canvas.RIGHT : Canvas.LEFT));
        }
        while (Game.cursor != target)
        {
            Phone.key(Phone.code(Game.cursor < target ? Canvas.DOWN : Canvas.UP));
        }
        Phone.key(Phone.fire());
        assertEquals(score, Game.levelScore());
        assertEquals(13, Game.movesLeft);
    }

    @Test
    public void d_pauseMenuResumesRestartsAndLeaves() throws Exception
    {
        // The left soft key opens the pause menu (8), and fire on its first entry resumes play.
        // The HUD pause button opens it again, and entry 0 resumes again.
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(8);
        Phone.key(Phone.fire());
        Phone.waitFor(10);
        int[] button = Hud.pauseButtonBounds();
        Phone.tap(button[0] + 10, button[1] + 20);
        Phone.waitFor(8);
        Phone.tapEntry(0);
        Phone.waitFor(10);
        // 画面被遮住再显示：进入暂停菜单
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        display.setCurrent(new Form("call"));
        Phone.sleep(200);
        display.setCurrent(BaseCanvas.instance);
        Phone.waitFor(8);
        // Entry 1 restarts the level through briefing and loading, with the score back to 0. Entry
        // 2 later leaves to the main menu (4).
        Phone.sleep(1000);
        Phone.tapEntry(1);
        Phone.startLevel();
        assertEquals(0, Game.levelScore());
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(8);
        Phone.tapEntry(2);
        Phone.waitFor(4);
    }

    @Test
    public void e_winningShowsStarsUnlocksAndSaves() throws Exception
    {
        // From the main menu, fire opens level select and fire again starts the selected level.
        // Taking the largest group each time is expected to win.
        Phone.key(Phone.fire());
        Phone.waitFor(12);
        Phone.key(Phone.fire());
        Phone.startLevel();
        while (Game.playState() == 0)
        {
            Phone.tapGroup(true);
        }
        assertEquals(2, Game.playState());
        // The result screen (14) adds 10 per move left to the score, stores the total as the high
        // score and unlocks level 1.
        Phone.waitFor(14);
        assertTrue(Game.isLevelWon());
        assertEquals(Game.levelScore() + 10 * Game.movesLeft, Game.scoreWithExtra());
        assertEquals(Game.scoreWithExtra(), Game.highScore());
        assertFalse(GameScreen.isLevelLocked(1));
        // 存档：第二关的解锁标记
        assertEquals(1, BaseCanvas.readByte(GameScreen.saveData, 12 + 6 + 1));
        // On the result panel, RIGHT and fire lead back to level select (12).
        Phone.key(Phone.code(Canvas.RIGHT));
        Phone.key(Phone.fire());
        Phone.waitFor(12);
    }

    @Test
    public void f_losingShowsNoStarsAndRetryRestarts() throws Exception
    {
        // After unlockNextLevel(2), three RIGHT presses and fire start level 3, which the
        // assertion below checks.
        GameScreen.unlockNextLevel(2);
        Phone.key(Phone.code(Canvas.RIGHT));
        Phone.key(Phone.code(Canvas.RIGHT));
        Phone.key(Phone.code(Canvas.RIGHT));
        Phone.key(Phone.fire());
        Phone.startLevel();
        assertEquals(3, Game.currentLevel());
        // Always taking the smallest group is expected to lose (3). A loss disables the next
        // button and stores no high score.
        while (Game.playState() == 0)
        {
            Phone.tapGroup(false);
        }
        assertEquals(3, Game.playState());
        Phone.waitFor(14);
        assertFalse(Game.isLevelWon());
        assertFalse((Boolean) Phone.field(GameScreen.class, "nextEnabled"));
        assertEquals(0, Game.highScore());
        // Fire on the result panel retries, reopening level 3's briefing (15).
        Phone.key(Phone.fire());
        Phone.waitFor(15);
        assertEquals(3, Game.currentLevel());
    }
}
