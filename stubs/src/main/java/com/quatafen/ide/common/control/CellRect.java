// Stand-in for the missing IDE framework: CellRect.
package com.quatafen.ide.common.control;

public class CellRect {
}
