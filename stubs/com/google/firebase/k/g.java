// Stand-in for the value encoder context of the Firebase encoders library, under the short name
// that com.google.firebase.k.i.d_2 uses.
package com.google.firebase.k;

import java.io.IOException;

/** What a value encoder writes its single value to. */
public interface g {
    /** Writes a string value. */
    g d(String value) throws IOException;

    /** Writes a boolean value. */
    g e(boolean value) throws IOException;
}
