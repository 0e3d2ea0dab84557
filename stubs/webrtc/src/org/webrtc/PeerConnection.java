// Stand-in for the org.webrtc library: PeerConnection. Keeps its local and remote descriptions, writes an
// offer or an answer from its own streams, reports a host candidate per media section once its local
// description is set and the streams a remote description carries, and gives statistics. No media flows.
package org.webrtc;

import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class PeerConnection {
	/**
	 * Lacks the provisional-answer states HAVE_LOCAL_PRANSWER and HAVE_REMOTE_PRANSWER of the
	 * library's enum.
	 */
	public enum SignalingState {
		STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED
	}

	public enum IceGatheringState {
		NEW, GATHERING, COMPLETE
	}

	/**
	 * Lacks the library's CHECKING, COMPLETED, FAILED and DISCONNECTED states, so here a
	 * connection never fails or drops once connected.
	 */
	public enum IceConnectionState {
		NEW, CONNECTED, CLOSED
	}

	public static class IceServer {
		public final String uri;
		public final String username;
		public final String password;

		public IceServer(String uri, String username, String password) {
			this.uri = uri;
			this.username = username;
			this.password = password;
		}

		@Override
		public String toString() {
			return uri + "[" + username + "]";
		}
	}

	public interface Observer {
		public void onSignalingChange(SignalingState newState);

		public void onIceConnectionChange(IceConnectionState newState);

		public void onIceGatheringChange(IceGatheringState newState);

		public void onIceCandidate(IceCandidate candidate);

		public void onError();

		public void onAddStream(MediaStream stream);

		public void onRemoveStream(MediaStream stream);

		public void onDataChannel(DataChannel dataChannel);
	}

	/** One m= section of a description: its kind, mid, direction, bit rate and the tracks it sends. */
	private static class Section {
		String kind;
		String mid;
		boolean send = true;
		boolean recv = true;
		int bitRateKbps;
		final List<String[]> msids = new LinkedList<String[]>();
	}

	private static final Random RANDOM = new SecureRandom();
	private static final String[] KINDS = { "audio", "video" };
	// RFC 5245 priority of a host candidate of component 1
	private static final long HOST_PRIORITY = (126L << 24) + (65535 << 8) + 255;

	private final PeerConnectionFactory factory;
	private final MediaConstraints constraints;
	private final Observer observer;
	private final List<MediaStream> localStreams = new LinkedList<MediaStream>();
	private Map<String, MediaStream> remoteStreams = new LinkedHashMap<String, MediaStream>();
	private final Map<MediaStreamTrack, Long> ssrcs = new HashMap<MediaStreamTrack, Long>();
	private final List<IceCandidate> remoteCandidates = new LinkedList<IceCandidate>();
	/**
	 * Candidates always name the loopback address, where the library gathers the device's own
	 * interfaces and, through the ICE servers, reflexive and relay addresses.
	 */
	private final String address = InetAddress.getLoopbackAddress().getHostAddress();
	private final int port = 49152 + RANDOM.nextInt(16384);
	private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
	private final String iceUfrag = hex(4);
	private final String icePwd = hex(16);
	private final String key = hex(30);
	private int sessionVersion;
	private SessionDescription localDescription;
	private SessionDescription remoteDescription;
	private List<Section> remoteSections;
	private SignalingState signalingState = SignalingState.STABLE;
	private IceConnectionState iceConnectionState = IceConnectionState.NEW;
	private boolean gathered;

	PeerConnection(PeerConnectionFactory factory, MediaConstraints constraints, Observer observer) {
		this.factory = factory;
		this.constraints = constraints;
		this.observer = observer;
	}

	public synchronized SessionDescription getLocalDescription() {
		return localDescription;
	}

	public synchronized SessionDescription getRemoteDescription() {
		return remoteDescription;
	}

	public void createOffer(SdpObserver sdpObserver, MediaConstraints offerConstraints) {
		create(sdpObserver, SessionDescription.Type.OFFER, offerConstraints);
	}

	public void createAnswer(SdpObserver sdpObserver, MediaConstraints answerConstraints) {
		create(sdpObserver, SessionDescription.Type.ANSWER, answerConstraints);
	}

	private void create(final SdpObserver sdpObserver, final SessionDescription.Type type,
			final MediaConstraints sdpConstraints) {
		factory.post(new Runnable() {
			public void run() {
				String sdp = null;
				String error = null;
				synchronized (PeerConnection.this) {
					if (signalingState == SignalingState.CLOSED) {
						error = "PeerConnection is closed";
					} else if (type == SessionDescription.Type.ANSWER
							&& signalingState != SignalingState.HAVE_REMOTE_OFFER) {
						error = "No remote offer to answer";
					} else {
						sdp = write(type, sdpConstraints);
					}
				}
				if (sdp == null) {
					sdpObserver.onCreateFailure(error);
				} else {
					sdpObserver.onCreateSuccess(new SessionDescription(type, sdp));
				}
			}
		});
	}

	/**
	 * An offer has a section per kind this side sends or asks to receive; an answer has one per
	 * section of the remote offer, sending what the offer receives and receiving what it sends.
	 */
	private String write(SessionDescription.Type type, MediaConstraints sdpConstraints) {
		// Lists one codec per kind, where the library's description offers several for each.
		StringBuilder sb = new StringBuilder();
		line(sb, "v=0");
		line(sb, "o=- " + sessionId + " " + (++sessionVersion) + " IN IP4 " + address);
		line(sb, "s=-");
		line(sb, "t=0 0");
		if (type == SessionDescription.Type.OFFER) {
			for (String kind : KINDS) {
				boolean send = hasLocalTrack(kind);
				String askKey = "OfferToReceive" + Character.toUpperCase(kind.charAt(0)) + kind.substring(1);
				// Only the OfferToReceive keys of the offer constraints are read here, where the
				// library's offer also honours keys such as IceRestart and VoiceActivityDetection.
				boolean recv = send || "true".equals(MediaConstraints.get(sdpConstraints, askKey));
				if (send || recv) {
					section(sb, kind, send, recv);
				}
			}
		} else {
			for (Section offered : remoteSections) {
				section(sb, offered.kind, offered.recv && hasLocalTrack(offered.kind), offered.send);
			}
		}
		return sb.toString();
	}

	private void section(StringBuilder sb, String kind, boolean send, boolean recv) {
		boolean video = kind.equals("video");
		line(sb, "m=" + kind + " " + port + " RTP/SAVPF " + (video ? "100" : "111"));
		line(sb, "c=IN IP4 " + address);
		int bitRate = video && send ? videoBitRateKbps() : 0;
		if (bitRate > 0) {
			line(sb, "b=AS:" + bitRate);
		}
		line(sb, "a=mid:" + kind);
		line(sb, "a=ice-ufrag:" + iceUfrag);
		line(sb, "a=ice-pwd:" + icePwd);
		if ("true".equals(MediaConstraints.get(constraints, "DtlsSrtpKeyAgreement"))) {
			// The fingerprint is a hash of a random string, not of a DTLS certificate as in the
			// library.
			line(sb, "a=fingerprint:sha-256 " + fingerprint(key));
		} else {
			line(sb, "a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:" + key);
		}
		line(sb, "a=" + (send ? (recv ? "sendrecv" : "sendonly") : (recv ? "recvonly" : "inactive")));
		line(sb, "a=rtpmap:" + (video ? "100 VP8/90000" : "111 opus/48000/2"));
		if (!send) {
			return;
		}
		for (MediaStream stream : localStreams) {
			for (MediaStreamTrack track : video ? stream.videoTracks : stream.audioTracks) {
				line(sb, "a=ssrc:" + ssrc(track) + " msid:" + stream.label + " " + track.id);
			}
		}
	}

	private boolean hasLocalTrack(String kind) {
		for (MediaStream stream : localStreams) {
			if (!(kind.equals("video") ? stream.videoTracks : stream.audioTracks).isEmpty()) {
				return true;
			}
		}
		return false;
	}

	private int videoBitRateKbps() {
		int kbps = 0;
		for (MediaStream stream : localStreams) {
			for (VideoTrack track : stream.videoTracks) {
				if (track.source != null) {
					kbps = Math.max(kbps, track.source.bitRateKbps());
				}
			}
		}
		return kbps;
	}

	private long ssrc(MediaStreamTrack track) {
		Long ssrc = ssrcs.get(track);
		if (ssrc == null) {
			ssrc = RANDOM.nextInt() & 0xffffffffL;
			ssrcs.put(track, ssrc);
		}
		return ssrc;
	}

	private static List<Section> parse(String sdp) {
		// Only the leading v=0 is checked, where the library rejects descriptions its full SDP
		// parser cannot read.
		if (sdp == null || !sdp.startsWith("v=0")) {
			throw new IllegalArgumentException("not a session description");
		}
		List<Section> sections = new ArrayList<Section>();
		Section s = null;
		for (String line : sdp.split("\r?\n")) {
			if (line.startsWith("m=")) {
				s = new Section();
				s.kind = line.substring(2, line.indexOf(' '));
				s.mid = s.kind;
				sections.add(s);
			} else if (s == null) {
				continue;
			} else if (line.startsWith("a=mid:")) {
				s.mid = line.substring(6);
			} else if (line.startsWith("b=AS:")) {
				s.bitRateKbps = Integer.parseInt(line.substring(5));
			} else if (line.equals("a=sendonly") || line.equals("a=recvonly") || line.equals("a=inactive")) {
				s.send = line.equals("a=sendonly");
				s.recv = line.equals("a=recvonly");
			} else if (line.startsWith("a=ssrc:") && line.contains(" msid:")) {
				s.msids.add(line.substring(line.indexOf(" msid:") + 6).split(" "));
			}
		}
		return sections;
	}

	/** The state a description of this type, set locally or remotely, leads to; null when not allowed now. */
	private SignalingState next(boolean local, SessionDescription.Type type) {
		if (type == SessionDescription.Type.OFFER) {
			return signalingState != SignalingState.STABLE ? null
					: local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
		}
		SignalingState offered = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
		return signalingState == offered ? SignalingState.STABLE : null;
	}

	public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
		factory.post(new Runnable() {
			public void run() {
				List<Section> sections;
				SignalingState state;
				boolean gather;
				boolean connected;
				synchronized (PeerConnection.this) {
					try {
						sections = parse(sdp.description);
						state = next(true, sdp.type);
					} catch (RuntimeException e) {
						state = null;
						sections = null;
					}
					if (state == null) {
						sdpObserver.onSetFailure("Can't set this local " + sdp.type.canonicalForm() + " in state "
								+ signalingState);
						return;
					}
					signalingState = state;
					localDescription = sdp;
					gather = !gathered;
					gathered = true;
					connected = checkConnected();
				}
				observer.onSignalingChange(state);
				sdpObserver.onSetSuccess();
				if (gather) {
					observer.onIceGatheringChange(IceGatheringState.GATHERING);
					for (int i = 0; i < sections.size(); i++) {
						observer.onIceCandidate(new IceCandidate(sections.get(i).mid, i, "candidate:1 1 udp "
								+ HOST_PRIORITY + " " + address + " " + port + " typ host generation 0"));
					}
					observer.onIceGatheringChange(IceGatheringState.COMPLETE);
				}
				if (connected) {
					observer.onIceConnectionChange(IceConnectionState.CONNECTED);
				}
			}
		});
	}

	public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
		factory.post(new Runnable() {
			public void run() {
				SignalingState state;
				List<MediaStream> added = new LinkedList<MediaStream>();
				List<MediaStream> removed = new LinkedList<MediaStream>();
				boolean connected;
				synchronized (PeerConnection.this) {
					List<Section> sections = null;
					Map<String, MediaStream> carried = null;
					try {
						sections = parse(sdp.description);
						carried = streamsOf(sections);
						state = next(false, sdp.type);
					} catch (RuntimeException e) {
						state = null;
					}
					if (state == null) {
						sdpObserver.onSetFailure("Can't set this remote " + sdp.type.canonicalForm() + " in state "
								+ signalingState);
						return;
					}
					signalingState = state;
					remoteDescription = sdp;
					remoteSections = sections;
					for (MediaStream old : remoteStreams.values()) {
						if (carried.containsKey(old.label)) {
							carried.put(old.label, old);
						} else {
							removed.add(old);
						}
					}
					for (MediaStream stream : carried.values()) {
						if (!remoteStreams.containsKey(stream.label)) {
							added.add(stream);
						}
					}
					remoteStreams = carried;
					connected = checkConnected();
				}
				observer.onSignalingChange(state);
				for (MediaStream stream : removed) {
					observer.onRemoveStream(stream);
				}
				for (MediaStream stream : added) {
					observer.onAddStream(stream);
				}
				sdpObserver.onSetSuccess();
				if (connected) {
					observer.onIceConnectionChange(IceConnectionState.CONNECTED);
				}
			}
		});
	}

	/** The streams, with their tracks, that the sending sections of a description carry. */
	private static Map<String, MediaStream> streamsOf(List<Section> sections) {
		Map<String, MediaStream> streams = new LinkedHashMap<String, MediaStream>();
		for (Section s : sections) {
			if (!s.send) {
				continue;
			}
			for (String[] msid : s.msids) {
				MediaStream stream = streams.get(msid[0]);
				if (stream == null) {
					stream = new MediaStream(msid[0]);
					streams.put(msid[0], stream);
				}
				if (s.kind.equals("video")) {
					stream.addTrack(new VideoTrack(msid[1], null));
				} else {
					stream.addTrack(new AudioTrack(msid[1]));
				}
			}
		}
		return streams;
	}

	/** Takes a candidate of a section of the remote description; false before that is set or if it fits none. */
	public boolean addIceCandidate(IceCandidate candidate) {
		boolean connected;
		synchronized (this) {
			if (remoteSections == null || signalingState == SignalingState.CLOSED
					|| candidate.sdpMLineIndex < 0 || candidate.sdpMLineIndex >= remoteSections.size()
					|| !remoteSections.get(candidate.sdpMLineIndex).mid.equals(candidate.sdpMid)
					|| !candidate.sdp.startsWith("candidate:")) {
				return false;
			}
			remoteCandidates.add(candidate);
			connected = checkConnected();
		}
		if (connected) {
			factory.post(new Runnable() {
				public void run() {
					observer.onIceConnectionChange(IceConnectionState.CONNECTED);
				}
			});
		}
		return true;
	}

	/** Connected once both descriptions are set and the peer's candidates have come; true on the change. */
	private boolean checkConnected() {
		// One remote candidate is enough here, where the library reaches CONNECTED only after a
		// connectivity check succeeds on a candidate pair.
		if (iceConnectionState != IceConnectionState.NEW || localDescription == null
				|| remoteDescription == null || remoteCandidates.isEmpty()) {
			return false;
		}
		iceConnectionState = IceConnectionState.CONNECTED;
		return true;
	}

	/**
	 * streamConstraints is ignored here, where the library passes it on with the stream.
	 */
	public synchronized boolean addStream(MediaStream stream, MediaConstraints streamConstraints) {
		if (signalingState == SignalingState.CLOSED || localStreams.contains(stream)) {
			return false;
		}
		return localStreams.add(stream);
	}

	public synchronized void removeStream(MediaStream stream) {
		localStreams.remove(stream);
	}

	/**
	 * Reports, on the signalling thread, the bandwidth estimate of the video received ("0" until
	 * connected to a peer that sends video, else the bit rate the peer's description declares) and a
	 * report per track, only track's when it is not null. False once closed.
	 */
	public synchronized boolean getStats(final StatsObserver statsObserver, final MediaStreamTrack track) {
		// Gives far fewer reports and values than the library: only a receive-bandwidth estimate
		// and a googTrackId per track.
		if (signalingState == SignalingState.CLOSED) {
			return false;
		}
		final double now = System.currentTimeMillis();
		List<StatsReport> reports = new LinkedList<StatsReport>();
		int receiveKbps = 0;
		for (Section s : remoteSections == null ? new LinkedList<Section>() : remoteSections) {
			if (s.kind.equals("video") && s.send && iceConnectionState == IceConnectionState.CONNECTED) {
				receiveKbps = s.bitRateKbps;
			}
		}
		reports.add(new StatsReport("bweforvideo", "VideoBwe", now, new StatsReport.Value[] {
				new StatsReport.Value("googAvailableReceiveBandwidth", String.valueOf(receiveKbps * 1000)) }));
		addTrackReports(reports, localStreams, "send", track, now);
		addTrackReports(reports, remoteStreams.values(), "recv", track, now);
		final StatsReport[] result = reports.toArray(new StatsReport[reports.size()]);
		factory.post(new Runnable() {
			public void run() {
				statsObserver.onComplete(result);
			}
		});
		return true;
	}

	private static void addTrackReports(List<StatsReport> reports, Iterable<MediaStream> streams, String direction,
			MediaStreamTrack only, double now) {
		for (MediaStream stream : streams) {
			List<MediaStreamTrack> tracks = new LinkedList<MediaStreamTrack>(stream.audioTracks);
			tracks.addAll(stream.videoTracks);
			for (MediaStreamTrack t : tracks) {
				if (only == null || only == t) {
					reports.add(new StatsReport("ssrc_" + t.id + "_" + direction, "ssrc", now,
							new StatsReport.Value[] { new StatsReport.Value("googTrackId", t.id) }));
				}
			}
		}
	}

	/**
	 * Local streams are only dropped from the list here, not disposed as the library's dispose
	 * does.
	 */
	public synchronized void dispose() {
		signalingState = SignalingState.CLOSED;
		iceConnectionState = IceConnectionState.CLOSED;
		for (MediaStream stream : remoteStreams.values()) {
			for (VideoTrack track : stream.videoTracks) {
				track.dispose();
			}
		}
		remoteStreams.clear();
		localStreams.clear();
	}

	private static void line(StringBuilder sb, String line) {
		sb.append(line).append("\r\n");
	}

	private static String hex(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	private static String fingerprint(String key) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("SHA-256").digest(key.getBytes())) {
				sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", x & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
