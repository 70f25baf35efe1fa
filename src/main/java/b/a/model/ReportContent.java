/*
 * Kinds of content a report can include, as serializable constants.
 */
package b.a.model;

import java.io.Serializable;

public enum ReportContent implements Serializable {
   SAMPLE_DATA,
   SAMPLE_DATA2,
   PICTURE,
   PIPE_PATH,
   GRAPH_BIG,
   COMMENT,
   SPECTROGRAM,
}
