import javax.microedition.lcdui.Image;

final class OctreeQuantizer {

	/*
	 * Source image
	 */
	public Image sourceImage;

	/*
	 * Maximum depth for the color tree, minimum 2, maximum 8.
	 */
	public int maxDepth;

	/*
	 * Maximum number of colors allowed in the palette
	 */
	public int maxColors;

	/*
	 * Node count above which the deepest tree level is pruned.
	 */
	public int leafFolding;

	/*
	 * Whether PaletteMapper.mapColor searches the palette for the nearest entry instead of taking
	 * the entry of the node it reaches.
	 */
	public boolean searchNearest;
	
	/*
	 * Will ARGB colors be used?
	 */
	public boolean argb;
	
	/*
	 * Progress listener
	 */
	public ProgressListener progressListener;

	/*
	 * Current size of the palette.
	 */
	public int paletteSize;

	/*
	 * Number of nodes in the tree, not counting the root
	 */
	public int nodeCount;

	/*
	 * Contains the color palette (ARGB values)
	 */
	public int[] palette;

	/*
	 * Root node of the color tree
	 */
	public OctreeNode root;

	OctreeQuantizer(Image inputImage, int colors, int leafFolding, boolean searchNearest, boolean withAlpha,
			ProgressListener progressListener) {
		argb = withAlpha;
		sourceImage = inputImage;
		maxColors = colors;
		this.leafFolding = leafFolding;
		this.searchNearest = searchNearest;
		this.progressListener = progressListener;

		// The depth grows by one for each factor of 4 in the colour count. For 256 colours,
		// maximum goes 256, 64, 16, 4, 1, 0, which gives maxDepth 6, then 5 after the decrement
		// below.
		int maximum = maxColors;
		for (maxDepth = 1; maximum != 0;) {
			maximum /= 4;
			maxDepth++;
		}
		if (maxDepth > 1) {
			maxDepth--;
		}
		// The depth is clamped to 2..8 because each level halves the 0..255 range around the node
		// centre.
		if (maxDepth > 8) {
			maxDepth = 8;
		} else if (maxDepth < 2) {
			maxDepth = 2;
		}
		root = new OctreeNode(this);
	}

	final void buildTree() {
		int imageWidth = sourceImage.getWidth();
		int imageHeight = sourceImage.getHeight();
		int pixelIndex;
		int scanLine[] = new int[imageWidth];
		int redBit = 0;
		int greenBit = 0;
		int blueBit = 0;
		int alphaBit = 0;

		if (progressListener != null) {
			progressListener.setProgress(0L);
			progressListener.setTotal(imageHeight);
		}

		for (int currentLine = 0; currentLine < imageHeight; currentLine++) {
			sourceImage.getRGB(scanLine, 0, imageWidth, 0, currentLine,
					imageWidth, 1);

			for (pixelIndex = 0; pixelIndex < imageWidth; pixelIndex++) {
				int red = (0xFF & (scanLine[pixelIndex] >> 16));
				int green = (0xFF & (scanLine[pixelIndex] >> 8));
				int blue = (0xFF & scanLine[pixelIndex]);
				int alpha = scanLine[pixelIndex] >>> 24;
				OctreeNode node;

				// This is checked before every pixel. Once the node count passes leafFolding, the
				// deepest level is folded into its parents and later pixels stop one level higher.
				if (nodeCount > leafFolding) {
					root.pruneDeepest();
					maxDepth--;
				}

				node = root;

				if (argb) {
					for (int level = 1; level <= maxDepth; level++) {
						// The child index takes bit 0 when red is above the node centre, bit 1 for
						// green and bit 2 for blue. In ARGB mode bit 3 is for alpha, which is why
						// there are 16 children.
						redBit = (red > node.red ? 1 : 0);
						greenBit = (green > node.green ? 1 : 0);
						blueBit = (blue > node.blue ? 1 : 0);
						alphaBit = (alpha > node.alpha ? 1 : 0);
						int leafIndex = redBit | (greenBit << 1) | (blueBit << 2)
								| (alphaBit << 3);

						if (node.children[leafIndex] == null) {
							new OctreeNode(node, leafIndex, level);
						}
						node = node.children[leafIndex];
						// Every node on the path gets the weight for its level, so nodes on busy
						// paths get heavy and survive reducePalette longer.
						node.weight += PaletteMapper.levelWeights[level];
					}
				} else {
					for (int level = 1; level <= maxDepth; level++) {
						redBit = (red > node.red ? 1 : 0);
						greenBit = (green > node.green ? 1 : 0);
						blueBit = (blue > node.blue ? 1 : 0);
						int leafIndex = redBit | (greenBit << 1) | (blueBit << 2);

						if (node.children[leafIndex] == null) {
							new OctreeNode(node, leafIndex, level);
						}
						node = node.children[leafIndex];
						node.weight += PaletteMapper.levelWeights[level];
					}
				}

				// Only the node where the descent ends holds the count and colour sums.
				// assignPaletteEntry later averages them.
				node.pixels++;
				node.rsum += red;
				node.gsum += green;
				node.bsum += blue;
				node.asum += alpha;
			}
			if (progressListener != null) {
				progressListener.advance(1);
			}
		}
	}

	final void reducePalette() {
		// Each pass recounts paletteSize and removes every node whose weight is at or below level.
		// The smallest surviving weight becomes the next threshold, so each pass drops at least
		// the lightest nodes.
		for (long level = 1L; paletteSize > maxColors;) {
			paletteSize = 0;
			level = root.pruneLeaves(level, Integer.MAX_VALUE);
		}
	}

}
