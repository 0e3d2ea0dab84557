// Stand-in for the org.webrtc library: StatsReport (one named set of statistics values).
package org.webrtc;

public class StatsReport {
	public static class Value {
		public final String name;
		public final String value;

		Value(String name, String value) {
			this.name = name;
			this.value = value;
		}

		@Override
		public String toString() {
			return name + ": " + value;
		}
	}

	public final String id;
	public final String type;
	public final double timestamp;
	public final Value[] values;

	StatsReport(String id, String type, double timestamp, Value[] values) {
		this.id = id;
		this.type = type;
		this.timestamp = timestamp;
		this.values = values;
	}

	/** The estimated receive bandwidth in bit/s: "0" when no media comes in, "" when this report has none. */
	public String toGoogAvailableReceiveBandwidth() {
		for (Value v : values) {
			if (v.name.equals("googAvailableReceiveBandwidth")) {
				return v.value;
			}
		}
		return "";
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("id: " + id + ", type: " + type + ", timestamp: " + timestamp
				+ ", values: ");
		for (Value v : values) {
			sb.append(v).append(", ");
		}
		return sb.toString();
	}
}
