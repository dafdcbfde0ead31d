/*
 * A mutable flag telling whether data collection is enabled.
 */
package heartbeat

class HeartbeatInfo(var dataCollectionEnabled: Boolean)
