// Stand-in for the missing IDE framework: SplEditorEE.
package com.quatafen.ide.spl.control;

public class SplEditorEE extends SplEditor {
}
