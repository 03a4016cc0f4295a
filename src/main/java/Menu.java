import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The tab strip of the help screen and the item list. LEFT and RIGHT switch tabs, wrapping
 * round; drawTabs shows the names across the top of the screen.
 */
public final class Menu {
    public static int selectedTab;
    private static String[] names = new String[0];

    /**
     * No screen draws the icons, so they are not kept.
     */
    public static void setTabs(int selected, String[] tabNames, int[] icons) {
        names = tabNames;
        selectedTab = selected;
    }

    /**
     * Returns true when LEFT or RIGHT changed the tab; every other key gives false.
     */
    public static boolean handleKey(int action) {
        if (action == Canvas.LEFT)
            selectedTab = (selectedTab + names.length - 1) % names.length;
        else if (action == Canvas.RIGHT)
            selectedTab = (selectedTab + 1) % names.length;
        else
            return false;
        return true;
    }

    public static void drawTabs(Graphics g, boolean clear) {
        if (clear)
            RpgCanvas.drawPanel(g, 0, 0, 239, 319, true);
        int tabWidth = 240 / names.length;
        for (int i = 0; i < names.length; i++) {
            g.setColor(i == selectedTab ? 14833453 : 7945493);
            g.drawString(names[i], i * tabWidth + (tabWidth >> 1), 8, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
