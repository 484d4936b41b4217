// Stand-in for the missing IDE framework: PopupSpl.
package com.quatafen.ide.spl;

public class PopupSpl {
}
