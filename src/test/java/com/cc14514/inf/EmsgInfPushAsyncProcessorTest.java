/*
 * Runs the generated asynchronous Thrift processor end to end. A test handler answers only through
 * its callback, and a nonblocking server on a free localhost port runs it on a background thread.
 * A blocking client then calls it over a framed binary connection. JUnit builds a fresh server and
 * connection before each test and closes them after it. Successful calls echo the inputs joined by
 * slashes, and the tests expect handler errors to reach the client as internal-error application
 * exceptions that carry the handler's message.
 */
package com.cc14514.inf;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import org.apache.thrift.TApplicationException;
import org.apache.thrift.async.AsyncMethodCallback;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TNonblockingServer;
import org.apache.thrift.transport.TNonblockingServerSocket;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.layered.TFramedTransport;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class EmsgInfPushAsyncProcessorTest {
    private TNonblockingServer server;
    private TTransport transport;
    private emsg_inf_push.Client client;

    /**
     * Reports results and failures through the callback instead of throwing; for example, content
     * "hello" completes with "lic/sn1/hello", while empty content takes the onError path.
     */
    static class Handler implements emsg_inf_push.AsyncIface {
        public void process(String licence, String sn, String content, AsyncMethodCallback<String> resultHandler) {
            if (content.isEmpty()) {
                resultHandler.onError(new IllegalArgumentException("content is empty"));
            } else {
                resultHandler.onComplete(licence + "/" + sn + "/" + content);
            }
        }

        public void process_batch(String licence, String sn, List<String> contents, AsyncMethodCallback<String> resultHandler) {
            if (contents.isEmpty()) {
                resultHandler.onError(new IllegalArgumentException("contents is empty"));
            } else {
                resultHandler.onComplete(licence + "/" + sn + "/" + String.join(",", contents));
            }
        }
    }

    @Before
    public void start() throws Exception {
        // Port 0 asks the operating system for any free port, which socket.getPort() reads back
        // for the client.
        TNonblockingServerSocket socket = new TNonblockingServerSocket(new InetSocketAddress("localhost", 0));
        server = new TNonblockingServer(new TNonblockingServer.Args(socket).processor(new emsg_inf_push.AsyncProcessor<>(new Handler())));
        // serve() blocks, so it gets its own thread, and the loop waits for it to be serving so
        // that opening the client is not refused.
        new Thread(server::serve).start();
        while (!server.isServing()) {
            Thread.sleep(10);
        }
        // The client frames its messages because the nonblocking server reads framed transport.
        transport = new TFramedTransport(new TSocket("localhost", socket.getPort()));
        transport.open();
        client = new emsg_inf_push.Client(new TBinaryProtocol(transport));
    }

    @After
    public void stop() {
        transport.close();
        server.stop();
    }

    @Test
    public void processAnswersFromItsInputs() throws Exception {
        assertEquals("lic/sn1/hello", client.process("lic", "sn1", "hello"));
    }

    @Test
    public void processBatchAnswersFromAllContents() throws Exception {
        assertEquals("lic/sn2/a,b", client.process_batch("lic", "sn2", Arrays.asList("a", "b")));
    }

    @Test
    public void handlerFailureReachesClientAsInternalError() {
        // Empty content makes the handler call onError, and the client sees that message with the
        // INTERNAL_ERROR type.
        TApplicationException e = assertThrows(TApplicationException.class, () -> client.process("lic", "sn3", ""));
        assertEquals(TApplicationException.INTERNAL_ERROR, e.getType());
        assertEquals("content is empty", e.getMessage());
        // Arrays.asList() with no arguments yields an empty list, which triggers the batch error
        // path in the same way.
        e = assertThrows(TApplicationException.class, () -> client.process_batch("lic", "sn4", Arrays.asList()));
        assertEquals(TApplicationException.INTERNAL_ERROR, e.getType());
        assertEquals("contents is empty", e.getMessage());
    }
}
