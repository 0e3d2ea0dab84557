// Stand-in for the org.webrtc library: SdpObserver (results of creating and setting session descriptions).
package org.webrtc;

public interface SdpObserver {
	public void onCreateSuccess(SessionDescription sdp);

	public void onSetSuccess();

	public void onCreateFailure(String error);

	public void onSetFailure(String error);
}
