/*
 * Marker annotation for fields and parameters, kept only in source and not at runtime.
 */
package com.airbnb.lottie.model.rendermodel

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.FIELD,AnnotationTarget.VALUE_PARAMETER)
annotation class eModelType
