/*
 * Shared base for the game's canvases, where every setting lives in static fields used across all
 * screens. The constructor copies screen size and default font into those fields, and subclasses
 * such as SplashCanvas then paint from them. getConnection lazily builds one network channel,
 * choosing its kind from GameMidlet's flags. setMusic loads two MIDI clips the first time it runs,
 * and playClip later plays them if music is enabled.
 */
package cardgame;

import com.nec.media.AudioClip;
import com.nec.media.Media;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import net.jalvovia.HttpChannel;
import net.valroza.SocketChannel;

/**
 * 基本画布
 */
public abstract class BaseCanvas extends Canvas {

	/**
	 * 屏幕宽度（提高效率）
	 */
	static public int screenWidth;
	/**
	 * 屏幕高度（提高效率）
	 */
	static public int screenHeight;

	/**
	 * 默认字体
	 */
	static public Font defaultFont;

	/**
	 * 音频数据
	 */
	static AudioClip[] clips;
	/**
	 * 音频是否已加载
	 */
	static boolean clipsLoaded = false;
	/**
	 * 当前音乐状态是否为打开
	 */
	static boolean musicStarted = false;
	/**
	 * 音乐是否可用
	 */
	static public boolean musicEnabled = true;

	/**
	 * 音效是否可播放
	 */
	static public boolean soundOn = false;
	/**
	 * 单一网络连接
	 */
	static public Channel connection = null;

	/**
	 * 构造函数
	 */
	protected BaseCanvas() {
		// The constructor writes static fields, so each new canvas overwrites them; until a canvas
		// is built they hold zero and null.
		this.screenWidth = this.getWidth();
		this.screenHeight = this.getHeight();
		this.defaultFont = Font.getDefaultFont();
	}

	/**
	 * 单一通道（网络连接单一），根据不同情况使用SocketChannel还是HttpChannel
	 */
	public final static Channel getConnection() {
		// The channel is created once, so changing useWap or useSocket afterwards does not switch
		// its kind.
		if (connection == null) {
			// Socket is used only when useWap is false and useSocket is true; every other
			// combination gives HTTP.
			if (GameMidlet.useWap || !GameMidlet.useSocket)
				connection = new HttpChannel();
			else
				connection = new SocketChannel();
		}
		return connection;
	}

	/**
	 * 是否可用
	 */
	public final static boolean isAvailable() {
		return true;
	}

	/**
	 * 是否可以播放声音
	 */
	public final static boolean canPlayAudio() {
		return true;
	}

	/**
	 * 从文件路径中加载图片,失败时返回null
	 */
	public final static Image loadImage(String path) {
		// Any exception, such as a missing resource or bad image data, yields null, so callers
		// must check for null as SplashCanvas.paint does.
		try {
			return Image.createImage(path);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * 播放指定的声音
	 */
	public static final void playClip(int index) {
		// Gated by musicEnabled, not by soundOn; clips stays null until setMusic has run once.
		if (!musicEnabled)
			return;
		try {
			// Integer division maps three caller indexes onto one clip: 0 to 2 play clip 0, and 3
			// to 5 play clip 1.
			index /= 3;
			if (clips != null && clips[index] != null)
				clips[index].play();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* 设置声音开关 */
	public static final void setSoundOn(boolean on) {
		try {
			soundOn = on;
		} catch (Exception e) {
		}
	}

	/**
	 * 设置音乐状态开关
	 */
	public static final void setMusic(boolean on) {
		try {
			musicEnabled = on;
			if (!canPlayAudio()) {
				return;
			}
			// Loading happens on the first call whether music is being turned on or off, and
			// musicEnabled is already updated before this point.
			if (!clipsLoaded) {
				clips = new AudioClip[2];
				clips[0] = Media.getAudioClip("/u/0.mid");
				clips[1] = Media.getAudioClip("/u/1.mid");
				clipsLoaded = true;
			}
			if (on) {
				// Only the first enabling after a start or a switch-off plays clip 0.
				// Switching off only clears the flag.
				if (!musicStarted) {
					clips[0].play();
					musicStarted = true;
				}
			} else if (musicStarted) {
				musicStarted = false;
			}
		} catch (Exception e) {
		}
	}
}
