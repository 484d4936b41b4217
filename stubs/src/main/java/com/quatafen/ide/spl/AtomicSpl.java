// Stand-in for the missing IDE framework: AtomicSpl.
package com.quatafen.ide.spl;

import com.quatafen.ide.common.IAtomicCmd;

public class AtomicSpl implements IAtomicCmd {
}
