// Stand-in for the missing IDE framework: Esprocx.
package com.quatafen.ide.spl;

public class Esprocx {
}
