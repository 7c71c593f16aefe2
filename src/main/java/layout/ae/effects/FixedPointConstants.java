/*
 * Holds one public, mutable static float scale factor.
 */
package layout.ae.effects;

public class FixedPointConstants {
    // 10 / 65536
    static public float scale = 0.00015258789f;

}
