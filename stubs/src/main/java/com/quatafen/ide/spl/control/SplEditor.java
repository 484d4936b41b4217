// Stand-in for the missing IDE framework: SplEditor.
package com.quatafen.ide.spl.control;

public class SplEditor {
}
