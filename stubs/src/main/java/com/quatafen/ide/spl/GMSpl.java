// Stand-in for the missing IDE framework: GMSpl.
package com.quatafen.ide.spl;

import com.quatafen.ide.common.GM;

public class GMSpl extends GM {
}
