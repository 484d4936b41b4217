// Stand-in for the missing IDE framework: AtomicCell.
package com.quatafen.ide.spl;

import com.quatafen.ide.common.IAtomicCmd;

public class AtomicCell implements IAtomicCmd {
}
