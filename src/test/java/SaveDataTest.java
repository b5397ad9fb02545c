/*
 * Checks that progress written to the file record store survives quitting the game. It picks a
 * language with UP and fire, records three stars and 150 points on level 0, and unlocks level 1.
 * Then it quits, clears GameScreen's in-memory tables and starts again with the same home
 * directory. The second start must skip the language choice and read the stars, score and locks
 * back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import org.microemu.MIDletBridge;

public class SaveDataTest
{
    // 存档写入记录库文件，退出（退出 > 是）后重新启动再读回
    @Test
    public void savedDataIsReadBackAfterARestart() throws Exception
    {
        Phone.start("--rms", "file");
        Phone.waitFor(1);
        Phone.key(Phone.code(Canvas.UP));
        Phone.key(Phone.fire());
        Phone.waitFor(2);
        GameScreen.setLevelResult(0, (byte) 3, 150);
        GameScreen.unlockNextLevel(0);
        // Writes the tables while the sound question (2) is showing.
        GameScreen.syncSaveData(true);
        Phone.key(Phone.fire());
        Phone.waitFor(3);
        Phone.key(Phone.fire());
        Phone.waitFor(4);
        Phone.quitFromMainMenu();
        Phone.sleep(300);
        // After quitting, the bridge no longer holds a BubbleMidlet.
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof BubbleMidlet);

        // 清掉内存中的表，确认重启后的数据来自记录库
        Arrays.fill(GameScreen.saveData, (byte) 0);
        Arrays.fill(GameScreen.recordStars, (byte) 0);
        Arrays.fill(GameScreen.scores, 0);
        Arrays.fill((byte[]) Phone.field(GameScreen.class, "levelLocks"), (byte) 0);
        // Uses the same file option and the same home as the first start, so the stored records
        // are found.
        Phone.start("--rms", "file");
        // 已选过语言：直接到声音提问，且是法语
        Phone.waitFor(2);
        assertEquals("Oui", Menu.entries[1]);
        assertEquals(3, GameScreen.recordStars[0]);
        assertEquals(150, GameScreen.scores[0]);
        assertFalse(GameScreen.isLevelLocked(1));
        assertTrue(GameScreen.isLevelLocked(2));
    }
}
