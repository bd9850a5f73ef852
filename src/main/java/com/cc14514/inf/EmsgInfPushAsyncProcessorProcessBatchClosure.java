/*
 * Turns the asynchronous result of a batch-processing Thrift call into the reply written to the
 * nonblocking server's frame buffer. The service handler calls onComplete with its String result,
 * which is wrapped in a process_batch_result and sent as a REPLY under the request's seqId.
 * onError sends an INTERNAL_ERROR application exception instead. If either write fails, the error
 * is logged and the frame buffer is closed.
 */
package com.cc14514.inf;

import org.apache.thrift.AsyncProcessFunction;
import org.apache.thrift.TApplicationException;
import org.apache.thrift.TSerializable;
import org.apache.thrift.async.AsyncMethodCallback;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.server.AbstractNonblockingServer;

class EmsgInfPushAsyncProcessorProcessBatchClosure implements AsyncMethodCallback<String> {
    /**
     * Sequence id of the incoming request, echoed in the response so the client can match the
     * reply to its call.
     */
    private final int seqId;
    private final AsyncProcessFunction funcCall;
    private final AbstractNonblockingServer.AsyncFrameBuffer frameBuffer;
    final emsg_inf_push.AsyncProcessor.process_batch process;

    EmsgInfPushAsyncProcessorProcessBatchClosure(emsg_inf_push.AsyncProcessor.process_batch process, AsyncProcessFunction funcCall, AbstractNonblockingServer.AsyncFrameBuffer frameBuffer, int seqId) {
        this.process  = process;
        this.funcCall = funcCall;
        this.frameBuffer = frameBuffer;
        this.seqId = seqId;
    }

    public void onComplete(String response) {
        emsg_inf_push.process_batch_result result = new emsg_inf_push.process_batch_result();
        result.success = response;

        try {
            funcCall.sendResponse(frameBuffer, result, TMessageType.REPLY, seqId);
        } catch (Exception e) {
            emsg_inf_push.AsyncProcessor.LOGGER.error("Exception writing to internal frame buffer", e);
            // The write exception is not rethrown; closing the buffer ends this connection
            // instead.
            frameBuffer.close();
        }
    }

    public void onError(Exception e) {
        
        byte msgType = TMessageType.REPLY;
        TSerializable msg;
        
        {
            // msgType is always overwritten here, so every exception type becomes an EXCEPTION
            // message carrying only e.getMessage(), which may be null.
            msgType = TMessageType.EXCEPTION;
            msg = new TApplicationException(TApplicationException.INTERNAL_ERROR, e.getMessage());
        }
        

        try {
            funcCall.sendResponse(frameBuffer,msg,msgType,seqId);
        } catch (Exception ex) {
            emsg_inf_push.AsyncProcessor.LOGGER.error("Exception writing to internal frame buffer", ex);
            frameBuffer.close();
        }
    }
}
