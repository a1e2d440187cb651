/*
 * Implements a BlockingQueue of serializable objects on one Redis list, reached through a single
 * Jedis connection. Each element is Java-serialized, and its bytes are turned into a string with
 * ISO-8859-1, which maps every byte to one character and back, so the data passes through Jedis
 * string calls unchanged. offer pushes on the left and poll, take and drainTo pop from the right,
 * giving first-in first-out order. The iterator reads the whole list once into an Itr snapshot,
 * and Itr.remove deletes the matching entry from Redis.
 */
package cool.taomu.box.redis.queue;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.lang3.SerializationUtils;
import org.eclipse.xtext.xbase.lib.Conversions;
import org.eclipse.xtext.xbase.lib.Exceptions;

import redis.clients.jedis.Jedis;

public class RedisQueue<T extends Serializable> extends AbstractQueue<T> implements BlockingQueue<T> {
	
	private Jedis jedis;
	
	public RedisQueue() {
		this(new Jedis());
	}

	public RedisQueue(Jedis jedis) {
		this.jedis = jedis;
	}
	
	/**
	 * Key of the backing list; no code here changes it, so every instance on one Redis server
	 * reads and writes the same list.
	 */
	private String queueName = "Taomu-Redis-Network-Queue";
	
	public Spliterator<T> spliterator() {
		return Spliterators.spliterator(this, Spliterator.ORDERED);
	}
	
	public Iterator<T> iterator() {
		// LRANGE 0 -1 returns the list left to right, newest first; reversing puts the next
		// element to be polled first.
		List<String> _lrange = this.jedis.lrange(this.queueName, 0, (-1));
		Collections.reverse(_lrange);
		RedisQueue.Itr<T> _itr = new RedisQueue.Itr<>((Object[])Conversions.unwrapArray(_lrange, Object.class));
		// Itr.remove needs this link to reach the connection and the key.
		_itr.queue = this;
		return _itr;
	}
	
	public int size() {
		long _llen = this.jedis.llen(this.queueName);
		return (int) _llen;
	}
	
	public boolean offer(final T e) {
		try {
			// The list has no bound, so this always returns true.
			this.jedis.lpush(this.queueName, new String(SerializationUtils.serialize(e), StandardCharsets.ISO_8859_1));
			return true;
		} catch (Throwable _e) {
			throw Exceptions.sneakyThrow(_e);
		}
	}
	
	public T peek() {
		// Redis has no read-without-remove for a list end, so the tail is popped and pushed back
		// onto the same right end, where it stays next in line.
		String _rpop = this.jedis.rpop(this.queueName);
		if ((_rpop == null)) {
			return null;
		}
		this.jedis.rpush(this.queueName, _rpop);
		T _deserialize = SerializationUtils.deserialize(_rpop.getBytes(StandardCharsets.ISO_8859_1));
		return _deserialize;
	}
	
	public T poll() {
		// A BRPOP timeout of 0 waits with no limit, so this blocks until an element arrives; the
		// reply is [key, value].
		List<String> _brpop = this.jedis.brpop(0, this.queueName);
		// brpop answers [key, value]
		T _deserialize = SerializationUtils.deserialize(_brpop.get(1).getBytes(StandardCharsets.ISO_8859_1));
		return _deserialize;
	}
	
	public void clear() {
		this.jedis.del(this.queueName);
	}
	
	public int drainTo(final Collection<? super T> c) {
		return this.drainTo(c, Integer.MAX_VALUE);
	}
	
	public int drainTo(final Collection<? super T> c, final int maxElements) {
		// RPOP with a count removes up to maxElements, oldest first, and answers null when the key
		// is absent, meaning the queue is empty.
		List<String> _rpop = this.jedis.rpop(this.queueName, maxElements);
		if ((_rpop == null)) {
			return 0;
		}
		for (final String s : _rpop) {
			c.add(SerializationUtils.<T>deserialize(s.getBytes(StandardCharsets.ISO_8859_1)));
		}
		return _rpop.size();
	}
	
