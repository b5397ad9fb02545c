/*
 * Tests Game's board rules directly, without a screen. setUp loads level 0 and its first step,
 * then overwrites the 64 cells, goal, target and moves from a text picture. board turns the cells
 * back into the same text. Each test pops the three-cell group at index 56, the bottom-left corner
 * of CORNER, and checks the score, falling, column closing or play state that follows.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// 棋盘规则：目标判定、下落与合拢、星级与奖励
public class GameRulesTest
{
    // 8 行 8 列，'.' 为空，数字为颜色；目标类型与目标数 N，剩余步数
    private static void setUp(String rows, int goalType, int target, int movesLeft)
    {
        Game.setLevel(0);
        Game.loadStep(0);
        for (int i = 0; i < 64; i++)
        {
            char c = rows.charAt(i);
            // A '.' becomes -1 and digit c becomes colour c, so only colours 0 to 9 can be
            // written.
            Game.board[i] = c == '.' ? -1 : c - '0';
        }
        Game.goalType = goalType;
        Game.goalTarget = target;
        Game.movesLeft = movesLeft;
    }

    private static String board()
    {
        StringBuffer rows = new StringBuffer();
        for (int i = 0; i < 64; i++)
        {
            rows.append(Game.board[i] < 0 ? '.' : (char) ('0' + Game.board[i]));
        }
        return rows.toString();
    }

    // 左下角：0 色三个一组，1 色两个一组，其余互不相连
    private static final String CORNER = ""
            + "........"
            + "........"
            + "........"
            + "........"
            + "........"
            + "2......."
            + "11......"
            + "0003....";

    @Test
    public void eachGoalIsWonExactlyWhenItsCountIsReached()
    {
        // 消除左下角的三个 0 色：6 分，消除 3 个，一次 3 个，剩 4 个，0 色 3 个
        int[][] goals = {{0, 7, 6}, {34, 4, 3}, {35, 4, 3}, {36, 3, 4}, {37, 4, 3}};
        for (int i = 0; i < goals.length; i++)
        {
            setUp(CORNER, goals[i][0], goals[i][1], 10);
            Game.pop(56);
            assertEquals("goal " + goals[i][0] + " not yet", 0, Game.playState());
            setUp(CORNER, goals[i][0], goals[i][2], 10);
            Game.pop(56);
            assertEquals("goal " + goals[i][0] + " met", 2, Game.playState());
        }
    }

    @Test
    public void bubblesFallAndEmptyColumnsCloseUp()
    {
        setUp(CORNER, 0, 1000, 10);
        // pop returns the number of cells removed. Three cells score 3 × 2 = 6 and use one of the
        // 10 moves.
        assertEquals(3, Game.pop(56));
        // 0、1 列的泡泡落到底，2 列空了，3 列的 3 向左合拢
        assertEquals(""
                + "........"
                + "........"
                + "........"
                + "........"
                + "........"
                + "........"
                + "2......."
                + "113.....", board());
        assertEquals(6, Game.levelScore());
        assertEquals(9, Game.movesLeft);
    }

    @Test
    public void theGameIsLostWhenMovesOrGroupsRunOut()
    {
        // With one move left, the pop that spends it ends the game as lost (3), even though groups
        // remain.
        setUp(CORNER, 0, 1000, 1);
        Game.pop(56);
        assertEquals(3, Game.playState());
        setUp(CORNER, 0, 1000, 10);
        Game.pop(56);
        assertEquals(0, Game.playState());
        // The second pop takes the pair of 1s, leaving 2 and 3 side by side with no group of two.
        // That also ends the game as lost, and a loss earns no extra points.
        Game.pop(56);
        // 只剩互不相连的泡泡
        assertEquals(3, Game.playState());
        assertEquals(0, Game.extraPoints());
    }

    @Test
    public void starsAndBonusComeFromTheMovesLeft()
    {
        // 关卡 1 共 15 步
        int[] movesLeft = {8, 7, 4, 3};
        int[] stars = {3, 2, 2, 1};
        for (int i = 0; i < movesLeft.length; i++)
        {
            setUp(CORNER, 0, 6, movesLeft[i] + 1);
            Game.pop(56);
            assertEquals(stars[i], Game.stars());
            assertEquals(6 + 10 * movesLeft[i], Game.scoreWithExtra());
        }
    }
}
