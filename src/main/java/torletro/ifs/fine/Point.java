/*
 * A mutable point holding x, y, a colour coordinate and an angle theta, with two orderings:
 * natural order by ascending theta, and xyComparator by descending x then descending y. The copy
 * constructor uses setAll, which copies all four fields.
 */
package torletro.ifs.fine;

import java.util.Comparator;

public class Point implements Comparable<Point> {
	public float x;
	public float y;
	public float c;/*color coordinate [0,1]*/
	public double theta;/*argument of position*/

	public Point() {
	}
	
	public Point(Point p){
		setAll(p);
	}

	@Override
	public int compareTo(Point o) {
		// Returns 1 when this theta is larger, so sorting puts smaller angles first; for example,
		// 0.5 compared with 1.2 gives -1.
		double tdiff = o.theta - theta;
		return tdiff < 0 ? 1 : tdiff == 0 ? 0 : -1;
	}/* of compareTo */

	public static final Comparator<Point> xyComparator = new Comparator<Point>() {
		@Override
		public int compare(Point p1, Point p2) {
			// The larger x comes first and ties fall to the larger y, so (2,1) sorts before (1,5).
			return (p1.x > p2.x ? -1 : (p1.x == p2.x ? (p1.y > p2.y ? -1
					: (p1.y == p2.y ? 0 : 1)) : 1));
		}
	};

	@Override
	public String toString() {
		return new StringBuilder("(").append(x)
			.append(";\t").append(y).append("),\t").append(theta).toString();
	}

	public void setAll(Point p) {
		x = p.x; y = p.y; c = p.c; theta = p.theta;
	}
}
