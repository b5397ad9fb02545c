/*
 * Checks texts the game shows in other languages, the help pages, the scrolling about text and the
 * level briefing. It drives the emulator through Phone and reads Menu.entries and private
 * GameScreen and TextManager fields by reflection. Methods run in name order, each starting on the
 * screen the previous one left. The first also fixes the language that the later methods see.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// 语言、帮助、关于与简介文字：每个方法接着上一个方法的画面
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanguageTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
        Phone.waitFor(1);
    }

    @Test
    public void a_firstRunLanguageChoiceIsUsedAndSaved() throws Exception
    {
        // On the first-start language menu (1), entry 1 gives German. The sound question (2) reads
        // 'Nein', and language 1 is stored as an int at offset 0 of the save data.
        Phone.tapEntry(1);
        Phone.waitFor(2);
        assertEquals("Nein", Menu.entries[0]);
        assertEquals(1, BaseCanvas.readInt(GameScreen.saveData, 0));
        // Fire answers the sound question, and fire again passes the splash (3) to the German main
        // menu (4).
        Phone.key(Phone.fire());
        Phone.waitFor(3);
        Phone.key(Phone.fire());
        Phone.waitFor(4);
        assertEquals("Spielen", Menu.entries[0]);
    }

    @Test
    public void b_optionsLanguageBackKeepsItAndAChoiceChangesIt() throws Exception
    {
        // Options (6) then language. The right soft key goes back without choosing, so options
        // stay German with sound off. Choosing entry 2 switches to French and saves 2.
        Phone.tapEntry(1);
        Phone.waitFor(6);
        Phone.tapEntry(1);
        Phone.waitFor(1);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor(6);
        assertEquals("Ton: Aus", Menu.entries[0]);
        Phone.tapEntry(1);
        Phone.waitFor(1);
        Phone.tapEntry(2);
        Phone.waitFor(6);
        assertEquals("Son: Non", Menu.entries[0]);
        assertEquals(2, BaseCanvas.readInt(GameScreen.saveData, 0));
    }

    @Test
    public void c_helpPagesTurnByKeysAndTapsAndShowTheirBubble() throws Exception
    {
        Phone.tapEntry(2);
        Phone.waitFor(7);
        // 触屏手机：第 0 页是触屏说明 42
        assertEquals(TextManager.getString(42), text().replace('\n', ' '));
        // Taps right of centre turn forward a page and taps left of centre turn back; the RIGHT
        // key then moves on to page 3.
        Phone.tap(132, 60);
        assertEquals(1, Phone.field(GameScreen.class, "helpPage"));
        Phone.tap(44, 60);
        assertEquals(0, Phone.field(GameScreen.class, "helpPage"));
        while ((Integer) Phone.field(GameScreen.class, "helpPage") < 3)
        {
            Phone.key(Phone.code(Canvas.RIGHT));
        }
        assertEquals(TextManager.getString(46), text().replace('\n', ' '));
        // 第 3 页的红色泡泡图标，位于面板上方中间
        int iconTop = 5 + TextManager.fontHeight() + 1 + 9 + 11;
        int rgb = Phone.pixel(88, iconTop + 11);
        assertTrue(Integer.toHexString(rgb), (rgb >> 16 & 0xff) > 2 * (rgb >> 8 & 0xff));
        Phone.key(Phone.code(Canvas.LEFT));
        assertEquals(2, Phone.field(GameScreen.class, "helpPage"));
        // The right soft key leaves help for the main menu (4).
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor(4);
    }

    private static String text() throws Exception
    {
        return (String) Phone.field(GameScreen.class, "panelText");
    }

    @Test
    public void d_aboutTextScrollsAndBackReturns() throws Exception
    {
        // Main menu to options, then entry 3 opens about (11). 300 ms later the scroll offset must
        // have risen by more than 3, and soft key 1 returns to the main menu.
        Phone.tapEntry(1);
        Phone.waitFor(6);
        Phone.tapEntry(3);
        Phone.waitFor(11);
        assertTrue(((Vector) Phone.field(TextManager.class, "scrollLines")).contains("Bubble Blast"));
        int offset = (Integer) Phone.field(TextManager.class, "scrollOffset");
        Phone.sleep(300);
        assertTrue((Integer) Phone.field(TextManager.class, "scrollOffset") > offset + 3);
        Phone.tapSoftkey(1);
        Phone.waitFor(4);
    }

    @Test
    public void e_briefingShowsTheGoalWithItsTarget() throws Exception
    {
        // Play opens level select (12) and fire opens the briefing (15), whose first scroll line
        // is compared in full.
        Phone.tapEntry(0);
        Phone.waitFor(12);
        Phone.key(Phone.fire());
        Phone.waitFor(15);
        assertEquals("Marquez 60 points.", ((Vector) Phone.field(TextManager.class, "scrollLines")).elementAt(0));
    }
}
