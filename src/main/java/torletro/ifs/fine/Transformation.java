package torletro.ifs.fine;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Diese Klasse enthält alle benötigten Daten, um eine affine Transformation auf Punkte anzuwenden.
 *
 */
@SuppressWarnings("Duplicates")
public class Transformation implements Serializable {
    private static final long serialVersionUID = 6141897257957371035L;
    /**
     * The linear part maps a point (px, py) to (a*px + c*py, b*px + d*py); transform then adds the
     * offset (x, y).
     */
    float a = 1; // Matrix in der Form
    float b = 0; // (a c)
    float c = 0; // (b d)
    float d = 1;

    float x = 0; // Offset
    float y = 0;

    float color = 0;

    // Secondary values that cache the others
    double fixX;
    /**
     * Direct writes to a, b, c, d, x or y do not update these cached values. scale reads fixX and
     * fixY from this cache, while shift and updateSecondaryValues recompute them from the matrix
     * and offset.
     */
    double fixY;
    /**
     * After updateSecondaryValues or setTo, scaxis lies in [0, π], rot in [0, 2π], and scx is
     * never smaller than scy.
     */
    double scaxis;
    double scx;
    double scy;
    double rot;

    public Transformation() {
        // Default: no changes, but random color
        color = (float) Math.random();
    }

    /**
     * Create from the user-friendly parameters rotation, scale and fixed point
     */
    static Transformation create(float rot, float scaxis, float scx, float scy, float x, float y) {
        Transformation r = new Transformation();
        // setTo must run first because setFixedPoint derives the offset from a, b, c and d.
        r.setTo(rot, scaxis, scx, scy);
        r.setFixedPoint(x, y);
        return r;
    }

    /**
     * Create from the user-friendly parameters rotation, scale and fixed point. Set the color
     */
    static Transformation create(float rot, float scaxis, float scx, float scy, float x, float y, float color) {
        Transformation r = create(rot, scaxis, scx, scy, x, y);
        r.color = color;
        return r;
    }

    /**
     * Creates an interpolation between two Transformations m and n, with the distance parameter a (0 gives m, 1 gives n).
     *
     * rotRot adds that many full turns to the rotation of n, scaxisRot adds that many half turns to the scale axis of n before interpolating.
     */
    static Transformation interpolate(Transformation m, Transformation n, float a, int rotRot, int scaxisRot) {
        float z = 1 - a;
        // Calculate the synchronized self-rotations
        float scaxis = (float) (m.getScaleAxis() * z + (n.getScaleAxis() + Math.PI * scaxisRot) * a);
        float rot = (float) (m.getRotation() * z + (n.getRotation() + Math.PI * 2 * rotRot) * a);
        return create(rot, scaxis, m.getScaleX() * z + n.getScaleX() * a, m.getScaleY() * z + n.getScaleY() * a,
            m.getFixX() * z + n.getFixX() * a, m.getFixY() * z + n.getFixY() * a, m.getColor() * z + n.getColor() * a);
    }

