/*
 * Draws numbered badges over the page's links and turns digit key presses into a jump to the link
 * with that number. initialize loads the numbered links from the content and starts a shared
 * animation: tick recomputes current from origin and startTime, and current sets how much each
 * badge frame grows or shrinks. handleDigitKey builds MainCanvas.instance.jumpNumber from typed
 * digits and then waits for another digit, jumps or cancels. paintLinkNumbers shows only the
 * badges that still match the typed prefix, and clearState drops entries, images and the timer.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NumberJumpPanel {

	public final PageContent content;
	public final BrowserPage view;

	/**
	 * Static, so every panel shares the animation state; initialize sets origin, and tick moves
	 * current away from it.
	 */
	public static int origin = 0;
	public static int current = 0;

	/**
	 * -1 marks that no animation is running; isTimedOut tests for it and clearState restores it.
	 */
	public static int startTime = -1;

	/**
	 * Each element is an int array: [0] and [1] place the badge in content coordinates, [4] is the
	 * link to focus and [5] is its number.
	 */
	public Vector entries;
	public Image[] digitImages;
	public Image[] highlightDigitImages;
	/**
	 * Outlined digit images keyed by digit height plus frame border, so each border size is built
	 * once.
	 */
	public Hashtable imageCache;

	public NumberJumpPanel(BrowserPage view) {

		this.view = view;
		content = view.currentContent;
	}

	/**
	 * True only while an animation is running and Core.animate, given current, origin, startTime
	 * and 300, returns current unchanged and nonzero.
	 */
	public static boolean isTimedOut() {
		if (startTime != -1) {
			int displayed = Core.animate(current, origin, 0, startTime, 300, true);
			if (displayed == current && displayed != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Renders digits 0 to 9 in font 1 over the palette 37 to 38 gradient; array indexes equal
	 * digit values, so chars[j] - '0' picks the image.
	 */
	private static Image[] createDigitImages(int color) {

		Image[] digits = new Image[10];

		for (int i = 0; i < 10; ++i) {

			char digit = (char) ('0' + i);
			char[] ch = new char[1];
			ch[0] = digit;

			int width = Core.charsWidth(1, ch, 0);
			int height = Core.fontHeight(1, 0);

			Image image = Image.createImage(width, height);
			Graphics g = image.getGraphics();
			ImageUtils.drawGradient(g, null, 0, 0, width + 1, height + 1, ImageUtils.palette[37],
					ImageUtils.palette[38], 0);
			g.setColor(color);
			ImageUtils.drawChars(g, 1, ch, 0, ch.length, 0, 0, 0);
			digits[i] = image;
		}

		return digits;
	}

	private static Image[] createOutlinedDigits(Image[] digitImages, int outlineColor) {

		Image[] outlinedImages = new Image[10];

		for (int i = 0; i < 10; ++i) {

			outlinedImages[i] = ImageUtils.scaleImage(digitImages[i], -1, outlineColor, false, true);
		}

		return outlinedImages;
	}

	public final void initialize() {
		entries = content.numberedLinks();
		// Unary minus binds before the shift: a width of 7 for "1" gives -7 >> 1 = -4, so badge
		// frames start 4 pixels smaller.
		current = origin = -Core.stringWidth(1, "1", 0) >> 1;
		startTime = (int) System.currentTimeMillis();
	}

	public final void clearState(boolean repaint) {
		// jumpNumber is reset even without content, so a partial number never outlives a clear.
		MainCanvas.instance.jumpNumber = 0;
		// Without content, only jumpNumber is reset.
		if (content != null) {
			entries = null;
			current = 0;
			startTime = -1;
			digitImages = null;
			highlightDigitImages = null;
			imageCache = null;
		}
		if (repaint) {
			MainCanvas.instance.repaint();
		}
	}

	public final boolean handleDigitKey(int key) {

		// Any non-digit key falls to the final else and cancels the jump.
		if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {

			key -= Canvas.KEY_NUM0;
			// Entries must be non-empty here; the first and last numbers are taken as the lowest
			// and highest.
			int firstNumber = ((int[]) entries.firstElement())[5];
			int lastNumber = ((int[]) entries.lastElement())[5];

			// Appends the digit: typing 1 then 2 gives 12.
			MainCanvas.instance.jumpNumber = 10 * MainCanvas.instance.jumpNumber + key;

			// With numbers 1 to 25, typing 2 gives 20 <= 25 so it may wait, while typing 3 gives
			// 30 > 25 and jumps to element 2 at once.
			if (MainCanvas.instance.jumpNumber >= firstNumber && MainCanvas.instance.jumpNumber <= lastNumber) {
				// A number that one more digit can still lengthen waits for it, until MainCanvas ends the wait.
				if (MainCanvas.instance.jumpNumber * 10 <= lastNumber && MainCanvas.awaitNextDigit()) {
					return true;
				}

				// The index assumes consecutive numbers from firstNumber, so with firstNumber 1,
				// typing 4 picks element 3.
				int i = MainCanvas.instance.jumpNumber - firstNumber;
				if (entries != null && entries.size() > i) {

					// The row is read before clearState, which sets entries to null.
					int row = ((int[]) entries.elementAt(i))[4];
					// Clears without repainting; a single repaint follows the focus change and
					// action.
					clearState(false);

					content.focusedLink = row;
					content.updateFocus(false, true);

					// jumpAction 2 tries to follow the link, 1 activates it, and any other value
					// only moves the focus.
					switch (Core.jumpAction) {
						case 2:
							// Falls back to the content's link URL when the focused key resolves
							// to nothing.
							String url = Core.resolveUrl(content.getFocusedKey(), false);
							if (url == null) {
								url = content.getLinkUrl();
							}
							if (!view.hasFlag(2) && !view.hasFlag(8)) {
								if (!Core.isInternalUrl(url)) {
									if (!MainCanvas.handledExternally(view)) {
										if (!content.inputFocused && Cp1251Text.isNotEmpty(url) && !url.equals("www.")) {
											// Only a successful follow breaks out; every failed
											// check falls through to activation.
											if (MainCanvas.instance.followLink(view, false, false, false)) {
												MainCanvas.instance.blockKeys();
												break;
											}
										}
									}
								}
							}
							// otherwise the focused link is activated as in case 1
						case 1:
							content.activateFocused(false, null);
					}
					MainCanvas.instance.repaint();
					return true;

				} else {

					// The number is in range but lies past the end of entries, so the jump is
					// cancelled.
					clearState(true);
					return true;
				}
			}

			// More digits can only make the number larger, so a number above the highest link
			// cancels.
			if (MainCanvas.instance.jumpNumber > lastNumber) {
				clearState(true);
				return true;
			}

			if (MainCanvas.instance.jumpNumber < 10) {
				// a single digit must still be able to start a valid number
				if (lastNumber >= 10) {
					// For numbers 3 to 25, typing 2 waits for a second digit, while 0 is
					// cancelled because the range becomes 1 to 3.
					lastNumber = firstNumber;
					firstNumber = 1;
				}
				if (MainCanvas.instance.jumpNumber < firstNumber || MainCanvas.instance.jumpNumber > lastNumber) {
					clearState(true);
					return true;
				}
			}

			// Reached by a possible prefix below firstNumber, such as 1 for numbers 12 to 25,
			// which waits for the next digit.
			MainCanvas.awaitNextDigit();
			return true;
		} else {
			clearState(true);
			return true;
		}
	}

	public final boolean paintLinkNumbers(Graphics g) {

		if (hasEntries()) {

			int count = entries.size();

			int[] link;
			String number;
			// Empty when nothing is typed, so every badge passes the prefix test.
			String typedNumber = ((MainCanvas.instance.jumpNumber != 0)) ? String.valueOf(MainCanvas.instance.jumpNumber) : "";
			char[] typedChars = typedNumber.toCharArray();
			char[] chars;

			final int w = view.width;
			final int h = view.height;
			int rectW, rectH, x, y;

			for (int i = 0; i < count; ++i) {

				link = (int[]) entries.elementAt(i);

				number = String.valueOf(link[5]);
				chars = number.toCharArray();

				/* the number is not typed yet */
				if (typedChars.length < chars.length) {

					// the typed digits must be a prefix of this number
					boolean mismatch = false;
					for (int k = typedChars.length - 1; k >= 0; --k) {
						if (typedChars[k] != chars[k]) {
							mismatch = true;
							break;
						}
					}

					if (!mismatch) {

						rectW = Core.charsWidth(1, chars, 0) + 4;
						rectH = Core.fontHeight(1, 0) + 4;
						// The badge sits at the link position minus scroll, clamped to stay 2
						// pixels inside the view.
						x = Core.clamp(view.left - view.currentContent.scrollX
								+ link[0], view.left + 2, view.left
								+ w - 2 - rectW);
						y = Core.clamp(view.top - view.currentContent.scrollY + link[1], view.top + 2, view.top
								+ h - 2 - rectH);

						// The animated border widens or narrows the frame evenly on both sides; a
						// negative value makes it smaller than the text box.
						int border = current;
						ImageUtils.drawFrame(g, x - (border >> 1), y
								- (border >> 1), rectW + border, rectH
								+ border, true);

						if (Core.imageDigits) {
							if (digitImages == null) {
								digitImages = createDigitImages(ImageUtils.palette[42]);
							}
							if (highlightDigitImages == null) {
								highlightDigitImages = createDigitImages(ImageUtils.palette[43]);
							}

							int sx, sy;
							Image[] imgs;
							if (Core.digitZoom > 0) {
								// Zoomed images are built on first use for each digit height plus
								// border and then reused.
								Integer key = new Integer(digitImages[0].getHeight() + border);
								if (imageCache == null) {
									imageCache = new Hashtable();
								}
								if (!imageCache.containsKey(key)) {
									imageCache.put(key, createOutlinedDigits(digitImages, key.intValue()));
								}
								imgs = (Image[]) imageCache.get(key);
								sx = (x - (border >> 1)) + 2;
								sy = y - (border >> 1) + 2;
							} else {
								imgs = null;
								sx = x + 2;
								sy = y + 2;
							}

							for (int j = 0; j < chars.length; ++j) {
								Image[] currentImgs;
								// Typed digits are highlighted, so typing 1 marks the 1 of 12;
								// single-digit numbers are never highlighted.
								if (typedChars.length > j && chars.length > 1 && chars[j] == typedChars[j]) {
									currentImgs = highlightDigitImages;
								} else {
									currentImgs = imgs != null ? imgs : digitImages;
								}
								g.drawImage(currentImgs[chars[j] - '0'], sx, sy, Graphics.TOP | Graphics.LEFT);
								sx += currentImgs[chars[j] - '0'].getWidth();
							}
						} else {

							// Without digit images each character is drawn as text, using the same
							// highlight rule.
							int sx = x + 2;
							int sy = y + 2;
							for (int j = 0; j < chars.length; ++j) {
								if (typedChars.length > j && chars.length > 1 && chars[j] == typedChars[j]) {
									g.setColor(ImageUtils.palette[43]);
								} else {
									g.setColor(ImageUtils.palette[42]);
								}
								ImageUtils.drawChars(g, 1, chars, j, 1, sx, sy, 0);
								sx += Core.charWidth(1, chars[j], 0);
							}
						}
					}
				}
			}
			return true;
		}
		return false;
	}

	public final void tick() {
		if (hasEntries()) {
			int old = current;
			current = Core.animate(current, origin, 0, startTime, 300, true);
			// A repaint is requested only when the value changed and none is already scheduled.
			if (old != current && !MainCanvas.repaintScheduled) {
				MainCanvas.repaintRequested = true;
				MainCanvas.repaintScheduled = true;
			}
		}
	}

	public final boolean hasEntries() {
		if (entries != null && !entries.isEmpty()) {
			return true;
		}
		return false;
	}
}
