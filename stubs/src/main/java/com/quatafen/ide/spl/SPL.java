// Stand-in for the missing IDE framework: SPL.
package com.quatafen.ide.spl;

public class SPL extends IDEBase {
}
