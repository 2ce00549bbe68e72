/*
 * Startup screen that animates, then waits for any key or pointer press. The constructor loads two
 * images and starts a thread running run. That thread first moves the small image diagonally
 * across the screen one step at a time, over about two seconds. It then blinks the site text every
 * 300 ms. A key or pointer press calls finish, which sets the flag that ends both loops and
 * switches the display to GameMenu.
 */
package cardgame;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.GameMenu;
import app.game.ScreenController;

/**
 * 游戏启动画面
 */
public final class SplashCanvas extends BaseCanvas implements Runnable {

	/**
	 * 是否已结束
	 */
	boolean finished = false;
	/**
	 * 主屏幕图片
	 */
	Image mainImage;

	/**
	 * 动画图片
	 */

	Image bboxImage;
	/**
	 * 动画进度
	 */
	int scrollX = 0;
	/**
	 * 文本可见性的标记
	 */
	boolean textVisible;

	public SplashCanvas() {
		mainImage = loadImage("/u/images/MainPic.png");//启动画面
		bboxImage = loadImage("/u/images/bbox.png");//移动的动画图片
		// The BaseCanvas constructor has already set screenWidth, which run divides by.
		new Thread(this).start();//启动动画线程
	}

	/**
	 * 按任意键继续,显示主菜单,之后结束此线程
	 */
	public final void finish() {
		finished = true;
		GameMidlet.display.setCurrent(GameMenu.getInstance());//切换到菜单
		new ScreenController();
		mainImage = null;//结束时回收
	}

	/**
	 * 处理键盘按键
	 */
	protected final void keyPressed(int keyCode) {
		finish();//按任何键都可以继续
	}

	/**
	 * 绘制启动画面
	 */
	public final void paint(Graphics g) {
		g.setColor(255, 255, 255);//白色背景
		g.fillRect(0, 0, screenWidth, screenHeight);

		g.setFont(defaultFont);

		if (mainImage != null)
			g.drawImage(mainImage, screenWidth / 2, screenHeight / 2,
					Graphics.HCENTER | Graphics.VCENTER);
		// The image starts at the right edge and moves toward the bottom left. On a 240 by 320
		// screen, step 120 draws it at (120, 160).
		if (bboxImage != null && scrollX < screenWidth - 1) {//移动的动画图片
			g.drawImage(bboxImage, screenWidth - scrollX, scrollX
					* screenHeight / screenWidth, Graphics.HCENTER
					| Graphics.VCENTER);
		}
		g.setColor(225, 0, 125);

		if (textVisible)
			g.drawString("    games.example", screenWidth / 2, 2, Graphics.HCENTER
					| Graphics.TOP);

		g.setColor(0xff00ff);
		g.drawString("按任意键继续", screenWidth / 2, screenHeight - 3,
				Graphics.HCENTER | Graphics.BOTTOM);
	}

	/**
	 * 处理指针按下事件（手机触摸屏）
	 */
	protected final void pointerPressed(int x, int y) {
		finish();
	}

	/**
	 * 动画线程
	 */
	public final void run() {
		while (!finished)
		{
			if (scrollX >= screenWidth)
				break;
			try {
				// scrollX is never negative, so this is true for 15 steps and false for the next
				// 15; steps 0 to 14 show the text and 15 to 29 hide it.
				textVisible = scrollX % 30 >= 0 && scrollX % 30 < 15;//文字闪烁
				// A pause of 2000/screenWidth ms per pixel makes the full crossing last about two
				// seconds; on a 240 px screen that is 8 ms per step.
				Thread.sleep(2000 / screenWidth);
				repaint();
				serviceRepaints();//刷新界面
			} catch (Exception e) {
			}
			scrollX++;
		}
		// Once the image has crossed the screen, only the text keeps blinking, until finish sets
		// finished.
		while (!finished) {
			try {
				Thread.sleep(300);
			} catch (Exception e) {
			}
			textVisible = !textVisible;//文字闪烁
			repaint();
			serviceRepaints();
		}
	}
}
