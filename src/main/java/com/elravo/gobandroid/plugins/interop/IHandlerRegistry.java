/*
 * Route registration contract. Each handler type's name says whether the game passes a value in
 * (In), gets one back (Out), and whether completion is immediate (Sync) or signalled later through
 * a resolver (Async). Each register method pairs a route with the deserializer or serializer that
 * matches those directions.
 */
package com.elravo.gobandroid.plugins.interop;

/**
 * Where a plug-in registers the routes the game calls. Implemented by the host.
 */
public interface IHandlerRegistry {
    interface ISyncHandler {
        void Invoke();
    }

    interface ISyncInHandler<T> {
        void Invoke(T value);
    }

    interface ISyncOutHandler<T> {
        T Invoke();
    }

    /**
     * An async handler may return before its work ends. The call completes when its resolver is
     * first resolved.
     */
    interface IAsyncInHandler<T> {
        void Invoke(T value, IResolver resolver);
    }

    interface IAsyncOutHandler<T> {
        void Invoke(IResolverOut<T> resolver);
    }

    interface IAsyncInOutHandler<TIn, TOut> {
        void Invoke(TIn value, IResolverOut<TOut> resolver);
    }

    /** Completes an async call that returns nothing; false when it was already resolved. */
    interface IResolver {
        boolean tryResolve();
    }

    /** Completes an async call with its value; false when it was already resolved. */
    interface IResolverOut<T> {
        boolean tryResolve(T value);
    }

    /**
     * A route with no input and no output needs neither a serializer nor a deserializer.
     */
    void registerSyncHandler(String route, ISyncHandler handler);

    <T> void registerSyncInHandler(String route, JsonDeserializer<T> deserializer, ISyncInHandler<T> handler);

    <T> void registerSyncOutHandler(String route, JsonSerializer<T> serializer, ISyncOutHandler<T> handler);

    <T> void registerAsyncInHandler(String route, JsonDeserializer<T> deserializer, IAsyncInHandler<T> handler);

    <T> void registerAsyncOutHandler(String route, JsonSerializer<T> serializer, IAsyncOutHandler<T> handler);

    <TIn, TOut> void registerAsyncInOutHandler(String route, JsonDeserializer<TIn> deserializer, JsonSerializer<TOut> serializer, IAsyncInOutHandler<TIn, TOut> handler);
}
