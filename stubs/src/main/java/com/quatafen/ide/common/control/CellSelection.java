// Stand-in for the missing IDE framework: CellSelection.
package com.quatafen.ide.common.control;

public class CellSelection {
}