    /**
     * Erzeugt aus einem String mit den Daten die Transformation. Die Daten bestehen aus den Kennungen "Transform" und "Fixpoint" und "Color" der
     * der Reihe nach folgenden zwei Klammeroperanden. Wobei der zweite zwei Zahlen enthält. Getrennt durch Semikolon + Optional, davon abgesetzt:
     * Color.
     *
     * @param s Der String
     * @return Die aus dem String extrahierte Transformation
     */
    static Transformation restore(String s) {
        String ts = "Transform=((";
        int i = s.indexOf(ts);
        if (i == -1)
            throw new IllegalArgumentException("'Transform=((' not found");
        i += ts.length();
        // The delimiters split "((a;c);(b;d))" into single numbers, read in the order toString
        // writes them: a, c, b, d.
        StringTokenizer st = new StringTokenizer(s.substring(i), ")(;, ");
        Transformation r = new Transformation();
        r.a = Float.parseFloat(st.nextToken());
        r.c = Float.parseFloat(st.nextToken());
        r.b = Float.parseFloat(st.nextToken());
        r.d = Float.parseFloat(st.nextToken());
        ts = "Fixpoint=(";
        i = s.indexOf(ts);
        if (i == -1)
            throw new IllegalArgumentException("'Fixpoint=(' not found");
        i += ts.length();
        st = new StringTokenizer(s.substring(i), ")(;, ");
        // This must run after the matrix is parsed, since the offset is computed from it.
        r.setFixedPoint(Float.parseFloat(st.nextToken()), Float.parseFloat(st.nextToken()));
        ts = "Color=";
        // Color is optional. Without it a random color is chosen, as in the constructor.
        i = s.indexOf(ts);
        if (i != -1) {
            i += ts.length();
            st = new StringTokenizer(s.substring(i), ")(;, ");
            r.color = Float.parseFloat(st.nextToken());
        } else
            r.color = (float) Math.random();
        // This recomputes fixX and fixY from the offset, so in float they may differ slightly from
        // the parsed values.
        r.updateSecondaryValues();
        return r;

    }

    private static final int POS_HILLCLIMB_MAX_ITERS = 300;

    /**
     * Computes the secondary values (fixed point, rotation, scale axis and scale factors) from the primary values (a, b, c, d, x, y).
     */
    void updateSecondaryValues() {
        fixX = getFixX();
        fixY = getFixY();
        double elmax = Math.PI / 2;
        double scaxinc = Math.PI / 4;
        // The search starts at angle π/2, the unit vector (0, 1), whose image is (c, d).
        double lenq = c * c + d * d;
        // Hill climbing for the direction of maximum stretching
        for (int i = 0; i < POS_HILLCLIMB_MAX_ITERS; i++) {
            double x = Math.cos(elmax + scaxinc);
            double y = Math.sin(elmax + scaxinc);
            double tx = x * a + y * c;
            double ty = x * b + y * d;
            double lenq2 = tx * tx + ty * ty;
            if (lenq2 > lenq) {
                lenq = lenq2;
                elmax += scaxinc;
            } else if (lenq2 == lenq) {
                // Even if those values are "very near", it might be that they're exactly the same.
                // Have another look at this spot, but not above
                x = Math.cos(elmax + scaxinc / 2);
                y = Math.sin(elmax + scaxinc / 2);
                tx = x * a + y * c;
                ty = x * b + y * d;
                lenq = tx * tx + ty * ty;
                elmax += scaxinc / 2;
                scaxinc *= 0.75;
            } else {
                // Otherwise the search steps the other way and takes that length as the new
                // reference.
                x = Math.cos(elmax - scaxinc);
                y = Math.sin(elmax - scaxinc);
                tx = x * a + y * c;
                ty = x * b + y * d;
                lenq = tx * tx + ty * ty;
                elmax -= scaxinc;
            }
            scaxinc *= 0.75;
        }
        // scx is the largest stretch found and scy the stretch of the perpendicular direction
        // (-sin, cos).
        scx = (float) Math.sqrt(lenq);
        float x = -(float) Math.sin(elmax);
        float y = (float) Math.cos(elmax);
        float tx = x * a + y * c;
        float ty = x * b + y * d;
        lenq = tx * tx + ty * ty;
        scy = (float) Math.sqrt(lenq);
        // Probably in the other direction than (x, y)
        // Transform with rotation 0
        float cos = (float) Math.cos(elmax);
        float sin = (float) Math.sin(elmax);
        float x2 = a * cos + c * sin;
        float y2 = b * cos + d * sin;
        // The rotation is the angle between the stretch axis and its image, normalized into [0,
        // 2π] below.
        rot = (float) (elmax - Math.atan2(y2, x2));
        while (rot < 0)
            rot += Math.PI * 2;
        while (rot > Math.PI * 2)
            rot -= Math.PI * 2;
        // The scale axis has no direction, so it is reduced modulo a half turn into [0, π].
        scaxis = (float) (elmax - rot);
        while (scaxis > Math.PI)
            scaxis -= Math.PI;
        while (scaxis < 0)
            scaxis += Math.PI;
    }

