/*
 * Pairs a handle with a kind number.
 */
package indexing

class IndexManager(val handle: Any, val kind: Int)
