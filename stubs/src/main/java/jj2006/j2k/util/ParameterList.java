// Stand-in for JJ2000 (jj2006 build) jj2006.j2k.util.ParameterList (written from the project's callers).
package jj2006.j2k.util;

import java.util.Properties;

/**
 * The decoder options, name to value, with an optional list of defaults behind them (a lookup that
 * misses here asks the defaults). The decoder stages read them when they are built.
 */
public class ParameterList extends Properties {

    private static final long serialVersionUID = 1L;

    /** An empty list without defaults. */
    public ParameterList() {
        super();
    }

    /** An empty list backed by the given defaults. */
    public ParameterList(ParameterList defaults) {
        super(defaults);
    }
}