    /**
     * Diese Methode setzt das Objekt auf eine Rotation um rot und eine Skalierung um scx bzw. scy bezüglich der Achse in der Richtung scaxis.
     *
     * @param rot Rotationswinkel
     * @param scaxis Richtung der Skalierungsachse
     * @param scx Skalierungsfaktor (der größere der beiden wird verwendet)
     * @param scy Skalierungsfaktor (der kleinere der beiden wird verwendet)
     */
    void setTo(double rot, double scaxis, double scx, double scy) {
        // This keeps scx as the larger factor, the same convention updateSecondaryValues produces.
        if (scx < scy) {
            double h = scx;
            scx = scy;
            scy = h;
        }
        while (scaxis > Math.PI)
            scaxis -= Math.PI;
        while (scaxis < 0)
            scaxis += Math.PI;
        this.rot = rot;
        this.scaxis = scaxis;
        this.scx = scx;
        this.scy = scy;
        // x, y, fixX and fixY are left untouched here. The offset must be set again with
        // setFixedPoint for the fixed point to stay fixed.
        double _a = Math.cos(rot);
        double _c = Math.sin(rot);
        double _b = -_c;
        double _d = _a;
        double cos = Math.cos(scaxis);
        double sin = Math.sin(scaxis);
        double cos2 = cos * cos;
        double dsc = scx - scy;
        double sincos = sin * cos;
        // The symmetric matrix (a_ c_; b_ d_) scales by scx along (cos, sin) and by scy across it,
        // and is then combined with the rotation. Example: rot 0, scaxis 0, scx 2 and scy 1 give a
        // = 2, b = c = 0, d = 1.
        double a_ = scy + dsc * cos2;
        double b_ = sincos * dsc;
        double c_ = b_;
        double d_ = scx - dsc * cos2;
        a = (float) (_a * a_ + _b * c_);
        b = (float) (_a * b_ + _b * d_);
        c = (float) (_c * a_ + _d * c_);
        d = (float) (_c * b_ + _d * d_);

    }

    /**
     * Diese Methode setzt den Fixpunkt der Transformation auf (x_, y_)
     *
     * @param x_
     * @param y_
     */
    void setFixedPoint(double x_, double y_) {
        // This solves fixed = M·fixed + offset for the offset. Example: a = d = 0.5, b = c = 0 and
        // fixed point (2, 4) give x = 1, y = 2, and indeed 0.5·2 + 1 = 2.
        x = (float) ((1 - a) * x_ - c * y_);
        y = (float) ((1 - d) * y_ - b * x_);
        fixX = x_;
        fixY = y_;
    }

    /**
     * Diese Methode multipliziert dieses Transformationoffsetobjekt mit einer anderen Transformation. Es wird also die Kompositon Q(P(x)) gebildet,
     * wobei P dieses Objekt ist.
     *
     * @param m
     */
    public void multiply(Transformation m) {
        // Temporaries are needed because each new value reads the old a, b, c, d, x and y. The
        // result applies this transformation first and m second; color stays unchanged.
        float a_ = a * m.a + b * m.c;
        float b_ = a * m.b + b * m.d;
        float c_ = c * m.a + d * m.c;
        float d_ = c * m.b + d * m.d;
        float x_ = x * m.a + y * m.c + m.x;
        float y_ = x * m.b + y * m.d + m.y;
        a = a_;
        b = b_;
        c = c_;
        d = d_;
        x = x_;
        y = y_;
        updateSecondaryValues();
    }

