/*
 * Carries a server's host and port as one value; toString joins them as host:port, so the
 * no-argument form prints ":0".
 */
package net.bradetec.inea;

/** Host and port of a speed-test server's socket service. */
public class ServerEndpoint {

	private String host;
	private int port;

	public ServerEndpoint() {
		this("", 0);
	}

	public ServerEndpoint(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String toString() {
		return host + ":" + port;
	}
}
