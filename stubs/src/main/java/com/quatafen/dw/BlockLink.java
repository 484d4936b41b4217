// Stand-in for the missing calculation engine: a chain of blocks of a composite table file (the stand-in
// reads no composite table files).
package com.quatafen.dw;

public class BlockLink {
}
