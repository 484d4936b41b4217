// Stand-in for the missing IDE framework: FuncListener.
package com.quatafen.ide.spl.control;

public interface FuncListener {
}
