// Stand-in for the missing IDE framework: CellSetParser.
package com.quatafen.ide.spl.control;

public class CellSetParser {
}
