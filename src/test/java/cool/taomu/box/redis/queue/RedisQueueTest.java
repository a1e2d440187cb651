/*
 * Checks the queue against a Redis server on localhost port 6379, using two queue objects on
 * separate connections. The tests expect each of them to see the other's elements. Before each
 * test the key Taomu-Redis-Network-Queue is deleted, so counts start from zero. The tests cover
 * the enqueue methods, FIFO order, blocking take and poll, size, peeking, read-only traversal,
 * timed poll and draining.
 */
package cool.taomu.box.redis.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;

public class RedisQueueTest {
	/**
	 * Tests mix this queue and the one below, so passing results need the shared state to live on
	 * the server.
	 */
	private final RedisQueue<Serializable> queue = new RedisQueue<>(new Jedis("localhost", 6379));

	private final RedisQueue<Serializable> other = new RedisQueue<>(new Jedis("localhost", 6379));

	@Before
	public void emptyQueue() {
		// A separate connection clears the key, so elements left by an earlier test cannot change
		// the counts in the next one.
		new Jedis("localhost", 6379).del("Taomu-Redis-Network-Queue");
	}

	private void offerAll(final Serializable... es) {
		for (final Serializable e : es) {
			this.queue.offer(e);
		}
	}

	@Test
	public void enqueueAddsEachElement() throws Exception {
		final HashMap<String, Integer> map = new HashMap<>();
		map.put("k", 1);
		this.queue.offer("one");
		this.queue.add(2);
		this.queue.put("three");
		this.queue.offer(map, 1, TimeUnit.SECONDS);
		// A queue built with no arguments is expected to feed the same list, which makes the total
		// 5 rather than 4.
		new RedisQueue<Serializable>().offer("five");
		assertEquals(5, this.queue.size());
	}

	@Test
	public void takeGivesElementsInOrderAcrossConnections() throws Exception {
		final HashMap<String, Integer> map = new HashMap<>();
		map.put("k", 1);
		this.offerAll("one", 2, "three", map);
		assertEquals("one", this.queue.take());
		assertEquals(2, this.queue.poll());
		assertEquals("three", this.other.take());
		assertEquals(map, this.other.poll());
		// The poll runs on another thread and is expected to wait until the offer 300 ms later;
		// get fails after 5 seconds if it never returns.
		final CompletableFuture<Serializable> waiting = CompletableFuture.supplyAsync(() -> this.other.poll());
		Thread.sleep(300);
		this.queue.offer("late");
		assertEquals("late", waiting.get(5, TimeUnit.SECONDS));
	}

	@Test(timeout = 10000)
	public void sizeFollowsTheQueue() throws Exception {
		assertEquals(0, this.queue.size());
		this.offerAll("a", "b");
		assertEquals(2, this.other.size());
		this.queue.take();
		assertEquals(1, this.queue.size());
		this.queue.clear();
		assertEquals(0, this.other.size());
		// Integer.MAX_VALUE is the value BlockingQueue uses to report no capacity bound.
		assertEquals(Integer.MAX_VALUE, this.queue.remainingCapacity());
	}

	@Test
	public void peekLooksAtTheHead() {
		assertNull(this.queue.peek());
		this.offerAll("one", "two", "three");
		assertEquals("one", this.queue.peek());
		// The head is read from the other connection, and size staying at 3 shows that neither
		// peek removed anything.
		assertEquals("one", this.other.element());
		assertEquals(3, this.queue.size());
	}

	@Test
	public void lookingThroughLeavesTheQueueAsItWas() throws Exception {
		assertEquals("[]", this.queue.toString());
		this.offerAll("one", "two", "three");
		assertEquals("[one, two, three]", this.queue.toString());
		assertTrue(this.queue.contains("two"));
		assertFalse(this.queue.contains("four"));
		final ArrayList<Serializable> seen = new ArrayList<>();
		this.queue.forEach(seen::add);
		assertEquals(Arrays.asList("one", "two", "three"), seen);
		assertEquals(Arrays.asList("ONE", "TWO", "THREE"),
				this.queue.stream().map(e -> ((String) e).toUpperCase()).collect(Collectors.toList()));
		// Removing a middle element leaves the other two to be taken in their original order.
		assertTrue(this.queue.remove("two"));
		assertEquals(Arrays.asList("one", "three"), Arrays.asList(this.queue.take(), this.queue.take()));
	}

	@Test(timeout = 10000)
	public void pollWithTimeoutWaitsAboutTheTimeAsked() throws Exception {
		this.queue.offer("a");
		assertEquals("a", this.queue.poll(1, TimeUnit.SECONDS));
		this.queue.offer("b");
		// A zero timeout still returns an element that is already present, and gives null at once
		// when the queue is empty.
		assertEquals("b", this.queue.poll(0, TimeUnit.SECONDS));
		assertNull(this.queue.poll(0, TimeUnit.SECONDS));
		long start = System.nanoTime();
		assertNull(this.queue.poll(2, TimeUnit.SECONDS));
		final long waited = System.nanoTime() - start;
		// This allows a window of 1.5 to 3 seconds around the 2-second timeout; for example, 2.1e9
		// ns passes.
		assertTrue(waited > 1500000000l && waited < 3000000000l);
		start = System.nanoTime();
		// A sub-second timeout must return in under 1.5 seconds.
		assertNull(this.queue.poll(300, TimeUnit.MILLISECONDS));
		assertTrue(System.nanoTime() - start < 1500000000l);
	}

	@Test
	public void drainToMovesHeadFirstWithoutWaiting() {
		this.offerAll("b", "c", "d");
		final ArrayList<Serializable> list = new ArrayList<>();
		// With a limit of 2, only b and c move; the call without a limit then takes d, and on an
		// empty queue it returns 0 without blocking.
		assertEquals(2, this.queue.drainTo(list, 2));
		assertEquals(1, this.queue.drainTo(list));
		assertEquals(Arrays.asList("b", "c", "d"), list);
		assertEquals(0, this.queue.size());
		assertEquals(0, this.queue.drainTo(list));
	}
}
