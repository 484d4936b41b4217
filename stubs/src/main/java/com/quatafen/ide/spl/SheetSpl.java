// Stand-in for the missing IDE framework: SheetSpl.
package com.quatafen.ide.spl;

import com.quatafen.ide.common.IPrjxSheet;

public class SheetSpl extends IPrjxSheet {
}
