// Stand-in for the missing IDE framework: GVSpl.
package com.quatafen.ide.spl;

import com.quatafen.ide.common.GV;

public class GVSpl extends GV {
}
