// Stand-in for the missing IDE framework: ControlUtilsBase.
package com.quatafen.ide.common.control;

public class ControlUtilsBase {
}
