package com.airbnb.lottie.model

import app.async.Predicate
import app.async.Supplier2
import app.convert.TwoWayConverter

/**
 * Shows an observable property of type [B] as one of type [A] for an editor: reads go through the
 * converter's reverse and writes through convert.
 */
class i_2<A, B>(val source: g<B>, val converter: TwoWayConverter<A, B>) :
    g<A>(Predicate { v -> converter.reverse(source.A(converter.convert(v))) },
        Supplier2 { converter.reverse(source.w()) })
