/*
 * Builds an octree palette from an image once, then maps ARGB pixels to palette indices by walking
 * that tree. The constructor must run buildTree, reducePalette, then size the palette array before
 * assignPaletteEntry fills it from the root. mapColor descends until no child exists, then returns
 * that node's index or, when searchNearest is set, searches from its parent.
 */
import javax.microedition.lcdui.Image;

public final class PaletteMapper
{
	/*
	 * Maps pixel colours to the closest entry of an octree-reduced palette.
	 */
	
	public OctreeQuantizer tree;
	
	public static int[] squareTable; 
	public static int levelWeights[]; 

	static {
		// Entry i + 255 holds i squared, so a difference of -3 reads index 252 and gets 9.
		squareTable = new int[511];
		for (int i = -255; i <= 255; ++i)
			squareTable[i + 255] = i*i;
		levelWeights = new int[9];
		// The weights run from 0x8000 for i = 0 down to 0x80 for i = 8.
		for (int i = 0; i < levelWeights.length; ++i)
			levelWeights[i] = 1 << (15 - i);
	}
	
	public PaletteMapper(Image image, int maxColors, int leafFolding, boolean searchNearest,
			boolean withAlpha, ProgressListener progressListener) { 
		tree = new OctreeQuantizer(image, maxColors, leafFolding, searchNearest, withAlpha, progressListener); 
			
		tree.buildTree(); 
		tree.reducePalette(); 
		
		tree.palette = new int[tree.paletteSize]; 
		// The count is zeroed only after it has sized the array.
		tree.paletteSize = 0; 
		tree.root.assignPaletteEntry();
	}

	public final int mapColor(int pixel)
	{
		final int red = (pixel >> 16) & 0xFF; 
		final int green = (pixel >> 8) & 0xFF; 
		final int blue = pixel & 0xFF; 
    	final int alpha = (pixel >>> 24); 

		OctreeNode node = tree.root; 
		if (tree.argb) 
		{ 
			for (; ; ) 
			{ 
				// Bits pack red, green, blue, alpha from bit 0; only green and blue above gives 6.
				int index = (red > node.red ? 1 : 0) 
				| ((green > node.green ? 1 : 0) << 1) 
				| ((blue > node.blue ? 1 : 0) << 2) 
				| ((alpha > node.alpha ? 1 : 0) << 3); 
				
				if (node.children[index] == null) 
					break; 
	
				node = node.children[index]; 
			} 
		} 
		else 
		{
			for (; ; ) 
			{ 
				int index = (red > node.red ? 1 : 0) 
				| ((green > node.green ? 1 : 0) << 1) 
				| ((blue > node.blue ? 1 : 0) << 2); 
				
				if (node.children[index] == null) 
					break; 
	
				node = node.children[index]; 
			} 
		} 
		
		if (tree.searchNearest) { 
			NearestMatch match = new NearestMatch(); 
			match.bestDistance = Integer.MAX_VALUE; 
			node = node.parent; 
			node.findNearest(red, green, blue, alpha, match); 
			return match.bestIndex; 
		} 
		else 
			return node.paletteIndex; 
	} 
	
	public final int[] getPalette() {
		return tree.palette;
	} 
}
