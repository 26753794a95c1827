/*
 * Exercises WatchIO, Worker and JobQueue on real threads. connect builds a loopback pair whose
 * accepted end is a PeekSocket, wrapped in a one-shot WatchIORequest whose listener queues each
 * revents value. A test reads those events with a bounded poll. The WatchIO tests check that input
 * gives one 0x1 event and leaves the byte readable, that an idle request gets 0x1000 after its
 * timeout, and that remove stops events. The last two tests check that Worker and a synchronous
 * JobQueue submit run the task on another thread.
 */
package auth.utauthd;

import static org.junit.Assert.*;

import auth.sdk.JobQueue;
import auth.sdk.JobQueueEntry;
import auth.sdk.Task;
import auth.sdk.TaskListener;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class ThreadsTest {
    private ServerSocket server;
    private Socket client;
    private Socket accepted;
    /**
     * The watcher thread fills this queue and the test thread drains it; the blocking queue
     * carries events safely between the two threads.
     */
    private final BlockingQueue events = new LinkedBlockingQueue();

    private final WatchIOListener listener = new WatchIOListener() {
        public boolean watchIOEvent(short revents, Object callbackParam) {
            events.add(Short.valueOf(revents));
            return true;
        }
    };

    /** Connects client to a PeekSocket accepted as the WatchIO socket. */
    private WatchIORequest connect() throws IOException {
        // Port 0 picks a free port, and a backlog of 1 is enough for the single client.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()) {
            public Socket accept() throws IOException {
                Socket s = new WatchIO.PeekSocket();
                implAccept(s);
                return s;
            }
        };
        client = new Socket(InetAddress.getLoopbackAddress(),
                            server.getLocalPort());
        accepted = server.accept();
        // With oneShot true, each event disarms the request until add is called again.
        return new WatchIORequest(accepted, (short) 1, listener, true, "test");
    }

    @After
    public void close() throws IOException {
        // Closing the accepted socket also ends its watcher thread, whose loop stops once the
        // socket is closed.
        if (client != null) client.close();
        if (accepted != null) accepted.close();
        if (server != null) server.close();
    }

    private Object nextEvent(long ms) throws InterruptedException {
        return events.poll(ms, TimeUnit.MILLISECONDS);
    }

    @Test(timeout = 10000)
    public void inputEventOnceAndByteKept() throws Exception {
        WatchIORequest req = connect();
        // PeekSocket returns one shared pushback stream, so the byte the watcher puts back is the
        // one read here.
        InputStream in = accepted.getInputStream();
        WatchIO.add(req);
        client.getOutputStream().write('x');
        assertEquals(Short.valueOf((short) 0x1), nextEvent(2000));
        assertEquals('x', in.read());

        // one shot: more input gives no event until add again
        client.getOutputStream().write('y');
        // The first event disarmed the request, so 'y' waiting in the socket gives nothing for 300
        // ms.
        assertNull(nextEvent(300));
        WatchIO.add(req);
        // add arms the request again and wakes the watcher, which finds 'y' already waiting and
        // reports it at once.
        assertEquals(Short.valueOf((short) 0x1), nextEvent(2000));
        assertEquals('y', in.read());
        assertNull(nextEvent(100));
    }

    @Test(timeout = 10000)
    public void idleTimeout() throws Exception {
        WatchIORequest req = connect();
        req.setTimeout(200);
        long start = System.currentTimeMillis();
        WatchIO.add(req);
        Object ev = nextEvent(3000);
        long elapsed = System.currentTimeMillis() - start;
        assertEquals(Short.valueOf((short) 0x1000), ev);
        // A 200 ms timeout must not fire early (10 ms slack allows for clock granularity), and the
        // 2 s bound catches one that fires late.
        assertTrue("too early: " + elapsed, elapsed >= 190);
        assertTrue("too late: " + elapsed, elapsed < 2000);
    }

    @Test(timeout = 10000)
    public void removeBeforeInput() throws Exception {
        WatchIORequest req = connect();
        WatchIO.add(req);
        // remove right after add means that if the watcher does see input, it drops the event
        // because the request is no longer armed.
        WatchIO.remove(req);
        client.getOutputStream().write('z');
        assertNull(nextEvent(500));
        // The byte is still there, because peeking puts every byte back.
        assertEquals('z', accepted.getInputStream().read());
    }

    @Test(timeout = 5000)
    public void workerRunsTaskOnOtherThread() throws Exception {
        final BlockingQueue seen = new LinkedBlockingQueue();
        TaskListener tl = new TaskListener() {
            public void taskEvent(Object task) {
                seen.add(task);
                seen.add(Thread.currentThread());
            }
        };
        Task task = new Task(tl, "param", true);
        Worker.begin(task);
        assertSame(task, seen.poll(2, TimeUnit.SECONDS));
        Object thread = seen.poll(2, TimeUnit.SECONDS);
        assertNotNull(thread);
        // Worker.begin returns at once, and the listener records the new thread it runs on.
        assertNotSame(Thread.currentThread(), thread);
    }

    @Test(timeout = 5000)
    public void jobQueueSyncSubmit() throws Exception {
        final Thread[] ranOn = new Thread[1];
        TaskListener tl = new TaskListener() {
            public void taskEvent(Object t) {
                JobQueueEntry entry = (JobQueueEntry) t;
                synchronized (entry) {
                    ranOn[0] = Thread.currentThread();
                    try {
                        // The listener does the queue's work itself: it invokes the method on
                        // param with args and marks the entry done under the entry's lock.
                        entry.result = entry.method.invoke(entry.param,
                                                           entry.args);
                    } catch (Exception e) {
                        entry.exception = e;
                    }
                    entry.done = true;
                }
            }
        };
        JobQueue queue = new JobQueue("testQueue");
        Method concat = String.class.getMethod("concat",
                                               new Class[] { String.class });
        Object result = queue.submit(tl, "ab", concat,
                                     new Object[] { "cd" }, true);
        assertEquals("abcd", result);
        assertNotNull(ranOn[0]);	// written before done, under entry's lock
        assertNotSame(Thread.currentThread(), ranOn[0]);
        // submit with true returned "ab".concat("cd") = "abcd", computed on a thread named after
        // the queue rather than on the test thread.
        assertEquals("testQueue", ranOn[0].getName());
    }
}
