// Stand-in for the missing IDE framework: told when an editor's content changes.
package com.quatafen.ide.common;

public interface EditListener {
	void editChanged(Object newValue);
}
