// Stand-in for the missing IDE framework: IDEBase.
package com.quatafen.ide.spl;

import com.quatafen.ide.common.AppFrame;

public abstract class IDEBase extends AppFrame {
}
