// Stand-in for the Flutter embedding (not the real Flutter engine): keeps the app's channel
// handlers by channel name and lets the Dart side's stand-in (a test, the start command) call a
// method channel and listen on an event channel, the way the Dart side would. Calls run on the
// caller's thread; call from the main thread, where the real engine delivers them.
package io.flutter.plugin.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private final Map<String, GatedSink> activeSinks = new ConcurrentHashMap<>();

    // ── app side (MethodChannel / EventChannel) ──

    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) methodHandlers.remove(channel);
        else methodHandlers.put(channel, handler);
    }

    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) streamHandlers.remove(channel);
        else streamHandlers.put(channel, handler);
    }

    public boolean hasMethodCallHandler(String channel) {
        return methodHandlers.containsKey(channel);
    }

    public boolean hasStreamHandler(String channel) {
        return streamHandlers.containsKey(channel);
    }

    // ── Dart side's stand-in ──

    /**
     * Sends a method call to the channel as Dart's invokeMethod would. The reply arrives through
     * result: notImplemented when no handler is set or the handler does not know the method, error
     * with code "error" when the handler throws.
     */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        ReplyOnce reply = new ReplyOnce(result);
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        } catch (RuntimeException e) {
            if (reply.done) throw e;
            reply.error("error", e.getMessage(), stackTrace(e));
        }
    }

    /**
     * Starts listening on the event channel as Dart's receiveBroadcastStream().listen would: the
     * app's StreamHandler gets onListen with a sink whose events reach the given sink until
     * cancel(). A second listen cancels the first. Returns false when no handler is set.
     */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) return false;
        GatedSink old = activeSinks.remove(channel);
        if (old != null) {
            old.open = false;
            handler.onCancel(null);
        }
        GatedSink gated = new GatedSink(sink);
        activeSinks.put(channel, gated);
        try {
            handler.onListen(arguments, gated);
            return true;
        } catch (RuntimeException e) {
            activeSinks.remove(channel, gated);
            gated.open = false;
            sink.error("error", e.getMessage(), null);
            return false;
        }
    }

    /** Stops listening on the event channel: later events are dropped and the app gets onCancel. */
    public void cancel(String channel, Object arguments) {
        GatedSink gated = activeSinks.remove(channel);
        if (gated == null) return;
        gated.open = false;
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) handler.onCancel(arguments);
    }

    private static String stackTrace(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    /** A Result that accepts one reply only, as the engine's reply does. */
    private static final class ReplyOnce implements MethodChannel.Result {
        private final MethodChannel.Result target;
        volatile boolean done;

        ReplyOnce(MethodChannel.Result target) {
            this.target = target;
        }

        private synchronized void submit() {
            if (done) throw new IllegalStateException("Reply already submitted");
            done = true;
        }

        @Override
        public void success(Object value) {
            submit();
            if (target != null) target.success(value);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            submit();
            if (target != null) target.error(errorCode, errorMessage, errorDetails);
        }

        @Override
        public void notImplemented() {
            submit();
            if (target != null) target.notImplemented();
        }
    }

    /** Passes events on to the listener until the stream is cancelled or ended. */
    private static final class GatedSink implements EventChannel.EventSink {
        private final EventChannel.EventSink target;
        volatile boolean open = true;

        GatedSink(EventChannel.EventSink target) {
            this.target = target;
        }

        @Override
        public void success(Object event) {
            if (open && target != null) target.success(event);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            if (open && target != null) target.error(errorCode, errorMessage, errorDetails);
        }

        @Override
        public void endOfStream() {
            if (!open) return;
            open = false;
            if (target != null) target.endOfStream();
        }
    }
}
