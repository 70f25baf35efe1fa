/*
 * A processing step that takes a double array and returns its output through the holder.
 */
package b.a.process;

import app.api.ResultHolder;

public interface Processor {
    public int apply(ResultHolder<double[]> xatResult, double[] atData);
}
