// Stand-in for the data encoder type of the Firebase encoders library, under the short name that
// com.google.firebase.k.i.d_2 uses.
package com.google.firebase.k;

import java.io.IOException;
import java.io.Writer;

/** Turns an object into its encoded text. */
public interface a {
    /** Returns the encoding of obj. */
    String a(Object obj);

    /** Writes the encoding of obj to writer. */
    void b(Object obj, Writer writer) throws IOException;
}
