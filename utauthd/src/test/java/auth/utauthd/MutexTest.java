/*
 * Checks the Mutex contract. lock blocks while another thread holds the mutex, and assert_ is true
 * only for the thread that holds it. A lock that could never succeed throws DeadlockException
 * instead of blocking, whether the same thread locks again or two threads wait on each other's
 * mutexes.
 */
package auth.utauthd;

import static org.junit.Assert.*;

import org.junit.Test;

public class MutexTest {

    /** Waits (bounded) until t blocks in Mutex.class.wait(). */
    private static void waitUntilWaiting(Thread t) throws InterruptedException {
        // Polls the thread's state every 10 ms for up to 2 s; WAITING is the state of a thread
        // blocked in a wait with no timeout.
        long end = System.currentTimeMillis() + 2000;
        while (t.getState() != Thread.State.WAITING
               && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(Thread.State.WAITING, t.getState());
    }

    @Test(timeout = 5000)
    public void lockWaitsForUnlockAndAssertIsPerThread() throws Exception {
        final Mutex m = new Mutex();
        final boolean[] seen = new boolean[3]; // assert before, got it, assert after
        m.lock();
        Thread t = new Thread() {
            public void run() {
                try {
                    seen[0] = m.assert_();
                    m.lock();
                    seen[1] = true;
                    seen[2] = m.assert_();
                    m.unlock();
                } catch (DeadlockException e) {
                }
            }
        };
        t.start();
        waitUntilWaiting(t);
        // The extra 100 ms would give t time to take the lock wrongly if lock did not block.
        Thread.sleep(100);
        assertFalse(seen[1]);
        assertTrue(m.assert_());
        m.unlock();
        assertFalse(m.assert_());
        t.join(2000);
        assertFalse(t.isAlive());
        // seen[0] is false because assert_ is per thread: t did not hold the mutex before its own
        // lock.
        assertFalse(seen[0]);
        assertTrue(seen[1]);
        assertTrue(seen[2]);
    }

    @Test(timeout = 5000)
    public void relockBySameThreadIsDeadlock() throws Exception {
        Mutex m = new Mutex();
        m.lock();
        try {
            m.lock();
            fail("no DeadlockException");
        } catch (DeadlockException e) {
            // expected
        } finally {
            // The unlock in finally releases the first lock, so assert_ then shows the mutex free.
            m.unlock();
        }
        assertFalse(m.assert_());
    }

    @Test(timeout = 5000)
    public void crossWaitIsDeadlock() throws Exception {
        final Mutex a = new Mutex();
        final Mutex b = new Mutex();
        final boolean[] done = new boolean[1];
        b.lock();
        Thread t = new Thread() {
            public void run() {
                try {
                    a.lock();
                    b.lock();	// waits for the test thread
                    b.unlock();
                    a.unlock();
                    done[0] = true;
                } catch (DeadlockException e) {
                }
            }
        };
        t.start();
        waitUntilWaiting(t);	// t holds a, waits for b
        try {
            // The test thread holds b, and t holds a while waiting for b, so waiting for a could
            // never end; lock throws at once instead.
            a.lock();
            fail("no DeadlockException");
        } catch (DeadlockException e) {
            // expected
        }
        assertFalse(a.assert_());
        b.unlock();
        t.join(2000);
        assertFalse(t.isAlive());
        assertTrue(done[0]);
    }
}
