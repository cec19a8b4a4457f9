final class OctreeNode {

    /*
     * Reference to the parent node
     */
    public OctreeNode parent;

    /*
     * Child nodes
     */
    public OctreeNode[] children;

    /*
     * Node level (0-8)
     */
    public int level;

    /*
     * The number of added pixels to this node
     */
    public int pixels;

    /*
     * Color sums for this node
     */
    public int rsum, gsum, bsum, asum;

    /*
     * The red center value of this node
     */
    public int red;

    /*
     * The green center value of this node
     */
    public int green;

    /*
     * The blue center value of this node
     */
    public int blue;

    /*
     * The alpha center value of this node
     */
    public int alpha;

    /*
     * The palette index of this node
     */
    public int paletteIndex;

    /*
     * Accumulated weight of the pixels that passed through this node
     */
    public long weight;

    /*
     * This node's child index
     */
    public int childIndex;

    /*
     * How many children currently have?
     */
    public int childCount;

    /*
     * The quantizer used to build this octree
     */
    public OctreeQuantizer quantizer;

    /**
     * Root node constructor
     */
    OctreeNode(OctreeQuantizer quantizer) {
        this.quantizer = quantizer;
        // The root is its own parent, and toString relies on this to tell it apart.
        parent = this;
        children = new OctreeNode[quantizer.argb ? 16 : 8];
        childIndex = 0;
        level = 0;
        // The root gets the largest int weight, so it is never below a reducePalette threshold
        // while other nodes remain.
        weight = Integer.MAX_VALUE;
        // Centres start at the middle of 0..255.
        red = 128;
        green = 128;
        blue = 128;
        alpha = 128;
    }

    /**
     * Child node constructor, registers itself with the parent
     */
    OctreeNode(OctreeNode parent, int index, int level) {
        quantizer = parent.quantizer;
        this.parent = parent;
        children = new OctreeNode[quantizer.argb ? 16 : 8];
        childIndex = index;
        this.level = level;
        // nodeCount counts every node created, not only the deepest ones.
        quantizer.nodeCount++;
        if (level == quantizer.maxDepth) {

            /*
             * We are at the leaf level, so we just added a leaf (pixel)
             */

            quantizer.paletteSize++;
        }
        parent.childCount++;
        parent.children[index] = this;
        // The offset from the parent centre halves with each level: 64 at level 1, 32 at level 2,
        // down to 0 at level 8. For example, child index 1 at level 1 gets red 192 and green, blue
        // and alpha 64.
        int offset = (1 << (8 - level)) / 2;
        red = parent.red + ((index & 1) > 0 ? offset : -offset);
        green = parent.green + ((index & 2) > 0 ? offset : -offset);
        blue = parent.blue + ((index & 4) > 0 ? offset : -offset);
        alpha = parent.alpha + ((index & 8) > 0 ? offset : -offset);
    }

    /**
     * The node's pixel count and sums move into the parent, so the parent then stands for those
     * pixels. After this the node holds no quantizer or parent and must not be used.
     */
    private void detach() {
        parent.childCount--;
        parent.pixels += pixels;
        parent.rsum += rsum;
        parent.gsum += gsum;
        parent.bsum += bsum;
        parent.asum += asum;
        parent.children[childIndex] = null;
        quantizer.nodeCount--;
        quantizer = null;
        parent = null;
    }

    /**
     * This runs post-order, so children fold into this node before the node itself is tested. It
     * returns the smallest weight among nodes that stay. Surviving nodes that hold pixels are
     * counted into paletteSize.
     */
    final long pruneLeaves(long level, long minimum) {
        if (childCount != 0) {
            for (int k = 0; k < children.length; k++) {
                if (children[k] != null) {
                    minimum = children[k].pruneLeaves(level, minimum);
                }
            }
        }

        if (weight <= level) {
            detach();
        } else {
            if (pixels != 0) {
                quantizer.paletteSize++;
            }
            if (weight < minimum) {
                minimum = weight;
            }
        }

        return minimum;
    }

    /**
     * Removes every node at the current maxDepth. The caller must lower maxDepth afterwards.
     */
    final void pruneDeepest() {
        if (childCount != 0) {
            for (int k = 0; k < children.length; k++) {
                if (children[k] != null) {
                    children[k].pruneDeepest();
                }
            }
        }

        if (level == quantizer.maxDepth) {
            detach();
        }
    }

    /**
     * Searches the whole tree, not just the matching branch. Palette indices must already be
     * assigned, and best.bestDistance must start high enough to be beaten.
     */
    final void findNearest(int red, int green, int blue, int alpha,
            NearestMatch best) {
        if (childCount != 0) {
            for (int k = 0; k < children.length; k++) {
                if (children[k] != null) {
                    children[k].findNearest(red, green, blue, alpha, best);
                }
            }
        }

        if (pixels != 0) {

            /*
             * We are at the leaf level
             */

            int color = quantizer.palette[paletteIndex];

            // Each colour difference, from -255 to 255, is offset by 255 so it indexes squareTable
            // at 0..510.
            int distance = (quantizer.argb ? (PaletteMapper.squareTable[255
                    + ((0xFF & (color >> 16)) - red)]
                    + PaletteMapper.squareTable[255
                            + ((0xFF & (color >> 8)) - green)]
                    + PaletteMapper.squareTable[255 + ((color & 0xFF) - blue)]
                    + PaletteMapper.squareTable[255 + ((color >>> 24) - alpha)])
                    : (PaletteMapper.squareTable[255
                            + ((0xFF & (color >> 16)) - red)]
                            + PaletteMapper.squareTable[255
                                    + ((0xFF & (color >> 8)) - green)]
                            + PaletteMapper.squareTable[255
                                    + ((color & 0xFF) - blue)]));

            if (distance < best.bestDistance) {
                best.bestDistance = distance;
                best.bestIndex = paletteIndex;
            }
        }
    }

    final void assignPaletteEntry() {
        if (childCount != 0) {
            for (int k = 0; k < children.length; k++) {
                if (children[k] != null) {
                    children[k].assignPaletteEntry();
                }
            }
        }

        /*
         * Assign palette entry if we are at the leaf level
         */

        if (pixels != 0) {
            // This is a rounded average: the sum of 7 over 2 pixels gives (7 + 1) / 2 = 4.
            int r = (rsum + (pixels >> 1)) / pixels;
            int g = (gsum + (pixels >> 1)) / pixels;
            int b = (bsum + (pixels >> 1)) / pixels;
            int a = (asum + (pixels >> 1)) / pixels;

            // paletteSize must be reset to 0 before this traversal. Entries are filled in tree
            // order, and palette must have room for every node that holds pixels.
            quantizer.palette[quantizer.paletteSize] = ((a & 0xFF) << 24)
                    | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
            paletteIndex = quantizer.paletteSize++;
        }
    }

    @Override
    public final String toString() {
        StringBuffer s = new StringBuffer();

        if (parent == this) {
            s.append("root");
        } else {
            s.append("node");
        }

        s.append(' ').append(level).append(' ');
        s.append('[').append(red).append(',').append(green).append(',')
                .append(blue).append(']');
        return new String(s);
    }

}
