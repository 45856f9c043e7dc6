package cn.quarovo.android;

/**
 * Sound side of the game engine. The engine gets the instance at surface creation; the activity
 * lets the sound play while the game is in front and holds it while the game is paused.
 */
public class AudioEngine {

	private static boolean sPaused = false;

	public AudioEngine() {
	}

	// 游戏回到前台时恢复声音
	public static void play() {
		sPaused = false;
	}

	// 游戏暂停时暂停声音
	public static void pause() {
		sPaused = true;
	}
}
