/*
 * MIDlet entry point that holds global settings in static fields read by the rest of the game. On
 * its first start it fetches the Display and reads MIDlet-Description to set useWap, useSocket and
 * isDefaultHost. It then shows the splash screen; BaseCanvas.getConnection reads those flags
 * later. quit calls destroyApp and then notifyDestroyed, and destroyApp closes the shared channel.
 */
package cardgame;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.game.GameMenu;

/**
 * 游戏MIDlet程序入口
 */
public class GameMidlet extends MIDlet {
	/**
	 * 全局显示屏
	 */
	public static Display display = null;
	/**
	 * 单个实例
	 */
	public static GameMidlet instance;

	/**
	 * 当前版本号
	 */
	public static int version = 156;
	/**
	 * 判断是否需要使用WAP方式进行网络访问,由JAD文件中的MIDlet-Description属性决定
	 */
	public static boolean useWap = true;
	public static boolean ready = true;
	/**
	 * 是否使用Socket连接
	 */
	public static boolean useSocket = false;
	/**
	 * 用户编号
	 */
	public static String userId = "";
	/**
	 * 由JAD文件中的MIDlet-Description属性是否含".N"决定
	 */
	public static boolean isDefaultHost = true;
	public static String password = "";
	/**
	 * 连接类型:0一般,1方式A(autodata),2方式B
	 */
	public static short connectionType = 0;
	public static boolean showHints = true;
	public static boolean debugMode = false;
	public static boolean chatEnabled = true;
	public static boolean autoStart = false;

	public GameMidlet() {
		// Static handle so code without a reference to the MIDlet can reach it.
		instance = this;
	}

	/**
	 * 销毁程序
	 * 根据连接和会话状态关闭网络连接
	 */
	public final void destroyApp(boolean unconditional) {
		try {
			// getConnection creates a channel if none exists yet. An open channel with session
			// state at or above -6 gets stop(); otherwise an existing channel gets terminate().
			if (!BaseCanvas.getConnection().isClosed()
					&& GameSession.state >= -6){
				BaseCanvas.getConnection().stop();
			} else if (BaseCanvas.connection != null) {
				BaseCanvas.getConnection().terminate();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 将状态置为退出并显示主菜单
	 */
	public final static void resetGame() {
		// -600 is the state GameMenu.currentMenuItems maps to the main menu items.
		GameSession.state = -600;
		GameMenu.showMainMenu();
	}

	/**
	 * 显示菜单
	 */
	public final static void refresh() {
		// Switches the screen to the game menu and asks it to redraw.
		display.setCurrent(GameMenu.getInstance());
		GameMenu.getInstance().repaint();
	}

	/**
	 * 暂停状态,若显示为空,则退出程序
	 */
	public final void pauseApp() {
		// display is set only in startApp, so a pause before the first start ends the program.
		if (display == null)
			quit();
	}

	/**
	 * 退出应用,结束程序
	 */
	public final void quit() {
		try {
			destroyApp(true);
			notifyDestroyed();
			instance = null;//退出时回收
		} catch (Exception e) {
		}

	}

	/**
	 * 初始化程序
	 */
	public final void startApp() {
		// A later startApp, such as a resume after pauseApp, skips this block, so flags are not
		// re-parsed and the splash is not shown again.
		if (display == null) {
			display = Display.getDisplay(this);
			String desc = getAppProperty("MIDlet-Description");//从JAD文件读取
			// The test is indexOf > 0, so a match at position 0 does not count; a description
			// beginning with "cmwap" leaves useWap false.
			if (desc != null && desc.indexOf("cmwap") > 0) {
				useWap = true;
			} else {
				useWap = false;
			}
			if (desc != null && desc.indexOf("socket") > 0) {
				useSocket = true;
			} else {
				useSocket = false;
			}
			if (desc != null && desc.indexOf(".N") > 0) {
				isDefaultHost = false;
			} else {
				isDefaultHost = true;
			}
			display.setCurrent(new SplashCanvas());//显示启动画面
		}
	}
}
