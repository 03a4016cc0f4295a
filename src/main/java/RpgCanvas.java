/*
 * Runs a two-hero role-playing game on a MIDP canvas. A worker thread started by the constructor
 * loops in run, passing the latest key code to handleInput, which dispatches on screenMode to the
 * title, map, battle and other screens; on the map, handleKey dispatches again on screenState.
 * Scripts stored in TileMap stages are started by triggerEvents and stepped by runEvents.
 * Encounters go through startBattle, performAction, applyAttack and endBattle, which all share the
 * playerStats array in blocks of ten. Each logic step ends in waitFrames, which paints at once and
 * then sleeps, so every animation is a run of field changes separated by waits.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Nearly all game state sits in static fields that the worker thread writes and paint reads
 * without locking. A change shows on screen at the next repaint, which waitFrames forces.
 */
public final class RpgCanvas extends Canvas implements Runnable {
    /**
     * Set to 1 by loadLevel once the map is fully read, which lets drawLoadingScreen leave the
     * loading screen. handleInput sets it back to 0 on each map pass.
     */
    private byte loadState;
    /**
     * Set by a lost battle. While it is set, paint shows the defeat notice and drawStatus leaves
     * the HP and MP bars empty, and the next confirm on the result screen goes back to the title
     * menu.
     */
    private boolean showDefeat = false;
    /**
     * Set when the chosen spell costs more MP than the acting hero has. drawBattle shows the
     * notice, and the next battle key only clears it.
     */
    private boolean showNoMp = false;
    /**
     * Dialogue characters per line: 210 divided by the width of one CJK character, or 12 when the
     * font reports width 0. A 14-pixel character gives 15, and a dialogue page holds twice that,
     * 30 characters.
     */
    public static byte charScale;
    /**
     * Tab titles for the help screen, passed to Menu.setTabs when it opens; Menu.selectedTab then
     * indexes aboutTexts.
     */
    private static String[] tabNames = { "简介", "操作", "关于" };
    /**
     * The constructor replaces this array with the lines read from /yu.txt, so each help tab shows
     * the matching line of that resource, wrapped at the '^' character.
     */
    private static String[] aboutTexts = {
            "赵云身长八尺有余，姿颜雄伟，善骑射，闻名于乡里。一日赵云正巧遇见路边三名泼皮无赖以强凌弱，刁难路边小贩。看到此情此景，不由得感叹“世风日下”！于是出手相救。后经人指点投靠公孙瓒",
            "方向键和2/4/6/8键:\n    控制主角移动方向以及菜单的滚动。\n左软键:\n    确认键。游戏中在主角自由行动时，弹出游戏系统菜单。\n右软键:\n    返回键。游戏里在主角自由行动时，弹出游戏剧情菜单。\n导航中键和5键:\n    确认键。游戏中在主角自由行动时，触发对话剧情。",
            "运营公司\n示例游戏\n工作室\n客服电话\n000-00000000\n客服邮箱\nservice@support.example" };
    /**
     * Lines of the help tab on screen. wrapText rebuilds them on each tab change, and they are set
     * to null when the help screen closes.
     */
    private String[] helpLines;
    private String[] errorMessages; // 错误菜单内容

    /**
     * titleBackground holds the splash and then the title picture. menuBackground is a strip of
     * title menu entries 20 pixels high, shown one entry at a time through a clip.
     */
    private Image titleBackground, menuBackground;
    /**
     * One TileMap per stage of the loaded level, indexed by currentStage; startEnding replaces the
     * array with a single ending stage.
     */
    private static TileMap[] stages;
    private static byte currentStage;
    /**
     * Sprite sheet from /man.png, frames 0 to 21 loaded by loadSpriteSheet; the status bar, the
     * menu header and the shop money icon draw from it.
     */
    public static GameData gameData;
    /**
     * Player tile position. lastCol and lastRow catch up only after a step has been drawn, and
     * checkEventCondition starts nothing while they differ, so scripts never start in the middle
     * of a step.
     */
    public byte playerCol, playerRow;
    public static byte lastCol, lastRow;
    /**
     * Even values 0, 2, 4 and 6 are the standing poses facing left, up, right and down. During a
     * step, handleKey shows the odd value just above each pose for one frame.
     */
    public static byte facing;

    private static byte stageTotal;
    /**
     * Tile in front of the player when the confirm key was pressed, or -1. Condition type 3
     * matches it, and triggerEvents clears it once a script starts.
     */
    private static byte targetCol, targetRow;
    /**
     * battleLevel of the battle just won, or -1. Condition type 5 matches it, so a script can
     * follow a given battle.
     */
    private static byte targetEvent;
    /**
     * Current quest text shown by menu screen 8. Action 19 sets it, and saveGame stores it as a
     * UTF record of its own.
     */
    private static String questName;

    public static byte cacheRow, cacheCol, cacheIndex;
    /**
     * True from a level load or stage change until the first map pass has run triggerEvents, so
     * condition type 1 lets a script run only on arrival.
     */
    private static boolean levelReady;
    /**
     * Sub-screen while screenMode is 1: 0 walking or script, 1 system menu, 2 game menu, 3 status,
     * 4 item list, 5 item detail, 6 magic, 7 heal target, 8 quest, 9 shop, 10 shop item detail, 11
     * equipment. handleKey and drawScene both switch on it.
     */
    private static byte screenState;
    /**
     * Index of the running script in the current stage, or -1. While it is 0 or more, map keys
     * only answer the action the script waits on.
     */
    public byte scriptIndex;
    /**
     * Position in the running script's action list; runEvents moves it forward and handleKey reads
     * it to find the waiting action.
     */
    public static byte scriptStep;
    /**
     * 1 while only hero 0 is in the party, 2 once both are. Menus offer the second hero row only
     * at 2, and startBattle turns it into lastHero. Script action 21 sets it.
     */
    private static byte progress;
    /**
     * Shared counter: the dialogue page for action 6, and the hero row chosen on the item detail
     * screen.
     */
    public static byte subIndex;

    /**
     * Slots 0 to 9 are hero 0: level, max HP, HP, max MP, MP, attack, defense, magic attack, magic
     * defense, agility. Slots 10 to 19 repeat that layout for hero 1 and 20 to 29 for the enemy,
     * and 30 and 31 hold the two heroes' experience. Equipment bonuses are added only through
     * getStat.
     */
    private static short[] playerStats = new short[32];
    /**
     * Steps since the last encounter or stage change. It is reset to -5 so that the next few steps
     * are free, and handleKey starts a battle when randomInt(6) is below it.
     */
    private static byte stepCount = 0;
    /**
     * Starting values for playerStats slots 0 to 19, copied in by resetState.
     */
    private static byte[] baseStats = { 5, 125, 125, 120, 120,
            20, 18, 11, 10, 5,
            10, 110, 110, 110, 110,
            125, 20, 115, 10, 25,
             };

    /**
     * Row in the open menu. It also holds the shop category while the shop is open, the hero on
     * the status, equipment and magic screens, and -1 or -2 while the system menu saves.
     */
    private static byte menuCursor;
    /**
     * Row in the item, spell, shop or help list; each screen that opens a list sets it back to 0.
     */
    private static byte listCursor;
    public static byte chapter;
    /**
     * Item or spell id under the cursor on the item detail, magic and heal screens.
     */
    private static byte selectedItem;
    /**
     * Hero chosen on the heal target screen, 0 or 1; only spells 10 and 11 use it, since 12 and 13
     * heal both.
     */
    private static byte healTarget;
    /**
     * 1 while a chapter-end auto-save runs, so that drawScene shows the saving notice over the
     * map.
     */
    private static byte loadingFlag;
    /**
     * 1 when the item detail screen was opened from the shop, so that closing it returns to the
     * shop list.
     */
    private static byte shopMode;
    private static byte shopItem;
    /**
     * Title menu entry 0 to 4; paint clips menuBackground to show entry menuIndex.
     */
    private static byte menuIndex;
    /**
     * Transition step. While it is above 0, paint draws drawScanlines over everything; callers
     * step it from 1 to 4 to darken the screen and from 4 down to 0 to clear it.
     */
    private static byte flashPhase = 0;

    /**
     * Script flags, set by action 2 and tested by condition type 4. Flags 0 to 9 survive a level
     * change; loadLevel clears 10 to 63.
     */
    private static boolean[] flags = new boolean[64];

    /**
     * Number owned of each item id. Buying and script pickups stop at 99, and equipping over an
     * empty slot adds 1 to itemCounts[0].
     */
    private static byte[] itemCounts = new byte[32];
    private static byte[] equipped = new byte[6]; // 每名角色三格：武器、身体、饰品
    /**
     * Money. Selling caps it at 9999, and saveGame stores it as money / 100 and money % 100, so
     * 1234 becomes the bytes 12 and 34.
     */
    private static short money;

    /**
     * Item ids shown in the open item or shop list, built by filterIndices; listCursor indexes it.
     */
    private static byte[] listItems;
    /**
     * Indexes 1 to 6 are hero 0's spells and 7 to 13 hero 1's; buildSpellList and the battle spell
     * list both split on that boundary. A value of 1 means learned.
     */
    private static byte[] unlocked = new byte[14]; // 位置下标代表法术

    // 升级时计算属性增长用
    private static final short[] expTable = { 1, 1, 2, 3, 5, 8, 13, 21, 34, 55,
            89, 144, 233, 377, 610, 987, 1597, 2584, 4181, 6765, 10946, 17711 };

    /**
     * categoryStart and categoryEnd give inclusive item id ranges per category: weapons 1 to 8,
     * body 9 to 14, accessories 15 to 18, consumables 19 to 29 and, for selling, 1 to 30. The item
     * menu uses these ranges as they stand; the shop passes categoryEnd - 1 as its upper bound.
     */
    private byte[] categoryStart = { 1, 9, 15, 19, 1 };
    private byte[] categoryEnd = { 8, 14, 18, 29, 30 };
    /**
     * Shop headings, indexed by the category that action 14 puts in menuCursor.
     */
    private String[] shopCategories = { "购买武器", "购买衣服", "购买饰品", "购买药草",
            "出售物品" }; // 菜单

    /**
     * Item names indexed by item id; id 0 is the empty slot shown for unequipped gear.
     */
    private static String[] itemNames = { "无", "铁枪", "钢枪", "寒杀枪", "疾风枪",
            "封印之剑", "圣火之杖", "精神之剑", "圣母之仗",
            "布衣", "玄武甲 ", "金刚甲", "龙鳞甲", "精神外衣", "精神斗衣", "青龙胆", "夜明珠", "仙术护符",
            "封印之怪", "玄铁石", "烤鸡腿", "野草药", "浓缩药剂", "烧鸡", "烧酒", "兴奋剂", "强力剂", "女儿红", "异型血",
            "远古圣药" ,};

    /**
     * Descriptions indexed by item id, wrapped to the detail panel by drawItemDetail.
     */
    private static String[] itemDescs = {
            "",//0
            "平时惯用的长枪，攻击力+3", //1
            "在普通枪的基础上强化了枪头，攻击力+5", //2
            "枪身散发出冰冷透骨的杀意，攻击力+10", //3
            "如同疾风一样切裂任何物体。攻击力+15", //4
            "将强大的妖怪封印起来，常年沉睡于地下，攻击力+25", //5
            "一把普通的杖，但是长时间和圣火放在一起，吸收了圣火的精华，攻击力+30，敏捷-3",//6
            "古代神奇部落制造的两把神奇之一，由国王使用，使精神力物质化，是极好的攻击武器，攻击力+20，敏捷+5",//7
            "古代神奇部落制造的两把神奇之一，由国后使用，使精神力物质化，是极好的攻击武器 攻击力+47", //8

            "民间常见的衣服，防御力低，防御力+3", //9
            "据说拥有岩石般坚硬的效果，防御力+7", //10
            "穿上它好比金刚附体一样无敌，防御力+13", //11
            "传说中龙鳞也可以制作铠甲，看上去很气派，防御力+22", //12
            "将精神物质化，提升防御力，攻击力，精神力，适合男孩子，防御力+30，魔防+5", //13
            "将精神物质化是一件非常好的防具，紧贴身体，能体现女孩的曲线美，防御力+25，魔防+15， 敏捷+10", //14
             "传闻是仿照龙胆创造出的物品，敏捷+3，防御力+2", //15
             "价值连城的宝物，敏捷+10", //16
            "貌似仙人遗落之物，防御力+9，魔防+6", //17
            "封印妖怪的饰品，敏捷+12，魔攻+6", //18

            "玄铁石，是一块坚硬无比的石头(剧情道剧)", //19
            "一种烧烤食物，美味可口，单人生命值+20", //20
            "一种野生的草药，效果一般，单人生命+20", //21
            "由数十种药才浓缩而成。单人生命+50", //22
            "补充体力的最佳物品，单人生命全满", //23
            "一种奇酒，单人法力值全满", //24
            "一种奇怪的药，使人在临死时发挥出惊人的毅力，单人法力值+20", //25
            "精神药剂，能使人产生出无限的精神力，单人法力值+40", //26
            "芳香扑鼻的佳酿，单人法力值全满", //27
            "异型的血液，里面包含着数千人的怨恨，单人生命值+30，法力值+30", //28
            "和微金有着共同身世之谜，药效超强，单人生命值全满，法力值全满", //29
    };

    /**
     * Spell names indexed by spell id, the same ids used by unlocked, skillCost and
     * skillMultiplier.
     */
    private static String[] skillNames = { // 法术
            "", "划刺", "咒术天雷", "呜咽剑法", "附火", "天火燎原", "万物复苏", "三齐射", "五齐射", "落日剑雨",
            "万物复苏", "强化", "金光护体", "玄天真气", "无根水", "寒冰诀", "叶舞术", "日月无光", "水淹七军", "三昧真火", "残金碎玉", "铁树开花",
            "天地无用", "铁树开花", "金光刃", "三昧真火", "土灵爪", "狂浪袭", "魔焰气", }; // 法术名称

    /**
     * Buy price per item id; selling pays half, rounded down.
     */
    private static short[] itemPrices; // 商品价格

    /**
     * Packed item effects per item id; getItemStat pulls the fields out.
     */
    private static int[] itemStats; // 商品属性
    /**
     * Width of the loading bar in pixels, grown by drawLoadingScreen to 112.
     */
    private int loadingBarWidth; // 载入进度条宽度
    private boolean blinkOn;
    /**
     * When false during a battle, paint redraws only the status bar; handleInput sets it back to
     * true for each key.
     */
    private boolean redrawNeeded;

    public static final Font font;
    public static int fontHeight;
    /**
     * Size of the central panel that menus translate into. drawItemDetail widens it to 150 while
     * it draws and then puts back 122.
     */
    public static int panelWidth;
    public static int panelHeight;
    /**
     * Music on or off, kept as one byte in the record store named sound.
     */
    public static boolean soundOn;
    public static Image bufferA, bufferB;
    /**
     * Marks that run has started the main loop; the later threads started by loadLevel see it and
     * only repaint the loading screen.
     */
    private boolean threadStarted;
    private boolean exitRequested;
    /**
     * The canvas object last constructed, set before the music players and images are made.
     */
    public static RpgCanvas instance;
    /**
     * Battle background: /0.png for levels 0 and 1, /1.png for later levels.
     */
    public Image mapImage;
    /**
     * Spell ids listed on the magic screen, built by buildSpellList for the hero in menuCursor.
     */
    private byte[] spellList;

    private static final byte[] skillMultiplier;
    private static final byte[] skillCost;
    /**
     * Spell the enemy of each battleLevel casts on half of its turns; 0 means a plain attack.
     */
    private static final byte[] enemySpell;
    private static final int[] enemyLevelMpAttack;
    private static final int[] enemyDefenseToAgility;
    /**
     * Experience for winning each battleLevel. endBattle adds it to each hero still in the turn
     * order.
     */
    private static final short[] battleExp;
    /**
     * Total experience needed to reach each level: a hero at level L levels up once its experience
     * reaches expNeeded[L + 1]. At level 2 that is expNeeded[3], 62.
     */
    private static final short[] expNeeded;

    /**
     * Battle kind. It indexes the enemy tables and chooses the enemy's animation table and HP.
     */
    private static byte battleLevel;
    private static byte lastHero;
    /**
     * Index into effectImages of the enemy picture.
     */
    private static byte enemyImage;
    /**
     * 0 command bar, 1 spell list, 2 item list, 3 target choice, 4 result screen, -1 while an
     * action is being animated.
     */
    private static byte battleState;
    /**
     * Command bar cursor: 0 attack, 1 spell, 2 item, 3 escape.
     */
    private static byte battleCursor;
    /**
     * Spell whose name banner drawBattle shows during an action; 0 shows none.
     */
    private static byte lastSpell;
    /**
     * Where and how drawBattle shows the latest number, or -1 for none. damageSlot / 3 is the
     * fighter (0 and 1 heroes, 2 enemy) and damageSlot % 3 the kind (0 damage, 1 HP gain, 2 MP
     * gain), which also picks the colour; so 4 is an HP gain on hero 1.
     */
    private static byte damageSlot;
    /**
     * Hero whose status bar is drawn, and the chosen target on the target screen.
     */
    private static byte menuRow;
    /**
     * Chosen spell id, or the negated item id when the list is the item list, so applyAttack can
     * tell the two apart by sign.
     */
    private static byte selectedSpell;
    /**
     * Whose turn it is: 0 or 1 for a hero, 2 for the enemy.
     */
    private static byte activeFighter;
    /**
     * 0 won, 1 lost, 2 escaped; picks the title on the result screen.
     */
    private static byte battleResult;
    private static byte comboFlag;
    /**
     * Cursor in the battle spell or item list; drawBattle clamps it into the list.
     */
    private static byte spellIndex;
    /**
     * Target of the latest applyAttack. While an action is animated, drawBattle shows that hero's
     * status bar, or the active fighter's when the enemy was hit.
     */
    private static byte attackerSlot;
    private static byte[] fighterStatus;
    private static short damageNumber;
    private static String[] resultLines;
    private static byte resultCount;
    /**
     * Colour per damageSlot % 3: damage, HP gain, MP gain.
     */
    private static final int[] damageColors;
    /**
     * Set when hero 1 falls in battle; the result screen then puts it back in the turn order with
     * at least 1 HP.
     */
    private boolean heroFallen;
    /**
     * Set by script action 13. Escape always fails while it is set, and endBattle clears it.
     */
    public boolean scriptedBattle;
    /**
     * Latest key code from the key callbacks, or -1000 for none; the run loop passes it to
     * handleInput on each pass.
     */
    private static int lastKey;
    /**
     * True once the held key is released, or once handleInput has marked it as a one-shot key, so
     * the key can be dropped after handling.
     */
    private static boolean keyReleasedFlag;
    /**
     * Top-level screen: 1 map, 2 battle, 11 title menu, 12 splash, 13 help, 14 loading, 15 error,
     * 16 sound setting.
     */
    private static byte screenMode;
    /**
     * Paint count on the splash screen; at 18 the title menu opens.
     */
    private static byte splashFrame;
    private static Random random;
    public boolean firstPass;

    /**
     * Hero battle sprite sheet; sceneIndex picks a frame whose position is in sceneX and whose
     * source rectangle is in sceneRect.
     */
    public Image sceneImage;
    /**
     * Overlay sheet drawn with shakeRects while shaking is set, during spell 2 of hero 0.
     */
    public Image shadowImage;
    /**
     * barFrame holds the game menu entries, 14 pixels each for drawCursor; cursorImage and barMask
     * are that menu's backdrop and highlight.
     */
    public Image barFrame;
    public Image cursorImage;
    public Image barMask;
    /**
     * System menu images, loaded on first use: the backdrop, the entry strip that drawIcon reads
     * 15 pixels per entry, and the highlight.
     */
    public Image menuArrow;
    public Image rowBar;
    public Image menuSelect;
    public Image headerImage;
    public Image statusImage;
    public Image equipImage;
    public Image magicImage;
    public Image tabCursorImage;
    public Image tabBarImage;

