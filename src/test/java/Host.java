/*
 * Swaps MicroEmulator's bridge host for a dynamic proxy that records platformRequest URLs and
 * notifyDestroyed, passing every other call on to the real host.
 */
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** Stands between the MIDlet and MicroEmulator: keeps the URLs given to platformRequest and notes notifyDestroyed. */
final class Host {

	static final List<String> urls = new ArrayList<String>();
	static volatile boolean destroyed;

	static void watch() {
		final MicroEmulator host = MIDletBridge.getMicroEmulator();
		// An existing proxy means watch already ran, so the host is not wrapped twice.
		if (Proxy.isProxyClass(host.getClass())) {
			return;
		}
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Host.class.getClassLoader(),
				new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
					if (method.getName().equals("platformRequest")) {
						urls.add((String) args[0]);
						// False tells the MIDlet it need not exit first; the URL is only recorded.
						return false;
					}
					if (method.getName().equals("notifyDestroyed")) {
						destroyed = true;
						return null;
					}
					return method.invoke(host, args);
				}));
	}
}
