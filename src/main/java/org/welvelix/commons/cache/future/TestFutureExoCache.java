/*
 * Checks that two concurrent get calls for one key run the loader once and that both receive its
 * value. The loader signals when it starts and then blocks on a second latch, so the test can
 * start the second caller while the first load is still in flight.
 */
package org.welvelix.commons.cache.future;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.welvelix.services.cache.MapExoCache;

import junit.framework.TestCase;

public class TestFutureExoCache extends TestCase {

  public void testCallersOfAKeyShareOneLoad() throws Exception {
    AtomicInteger loads = new AtomicInteger();
    CountDownLatch loading = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    FutureExoCache<String, String, Object> cache = new FutureExoCache<>((context, key) -> {
      loads.incrementAndGet();
      loading.countDown();
      // Waits up to ten seconds for the test's release, which keeps the first load running while
      // the second caller arrives.
      release.await(10, TimeUnit.SECONDS);
      return key + " loaded";
    }, new MapExoCache<>());

    ExecutorService executor = Executors.newFixedThreadPool(2);
    try {
      Future<String> first = executor.submit(() -> cache.get(null, "key"));
      assertTrue(loading.await(10, TimeUnit.SECONDS));
      // the second caller finds the load of the first still running
      Future<String> second = executor.submit(() -> cache.get(null, "key"));
      // Gives the second thread time to reach get before the loader is released.
      Thread.sleep(200);
      release.countDown();

      assertEquals("key loaded", first.get(10, TimeUnit.SECONDS));
      assertEquals("key loaded", second.get(10, TimeUnit.SECONDS));
      // A count of one means the second caller took the first load's result instead of loading
      // again.
      assertEquals(1, loads.get());
    } finally {
      // Releases the loader also when an assertion fails, so the pool's thread is not left
      // blocked.
      release.countDown();
      executor.shutdownNow();
    }
  }
}