    /**
     * Diese Methode wendet die Transformationoffsetmatrix auf einen Punkt p an.
     *
     * @param p
     */
    public void transform(Point p) {
        // p.x is overwritten before p.y is computed, so its old value is kept here.
        float vx = p.x;
        p.x = vx * a + p.y * c + x;
        p.y = vx * b + p.y * d + y;
        // Each application pulls the point color halfway toward this color: under color 1, a point
        // color of 0 becomes 0.5, then 0.75.
        p.c = (p.c + color) / 2;
    }

    /**
     * Diese Methode skaliert den Fixpunkt um factor.
     *
     * @param factor
     */
    public void scale(float factor) {
        // This uses the cached fixX and fixY rather than recomputing them from the matrix.
        setFixedPoint(fixX * factor, fixY * factor);
    }

    /**
     * Diese Methode verschiebt den Fixpunkt um x_ und y_.
     *
     * @param x_
     * @param y_
     */
    public void shift(float x_, float y_) {
        setFixedPoint(getFixX() + x_, getFixY() + y_);
    }

    /**
     * Diese Methode erstellt von dieser Transformation eine exakte Kopie und liefert eine Referenz darauf zurück.
     *
     * @return Eine Kopie dieser Transformation
     */
    public Transformation copy() {
        Transformation r = new Transformation();
        r.a = a;
        r.b = b;
        r.c = c;
        r.d = d;
        r.x = x;
        r.y = y;
        r.fixX = fixX;
        r.fixY = fixY;
        r.color = color;
        r.rot = rot;
        r.scaxis = scaxis;
        r.scx = scx;
        r.scy = scy;
        return r;
    }

    /**
     * Diese Methode gibt eine Transformationobject zurück, das dieses Transformationobject umkehrt.
     *
     * @return Eine Referenz auf die resultierende Transformationoffsetmatrix
     */
    public Transformation inverse() {
        // The inverse keeps the random color from its constructor; this object's color is not
        // carried over.
        Transformation r = new Transformation();
        // A zero determinant makes the entries infinite or NaN.
        float det = a * d - b * c;
        r.a = d / det;
        r.b = -b / det;
        r.c = -c / det;
        r.d = a / det;
        r.x = (c * y - d * x) / det;
        r.y = (b * x - a * y) / det;
        r.updateSecondaryValues();
        return r;
    }

    float getFixY() {
        // The denominator equals (1-a)(1-d) - bc, the determinant of I - M. It is zero when M
        // leaves some direction unchanged, for example the default identity, and the result is
        // then infinite or NaN.
        return (b * x + y * (1 - a)) / (a * (d - 1) - c * b - d + 1);
    }

    float getFixX() {
        return (c * y - x * (d - 1)) / (a * (d - 1) - c * b - d + 1);
    }

    float getScaleAxis() {
        return (float) scaxis;
    }

    float getRotation() {
        return (float) rot;
    }

    float getScaleX() {
        return (float) scx;
    }

    float getScaleY() {
        return (float) scy;
    }

    Set<Point> transformCopy(Set<Point> s, Set<Point> r) {
        Iterator<Point> i = s.iterator();
        while (i.hasNext()) {
            Point p = i.next();
            // Each point is copied, so the input set stays unchanged. Results are added to r,
            // which is also returned.
            Point c = new Point(p);
            this.transform(c);
            r.add(c);
        }
        return r;
    }

    /**
     * Erzeugt eine String-Repräsentation dieses Objekts.
     *
     * @return Die String-Repräsentation
     */
    @Override
    public String toString() {
        // This format must stay in step with restore: entries in the order a, c, b, d, then
        // Fixpoint and Color.
        return "Matrix: Transform=((" + a + ";" + c + ");(" + b + ";" + d + ")) " + "Fixpoint=(" + fixX + ";" + fixY + ") Color=" + color;
    }

    /**
     * @return the color
     */
    public float getColor() {
        return color;
    }

    /**
     * @param color the color to set
     */
    public void setColor(float color) {
        this.color = color;
    }

}
