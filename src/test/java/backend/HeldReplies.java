/*
 * Lets a test hold back the reply to the next request on a route. It swaps that route's handler in
 * BackendServer's static shared instance for a one-shot wrapper. The wrapper puts the original
 * handler back, signals arrival, waits for release, and then answers through the original.
 */
package backend;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.util.ReflectionHelpers;

/** For tests: the backend of this JVM holds back its reply to the next request on a route. */
public class HeldReplies {

	/** The next request on route is answered once release opens; the latch returned opens when it arrives. */
	public static CountDownLatch hold(String route, CountDownLatch release) {
		BackendServer server = ReflectionHelpers.getStaticField(BackendServer.class, "shared");
		CountDownLatch arrived = new CountDownLatch(1);
		synchronized (server.store) {
			BackendServer.Route original = server.routes.get(route);
			server.routes.put(route, (s, body) -> {
				// The original is restored first, so only one request is held.
				server.routes.put(route, original);
				arrived.countDown();
				// The wait gives up after 10 seconds, and the request is answered even if release
				// never opens.
				release.await(10, TimeUnit.SECONDS);
				return original.handle(s, body);
			});
		}
		return arrived;
	}
}
