// Stand-in for the missing IDE framework: GVSE.
package com.quatafen.ide.common;

public class GVSE {
}
