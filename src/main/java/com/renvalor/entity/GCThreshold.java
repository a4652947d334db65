/*
 * Holds a user's max pause and throughput as GCThresholdDAO reads them; fields are set once and
 * have no getters.
 */
package com.renvalor.entity;

public class GCThreshold {

	private int userId;
	private float maxPause;
	private float throughput;

	public GCThreshold(int userId, float maxPause, float throughput) {
		this.userId = userId;
		this.maxPause = maxPause;
		this.throughput = throughput;
	}
}
