// Stand-in for the missing IDE framework: ConfigMenuAction.
package com.quatafen.ide.common;

public abstract class ConfigMenuAction {
}
