/*
 * Describes one IMS server endpoint by name, host and port, plus a latency that starts at -1 until
 * it is set. Equality and hash use only name, host and port, so updating the latency never changes
 * how a server matches in lists or maps. The nested comparator orders servers by latency and puts
 * unmeasured ones last.
 */
package com.jalletec.indoona.core.model;

import java.io.Serializable;
import java.util.Comparator;

public class ImsServer implements Serializable {
	
	private final String name, host;
	private final int port;
	/**
	 * -1 marks a latency that has not been measured; the comparator relies on this exact value.
	 */
	private long latencyMs = -1;

	public ImsServer(String name, String host, int port) {
		this.name = name;
		this.host = host;
		this.port = port;
	}

	public String getName() {
		return name;
	}

	public String getHost() {
		return host;
	}
	
	public int getPort() {
		return port;
	}

	public long getLatencyMs() {
		return latencyMs;
	}

	public void setLatencyMs(long latencyMs) {
		this.latencyMs = latencyMs;
	}
	
	@Override
	public String toString() {
		return "IMS Server, " + name + " <" + host + ":" + port + ">" + " " + "(" + latencyMs + " ms)";
	}
	
	@Override
	public boolean equals(Object o) {
		boolean equal = false;
		if (o instanceof ImsServer) {
			ImsServer other = (ImsServer) o;
			equal = name.equals(other.getName()) && host.equals(other.getHost()) && (port == other.getPort());
		}
		return equal;
	}
	
	@Override
	public int hashCode() {
		return (name+" <" + host + ":" + port + ">").hashCode();
	}
	
	public static class ImsServerLatencyComparator implements Comparator {
		@Override
		public int compare(Object obj1, Object obj2) {
			return compareLatency((ImsServer)obj1, (ImsServer)obj2);
		}

		public int compareLatency(ImsServer s1, ImsServer s2) 
		{
			// Unmeasured servers are treated as Long.MAX_VALUE so they sort last. For example,
			// latency 120 against -1 gives 120 - MAX_VALUE, a negative difference, so the measured
			// server comes first.
			long ts1 = (-1 != s1.getLatencyMs()) ? s1.getLatencyMs() : Long.MAX_VALUE;
			long ts2 = (-1 != s2.getLatencyMs()) ? s2.getLatencyMs() : Long.MAX_VALUE;
			
			long result = ts1 - ts2;
			return (int)Math.signum(result);
		}
	}
}
