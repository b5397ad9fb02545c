/*
 * Checks sprites on live screens: the loading bar's frames, music tied to the sound setting, and
 * which soft keys show and respond. It also checks colours on the result panel, read from the
 * off-screen buffer. One emulator runs all methods in name order, each starting on the screen the
 * previous one left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// 加载条、软键、声音与结算面板：每个方法接着上一个方法的画面
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SpriteTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
    }

    @Test
    public void a_loadingBarAnimatesOnceThenTheNextScreenOpens() throws Exception
    {
        // Polls every 5 ms to catch the loading screen (9) from its start. It then collects each
        // distinct frame of the progress sprite, using the Hashtable as a set, until the screen
        // changes.
        while (BaseCanvas.state != 9)
        {
            Phone.sleep(5);
        }
        Hashtable frames = new Hashtable();
        while (BaseCanvas.state == 9)
        {
            GameSprite[] sprites = (GameSprite[]) Phone.field(GameScreen.class, "loadingSprites");
            // The sprite array or its entry may not exist yet early in loading.
            if (sprites != null && sprites[1] != null)
            {
                Object frame = Phone.field(GameSprite.class, sprites[1], "frame");
                frames.put(frame, frame);
            }
            Phone.sleep(10);
        }
        // More than five distinct frames show that the bar animated, and the next screen is the
        // language menu (1).
        assertEquals(1, BaseCanvas.state);
        assertTrue(frames.size() > 5);
    }

    @Test
    public void b_musicPlaysOnlyWhileSoundIsOn() throws Exception
    {
        // English, then DOWN and fire answer yes to sound, so track 0 plays from the splash on.
        // Fire on the options sound entry stops it and fire again restarts it.
        Phone.key(Phone.fire());
        Phone.waitFor(2);
        Phone.key(Phone.code(Canvas.DOWN));
        Phone.key(Phone.fire());
        Phone.waitFor(3);
        assertTrue(Entity.isPlaying(0));
        Phone.key(Phone.fire());
        Phone.waitFor(4);
        assertTrue(Entity.isPlaying(0));
        Phone.tapEntry(1);
        Phone.waitFor(6);
        Phone.key(Phone.fire());
        assertFalse(Entity.isPlaying(0));
        Phone.key(Phone.fire());
        assertTrue(Entity.isPlaying(0));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor(4);
    }

    @Test
    public void c_softKeysShowPerScreenAndAnswerKeysAndTaps() throws Exception
    {
        // 主菜单：左软键为确认，右软键隐藏
        assertFalse(GameScreen.sideSprites[0].hasFlag(GameSprite.FLAG_HIDDEN));
        assertTrue(GameScreen.sideSprites[1].hasFlag(GameSprite.FLAG_HIDDEN));
        // Tapping the left soft key opens level select (12), where the right key shows. The left
        // key then returns to the main menu.
        Phone.tapSoftkey(0);
        Phone.waitFor(12);
        assertFalse(GameScreen.sideSprites[1].hasFlag(GameSprite.FLAG_HIDDEN));
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(4);
        Phone.tapEntry(1);
        Phone.waitFor(6);
        Phone.tapEntry(2);
        Phone.waitFor(7);
        // 帮助：左软键类型 0，隐藏且点击无效
        assertTrue(GameScreen.sideSprites[0].hasFlag(GameSprite.FLAG_HIDDEN));
        // A tap on the hidden left key must leave help (7) open; the right key returns to the main
        // menu.
        Phone.tapSoftkey(0);
        assertEquals(7, BaseCanvas.state);
        Phone.tapSoftkey(1);
        Phone.waitFor(4);
    }

    private static void assertColor(int expected, int x, int y) throws Exception
    {
        // Each of the three 8-bit channels must be within 11 of the expected value.
        int actual = Phone.pixel(x, y);
        for (int shift = 0; shift < 24; shift += 8)
        {
            assertTrue(Integer.toHexString(actual), Math.abs((actual >> shift & 0xff) - (expected >> shift & 0xff)) < 12);
        }
    }

    @Test
    public void d_resultPanelButtonsLieOnTheirTouchAreas() throws Exception
    {
        // Level 0 is played by always taking the largest group, which is expected to win with
        // three stars.
        Phone.tapEntry(0);
        Phone.waitFor(12);
        Phone.key(Phone.fire());
        Phone.startLevel();
        while (Game.playState() == 0)
        {
            Phone.tapGroup(true);
        }
        Phone.waitFor(14);
        assertEquals(3, Game.stars());
        // Buttons are sampled 16 pixels right of each button's x and 16 below buttonsY. (176 - 72)
        // / 2 = 52 centres a 72-pixel star row, so the first star is sampled at x 64.
        int y = (Integer) Phone.field(GameScreen.class, "buttonsY") + 16;
        int starsY = (Integer) Phone.field(GameScreen.class, "starsY");
        // 三星帧的第一颗星；重玩（选中）、选关、下一关按钮的颜色
        assertColor(0xfad228, (176 - 72) / 2 + 12, starsY + 12);
        assertColor(0xe68c64, (Integer) Phone.field(GameScreen.class, "retryButtonX") + 16, y);
        assertColor(0x5a5aaa, (Integer) Phone.field(GameScreen.class, "menuButtonX") + 16, y);
        int nextX = (Integer) Phone.field(GameScreen.class, "nextButtonX") + 16;
        assertColor(0x3c963c, nextX, y);
        // Tapping the next button must open level 1's briefing (15).
        Phone.tap(nextX, y);
        Phone.waitFor(15);
        assertEquals(1, Game.currentLevel());
    }
}
