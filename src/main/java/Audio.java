/**
 * The sound the program plays: the background player and the notification sounds.
 */
public final class Audio {
	public static void stop() {
		if (TaskQueue.screen != null) {
			TaskQueue.screen.stop();
		}
		MainCanvas.playerActive = false;
	}
}
