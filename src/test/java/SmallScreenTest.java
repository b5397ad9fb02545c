/*
 * Starts the game on a 160 by 200 device, smaller than 176 by 220. It checks that the game stays
 * in state 0 with a visible notice and ends after one tap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SmallScreenTest
{
    // 屏幕小于 176x220：显示提示并停住，点击后游戏结束
    @Test
    public void aTooSmallScreenShowsTheNoticeAndATapEnds() throws Exception
    {
        Phone.start("--resizableDevice", "160", "200");
        Phone.sleep(1500);
        assertEquals(0, BaseCanvas.state);
        // 提示文字 26（触屏）画在屏幕中间的黑底上
        int lit = 0;
        for (int x = 0; x < 160; x += 2)
        {
            // Samples every second pixel along row 100; any bright one shows text was drawn over
            // the dark background.
            lit += Phone.pixel(x, 100) > 0x808080 ? 1 : 0;
        }
        assertTrue(lit > 0);
        Phone.tap(80, 100);
        Phone.waitFor(-1);
    }
}
