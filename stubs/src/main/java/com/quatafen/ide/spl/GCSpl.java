// Stand-in for the missing IDE framework: GCSpl.
package com.quatafen.ide.spl;

import com.quatafen.ide.common.GC;

public class GCSpl extends GC {
}
