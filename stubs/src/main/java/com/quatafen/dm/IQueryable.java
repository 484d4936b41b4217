// Stand-in for the missing calculation engine: marks objects a query can be run against.
package com.quatafen.dm;

public interface IQueryable {
}
