// Stand-in for the object encoder context of the Firebase encoders library, under a short name
// beside the others that com.google.firebase.k.i.d_2 uses.
package com.google.firebase.k;

import java.io.IOException;

/** What an object encoder writes its fields to. */
public interface e {
    /** Adds the field name with value, which is encoded by whatever encoder its type has. */
    e a(String name, Object value) throws IOException;
}
