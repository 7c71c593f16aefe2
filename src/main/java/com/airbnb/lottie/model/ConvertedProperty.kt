package com.airbnb.lottie.model

import app.async.Predicate
import app.async.Supplier2
import app.convert.TwoWayConverter
import callback.ResultCallback
import java.util.concurrent.ConcurrentHashMap

/**
 * Shows an observable property of type [B] as one of type [A] for an editor: reads go through the
 * converter's reverse and writes through convert. Observers are kept on the source, so they also
 * hear changes written to the source directly (an undo, another editor).
 */
class ConvertedProperty<A, B>(val source: ObservableProperty<B>, val converter: TwoWayConverter<A, B>) :
    ObservableProperty<A>(Predicate { v -> converter.reverse(source.A(converter.convert(v))) },
        Supplier2 { converter.reverse(source.w()) }) {

    private val bridges = ConcurrentHashMap<ResultCallback<A, A>, ResultCallback<B, B>>()

    override fun a(observer: ResultCallback<A, A>?): SubscriptionHandle {
        if (observer != null && !bridges.containsKey(observer)) {
            val bridge = ResultCallback<B, B> { old, new ->
                observer.onResult(converter.reverse(old), converter.reverse(new))
            }
            bridges[observer] = bridge
            source.a(bridge)
        }
        return object : SubscriptionHandle {
            override fun dispose() {
                h(observer)
            }
        }
    }

    override fun h(observer: ResultCallback<A, A>?) {
        val bridge = bridges.remove(observer ?: return) ?: return
        source.h(bridge)
    }
}
