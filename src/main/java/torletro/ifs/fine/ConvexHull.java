package torletro.ifs.fine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Convex hull by the monotone chain: the points sorted by x and y, then the hull walked along one side and back
 */
public class ConvexHull {

/** Corner points of the convex hull of the given points, which keep their coordinates */
public static List<Point> makeCHull(Set<Point> points) {
	TreeSet<Point> distinct = new TreeSet<Point>(Point.xyComparator);
	distinct.addAll(points);
	List<Point> sorted = new ArrayList<Point>(distinct);
	if (sorted.size() < 3)
		return sorted;
	List<Point> hull = new ArrayList<Point>();
	for (int side = 0; side < 2; side++) {
		int start = hull.size();
		for (Point p : sorted) {
			while (hull.size() >= start + 2
					&& cross(hull.get(hull.size() - 2), hull.get(hull.size() - 1), p) <= 0)
				hull.remove(hull.size() - 1);
			hull.add(p);
		}
		hull.remove(hull.size() - 1);/*first point of the other side*/
		Collections.reverse(sorted);
	}
	return hull;
}

/** z of (a - o) x (b - o): positive for a left turn */
static double cross(Point o, Point a, Point b) {
	return (double) (a.x - o.x) * (b.y - o.y) - (double) (a.y - o.y) * (b.x - o.x);
}
}
