/*
 * Plain unit tests, without Android, of ServerPool and ImsServer. The pool holds five servers in
 * groups A,B,B,A,C, plus a group map with only A and B. The tests walk the flat cursor with
 * advance and advanceToNextGroup and the per-group cursor with advanceInGroup, and each returns
 * false when it wraps. They also pin that ImsServer equality ignores latency and that the latency
 * comparator sorts unmeasured servers last. Finally they show that getServerList returns servers
 * without the pool's latencies, and that a pool is valid with expiry zero or in the future but not
 * in the past.
 */
package com.jalletec.indoona.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class ServerPoolTest {

	private final ImsServer A1 = new ImsServer("A", "a1.test", 5060);
	private final ImsServer B1 = new ImsServer("B", "b1.test", 5060);
	private final ImsServer B2 = new ImsServer("B", "b2.test", 5060);
	private final ImsServer A2 = new ImsServer("A", "a2.test", 5060);
	/**
	 * C1 uses port 5061 and has no entry in the group map that pool() builds.
	 */
	private final ImsServer C1 = new ImsServer("C", "c1.test", 5061);

	/**
	 * The group lists keep the flat list's order within each group, and C gets no group entry.
	 */
	private ServerPool pool(long expiresAt) {
		HashMap<String, List<ImsServer>> groups = new HashMap<String, List<ImsServer>>();
		groups.put("A", new ArrayList<ImsServer>(Arrays.asList(A1, A2)));
		groups.put("B", new ArrayList<ImsServer>(Arrays.asList(B1, B2)));
		return new ServerPool("sip", new ArrayList<ImsServer>(Arrays.asList(A1, B1, B2, A2, C1)), groups, expiresAt);
	}

	@Test
	public void advancingWalksTheListAndWrapsWithFalse() {
		ServerPool pool = pool(0);
		for (int i = 0; i < 4; i++) {
			// Four advances from A1 reach the fifth server, C1.
			assertTrue(pool.advance());
		}
		assertEquals(C1, pool.getCurrent());
		// A fifth advance wraps back to A1 and reports false.
		assertFalse(pool.advance());
		assertEquals(A1, pool.getCurrent());

		// groups A,B,B,A,C: from A the next group is B; from B the second B and A are skipped for C
		assertTrue(pool.advanceToNextGroup());
		assertEquals(B1, pool.getCurrent());
		assertTrue(pool.advanceToNextGroup());
		assertEquals(C1, pool.getCurrent());
		// From C, the last group, the move wraps to A1 and returns false.
		assertFalse(pool.advanceToNextGroup());
		assertEquals(A1, pool.getCurrent());
	}

	@Test
	public void eachGroupKeepsItsOwnPositionThatWrapsAtItsEnd() {
		ServerPool pool = pool(0);
		// The group cursor starts at the first server of the current server's group.
		assertEquals(A1, pool.getCurrentInGroup());
		assertTrue(pool.advanceInGroup());
		assertEquals(A2, pool.getCurrentInGroup());
		// Moving inside the group leaves the flat cursor at A1.
		assertEquals(A1, pool.getCurrent());
		// A2 is the last of group A, so the next move wraps to A1 and returns false.
		assertFalse(pool.advanceInGroup());
		assertEquals(A1, pool.getCurrentInGroup());

		pool.advance();
		// After advance the current server is B1 and the group cursor starts in group B, so one
		// move gives B2.
		assertTrue(pool.advanceInGroup());
		assertEquals(B2, pool.getCurrentInGroup());
		assertEquals(B1, pool.getCurrent());
		pool.advanceToNextGroup();
		// C has no group list, so there is no in-group server and the in-group move fails.
		assertNull(pool.getCurrentInGroup());
		assertFalse(pool.advanceInGroup());
		// Answered from the group map, where C1 is absent.
		assertTrue(pool.containsInGroup(A2));
		assertFalse(pool.containsInGroup(C1));
	}

	@Test
	public void serversAreTheSameWhateverTheirLatencyAndUnmeasuredOnesSortLast() {
		ImsServer fast = new ImsServer("A", "a1.test", 5060);
		fast.setLatencyMs(40);
		ImsServer slow = new ImsServer("B", "b1.test", 5060);
		slow.setLatencyMs(120);
		ImsServer unknown = new ImsServer("C", "c1.test", 5061);
		// Latency is left out of equals and hashCode, while the port counts, as the 5061 variant
		// shows.
		assertEquals(A1, fast);
		assertEquals(A1.hashCode(), fast.hashCode());
		assertFalse(A1.equals(new ImsServer("A", "a1.test", 5061)));

		List<ImsServer> list = new ArrayList<ImsServer>(Arrays.asList(unknown, slow, fast));
		// Measured servers sort by increasing latency, and the unmeasured one comes last.
		Collections.sort(list, new ImsServer.ImsServerLatencyComparator());
		assertEquals(Arrays.asList(fast, slow, unknown), list);

		ServerPool pool = pool(0);
		pool.getServers().get(0).setLatencyMs(40);
		// The copy equals the pool's list, yet its first element still reports -1, so it holds
		// server objects without the latency set on the pool's own.
		List<ImsServer> copy = pool.getServerList();
		assertEquals(pool.getServers(), copy);
		assertEquals(-1, copy.get(0).getLatencyMs());
		assertEquals(2, pool.getServerGroups().get("A").size());
		assertTrue(pool.contains(fast));

		assertTrue(pool.isValid());
		// Expiry a minute ahead is valid and one millisecond in the past is not; expiry 0, used
		// above, also counts as valid.
		assertTrue(pool(System.currentTimeMillis() + 60000).isValid());
		assertFalse(pool(System.currentTimeMillis() - 1).isValid());
	}
}
