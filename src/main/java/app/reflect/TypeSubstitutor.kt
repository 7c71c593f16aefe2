/*
 * Replaces type parameters inside a KType with types from a map, recursing through every type
 * argument and keeping nullability and annotations.
 */
package app.reflect

import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.KTypeParameter
import kotlin.reflect.KTypeProjection
import kotlin.reflect.full.createType
import kotlin.reflect.full.withNullability

fun KType.substitute(substitutions: Map<KTypeParameter, KType>): KType {
    // Class types are rebuilt with substituted arguments, and a parameter missing from the map is
    // returned unchanged. For example, T? with T mapped to String becomes String?.
    return when (val classifier = classifier) {
        is KClass<*> -> classifier.createType(arguments.map { projection ->
            substituteProjection(projection, substitutions)
        }, isMarkedNullable, annotations)
        else -> substitutions[classifier]?.let { if (isMarkedNullable) it.withNullability(true) else it } ?: this
    }
}

/**
 * A star projection has a null type and stays a star, and the variance is kept as it was.
 */
private fun substituteProjection(projection: KTypeProjection, substitutions: Map<KTypeParameter, KType>): KTypeProjection {
    return KTypeProjection(projection.variance, projection.type?.substitute(substitutions))
}
