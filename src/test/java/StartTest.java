/*
 * Drives an emulated phone through first launch and key handling with JUnit, starting it once
 * before all tests. The methods run in name order, and each relies on the screen and menu state
 * the previous one left, so renaming or reordering them changes what they see.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// 启动与按键映射：每个方法接着上一个方法的画面
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
    }

    @Test
    public void a_firstRunShowsIntroThenLoadingThenLanguageMenu()
    {
        Phone.waitFor(9);
        Phone.waitFor(1);
        assertEquals("English", Menu.entries[0]);
    }

    @Test
    public void b_directionFireDigitAndSoftKeyDriveTheScreens()
    {
        Phone.key(Phone.code(Canvas.DOWN));
        assertEquals(1, Menu.selected);
        Phone.key(Phone.code(Canvas.UP));
        assertEquals(0, Menu.selected);
        // After UP the selection is back at 0, so fire confirms the first entry, English.
        Phone.key(Phone.fire());
        Phone.waitFor(2);
        // 数字 8 为向下，左软键确认：选中“是”，声音打开
        Phone.key(Canvas.KEY_NUM8);
        assertEquals(1, Menu.selected);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(3);
        assertTrue(BaseCanvas.isSoundOn());
        Phone.key(Canvas.KEY_POUND);
        Phone.waitFor(4);
    }
}
