// Stand-in for the missing IDE framework: SplKeyListener.
package com.quatafen.ide.spl.control;

import java.awt.event.KeyAdapter;

public class SplKeyListener extends KeyAdapter {
}