	public boolean offer(final T e, final long timeout, final TimeUnit unit) throws InterruptedException {
		// The queue is unbounded, so the timeout is ignored and add pushes the element at once.
		return this.add(e);
	}
	
	public T poll(final long timeout, final TimeUnit unit) throws InterruptedException {
		long _nanos = unit.toNanos(timeout);
		// Rounds up to whole seconds: 1500 ms is 1,500,000,000 ns, and (1,500,000,000 +
		// 999,999,999) / 1,000,000,000 gives 2 s. Only zero or negative timeouts give 0.
		long _divide = ((_nanos + 999999999l) / 1000000000l);
		if ((_divide <= 0)) {
			// BRPOP with 0 would wait forever, so a non-blocking RPOP serves a zero wait.
			String _rpop = this.jedis.rpop(this.queueName);
			return ((_rpop == null) ? null : SerializationUtils.<T>deserialize(_rpop.getBytes(StandardCharsets.ISO_8859_1)));
		}
		List<String> _brpop = this.jedis.brpop(((int) _divide), this.queueName);
		// BRPOP answers null when the wait ends with nothing to pop.
		if ((_brpop == null)) {
			return null;
		}
		T _deserialize = SerializationUtils.deserialize(_brpop.get(1).getBytes(StandardCharsets.ISO_8859_1));
		return _deserialize;
	}
	
	public void put(final T e) throws InterruptedException {
		this.add(e);
	}
	
	public int remainingCapacity() {
		return Integer.MAX_VALUE;
	}
	
	public T take() throws InterruptedException {
		List<String> _brpop = this.jedis.brpop(0, this.queueName);
		T _deserialize = SerializationUtils.deserialize(_brpop.get(1).getBytes(StandardCharsets.ISO_8859_1));
		return _deserialize;
	}
	
	public static final class Itr<E extends Serializable> implements Iterator<E> {
		/**
		 * Serialized strings, head first; later changes to the Redis list do not show here.
		 */
		private final Object[] array;
		
		private RedisQueue<?> queue;
		
		private int cursor;
		
		/**
		 * Index last returned by next, or -1 when remove is not allowed.
		 */
		private int lastRet = (-1);
		
		public Itr(final Object[] array) {
			this.array = array;
		}
		
		public boolean hasNext() {
			int _length = this.array.length;
			return this.cursor < _length;
		}
		
		public E next() {
			int _length = this.array.length;
			boolean _greaterEqualsThan = (this.cursor >= _length);
			if (_greaterEqualsThan) {
				throw new NoSuchElementException();
			}
			int _plus = (this.lastRet = this.cursor++);
			Object _get = this.array[_plus];
			final String s = ((String) _get);
			return SerializationUtils.<E>deserialize(s.getBytes(StandardCharsets.ISO_8859_1));
		}
		
		public void remove() {
			if (this.lastRet < 0) {
				throw new IllegalStateException();
			}
			// LREM with count -1 deletes only the first equal value found from the right, the head
			// end, so one duplicate goes and the snapshot array keeps its entry.
			this.queue.jedis.lrem(this.queue.queueName, (-1), ((String) this.array[this.lastRet]));
			this.lastRet = (-1);
		}
		
		public void forEachRemaining(final Consumer<? super E> action) {
			Objects.<Consumer<? super E>>requireNonNull(action);
			final Object[] es = this.array;
			int _length = es.length;
			int i = this.cursor;
			boolean _lessThan = (i < _length);
			if (_lessThan) {
				this.lastRet = (-1);
				int _length_1 = es.length;
				// The cursor moves to the end before the loop, so if action throws, the rest still
				// count as consumed.
				this.cursor = _length_1;
				for (; i < _length_1; ++i) {
					{
						Object _get = es[i];
						final String s = ((String) _get);
						action.accept(SerializationUtils.<E>deserialize(s.getBytes(StandardCharsets.ISO_8859_1)));
					}
				}
				int _length_2 = es.length;
				int _minus = (_length_2 - 1);
				// The last snapshot element then counts as last returned, so remove deletes it.
				this.lastRet = _minus;
			}
		}
	}
}
