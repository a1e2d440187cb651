/*
 * Offers each command-line argument to a Redis-backed queue on localhost, prints its size, then
 * takes and prints that many elements.
 */
import cool.taomu.box.redis.queue.RedisQueue;
import redis.clients.jedis.Jedis;

public class Example {
	public static void main(final String[] args) throws InterruptedException {
		RedisQueue<String> queue = new RedisQueue<>(new Jedis("localhost", 6379));
		for (final String arg : args) {
			queue.offer(arg);
		}
		System.out.println("size: " + queue.size());
		for (int i = 0; i < args.length; i++) {
			System.out.println(queue.take());
		}
	}
}
