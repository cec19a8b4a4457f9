public class ActionTask extends java.util.TimerTask {
	public void run() {
	}
}
