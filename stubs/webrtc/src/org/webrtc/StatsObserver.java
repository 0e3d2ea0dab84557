// Stand-in for the org.webrtc library: StatsObserver (receives the reports of PeerConnection.getStats).
package org.webrtc;

public interface StatsObserver {
	public void onComplete(StatsReport[] reports);
}
