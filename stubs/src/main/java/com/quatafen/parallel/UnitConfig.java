// Stand-in for the missing calculation engine: the configuration of a node server.
package com.quatafen.parallel;

public class UnitConfig {
}
