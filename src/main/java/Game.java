/*
 * Runs one level of a bubble board stored as a flat array of 64 cells, indexed row * 8 + column
 * with row 0 at the top. loadStep builds a level over several calls. update turns cursor keys,
 * fire and taps into pop, which removes a group, scores it, collapses the board and judges win or
 * loss against the level goal. After a result, update counts down endTimer, stores stars and score
 * through GameScreen and changes state. paint draws cells from sheet 3 tinted per colour, then the
 * cursor, the result banner and the Hud.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

// 泡泡棋盘：8x8 格，点中两个以上相连的同色泡泡即消除，上方的落下，空列向左合拢
public class Game
{
    /**
     * Equals the number of rows in levels.
     */
    public static final int levelCount = 20;
    // 每关：目标类型（0 分数，34 消除数，35 一次消除数，36 最多剩余，37 消除颜色 0 的数量）、目标数 N、颜色数、步数
    static final int[][] levels = new int[][]
            {
                    {0, 60, 3, 15},
                    {34, 30, 3, 15},
                    {0, 100, 4, 20},
                    {35, 6, 3, 12},
                    {37, 8, 4, 15},
                    {36, 30, 3, 20},
                    {0, 120, 4, 18},
                    {34, 40, 4, 20},
                    {35, 7, 4, 15},
                    {37, 8, 5, 20},
                    {36, 34, 4, 22},
                    {0, 80, 5, 20},
                    {34, 40, 5, 22},
                    {35, 5, 5, 16},
                    {37, 6, 6, 22},
                    {36, 40, 5, 24},
                    {0, 90, 6, 22},
                    {34, 40, 6, 24},
                    {37, 5, 7, 24},
                    {0, 90, 8, 24}
            };
    // 八种泡泡颜色（图集 3 的调色板 8..15）
    static final int[] bubbleColors = new int[]
            {
                    0xe03030,
                    0x3070e0,
                    0x30c040,
                    0xe0d030,
                    0xa040d0,
                    0xf08020,
                    0x30d0d0,
                    0xf070b0
            };
    /**
     * 8 cells of 22 px make 176, the default screen width.
     */
    static final int COLUMNS = 8;
    static final int ROWS = 8;
    static final int CELL = 22;
    // 结束提示显示的帧数
    private static final int END_TICKS = 45;

    /**
     * Indexed by sheet number and filled lazily by loadSheet.
     */
    public static SpriteSheet[] sheets = new SpriteSheet[19];
    public static int gameMode = 0;

    // 每格的颜色，-1 为空
    static int[] board = null;
    /**
     * Cell index 0..63 of the highlighted cell.
     */
    static int cursor = 0;
    private static Random random = null;
    private static int level = 0;
    static int goalType = 0;
    static int goalTarget = 0;
    private static int colours = 3;
    /**
     * Moves allowed in the level; stars compares movesLeft against it.
     */
    private static int moves = 0;
    static int movesLeft = 0;
    private static int score = 0;
    private static int popped = 0;
    private static int poppedFirstColour = 0;
    /**
     * Largest group removed by a single pop so far.
     */
    private static int biggestGroup = 0;
    // 0 进行中，2 胜利，3 失败
    private static int playState = 0;
    private static boolean won = false;
    /**
     * Frames left before the result is stored; it only counts down while playState is non-zero.
     */
    private static int endTimer = 0;
    private static boolean paused = false;
    private static boolean active = false;

    public static final void loadSheet(int n)
    {
        if (sheets[n] == null)
        {
            // Builds the sheet from image n and frame table n of package /0. Does nothing if the
            // sheet is already loaded.
            sheets[n] = new SpriteSheet(TextManager.loadImage("/0", n), BaseCanvas.packageEntry("/0", n));
        }
    }

    public static final void unloadSheet(int n)
    {
        sheets[n] = null;
    }

    // 图集 3 的调色板 8..15 为棋盘的八种颜色
    public static final void loadHelpData()
    {
        loadSheet(3);
        for (int i = 0; i < bubbleColors.length; i++)
        {
            // The board draws each bubble with setPalette(8 + colour), so these entries must be
            // filled before paint.
            sheets[3].paletteColors[8 + i] = bubbleColors[i];
        }
    }

    public static final void setLevel(int n)
    {
        level = n;
    }

    public static final int currentLevel()
    {
        return level;
    }

    /**
     * goalType and goalTarget are not changed here.
     */
    public static final void reset()
    {
        score = 0;
        popped = 0;
        poppedFirstColour = 0;
        biggestGroup = 0;
        playState = 0;
        won = false;
        movesLeft = 0;
    }

    // 关卡分步加载：0 目标与计数，1 图集，2..9 用关卡号做种子逐行填满棋盘
    public static final void loadStep(int step)
    {
        // Steps must run in order 0, 1, 2..9, because step 0 allocates the board that the row
        // steps fill. Step 9 fills row 7 and activates play.
        if (step == 0)
        {
            new ResultAction().execute();
            reset();
            colours = levels[level][2];
            moves = levels[level][3];
            movesLeft = moves;
            // Seeding with the level number makes the same level always deal the same board.
            random = new Random(level);
            board = new int[COLUMNS * ROWS];
            cursor = 0;
        } else if (step == 1)
        {
            loadHelpData();
        } else
        {
            int row = step - 2;
            for (int column = 0; column < COLUMNS; column++)
            {
                // Produces 0..colours-1. No level asks for more than the 8 entries in
                // bubbleColors.
                board[row * COLUMNS + column] = random.nextInt(colours);
            }
            if (row == ROWS - 1)
            {
                paused = false;
                active = true;
            }
        }
    }

    public static final void unloadLevel()
    {
        board = null;
        active = false;
        // Sheet 3 is dropped, so the next loadHelpData builds a new sheet and writes its palette
        // again.
        unloadSheet(3);
    }

    public static final void setPaused(boolean pause)
    {
        paused = pause;
    }

    public static final void setActive(boolean on)
    {
        active = on;
    }

    public static final int playState()
    {
        return playState;
    }

    public static final int resultType()
    {
        return goalType;
    }

    public static final int targetCount()
    {
        return goalTarget;
    }

    public static final int levelScore()
    {
        return score;
    }

    // 胜利时剩余的每一步奖励 10 分
    public static final int extraPoints()
    {
        // For example, winning with 4 moves left adds 40.
        return won ? movesLeft * 10 : 0;
    }

    public static final int scoreWithExtra()
    {
        return score + extraPoints();
    }

    // 剩余步数过半 3 星，过四分之一 2 星，否则 1 星
    public static final byte stars()
    {
        // With 20 moves: 10 or more left gives 3, 5..9 gives 2, and 0..4 gives 1.
        if (movesLeft * 2 >= moves)
        {
            return 3;
        }
        if (movesLeft * 4 >= moves)
        {
            return 2;
        }
        return 1;
    }

    public static final int highScore()
    {
        return GameScreen.scores[level];
    }

    public static final boolean isLevelWon()
    {
        return won;
    }

    // 目标的当前进度
    static final int progress()
    {
        switch (goalType)
        {
            case 34:
                return popped;
            case 35:
                return biggestGroup;
            case 36:
                return remaining();
            case 37:
                return poppedFirstColour;
            default:
                return score;
        }
    }

    static final boolean goalMet()
    {
        if (goalType == 36)
        {
            // For this goal the target is a maximum, so the comparison is reversed.
            return remaining() <= goalTarget;
        }
        return progress() >= goalTarget;
    }

    private static int remaining()
    {
        int count = 0;
        for (int i = 0; i < board.length; i++)
        {
            if (board[i] >= 0)
            {
                count++;
            }
        }
        return count;
    }

    // 相连同色泡泡的格子；标记数组 mark 中为 true 的即属于该组
    private static int group(int cell, boolean[] mark)
    {
        // Iterative flood fill. Each cell is marked before it is pushed, so it is pushed at most
        // once and a stack of board.length is enough. Up and down neighbours are range-checked;
        // left and right are only taken within the row, so cell 7 never joins cell 8. The caller
        // must pass a fresh mark array.
        int colour = board[cell];
        int[] stack = new int[board.length];
        int top = 0;
        int count = 0;
        stack[top++] = cell;
        mark[cell] = true;
        while (top > 0)
        {
            int c = stack[--top];
            count++;
            int column = c % COLUMNS;
            int[] next = {c - COLUMNS, c + COLUMNS, column > 0 ? c - 1 : -1, column < COLUMNS - 1 ? c + 1 : -1};
            for (int i = 0; i < next.length; i++)
            {
                int n = next[i];
                if (n >= 0 && n < board.length && !mark[n] && board[n] == colour)
                {
                    mark[n] = true;
                    stack[top++] = n;
                }
            }
        }
        return count;
    }

    static final int groupSize(int cell)
    {
        if (board[cell] < 0)
        {
            return 0;
        }
        return group(cell, new boolean[board.length]);
    }

    /**
     * Checking only the right and lower neighbour of each bubble is enough, because every adjacent
     * pair is found from its left or upper cell. False means no legal move remains.
     */
    private static boolean hasGroup()
    {
        for (int i = 0; i < board.length; i++)
        {
            int column = i % COLUMNS;
            if (board[i] >= 0 && (column < COLUMNS - 1 && board[i + 1] == board[i]
                    || i + COLUMNS < board.length && board[i + COLUMNS] == board[i]))
            {
                return true;
            }
        }
        return false;
    }

    // 消除 cell 所在的组（两个以上），返回消除的数量
    static final int pop(int cell)
    {
        if (board[cell] < 0)
        {
            return 0;
        }
        boolean[] mark = new boolean[board.length];
        int count = group(cell, mark);
        // A lone bubble changes nothing and uses no move.
        if (count < 2)
        {
            return 0;
        }
        // Read before the loop below clears the cells, while board[cell] still holds the group's
        // colour.
        if (board[cell] == 0)
        {
            poppedFirstColour += count;
        }
        for (int i = 0; i < board.length; i++)
        {
            if (mark[i])
            {
                board[i] = -1;
            }
        }
        // The square-like reward grows with group size: 2 gives 2, 5 gives 20, 10 gives 90.
        score += count * (count - 1);
        popped += count;
        biggestGroup = Math.max(biggestGroup, count);
        movesLeft--;
        // Collapsing first means remaining and hasGroup see the settled board.
        collapse();
        // Win is checked before loss, so a last move that meets the goal wins even with no moves
        // left.
        if (goalMet())
        {
            won = true;
            playState = 2;
        } else if (movesLeft <= 0 || !hasGroup())
        {
            playState = 3;
        }
        endTimer = END_TICKS;
        return count;
    }

    // 泡泡落到列底，空列向左合拢
    static final void collapse()
    {
        // For each column, bubbles are collected bottom-up (stack[0] is the lowest) and written
        // back from the bottom row into column target. Empty columns do not advance target, so
        // later columns shift left: if column 1 is empty, column 2 lands in column 1. target never
        // exceeds column, so only columns already read are overwritten.
        int target = 0;
        for (int column = 0; column < COLUMNS; column++)
        {
            int[] stack = new int[ROWS];
            int count = 0;
            for (int row = ROWS - 1; row >= 0; row--)
            {
                if (board[row * COLUMNS + column] >= 0)
                {
                    stack[count++] = board[row * COLUMNS + column];
                }
            }
            if (count == 0)
            {
                continue;
            }
            for (int row = ROWS - 1; row >= 0; row--)
            {
                int k = ROWS - 1 - row;
                board[row * COLUMNS + target] = k < count ? stack[k] : -1;
            }
            target++;
        }
        // Clears the columns left over on the right after the shift.
        for (; target < COLUMNS; target++)
        {
            for (int row = 0; row < ROWS; row++)
            {
                board[row * COLUMNS + target] = -1;
            }
        }
    }

    public static final void update()
    {
        if (paused || !active || board == null)
        {
            return;
        }
        // Once a result is set, input is no longer read.
        if (playState != 0)
        {
            // 结束提示显示完后记录结果，进入结算界面
            if (--endTimer <= 0)
            {
                if (won)
                {
                    // Keeps the better of the stored and current stars and score.
                    GameScreen.setLevelResult(level, (byte) Math.max(GameScreen.recordStars[level], stars()),
                            Math.max(GameScreen.scores[level], scoreWithExtra()));
                    GameScreen.unlockNextLevel(level);
                    GameScreen.syncSaveData(true);
                }
                GameScreen.changeState(14);
            }
            return;
        }
        // At most one key action runs per frame, in this order, so fire only pops when no
        // direction is pressed.
        int column = cursor % COLUMNS;
        int row = cursor / COLUMNS;
        if (BaseCanvas.leftPressed() && column > 0)
        {
            cursor--;
        } else if (BaseCanvas.rightPressed() && column < COLUMNS - 1)
        {
            cursor++;
        } else if (BaseCanvas.upPressed() && row > 0)
        {
            cursor -= COLUMNS;
        } else if (BaseCanvas.downPressed() && row < ROWS - 1)
        {
            cursor += COLUMNS;
        } else if (BaseCanvas.firePressed())
        {
            pop(cursor);
        }
        // Cell i spans (i % 8 * 22, i / 8 * 22), 22 px square. A release at (50, 30) hits column
        // 2, row 1, which is cell 10. clearPointer consumes the release, which would otherwise
        // still match in later frames.
        for (int i = 0; i < board.length; i++)
        {
            if (BaseCanvas.pointerReleasedIn(i % COLUMNS * CELL, i / COLUMNS * CELL, CELL, CELL))
            {
                BaseCanvas.clearPointer();
                cursor = i;
                pop(i);
                break;
            }
        }
    }

    public static final void paint(Graphics g)
    {
        g.setColor(0x101028);
        g.fillRect(0, 0, COLUMNS * CELL, Hud.barTop);
        if (board != null)
        {
            SpriteSheet sheet = sheets[3];
            for (int i = 0; i < board.length; i++)
            {
                if (board[i] >= 0)
                {
                    // Each bubble switches the palette to its colour. The reset to -1 afterwards
                    // returns sheet 3 to its default palette for other drawing.
                    sheet.setPalette(8 + board[i]);
                    sheet.drawFrame(g, 0, i % COLUMNS * CELL, i / COLUMNS * CELL, 0);
                }
            }
            sheet.setPalette(-1);
            g.setColor(0xffffff);
            // The CELL - 1 size keeps the outline inside the cell.
            g.drawRect(cursor % COLUMNS * CELL, cursor / COLUMNS * CELL, CELL - 1, CELL - 1);
        }
        if (playState != 0)
        {
            int fontHeight = TextManager.fontHeight();
            g.setColor(0);
            // A strip two font heights tall, centred on barTop / 2, behind the result text.
            g.fillRect(0, Hud.barTop / 2 - fontHeight, COLUMNS * CELL, fontHeight * 2);
            TextManager.drawString(g, TextManager.getString(won ? 12 : 28), COLUMNS * CELL / 2, Hud.barTop / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
        Hud.paint(g);
    }
}
