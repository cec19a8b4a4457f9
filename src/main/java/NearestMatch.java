/**
 * Holds the running best result of OctreeNode.findNearest.
 */
final class NearestMatch {
	/*
	 * The best distance to the requested color
	 */
	public int bestDistance;

	/*
	 * The best palette index
	 */
	public int bestIndex;
}
