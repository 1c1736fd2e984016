/*
 * Stand-in of the host platform (not its real code): the named parameters of a distributed
 * transaction branch.
 */
package kd.bos.kdtx.common;

import java.util.LinkedHashMap;

public class CommonParam extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;
}
