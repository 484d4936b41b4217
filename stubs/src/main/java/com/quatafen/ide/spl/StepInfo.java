// Stand-in for the missing IDE framework: StepInfo.
package com.quatafen.ide.spl;

public class StepInfo {
}