    /**
     * Hero sprite frame: 0 standing, 1 to 5 plain attack, 6 to 9 spell 1, 10 to 13 spell 2.
     */
    public int sceneIndex;
    /**
     * Two values per frame, the right edge x and bottom y of the hero sprite; sceneRect holds four
     * per frame: source x, source y, width and height. For frame 0 that gives a 71 by 45 clip at x
     * 140, y 159.
     */
    public int[] sceneX;
    public int[] sceneRect;
    /**
     * Enemy animation tables for battleLevel 0 to 5. Each *Rects array holds a left x and bottom y
     * per frame and each *Frames array a source rectangle per frame, the order in which drawBattle
     * passes them to drawAnimFrame. The fire tables hold three frames and the others five.
     */
    public int[] slashRects;
    public int[] slashFrames;
    public int[] stabRects;
    public int[] stabFrames;
    public int[] spellRects;
    public int[] spellFrames;
    public int[] fireRects;
    public int[] fireFrames;
    public int[] iceRects;
    public int[] iceFrames;
    public int[] thunderRects;
    public int[] thunderFrames;
    /**
     * Enemy pictures, chosen by enemyImage: /g1.png to /g4.png, /boss1.png and /boss2.png.
     */
    public Image[] effectImages;
    /**
     * Enemy animation frame. 0 is the idle frame, and the enemy's plain attack steps it up and
     * then back to 0.
     */
    public int effectFrame;
    /**
     * Four source rectangles in shadowImage, stepped by shakeIndex; drawBattle centres each on x
     * 50 with its bottom at y 206.
     */
    public int[] shakeRects;
    public boolean shaking;
    public int shakeIndex;
    public static boolean stepToggle;
    /**
     * Two looping MIDI players: track 0 for the title and map, track 1 for battles.
     */
    public Player[] players;
    public InputStream midiStream;
    public int musicTrack;
    /**
     * True while the ending stage runs; the chapter end reached after it clears the flag and the
     * TileMap background images.
     */
    public static boolean finalScene;
    // A positive value makes TileMap.load replace a level's encounter list with a fixed one;
    // nothing sets it.
    public static byte encounterPreset;
    /**
     * Set by a failed escape. drawBattle shows the notice, and the next key spends the current
     * hero's turn.
     */
    public boolean escapeFailed;

