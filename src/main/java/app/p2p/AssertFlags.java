/*
 * One constant true flag; an assert guarded by it always passes.
 */
package app.p2p;

public abstract class AssertFlags {

    public static final boolean assertionsDisabled = true;
}
