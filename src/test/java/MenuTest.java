/*
 * Walks the menus in one emulator session with both key presses and taps: language choice, sound
 * question, splash, main menu, level select, options with its sub-screens, and the exit question.
 * Methods run in name order, each beginning where the previous one stopped. waitFor confirms that
 * each expected screen state is reached, and that is most of what these tests check.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// 六个菜单，用按键和点击：每个方法接着上一个方法的画面
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
        Phone.waitFor(1);
        // Entry 0 of the language menu gives English and leads to the sound question (2).
        Phone.tapEntry(0);
        Phone.waitFor(2);
    }

    @Test
    public void a_soundPromptThenSplashThenMainMenuOnATap() throws Exception
    {
        assertEquals("No", Menu.entries[0]);
        // 'No' turns sound off, and the splash (3) waits for a tap before the main menu (4).
        Phone.tapEntry(0);
        Phone.waitFor(3);
        assertFalse(BaseCanvas.isSoundOn());
        Phone.tap(88, 110);
        Phone.waitFor(4);
    }

    @Test
    public void b_mainMenuOpensLevelsOptionsAndExit() throws Exception
    {
        // Opens level select (12) and leaves with the left soft key, then options (6) and leaves
        // with the right soft key. Last it opens the exit question (13) and leaves through soft
        // key 1.
        Phone.tapEntry(0);
        Phone.waitFor(12);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(4);
        Phone.tapEntry(1);
        Phone.waitFor(6);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor(4);
        Phone.tapEntry(2);
        Phone.waitFor(13);
        Phone.tapSoftkey(1);
        Phone.waitFor(4);
    }

    @Test
    public void c_optionsToggleSoundAndOpenLanguageHelpAbout() throws Exception
    {
        Phone.key(Phone.code(Canvas.DOWN));
        Phone.key(Phone.fire());
        Phone.waitFor(6);
        assertEquals("Sound: Off", Menu.entries[0]);
        // Entry 0 toggles sound, first by fire and then by tap, and its label follows each change.
        Phone.key(Phone.fire());
        Phone.sleep(100);
        assertTrue(BaseCanvas.isSoundOn());
        assertEquals("Sound: On", Menu.entries[0]);
        Phone.tapEntry(0);
        assertFalse(BaseCanvas.isSoundOn());
        assertEquals("Sound: Off", Menu.entries[0]);
        for (int entry = 1; entry <= 3; entry++)
        {
            Phone.tapEntry(entry);
            // Expected states per entry: 1 for language, 7 for help, 11 for about. Soft key 1
            // returns to options (6) from language but to the main menu (4) from the others, where
            // DOWN and fire reopen options.
            Phone.waitFor(new int[]{0, 1, 7, 11}[entry]);
            Phone.tapSoftkey(1);
            Phone.waitFor(entry == 1 ? 6 : 4);
            if (entry > 1)
            {
                Phone.key(Phone.code(Canvas.DOWN));
                Phone.key(Phone.fire());
                Phone.waitFor(6);
            }
        }
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor(4);
    }

    @Test
    public void d_exitNoReturnsYesEndsTheGame() throws Exception
    {
        // UP and fire open the exit question, and fire on 'No' returns to the main menu.
        // quitFromMainMenu then answers yes.
        Phone.key(Phone.code(Canvas.UP));
        Phone.key(Phone.fire());
        Phone.waitFor(13);
        Phone.key(Phone.fire());
        Phone.waitFor(4);
        Phone.quitFromMainMenu();
    }
}
