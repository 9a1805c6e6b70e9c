/*
 * An ArrayList of String under its own type name, created either empty or as a copy of a given
 * collection.
 */
package org.draberen.common.db.type;

import java.util.ArrayList;
import java.util.Collection;

public class ListString extends ArrayList<String> {
    public ListString() {
    }

    public ListString(Collection<? extends String> collection) {
        super(collection);
    }
}