    static {
        // Prices per item id; slot 0, the empty slot, stays 0.
        itemPrices = new short[30];
        itemPrices[1] = 35;
        itemPrices[2] = 60;
        itemPrices[3] = 150;
        itemPrices[4] = 200;
        itemPrices[5] = 600;
        itemPrices[6] = 800;
        itemPrices[7] = 1000;
        itemPrices[8] = 3000;
        itemPrices[9] = 50;
        itemPrices[10] = 150;
        itemPrices[11] = 240;
        itemPrices[12] = 360;
        itemPrices[13] = 800;
        itemPrices[14] = 1200;
        itemPrices[15] = 45;
        itemPrices[16] = 90;
        itemPrices[17] = 150;
        itemPrices[18] = 400;
        itemPrices[19] = 900;
        itemPrices[20] = 20;
        itemPrices[21] = 70;
        itemPrices[22] = 200;
        itemPrices[23] = 600;
        itemPrices[24] = 30;
        itemPrices[25] = 120;
        itemPrices[26] = 250;
        itemPrices[27] = 500;
        itemPrices[28] = 300;
        itemPrices[29] = 1600;

        // Field layout read by getItemStat: bits 26 to 31 attack, 21 to 25 defense, bit 20 magic
        // attack, 16 to 19 magic defense, 12 to 15 agility, 6 to 11 HP and 0 to 5 MP.
        itemStats = new int[30];
        itemStats[1] = 134217728;
        itemStats[2] = 335544320;
        itemStats[3] = 671088640;
        itemStats[4] = 1006632960;
        itemStats[5] = 1677721600;
        itemStats[6] = 2013270016;
        itemStats[7] = 1342197760;
        itemStats[8] = -1140850688;
        itemStats[9] = 6291456;
        itemStats[10] = 14680064;
        itemStats[11] = 27262976;
        itemStats[12] = 46137344;
        itemStats[13] = 63242240;
        itemStats[14] = 53452800;
        itemStats[15] = 4206592;
        itemStats[16] = 40960;
        itemStats[17] = 19267584;
        itemStats[18] = 1097728;
        itemStats[19] = 1765376;
        itemStats[20] = 1280;
        itemStats[21] = 1280;
        itemStats[22] = 3200;
        itemStats[23] = 4032;
        itemStats[24] = 63;
        itemStats[25] = 20;
        itemStats[26] = 40;
        itemStats[27] = 63;
        itemStats[28] = 1950;
        itemStats[29] = 4095;

        // The one font used for all text; fontHeight spaces list rows and panels.
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        panelWidth = 122;
        panelHeight = 150;

        // skillMultiplier and skillCost are indexed by spell id, the same ids as
        // skillNames. skillMultiplier scales magic attack in spell damage, and skillCost is the MP
        // spent per cast.
        skillMultiplier = new byte[] { 0, 0, 0, 0, 1, 2, 3, 1, 2, 3, 0, 0, 0, 0, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 2, 2,
                2, 2, 3 };
        skillCost = new byte[] { 0, 30, 40, 45, 5, 20, 40, 10, 30, 50, 5, 25, 30, 50, 20, 25, 25, 30, 40, 60, 50, 80,
                90, 70, 40, 50, 40, 45, 100 };
        enemySpell = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 27, 0, 0, 26, 28, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0 };
        // Each enemyLevelMpAttack and enemyDefenseToAgility entry holds four bytes that
        // startBattle unpacks into the enemy's stat slots. The & 0xFF there keeps the bytes of
        // negative entries in 0..255.
        enemyLevelMpAttack = new int[] { 19401231, 36179737, 53945135, 72360754, 89795895, 107886406, 107944269, 125318992,
                143863128, 159330902, 175975779, 194392676, 225323119, 244724347, 246037621, 245775495, 245064312,
                264001683, 262822540, 264335234, 281573536, 280776881, 299003557, 299799466, 317367996, 127285052,
                179587920, 248008851, 264786067, 351782844 };
        enemyDefenseToAgility = new int[] { 252316175, 336531225, 270082846, 672736035, 840510765, 1008285480, 1360612407,
                1479365421, 1478710086, 1512265026, 1478710101, 1510954325, 1847814495, 2001433168, 1847814497,
                2066576996, -2107671212, -2022931878, -1939568796, -1770614417, -1820357021, -2022735249,
                -1517510536, -1432967856, -1501060741, 1294813229, 1682005820, -1941862581, -79612085, -37160760 };
        battleExp = new short[] { 4, 8, 12, 20, 15, 18, 18, 25, 20, 30, 30, 35, 40, 40, 45, 45, 66, 77, 147, 88, 100,
                222, 111, 365, 150, 666, 47, 88, 100, 120, 1000 };
        // Experience is capped at 14745, the value at index 23, and levelUp stops at level 20, so
        // checkLevelUps reads at most index 21.
        expNeeded = new short[] { 0, 0, 21, 62, 124, 207, 62, 124, 207, 312, 440, 593, 774, 988, 1243, 1552, 1936,
                2429, 3086, 3996, 5303, 7240, 10184, 14745, 21910, 30000 };
        fighterStatus = new byte[3];
        damageColors = new int[] { 13369344, 52224, 204 };
        // -1000 is the no-key value that handleInput and the run loop test for.
        lastKey = -1000;
        random = new Random();
        stepToggle = true;
        finalScene = false;
    }

    public RpgCanvas() {
        redrawNeeded = true;

        scriptedBattle = false;
        firstPass = true;

        sceneIndex = 0;
        sceneX = new int[] { 211, 204, 173, 204, 150, 204, 150, 204, 150, 204,
                150, 204, 163, 211, 138, 211, 138, 208, 138, 204, 211, 211, 206, 214, 210, 216, 211, 216, };
        sceneRect = new int[] { 2, 1, 71, 45, 73, 0, 82, 46, 155, 0, 98, 46, 257, 0, 102, 46, 149, 49, 104, 45, 259,
                49, 91, 45, 0, 122, 82, 52, 82, 122, 88, 52, 175, 103, 97, 68, 276, 94, 88, 73, 1, 183, 75, 53, 79,
                183, 80, 56, 159, 184, 115, 57, 274, 184, 116, 57, };
        slashRects = new int[] { 36, 204, 97, 204, 115, 204, 115, 204, 115, 204 };
        slashFrames = new int[] { 0, 7, 39, 44, 39, 0, 44, 51, 83, 0, 54, 53, 137, 12, 53, 41, 190, 12, 48, 41 };
        stabRects = new int[] { 36, 204, 104, 204, 113, 204, 113, 204, 113, 204 };
        stabFrames = new int[] { 0, 2, 34, 44, 34, 0, 35, 46, 69, 1, 44, 45, 113, 7, 44, 39, 157, 7, 38, 39 };
        spellRects = new int[] { 36, 204, 86, 204, 109, 204, 109, 204, 109, 204 };
        spellFrames = new int[] { 0, 17, 34, 49, 34, 10, 47, 56, 81, 0, 62, 66, 143, 22, 61, 44, 204, 22, 56, 44 };
        fireRects = new int[] { 30, 204, 95, 204, 95, 204 };
        fireFrames = new int[] { 0, 3, 44, 34, 44, 1, 59, 32, 104, 1, 66, 31 };
        iceRects = new int[] { 25, 204, 100, 200, 117, 204, 117, 204, 117, 204 };
        iceFrames = new int[] { 0, 22, 43, 50, 43, 1, 45, 67, 88, 11, 62, 61, 150, 24, 61, 48, 211, 29, 58, 43 };
        thunderRects = new int[] { 36, 204, 94, 202, 111, 209, 111, 209, 111, 209 };
        thunderFrames = new int[] { 0, 13, 46, 46, 46, 5, 42, 54, 88, 1, 57, 64, 145, 4, 60, 61, 205, 10, 63, 55 };

        effectImages = new Image[6];
        effectFrame = 0;

        // shakeIndex starts at -1 so that the first increment during spell 2 selects rectangle 0.
        shakeRects = new int[] { 0, 0, 71, 210, 71, 0, 82, 210, 153, 0, 63, 210, 216, 0, 55, 210 };
        shakeIndex = -1;

        players = new Player[2]; // 准备MIDI播放器对象
        musicTrack = 0;

        escapeFailed = false;

        setFullScreenMode(true);
        // readTextLines skips the first 2 bytes and reads two-byte characters, one line per array
        // element.
        aboutTexts = readTextLines("/yu.txt", 2);
        instance = this;
        startMusic();
        bufferA = Image.createImage(240, 320);
        bufferB = Image.createImage(240, 320);

        if (font.charWidth('\u4e2d') != 0)
            charScale = (byte) (210 / font.charWidth('\u4e2d'));
        else
            charScale = 12;
        // Screen 12 is the splash; paint advances it on its own and ends it by calling
        // showTitleMenu.
        screenMode = 12;
        // Error text wrapped to 216 pixels for drawError.
        errorMessages = wrapText("本游戏需要通过GPRS网络下载资源。如果资源下载失败，则可能是由于您的网络忙造成的。"
                + "您可以重新尝试或在网络通畅时再试", 216, font, '\n');
        // The first splash picture; paint swaps in /l1.png on later frames.
        titleBackground = loadImage("/l0.png");

        // Reads the saved music setting. When the store is missing, openRecordStore with false
        // throws and music defaults to on.
        try {
            RecordStore record = RecordStore.openRecordStore("sound", false);
            byte[] data = record.getRecord(1);
            soundOn = data[0] == 1;
            record.closeRecordStore();
        } catch (RecordStoreException e) {
            soundOn = true;
        }
        // Starts the worker thread; its first run call becomes the game loop.
        new Thread(this).start();
    }

    /**
     * Puts hero state back to a new game: spells 1, 2 and 7 unlocked, flags 0 to 9 cleared
     * (loadLevel clears the rest), no items or equipment, 150 money, base stats copied in and
     * experience zeroed. buildSpellList relies on each hero having at least one spell, which these
     * unlocks provide.
     */
    private static void resetState() {
        progress = 1;
        for (int i = unlocked.length - 1; i >= 0; i--)
            unlocked[i] = 0;
        unlocked[1] = 1;
        unlocked[7] = 1;
        for (int i = 9; i >= 0; i--)
            flags[i] = false;
        for (int i = itemCounts.length - 1; i >= 0; i--)
            itemCounts[i] = 0;
        for (int i = equipped.length - 1; i >= 0; i--)
            equipped[i] = 0;
        money = 150;

        // Only the hero slots are reset; startBattle fills enemy slots 20 to 29 at each battle.
        for (int i = 19; i >= 0; i--)
            playerStats[i] = baseStats[i];
        playerStats[30] = 0;
        playerStats[31] = 0;
        unlocked[2] = 1;
    }

    /**
     * Builds gameData from /man.png and loads its 22 frames; a read failure is swallowed.
     */
    private void loadSpriteSheet() {
        try {
            gameData = new GameData(0, getClass().getResourceAsStream("/man.png"), 240, 320);
            for (int i = 0; i < 22; i++)
                gameData.loadFrame(i);
        } catch (IOException e) {
        }
    }

    /**
     * Loads the battle pictures, then the level file: it skips 2 bytes, reads a stage count, lets
     * TileMap.load read each stage in turn from the same stream, and reads the start column and
     * row. Levels 0 to 5 come from resources and later ones over HTTP through openRemote. The tile
     * graphics follow from a second file, and script state is reset. An IOException reaches the
     * caller, which shows error screen 15.
     */
    private void loadLevel(byte level) throws IOException {
        try {
            sceneImage = Image.createImage("/zy.png");
            effectImages[0] = Image.createImage("/g1.png");
            effectImages[1] = Image.createImage("/g2.png");
            effectImages[2] = Image.createImage("/g3.png");
            effectImages[3] = Image.createImage("/g4.png");
            effectImages[4] = Image.createImage("/boss1.png");
            effectImages[5] = Image.createImage("/boss2.png");
            shadowImage = Image.createImage("/sd.png");
            barFrame = Image.createImage("/r1.png");
            cursorImage = Image.createImage("/r2.png");
            barMask = Image.createImage("/r3.png");

            if (level < 2)
                mapImage = Image.createImage("/0.png");
            else
                mapImage = Image.createImage("/1.png");
        } catch (Exception err) {
            err.printStackTrace();
        }

        chapter = level;
        // Drops the old tile graphics before the loading screen shows; markTiles needs the new set
        // assigned below.
        TileMap.tileSet = null;
        // Screen 14 shows the loading bar. The second thread started here keeps repainting it
        // while this thread reads the map, and it stops once drawLoadingScreen switches to
        // screen 1.
        screenMode = 14;
        repaint();
        serviceRepaints();
        new Thread(this).start();

        loadingFlag = 0;
        InputStream mapStream;
        // Level 3 reads /m3.png from the jar, while level 6 asks openRemote for m6.png.
        if (level <= 5)
            mapStream = getClass().getResourceAsStream(new StringBuffer("/m").append(level).append(".png").toString());
        else
            mapStream = openRemote(new StringBuffer("m").append(level).append(".png").toString());
        mapStream.skip(2);
        stageTotal = (byte) mapStream.read();
        targetCol = -1;
        targetRow = -1;
        targetEvent = -1;
        questName = "无任务";

        // Stages are read in order from one stream, so each TileMap.load has to consume exactly
        // its own stage's bytes for the next one and the start position to line up.
        stages = new TileMap[stageTotal];

        for (byte s = 0; s < stageTotal; s++) {
            stages[s] = new TileMap();
            stages[s].load(mapStream, s);
        }
        lastCol = playerCol = (byte) mapStream.read();
        lastRow = playerRow = (byte) mapStream.read();
        // Level 0 opens with the view at 3, 3; other levels centre it on the start tile.
        if (level == 0) {
            stages[0].viewY = 3;
            stages[0].viewX = 3;

        } else {
            stages[0].viewX = playerCol;
            stages[0].viewY = playerRow;
        }

        facing = 0;
        mapStream.close();
        InputStream mapStream1;
        if (level <= 5)
            mapStream1 = getClass()
                    .getResourceAsStream(new StringBuffer("/map").append(level).append(".png").toString());
        else
            mapStream1 = openRemote(new StringBuffer("map").append(level).append(".png").toString());
        currentStage = 0;
        // The new tile set starts with no frames loaded; markTiles then loads only the frames the
        // first stage uses.
        TileMap.tileSet = new GameData(0, mapStream1, 240, 320);
        for (int i = 10; i < flags.length; i++)
            flags[i] = false;
        mapStream1.close();
        markTiles(0);
        menuCursor = 0;
        listCursor = 0;

        screenState = 0;
        scriptIndex = -1;
        scriptStep = -1;
        subIndex = -1;
        cacheRow = -1;
        cacheCol = -1;
        cacheIndex = -1;
        // Setting stepCount to -1 gives a freshly loaded level a short walk without encounters.
        stepCount = -1;
        levelReady = true;
        // With loadState 1, drawLoadingScreen leaves the loading screen once the bar reaches 112
        // pixels.
        loadState = 1;

        // Start pose by chapter: facing down for chapters 0 and 1, up for chapter 2, and left (0)
        // otherwise.
        if (chapter == 0)
            facing = 6;
        else if (chapter == 1)
            facing = 6;
        else if (chapter == 2) {
            facing = 2;
        }
    }

    /**
     * Keeps only the tile set frames a stage needs. It unloads every frame, loads the frames of
     * the tile kinds used, taken from the low 3 bits of each tile (tile value 11 is kind 3), then
     * loads the frames named by the stage's objects. Object images past the frame count are
     * skipped, and a kind of 7 is marked but never loaded.
     */
    private static void markTiles(int stageIndex) {
        TileMap stage = stages[stageIndex];
        byte[] hits = new byte[TileMap.tileSet.frameCount()];
        for (byte i = 0; i < hits.length; i++)
            TileMap.tileSet.unloadFrame(i);
        boolean[] used = new boolean[8];
        for (byte col = 0; col < stage.width; col++)
            for (byte row = 0; row < stage.height; row++)
                used[stage.tiles[col][row] & 7] = true;
        for (byte i = 0; i < 7; i++)
            if (used[i])
                TileMap.tileSet.loadFrame(i);
        for (byte i = 0; i < stage.objectCount; i++)
            if (stage.objImage[i] < hits.length)
                hits[stage.objImage[i]]++;
        for (byte i = 0; i < hits.length; i++)
            if (hits[i] > 0)
                TileMap.tileSet.loadFrame(i);
    }

    /**
     * Map-mode key handler, switching on screenState. Key codes -6 and -7 are the two soft keys,
     * which handleInput passes through raw; the rest are game actions. Each case changes state and
     * returns, and painting catches up through the waits inside.
     */
    private void handleKey(int key) {
        switch (screenState) {
            case 0:
                // Free walking only when no script is waiting; otherwise the key goes to the
                // waiting action below.
                if (scriptIndex < 0) {
                    int moved = 0;
                    switch (key) {
                        // -7 opens the game menu and -6 the system menu, both at their first
                        // entry.
                        case -7:
                            screenState = 2;
                            menuCursor = 0;
                            break;
                        case -6:
                            screenState = 1;
                            menuCursor = 0;
                            break;
                        // Each direction steps if the target tile is walkable, shows the stepping
                        // pose for one frame with the view centred, then settles into the standing
                        // pose. A blocked step still turns the player. lastRow or lastCol is
                        // updated after the wait, so events see the step only once it is drawn.
                        case UP:
                            if (stages[currentStage].isWalkable(playerCol, playerRow - 1)) {
                                playerRow--;
                                stepCount++;
                                moved = 1;
                            }
                            facing = 3;
                            stages[currentStage].viewX = playerCol;
                            stages[currentStage].viewY = playerRow;
                            waitFrames(100);
                            facing = 2;
                            lastRow = playerRow;
                            break;
                        case LEFT:
                            if (stages[currentStage].isWalkable(playerCol - 1, playerRow)) {
                                playerCol--;
                                stepCount++;
                                moved = 1;
                            }
                            facing = 1;
                            stages[currentStage].viewX = playerCol;
                            stages[currentStage].viewY = playerRow;
                            waitFrames(100);
                            facing = 0;
                            lastCol = playerCol;
                            break;
                        case RIGHT:
                            if (stages[currentStage].isWalkable(playerCol + 1, playerRow)) {
                                playerCol++;
                                stepCount++;
                                moved = 1;
                            }
                            facing = 5;
                            stages[currentStage].viewX = playerCol;
                            stages[currentStage].viewY = playerRow;
                            waitFrames(100);
                            facing = 4;
                            lastCol = playerCol;
                            break;
                        case DOWN:
                            if (stages[currentStage].isWalkable(playerCol, playerRow + 1)) {
                                playerRow++;
                                stepCount++;
                                moved = 1;
                            }
                            facing = 7;
                            stages[currentStage].viewX = playerCol;
                            stages[currentStage].viewY = playerRow;
                            waitFrames(100);
                            facing = 6;
                            lastRow = playerRow;
                            break;
                        // Marks the tile the player faces for condition type 3: facing 0 gives
                        // column - 1, 4 column + 1, 2 row - 1 and 6 row + 1. At 5, 7 facing down
                        // the target is 5, 8.
                        case FIRE:
                            targetCol = (byte) (playerCol + (facing == 0 ? -1 : 0) + (facing == 4 ? 1 : 0));
                            targetRow = (byte) (playerRow + (facing == 2 ? -1 : 0) + (facing == 6 ? 1 : 0));
                            break;
                    }
                    // Encounter check after real steps. stepCount starts at -5 after an encounter
                    // or stage change, so steps 1 to 5 are safe, step 6 has a 1 in 6 chance, and
                    // by step 11 (stepCount 6) a battle is certain because randomInt(6) is at most
                    // 5. A stage with no encounter list still resets the count.
                    if (randomInt(6) < stepCount && moved != 0) {
                        stepCount = -5;
                        if (stages[currentStage].encounterCount > 0) {
                            int pick = randomInt(stages[currentStage].encounterCount);
                            startBattle(stages[currentStage].encounterTypes[pick],
                                    stages[currentStage].encounterImages[pick]);
                            return;
                        }
                    }
                    // Every map pass scans for scripts; the first one after a load or stage change
                    // also clears levelReady, so condition type 1 scripts get that single chance.
                    if (levelReady) {
                        triggerEvents();
                        levelReady = false;
                        return;
                    }
                    triggerEvents();
                    return;
                }
                // A script is waiting: actions 6, 7 and 8 resume on confirm or -6, and every other
                // key is ignored.
                switch (stages[currentStage].actionTypes[stages[currentStage].scripts[scriptIndex][scriptStep]]) {
                    case 6: {
                        if (key != FIRE && key != -6)
                            return;
                        byte msgIndex = stages[currentStage].actionArg2[stages[currentStage].scripts[scriptIndex][scriptStep]];
                        String text = stages[currentStage].text.substring(stages[currentStage].textStart[msgIndex],
                                stages[currentStage].textEnd[msgIndex] + 1);
                        // Speaker values 1 and 2 both prefix the same speaker name; other values
                        // leave the text bare.
                        if (stages[currentStage].actionArg1[stages[currentStage].scripts[scriptIndex][scriptStep]] == 1)
                            text = new StringBuffer("赵云: ").append(text).toString();
                        if (stages[currentStage].actionArg1[stages[currentStage].scripts[scriptIndex][scriptStep]] == 2)
                            text = new StringBuffer("赵云: ").append(text).toString();
                        // Pages hold charScale * 2 characters: a 45-character line with charScale
                        // 15 gives 44 / 30 = 1, so two pages, 0 and 1, are shown before the script
                        // moves on.
                        byte pages = (byte) ((text.length() - 1) / (charScale << 1));
                        if (subIndex < pages) {
                            subIndex++;
                            return;
                        }
                        // The last page has been read: step past this action and continue the
                        // script.
                        runEvents(currentStage, true);
                        return;
                    }
                    case 7: {
                        if (key != FIRE && key != -6)
                            return;
                        runEvents(currentStage, true);
                        return;
                    }
                    case 8: {
                        if (key != FIRE && key != -6)
                            return;
                        runEvents(currentStage, true);
                        return;
                    }
                    default:
                }
                return;
            // System menu: 0 resume, 1 save, 2 music, 3 back to title; the cursor wraps across the
            // four rows.
            case 1:
                switch (key) {
                    case UP:
                        menuCursor--;
                        if (menuCursor == -1)
                            menuCursor = 3;
                        break;
                    case DOWN:
                        menuCursor++;
                        if (menuCursor == 4)
                            menuCursor = 0;
                        break;
                    case FIRE:
                    case -6:
                        switch (menuCursor) {
                            case 0:
                                screenState = 0;
                                break;
                            case 1:
                                // -1 and -2 make drawScene show the saving and saved notices; each
                                // wait paints one, and -7 is ignored while the cursor is negative.
                                menuCursor = -1;
                                waitFrames(100);
                                // A chapter number below 100 marks a mid-chapter save, so saveGame
                                // also stores the map state.
                                saveGame(chapter);
                                menuCursor = -2;
                                waitFrames(200);
                                screenState = 0;
                                break;
                            case 2:
                                soundOn = !soundOn;
                                try {
                                    // Deleting first leaves the new value as record 1, where the
                                    // constructor and loadGame read it.
                                    RecordStore.deleteRecordStore("sound");
                                } catch (RecordStoreException err) {
                                }
                                try {
                                    RecordStore record = RecordStore.openRecordStore("sound", true);
                                    byte[] data = new byte[1];
                                    data[0] = (byte) (soundOn ? 1 : 0);
                                    record.addRecord(data, 0, data.length);
                                    record.closeRecordStore();
                                } catch (RecordStoreException err) {
                                }
                                // playTrack does nothing when music is off, so turning music on
                                // restarts track 0 and turning it off stops whatever plays.
                                playTrack(0);

                                if (!soundOn)
                                    stopMusic();
                                break;
                            case 3:
                                showTitleMenu();
                                break;
                        }
                        break;
                    case -7:
                        if (menuCursor >= 0)
                            screenState = 0;
                        break;
                }
                break;
            // Game menu: 0 status, 1 items, 2 equipment, 3 magic.
            case 2:
                switch (key) {
                    case UP:
                        menuCursor--;
                        if (menuCursor == -1)
                            menuCursor = 3;
                        break;
                    case DOWN:
                        menuCursor++;
                        if (menuCursor == 4)
                            menuCursor = 0;
                        break;
                    case FIRE:
                    case -6:
                        if (menuCursor == 0) {
                            screenState = 3;
                            menuCursor = 0;
                        } else if (menuCursor == 3) {
                            screenState = 6;
                            menuCursor = 0;
                            buildSpellList();
                        } else if (menuCursor == 1)
                            openItemList(0);
                        else if (menuCursor == 2) {
                            screenState = 11;
                            menuCursor = 0;
                        } else if (menuCursor == 4)
                            screenState = 8;
                        break;
                    case -7:
                        screenState = 0;
                        break;
                }
                break;
            // Status and equipment screens: UP picks hero 0, DOWN picks hero 1 once both are in
            // the party, and -7 returns to the game menu on the entry it came from.
            case 3:
            case 11:
                switch (key) {
                    case UP:
                        menuCursor = 0;
                        break;
                    case DOWN:
                        if (progress == 2)
                            menuCursor = 1;
                        break;
                    case -7:
                        menuCursor = screenState == 3 ? (byte) 0 : (byte) 2;
                        screenState = 2;
                        break;
                }
                break;
            case 4:
                switch (key) {
                    case UP:
                        if (listCursor > 0)
                            listCursor--;
                        break;
                    case DOWN:
                        if (listCursor < listItems.length - 1)
                            listCursor++;
                        break;
                    case FIRE:
                    case -6:
                        // Only a non-empty list opens the detail, which starts on hero 0.
                        if (listItems.length > 0) {
                            screenState = 5;
                            subIndex = 0;
                            selectedItem = listItems[listCursor];
                        }
                        break;
                    case -7:
                        screenState = 2;
                        menuCursor = 1;
                        break;
                    default:
                        // Other keys go to Menu, which answers true when the tab changed; the list
                        // is then rebuilt for the new tab's range.
                        if (Menu.handleKey(key)) {
                            listItems = filterIndices(categoryStart[Menu.selectedTab], categoryEnd[Menu.selectedTab], false);
                            listCursor = 0;
                        }
                }
                break;
            case 5:
                switch (key) {
                    case UP:
                        subIndex = 0;
                        break;
                    case DOWN:
                        if (progress == 2)
                            subIndex = 1;
                        break;
                    case FIRE:
                    case -6:
                        // Item 19 has no use or equip action.
                        if (selectedItem == 19)
                            return;
                        // Consumables add their HP and MP gains to hero subIndex, capped at the
                        // maximums: HP 100 of 125 with a gain of 20 gives 120, and a gain of 300
                        // fills it to 125.
                        if (Menu.selectedTab == 3) {
                            playerStats[2 + 10 * subIndex] += getItemStat(selectedItem, 1);
                            playerStats[4 + 10 * subIndex] += getItemStat(selectedItem, 3);
                            if (playerStats[2 + 10 * subIndex] > playerStats[1 + 10 * subIndex])
                                playerStats[2 + 10 * subIndex] = playerStats[1 + 10 * subIndex];
                            if (playerStats[4 + 10 * subIndex] > playerStats[3 + 10 * subIndex])
                                playerStats[4 + 10 * subIndex] = playerStats[3 + 10 * subIndex];
                        } else {
                            // Equipment goes to slot tab + 3 * hero, so hero 1's accessory is slot
                            // 5. The old item goes back to the inventory before the new one is
                            // placed and its count is taken off below.
                            byte slot = (byte) (Menu.selectedTab + 3 * subIndex);
                            itemCounts[equipped[slot]]++;
                            equipped[slot] = selectedItem;
                        }
                        itemCounts[selectedItem]--;
                        // When the last copy is gone the list is rebuilt on the same tab, so the
                        // cursor does not rest on a missing item.
                        if (itemCounts[selectedItem] == 0) {
                            openItemList(Menu.selectedTab);
                            return;
                        }
                        break;
                    case -7:
                        screenState = 4;
                        break;
                }
                break;
            case 6:
                switch (key) {
                    case -7:
                        screenState = 2;
                        menuCursor = 3;
                        break;
                    case LEFT:
                        if (menuCursor > 0) {
                            menuCursor = 0;
                            buildSpellList();
                        }
                        break;
                    case RIGHT:
                        // RIGHT shows hero 1's spells only when both heroes are in the party.
                        if (progress == 2 && menuCursor == 0) {
                            menuCursor = 1;
                            buildSpellList();
                        }
                        break;
                    case UP:
                        if (listCursor > 0) {
                            listCursor--;
                            selectedItem = spellList[listCursor];
                        }
                        break;
                    case DOWN:
                        if (listCursor < spellList.length - 1) {
                            listCursor++;
                            selectedItem = spellList[listCursor];
                        }
                        break;
                    // Only healing spells 10 to 13 can be cast from the menu, and only when the
                    // hero's MP covers skillCost.
                    case FIRE:
                        if (selectedItem < 10 || selectedItem > 13
                                || skillCost[selectedItem] > playerStats[4 + menuCursor * 10])
                            return;
                        screenState = 7;
                        healTarget = 0;
                        break;
                    default:
                }
                break;
            case 7:
                switch (key) {
                    case -7:
                        screenState = 6;
                        break;
                    case UP:
                        healTarget = 0;
                        break;
                    case DOWN:
                        healTarget = 1;
                        break;
                    case FIRE: {
                        int healA = 0;
                        int healB = 0;
                        int rate = 0;
                        if (selectedItem == 10)
                            rate = 4;
                        if (selectedItem == 11)
                            rate = 16;
                        if (selectedItem == 12)
                            rate = 7;
                        if (selectedItem == 13)
                            rate = 12;
                        // Preview and result both add max HP * rate / 20, capped at max: with max
                        // 125 and HP 30, spell 11 gives 30 + 100 = 130, capped to 125.
                        short hpA = (short) (playerStats[2] + playerStats[1] * rate / 20);
                        short hpB = (short) (playerStats[12] + playerStats[11] * rate / 20);
                        if (hpA > playerStats[1])
                            hpA = playerStats[1];
                        if (hpB > playerStats[11])
                            hpB = playerStats[11];
                        // Spells 10 and 11 heal the hero chosen by healTarget; spells 12 and 13
                        // heal both.
                        if (selectedItem <= 11) {
                            if (healTarget == 0)
                                playerStats[2] = hpA;
                            else
                                playerStats[12] = hpB;
                        } else {
                            playerStats[2] = hpA;
                            playerStats[12] = hpB;
                        }
                        // Spells 10 to 13 sit in hero 1's range of unlocked, so their cost comes
                        // from hero 1's MP, slot 14.
                        playerStats[14] -= skillCost[selectedItem];
                        screenState = 6;
                        break;
                    }
                    default:
                }
                break;
            case 8:
                switch (key) {
                    case -7:
                    case FIRE:
                        screenState = 2;
                        menuCursor = 4;
                        break;
                }
                break;
            case 9:
                switch (key) {
                    case UP:
                        if (listCursor > 0)
                            listCursor--;
                        break;
                    case DOWN:
                        if (listCursor < listItems.length - 1)
                            listCursor++;
                        break;
                    case FIRE:
                    case -6:
                        if (listItems.length == 0)
                            return;
                        selectedItem = listItems[listCursor];
                        // Selling pays half the price rounded down (35 gives 17) and caps money at
                        // 9999; buying needs enough money and fewer than 99 owned.
                        if (menuCursor == 4) {
                            money += itemPrices[selectedItem] / 2;
                            if (money > 9999)
                                money = 9999;
                            itemCounts[selectedItem]--;
                        } else if (itemPrices[selectedItem] <= money && itemCounts[selectedItem] < 99) {
                            money -= itemPrices[selectedItem];
                            itemCounts[selectedItem]++;
                        }
                        break;
                    // RIGHT opens the description of the row's item; shopMode 1 brings the next
                    // key back to the shop list.
                    case RIGHT:
                        if (listItems.length > 0) {
                            screenState = 10;
                            shopMode = 1;
                            shopItem = listItems[listCursor];
                        }
                        break;
                    // Leaving the shop resumes the script that opened it with action 14.
                    case -7:
                        screenState = 0;
                        runEvents(currentStage, true);
                }
                break;
            case 10:
                switch (key) {
                    case -7:
                    case -6:
                    case FIRE:
                        if (shopMode == 1) {
                            screenState = 9;
                            return;
                        }
                        screenMode = 2;
                        screenState = 0;
                        break;
                }
                break;
        }

    }

    /**
     * Builds spellList from unlocked for the hero in menuCursor: ids 1 to 6 for hero 0, 7 to 13
     * for hero 1, in id order, counting first so the array fits. The cursor goes to the first
     * spell, which needs at least one spell unlocked.
     */
    private void buildSpellList() {
        byte count = 0;
        if (menuCursor == 0) {
            for (byte i = 1; i <= 6; i++)
                if (unlocked[i] == 1)
                    count++;
            spellList = new byte[count];
            byte n = 0;
            for (byte i = 1; i <= 6; i++)
                if (unlocked[i] == 1)
                    spellList[n++] = i;
        } else {
            for (byte i = 7; i <= 13; i++)
                if (unlocked[i] == 1)
                    count++;

            spellList = new byte[count];
            byte n = 0;
            for (byte i = 7; i <= 13; i++)
                if (unlocked[i] == 1)
                    spellList[n++] = i;
        }
        listCursor = 0;
        selectedItem = spellList[listCursor];
    }

    /**
     * Opens the item screen on tab category; the four tab labels go to Menu.setTabs together with
     * the numbers 22 to 25.
     */
    private void openItemList(int category) {
        screenState = 4;
        listCursor = 0;

        Menu.setTabs(0, new String[] { "武器", "身体", "饰品", "药品" }, new int[] { 22, 23, 24, 25 });
        Menu.selectedTab = category;
        listItems = filterIndices(categoryStart[Menu.selectedTab], categoryEnd[Menu.selectedTab], false);
    }

    /**
     * Raises one hero a level, up to 20, then refills HP and MP. Hero 0 gains a fixed 10 max HP
     * and 5 max MP. Hero 1 grows by the ratio of consecutive expTable entries at the new level L:
     * max HP rises by expTable[L-1] * max(attack, defense) * 3 / (expTable[L] * L * 2), so at L 6
     * with 20 it gains 8 * 20 * 3 / 156 = 3.
     */
    private static void levelUp(byte hero) {
        if (playerStats[hero * 10] >= 20)
            return;
        playerStats[hero * 10]++;

        if (hero == 0) {
            playerStats[hero * 10 + 1] += 10;
            playerStats[hero * 10 + 3] += 5;
        } else {
            playerStats[hero * 10 + 1] += expTable[playerStats[hero * 10] - 1]
                    * Math.max(playerStats[hero * 10 + 5], playerStats[hero * 10 + 6]) * 3
                    / (expTable[playerStats[hero * 10]] * playerStats[hero * 10] * 2);
            playerStats[hero * 10 + 3] += expTable[playerStats[hero * 10] - 1]
                    * Math.max(playerStats[hero * 10 + 7], playerStats[hero * 10 + 8]) * 6
                    / (expTable[playerStats[hero * 10]] * playerStats[hero * 10] * 5);
        }
        playerStats[hero * 10 + 2] = playerStats[hero * 10 + 1];
        playerStats[hero * 10 + 4] = playerStats[hero * 10 + 3];
        // Attack and defense each grow by max HP * expTable[L-1] * 4 / (expTable[L] * L * 3): hero
        // 0 going to level 6 with 135 max HP gains 4320 / 234 = 18.
        playerStats[hero * 10 + 5] += playerStats[hero * 10 + 1]
                * expTable[playerStats[hero * 10] - 1] * 4
                / (expTable[playerStats[hero * 10]] * playerStats[hero * 10] * 3);
        playerStats[hero * 10 + 6] += playerStats[hero * 10 + 1]
                * expTable[playerStats[hero * 10] - 1] * 4
                / (expTable[playerStats[hero * 10]] * playerStats[hero * 10] * 3);
        // Magic attack and magic defense grow by max MP / L, and agility by L.
        playerStats[hero * 10 + 7] += playerStats[hero * 10 + 3] / playerStats[hero * 10];
        playerStats[hero * 10 + 8] += playerStats[hero * 10 + 3] / playerStats[hero * 10];
        playerStats[hero * 10 + 9] += playerStats[hero * 10];
    }

    /**
     * Item ids in from..to: every id when all is set, otherwise only owned ones in ascending
     * order, counted first so the array is exact. With counts only at 21 and 24, the range 20..29
     * gives {21, 24}.
     */
    private static byte[] filterIndices(int from, int to, boolean all) {
        if (all) {
            byte[] result = new byte[to - from + 1];
            for (int i = result.length - 1; i >= 0; i--)
                result[i] = (byte) (i + from);
            return result;
        }
        byte count = 0;
        for (int i = from; i <= to; i++)
            if (itemCounts[i] > 0)
                count++;
        byte[] result = new byte[count];
        byte n = 0;
        for (int i = from; i <= to; i++)
            if (itemCounts[i] > 0)
                result[n++] = (byte) i;
        return result;
    }

    /**
     * Pulls one field out of an item's packed effects. kind follows the playerStats slot order
     * (getStat passes slot % 10), and other kinds, such as 0 for level, give 0. Item 0 gives 0 for
     * every kind.
     */
    private static short getItemStat(byte item, int kind) {
        short value = 0;
        switch (kind) {
            case 1: // 生命
            case 2:
                // HP and MP fields hold 0 to 63, and 63 is read as 300.
                value = (byte) (itemStats[item] >> 6 & 0x3F);
                if (value == 63)
                    value = 300;
                break;
            case 3: // 内力
            case 4:
                value = (byte) (itemStats[item] & 0x3F);
                if (value == 63)
                    value = 300;
                break;
            case 5: // 攻击
                // Attack is bits 26 to 31, so a word with 5 in those bits gives +5.
                value = (byte) (itemStats[item] >> 26 & 0x3F);
                break;
            case 6: // 防御
                value = (byte) (itemStats[item] >> 21 & 0x1F);
                break;
            case 7: // 魔攻
                // Magic attack is 6 when bit 20 is set, with 4 more for item 19.
                value = (short) ((byte) (itemStats[item] >> 20 & 0x1) * 6 + (item == 19 ? 4 : 0));
                break;
            case 8: // 魔防
                value = (byte) (itemStats[item] >> 16 & 0xF);
                break;
            case 9: // 敏捷
                // Agility is bits 12 to 15, with the value 1 read as -3.
                value = (byte) (itemStats[item] >> 12 & 0xF);
                if (value == 1)
                    value = -3;
                break;
        }
        return value;
    }

    /**
     * A stat with equipment. Slots 20 and above are returned raw, while a hero slot adds that
     * field from the hero's three equipped items (slots 0 to 2 for hero 0, 3 to 5 for hero 1).
     * getStat(15) is hero 1's attack plus the attack of equipped[3], [4] and [5].
     */
    private short getStat(int index) {
        if (index > 19)
            return playerStats[index];
        return (short) (playerStats[index]
                + getItemStat(equipped[0 + (index >= 10 ? 3 : 0)], index % 10)
                + getItemStat(equipped[1 + (index >= 10 ? 3 : 0)], index % 10)
                + getItemStat(equipped[2 + (index >= 10 ? 3 : 0)], index % 10));
    }

    /**
     * Draws the map and the player, then the overlay for screenState.
     */
    private void drawScene(Graphics graphics) {
        stages[currentStage].draw(graphics, facing, playerCol, playerRow);
        switch (screenState) {
            case 0:
                if (loadingFlag == 1)
                    drawCenteredText(graphics, "自动存盘中...");
                break;
            case 1:
                if (menuCursor == -1) {
                    drawCenteredText(graphics, "存盘中请稍候");
                    break;
                }
                if (menuCursor == -2) {
                    drawCenteredText(graphics, "存盘完毕");
                    break;
                }

                try {
                    if (menuArrow == null)
                        menuArrow = Image.createImage("/LL1.png");
                    if (rowBar == null)
                        rowBar = Image.createImage("/LL2.png");
                    if (menuSelect == null)
                        menuSelect = Image.createImage("/LL3.png");
                } catch (Exception err) {
                    err.printStackTrace();
                }
                graphics.drawImage(menuArrow, 120, 57, 17);
                graphics.drawImage(menuSelect, 85, 63 + menuCursor * 22, 0);

                // Rows 0 and 1 use strip frames 0 and 1, row 2 uses frame 3 or 4 by the music
                // setting, and row 3 uses frame 2.
                for (int i = 0; i < 4; i++) {
                    if (i == 3)
                        drawIcon(graphics, 2, 90, 134);
                    else if (i == 2)
                        drawIcon(graphics, soundOn ? 4 : 3, 90, 112);
                    else
                        drawIcon(graphics, i, 90, 68 + i * 22);
                }
                break;
            case 2:
                // Game menu: four entries from barFrame on 21-pixel rows, with barMask under the
                // cursor row.
                graphics.drawImage(cursorImage, 120, 57, 17);
                graphics.drawImage(barMask, 101, 66 + menuCursor * 21, 0);
                for (int i = 0; i < 4; i++)
                    drawCursor(graphics, i, 106, 68 + i * 21);
                break;
            case 3:
                drawStatusPage(graphics, menuCursor);
                break;
            case 4:
                drawItemList(graphics, -1);
                break;
            case 5:
                drawItemDetail(graphics, true, selectedItem, Menu.selectedTab);
                break;
            case 6:
                drawMagicMenu(graphics);
                break;
            case 7:
                drawSpellDetail(graphics);
                break;
            case 8:
                drawCenteredText(graphics, questName);
                break;
            case 9:
                // The shop draws the map again under its list.
                stages[currentStage].draw(graphics, facing, playerCol, playerRow);
                drawItemList(graphics, menuCursor);
                break;
            case 10:
                drawItemDetail(graphics, false, shopItem, shopMode == 1 ? -1 : 3);
                break;
            case 11:
                drawEquipMenu(graphics, menuCursor);
                break;
        }
    }

    /**
     * Raises each hero at most one level per call and returns 1 for hero 0, 2 for hero 1, or 3 for
     * both; hero 0 at level 5 with 70 experience passes expNeeded[6], 62. Reaching the listed
     * levels also unlocks spells.
     */
    private byte checkLevelUps() {
        byte result = 0;
        if (playerStats[30] >= expNeeded[playerStats[0] + 1]) {
            levelUp((byte) 0);
            result = 1;
            if (playerStats[0] >= 4)
                unlocked[1] = 1;
            if (playerStats[0] >= 11)
                unlocked[2] = 1;
        }
        if (playerStats[31] >= expNeeded[playerStats[10] + 1]) {
            levelUp((byte) 1);
            result += 2;
            if (playerStats[10] >= 8)
                unlocked[8] = 1;
            if (playerStats[10] >= 15)
                unlocked[9] = 1;
            if (playerStats[10] >= 16)
                unlocked[13] = 1;
        }
        return result;
    }

    /**
     * Sets up a battle: fades the map with flashPhase 1 to 4, fills enemy slots 20 to 29 from the
     * tables for battleKind, resets the battle cursors, and switches to battle mode and music. It
     * returns at once, and the battle plays out on later keys.
     */
    private void startBattle(byte battleKind, byte image) {
        flashPhase = 1;
        while (flashPhase <= 4) { // 渐渐被覆盖
            waitFrames(100);
            flashPhase++;
        }
        flashPhase = 0;
        // lastHero is the highest hero slot that takes turns: 0 when only hero 0 is in the
        // party (progress 1), 1 when both are.
        lastHero = (byte) (progress - 1);
        battleLevel = battleKind;
        enemyImage = image;
        playerStats[20] = (short) (enemyLevelMpAttack[battleKind] >> 24 & 0xFF);
        // Enemy HP comes from this chain for kinds 0 to 5, not from the tables, and fills both max
        // and current HP.
        int hp = 0;
        if (battleKind == 0)
            hp = 70;
        else if (battleKind == 1)
            hp = 90;
        else if (battleKind == 2)
            hp = 110;
        else if (battleKind == 3)
            hp = 150;
        else if (battleKind == 4)
            hp = 200;
        else if (battleKind == 5)
            hp = 280;
        playerStats[21] = (short) hp;
        playerStats[22] = (short) hp;

        // Bytes 1 and 0 of enemyLevelMpAttack become the enemy's max MP, its MP and slot 25. The
        // top byte, read above, is its level, which sets the random spread of its spell damage.
        playerStats[23] = (short) (enemyLevelMpAttack[battleKind] >> 8 & 0xFF);
        playerStats[24] = playerStats[23];
        playerStats[25] = (short) (enemyLevelMpAttack[battleKind] & 0xFF);

        // The four bytes of enemyDefenseToAgility fill enemy slots 26 to 29, high byte first.
        playerStats[26] = (short) (enemyDefenseToAgility[battleKind] >> 24 & 0xFF);
        playerStats[27] = (short) (enemyDefenseToAgility[battleKind] >> 16 & 0xFF);
        playerStats[28] = (short) (enemyDefenseToAgility[battleKind] >> 8 & 0xFF);
        playerStats[29] = (short) (enemyDefenseToAgility[battleKind] & 0xFF);
        // screenMode 2 sends paint to drawBattle and keys to handleBattleKey.
        cacheIndex = -1;
        screenMode = 2;
        battleState = 0;
        battleCursor = 0;
        activeFighter = 0;
        menuRow = 0;
        playTrack(1);
        System.gc();
    }

    /**
     * Draws a battle frame: the background, hero sprite frame sceneIndex, the enemy frame while
     * its HP is above 0, the hero again over the enemy during an attack, the overlay, then the
     * part for battleState. An exception while drawing is printed and the frame is left as drawn
     * so far.
     */
    private void drawBattle(Graphics graphics) {
        try {
            graphics.drawImage(mapImage, 0, 0, 20);
            // sceneX gives the right edge and bottom; subtracting the width and height gives the
            // clip corner, and the sheet is offset by the source corner so only that frame shows
            // through the clip.
            int sceneX0 = sceneX[sceneIndex * 2] - sceneRect[sceneIndex * 4 + 2];
            int sceneY0 = sceneX[sceneIndex * 2 + 1] - sceneRect[sceneIndex * 4 + 3];
            graphics.setClip(sceneX0, sceneY0, sceneRect[sceneIndex * 4 + 2],
                    sceneRect[sceneIndex * 4 + 3]);
            graphics.drawImage(sceneImage, sceneX0 - sceneRect[sceneIndex * 4],
                    sceneY0 - sceneRect[sceneIndex * 4 + 1], 0);
            if (playerStats[22] > 0) {
                if (battleLevel == 0)
                    drawAnimFrame(graphics, slashRects, slashFrames);
                else if (battleLevel == 1)
                    drawAnimFrame(graphics, stabRects, stabFrames);
                else if (battleLevel == 2)
                    drawAnimFrame(graphics, spellRects, spellFrames);
                else if (battleLevel == 3)
                    drawAnimFrame(graphics, fireRects, fireFrames);
                else if (battleLevel == 4)
                    drawAnimFrame(graphics, iceRects, iceFrames);
                else if (battleLevel == 5)
                    drawAnimFrame(graphics, thunderRects, thunderFrames);
            }

            if (sceneIndex > 0) {
                graphics.setClip(sceneX0, sceneY0, sceneRect[sceneIndex * 4 + 2],
                        sceneRect[sceneIndex * 4 + 3]);
                graphics.drawImage(sceneImage, sceneX0 - sceneRect[sceneIndex * 4],
                        sceneY0 - sceneRect[sceneIndex * 4 + 1], 0);
            }
            if (shaking) {
                int shakeX = 50 - shakeRects[shakeIndex * 4 + 2] / 2;
                int shakeY = 206 - shakeRects[shakeIndex * 4 + 3];
                graphics.setClip(shakeX, shakeY, shakeRects[shakeIndex * 4 + 2],
                        shakeRects[shakeIndex * 4 + 3]);
                graphics.drawImage(shadowImage, shakeX - shakeRects[shakeIndex * 4],
                        shakeY - shakeRects[shakeIndex * 4 + 1], 0);
            }
            graphics.setClip(0, 0, 240, 320);
            // Result screen: the title near the bottom and, on a win, a panel centred on y 160
            // sized to resultCount lines.
            if (battleState == 4) {
                graphics.setColor(14833453);
                graphics.drawString(
                        battleResult == 0 ? "战斗胜利"
                                : (battleResult == 1 ? "战斗失败" : "脱离战斗"),
                        120, 320 - font.getHeight() - 13, 17);
                if (battleResult == 0) {
                    drawPanel(graphics, 46,
                            160 - (font.getHeight() + 2) * resultCount / 2 - 10,
                            194,
                            160 + (font.getHeight() + 2) * resultCount / 2 + 10,
                            true);
                    graphics.setColor(7945493);
                    for (byte i = 0; i < resultCount; i++) {
                        graphics.drawString(resultLines[i],
                                120,
                                160 - (font.getHeight() + 2) * resultCount / 2 - 10 + i * (font.getHeight() + 2) + 13,
                                17);
                    }
                }
                drawStatus(graphics, activeFighter, battleCursor);
                return;
            }
            // An action is being shown: the status bar of the hero hit, the spell banner, and the
            // number.
            if (battleState < 0) {
                if (attackerSlot < 2)
                    drawStatus(graphics, attackerSlot, -1);
                else
                    drawStatus(graphics, activeFighter, -1);
                if (lastSpell > 0) {
                    graphics.translate(0, 25);
                    graphics.setClip(0, 0, 240, 320);
                    // The banner reaches half a CJK character width per name character on each
                    // side of centre.
                    drawPanel(graphics,
                            114 - skillNames[lastSpell].length() * (font.charWidth('\u4e2d') >> 1), 4,
                            126 + skillNames[lastSpell].length() * (font.charWidth('\u4e2d') >> 1),
                            4 + font.getHeight() + 6, true);
                    graphics.setColor(7945493);
                    graphics.drawString(skillNames[lastSpell], 120, 7, 17);
                    graphics.translate(0, -25);
                }
                if (damageSlot >= 0) {
                    int dmgX, dmgY;
                    // Positions by fighter: hero 0 at 164, 140, hero 1 at 120, 55, and the enemy
                    // at 49, 140.
                    if (damageSlot < 3) {
                        dmgX = 164;
                        dmgY = 140;
                    } else if (damageSlot < 6) {
                        dmgX = 120;
                        dmgY = 55;
                    } else {
                        dmgX = 49;
                        dmgY = 140;
                    }
                    graphics.setColor(255, 255, 255);
                    String dmgText;
                    // A damage of 0 is shown as the miss text; HP and MP gains show the number.
                    if (damageNumber == 0 && damageSlot % 3 == 0)
                        dmgText = "失误";
                    else
                        dmgText = String.valueOf(damageNumber);
                    // Four white copies offset by one pixel make an outline behind the coloured
                    // number.
                    graphics.setClip(0, 0, 240, 320);
                    graphics.drawString(dmgText, dmgX - 1, dmgY, 17);
                    graphics.drawString(dmgText, dmgX, dmgY - 1, 17);
                    graphics.drawString(dmgText, dmgX + 1, dmgY, 17);
                    graphics.drawString(dmgText, dmgX, dmgY + 1, 17);
                    graphics.setColor(damageColors[damageSlot % 3]);
                    graphics.drawString(dmgText, dmgX, dmgY, 17);
                }
            } else {
                drawStatus(graphics, menuRow, battleCursor);
                if (battleState == 1 || battleState == 2) {
                    byte count = 0;
                    byte[] ids;
                    byte listLen;
                    String[] names;
                    byte[] costs;
                    if (battleState == 1) {
                        if (activeFighter == 0) {
                            for (byte i = 1; i <= 6; i++)
                                if (unlocked[i] == 1)
                                    count++;
                            ids = new byte[count];
                            listLen = 0;
                            for (byte i = 1; i <= 6; i++)
                                if (unlocked[i] == 1)
                                    ids[listLen++] = i;
                        } else {
                            for (byte i = 7; i <= 13; i++)
                                if (unlocked[i] == 1)
                                    count++;
                            ids = new byte[count];
                            listLen = 0;
                            for (byte i = 7; i <= 13; i++)
                                if (unlocked[i] == 1)
                                    ids[listLen++] = i;
                        }
                        names = new String[listLen];
                        costs = new byte[listLen];
                        for (byte i = 0; i < listLen; i++) {
                            names[i] = skillNames[ids[i]];
                            costs[i] = skillCost[ids[i]];
                        }
                    } else {
                        // Item list: owned consumables 20 to 29, with the count in the right
                        // column.
                        names = new String[listLen = (byte) (ids = filterIndices(20, 29, false)).length];
                        costs = new byte[listLen];
                        for (byte i = 0; i < listLen; i++) {
                            names[i] = itemNames[ids[i]];
                            costs[i] = itemCounts[ids[i]];
                        }
                    }
                    graphics.setClip(0, 0, 240, 320);
                    drawPanel(graphics, (240 - panelWidth >> 1) - 10,
                            320 - panelHeight >> 1,
                            (240 - panelWidth >> 1) + panelWidth + 10,
                            (320 - panelHeight >> 1) + panelHeight,
                            true);
                    // The cursor is clamped into the list on each paint, and selectedSpell follows
                    // it, negated for items.
                    if (listLen != 0) {
                        if (spellIndex < 0)
                            spellIndex = 0;
                        if (spellIndex >= listLen)
                            spellIndex = (byte) (listLen - 1);
                        selectedSpell = ids[spellIndex];
                        if (battleState == 2)
                            selectedSpell = (byte) -selectedSpell;
                        // Rows that fit the panel, and a first row that keeps the cursor second
                        // from the top. With a 150 panel and a 16-pixel font, rows is 142 / 18 =
                        // 7; with 10 entries and the cursor on 9, top 8 is pulled back to 3.
                        int rows = (panelHeight - 8) / (font.getHeight() + 2);
                        byte top;
                        if ((top = (byte) (spellIndex - 1)) > listLen - rows)
                            top = (byte) (listLen - rows);
                        if (top < 0)
                            top = 0;
                        drawFrame(graphics, (240 - panelWidth >> 1) + 5 - 10,
                                (spellIndex - top) * (font.getHeight() + 2) + (320 - panelHeight >> 1) + 6,
                                (240 - panelWidth >> 1) + panelWidth - 10 + 10,
                                (spellIndex - top) * (font.getHeight() + 2) + (320 - panelHeight >> 1) + 4 + font.getHeight());
                        for (byte row = 0; row < rows && top + row < listLen; row++) {
                            graphics.setColor(top + row == spellIndex ? 14833453 : 7945493);
                            // Spells costing more than the hero's MP get a separate colour.
                            if (battleState == 1 && skillCost[ids[top + row]] > playerStats[4 + activeFighter * 10])
                                graphics.setColor(15448511);
                            graphics.drawString(names[top + row],
                                    (240 - panelWidth >> 1) + 9 - 5,
                                    row * (font.getHeight() + 2) + (320 - panelHeight >> 1) + 7, 20);
                            graphics.drawString(String.valueOf(costs[top + row]),
                                    (240 - panelWidth >> 1) + panelWidth - 20 + 8,
                                    row * (font.getHeight() + 2) + (320 - panelHeight >> 1) + 7, 24);
                            // Three short lines form a small arrow beside the chosen item.
                            if (battleState == 2 && top + row == spellIndex) {
                                graphics.drawLine((240 - panelWidth >> 1) + panelWidth - 50,
                                        row * (font.getHeight() + 2) + (320 - panelHeight >> 1) + (font.getHeight() >> 1) - 1 + 4,
                                        (240 - panelWidth >> 1) + panelWidth - 50,
                                        row * (font.getHeight() + 2) + (320 - panelHeight >> 1) + (font.getHeight() >> 1) - 1 + 8);
                                graphics.drawLine((240 - panelWidth >> 1) + panelWidth - 49,
                                        row * (font.getHeight() + 2) + (320 - panelHeight >> 1) + (font.getHeight() >> 1) - 1 + 5,
                                        (240 - panelWidth >> 1) + panelWidth - 49,
                                        row * (font.getHeight() + 2) + (320 - panelHeight >> 1) + (font.getHeight() >> 1) - 1 + 7);
                                graphics.drawLine((240 - panelWidth >> 1) + panelWidth - 48,
                                        row * (font.getHeight() + 2) + (320 - panelHeight >> 1) + (font.getHeight() >> 1) - 1 + 6,
                                        (240 - panelWidth >> 1) + panelWidth - 48,
                                        row * (font.getHeight() + 2) + (320 - panelHeight >> 1) + (font.getHeight() >> 1) - 1 + 6);
                            }
                        }
                        if (listLen > rows)
                            drawScrollBar(graphics,
                                    (240 - panelWidth >> 1) + panelWidth - 10, 34, 3,
                                    (font.getHeight() + 2) * rows,
                                    top, listLen - top - rows, rows);
                    } else {
                        graphics.setColor(7945493);
                        graphics.drawString("无",
                                (240 - panelWidth >> 1) + (panelWidth >> 1),
                                (320 - panelHeight >> 1) + (panelHeight >> 1), 17);
                    }
                }
            }
            if (showNoMp)
                drawCenteredText(graphics, "内力不足");
            if (escapeFailed)
                drawCenteredText(graphics, "逃跑失败");
            System.gc();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Battle key handler. A pending notice eats the key: the MP notice just clears, and a failed
     * escape spends the current hero's turn just as performAction does, so the enemy may act.
     */
    private void handleBattleKey(int key) {
        if (showDefeat) {
            repaint();
        }

        if (showNoMp) {
            showNoMp = false;
            return;
        }
        if (escapeFailed) {
            escapeFailed = false;
            battleState = -1;
            activeFighter++;
            if (activeFighter > lastHero)
                activeFighter = 2;
            else
                menuRow = activeFighter;
            if (activeFighter == 2) {
                // The enemy hits a random hero among those taking turns, and casts its enemySpell
                // spell on half of its turns.
                applyAttack(2, randomInt(lastHero + 1),
                        randomInt(2) == 0 ? enemySpell[battleLevel] : 0);
                if (playerStats[2] <= 0) {
                    endBattle(1);
                    return;
                }
                // When hero 1 falls it drops out of the turn order, and heroFallen restores it to
                // 1 HP on the result screen.
                if (playerStats[12] <= 0) {
                    lastHero = 0;
                    heroFallen = true;
                }
                activeFighter = 0;
                menuRow = 0;
            }
            battleState = 0;
            menuRow = activeFighter;
            return;
        }

        switch (battleState) {
            case 0:
                switch (key) {
                    case LEFT:
                        if (battleCursor > 0)
                            battleCursor--;
                        // Cursor moves repaint only the status bar.
                        redrawNeeded = false;
                        break;
                    case RIGHT:
                        if (battleCursor < 3)
                            battleCursor++;
                        redrawNeeded = false;
                        break;
                    case FIRE:
                    case -6:
                        switch (battleCursor) {
                            case 0: // 攻击
                                performAction(activeFighter, (byte) 2, (byte) 0); // 0=普通攻击
                                return;
                            case 1: // 法术
                                battleState = 1;
                                spellIndex = 0;
                                break;
                            case 2: // 物品
                                battleState = 2;
                                spellIndex = 0;
                                break;
                            case 3: // 逃跑
                                // Escape succeeds 6 times in 10, and never in battles started by
                                // script action 13, which sets scriptedBattle.
                                if (!scriptedBattle && randomInt(10) < 6)
                                    endBattle(2);
                                else
                                    escapeFailed = true;
                                break;
                        }
                        break;
                }
                break;
            case 1: // 法术释放界面
                switch (key) {
                    case UP:
                        spellIndex--;
                        break;
                    case DOWN:
                        spellIndex++;
                        break;
                    case -6:
                    case FIRE:
                        if (skillCost[selectedSpell] > playerStats[4 + activeFighter * 10]) {
                            showNoMp = true;
                            return;
                        }
                        // Healing spells 10 to 13 need a hero target; every other spell hits the
                        // enemy in slot 2.
                        if (selectedSpell >= 10 && selectedSpell <= 13) {
                            battleState = 3;
                            menuRow = activeFighter;
                        } else
                            performAction(activeFighter, (byte) 2, selectedSpell);
                        break;
                    case -7:
                        battleState = 0;
                        break;
                }
                break;
            case 2: // 物品使用界面
                switch (key) {
                    case UP:
                        spellIndex--;
                        break;
                    case DOWN:
                        spellIndex++;
                        break;
                    case FIRE:
                    case -6: {
                        // Nothing happens with no consumables owned; with two heroes a target is
                        // chosen first, otherwise the item goes to hero 0.
                        if (filterIndices(20, 29, false).length == 0) {
                            return;
                        }
                        if (lastHero == 1) {
                            battleState = 3;
                            menuRow = activeFighter;
                        } else
                            performAction(activeFighter, (byte) 0, selectedSpell);
                        break;
                    }
                    case -7:
                        battleState = 0;
                        break;
                }
                break;
            case 3: // 目标选择界面
                switch (key) {
                    case UP:
                    case RIGHT:
                        if (lastHero == 1)
                            menuRow = 1;
                        break;
                    case LEFT:
                    case DOWN:
                        menuRow = 0;
                        break;
                    case FIRE:
                    case -6:
                        performAction(activeFighter, menuRow, selectedSpell);
                        break;
                    case -7:
                        // Going back returns to the spell list for a spell and to the item list
                        // for an item, by the sign of selectedSpell.
                        if (selectedSpell > 0)
                            battleState = 1;
                        else
                            battleState = 2;
                        break;
                }
                break;
            case 4: // 战斗结束界面
                if (key == FIRE || key == -6) {
                    // A hero who fell rejoins with at least 1 HP before the map returns.
                    if (heroFallen) {
                        heroFallen = false;
                        lastHero = 1;
                        if (playerStats[12] <= 0)
                            playerStats[12] = 1;
                    }
                    if (showDefeat) {
                        showTitleMenu();
                        showDefeat = false;
                        repaint();
                    } else {
                        screenMode = 1;
                        // Condition type 5 sees this battle kind, so a script can follow the
                        // fight.
                        targetEvent = battleLevel;
                        triggerEvents();
                        waitFrames(100);
                    }
                    playTrack(0);
                    break;
                }
                break;
        }
    }

    /**
     * Runs one hero action, then advances the turn. Once every hero in 0..lastHero has acted,
     * the enemy replies and the turn returns to hero 0.
     */
    private void performAction(byte attacker, byte slot, byte skill) {
        // battleState -1 puts drawBattle into its action view until the turn ends.
        battleState = -1;
        applyAttack(attacker, slot, skill);
        battleCursor = 0;
        if (playerStats[22] <= 0) {
            endBattle(0);
            return;
        }
        // Turn order: with two heroes, hero 0's action passes the turn to hero 1, and hero 1's
        // makes activeFighter 2, so the enemy strikes and the turn returns to hero 0. With one
        // hero the enemy answers every action.
        activeFighter++;
        if (activeFighter > lastHero)
            activeFighter = 2;
        else
            menuRow = activeFighter;
        if (activeFighter == 2) {
            applyAttack(2, randomInt(lastHero + 1),
                    randomInt(2) == 0 ? enemySpell[battleLevel] : 0);
            if (playerStats[2] <= 0) {
                endBattle(1);
                return;
            }
            if (playerStats[12] <= 0) {
                lastHero = 0;
                heroFallen = true;
            }
            activeFighter = 0;
            menuRow = 0;
        }
        battleState = 0;
        menuRow = activeFighter;
    }

    /**
     * Resolves one action and animates it through waitFrames. A negative skill is item -skill, 0
     * to 3 are physical attacks, 10 to 13 heals, and any other id magic damage. target is the
     * fighter acted on: 0 or 1 for the heroes and 2 for the enemy.
     */
    private void applyAttack(int attacker, int target, int skill) {
        attackerSlot = (byte) target;
        lastSpell = (byte) skill;
        comboFlag = 0;
        damageSlot = -1;

        // The MP cost is taken before the effect; items skip it, and skill 0 costs 0.
        if (skill >= 0)
            playerStats[4 + attacker * 10] -= skillCost[skill];

        if (skill < 0) {
            // 使用物品
            fighterStatus[attacker] = 0;
            itemCounts[-skill]--;
            short oldHp = playerStats[2 + target * 10];
            short oldMp = playerStats[4 + target * 10];
            playerStats[2 + 10 * target] += getItemStat((byte) -skill, 1);
            playerStats[4 + 10 * target] += getItemStat((byte) -skill, 3);
            if (playerStats[2 + 10 * target] > playerStats[1 + 10 * target])
                playerStats[2 + 10 * target] = playerStats[1 + 10 * target];
            if (playerStats[4 + 10 * target] > playerStats[3 + 10 * target])
                playerStats[4 + 10 * target] = playerStats[3 + 10 * target];
            // Only real gains are shown, HP then MP, so an item used on a full hero shows nothing.
            short gainHp = (short) (playerStats[2 + 10 * target] - oldHp);
            short gainMp = (short) (playerStats[4 + 10 * target] - oldMp);
            if (gainHp > 0) {
                damageNumber = gainHp;
                damageSlot = (byte) (1 + target * 3);
                waitFrames(100);
            }
            if (gainMp > 0) {
                damageNumber = gainMp;
                damageSlot = (byte) (2 + target * 3);
                waitFrames(100);
            }
        } else if (skill <= 3) {
            // 普通攻击法术
            if (target == 0)
                comboFlag = -1;
            if (target == 1)
                comboFlag = 1;
            // Hero 0's attacks play sprite frames: the plain attack steps sceneIndex through 1 to
            // 5, spell 1 shows 6 to 9, and spell 2 shows 10 to 13 with the overlay from its third
            // step.
            if (skill == 0 && attacker == 0) {
                for (int i = 0; i < 5; i++) {
                    sceneIndex++;
                    waitFrames(150);
                }
                sceneIndex = 0;
                waitFrames(150);
            } else if (skill == 1 && attacker == 0) {
                sceneIndex = 6;
                for (int i = 0; i < 4; i++) {
                    waitFrames(150);
                    sceneIndex++;
                }
                sceneIndex = 0;
                waitFrames(150);
            } else if (skill == 2 && attacker == 0) {
                sceneIndex = 9;
                for (int i = 0; i < 6; i++) {
                    if (i != 3 && i != 5)
                        sceneIndex++;
                    if (i > 1) {
                        shakeIndex++;
                        shaking = true;
                    }
                    waitFrames(150);
                }
                sceneIndex = 0;
                shakeIndex = -1;
                shaking = false;
                waitFrames(150);
            } else if (skill == 0 && attacker == 2
                    && (battleLevel == 0 || battleLevel == 1 || battleLevel == 2 || battleLevel == 4 || battleLevel == 5)) {
                // The enemy's plain attack steps effectFrame through its table: frames 1 to 4 for
                // most kinds and 1 to 2 for kind 3, whose table holds three frames.
                for (int i = 0; i < 4; i++) {
                    effectFrame++;
                    waitFrames(150);
                }
                effectFrame = 0;
                waitFrames(150);
            } else if (skill == 0 && attacker == 2 && battleLevel == 3) {
                for (int i = 0; i < 2; i++) {
                    effectFrame++;
                    waitFrames(150);
                }
                effectFrame = 0;
                waitFrames(150);
            }
            int dmg = 0;
            damageSlot = (byte) (target * 3);

            // randomInt(20) <= 3 misses, 4 chances in 20.
            if (randomInt(20) <= 3) {
                dmg = 0; // 未命中
            } else if (attacker == 0) {
                // Hero 0 deals a base of 25, 35 or 45 by skill, plus 0 to 9, plus 5 per level
                // above 5, so spell 1 at level 7 deals 45 to 54. Enemies deal a base set by
                // battleLevel plus 0 to 9, and hero 1 deals 50 to 59.
                if (skill == 0)
                    dmg = 25 + randomInt(10) + (playerStats[0] - 5) * 5;
                else if (skill == 1)
                    dmg = 35 + randomInt(10) + (playerStats[0] - 5) * 5;
                else if (skill == 2)
                    dmg = 45 + randomInt(10) + (playerStats[0] - 5) * 5;
            } else if (attacker == 2) {
                if (battleLevel == 0)
                    dmg = 5 + randomInt(10);
                else if (battleLevel == 1)
                    dmg = 10 + randomInt(10);
                else if (battleLevel == 2)
                    dmg = 15 + randomInt(10);
                else if (battleLevel == 3)
                    dmg = 20 + randomInt(10);
                else if (battleLevel == 4)
                    dmg = 30 + randomInt(10);
                else if (battleLevel == 5)
                    dmg = 40 + randomInt(10);
            } else {
                dmg = 50 + randomInt(10);
            }
            // The number shows for one frame before HP drops, floored at 0.
            damageNumber = (short) dmg;
            waitFrames(100);
            playerStats[2 + 10 * target] -= damageNumber;
            if (playerStats[2 + 10 * target] < 0)
                playerStats[2 + 10 * target] = 0;
        } else if (skill > 9 && skill <= 13) {
            // 治疗法术
            fighterStatus[attacker] = 2;
            // Spells 10 and 11 heal one target by (1 + (skill - 10) * 4) / 5 of max HP, a fifth or
            // all of it; 12 and 13 heal both heroes by 7 or 12 twentieths. With max HP 125, spell
            // 10 heals 25 and spell 12 heals 43.
            waitFrames(100);
            short oldA = playerStats[2];
            short oldB = playerStats[12];
            if (skill <= 11)
                playerStats[2 + 10 * target] += playerStats[1 + 10 * target] * (1 + (skill - 10) * 4) / 5;
            else {
                playerStats[2] += playerStats[1] * (7 + (skill - 12) * 5) / 20;
                playerStats[12] += playerStats[11] * (7 + (skill - 12) * 5) / 20;
            }
            if (playerStats[2] > playerStats[1])
                playerStats[2] = playerStats[1];
            if (playerStats[12] > playerStats[11])
                playerStats[12] = playerStats[11];
            short gainA = (short) (playerStats[2] - oldA);
            short gainB = (short) (playerStats[12] - oldB);
            if (gainA > 0) {
                damageNumber = gainA;
                damageSlot = 1;
                waitFrames(100);
            }
            if (gainB > 0) {
                damageNumber = gainB;
                damageSlot = 4;
                waitFrames(100);
            }
        } else {
            if (skill > 13)
                comboFlag = 0;
            fighterStatus[attacker] = 2;
            waitFrames(100);
            int dmg;
            // Magic damage, with A the caster's magic attack including equipment, m the spell's
            // multiplier and D the target's magic defense: when A*m - D is under 10, A*m*A / (3D);
            // otherwise A*(A*m - D)*2 / (5D). Either adds a roll of 0 to 2 * level - 1. With A 20,
            // m 2, D 10: 40 - 10 = 30, so 20 * 30 * 2 / 50 = 24 plus the roll.
            if (getStat(7 + attacker * 10) * skillMultiplier[skill] - getStat(8 + target * 10) < 10)
                dmg = getStat(7 + attacker * 10) * skillMultiplier[skill] * getStat(7 + attacker * 10)
                        / (getStat(8 + target * 10) * 3) + randomInt(playerStats[attacker * 10] * 2);
            else
                dmg = getStat(7 + attacker * 10) * (getStat(7 + attacker * 10) * skillMultiplier[skill] - getStat(8 + target * 10)) * 2
                        / (getStat(8 + target * 10) * 5) + randomInt(playerStats[attacker * 10] * 2);
            // Battle kind 30 takes a third of every spell's damage.
            if (battleLevel == 30)
                dmg /= 3;
            damageNumber = (short) dmg;
            damageSlot = (byte) (target * 3);
            waitFrames(100);
            playerStats[2 + 10 * target] -= damageNumber;
            if (playerStats[2 + 10 * target] < 0)
                playerStats[2 + 10 * target] = 0;
            // Spells above 22 also hit the other hero, 1 - target, with a roll of their own.
            if (skill > 22) { // 群攻法术
                damageSlot = (byte) ((1 - target) * 3);
                int dmg2;
                if (getStat(7 + attacker * 10) * skillMultiplier[skill] - getStat(8 + (1 - target) * 10) < 10)
                    dmg2 = getStat(7 + attacker * 10) * skillMultiplier[skill] * getStat(7 + attacker * 10)
                            / (getStat(8 + (1 - target) * 10) * 3) + randomInt(playerStats[attacker * 10] * 2);
                else
                    dmg2 = getStat(7 + attacker * 10) * (getStat(7 + attacker * 10) * skillMultiplier[skill] - getStat(8 + (1 - target) * 10)) * 2
                            / (getStat(8 + (1 - target) * 10) * 5) + randomInt(playerStats[attacker * 10] * 2);
                if (battleLevel == 30)
                    dmg2 /= 3;
                damageNumber = (short) dmg2;
                waitFrames(100);
                playerStats[2 + 10 * (1 - target)] -= damageNumber;
                if (playerStats[2 + 10 * (1 - target)] < 0)
                    playerStats[2 + 10 * (1 - target)] = 0;
            }
        }
        // Clears the display state and waits one frame so the outcome is painted.
        fighterStatus[attacker] = 0;
        comboFlag = 0;
        damageSlot = -1;
        lastSpell = 0;
        waitFrames(100);
    }

    /**
     * Ends a battle: 0 won, 1 lost, 2 escaped, and -1 sets progress to 2 and then awards
     * experience as a win does. An escape returns to the map at once with both heroes at 1 HP or
     * more. A loss shows the defeat notice and waits for a key. A win fills resultLines and leaves
     * battleState 4 for the result screen.
     */
    private void endBattle(int result) {
        scriptedBattle = false;
        if (result == -1)
            progress = 2;
        battleResult = (byte) result;
        battleState = 4;
        if (result == 2) {
            playTrack(0);
            waitFrames(100);
            screenMode = 1;
            if (playerStats[2] <= 0)
                playerStats[2] = 1;
            if (playerStats[12] <= 0)
                playerStats[12] = 1;
            waitFrames(100);
            return;
        }
        if (result == 1) {
            showDefeat = true;
            waitFrames(100);
            return;
        }
        activeFighter = 0;
        menuRow = 0;
        resultLines = new String[10];
        resultCount = 0;
        resultLines[0] = new StringBuffer("获得").append(battleExp[battleLevel]).append("点经验值").toString();
        // Experience caps at 14745, the value of expNeeded[23].
        playerStats[30] += battleExp[battleLevel];
        if (playerStats[30] > 14745)
            playerStats[30] = 14745;
        // Hero 1 gains only while in the turn order, so a fallen hero 1 misses this reward.
        if (lastHero == 1) {
            playerStats[31] += battleExp[battleLevel];
        }

        if (playerStats[31] > 14745)
            playerStats[31] = 14745;

        byte levelUps;
        // An odd checkLevelUps result means hero 0 rose and a result of 2 or 3 means hero 1 did;
        // each adds a level-up line.
        if ((levelUps = checkLevelUps()) % 2 == 1) {
            resultCount++;
            resultLines[resultCount] = "赵云升级";
        }
        if (levelUps >= 2) {
            resultCount++;
            resultLines[resultCount] = "赵云升级";
        }
        int drop;
        // randomInt(5) + 20 gives 20 to 24, and only 20, 23 and 24 are kept, so 3 battles in 5
        // drop an item; a roll of 2 gives 22, which is discarded. The drop is given only when
        // nobody levelled up.
        if ((drop = randomInt(5) + 20) != 20  && drop != 23  && drop != 24) {
            drop = -1;
        }
        if (drop > 0 && levelUps == 0) {
            itemCounts[drop]++;
            if (itemCounts[drop] > 99)
                itemCounts[drop] = 99;
            resultCount++;
            resultLines[resultCount] = new StringBuffer("获得").append(itemNames[drop]).toString();
        }
        resultCount++;
    }

    /**
     * Draws a track line and a thumb: thumb is the first visible row, track the rows below the
     * view and total the visible rows. With h 100, 2 rows above, 3 below and 5 visible, the thumb
     * is 100 * 5 / 10 = 50 high at y + (100 - 50) * 2 / 5 = y + 20.
     */
    private static void drawScrollBar(Graphics graphics, int x, int y, int w, int h,
                                    int thumb, int track, int total) {
        int thumbH = h * total / (thumb + track + total);
        graphics.setColor(10608633);
        graphics.drawLine(x + (w >> 1), y, x + (w >> 1), y + h);
        int thumbY = (h - thumbH) * thumb / (thumb + track);
        graphics.setColor(16494867);
        graphics.fillRect(x, y + thumbY, w, thumbH);
    }

    /**
     * Draws the bordered panel used across menus: an optional black clear, a filled rounded body,
     * four nested outlines, and highlight lines along the top and bottom edges from one quarter to
     * three quarters of the width.
     */
    public static void drawPanel(Graphics graphics, int x1, int y1, int x2, int y2, boolean clear) {
        if (clear) {
            graphics.setColor(0);
            graphics.fillRect(x1, y1, x2 - x1 + 1, y2 - y1);
        }
        graphics.setColor(16314608);
        graphics.fillRoundRect(x1, y1, x2 - x1, y2 - y1, 3, 3);
        graphics.setColor(550960);
        graphics.drawRoundRect(x1, y1, x2 - x1, y2 - y1, 3, 3);
        graphics.setColor(15903242);
        graphics.drawRoundRect(x1 + 1, y1 + 1, x2 - x1 - 2, y2 - y1 - 2, 3, 3);
        graphics.setColor(11498064);
        graphics.drawRoundRect(x1 + 2, y1 + 2, x2 - x1 - 4, y2 - y1 - 4, 3, 3);
        graphics.setColor(1318981);
        graphics.drawRoundRect(x1 + 3, y1 + 3, x2 - x1 - 6, y2 - y1 - 6, 3, 3);
        graphics.setColor(16569940);
        graphics.drawLine(x1 + (x2 - x1 >> 2), y1 + 1, x2 - (x2 - x1 >> 2), y1 + 1);
        graphics.drawLine(x1 + (x2 - x1 >> 2), y2 - 1, x2 - (x2 - x1 >> 2), y2 - 1);
    }

    /**
     * Draws the cursor highlight: a filled box inside an outline with cut corners.
     */
    private static void drawFrame(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.setColor(10608633);
        graphics.drawRect(x1 + 1, y1 + 1, x2 - x1 - 2, y2 - y1 - 2);
        graphics.setColor(12169125);
        graphics.fillRect(x1 + 2, y1 + 2, x2 - x1 - 3, y2 - y1 - 3);
        graphics.setColor(16494867);
        graphics.drawLine(x1 + 2, y1, x1, y1 + 2);
        graphics.drawLine(x2 - 2, y1, x2, y1 + 2);
        graphics.drawLine(x1 + 2, y2, x1, y2 - 2);
        graphics.drawLine(x2 - 2, y2, x2, y2 - 2);
        graphics.drawLine(x1 + 2, y1, x2 - 2, y1);
        graphics.drawLine(x1, y1 + 2, x1, y2 - 2);
        graphics.drawLine(x1 + 2, y2, x2 - 2, y2);
        graphics.drawLine(x2, y1 + 2, x2, y2 - 2);
    }

    /**
     * Magic screen. List rows share panelHeight - 60 pixels, one row fewer when fontHeight divides
     * that exactly; a 16-pixel font gives 90 / 16 = 5 rows of 18 pixels. The first row keeps the
     * cursor second from the top.
     */
    private void drawMagicMenu(Graphics graphics) {
        try {
            if (magicImage == null)
                magicImage = Image.createImage("/mk.png");
        } catch (Exception err) {
            err.printStackTrace();
        }
        drawHeader(graphics);
        graphics.drawImage(magicImage, 120, 114, 17);
        graphics.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
        graphics.setColor(menuCursor == 0 ? 14833453 : 7945493);
        int length = spellList.length;
        int first = listCursor - 1;
        int rowsH;
        int rows = (rowsH = panelHeight - 60) / fontHeight;
        if (rowsH % fontHeight == 0)
            rows--;
        int rowH = rowsH / rows;
        if (first > length - rows)
            first = length - rows;
        if (first < 0)
            first = 0;
        int barY = (listCursor - first) * rowH + 53 + 21;
        drawFrame(graphics, -10, barY - 13, panelWidth - 14 + 36, barY + rowH + 1 - 13);
        for (byte i = 0; i < rows && first + i < length; i++) {
            if (skillCost[spellList[first + i]] > playerStats[4 + menuCursor * 10])
                graphics.setColor(15448511);
            else if (first + i == listCursor)
                graphics.setColor(14833453);
            else
                graphics.setColor(7945493);
            graphics.drawString(skillNames[spellList[first + i]],
                    -2, i * rowH + 74 - 13, 20);
            graphics.drawString(Integer.toString(skillCost[spellList[first + i]]),
                    panelWidth - 20 + 8, i * rowH + 74 - 15, 24);
        }
        if (length > rows)
            drawScrollBar(graphics, panelWidth - 10, 54, 3, rowsH, listCursor, length - first - rows, rows);
    }

    /**
     * Draws the status bar for hero. The HP and MP bars are 96 pixels clipped to the current
     * share, so 60 of 125 HP shows 46 pixels. index, when 0 or more, puts the command cursor at 64
     * + 34 * index. The translations are undone before return.
     */
    private void drawStatus(Graphics graphics, int hero, int index) {
        gameData.draw(graphics, 12, 0, 242);
        graphics.translate(0, 115);
        gameData.draw(graphics, 20, 9, 136);
        graphics.translate(20, 0);
        gameData.draw(graphics, 15, 67, 180);
        graphics.setClip(88, 184,
                playerStats[hero * 10 + 2] * 1000 * 96 / playerStats[hero * 10 + 1] / 1000, 5);
        if (!showDefeat)
            gameData.draw(graphics, 16, 87, 184);
        graphics.setClip(0, 0, 240, 320);
        gameData.draw(graphics, 18, 87, 184);
        graphics.setClip(88, 193,
                playerStats[hero * 10 + 4] * 1000 * 96 / playerStats[hero * 10 + 3] / 1000, 5);
        if (!showDefeat)
            gameData.draw(graphics, 17, 87, 193);
        graphics.setClip(0, 0, 240, 320);
        gameData.draw(graphics, 18, 87, 193);
        gameData.draw(graphics, 14, 55, 161);
        if (index >= 0)
            gameData.draw(graphics, 13, 64 + index * 34, 145);
        graphics.translate(-20, 0);
        graphics.translate(0, -115);
    }

    /**
     * Heal preview: the same rate table as handleKey's heal gives each hero's HP before and after,
     * capped at max. Single-target spells 10 and 11 frame the healTarget row; 12 and 13 frame both
     * rows.
     */
    private static void drawSpellDetail(Graphics graphics) {
        graphics.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
        drawPanel(graphics, -7, 30, panelWidth + 7, panelHeight - 30, true);
        graphics.setColor(7945493);
        graphics.drawString("法术", 15, 40, 20);
        graphics.setColor(14833453);
        graphics.drawString(skillNames[selectedItem], 60, 40, 20);
        int rate = 0;
        if (selectedItem == 10)
            rate = 4;
        if (selectedItem == 11)
            rate = 16;
        if (selectedItem == 12)
            rate = 7;
        if (selectedItem == 13)
            rate = 12;
        short hpA = (short) (playerStats[2] + playerStats[1] * rate / 20);
        short hpB = (short) (playerStats[12] + playerStats[11] * rate / 20);
        if (hpA > playerStats[1])
            hpA = playerStats[1];
        if (hpB > playerStats[11])
            hpB = playerStats[11];
        int lineH = fontHeight + 4;
        if (selectedItem <= 11) {
            int rowY = 57 + healTarget * lineH;
            drawFrame(graphics, -2, rowY, panelWidth + 2, rowY + fontHeight + 5);
            graphics.setColor(healTarget == 0 ? 14833453 : 7945493);
            graphics.drawString(new StringBuffer("银鑫 命: ").append(playerStats[2])
                    .append("->").append(hpA).toString(), 2, 60, 20);
            graphics.setColor(healTarget == 1 ? 14833453 : 7945493);
            graphics.drawString(new StringBuffer("微金 命: ").append(playerStats[12])
                    .append("->").append(hpB).toString(), 2,
                    60 + lineH, 20);
        } else {
            drawFrame(graphics, -2, 57, panelWidth + 2, 72 + lineH);
            graphics.setColor(14833453);
            graphics.drawString(new StringBuffer("银鑫 命:").append(playerStats[2])
                    .append("->").append(hpA).toString(), 2, 60, 20);
            graphics.drawString(new StringBuffer("微金 命:").append(playerStats[12])
                    .append("->").append(hpB).toString(), 2,
                    60 + lineH, 20);
        }
    }

    /**
     * Full-screen error panel with the wrapped message and a back label at the bottom right; -7
     * there returns to the title.
     */
    private void drawError(Graphics graphics) {
        drawPanel(graphics, 0, 0, 238, 318, true);
        graphics.setColor(7945493);
        graphics.drawString("出错了", 120, 9, 17);
        for (int i = 0; i < errorMessages.length; i++)
            graphics.drawString(errorMessages[i], 9, 26 + i * fontHeight, 20);
        graphics.setColor(14833453);
        graphics.drawString("返回", 237, 317, 40);
    }

    /**
     * Transition bands: flashPhase p blackens the first 2p rows of each 8-pixel band across 41
     * bands (328 pixels), so phase 4 covers all 8 rows and the screen goes black.
     */
    private static void drawScanlines(Graphics graphics) {
        graphics.setColor(0);
        for (byte col = 0; col < 41; col++)
            for (byte row = 0; row <= (flashPhase << 1) - 1; row++)
                graphics.drawLine(0, (col << 3) + row, 240, (col << 3) + row);
    }

    /**
     * Loading screen: the chapter number counted from 1, and a bar inside a panel.
     */
    private void drawLoadingScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.drawString(new StringBuffer("第").append(chapter + 1).append("章").toString(), 120, 120, 17);
        graphics.drawString("share.example 分享", 120, 180, 17);
        drawPanel(graphics, 60, 230, 180, 245, false);
        graphics.setColor(12169125);
        graphics.fillRect(64, 234, loadingBarWidth, 8);
        // The bar grows 4 pixels per paint and stops full at 112, 28 paints from zero; the screen
        // is left once it is full and the level is read. handleInput resets it to 0 on the map.
        if (loadState == 1 && loadingBarWidth == 112)
            screenMode = 1;
        if (loadingBarWidth < 112)
            loadingBarWidth += 4;
    }

    /**
     * A panel 12 pixels wider than the text, centred on the 240 by 320 screen.
     */
    public static void drawCenteredText(Graphics graphics, String text) {
        drawPanel(graphics, 240 - font.stringWidth(text) - 12 >> 1, 320 - fontHeight - 10 >> 1,
                240 + font.stringWidth(text) + 12 >> 1, 320 + fontHeight + 10 >> 1, false);
        graphics.setColor(7945493);
        graphics.drawString(text, 120, 320 - fontHeight >> 1, 17);
    }

    /**
     * Shows hero's three equipped items from slots hero * 3 to hero * 3 + 2; slot value 0 shows
     * the empty-slot name.
     */
    private void drawEquipMenu(Graphics graphics, int hero) {
        try {
            if (equipImage == null)
                equipImage = Image.createImage("/zb.png");
        } catch (Exception err) {
            err.printStackTrace();
        }
        drawHeader(graphics);
        graphics.drawImage(equipImage, 120, 114, 17);
        graphics.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
        graphics.setColor(7945493);
        graphics.drawString("武器：", 12, 44, 20);
        graphics.drawString("身体：", 12, 84, 20);
        graphics.drawString("饰品：", 12, 128, 20);
        graphics.setColor(7945493);
        int labelW = font.stringWidth("武器：") + 3;
        graphics.drawString(itemNames[equipped[0 + hero * 3]], 12 + labelW, 44, 20);
        graphics.drawString(itemNames[equipped[1 + hero * 3]], 12 + labelW, 84, 20);
        graphics.drawString(itemNames[equipped[2 + hero * 3]], 12 + labelW, 128, 20);
    }

    /**
     * Menu header with the portrait frame and hero 0's level.
     */
    private void drawHeader(Graphics graphics) {
        try {
            if (headerImage == null)
                headerImage = Image.createImage("/up.png");
        } catch (Exception err) {
            err.printStackTrace();
        }
        graphics.drawImage(headerImage, 120, 39, 17);
        gameData.draw(graphics, 20, 32, 41);
        graphics.setColor(10180107);
        graphics.drawString(new StringBuffer().append(playerStats[0]).append("级").toString(), 180, 92, 24);
    }

    /**
     * Status page for hero: experience against the total for the next level, HP, MP, then attack,
     * defense and agility through getStat so that equipment counts.
     */
    private void drawStatusPage(Graphics graphics, int hero) {
        try {
            if (statusImage == null)
                statusImage = Image.createImage("/pd.png");
        } catch (Exception err) {
            err.printStackTrace();
        }
        drawHeader(graphics);
        graphics.setColor(10180107);
        graphics.drawImage(statusImage, 120, 114, 17);
        graphics.translate(0, 33);
        StringBuffer buffer = new StringBuffer();
        graphics.drawString(buffer.append("经验: ").append(playerStats[30 + hero])
                .append('/').append(expNeeded[playerStats[10 * hero] + 1]).toString(), 31, 85, 20);
        buffer.setLength(0);
        graphics.drawString(buffer.append("命: ").append(playerStats[hero * 10 + 2])
                .append('/').append(playerStats[hero * 10 + 1]).toString(), 31, 104, 20);
        buffer.setLength(0);
        graphics.drawString(buffer.append("内力: ").append(playerStats[hero * 10 + 4])
                .append('/').append(playerStats[hero * 10 + 3]).toString(), 31, 123, 20);
        buffer.setLength(0);
        graphics.drawString(buffer.append("攻击: ").append(getStat(hero * 10 + 5))
                .toString(), 31, 142, 20);
        buffer.setLength(0);
        graphics.drawString(buffer.append("防御: ").append(getStat(hero * 10 + 6))
                .toString(), 99, 142, 20);
        buffer.setLength(0);
        graphics.drawString(buffer.append("敏捷: ").append(getStat(hero * 10 + 9)).toString(), 31, 161, 20);
        graphics.translate(0, -33);
    }

    /**
     * Item description panel. It widens panelWidth to 150 and restores 122 at the end because
     * other drawing reads it. kind -1 derives the category from the id: below 9 weapon, below 15
     * body, below 20 accessory, else consumable. equipMode adds the use or equip box: one hero row
     * (none for item 19) while progress is 1, and otherwise two rows with subIndex highlighted.
     */
    private static void drawItemDetail(Graphics graphics, boolean equipMode, byte item, int kind) {
        panelWidth = 150;
        graphics.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
        int category = kind;
        if (category == -1) {
            if (item < 9)
                category = 0;
            else if (item < 15)
                category = 1;
            else if (item < 20)
                category = 2;
            else
                category = 3;
        }
        drawPanel(graphics, 0, 0, panelWidth, panelHeight + 30, false);
        int lineH = fontHeight + 1;
        int charW;
        int boxW = (charW = font.charWidth('\u52c7')) * 3 + 10;
        if (equipMode) {
            if (progress == 1) {
                if (item != 19) {
                    graphics.setColor(16494867);
                    graphics.drawRect(74, 6, boxW, (fontHeight << 1) + 7);
                    graphics.drawRect(74, 6, boxW, fontHeight + 3);
                    graphics.drawString(category == 3 ? "使 用" : "装 备", 74 + (boxW >> 1), 8, 17);
                    int rowY = 6 + fontHeight + 3;
                    drawFrame(graphics, 76, rowY + 2, 74 + boxW - 2, rowY + fontHeight + 2);
                    graphics.setColor(14833453);
                    graphics.drawString("赵云", 74 + (boxW >> 1), 6 + fontHeight + 5, 17);
                }
            } else {
                graphics.setColor(16494867);
                graphics.drawRect(74, 6, boxW, fontHeight * 3 + 7);
                graphics.drawRect(74, 6, boxW, fontHeight + 3);
                graphics.drawString(category == 3 ? "使 用" : "装 备", 74 + (boxW >> 1), 8, 17);
                int rowY = 6 + fontHeight + 3 + subIndex * (fontHeight + 2);
                drawFrame(graphics, 76, rowY + 2, 74 + boxW - 2, rowY + fontHeight + 2);
                graphics.setColor(subIndex == 0 ? 14833453 : 7945493);
                graphics.drawString("赵云", 74 + (boxW >> 1), 6 + fontHeight + 5, 17);
                graphics.setColor(subIndex == 1 ? 14833453 : 7945493);
                graphics.drawString("赵云", 74 + (boxW >> 1), 6 + (fontHeight << 1) + 6, 17);
            }
        }
        graphics.setColor(14833453);
        if (charW < 14) {
            graphics.setColor(7945493);
            graphics.drawString(itemNames[item], 20, 5, 20);
        } else
            graphics.drawString(itemNames[item], 5, 5, 20);
        graphics.setColor(7945493);
        graphics.drawString(new StringBuffer(equipMode ? "数量:" : "拥有数量:")
                .append(String.valueOf(itemCounts[item])).toString(), 5, 5 + lineH, 20);
        // Descriptions wrap to 8 pixels less than the panel width and start at y 70.
        String[] lines = wrapText(itemDescs[item], panelWidth - 8, font, '\n');
        for (int i = 0; i < lines.length; i++)
            graphics.drawString(lines[i], 4, i * fontHeight + 70, 20);
        panelWidth = 122;
    }

    /**
     * Help page: pageRows is 277 / lineH - 1, and up to pageRows + 1 lines are drawn from
     * listCursor, pulled back so the last page stays full; with lineH 20 that is 12, so 13 lines
     * are drawn.
     */
    private void drawHelpScreen(Graphics graphics) {
        Menu.drawTabs(graphics, true);
        int lineH = fontHeight + 4;
        byte pageRows = (byte) (277 / lineH - 1);
        int first;
        if ((first = listCursor) + pageRows > helpLines.length)
            first = helpLines.length - pageRows;
        if (first < 0)
            first = 0;
        for (int i = 0; i <= pageRows && first + i < helpLines.length; i++) {
            graphics.setColor(7945493);
            graphics.drawString(helpLines[first + i], 8, 30 + i * lineH, 20);
        }
        if (helpLines.length > pageRows)
            drawScrollBar(graphics, 224, 32, 5, 277 - lineH + 4, first, helpLines.length - first - pageRows, pageRows);
    }

    // mode < 0：装备/物品列表；mode >= 0：商店分类
    private void drawItemList(Graphics graphics, int mode) {
        // Draws the item list (mode below 0, with a tab bar and a cursor on Menu.selectedTab) or a
        // shop category (mode 0 to 4, with heading and money). The shop rebuilds listItems on
        // every paint: buying lists every id in the category whether owned or not, selling only
        // the items owned.
        try {
            if (tabCursorImage == null)
                tabCursorImage = Image.createImage("/w1.png");
            if (tabBarImage == null)
                tabBarImage = Image.createImage("/w2.png");
        } catch (Exception err) {
            err.printStackTrace();
        }
        if (mode < 0) {
            graphics.drawImage(tabBarImage, 120, 35, 17);
            graphics.drawImage(tabCursorImage, 34 + Menu.selectedTab * 45, 41, 0);
            graphics.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
        } else {
            graphics.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
            listItems = filterIndices(categoryStart[mode], categoryEnd[mode] - 1, mode < 4);
            // Selling out the last row drops it, so the cursor moves up to the new last row.
            if (listCursor >= listItems.length)
                listCursor = (byte) Math.max(0, listItems.length - 1);
            drawPanel(graphics, 0, 0, panelWidth - 1, panelWidth - 1, false);
            graphics.setColor(16494867);
            graphics.drawLine(1, fontHeight + 8, panelWidth - 1, fontHeight + 8);
            graphics.setColor(7945493);
            graphics.drawString(shopCategories[mode], 1, 6, 20);
            String moneyText = Integer.toString(money);
            int moneyW = font.stringWidth(moneyText);
            gameData.drawAnchored(graphics, 21, panelWidth - moneyW - 20, 6, 20, false);
            graphics.drawString(moneyText, panelWidth - moneyW - 5, 6, 20);
        }
        int first = listCursor - 1;
        int listH;
        // Rows share panelHeight - 38 = 112 pixels, one fewer when fontHeight divides it: a
        // 16-pixel font gives 6 rows of 18.
        int rows = (listH = panelHeight - 38) / fontHeight;
        if (listH % fontHeight == 0)
            rows--;
        int rowH = listH / rows;
        if (listItems.length != 0) {
            if (first + rows > listItems.length)
                first = listItems.length - rows;
            if (first < 0)
                first = 0;
            for (int i = 0; i < rows; i++) {
                int rowY = 32 + i * rowH;
                if (first + i >= listItems.length)
                    break;
                if (first + i == listCursor)
                    drawFrame(graphics, -20, 29 + i * rowH - 36 - 4, panelWidth - 5 + 27,
                            29 + i * rowH + fontHeight + 5 - 36 - 4);
                graphics.setColor(first + i == listCursor ? 14833453 : 7945493);
                if (first + i == listCursor && mode >= 0) {
                    graphics.drawLine(panelWidth - 19, rowY + 4, panelWidth - 19, rowY + 8);
                    graphics.drawLine(panelWidth - 18, rowY + 5, panelWidth - 18, rowY + 7);
                    graphics.drawLine(panelWidth - 17, rowY + 6, panelWidth - 17, rowY + 6);
                }
                // Items the player can't afford get a separate colour on the buy screens.
                if (mode >= 0 && mode < 4 && itemPrices[listItems[first + i]] > money)
                    graphics.setColor(15448511);
                if (mode < 0) {
                    graphics.drawString(itemNames[listItems[first + i]], -15, rowY - 39, 20);
                    graphics.drawString(Integer.toString(itemCounts[listItems[first + i]]), panelWidth - 22 + 19,
                            rowY - 39, 20);
                } else {
                    graphics.drawString(new StringBuffer(itemNames[listItems[first + i]]).append(" (")
                            .append(itemCounts[listItems[first + i]]).append(")").toString(), 8, rowY, 20);
                    // The sell column shows half the price, the amount selling pays.
                    graphics.drawString(Integer.toString(mode == 4 ? itemPrices[listItems[first + i]] >> 1
                            : itemPrices[listItems[first + i]]), panelWidth - 22, rowY, 24);
                }
            }
        } else {
            graphics.setColor(7945493);
            graphics.drawString("空", panelWidth >> 1, 50, 17);
        }
        if (listItems.length > rows)
            drawScrollBar(graphics, panelWidth - 7, 32, 3, listH, first, listItems.length - first - 5, 5);
    }

    /**
     * Starts the stage's scripts whose conditions hold, in index order; scripts with a negative
     * mode are done. If one pauses for input or changes the stage the scan stops, and a script
     * that runs to its end lets the scan go on to later ones.
     */
    private void triggerEvents() {
        // A script already running keeps the others from starting.
        if (scriptIndex >= 0)
            return;
        byte stageIndex = currentStage;
        byte count = stages[stageIndex].scriptCount;
        for (byte i = 0; i < count; i++) {
            if (stages[stageIndex].scriptModes[i] >= 0 && checkEventCondition(stageIndex, i)) {
                scriptIndex = i;
                scriptStep = 0;
                // Clearing the faced tile and battle kind means a confirm press or battle result
                // can start scripts only once.
                targetCol = -1;
                targetRow = -1;
                targetEvent = -1;
                if (!runEvents(stageIndex, false))
                    return;
            }
        }
    }

    /**
     * A script starts only when every one of its conditions holds and the player is not mid-step,
     * so an empty condition list passes whenever the player is settled. Types: 1 first pass after
     * arrival, 2 player inside columns arg1..arg3 and rows arg2..arg4, 3 faced tile at arg1, arg2,
     * 4 flag arg1 equal to arg2 > 0, 5 last battle kind arg1. Unknown types pass.
     */
    private boolean checkEventCondition(int stage, byte script) {
        if (lastCol == playerCol && lastRow == playerRow) {
            for (byte i = 0; i < stages[stage].scriptConditions[script].length; i++) {
                byte cond = stages[stage].scriptConditions[script][i];
                switch (stages[stage].conditionTypes[cond]) {
                    case 1:
                        if (!levelReady)
                            return false;
                        break;
                    // With args 3, 4, 6, 8, a player at column 5, row 8 is inside, and one at
                    // column 7 is not.
                    case 2:
                        if (playerCol <= stages[stage].conditionArg3[cond] && playerCol >= stages[stage].conditionArg1[cond]
                                && playerRow <= stages[stage].conditionArg4[cond]
                                && playerRow >= stages[stage].conditionArg2[cond])
                            break;
                        return false;
                    case 3:
                        if (targetCol != stages[stage].conditionArg1[cond])
                            return false;
                        if (targetRow != stages[stage].conditionArg2[cond])
                            return false;
                        break;
                    case 4:
                        if (flags[stages[stage].conditionArg1[cond]] != stages[stage].conditionArg2[cond] > 0)
                            return false;
                        break;
                    case 5:
                        if (targetEvent != stages[stage].conditionArg1[cond])
                            return false;
                        break;
                }
            }
            return true;
        }
        return false;
    }

    // 返回 false 表示脚本暂停等待玩家操作，或已切换到新场景
    private boolean runEvents(int stage, boolean advance) {
        // advance steps past the action the script was waiting on.
        if (advance)
            scriptStep++;
        while (scriptStep < stages[stage].scripts[scriptIndex].length) {
            byte action = stages[stage].scripts[scriptIndex][scriptStep];
            subIndex = 0;
            switch (stages[stage].actionTypes[action]) {
                case 1: // 章节结束
                    // Chapter 2 ends in the ending stage, and the chapter end met there, with
                    // chapter then 3, returns to the title.
                    if (chapter == 2) {
                        startEnding();
                        return false;
                    }
                    if (chapter == 3) {
                        finalScene = false;
                        TileMap.backgroundImage = null;
                        TileMap.frameImage = null;
                        showTitleMenu();
                        return false;
                    }
                    stepCount = -5;
                    loadingFlag = 1;
                    waitFrames(200);
                    // Other chapters auto-save with code chapter + 101. A code over 100 tells
                    // loadGame it is a chapter-start save, and its % 100 is the next level, so
                    // chapter 0 saves 101 and resumes at level 1.
                    saveGame((byte) (chapter + 101));
                    loadingFlag = 0;
                    flashPhase = 1;
                    while (flashPhase <= 4) {
                        waitFrames(100);
                        flashPhase++;
                    }
                    flashPhase = 0;
                    screenMode = 14;
                    TileMap.tileSet = null;
                    flashPhase = 4;
                    while (flashPhase >= 0) {
                        waitFrames(100);
                        flashPhase--;
                    }
                    try {
                        loadLevel((byte) (chapter + 1));
                    } catch (IOException err) {
                        screenMode = 15;
                    }
                    repaint();
                    return false;
                case 2:
                    // Sets flag arg1 to true when arg2 is non-zero.
                    flags[stages[stage].actionArg1[action]] = stages[stage].actionArg2[action] != 0;
                    break;
                case 3: { // 切换场景
                    flashPhase = 1;
                    while (flashPhase <= 4) {
                        waitFrames(100);
                        flashPhase++;
                    }
                    flashPhase = 0;
                    stepCount = -5;
                    // Arguments: stage, column, row and facing. A negative column leaves the view
                    // at fixed spots for stages 1 and 2.
                    byte previous = currentStage;
                    currentStage = stages[previous].actionArg1[action];
                    playerCol = stages[previous].actionArg2[action];
                    playerRow = stages[previous].actionArg3[action];
                    lastCol = playerCol;
                    lastRow = playerRow;
                    facing = stages[previous].actionArg4[action];
                    levelReady = true;
                    markTiles(currentStage);
                    if (playerCol >= 0) {
                        stages[currentStage].viewX = playerCol;
                        stages[currentStage].viewY = playerRow;
                    } else if (currentStage == 1) {
                        stages[1].viewX = 3;
                        stages[1].viewY = 4;
                    } else if (currentStage == 2) {
                        stages[2].viewY = 5;
                        stages[2].viewX = 5;
                    }
                    // The stage change ends the current script without running its remaining
                    // actions or marking it done. The new stage's scripts get a chance only when
                    // the stage really changed, and the old stage's scan stops here.
                    scriptIndex = -1;
                    flashPhase = 4;
                    while (flashPhase >= 0) {
                        waitFrames(100);
                        flashPhase--;
                    }
                    flashPhase = 0;
                    if (previous != currentStage)
                        triggerEvents();
                    waitFrames(100);
                    levelReady = false;
                    return false;
                }
                case 4: { // 主角走到指定位置
                    // Walks the player column first, then row, one tile per two frames with the
                    // stepping pose between; (dest - pos) / abs(dest - pos) is the step, +1 or -1.
                    byte destCol = stages[stage].actionArg1[action];
                    byte destRow = stages[stage].actionArg2[action];
                    waitFrames(100);
                    while (playerCol != destCol) {
                        facing = (byte) (playerCol > destCol ? 1 : 5);
                        playerCol += (destCol - playerCol) / Math.abs(destCol - playerCol);
                        stages[stage].viewX = playerCol;
                        stages[stage].viewY = playerRow;
                        waitFrames(100);
                        facing = (byte) (facing == 1 ? 0 : 4);
                        lastCol = playerCol;
                        waitFrames(100);
                    }
                    while (playerRow != destRow) {
                        facing = (byte) (playerRow > destRow ? 3 : 7);
                        playerRow += (destRow - playerRow) / Math.abs(destRow - playerRow);
                        stages[stage].viewX = playerCol;
                        stages[stage].viewY = playerRow;
                        waitFrames(100);
                        facing = (byte) (facing == 3 ? 2 : 6);
                        lastRow = playerRow;
                        waitFrames(100);
                    }
                    break;
                }
                case 5: { // 镜头移动
                    // View target: arg1 -1 with arg2 -1 is the player, arg1 -1 with arg2 n is
                    // object n, otherwise the tile arg1, arg2. The view moves one tile per frame,
                    // x first.
                    byte destX = stages[stage].actionArg1[action];
                    byte destY = stages[stage].actionArg2[action];
                    if (destX == -1) {
                        if (destY != -1) {
                            destX = stages[stage].objX[destY];
                            destY = stages[stage].objY[destY];
                        } else {
                            destX = playerCol;
                            destY = playerRow;
                        }
                    }
                    while (stages[stage].viewX > destX) {
                        stages[stage].viewX--;
                        waitFrames(100);
                    }
                    while (stages[stage].viewX < destX) {
                        stages[stage].viewX++;
                        waitFrames(100);
                    }
                    while (stages[stage].viewY > destY) {
                        stages[stage].viewY--;
                        waitFrames(100);
                    }
                    while (stages[stage].viewY < destY) {
                        stages[stage].viewY++;
                        waitFrames(100);
                    }
                    break;
                }
                // Actions 6, 7 and 8 wait; handleKey resumes the script on confirm.
                case 6:
                    subIndex = 0;
                    waitFrames(100);
                    return false;
                case 7:
                    subIndex = 0;
                    waitFrames(100);
                    return false;
                case 8:
                    subIndex = 0;
                    waitFrames(100);
                    return false;
                case 9:
                    // Actions 9 to 11 change a tile, an object's image or an object's state;
                    // cacheIndex is reset to -1 after each object change.
                    stages[stage].tiles[stages[stage].actionArg1[action]][stages[stage].actionArg2[action]] = stages[stage].actionArg3[action];
                    waitFrames(100);
                    break;
                case 10:
                    stages[stage].objImage[stages[stage].actionArg1[action]] = stages[stage].actionArg2[action];
                    cacheIndex = -1;
                    waitFrames(100);
                    break;
                case 11:
                    stages[stage].objFlag[stages[stage].actionArg1[action]] = stages[stage].actionArg2[action];
                    cacheIndex = -1;
                    waitFrames(100);
                    break;
                case 12: // 获得金钱或物品
                    // An arg1 of 40 or more gives (arg1 - 40) * 10 money, so 45 gives 50; lower
                    // values give one of item arg1, up to 99.
                    if (stages[stage].actionArg1[action] >= 40) {
                        money += (stages[stage].actionArg1[action] - 40) * 10;
                        break;
                    }
                    if (itemCounts[stages[stage].actionArg1[action]] < 99)
                        itemCounts[stages[stage].actionArg1[action]]++;
                    break;
                case 13:
                    // startBattle only sets up and returns, so the script goes on at once;
                    // scriptedBattle, set after it, blocks escape.
                    startBattle(stages[stage].actionArg1[action], stages[stage].actionArg2[action]);
                    scriptedBattle = true;
                    break;
                case 14:
                    // Opens shop category arg1 and pauses; leaving the shop resumes the script.
                    screenState = 9;
                    menuCursor = stages[stage].actionArg1[action];
                    listCursor = 0;
                    return false;
                case 15:
                    // Stops the scan and leaves the script at this step.
                    return false;
                case 17:
                    // arg1 99 raises hero 1 to hero 0's level and sets its experience to that
                    // level's total; otherwise arg2 is added to stat slot arg1.
                    if (stages[stage].actionArg1[action] == 99) {
                        while (playerStats[10] < playerStats[0])
                            levelUp((byte) 1);
                        playerStats[31] = expNeeded[playerStats[10]];
                        break;
                    }
                    playerStats[stages[stage].actionArg1[action]] += stages[stage].actionArg2[action];
                    break;
                case 18:
                    facing = stages[stage].actionArg1[action];
                    break;
                case 19:
                    // Quest text is entry arg1 of the stage's text, from textStart to textEnd
                    // inclusive.
                    questName = stages[stage].text.substring(stages[stage].textStart[stages[stage].actionArg1[action]],
                            stages[stage].textEnd[stages[stage].actionArg1[action]] + 1);
                    break;
                case 20:
                    unlocked[stages[stage].actionArg1[action]] = 1;
                    break;
                case 21:
                    progress = stages[stage].actionArg1[action];
                    break;
                default:
                    break;
            }
            scriptStep++;
        }
        // Mode 0 scripts run once and are marked done with -1; scripts with a positive mode stay
        // live and can run again.
        if (stages[stage].scriptModes[scriptIndex] == 0)
            stages[stage].scriptModes[scriptIndex] = -1;
        scriptIndex = -1;
        return true;
    }

    /**
     * Writes up to three records into a fresh store: 168 bytes of state, the quest text as UTF,
     * and, for mid-chapter saves (code below 100), every stage's map state. Numbers are split into
     * value / 100 and value % 100 bytes.
     */
    private void saveGame(byte chapterCode) {
        try {
            // Deleting first makes the new records numbers 1, 2 and 3, the ones loadGame reads.
            RecordStore.deleteRecordStore("ShengYuRMS");
        } catch (RecordStoreException err) {
        }
        try {
            RecordStore store = RecordStore.openRecordStore("ShengYuRMS", true);
            // Layout: 0 code, 1 stage, 2 and 3 position, 4 progress, 5 quest byte length, 6 and 7
            // money, 8 to 47 hero stats, 48 to 51 experience, 52 to 82 items 1 to 31, 83 to 88
            // equipment, 89 to 102 spells, 103 to 166 flags, 167 facing.
            byte[] data = new byte[168];
            data[0] = chapterCode;
            data[1] = currentStage;
            data[2] = playerCol;
            data[3] = playerRow;
            data[4] = progress;
            data[5] = (byte) questName.getBytes().length;
            data[6] = (byte) (money / 100);
            data[7] = (byte) (money % 100);
            for (int i = 0; i < 20; i++) {
                data[8 + i * 2] = (byte) (playerStats[i] / 100);
                data[8 + i * 2 + 1] = (byte) (playerStats[i] % 100);
            }
            data[48] = (byte) (playerStats[30] / 100);
            data[49] = (byte) (playerStats[30] % 100);
            data[50] = (byte) (playerStats[31] / 100);
            data[51] = (byte) (playerStats[31] % 100);
            // Item 0 is never listed, so its byte holds hero 1's experience instead.
            for (int i = 1; i < 32; i++)
                data[51 + i] = itemCounts[i];
            for (int i = 0; i < 6; i++)
                data[83 + i] = equipped[i];
            for (int i = 0; i < 14; i++)
                data[89 + i] = unlocked[i];
            for (int i = 0; i < 64; i++)
                data[103 + i] = (byte) (flags[i] ? 1 : 0);
            data[167] = facing;
            store.addRecord(data, 0, data.length);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(questName);
            byte[] questData = bytes.toByteArray();
            store.addRecord(questData, 0, questData.length);
            // 章节中途存档时同时保存地图状态
            if (chapterCode < 100) {
                bytes.reset();
                // Per stage the order is tiles column by column, then object sprites, object states
                // and script modes. loadGame reads them back in this order.
                for (int i = 0; i < stageTotal; i++) {
                    for (byte col = 0; col < stages[i].width; col++)
                        for (byte row = 0; row < stages[i].height; row++)
                            out.writeByte(stages[i].tiles[col][row]);
                    out.write(stages[i].objImage);
                    out.write(stages[i].objFlag);
                    out.write(stages[i].scriptModes);
                }
                byte[] mapData = bytes.toByteArray();
                store.addRecord(mapData, 0, mapData.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException err) {
        } catch (IOException err) {
        }
    }

    /**
     * Restores a save over a freshly loaded level, then reads the music setting; with no save
     * store it goes straight to the music setting.
     */
    private void loadGame() {
        if (hasSaveRecord("ShengYuRMS")) {
            RecordStore store = null;
            try {
                byte[] data = (store = RecordStore.openRecordStore("ShengYuRMS", false)).getRecord(1);
                // code % 100 is the level: a mid-chapter code is the chapter itself, and a
                // chapter-start code, chapter + 101, names the next level.
                loadLevel((byte) (data[0] % 100));
                if (data[0] < 100) {
                    currentStage = data[1];
                    playerCol = data[2];
                    playerRow = data[3];
                    for (int i = 0; i < 64; i++)
                        flags[i] = data[103 + i] == 1;
                } else {
                    // A chapter-start save keeps the freshly loaded map and start position, and
                    // restores only flags 0 to 9, the ones that carry across levels.
                    for (int i = 0; i < 10; i++)
                        flags[i] = data[103 + i] == 1;
                }
                progress = data[4];
                // Rebuilds each split value as quotient * 100 + remainder.
                money = (short) (data[6] * 100 + data[7]);
                for (int i = 0; i < 20; i++)
                    playerStats[i] = (short) (data[8 + i * 2] * 100 + data[8 + i * 2 + 1]);
                // Experience is capped at 14745, so its quotient of up to 147 is read unsigned.
                playerStats[30] = (short) ((data[48] & 255) * 100 + data[49]);
                playerStats[31] = (short) ((data[50] & 255) * 100 + data[51]);
                facing = data[167];
                for (int i = 1; i < 32; i++)
                    itemCounts[i] = data[51 + i];
                for (int i = 0; i < 6; i++)
                    equipped[i] = data[83 + i];
                for (int i = 0; i < 14; i++)
                    unlocked[i] = data[89 + i];
                byte[] questData = store.getRecord(2);
                questName = new DataInputStream(new ByteArrayInputStream(questData)).readUTF();
                if (data[0] < 100) {
                    byte[] mapData = store.getRecord(3);
                    ByteArrayInputStream bytes = new ByteArrayInputStream(mapData);
                    DataInputStream in = new DataInputStream(bytes);
                    for (int i = 0; i < stageTotal; i++) {
                        for (byte col = 0; col < stages[i].width; col++)
                            for (byte row = 0; row < stages[i].height; row++)
                                stages[i].tiles[col][row] = in.readByte();
                        in.read(stages[i].objImage);
                        in.read(stages[i].objFlag);
                        in.read(stages[i].scriptModes);
                    }
                }
                // The view centres on the player and markTiles loads the frames the restored stage
                // needs.
                lastCol = playerCol;
                lastRow = playerRow;
                stages[currentStage].viewX = playerCol;
                stages[currentStage].viewY = playerRow;
                markTiles(currentStage);
            } catch (IOException err) {
                // A failed level read shows the error screen.
                screenMode = 15;
                repaint();
                if (keyReleasedFlag)
                    lastKey = -1000;
            } catch (RecordStoreException err) {
            } finally {
                try {
                    if (store != null)
                        store.closeRecordStore();
                } catch (RecordStoreException err) {
                }
            }
        }
        try {
            RecordStore record = RecordStore.openRecordStore("sound", false);
            byte[] data = record.getRecord(1);
            soundOn = data[0] == 1;
            record.closeRecordStore();
        } catch (RecordStoreException err) {
            soundOn = true;
        }
    }

    /**
     * Opens a level file over HTTP by name and returns its input stream. The connection object is
     * closed before return and only the stream is kept; any failure, including a
     * SecurityException, ends in an IOException.
     */
    private static InputStream openRemote(String name) throws IOException {
        Connection connection = null;
        InputStream stream = null;
        try {
            HttpConnection http = (HttpConnection) Connector.open(new StringBuffer("http://wap.game.example/rpg/")
                    .append(name).toString());
            connection = http;
            stream = http.openInputStream();
        } catch (IOException err) {
        } catch (SecurityException err) {
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException err) {
            }
        }
        if (stream == null)
            throw new IOException();
        return stream;
    }

    /**
     * Draws the screen for screenMode, then the transition bands when flashPhase is above 0.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(font);
        switch (screenMode) {
            case 1:
                drawScene(graphics);
                break;
            case 2:
                if (redrawNeeded)
                    drawBattle(graphics);
                else
                    drawStatus(graphics, activeFighter, battleCursor);
                if (showDefeat)
                    drawCenteredText(graphics, "你失败了！");
                break;
            case 11:
                graphics.drawImage(titleBackground, 0, 0, 20);
                graphics.setClip(80, 277, 80, 20);
                graphics.drawImage(menuBackground, 80, 277 - menuIndex * 20, 20);
                break;
            case 12:
                // Splash: each paint counts a frame, reloads /l1.png on frames 11 to 17 and asks
                // for another paint after 50 ms. At frame 18 it sets lastKey to 49 and opens the
                // title menu, so the splash lasts at least 18 * 50 ms, 0.9 seconds.
                splashFrame++;
                if (splashFrame > 10 && splashFrame <= 17)
                    titleBackground = loadImage("/l1.png");
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(titleBackground, 120, 160, 3);
                repaint();
                try {
                    Thread.sleep(50);
                } catch (Exception err) {
                    err.printStackTrace();
                }
                if (splashFrame == 18) {
                    lastKey = 49;
                    showTitleMenu();
                }
                break;
            case 13:
                drawHelpScreen(graphics);
                break;
            case 14:
                drawLoadingScreen(graphics);
                break;
            case 15:
                drawError(graphics);
                break;
            case 16:
                drawSoundMenu(graphics);
                break;
        }
        if (flashPhase > 0)
            drawScanlines(graphics);
    }

    private static void drawSoundMenu(Graphics graphics) {
        drawPanel(graphics, 1, 1, 239, 319, true);
        graphics.setColor(7945493);
        graphics.drawString(new StringBuffer("音乐:    ").append(soundOn ? "开" : "关").toString(), 120, 150, 17);
    }

    /**
     * Key callbacks only record the latest code; the worker thread acts on it.
     */
    public final void keyRepeated(int keyCode) {
        lastKey = keyCode;
        keyReleasedFlag = false;
    }

    public final void keyPressed(int keyCode) {
        lastKey = keyCode;
        keyReleasedFlag = false;
    }

    /**
     * Release only marks the key, and handleInput drops the key after its next handling.
     */
    public final void keyReleased(int keyCode) {
        keyReleasedFlag = true;
    }

    // 返回值表示按键是否处理完毕，如果没有处理完，则需要等待一定时间，然后再由run()执行处理
    private boolean handleInput(int keyCode) {
        // With no key, a pass goes on only while levelReady is set, so the first pass after a load
        // reaches handleKey and starts arrival scripts without a key press.
        if (keyCode == -1000 && !levelReady)
            return false;

        redrawNeeded = true;
        int action = 0;
        // Soft keys -6 and -7 and the no-key value stay raw; other codes become game actions.
        if (keyCode == -1000 || keyCode == -6 || keyCode == -7)
            action = keyCode;
        else
            try {
                action = getGameAction(keyCode);
            } catch (Exception err) {
                err.printStackTrace();
            }
        // Only a direction held while walking freely stays in lastKey and repeats; every other key
        // is marked released and acts once.
        if (screenMode != 1 || screenState != 0
                || (action != LEFT && action != RIGHT && action != UP && action != DOWN))
            keyReleasedFlag = true;

        switch (screenMode) {
            case 1:
                // The first map pass frees the title picture and resets the loading bar for the
                // next load.
                titleBackground = null; // 不再使用标题图片
                loadingBarWidth = 0;
                loadState = 0;
                handleKey(action);
                break;
            case 2:
                handleBattleKey(action);
                break;
            case 11:
                switch (action) {
                    case -6:
                    case FIRE:
                        switch (menuIndex) {
                            case 0:
                                menuBackground = null;
                                startFromBeginning();
                                break;
                            case 1:
                                menuBackground = null;
                                loadGame();
                                break;
                            case 2:
                                screenMode = 16;
                                break;
                            case 3:
                                screenMode = 13;
                                Menu.setTabs(0, tabNames, null);
                                helpLines = wrapText(aboutTexts[0], 155, font, '^');
                                break;
                            case 4:
                                exitRequested = true;
                                break;
                        }
                        break;
                    case LEFT:
                        // Entry 1, the saved game, is skipped when no save exists, so from 2 LEFT
                        // lands on 0; both directions wrap around the five entries.
                        menuIndex--;
                        if (menuIndex == 1 && !hasSaveRecord("ShengYuRMS"))
                            menuIndex--;
                        if (menuIndex == -1)
                            menuIndex = 4;
                        break;
                    case RIGHT:
                        menuIndex++;
                        if (menuIndex == 1 && !hasSaveRecord("ShengYuRMS"))
                            menuIndex++;
                        if (menuIndex == 5)
                            menuIndex = 0;
                        break;
                }
                break;
            case 13: {
                byte pageRows = (byte) (277 / (fontHeight + 6) - 1);
                switch (action) {
                    case -7:
                        screenMode = 11;
                        helpLines = null;
                        break;
                    case UP:
                        if (listCursor > 0)
                            listCursor--;
                        break;
                    case DOWN:
                        if (listCursor < helpLines.length - pageRows)
                            listCursor++;
                        break;
                    default:
                        if (Menu.handleKey(action)) {
                            listCursor = 0;
                            helpLines = wrapText(aboutTexts[Menu.selectedTab], 155, font, '^');
                        }
                }
            }
            break;
            case 15:
                if (action == -7) {
                    showTitleMenu();
                }
                break;
            case 16:
                switch (action) {
                    case -7:
                        screenMode = 11;
                        break;
                    case -6:
                    case FIRE:
                        soundOn = !soundOn;
                        try {
                            RecordStore.deleteRecordStore("sound");
                        } catch (RecordStoreException err) {
                        }
                        try {
                            RecordStore record = RecordStore.openRecordStore("sound", true);
                            byte[] data = new byte[1];
                            data[0] = (byte) (soundOn ? 1 : 0);
                            record.addRecord(data, 0, data.length);
                            record.closeRecordStore();
                        } catch (RecordStoreException err) {
                        }
                        playTrack(0);
                        if (!soundOn)
                            stopMusic();
                        break;
                }
        }

        // Every handled key costs one 100 ms frame.
        waitFrames(100);
        // A key pressed during the wait is kept for the next pass.
        if (keyReleasedFlag && lastKey == keyCode)
            lastKey = -1000;
        return true;
    }

    /**
     * Loads the title pictures, switches to screen 11 on the first entry and plays track 0.
     */
    private void showTitleMenu() {
        titleBackground = loadImage("/m.png");
        menuBackground = loadImage("/i.png");
        screenMode = 11;
        playTrack(0);
        menuIndex = 0;
    }

    /**
     * New game: resets hero state, then loads level 0; a failed read shows the error screen.
     */
    private void startFromBeginning() {
        resetState();
        try {
            loadLevel((byte) 0);
        } catch (IOException err) {
            err.printStackTrace();
            screenMode = 15;
            repaint();
        }
    }

    // 线程
    public final void run() {
        // The first call loops over input until exitRequested. Threads started later by loadLevel
        // find threadStarted set and only repaint every 100 ms while screen 14 is up, because the
        // main thread is busy reading the map.
        try {
            if (threadStarted) {
                while (screenMode == 14) {
                    repaint();
                    blinkOn = !blinkOn;
                    Thread.sleep(100); // 停留
                }
                return;
            }
            threadStarted = true;

            loadSpriteSheet();

            // The first pass hands key code 49 to handleInput instead of the no-key value, whose
            // pass would return at once while levelReady is false.
            if (firstPass) {
                firstPass = false;
                lastKey = '1';
            }
            while (!exitRequested) {
                // handleInput returns false only for the no-key value. The idle pass then waits,
                // and in the battle command state it repaints and leaves redrawNeeded false so
                // later frames redraw only the status bar.
                if (!handleInput(lastKey)) {
                    if (screenMode == 2 && battleState == 0) {
                        waitFrames(50);
                        redrawNeeded = false;
                    } else
                        Thread.sleep(50);
                }
            }
            // Leaving the loop ends the application through RPGMIDlet.instance.
            RPGMIDlet.instance.destroyApp(true);
        } catch (InterruptedException e) {
            // 出现异常，退出循环退出
        }
    }

    /**
     * Paints the current state at once with repaint and serviceRepaints, then sleeps what is left
     * of millis, so it both shows each animation step and paces the loop. A 30 ms paint with
     * millis 100 sleeps 70 ms; a paint longer than millis sleeps not at all.
     */
    private void waitFrames(int millis) {

        long startTime = System.currentTimeMillis();
        repaint();
        serviceRepaints();

        long elapsed;

        if ((elapsed = System.currentTimeMillis() - startTime) < millis) {
            try {
                Thread.sleep(millis - elapsed);
            } catch (InterruptedException e) {
                // 出现异常，退出方法
            }
        }
    }

    /**
     * The unsigned shift makes the value non-negative, so the result is 0 to bound - 1; bound must
     * be above 0.
     */
    private static int randomInt(int bound) {
        return (random.nextInt() >>> 1) % bound; // 返回随机数
    }

    /**
     * listRecordStores gives null when the MIDlet has no stores.
     */
    private static boolean hasSaveRecord(String name) {
        String[] records;
        if ((records = RecordStore.listRecordStores()) != null) {
            for (byte i = 0; i < records.length; i++)
                if (records[i].equals(name))
                    return true;
            return false;
        }
        return false;
    }

    /**
     * Returns null when the image can't be read.
     */
    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException err) {
            return null;
        }
    }

    /**
     * Splits text into lines at each separator and wherever the next character would pass maxWidth
     * pixels. A separator at a line start adds an empty line, a character wider than maxWidth
     * still gets a line of its own, and the rest goes whole on the last line. With 12-pixel
     * characters and maxWidth 30, abcdef gives ab, cd and ef.
     */
    private static String[] wrapText(String text, int maxWidth, Font fnt, char separator) {
        Vector vector = new Vector();
        int pos = 0;
        int length = text.length();
        while (pos < length) {
            if (text.charAt(pos) == separator) {
                vector.addElement("");
                pos++;
                continue;
            }
            boolean broke = false;
            for (int len = 1; pos + len < length; len++) {
                if (text.charAt(pos + len) == separator) {
                    vector.addElement(text.substring(pos, pos + len));
                    pos += len + 1;
                    broke = true;
                    break;
                }
                if (fnt.charsWidth(text.toCharArray(), pos, len + 1) > maxWidth) {
                    vector.addElement(text.substring(pos, pos + len));
                    pos += len;
                    broke = true;
                    break;
                }
            }
            if (!broke) {
                vector.addElement(text.substring(pos));
                break;
            }
        }
        String[] lines = new String[vector.size()];
        for (int i = 0; i < lines.length; i++)
            lines[i] = (String) vector.elementAt(i);
        return lines;
    }

    /**
     * Stops music when the canvas is hidden and marks the key released so a held key stops acting.
     */
    public final void hideNotify() {
        if (soundOn)
            stopMusic();
        keyReleasedFlag = true;
    }

    /**
     * Resumes the last track on return, except during the splash, and forces a full redraw.
     */
    public final void showNotify() {
        if (soundOn && screenMode != 12)
            playTrack(musicTrack);
        redrawNeeded = true;
        repaint();
    }

    /**
     * frames holds a left x and a bottom y per frame, and rects holds four values per frame
     * (source x, source y, width, height) of the enemy image chosen by enemyImage. effectFrame
     * picks the frame and must stay below the table's frame count.
     */
    private void drawAnimFrame(Graphics graphics, int[] frames, int[] rects) {
        int x = frames[effectFrame * 2];
        int y = frames[effectFrame * 2 + 1] - rects[effectFrame * 4 + 3];
        graphics.setClip(x, y, rects[effectFrame * 4 + 2], rects[effectFrame * 4 + 3]);
        graphics.drawImage(effectImages[enemyImage], x - rects[effectFrame * 4],
                y - rects[effectFrame * 4 + 1], 0);
    }

    /**
     * Even codes 0 to 6 pass through unchanged. Each call with 1, 3, 5 or 7 flips the shared
     * stepToggle and returns either the code itself or 8, 9, 10 or 11, in turn. stepToggle starts
     * true, so the first call with 1 returns 1 and the next returns 8. Other codes give -1.
     */
    public static int walkFrame(int code) {
        if (code == 0 || code == 2 || code == 4 || code == 6)
            return code;
        if (code == 1) {
            stepToggle = !stepToggle;
            if (stepToggle)
                return 8;
            return code;
        }
        if (code == 3) {
            stepToggle = !stepToggle;
            if (stepToggle)
                return 9;
            return code;
        }
        if (code == 5) {
            stepToggle = !stepToggle;
            if (stepToggle)
                return 10;
            return code;
        }
        if (code == 7) {
            stepToggle = !stepToggle;
            if (stepToggle)
                return 11;
            return code;
        }
        return -1;
    }

    /**
     * Builds players for /0.mid and /1.mid, realized and looping forever at volume 100. A failure
     * ends the loop and is printed, leaving the later players unset.
     */
    private void startMusic() {
        try { // 准备所有MIDI音乐的播放器对象
            for (int i = 0; i < 2; i++) {
                midiStream = "yu".getClass().getResourceAsStream(new StringBuffer("/").append(i).append(".mid").toString());
                players[i] = Manager.createPlayer(midiStream, "audio/midi");
                players[i].realize();
                players[i].setLoopCount(-1); // 循环播放音乐
                VolumeControl control = (VolumeControl) ((Controllable) players[i]).getControl("VolumeControl");
                control.setLevel(100);
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Stops the current track before starting the new one and remembers it in musicTrack for
     * showNotify; errors are printed.
     */
    private void playTrack(int track) {
        if (!soundOn)
            return; // 静音时不播放
        try {
            stopMusic();
            musicTrack = track;
            // 重放音乐
            players[track].start();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Stops musicTrack only while it is playing.
     */
    private void stopMusic() {
        try {
            if (players[musicTrack].getState() != Player.STARTED)
                return;
            players[musicTrack].stop();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Shows frame row of a vertical strip through a 29 by 14 clip; drawIcon does the same with 57
     * by 15 frames.
     */
    private void drawCursor(Graphics graphics, int row, int x, int y) {
        graphics.setClip(x, y, 29, 14);
        graphics.drawImage(barFrame, x, y - row * 14, 0);
        graphics.setClip(0, 0, 240, 320);
    }

    private void drawIcon(Graphics graphics, int frame, int x, int y) {
        graphics.setClip(x, y, 57, 15);
        graphics.drawImage(rowBar, x, y - frame * 15, 0);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Swaps in the single ending stage and starts its script 0 at step 0, so map keys go to that
     * script. chapter goes up by one so that the ending's chapter-end action returns to the title.
     */
    private void startEnding() {
        try {
            finalScene = true;
            currentStage = 0;
            stages = new TileMap[1];
            stages[0] = new TileMap();
            stages[0].initEnding();
            scriptIndex = -1;
            scriptStep = -1;
            subIndex = -1;
            cacheRow = -1;
            cacheCol = -1;
            cacheIndex = -1;
            stepCount = -1;
            scriptIndex = 0;
            scriptStep = 0;
            subIndex = 0;
            chapter++;
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Reads a resource of two-byte characters after skipping skip bytes, splitting at each newline
     * and dropping the character before it. The read ends when readChar throws at the end of the
     * stream, which the catch absorbs, and a last line without a newline is kept.
     */
    private static String[] readTextLines(String path, int skip) {
        StringBuffer buffer = new StringBuffer();
        ObjectList list = new ObjectList();
        DataInputStream stream = openDataStream(path);
        try {
            stream.skip(skip);
            char ch;
            while ((ch = stream.readChar()) != -1) {
                if (ch == '\n') {
                    buffer.deleteCharAt(buffer.length() - 1);
                    list.add(buffer.toString());
                    buffer.delete(0, buffer.length());
                } else
                    buffer.append(ch);
            }
        } catch (Exception err) {
        } finally {
            closeStream(stream);
        }
        if (buffer.length() > 0)
            list.add(buffer.toString());
        String[] lines = new String[list.size];
        list.copyInto(lines);
        return lines;
    }

    /**
     * Opens a class-path resource wrapped for DataInputStream reads.
     */
    private static DataInputStream openDataStream(String path) {
        return new DataInputStream("QN".getClass().getResourceAsStream(path)); // 读取文件
    }

    private static void closeStream(DataInputStream stream) {
        try {
            stream.close(); // 关闭资源
            System.gc(); // 回收资源
        } catch (Exception err) {
        }
    }

}
