/*
 * Holds three public, mutable static int identifiers with fixed starting values.
 */
package app.resources;

public abstract class ResIds {
    public static int idFirst = 2131296379;
    public static int idSecond = 2131296446;
    public static int idThird = 2131296491;
}
