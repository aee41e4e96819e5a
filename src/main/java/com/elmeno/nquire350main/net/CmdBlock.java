/*
 * Holds an ordered, mutable list of raw command byte arrays.
 */
package com.elmeno.nquire350main.net;

import java.util.ArrayList;
import java.util.List;

public class CmdBlock {
    public List<byte[]> cmds = new ArrayList<byte[]>();
}
