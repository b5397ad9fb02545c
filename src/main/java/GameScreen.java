/*
 * Drives every screen of the game on a fixed 176×220 logical canvas, as a state machine keyed by
 * the inherited state value: tick runs updateScreen and then paintScreen once the current state's
 * init branch has run. changeState frees the outgoing screen in leaveState, records previousState
 * and resets stateStep to 0, so the next update runs the new state's init branch;
 * returnToPreviousState and resume set stateStep to 512 instead to mark a re-entry. Screens share
 * the static softkey sprites, the paged text panel, GameSprite.background and sprite sheets held
 * by Game, which a screen's init loads and its free method releases. Level progress lives in
 * parallel arrays mirrored into a byte buffer that syncSaveData reads from or writes to a record
 * store.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen extends BaseCanvas
{
    /**
     * Fixes the logical screen size before any instance exists; the literal 176 and 220 used for
     * layout throughout this class match these values.
     */
    static
    {
        // 逻辑屏幕尺寸：宽, 高
        BaseCanvas.setScreenWidth(176);
        BaseCanvas.setScreenHeight(220);
    }

    // 是否支持触屏指针事件（决定提示文字与帮助页面）
    private static boolean pointerEvents = false;
    // 显示过"等待继续"画面后，需要补发一次 showNotify
    private static boolean repaintPending = false;

    // 当前已初始化的各阶段标记位
    public static int flags = 0;
    /**
     * Bits OR-ed into flags by a screen's init and cleared by its free method; the guarded paint
     * and update methods return early while their bit is clear. FLAG_LEVELS is used by both the
     * level-select and result screens, and only one state is current at a time.
     */
    public static int FLAG_INTRO = 1;
    public static int FLAG_ABOUT = 2;
    public static int FLAG_GAME = 4;
    public static int FLAG_LOADING = 8;
    public static int FLAG_SPLASH = 16;
    public static int FLAG_HELP = 32;
    public static int FLAG_SOFTKEYS = 64;
    public static int FLAG_BUY = 128;
    public static int FLAG_RECEIPT = 256;
    public static int FLAG_LEVELS = 512;
    public static int FLAG_BRIEFING = 1024;

    // 需要重绘的内容：8 = 加载文字，0x10 = 启动图
    public static int dirtyFlags = 0;

    /**
     * State that was current before the last changeState; returnToPreviousState goes back to it,
     * and the language menu reads it to choose its softkeys and where to return.
     */
    private static int previousState = 0;
    private static int stateTimer = 0;
    // 0 = 刚进入状态，512 = 返回/恢复，513 = 已初始化（大于 512 才绘制）
    private static int stateStep = 0;

    /**
     * Start of the intro in System.currentTimeMillis milliseconds, compared against by
     * updateIntro.
     */
    private static long introStartTime = 0L;
    private static GameSprite introSprite = null;
    private static GameSprite introBackground;

    // 加载画面：[0] 背景，[1] 进度动画
    private static GameSprite[] loadingSprites = new GameSprite[2];
    /**
     * Picks the script updateLoading runs: 0 advances in ten plain steps, 1 loads font, main
     * package and sounds, 4 runs the ten Game.loadStep calls, and 6 prepares the splash image.
     */
    private static int loadingMode = 0;
    /**
     * Percent complete; reaching 100 with the bar animation finished triggers the switch to
     * loadingTarget.
     */
    private static int loadingProgress = 0;
    /**
     * State entered when loading completes; target 10 (gameplay) also waits for a key or tap.
     */
    private static int loadingTarget = 0;
    /**
     * Baseline for the loading text, computed just above the progress animation.
     */
    private static int loadingTextY;

    private static Image splashImage = null;
    public static int auxValue = 0;

    /**
     * Text ids shown in the language menu; handleLanguageMenu stores the chosen item's position,
     * not its id, as language, and the result sheet choice switches on that same position.
     */
    private static final int[] languageMenuIds = new int[]
            {
                    4,
                    5,
                    7
            };
    /**
     * Sound prompt items by position: 0 turns sound off and 1 turns it on in handleSoundPrompt.
     */
    private static final int[] soundMenuIds = new int[]
            {
                    19,
                    18
            };
    /**
     * Main menu items by position: 0 opens level select, 1 options, 2 the exit confirmation, as
     * handleMainMenu branches.
     */
    public static final int[] mainMenuIds = new int[]
            {
                    13,
                    16,
                    0
            };
    /**
     * Options items by position: 0 toggles sound, 1 opens the language menu, 2 help, 3 about.
     */
    public static int[] optionsMenuIds = new int[]
            {
                    10,
                    2,
                    1,
                    21
            };
    public static final int[] creditsFrames = new int[]
            {
                    18,
                    19
            };
    /**
     * Pause items by position: 0 resumes, 1 restarts the level through its briefing, 2 returns to
     * the main menu.
     */
    public static final int[] pauseMenuIds = new int[]
            {
                    20,
                    40,
                    8
            };
    /**
     * Exit confirmation items: position 0 goes back, position 1 enters state 5, which updateScreen
     * turns into -1.
     */
    private static final int[] exitMenuIds = new int[]
            {
                    19,
                    18
            };

    // 已选语言，-1 表示尚未选择
    private static int language = -1;

    // 左右软键精灵及其类型（[0] 左，[1] 右）
    public static GameSprite[] sideSprites = null;
    /**
     * Type per softkey, index 0 left and 1 right. Types 0 and -1 make a key inactive for touch and
     * key handling, and any value above 0 makes applySoftkeys show it.
     */
    private static int[] softkeyTypes = new int[]
            {
                    -1,
                    -1
            };
    /**
     * Whether a touch that began on the left or right softkey is still tracked, so dragging off it
     * can be detected.
     */
    private static boolean[] touchHeld = new boolean[]
            {
                    false,
                    false
            };

    private static String titleText = null;
    /**
     * Heading drawn above the help panel, fetched once in initHelp.
     */
    private static String helpTitle = null;

    // 帮助页面的文字编号（按键版 / 触屏版）
    private static final int[] helpTextIds = new int[]
            {
                    41,
                    43,
                    52,
                    46,
                    47,
                    49,
                    44,
                    45,
                    51,
                    48,
                    50
            };
    /**
     * Touch-screen variant of the help page list; only the first entry differs from the key
     * version. Both lists are index-aligned with helpIconFrames and helpIconPalettes.
     */
    private static final int[] touchHelpTextIds = new int[]
            {
                    42,
                    43,
                    52,
                    46,
                    47,
                    49,
                    44,
                    45,
                    51,
                    48,
                    50
            };

    // 每个帮助页面的图标帧与调色板
    private static final int[][] helpIconFrames = new int[][]
            {
                    new int[0],
                    new int[0],
                    new int[0],
                    {0},
                    {0},
                    {0},
                    {0},
                    {0},
                    {0},
                    {0},
                    {0}
            };
    /**
     * Palette per icon for each help page; the first three pages have no icons, and the rest draw
     * frame 0 of the help sheet recoloured by one palette each.
     */
    private static final int[][] helpIconPalettes = new int[][]
            {
                    new int[0],
                    new int[0],
                    new int[0],
                    {8},
                    {12},
                    {10},
                    {11},
                    {13},
                    {14},
                    {9},
                    {15}
            };
    /**
     * Whichever help id list initHelp chose for the device.
     */
    private static int[] helpTexts;

    // ===== 文字面板（分页显示）=====
    private static int helpPage;
    /**
     * Lines that fit on one page of the text panel; paintTextPanel starts drawing at panelPage
     * times this value.
     */
    private static int panelLinesPerPage;
    /**
     * Page count rounded up, so a partial last page counts as a page.
     */
    private static int panelPageCount;
    private static int textPanelWidth = 117;
    private static int textPanelHeight = 146;
    private static int textPanelMargin = 1;
    private static int panelPage;
    private static String panelText;
    /**
     * Lower edge of the area where taps turn pages; setupTextPanel sets it to the left softkey's
     * top so taps on the softkey row are not read as paging.
     */
    private static int pagingAreaBottom = 146;
    private static int iconsX;
    private static int iconsY;
    private static int[] iconsSize;
    private static int[] frameRect;
    private static int[] iconFrames;
    private static int[] iconPalettes;
    private static SpriteSheet iconSheet;
    private static int textAreaHeight;
    /**
     * arrowCenterX, leftArrowX and rightArrowX place the two page arrows; arrowRange bounds their
     * swing, arrowOffset moves each paint, and arrowsOutward tells which way.
     */
    private static int arrowCenterX;
    private static int leftArrowX;
    private static int rightArrowX;
    private static int arrowRange;
    private static int arrowOffset = 0;
    private static boolean arrowsOutward;

    private static String infoText;
    private static int reservedValue = 0;
    private static int reservedLimit = 35;
    private static boolean reservedFlag = false;
    private static String reservedText = "";

    // ===== 存档：头部 12 字节，之后每关 6 字节（星级、解锁标记、分数）=====
    public static final int recordCount = Game.levelCount;
    /**
     * A 12-byte header plus 6 bytes per level; for 20 levels that is 12 + 120 = 132 bytes.
     */
    public static final int saveDataSize = 12 + 6 * recordCount;
    /**
     * Best star count per level, read when choosing level icons.
     */
    static final byte[] recordStars = new byte[recordCount];
    static final int[] scores = new int[recordCount];
    /**
     * Lock byte per level; exactly 1 means unlocked, any other value locked.
     */
    private static final byte[] levelLocks = new byte[recordCount];
    /**
     * Raw record image exchanged with the record store by syncSaveData.
     */
    static byte[] saveData = new byte[saveDataSize];

    // ===== 选关界面 =====
    private static int currentPage = 0;
    /**
     * Tile index within the current page, from 0 to pageSize - 1; the absolute level adds
     * currentPage times columns times rows.
     */
    private static int selectedLevel = 0;
    private static int tileWidth = 0;
    private static int tileGap = 0;
    private static int columns = 0;
    private static int rows = 0;
    /**
     * Tiles on the current page: a full grid, or fewer on the last page.
     */
    private static int pageSize = 0;
    private static int originX = 0;
    private static int originY = 0;

    // ===== 关卡结算界面 =====
    private static int resultButton = 0;
    /**
     * Whether the bonus frame fits above the buttons, decided in layoutResult.
     */
    private static boolean showResultIcon = true;
    /**
     * Whether the third result button (next level) is shown and selectable.
     */
    private static boolean nextEnabled = true;
    private static int resultMargin = 0;
    private static int panelTop = 0;
    /**
     * After layoutResult this holds the panel's bottom coordinate, which paintResult passes to
     * drawPanel next to the right edge 174.
     */
    private static int panelHeight = 0;
    private static int panelY = 0;
    private static int resultIconY = 0;
    private static int starsY = 0;
    private static int scoreY = 0;
    private static int starsBottom = 0;
    private static int bonusIconY = 0;
    private static int bestY = 0;
    private static int retryButtonX = 0;
    private static int menuButtonX = 0;
    private static int nextButtonX = 0;
    private static int buttonsY = 0;
    private static int buttonSize = 0;

    // ===== 关卡简介界面 =====
    private static Entity briefingSprite;
    /**
     * Briefing panel edges in screen coordinates, passed to drawPanel as left, top, right and
     * bottom.
     */
    private static int briefingLeft = 0;
    private static int briefingTop = 0;
    private static int briefingRight = 0;
    private static int briefingBottom = 0;
    private static int briefingWidth = 0;
    private static int briefingPadding = 0;

    /**
     * Rebuilds the key table: digit keys 1 to 9 become ids 7 to 15, star 16 and pound 17, the
     * game-action codes that mapKeyCode produces for up, down, left, right and fire become 1 to 5,
     * and the softkey codes -6 and -7 become 18 (left) and 19 (right), the ids updateSoftkeys
     * tests. Also sets 30 frames per second and a 1000 ms pause delay.
     */
    public void init()
    {
        super.init();
        clearKeyMap();
        mapKey(false, 49, 7);
        mapKey(false, 50, 8);
        mapKey(false, 51, 9);
        mapKey(false, 52, 10);
        mapKey(false, 53, 11);
        mapKey(false, 54, 12);
        mapKey(false, 55, 13);
        mapKey(false, 56, 14);
        mapKey(false, 57, 15);
        mapKey(false, 35, 17);
        mapKey(false, 42, 16);
        mapKey(false, 1, 1);
        mapKey(false, 6, 2);
        mapKey(false, 2, 3);
        mapKey(false, 5, 4);
        mapKey(false, 8, 5);
        mapKey(false, -6, 18);
        mapKey(false, -7, 19);
        BaseCanvas.setTargetFps(30);
        BaseCanvas.setPauseDelay(1000);
    }

    // 数字键、#、* 与软键保持原码，其余按键转换成方向/确认的游戏动作
    private final int mapKeyCode(int keyCode, int leftSoftKey, int rightSoftKey)
    {
        // Softkey codes skip translation so they reach the key table as -6 and -7.
        if (keyCode != leftSoftKey && keyCode != rightSoftKey)
        {
            try
            {
                switch (keyCode)
                {
                    case 35:
                    case 42:
                    case 48:
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                        return keyCode;
                    default:
                    {
                        // Other keys become their MIDP game action when it is UP, DOWN, LEFT,
                        // RIGHT or FIRE (1, 6, 2, 5, 8), so phones with different raw navigation
                        // codes share one mapping; any other action keeps the raw code.
                        int gameAction = getGameAction(keyCode);
                        if (gameAction != 1 && gameAction != 6 && gameAction != 2 && gameAction != 5
                                && gameAction != 8)
                        {
                            break;
                        }
                        return gameAction;
                    }
                }
                return keyCode;
            } catch (Exception e)
            {
                // getGameAction throws for codes that are not valid keys; those pass through
                // unchanged.
                return keyCode;
            }
        }
        return keyCode;
    }

    /**
     * Records once whether the device reports pointer events; this picks the touch or key wording
     * of hints and the help page list.
     */
    public GameScreen(Object owner, Object extra)
    {
        super(owner, extra);
        pointerEvents = hasPointerEvents();
    }

    /**
     * Drops held keys and stops sounds so nothing stays pressed or playing while paused.
     */
    public void pause()
    {
        super.pause();
        BaseCanvas.clearKeys();
        Entity.stopSounds();
    }

    /**
     * On return to the foreground, wipes the screen and sets stateStep back to 512 so the current
     * state's init branch runs again on the next tick. Gameplay is not resumed directly: it is
     * switched to the pause menu with Game paused.
     */
    public void resume()
    {
        super.resume();
        if (stateStep >= 512)
        {
            TextManager.fillBackground(screenGraphics, 0, 0, 176, 220);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 176, 220);
            stateStep = 512;
        }
        if (state == 10)
        {
            changeState(8);
            Game.setPaused(true);
        }
        switch (state)
        {
            case 3:
                // The splash gets a full redraw, then falls through to restart the menu music like
                // the other menu screens.
                dirtyFlags |= 0x10;
            case 4:
            case 6:
            case 7:
            case 11:
                playMusic(1, 0);
                break;
            case 10:
                changeState(8);
                Game.setPaused(true);
                break;
            default:
                break;
        }
    }

    /**
     * All three key callbacks go through mapKeyCode with the softkey codes -6 and -7, so
     * BaseCanvas receives the same codes that init mapped.
     */
    public void keyPressed(int keyCode)
    {
        super.keyPressed(mapKeyCode(keyCode, -6, -7));
    }

    public void keyRepeated(int keyCode)
    {
        super.keyRepeated(mapKeyCode(keyCode, -6, -7));
    }

    public void keyReleased(int keyCode)
    {
        super.keyReleased(mapKeyCode(keyCode, -6, -7));
    }

    /**
     * One frame: shows the not-ready notice if needed, updates the current state, then paints only
     * when stateStep is above 512, so a screen is not drawn before its init branch has run.
     */
    public void tick()
    {
        // While the display is not ready, each tick redraws a full-screen black notice (text 25,
        // or 26 on touch devices) and returns; a tap released anywhere or fire sets state to -1,
        // which no case of updateScreen or paintScreen handles.
        if (state != -1 && !TextManager.isDisplayReady(instance))
        {
            // 显示无法继续的提示，直到点击屏幕或按确认键
            repaintPending = true;
            screenGraphics.setClip(0, 0, getWidth(), getHeight());
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, getWidth(), getHeight());
            TextManager.loadFont(0);
            // The notice can appear before any language is loaded, so language 0 is loaded as a
            // fallback.
            if (!TextManager.isLanguageLoaded())
            {
                TextManager.loadLanguage(0);
            }
            TextManager.setFont(0);
            int textId = 25;
            if (pointerEvents)
            {
                textId = 26;
            }
            TextManager.drawWrapped(TextManager.getString(textId), screenGraphics, getWidth(), getWidth() / 2,
                    getHeight() / 2, 3);
            if (!pointerReleasedIn(0, 0, getWidth(), getHeight()) && !firePressed())
            {
                return;
            }
            state = -1;
        }
        // After the notice has been shown, showNotify is called once before normal updating
        // resumes.
        if (repaintPending)
        {
            repaintPending = false;
            showNotify();
        }
        updateScreen();
        if (stateStep > 512)
        {
            paintScreen(screenGraphics);
        }
    }

    /**
     * Draws the current state; menu-based states paint the shared Menu first, and states 1, 2 and
     * 13 overlay title text 23, 24 or 27. State 5 and unknown states draw nothing.
     */
    static final void paintScreen(Graphics graphics)
    {
        switch (state)
        {
            case 0:
                paintIntro(graphics);
                break;
            case 1:
                Menu.paint(graphics);
                TextManager.setFont(0);
                TextManager.fillBackground(graphics, 0, 0, 176, TextManager.fontHeight() * 2);
                TextManager.drawWrapped(TextManager.getString(23), graphics, 176, 88, TextManager.fontHeight(), 3);
                // The language menu opened from options gets a back softkey (type 3 on the right);
                // reached otherwise it has none.
                if (previousState == 6)
                {
                    setSoftkeys(3, 2);
                    paintSoftkeys(graphics);
                    break;
                }
                setSoftkeys(-1, 2);
                paintSoftkeys(graphics);
                break;
            case 2:
                Menu.paint(graphics);
                TextManager.setFont(0);
                TextManager.fillBackground(graphics, 0, 0, 176, TextManager.fontHeight() * 2);
                TextManager.drawWrapped(TextManager.getString(24), graphics, 176, 88, TextManager.fontHeight(), 3);
                paintSoftkeys(graphics);
                break;
            case 3:
                paintSplash(graphics);
                break;
            case 4:
                Menu.paint(graphics);
                paintSoftkeys(graphics);
                break;
            case 6:
                Menu.paint(graphics);
                paintSoftkeys(graphics);
                break;
            case 7:
                paintHelp(graphics);
                break;
            case 8:
                Menu.paint(graphics);
                break;
            case 9:
                paintLoading(graphics);
                paintSoftkeys(graphics);
                break;
            case 10:
                paintGamePlay(graphics);
                paintSoftkeys(graphics);
                break;
            case 11:
                paintAbout(graphics);
                break;
            case 12:
                paintLevelSelect(graphics);
                break;
            case 13:
                Menu.paint(graphics);
                TextManager.setFont(0);
                TextManager.fillBackground(graphics, 0, 0, 176, 220);
                TextManager.drawWrapped(TextManager.getString(27), graphics, 176, 88, TextManager.fontHeight(), 17);
                paintSoftkeys(graphics);
                break;
            case 14:
                paintResult(graphics);
                break;
            case 15:
                paintBriefing(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Runs the current state's init branch when stateStep is 0 (fresh entry) or 512 (return),
     * marks it 513, then performs the per-frame update. Sound updates run every tick whatever the
     * state.
     */
    static final void updateScreen()
    {
        switch (state)
        {
            case 0:
                if (stateStep == 0)
                {
                    stateStep = 513;
                    initIntro();
                }
                updateIntro();
                break;
            case 1:
                if (stateStep == 0 || stateStep == 512)
                {
                    stateStep = 513;
                    freeIntro();
                    Menu.open(0, 0, 176, 220, languageMenuIds, false);
                    if (previousState == 6)
                    {
                        setSoftkeys(3, 2);
                    } else
                    {
                        setSoftkeys(-1, 2);
                    }
                }
                Menu.update();
                updateSoftkeys();
                break;
            case 2:
                if (stateStep == 0 || stateStep == 512)
                {
                    stateStep = 513;
                    Menu.open(0, 0, 176, 220, soundMenuIds, false);
                    setSoftkeys(-1, 2);
                }
                Menu.update();
                updateSoftkeys();
                break;
            case 3:
                if (stateStep == 0 || stateStep == 512)
                {
                    stateStep = 513;
                    paintSplash(screenGraphics);
                    playMusic(1, 0);
                }
                updateSplash();
                break;
            case 4:
                if (stateStep == 0 || stateStep == 512)
                {
                    stateStep = 513;
                    Menu.open(0, 0, 176, 220, mainMenuIds, false);
                    TextManager.loadFont(0);
                    setSoftkeys(-1, 2);
                    // Menu music starts only if sound slot 0 is silent, so returning from options
                    // does not restart it; an exception from the check is ignored.
                    try
                    {
                        if (!Entity.isPlaying(0))
                        {
                            playMusic(1, 0);
                        }
                    } catch (Exception e)
                    {
                    }
                }
                Menu.update();
                updateSoftkeys();
                break;
            // State 5 moves straight to -1, which no case handles.
            case 5:
                state = -1;
                break;
            case 6:
                if (stateStep == 0 || stateStep == 512)
                {
                    stateStep = 513;
                    Menu.open(0, 0, 176, 220, optionsMenuIds, false);
                    setSoftkeys(3, 2);
                }
                Menu.update();
                updateSoftkeys();
                break;
            case 7:
                if (stateStep == 0 || stateStep == 512)
                {
                    stateStep = 513;
                    initHelp();
                }
                updateHelp();
                break;
            case 8:
                if (stateStep == 0 || stateStep == 512)
                {
                    stateStep = 513;
                    TextManager.loadFont(0);
                    Menu.open(0, 0, 176, 220, pauseMenuIds, true);
                    Entity.stopSounds();
                }
                Menu.update();
                break;
            case 9:
                if (stateStep == 0 || stateStep == 512)
                {
                    stateStep = 513;
                }
                updateLoading();
                break;
            // Gameplay tells a fresh start (0) from a return out of pause or resume (512); both
            // set FLAG_GAME and start track 2, but only the return reactivates Game.
            case 10:
                if (stateStep == 0)
                {
                    stateStep = 513;
                    initGamePlay();
                    playMusic(2, 0);
                } else if (stateStep == 512)
                {
                    stateStep = 513;
                    flags |= FLAG_GAME;
                    resumeGamePlay();
                    Game.setActive(true);
                    playMusic(2, 0);
                }
                updateGamePlay();
                break;
            case 11:
                if (stateStep == 0 || stateStep == 512)
                {
                    stateStep = 513;
                    initAbout();
                }
                updateAbout();
                break;
            case 12:
                if (stateStep == 0 || stateStep == 512)
                {
                    stateStep = 513;
                    initLevelSelect();
                }
                updateLevelSelect();
                break;
            case 13:
                if (stateStep == 0 || stateStep == 512)
                {
                    stateStep = 513;
                    Menu.open(0, 0, 176, 220, exitMenuIds, false);
                    setSoftkeys(3, 2);
                }
                Menu.update();
                updateSoftkeys();
                break;
            case 14:
                if (stateStep == 0 || stateStep == 512)
                {
                    initResult();
                    stateStep = 513;
                }
                updateResult();
                break;
            case 15:
                if (stateStep == 0 || stateStep == 512)
                {
                    initBriefing();
                    stateStep = 513;
                }
                updateBriefing();
                break;
            default:
                break;
        }
        Entity.updateSounds();
    }

    /**
     * Switches screens in a fixed order: input is cleared so the press that caused the change is
     * not seen by the new screen, leaveState runs while state still names the old screen, then
     * previousState takes the old value and stateStep 0 requests a fresh init.
     */
    public static final void changeState(int nextState)
    {
        BaseCanvas.clearKeys();
        BaseCanvas.clearPointer();
        leaveState(nextState);
        stateStep = 0;
        previousState = state;
        state = nextState;
        stateTimer = 0;
    }

    /**
     * Goes back one screen and marks it as a return by setting stateStep to 512 after changeState
     * has reset it. Options always return to the main menu, and the pause menu returns to gameplay
     * while FLAG_GAME is set.
     */
    private static final void returnToPreviousState()
    {
        if (state == 6)
        {
            previousState = 4;
        }
        if (state == 8 && (flags & FLAG_GAME) != 0)
        {
            previousState = 10;
        }
        changeState(previousState);
        stateStep = 512;
    }

    // 释放当前状态的资源，并为即将进入的状态做准备
    private static final void leaveState(int nextState)
    {
        // Releases what the outgoing screen loaded, then prepares for the incoming one; it must
        // run before state is overwritten.
        switch (state)
        {
            // This runs inside updateIntro's changeState(9): the save is read, then a mode-1 load
            // is queued toward the sound prompt (2) when a saved language exists, otherwise toward
            // the language menu (1), so the loading screen finds its target already set.
            case 0:
            {
                freeIntro();
                int target = 2;
                syncSaveData(false);
                if (language != -1)
                {
                    TextManager.loadLanguage(language);
                } else
                {
                    target = 1;
                }
                startLoading(target, 1);
                break;
            }
            case 2:
                Menu.close();
                GameSprite.background = null;
                break;
            case 3:
                freeSplash();
                break;
            case 7:
                freeHelp();
                break;
            case 8:
                // Quitting from pause to the main menu drops the level; resuming keeps it.
                if (nextState == 4)
                {
                    Game.unloadLevel();
                }
                break;
            case 9:
                freeLoading();
                break;
            case 10:
                // Gameplay keeps its level only when going to the pause menu.
                if (nextState != 8)
                {
                    Game.unloadLevel();
                }
                break;
            case 12:
                freeLevelSelect();
                break;
            case 14:
                freeResult();
                break;
            case 15:
                freeBriefing();
                break;
            default:
                break;
        }
        switch (nextState)
        {
            // Every arrival at the main menu unloads any level and resets Game, whichever screen
            // it came from.
            case 4:
                Game.unloadLevel();
                Game.reset();
                break;
            // Gameplay draws without the shared background and softkeys, so both are released;
            // paintSoftkeys then finds FLAG_SOFTKEYS clear and draws nothing.
            case 10:
                GameSprite.background = null;
                freeSoftkeys();
                break;
            default:
                break;
        }
    }

    /**
     * Builds the logo and a full-screen white background sprite. The logo is centred horizontally
     * and a third of the way down: a 100×60 image lands at (38, 53). Language 0 is loaded before
     * the saved language is known.
     */
    private static final void initIntro()
    {
        introStartTime = System.currentTimeMillis();
        short[] logoData = {103, 0, 0, 0};
        introSprite = new GameSprite(logoData);
        introSprite.setPosition((176 - introSprite.image.getWidth()) / 2, (220 - introSprite.image.getHeight()) / 3);
        short[] backgroundData = {100, 0, 0, 176, 220};
        introBackground = new GameSprite(backgroundData);
        introBackground.setColor(0xffffff);
        introBackground.setFlag(GameSprite.FLAG_REDRAW);
        TextManager.loadLanguage(0);
        flags |= FLAG_INTRO;
    }

    /**
     * Clears the intro bit first so paint and update stop touching the sprites that are then
     * dropped.
     */
    private static final void freeIntro()
    {
        flags &= ~FLAG_INTRO;
        introSprite = null;
        introBackground = null;
        TextManager.clearCache();
    }

    /**
     * Draws to the canvas's own screenGraphics rather than the argument; tick passes that same
     * object.
     */
    private static final void paintIntro(Graphics graphics)
    {
        if ((flags & FLAG_INTRO) == 0)
        {
            return;
        }
        introBackground.paint(BaseCanvas.screenGraphics, 0, 0);
        introSprite.paint(BaseCanvas.screenGraphics, 0, 0);
    }

    private static final void updateIntro()
    {
        if ((flags & FLAG_INTRO) == 0)
        {
            return;
        }
        introBackground.update();
        introSprite.update();
        // 标志显示 3 秒后进入加载
        if (System.currentTimeMillis() >= introStartTime + 3000L)
        {
            changeState(9);
        }
    }

    /**
     * Prepares the loading screen without changing state, so the caller follows with
     * changeState(9) or is already inside one. Both softkeys are hidden and dirty bit 8 forces the
     * text to be drawn.
     */
    private static final void startLoading(int target, int mode)
    {
        loadingTarget = target;
        initLoadingSprites();
        loadingMode = mode;
        loadingProgress = 0;
        setSoftkeys(-1, -1);
        flags |= FLAG_LOADING;
        dirtyFlags |= 8;
    }

    /**
     * Nulls the whole sprite array; initLoadingSprites rebuilds it on the next load.
     */
    private static final void freeLoading()
    {
        flags &= ~FLAG_LOADING;
        loadingMode = 0;
        loadingSprites = null;
        Game.unloadSheet(0);
        TextManager.clearCache();
    }

    /**
     * Creates the progress animation once, centres it with its bottom at y 209, and puts the text
     * baseline one font height plus two pixels above it. A 40×12 frame gives x 68 and y 197, and
     * with a 12-pixel font the text sits at 183.
     */
    private static final void initLoadingSprites()
    {
        if (loadingSprites == null)
        {
            loadingSprites = new GameSprite[2];
        }
        if (loadingSprites[1] == null)
        {
            short[] barData = {2, 0, 0};
            loadingSprites[1] = new GameSprite(barData);
        }
        TextManager.loadFont(0);
        SpriteSheet sheet = loadingSprites[1].sheet;
        loadingSprites[1].playAnimation(0, 1);
        loadingSprites[1].x = (short) (88 - sheet.frameWidth(0) / 2);
        loadingSprites[1].y = (short) (209 - sheet.frameHeight(0));
        loadingSprites[1].baseX = loadingSprites[1].x;
        loadingSprites[1].baseY = loadingSprites[1].y;
        loadingSprites[1].setFlag(GameSprite.FLAG_REDRAW);
        loadLoadingBackground();
        loadingTextY = loadingSprites[1].y - TextManager.fontHeight() - 1 - 1;
        TextManager.prepareImages(10, 0, 0);
    }

    private static final void paintLoading(Graphics graphics)
    {
        if ((flags & FLAG_LOADING) == 0)
        {
            return;
        }
        // Before gameplay the screen is blanked black when a background sprite exists.
        if (loadingTarget == 10 && loadingSprites[0] != null)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
        }
        for (int i = 0; i < loadingSprites.length; i++)
        {
            if (loadingSprites[i] != null)
            {
                loadingSprites[i].paint(graphics, 0, 0);
            }
        }
        // Text is repainted only while dirty bit 8 is set, and the bit is cleared after drawing.
        if ((dirtyFlags & 8) != 0)
        {
            // The literal is shown until a language is chosen; after that string 17 of the loaded
            // language.
            String text = "Loading";
            TextManager.setFont(0);
            if (language != -1)
            {
                TextManager.setFont(0);
                text = TextManager.getString(17);
            }
            // Once a gameplay load has finished, the text line becomes the continue hint (label 15
            // on touch devices, 14 otherwise), drawn over a black band unless text is transparent.
            if (loadingProgress >= 100 && loadingSprites[1].isAnimationDone() && loadingTarget == 10)
            {
                String hint = TextManager.labels[14];
                if (pointerEvents)
                {
                    hint = TextManager.labels[15];
                }
                if (!TextManager.transparentText)
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, loadingTextY - 1, 176, TextManager.fontHeight() + 2);
                }
                TextManager.drawString(graphics, hint, 88, loadingTextY, 1);
            } else
            {
                TextManager.drawWrapped(text, graphics, 176, 88, loadingTextY, 1);
            }
            dirtyFlags &= ~8;
        }
    }

    /**
     * Creates the background sprite only when missing, dropping GameSprite.background first; an
     * existing one is just marked for redraw.
     */
    public static final void loadLoadingBackground()
    {
        if (loadingSprites[0] == null)
        {
            GameSprite.background = null;
            short[] backgroundData = {5, 0, 0, 2};
            loadingSprites[0] = new GameSprite(backgroundData);
        }
        loadingSprites[0].setFlag(GameSprite.FLAG_REDRAW);
    }

    /**
     * Acts only when a background exists, then also clears GameSprite.background and closes the
     * Menu.
     */
    public static final void freeLoadingBackground()
    {
        if (loadingSprites[0] != null)
        {
            loadingSprites[0] = null;
            GameSprite.background = null;
            Menu.close();
        }
    }

    /**
     * Advances the current loading script by one step per tick and switches to loadingTarget once
     * done.
     */
    private static final void updateLoading()
    {
        if ((flags & FLAG_LOADING) == 0)
        {
            return;
        }
        switch (loadingMode)
        {
            // Mode 0 has no work of its own: ten ticks of 10 percent.
            case 0:
                loadingProgress += 10;
                break;
            // Mode 1 trace: 0→20 and 20→30 load the font, 30→50 loads package /0 and three sound
            // slots, 50→70 waits, 70→100 finishes; five ticks in all. A failure while loading is
            // printed and progress still moves on.
            case 1:
                // 主资源包与声音分步加载
                if (0 <= loadingProgress && loadingProgress < 20)
                {
                    TextManager.loadFont(0);
                    loadingProgress += 20;
                    break;
                }
                if (20 <= loadingProgress && loadingProgress < 30)
                {
                    TextManager.loadFont(0);
                    loadingProgress += 10;
                    break;
                }
                if (30 <= loadingProgress && loadingProgress < 40)
                {
                    try
                    {
                        loadPackage("/0");
                        Entity.initSounds(3);
                        Entity.loadSound("/7", 0);
                        Entity.loadSound("/7", 1);
                        Entity.loadSound("/7", 2);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    loadingProgress += 20;
                    break;
                }
                if (40 <= loadingProgress && loadingProgress < 60)
                {
                    loadingProgress += 20;
                    break;
                }
                if (60 <= loadingProgress && loadingProgress < 100)
                {
                    loadingProgress = 100;
                }
                break;
            // Each 10-percent band calls its step once, so ten ticks run loadStep 0 through 9 in
            // order and the tick running step 9 brings progress to 100.
            case 4:
                // 关卡数据分十步加载
                if (loadingProgress == 0)
                {
                    Game.loadStep(0);
                } else if (loadingProgress >= 10 && loadingProgress < 20)
                {
                    Game.loadStep(1);
                } else if (loadingProgress >= 20 && loadingProgress < 30)
                {
                    Game.loadStep(2);
                } else if (loadingProgress >= 30 && loadingProgress < 40)
                {
                    Game.loadStep(3);
                } else if (loadingProgress >= 40 && loadingProgress < 50)
                {
                    Game.loadStep(4);
                } else if (loadingProgress >= 50 && loadingProgress < 60)
                {
                    Game.loadStep(5);
                } else if (loadingProgress >= 60 && loadingProgress < 70)
                {
                    Game.loadStep(6);
                } else if (loadingProgress >= 70 && loadingProgress < 80)
                {
                    Game.loadStep(7);
                } else if (loadingProgress >= 80 && loadingProgress < 90)
                {
                    Game.loadStep(8);
                } else if (loadingProgress >= 90 && loadingProgress < 100)
                {
                    Game.loadStep(9);
                }
                loadingProgress += 10;
                break;
            // Mode 6: the first tick loads the font (0→20); the next falls outside both ranges,
            // prepares the splash and jumps to 100.
            case 6:
                if (0 <= loadingProgress && loadingProgress < 20)
                {
                    TextManager.loadFont(0);
                    loadingProgress += 20;
                    break;
                }
                if (40 <= loadingProgress && loadingProgress < 60)
                {
                    loadingProgress += 20;
                    TextManager.clearCache();
                    break;
                }
                initSplash();
                loadingProgress = 100;
                break;
            default:
                break;
        }
        // Completion also waits for the progress animation to finish, so the bar always plays
        // through.
        if (loadingProgress >= 100 && loadingSprites[1] != null && loadingSprites[1].isAnimationDone())
        {
            // 进入游戏前需要按键确认
            if (loadingTarget != 10 || firePressed() || anyKeyPressed() || isKeyPressed(11))
            {
                // Background and sprite are dropped before changeState; leaveState(9) then frees
                // the rest.
                loadingSprites[0] = null;
                GameSprite.background = null;
                changeState(loadingTarget);
                clearPointer();
                return;
            }
            // While waiting for input the bar is hidden and the text marked dirty each tick, which
            // keeps the continue hint drawn.
            if (!loadingSprites[1].hasFlag(GameSprite.FLAG_HIDDEN))
            {
                loadingSprites[1].setFlag(GameSprite.FLAG_HIDDEN);
            }
            dirtyFlags |= 8;
        }
        for (int i = 0; i < loadingSprites.length; i++)
        {
            if (loadingSprites[i] != null)
            {
                loadingSprites[i].update();
            }
        }
    }

    /**
     * Loads the splash image and sets dirty bit 0x10 so the first paint draws it in full.
     */
    private static final void initSplash()
    {
        splashImage = TextManager.loadImage("/3", 1);
        TextManager.prepareImages(10, 0, 0);
        flags |= FLAG_SPLASH;
        dirtyFlags |= 0x10;
    }

    private static final void freeSplash()
    {
        flags &= ~FLAG_SPLASH;
        splashImage = null;
        TextManager.clearCache();
    }

    /**
     * The full image is drawn only while bit 0x10 is set, centred on (88, 110); later frames
     * redraw just the hint line, two font heights above the bottom (y 196 with a 12-pixel font).
     */
    private static final void paintSplash(Graphics graphics)
    {
        if ((flags & FLAG_SPLASH) == 0)
        {
            return;
        }
        TextManager.fillBackground(graphics, 0, 0, 176, 220);
        if ((dirtyFlags & 0x10) != 0 && splashImage != null)
        {
            graphics.drawImage(splashImage, 88, 110, 3);
        }
        dirtyFlags &= ~0x10;
        String hint = TextManager.labels[14];
        if (pointerEvents)
        {
            hint = TextManager.labels[15];
        }
        int hintY = 220 - 2 * TextManager.fontHeight();
        if (!TextManager.transparentText)
        {
            // 用图片的对应区域擦掉上一帧的提示文字
            graphics.drawRegion(splashImage, 0, hintY, 176, 220 - hintY, 0, 0, hintY, 0);
        }
        TextManager.drawString(graphics, hint, 88, hintY, 17);
    }

    /**
     * Any key or fire leaves for the main menu; input is cleared again after the change.
     */
    private static final void updateSplash()
    {
        if ((flags & FLAG_SPLASH) == 0)
        {
            return;
        }
        if (firePressed() || anyKeyPressed())
        {
            changeState(4);
            clearKeys();
            clearPointer();
        }
    }

    /**
     * Acts on the item Menu reports as selected; item 0 also sets game mode 0 and stops sounds
     * before opening level select.
     */
    public static final void handleMainMenu()
    {
        switch (Menu.selected)
        {
            case 0:
                Game.gameMode = 0;
                changeState(12);
                Entity.stopSounds();
                break;
            case 1:
                changeState(6);
                break;
            case 2:
                changeState(13);
                break;
            default:
                break;
        }
    }

    /**
     * Plays a track on sound slot 0; loop is passed through and the other arguments are fixed.
     */
    public static final void playMusic(int track, int loop)
    {
        Entity.playTrack(0, track, loop, 100, 1);
    }

    /**
     * Applies the sound choice, then in either case queues a mode-6 load toward the splash (state
     * 3). startLoading must run before changeState(9), because leaving state 2 only closes the
     * menu and sets no target.
     */
    public static final void handleSoundPrompt()
    {
        switch (Menu.selected)
        {
            case 0:
                BaseCanvas.setSoundOn(false);
                stateStep = 513;
                break;
            case 1:
                BaseCanvas.setSoundOn(true);
                playMusic(0, 1);
                stateStep = 513;
                break;
            default:
                break;
        }
        startLoading(3, 6);
        changeState(9);
    }

    /**
     * Turning sound off stops and releases sounds before the setting changes; turning it on
     * changes the setting before playMusic.
     */
    public static final void handleOptionsMenu()
    {
        switch (Menu.selected)
        {
            case 0:
            {
                // 切换声音开关
                boolean soundOn = !BaseCanvas.isSoundOn();
                if (soundOn)
                {
                    BaseCanvas.setSoundOn(soundOn);
                    playMusic(1, 0);
                } else
                {
                    Entity.stopSounds();
                    Entity.releaseSounds();
                    BaseCanvas.setSoundOn(soundOn);
                }
                Menu.changed = true;
                break;
            }
            case 1:
                changeState(1);
                break;
            case 2:
                changeState(7);
                break;
            case 3:
                changeState(11);
                break;
            default:
                break;
        }
    }

    /**
     * Stores the chosen position as language and writes the save at once, then loads that
     * language. It returns to options when reached from there, otherwise continues to the sound
     * prompt.
     */
    public static final void handleLanguageMenu()
    {
        language = Menu.selected;
        syncSaveData(true);
        TextManager.loadLanguage(language);
        if (previousState == 6)
        {
            changeState(6);
        } else
        {
            changeState(2);
        }
    }

    /**
     * Resume clears FLAG_GAME before returning; previousState still holds the gameplay state
     * recorded when pausing, and re-entry at step 512 sets the flag again.
     */
    public static final void handlePauseMenu()
    {
        switch (Menu.selected)
        {
            case 0:
                flags &= ~FLAG_GAME;
                returnToPreviousState();
                Game.setActive(true);
                Game.setPaused(false);
                break;
            case 1:
                startBriefing(Game.currentLevel());
                break;
            case 2:
                changeState(4);
                break;
            default:
                break;
        }
    }

    public static final void handleExitMenu()
    {
        switch (Menu.selected)
        {
            case 0:
                returnToPreviousState();
                break;
            case 1:
                changeState(5);
                break;
            default:
                break;
        }
    }

    // 软键类型对应的动画帧，pressed 为按下状态
    private static int softkeyFrame(int type, boolean pressed)
    {
        // Types 3 and 4 share frames 6/7, type 2 uses 0/1 and type 5 uses 4/5; type 1 and unknown
        // types give -1.
        int frame;
        switch (type)
        {
            case 1:
                frame = -1;
                break;
            case 2:
                if (pressed)
                {
                    frame = 1;
                    break;
                }
                frame = 0;
                break;
            case 3:
                if (pressed)
                {
                    frame = 7;
                    break;
                }
                frame = 6;
                break;
            case 4:
                if (pressed)
                {
                    frame = 7;
                    break;
                }
                frame = 6;
                break;
            case 5:
                if (pressed)
                {
                    frame = 5;
                    break;
                }
                frame = 4;
                break;
            default:
                frame = -1;
                break;
        }
        return frame;
    }

    /**
     * Stores the types left first although the parameters list right first, then shows each sprite
     * whose type is above 0 in its released frame and hides the others.
     */
    private static void applySoftkeys(int rightType, int leftType, int extra)
    {
        if (softkeyTypes == null)
        {
            softkeyTypes = new int[]{leftType, rightType};
        } else
        {
            softkeyTypes[0] = leftType;
            softkeyTypes[1] = rightType;
        }
        for (int i = 0; i < sideSprites.length; i++)
        {
            GameSprite sprite = sideSprites[i];
            if (sprite != null)
            {
                if (softkeyTypes[i] > 0)
                {
                    int frame = softkeyFrame(softkeyTypes[i], false);
                    sideSprites[i].setAnimation(frame);
                    sideSprites[i].clearFlag(GameSprite.FLAG_HIDDEN);
                    sideSprites[i].setFlag(GameSprite.FLAG_REDRAW);
                } else
                {
                    sideSprites[i].setFlag(GameSprite.FLAG_HIDDEN);
                }
            }
        }
    }

    /**
     * Arguments are right type then left type: setSoftkeys(3, 2) gives the right key type 3 and
     * the left key type 2.
     */
    private static void setSoftkeys(int rightType, int leftType)
    {
        initSoftkeys(rightType, leftType, -1);
    }

    /**
     * Loads sheet 2 and sizes both keys from its frame 4. Area and icon both use that frame, so
     * the centring terms are 0 and the sprites sit flush in the bottom corners: a 24×24 frame puts
     * them at (0, 196) and (152, 196). Sprites are built only while sideSprites is null, so later
     * calls just reapply types.
     */
    private static void initSoftkeys(int rightType, int leftType, int extra)
    {
        Game.loadSheet(2);
        SpriteSheet sheet = Game.sheets[2];
        int areaHeight = 0;
        int areaWidth = 0;
        int iconHeight = 0;
        int iconWidth = 0;
        if (sheet != null)
        {
            areaHeight = sheet.frameHeight(4);
            areaWidth = sheet.frameWidth(4);
            iconHeight = sheet.frameHeight(4);
            iconWidth = sheet.frameWidth(4);
        }
        if (sideSprites == null)
        {
            sideSprites = new GameSprite[2];
            short[] leftData = {3, (short) ((areaWidth - iconWidth) / 2),
                    (short) (220 - areaHeight + (areaHeight - iconHeight) / 2), 0};
            sideSprites[0] = new GameSprite(leftData);
            short[] rightData = {3, (short) (176 - areaWidth + (areaWidth - iconWidth) / 2),
                    (short) (220 - areaHeight + (areaHeight - iconHeight) / 2), 6};
            sideSprites[1] = new GameSprite(rightData);
        }
        applySoftkeys(rightType, leftType, extra);
        flags |= FLAG_SOFTKEYS;
    }

    /**
     * Forgetting the sprites here makes the next initSoftkeys rebuild them.
     */
    private static void freeSoftkeys()
    {
        sideSprites = null;
        flags &= ~FLAG_SOFTKEYS;
        Game.unloadSheet(2);
        TextManager.clearCache();
    }

    /**
     * Marks both softkeys for redraw; screens that paint their full background each frame call it
     * before paintSoftkeys.
     */
    public static void refreshSoftkeys()
    {
        for (int i = 0; i < sideSprites.length; i++)
        {
            GameSprite sprite = sideSprites[i];
            if (sprite != null)
            {
                sprite.setFlag(GameSprite.FLAG_REDRAW);
            }
        }
    }

    private static void paintSoftkeys(Graphics graphics)
    {
        if ((flags & FLAG_SOFTKEYS) == 0)
        {
            return;
        }
        TextManager.setFont(0);
        for (int i = 0; i < sideSprites.length; i++)
        {
            GameSprite sprite = sideSprites[i];
            if (sprite != null)
            {
                sprite.paint(graphics, 0, 0);
            }
        }
    }

    /**
     * Turns touches into softkey presses, then handles one of: a right press, a left press, a held
     * key (pressed frame), or a touch dragged off (released frames and cleared keys, so no action
     * fires). What a press does depends on the current state.
     */
    private static final void updateSoftkeys()
    {
        if ((flags & FLAG_SOFTKEYS) == 0)
        {
            return;
        }
        boolean draggedOut = handleSoftkeyTouch();
        int leftState = 1;
        int rightState = 1;
        boolean rightActive = softkeyTypes[1] != 0 && softkeyTypes[1] != -1;
        boolean leftActive = softkeyTypes[0] != 0 && softkeyTypes[0] != -1;
        if (isKeyPressed(19) && rightActive)
        {
            // 右软键
            switch (state)
            {
                // On the language menu the right key only goes back when it was opened from
                // options.
                case 1:
                    if (previousState == 6)
                    {
                        returnToPreviousState();
                    }
                    break;
                case 6:
                case 7:
                case 11:
                    changeState(4);
                    break;
                case 12:
                    nextLevelPage();
                    break;
                case 13:
                    changeState(4);
                    break;
                case 15:
                    startGame(Game.currentLevel());
                    break;
                default:
                    break;
            }
            clearKeys();
        } else if (isKeyPressed(18) && leftActive)
        {
            // 左软键
            switch (state)
            {
                case 1:
                case 2:
                case 4:
                case 6:
                case 13:
                    // On menu screens the left key confirms the highlighted item through Menu.
                    Menu.confirmed = true;
                    break;
                case 10:
                    // Pausing is refused while Game reports play state 2 or 3.
                    if (Game.playState() != 2 && Game.playState() != 3)
                    {
                        changeState(8);
                        Game.setPaused(true);
                    }
                    break;
                case 12:
                    previousLevelPage();
                    break;
                default:
                    break;
            }
            clearKeys();
        } else if (isKeyDown(19) && rightActive && !draggedOut)
        {
            sideSprites[1].setAnimation(softkeyFrame(softkeyTypes[1], true));
            sideSprites[1].setFlag(GameSprite.FLAG_REDRAW);
        } else if (isKeyDown(18) && leftActive && !draggedOut)
        {
            sideSprites[0].setAnimation(softkeyFrame(softkeyTypes[0], true));
            sideSprites[0].setFlag(GameSprite.FLAG_REDRAW);
        } else if (draggedOut)
        {
            sideSprites[0].setAnimation(softkeyFrame(softkeyTypes[0], false));
            sideSprites[0].setFlag(GameSprite.FLAG_REDRAW);
            sideSprites[1].setAnimation(softkeyFrame(softkeyTypes[1], false));
            sideSprites[1].setFlag(GameSprite.FLAG_REDRAW);
            clearKeys();
        }
    }

    // 把软键区域的触摸转换成软键按键；手指移出区域时返回 true
    private static final boolean handleSoftkeyTouch()
    {
        // Bounds come as left, top, right, bottom and are turned into width and height here. A
        // press inside an active key posts keyPressed with its softkey code, which init maps to 18
        // or 19; a release inside posts keyReleased. Leaving the key while held sets the result so
        // updateSoftkeys cancels the press.
        boolean draggedOut = false;
        for (int i = 0; i < sideSprites.length; i++)
        {
            GameSprite sprite = sideSprites[i];
            if (sprite != null)
            {
                int[] bounds = sprite.getBounds();
                if (softkeyTypes[i] != 0 && softkeyTypes[i] != -1)
                {
                    if (pointerPressedIn(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]))
                    {
                        touchHeld[i] = true;
                        if (i == 0)
                        {
                            instance.keyPressed(-6);
                        } else
                        {
                            instance.keyPressed(-7);
                        }
                    }
                    boolean releasedInside = pointerReleasedIn(bounds[0], bounds[1], bounds[2] - bounds[0],
                            bounds[3] - bounds[1]);
                    draggedOut = draggedOut
                            || !BaseCanvas.pointerInside(bounds[0], bounds[1], bounds[2] - bounds[0],
                            bounds[3] - bounds[1]) && touchHeld[i];
                    if (releasedInside || draggedOut)
                    {
                        touchHeld[i] = false;
                        if (releasedInside)
                        {
                            if (i == 0)
                            {
                                instance.keyReleased(-6);
                            } else
                            {
                                instance.keyReleased(-7);
                            }
                        }
                        clearPointer();
                    }
                } else
                {
                    // Inactive keys never keep a held touch.
                    touchHeld[i] = false;
                }
            }
        }
        return draggedOut;
    }

    /**
     * Opens help on page 0 with only a back key on the right. Sheet 3 supplies the icons, and the
     * help package and data load before the first panel is laid out.
     */
    private static void initHelp()
    {
        flags |= FLAG_HELP;
        setSoftkeys(3, 0);
        helpTitle = TextManager.getString(1);
        if (pointerEvents)
        {
            helpTexts = touchHelpTextIds;
        } else
        {
            helpTexts = helpTextIds;
        }
        panelLinesPerPage = 0;
        helpPage = 0;
        Game.loadSheet(3);
        BaseCanvas.loadTextPackage("/2");
        Game.loadHelpData();
        BaseCanvas.resetInput();
        setupTextPanel(TextManager.getString(helpTexts[helpPage]), 117, 146, true, helpIconFrames[0],
                helpIconPalettes[0], Game.sheets[3]);
    }

    private static final void freeHelp()
    {
        flags &= ~FLAG_HELP;
        Game.unloadSheet(3);
        freeTextPanel();
    }

    /**
     * Title at y 5, then the panel at x 29 one pixel below the title line; 29 centres the
     * 117-pixel panel, since (176 - 117) / 2 rounds down to 29.
     */
    private static final void paintHelp(Graphics graphics)
    {
        if ((flags & FLAG_HELP) == 0)
        {
            return;
        }
        if (GameSprite.background != null)
        {
            graphics.drawImage(GameSprite.background, 0, 0, 0);
        }
        int titleY = 5;
        TextManager.setFont(0);
        TextManager.drawWrapped(helpTitle, graphics, 176, 88, titleY, 17);
        paintTextPanel(graphics, 29, titleY + TextManager.fontHeight() + 1, 1);
        refreshSoftkeys();
        paintSoftkeys(graphics);
    }

    /**
     * A 1 or -1 from handlePaging means the panel is already at its last or first page, so the
     * help page changes: forward opens the next text at its first page, back opens the previous
     * one at its last page, so the pages read as one sequence.
     */
    private static final void updateHelp()
    {
        if ((flags & FLAG_HELP) == 0)
        {
            return;
        }
        int direction = handlePaging();
        if (direction > 0 && helpPage + 1 < helpTexts.length)
        {
            helpPage++;
            setupTextPanel(TextManager.getString(helpTexts[helpPage]), 117, 146, true, helpIconFrames[helpPage],
                    helpIconPalettes[helpPage], Game.sheets[3]);
        } else if (direction < 0 && helpPage > 0)
        {
            helpPage--;
            setupTextPanel(TextManager.getString(helpTexts[helpPage]), 117, 146, false, helpIconFrames[helpPage],
                    helpIconPalettes[helpPage], Game.sheets[3]);
        }
        updateSoftkeys();
    }

    // 排版文字面板并计算分页与翻页箭头位置
    private static final void setupTextPanel(String text, int width, int height, boolean fromStart, int[] frames,
                                             int[] palettes, SpriteSheet sheet)
    {
        // Margin is the border frame's width plus 1; the text is wrapped to the panel width minus
        // both margins.
        Game.loadSheet(13);
        int margin = Game.sheets[13].frameWidth(0) + 1;
        panelText = TextManager.wrapText(text, width - 2 * margin);
        textAreaHeight = height;
        iconFrames = frames;
        iconPalettes = palettes;
        iconSheet = sheet;
        if (iconFrames != null)
        {
            if (iconsSize == null)
            {
                iconsSize = new int[2];
                frameRect = new int[4];
            }
            measureIcons(iconsSize);
            // A 44-pixel strip is reserved for icons only when their total width is positive;
            // pages with an empty icon list keep the full height.
            if (iconsSize[0] > 0)
            {
                iconsX = (117 - iconsSize[0]) / 2;
                iconsY = (44 - iconsSize[1]) / 2;
                textAreaHeight -= 44;
            }
        }
        int lineHeight = TextManager.lineHeight(0);
        // Example: height 146 with icons leaves 102; with margin 5 and 12-pixel lines, (102 - 10)
        // / 12 gives 7 lines per page, and 15 wrapped lines make two full pages plus a partial
        // one, so 3 pages.
        int linesPerPage = (textAreaHeight - 2 * margin) / lineHeight;
        textPanelWidth = width;
        textPanelHeight = height;
        textPanelMargin = margin;
        panelLinesPerPage = linesPerPage;
        // The line count is read only after wrapText has run on this text.
        int lines = TextManager.lineCount();
        panelPageCount = lines / linesPerPage + (lines % linesPerPage > 0 ? 1 : 0);
        if (fromStart)
        {
            panelPage = 0;
        } else
        {
            panelPage = panelPageCount - 1;
        }
        // Arrow layout from sheet 2 frame 4's height h: step h/3, swing h/4. With h 24: step 8,
        // swing 6, centre 84, left arrow at 52 and right at 100.
        SpriteSheet arrows = Game.sheets[2];
        int arrowHeight = arrows.frameHeight(4);
        int arrowStep = arrowHeight / 3;
        arrowRange = arrowHeight / 4;
        arrowOffset = 0;
        arrowsOutward = true;
        arrowCenterX = (176 - arrowStep) / 2;
        leftArrowX = arrowCenterX - arrowHeight - arrowStep;
        rightArrowX = arrowCenterX + arrowStep * 2;
        // Paging taps stop at the left softkey's top edge.
        if (sideSprites[0] != null)
        {
            pagingAreaBottom = sideSprites[0].y;
        }
    }

    /**
     * Unloads the border sheet 13 that setupTextPanel loaded.
     */
    private static final void freeTextPanel()
    {
        panelText = null;
        iconsSize = null;
        frameRect = null;
        iconSheet = null;
        iconFrames = null;
        iconPalettes = null;
        Game.unloadSheet(13);
    }

    /**
     * Draws nothing when no text is set or the page is out of range. Lines start at panelPage *
     * panelLinesPerPage and are centred on the panel, below the icon strip when there is one.
     */
    private static final void paintTextPanel(Graphics graphics, int x, int y, int anchor)
    {
        if (panelText != null && panelPage < panelPageCount)
        {
            paintPanelFrame(graphics, panelText, x, y);
            int textY = y + textPanelMargin;
            if (iconFrames != null && iconFrames.length > 0)
            {
                paintIcons(graphics, x + iconsX, textY + iconsY);
                textY += 44 + textPanelMargin;
            }
            int firstLine = panelPage * panelLinesPerPage;
            int lineCount = panelLinesPerPage;
            TextManager.drawLines(panelText, graphics, textPanelWidth - 2 * textPanelMargin,
                    x + (textPanelWidth >> 1), textY, firstLine, lineCount, anchor);
        }
    }

    /**
     * Draws the nine-piece border and both page arrows three margins below the panel. Each call
     * also advances the arrow swing, so its speed follows the paint rate.
     */
    public static final void paintPanelFrame(Graphics graphics, String text, int x, int y)
    {
        Entity.drawPanel(graphics, Game.sheets[13], x, y, x + textPanelWidth, y + textPanelHeight, 8, 0, 1, 2, 3, 4,
                6, 5, 7);
        int arrowY = y + textPanelHeight + textPanelMargin * 3;
        SpriteSheet arrows = Game.sheets[2];
        arrows.drawFrame(graphics, 6, leftArrowX + arrowOffset, arrowY, 0);
        arrows.drawFrame(graphics, 4, rightArrowX - arrowOffset, arrowY, 0);
        // 翻页箭头来回摆动
        if (arrowsOutward)
        {
            // The offset runs from 0 down to -(range + 1), flips, climbs to range + 1 and flips
            // again; left is drawn at +offset and right at -offset, so the arrows move apart and
            // together as mirror images.
            arrowOffset--;
            if (arrowOffset < -arrowRange)
            {
                arrowsOutward = false;
            }
        } else
        {
            arrowOffset++;
            if (arrowOffset > arrowRange)
            {
                arrowsOutward = true;
            }
        }
    }

    // 翻页；已到首页/末页时返回 -1/1 表示切换到上一个/下一个页面组
    private static final int handlePaging()
    {
        // A tap released above pagingAreaBottom in the left half means back and in the right half
        // forward; left or right keys do the same. Moves stay inside the text, and the result is 0
        // unless a move hits an end.
        int result = 0;
        boolean back = false;
        boolean forward = false;
        if (pointerReleasedIn(0, 0, 88, pagingAreaBottom))
        {
            back = true;
            clearPointer();
        } else if (pointerReleasedIn(88, 0, 176, pagingAreaBottom))
        {
            forward = true;
            clearPointer();
        }
        if (leftPressed())
        {
            back = true;
        } else if (rightPressed())
        {
            forward = true;
        }
        if (back)
        {
            if (panelPage > 0)
            {
                panelPage--;
            } else
            {
                result = -1;
            }
        }
        if (forward)
        {
            if (panelPage + 1 < panelPageCount)
            {
                panelPage++;
            } else
            {
                result = 1;
            }
        }
        return result;
    }

    /**
     * Width starts at -3 so n icons add n - 1 gaps of 3: frames 20 and 16 wide give -3 + 23 + 19 =
     * 39. Height is the tallest frame. An empty list gives -3, which setupTextPanel treats as no
     * icons.
     */
    private static void measureIcons(int[] size)
    {
        if (iconFrames != null)
        {
            int width = -3;
            int height = 0;
            for (int i = 0; i < iconFrames.length; i++)
            {
                iconSheet.getFrameRect(frameRect, iconFrames[i], 0, 0, 0, 0);
                width += frameRect[2] + 3;
                if (frameRect[3] > height)
                {
                    height = frameRect[3];
                }
            }
            size[0] = width;
            size[1] = height;
        }
    }

    /**
     * Lays icons left to right with the same 3-pixel gap as measureIcons, switching the sheet's
     * palette per icon and using -1 where no palette is listed.
     */
    private static void paintIcons(Graphics graphics, int x, int y)
    {
        if (iconFrames != null)
        {
            int iconX = x;
            for (int i = 0; i < iconFrames.length; i++)
            {
                int frame = iconFrames[i];
                int palette = -1;
                if (iconPalettes != null && i < iconPalettes.length)
                {
                    palette = iconPalettes[i];
                }
                iconSheet.setPalette(palette);
                iconSheet.getFrameRect(frameRect, frame, 0, 0, 0, 0);
                iconSheet.drawFrame(graphics, frame, 0, iconX, y, 0);
                iconX += frameRect[2] + 3;
            }
        }
    }

    /**
     * Shows the about text as a scrolling block 146 high, with only a back key on the right.
     */
    private static void initAbout()
    {
        flags |= FLAG_ABOUT;
        setSoftkeys(3, -1);
        infoText = TextManager.prepareText(TextManager.getString(22));
        TextManager.initScrollText(infoText, 146);
    }

    private static void paintAbout(Graphics graphics)
    {
        if ((flags & FLAG_ABOUT) == 0)
        {
            return;
        }
        if (TextManager.hasScrollText())
        {
            TextManager.drawScrollText(infoText, graphics, Menu.entries[0], null);
        }
        refreshSoftkeys();
        paintSoftkeys(graphics);
    }

    private static void updateAbout()
    {
        if ((flags & FLAG_ABOUT) == 0)
        {
            return;
        }
        updateSoftkeys();
    }

    /**
     * Selects the level and runs a plain mode-0 load toward the briefing (15); loading is set up
     * before changeState(9), which only switches screens.
     */
    private static final void startBriefing(int level)
    {
        Entity.stopSounds();
        Game.setLevel(level);
        startLoading(15, 0);
        changeState(9);
    }

    /**
     * Same route into gameplay, with mode 4 running the ten level load steps.
     */
    private static final void startGame(int level)
    {
        Entity.stopSounds();
        Game.setLevel(level);
        startLoading(10, 4);
        changeState(9);
    }

    private static final void initGamePlay()
    {
        flags |= FLAG_GAME;
    }

    private static final void resumeGamePlay()
    {
        flags |= FLAG_GAME;
    }

    private static final void paintGamePlay(Graphics graphics)
    {
        if ((flags & FLAG_GAME) == 0)
        {
            return;
        }
        Game.paint(graphics);
    }

    /**
     * Left softkey or a tap released on the HUD pause button, from Hud.barTop to the screen
     * bottom, opens the pause menu and pauses Game; Game.update still runs for this tick.
     */
    private static final void updateGamePlay()
    {
        if ((flags & FLAG_GAME) == 0)
        {
            return;
        }
        int[] bounds = Hud.pauseButtonBounds();
        if (isKeyPressed(18) || pointerReleasedIn(bounds[0], Hud.barTop, bounds[2] - bounds[0], 220 - Hud.barTop))
        {
            changeState(8);
            Game.setPaused(true);
        }
        Game.update();
    }

    /**
     * Stores the outcome in memory; out-of-range levels are ignored. writeLevelRecords copies it
     * into saveData.
     */
    public static final void setLevelResult(int level, byte stars, int score)
    {
        if (level < recordCount)
        {
            recordStars[level] = stars;
            scores[level] = score;
        }
    }

    /**
     * Levels past the record range count as unlocked, so the result screen offers next on the last
     * level and confirmResult then goes to level select.
     */
    public static final boolean isLevelLocked(int level)
    {
        if (level < recordCount)
        {
            return levelLocks[level] != 1;
        }
        return false;
    }

    /**
     * Nothing changes when the level is the last one.
     */
    public static final void unlockNextLevel(int level)
    {
        int next = level + 1;
        if (next < recordCount)
        {
            levelLocks[next] = 1;
        }
    }

    /**
     * Level 0 is forced unlocked, then each level fills its 6-byte slot at 12 + 6i: stars, lock
     * byte, then score in the four remaining bytes. Level 2 uses offsets 24, 25 and 26 to 29.
     */
    public static final void writeLevelRecords()
    {
        levelLocks[0] = 1;
        for (int i = 0; i < recordCount; i++)
        {
            writeByte(saveData, 12 + 6 * i, recordStars[i]);
            writeByte(saveData, 12 + 6 * i + 1, levelLocks[i]);
            writeInt(saveData, 12 + 6 * i + 2, scores[i]);
        }
    }

    /**
     * Mirror of writeLevelRecords; level 0 is unlocked after reading, so an empty save still has a
     * playable level.
     */
    public static final void readLevelRecords()
    {
        for (int i = 0; i < recordCount; i++)
        {
            recordStars[i] = readByte(saveData, 12 + 6 * i);
            levelLocks[i] = readByte(saveData, 12 + 6 * i + 1);
            scores[i] = readInt(saveData, 12 + 6 * i + 2);
        }
        levelLocks[0] = 1;
    }

    // save 为 true 时写入存档，否则读取
    public static void syncSaveData(boolean save)
    {
        // Writing first packs language at offset 0, a zero int at offset 8 and the level slots
        // into saveData.
        if (save)
        {
            writeInt(saveData, 0, language);
            writeInt(saveData, 8, 0);
            writeLevelRecords();
        }
        try
        {
            // The store holds one record, id 1. With none yet, a read returns early and leaves
            // language and records untouched, while a write adds the record.
            RecordStore store = RecordStore.openRecordStore("/bb_rec.sav", true);
            if (store.getNumRecords() <= 0)
            {
                if (!save)
                {
                    store.closeRecordStore();
                    return;
                }
                store.addRecord(saveData, 0, saveDataSize);
            } else if (save)
            {
                store.setRecord(1, saveData, 0, saveDataSize);
            } else
            {
                store.getRecord(1, saveData, 0);
            }
            store.closeRecordStore();
        } catch (Exception e)
        {
        }
        // Only reads decode the buffer back: language from offset 0, then the level slots. Record
        // store exceptions above are ignored, and a read then decodes saveData as it stands.
        if (!save)
        {
            language = readInt(saveData, 0);
            readLevelRecords();
        }
    }

    /**
     * Loads the background if no screen left one and sizes the grid from tile sheet 17, with a gap
     * of a sixth of the tile width.
     */
    private static void initLevelSelect()
    {
        flags |= FLAG_LEVELS;
        setSoftkeys(5, 4);
        if (GameSprite.background == null)
        {
            GameSprite.background = TextManager.loadImage("/3", 2);
        }
        Game.loadSheet(17);
        tileWidth = Game.sheets[17].frameWidth(0);
        tileGap = tileWidth / 6;
        // 最多 4 列 4 行，取能放下的最大数量
        for (int count = 4; count > 0; count--)
        {
            // A count is kept once the spare width exceeds one gap per tile; if none does, the
            // loop ends on 1. Example: 30-pixel tiles and 5-pixel gaps leave 176 - 140 - 5 = 31 >
            // 20, so 4 columns.
            int space = 176 - (tileWidth + tileGap) * count - tileGap;
            columns = count;
            if (space > count * tileGap)
            {
                break;
            }
        }
        for (int count = 4; count > 0; count--)
        {
            int space = 220 - (tileWidth + tileGap) * count - tileGap;
            rows = count;
            if (space > count * tileGap)
            {
                break;
            }
        }
        selectedLevel = 0;
        // The grid is centred: in that example originX = (176 - 140 - 5) / 2 = 15.
        originX = (176 - (tileWidth + tileGap) * columns - tileGap) / 2;
        originY = (220 - (tileWidth + tileGap) * rows - tileGap) / 2;
        currentPage = 0;
        // The first page holds a full grid, or every level if there are fewer.
        pageSize = Math.min(columns * rows, Game.levelCount);
        updateLevelSelectSoftkeys();
    }

    /**
     * The left key is type 4 after the first page and type 3 on it; the right key is type 5 only
     * when levels remain past the current page. With 20 levels and 16 per page, page 0 gets it and
     * page 1 does not.
     */
    private static void updateLevelSelectSoftkeys()
    {
        int rightType = 0;
        int leftType;
        if (currentPage > 0)
        {
            leftType = 4;
        } else
        {
            leftType = 3;
        }
        if (Game.levelCount > columns * rows && Game.levelCount - currentPage * columns * rows > columns * rows)
        {
            rightType = 5;
        }
        setSoftkeys(rightType, leftType);
    }

    private static void freeLevelSelect()
    {
        flags &= ~FLAG_LEVELS;
        Game.unloadSheet(17);
    }

    /**
     * Draws the page's tiles row by row until the page or the level list runs out, then a counter
     * with the absolute number of the selected level: page 1, 16 per page and selection 3 show 20
     * over the total.
     */
    private static void paintLevelSelect(Graphics graphics)
    {
        if ((flags & FLAG_LEVELS) == 0)
        {
            return;
        }
        graphics.drawImage(GameSprite.background, 0, 0, 0);
        SpriteSheet sheet = Game.sheets[17];
        int first = currentPage * columns * rows;
        int index = first;
        for (int row = 0; row < rows; row++)
        {
            int tileY = originY + row * (tileWidth + tileGap);
            int column = 0;
            for (; column < columns && index < first + pageSize && index < Game.levelCount; index++, column++)
            {
                int tileX = originX + column * (tileWidth + tileGap);
                sheet.drawFrame(graphics, levelIconFrame(index, selectedLevel == index - first), tileX, tileY, 0);
            }
        }
        TextManager.drawWrapped(new StringBuffer().append(first + selectedLevel + 1).append("/")
                .append(Game.levelCount).toString(), graphics, 176, 88, 220 - 5 * TextManager.fontHeight() / 3, 1);
        // Softkeys are marked for redraw because the background image covers them each frame.
        sideSprites[0].setFlag(GameSprite.FLAG_REDRAW);
        sideSprites[1].setFlag(GameSprite.FLAG_REDRAW);
        paintSoftkeys(graphics);
    }

    // 关卡图标帧：锁定 0/1，未选中 2-5，选中 6-9（按星级）
    private static int levelIconFrame(int level, boolean selected)
    {
        // Example: an unlocked level with 2 stars gives 4, or 8 when selected; more than 3 stars
        // stays at 5 or 9.
        int frame = 0;
        if (isLevelLocked(level))
        {
            if (selected)
            {
                frame = 1;
            }
        } else
        {
            byte stars = recordStars[level];
            if (selected)
            {
                frame = 6;
                if (stars >= 1)
                {
                    frame = 7;
                }
                if (stars >= 2)
                {
                    frame = 8;
                }
                if (stars >= 3)
                {
                    frame = 9;
                }
            } else
            {
                frame = 2;
                if (stars >= 1)
                {
                    frame = 3;
                }
                if (stars >= 2)
                {
                    frame = 4;
                }
                if (stars >= 3)
                {
                    frame = 5;
                }
            }
        }
        return frame;
    }

    /**
     * Touch presses move the highlight to the tile under the finger, and a release on a tile calls
     * selectLevel for the highlighted level. Keys move within the page, left and right spill to
     * the previous or next page, up clamps at 0 and down only moves when a tile exists below.
     */
    private static void updateLevelSelect()
    {
        if ((flags & FLAG_LEVELS) == 0)
        {
            return;
        }
        int first = currentPage * columns * rows;
        int index = first;
        for (int row = 0; row < rows; row++)
        {
            int tileY = originY + row * (tileWidth + tileGap);
            int column = 0;
            for (; column < columns && index < first + pageSize; index++, column++)
            {
                int tileX = originX + column * (tileWidth + tileGap);
                if (pointerPressedIn(tileX, tileY, tileWidth, tileWidth))
                {
                    selectedLevel = index - first;
                } else if (pointerReleasedIn(tileX, tileY, tileWidth, tileWidth))
                {
                    selectLevel();
                }
            }
        }
        if (leftPressed())
        {
            if (selectedLevel > 0)
            {
                selectedLevel--;
            } else
            {
                previousLevelPage();
            }
        } else if (rightPressed())
        {
            if (selectedLevel + 1 < pageSize)
            {
                selectedLevel++;
            } else
            {
                nextLevelPage();
            }
        } else if (upPressed())
        {
            selectedLevel -= columns;
            if (selectedLevel < 0)
            {
                selectedLevel = 0;
            }
        } else if (downPressed())
        {
            if (selectedLevel + columns < pageSize)
            {
                selectedLevel += columns;
            }
        } else if (firePressed())
        {
            selectLevel();
        }
        updateSoftkeys();
    }

    /**
     * Turns the page-relative selection into a level index (both branches give selectedLevel +
     * currentPage * columns * rows) and opens its briefing when unlocked; a locked level does
     * nothing.
     */
    private static void selectLevel()
    {
        int level;
        if (currentPage == 0)
        {
            level = selectedLevel;
        } else
        {
            level = selectedLevel + currentPage * columns * rows;
        }
        if (!isLevelLocked(level))
        {
            Game.reset();
            Game.setLevel(level);
            changeState(15);
            selectedLevel = 0;
        }
    }

    // direction > 0 翻到下一页，否则上一页；第一页再往前则回到主菜单
    private static void changeLevelPage(int direction)
    {
        // Forward only when the next page would hold at least one level; backward from the first
        // page returns to the main menu. pageSize is recomputed in every case: 20 levels at 16 per
        // page give 4 on page 1.
        if (direction > 0)
        {
            int nextRemaining = Game.levelCount - (currentPage + 1) * columns * rows;
            if (Math.min(columns * rows, nextRemaining) > 0)
            {
                currentPage++;
                selectedLevel = 0;
            }
        } else if (currentPage > 0)
        {
            currentPage--;
            selectedLevel = 0;
        } else
        {
            changeState(4);
        }
        int remaining = Game.levelCount - currentPage * columns * rows;
        pageSize = Math.min(columns * rows, remaining);
    }

    private static void nextLevelPage()
    {
        changeLevelPage(1);
        updateLevelSelectSoftkeys();
    }

    private static void previousLevelPage()
    {
        changeLevelPage(-1);
        updateLevelSelectSoftkeys();
    }

    // 结算图片按语言选择不同的图集
    private static void loadResultSheet()
    {
        switch (language)
        {
            case 0:
                Game.loadSheet(14);
                break;
            case 1:
                Game.loadSheet(16);
                break;
            case 2:
                Game.loadSheet(15);
                break;
            default:
                Game.loadSheet(14);
                break;
        }
    }

    /**
     * Must match loadResultSheet's choice so the same sheet is unloaded.
     */
    private static void freeResultSheet()
    {
        switch (language)
        {
            case 0:
                Game.unloadSheet(14);
                break;
            case 1:
                Game.unloadSheet(16);
                break;
            case 2:
                Game.unloadSheet(15);
                break;
            default:
                Game.unloadSheet(14);
                break;
        }
    }

    /**
     * Same mapping for drawing; positions other than 0 to 2 fall back to sheet 14.
     */
    private static SpriteSheet resultSheet()
    {
        switch (language)
        {
            case 0:
                return Game.sheets[14];
            case 1:
                return Game.sheets[16];
            case 2:
                return Game.sheets[15];
            default:
                return Game.sheets[14];
        }
    }

    /**
     * Loads the background, border sheet 13 and the result sheet, resets the selection to retry,
     * then computes the layout; layoutResult measures those sheets and the font, so they are
     * loaded first.
     */
    private static void initResult()
    {
        flags |= FLAG_LEVELS;
        setSoftkeys(5, 4);
        TextManager.loadFont(0);
        GameSprite.background = TextManager.loadImage("/3", 2);
        Game.loadSheet(13);
        loadResultSheet();
        resultButton = 0;
        showResultIcon = true;
        nextEnabled = true;
        layoutResult();
    }

    private static void freeResult()
    {
        flags &= ~FLAG_LEVELS;
        GameSprite.background = null;
        Game.unloadSheet(13);
        freeResultSheet();
    }

    /**
     * Draws the panel, the win or loss title (frame 0 or 1), a star strip (frame 9 for three or
     * more, 10 for two, 11 for one, none on a loss), score, optional bonus frame and best score,
     * then the buttons, the selected one using the following frame.
     */
    private static void paintResult(Graphics graphics)
    {
        if ((flags & FLAG_LEVELS) == 0)
        {
            return;
        }
        graphics.drawImage(GameSprite.background, 0, 0, 0);
        SpriteSheet panel = Game.sheets[13];
        Entity.drawPanel(graphics, panel, 1, panelY, 174, panelHeight, 8, 0, 1, 2, 3, 4, 6, 5, 7);
        SpriteSheet sheet = resultSheet();
        int titleFrame = 0;
        boolean won = Game.isLevelWon();
        if (!won)
        {
            titleFrame = 1;
        }
        sheet.drawFrame(graphics, titleFrame, (176 - sheet.frameWidth(titleFrame)) / 2, resultIconY, 0);
        int starsWidth = panel.frameWidth(9);
        int starsX = (176 - starsWidth) / 2;
        byte stars = won ? Game.stars() : 0;
        int starsFrame = -1;
        if (stars > 2)
        {
            starsFrame = 9;
        } else if (stars > 1)
        {
            starsFrame = 10;
        } else if (stars > 0)
        {
            starsFrame = 11;
        }
        if (starsFrame >= 0)
        {
            panel.drawFrame(graphics, starsFrame, starsX, starsY, 0);
        }
        // With extra points the line shows string 37 and the total including them; otherwise
        // string 36 and the plain level score.
        if (Game.extraPoints() > 0)
        {
            TextManager.drawWrapped(new StringBuffer().append(" ").append(TextManager.getString(37)).append(": ")
                    .append(Game.scoreWithExtra()).toString(), graphics, 176, 88, scoreY, 1);
        } else
        {
            TextManager.drawWrapped(new StringBuffer().append(" ").append(TextManager.getString(36)).append(": ")
                    .append(Game.levelScore()).toString(), graphics, 176, 88, scoreY, 1);
        }
        if (showResultIcon)
        {
            sheet.drawFrame(graphics, 2, (176 - sheet.frameWidth(2)) / 2, bonusIconY, 0);
        }
        TextManager.drawWrapped(new StringBuffer().append(TextManager.getString(35)).append(": ")
                .append(Game.highScore()).toString(), graphics, 176, 88, bestY, 1);
        int retryFrame = 12;
        if (resultButton == 0)
        {
            retryFrame = 13;
        }
        panel.drawFrame(graphics, retryFrame, retryButtonX, buttonsY, 0);
        int menuFrame = 14;
        if (resultButton == 1)
        {
            menuFrame = 15;
        }
        panel.drawFrame(graphics, menuFrame, menuButtonX, buttonsY, 0);
        if (nextEnabled)
        {
            int nextFrame = 16;
            if (resultButton == 2)
            {
                nextFrame = 17;
            }
            panel.drawFrame(graphics, nextFrame, nextButtonX, buttonsY, 0);
        }
    }

    /**
     * Pressing a button selects it and releasing on it confirms; left and right move over 2 or 3
     * buttons depending on nextEnabled, and fire confirms.
     */
    private static void updateResult()
    {
        if ((flags & FLAG_LEVELS) == 0)
        {
            return;
        }
        if (pointerPressedIn(retryButtonX, buttonsY, buttonSize, buttonSize))
        {
            resultButton = 0;
        } else if (pointerReleasedIn(retryButtonX, buttonsY, buttonSize, buttonSize))
        {
            confirmResult();
        }
        if (pointerPressedIn(menuButtonX, buttonsY, buttonSize, buttonSize))
        {
            resultButton = 1;
        } else if (pointerReleasedIn(menuButtonX, buttonsY, buttonSize, buttonSize) || firePressed())
        {
            confirmResult();
        }
        if (nextEnabled)
        {
            if (pointerPressedIn(nextButtonX, buttonsY, buttonSize, buttonSize))
            {
                resultButton = 2;
            } else if (pointerReleasedIn(nextButtonX, buttonsY, buttonSize, buttonSize))
            {
                confirmResult();
            }
        }
        if (leftPressed())
        {
            if (resultButton > 0)
            {
                resultButton--;
            }
        } else if (rightPressed())
        {
            int buttonCount = 3;
            if (!nextEnabled)
            {
                buttonCount = 2;
            }
            if (resultButton + 1 < buttonCount)
            {
                resultButton++;
            }
        } else if (firePressed())
        {
            confirmResult();
        }
    }

    // 0 = 重玩，1 = 选关，2 = 下一关
    private static void confirmResult()
    {
        // Retry and next both go through the briefing; next past the last level goes to level
        // select.
        if (resultButton == 0)
        {
            startBriefing(Game.currentLevel());
        } else if (resultButton == 1)
        {
            changeState(12);
        } else if (resultButton == 2)
        {
            int next = Game.currentLevel() + 1;
            if (next < Game.levelCount)
            {
                startBriefing(next);
            } else
            {
                changeState(12);
            }
        }
    }

    /**
     * Stacks the contents from the border height down. With sheet 13 frame 4 height 8, title 20,
     * font 12, stars 16 and bonus 20: title at 16, score 40, best 56, stars 68, bonus 96, raw
     * height 120.
     */
    private static void layoutResult()
    {
        SpriteSheet panel = Game.sheets[13];
        SpriteSheet sheet = resultSheet();
        panelTop = panel.frameHeight(4);
        resultMargin = 4;
        int top = panelTop + 8;
        resultIconY = top;
        int titleFrame = 0;
        boolean won = Game.isLevelWon();
        if (!won)
        {
            titleFrame = 1;
        }
        int scoreLineY = top + (sheet.frameHeight(titleFrame) + 4);
        int fontHeight = TextManager.fontHeight();
        scoreY = scoreLineY;
        int bestLineY = scoreLineY + (fontHeight + 4);
        bestY = bestLineY;
        int starsLineY = bestLineY + fontHeight;
        starsY = starsLineY;
        int bottom = starsLineY + (panel.frameHeight(9) + 8);
        starsBottom = bottom;
        bottom += 4;
        bonusIconY = bottom;
        int bonusHeight = sheet.frameHeight(2);
        panelHeight = bottom + (bonusHeight + 4);
        buttonSize = panel.frameWidth(16);
        // Buttons sit on the bottom edge, centred as three squares with half-size gaps: with
        // 24-pixel buttons retry is at 40, menu 76 and next 112.
        buttonsY = 220 - buttonSize;
        int gap = buttonSize / 2;
        retryButtonX = (176 - ((buttonSize + gap) * 2 + buttonSize)) / 2;
        menuButtonX = retryButtonX + buttonSize + gap;
        nextButtonX = menuButtonX + buttonSize + gap;
        // 面板在按钮上方的区域内垂直居中
        panelY = (220 - buttonSize - panelHeight) / 2;
        // In the example panelY = (220 - 24 - 120) / 2 = 38; every row moves down by it and
        // panelHeight becomes the bottom edge 158. A panel too tall for the space is pinned at 0.
        if (panelY > 0)
        {
            panelHeight += panelY;
            resultIconY += panelY;
            scoreY += panelY;
            bestY += panelY;
            starsY += panelY;
            starsBottom += panelY;
            bonusIconY += panelY;
        } else
        {
            panelY = 0;
        }
        panelHeight -= 4;
        // After the 4-pixel trim (154 in the example) the bonus frame shows only on a win and when
        // 154 + 8 < 196; otherwise its space is removed from the panel.
        showResultIcon = won && panelHeight + panelTop < buttonsY;
        if (!showResultIcon)
        {
            panelHeight -= bonusHeight + 4;
        }
        // Next is offered after a win or when the following level is already unlocked.
        nextEnabled = won || !isLevelLocked(Game.currentLevel() + 1);
    }

    /**
     * Runs ResultAction first, then picks the briefing text from Game.resultType(): 34 keeps id
     * 34, 35 gives 32, 36 gives 31, 37 gives 33, anything else 30.
     */
    private static int briefingTextId()
    {
        new ResultAction().execute();
        int textId = 30;
        switch (Game.resultType())
        {
            case 34:
                textId = 34;
                break;
            case 35:
                textId = 32;
                break;
            case 36:
                textId = 31;
                break;
            case 37:
                textId = 33;
                break;
            default:
                break;
        }
        return textId;
    }

    /**
     * Builds the animated sprite from sheet 18 and a panel from the sprite frame's left edge to
     * its mirror on the right, 88 high ending at y 176. If that top would lie above rect[3], the
     * panel top moves down to it; otherwise the sprite's y is set from the panel top and the frame
     * rectangle.
     */
    public static void initBriefing()
    {
        flags |= FLAG_BRIEFING;
        Game.loadSheet(18);
        Game.loadSheet(13);
        briefingSprite = new Entity();
        briefingSprite.setSheet(Game.sheets[18]);
        briefingSprite.startAnimation(0);
        TextManager.loadFont(0);
        briefingSprite.setAlignment(17, 7);
        if (GameSprite.background == null)
        {
            GameSprite.background = TextManager.loadImage("/3", 2);
        }
        int[] rect = new int[4];
        briefingSprite.getSheet().getFrameRect(rect, briefingSprite.currentFrame(), 0,
                briefingSprite.x, briefingSprite.y, 0);
        briefingLeft = rect[0];
        briefingRight = 176 - rect[0];
        briefingBottom = 176;
        briefingTop = briefingBottom - 88;
        if (briefingTop < rect[3])
        {
            briefingTop = rect[3];
        } else
        {
            briefingSprite.y = briefingTop - rect[3] + rect[1];
        }
        briefingWidth = 176 - 2 * rect[0];
        // Padding is a thirtieth of the panel width: 5 pixels for a 160-pixel panel.
        briefingPadding = briefingWidth / 30;
        setSoftkeys(5, 0);
        int textX = briefingLeft + briefingPadding;
        int textY = briefingTop + briefingPadding;
        // The text is the chosen string with %N replaced by Game.targetCount(), laid out as a
        // scroll area inside the padded panel.
        TextManager.initScrollArea(TextManager.replace(TextManager.getString(briefingTextId()), "%N",
                new StringBuffer().append(Game.targetCount()).toString()), briefingWidth - 2 * briefingPadding,
                briefingBottom - textY - briefingPadding, textX, textY);
    }

    public static void paintBriefing(Graphics graphics)
    {
        if ((flags & FLAG_BRIEFING) == 0)
        {
            return;
        }
        graphics.drawImage(GameSprite.background, 0, 0, 0);
        Entity.drawPanel(graphics, Game.sheets[13], briefingLeft, briefingTop, briefingRight, briefingBottom,
                8, 0, 1, 2, 3, 4, 6, 5, 7);
        briefingSprite.draw();
        if (TextManager.hasScrollText())
        {
            TextManager.drawScrollText(TextManager.getString(30), graphics, null, null);
        }
        refreshSoftkeys();
        paintSoftkeys(graphics);
    }

    /**
     * Fire, or the right softkey (type 5 from setSoftkeys(5, 0)) through updateSoftkeys, starts
     * the level via the mode-4 load.
     */
    public static void updateBriefing()
    {
        briefingSprite.update();
        updateSoftkeys();
        if (firePressed())
        {
            startGame(Game.currentLevel());
        }
    }

    /**
     * Also clears the shared background, so the next screen loads its own.
     */
    public static void freeBriefing()
    {
        GameSprite.background = null;
        Game.unloadSheet(18);
        Game.unloadSheet(13);
        briefingSprite = null;
        flags &= ~FLAG_BRIEFING;
    }
}
