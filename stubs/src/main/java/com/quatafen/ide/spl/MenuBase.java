// Stand-in for the missing IDE framework: MenuBase.
package com.quatafen.ide.spl;

import com.quatafen.ide.common.AppMenu;

public abstract class MenuBase extends AppMenu {
}
