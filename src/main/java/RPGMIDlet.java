/*
 * Serves as the MIDlet entry point: the constructor publishes this instance and its Display in
 * static fields, startApp shows a new RpgCanvas, and destroyApp just reports destruction to the
 * platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏主类，负责应用启动
 */
public final class RPGMIDlet extends MIDlet {
    // 单例实例
    public static RPGMIDlet instance;
    private static Display display;
    
    /**
     * 构造函数，初始化单例实例和显示对象
     */
    public RPGMIDlet() {
        // 初始化单例实例
        instance = this;
        
        // 初始化显示对象
        display = Display.getDisplay(this);
    }

    /**
     * 启动应用程序
     */
    public final void startApp() {
        // 如果当前没有显示内容，则创建游戏画布并显示
        if (display.getCurrent() == null) {
            // Because the canvas is created only while nothing is displayed, a later startApp call
            // after a pause keeps the existing canvas.
            RpgCanvas canvas = new RpgCanvas();
            display.setCurrent(canvas);
        }
    }

    /**
     * 暂停应用程序
     */
    public final void pauseApp() {
        // 空实现
    }

    /**
     * 销毁应用程序
     * @param unconditional 是否无条件销毁
     */
    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

}
