/*
 * Factory for typed channels to the game. A sender pairs a route with a serializer for what is
 * sent and a deserializer for the game's answer.
 */
package com.elravo.gobandroid.plugins.interop;

/**
 * Creates channels from the plug-in to the game. Implemented by the host.
 */
public interface ISenderFactory {
    /**
     * send returns the answer directly, so the caller waits for the game. DeepLinkHandler makes
     * this call while holding its own lock.
     */
    interface ISyncInOutSender<TIn, TOut> {
        /** Delivers the value to the game and returns its answer. */
        TOut send(TIn value) throws SerializationException;
    }

    <TIn, TOut> ISyncInOutSender<TIn, TOut> createSyncInOutSender(String route, JsonSerializer<TIn> serializer, JsonDeserializer<TOut> deserializer);
}
