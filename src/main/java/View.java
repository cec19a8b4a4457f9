import javax.microedition.lcdui.Graphics;

/**
 * A box of text lines the canvas shows while the program starts (the splash text). Bootstrap also
 * keeps one as an image buffer size and one as a plain monitor, so it needs nothing else to exist.
 */
public class View {
	private String title;
	private String text;
	private String info;

	/** The sizes are not kept: the canvas gives the width when it paints. */
	public View(int width, int height) {
	}

	public View(int size) {
	}

	public void show(String title, String text, String info) {
		this.title = title;
		this.text = text;
		this.info = info;
		if (MainCanvas.instance != null) {
			MainCanvas.instance.repaint();
		}
	}

	/** Draws the lines centred from y down, within w. */
	void paint(Graphics g, int y, int w) {
		String[] parts = {title, text, info};
		g.setColor(ImageUtils.palette[59]);
		for (int p = 0; p < parts.length; p++) {
			if (Cp1251Text.isEmpty(parts[p])) {
				continue;
			}
			String[] lines = Cp1251Text.splitLines(0, parts[p], w - 10);
			for (int i = 0; i < lines.length; i++) {
				ImageUtils.drawText(g, p == 0 ? 1 : 0, lines[i], w >> 1, y, 17, 0);
				y += Core.fontHeight(0, 0);
			}
		}
	}
}
