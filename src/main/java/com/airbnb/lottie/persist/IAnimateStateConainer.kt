/*
 * Contract for keeping AnimatableState entries under names: add, remove, lookup by name, and the
 * reverse lookup of a state's name.
 */
package com.airbnb.lottie.persist

interface IAnimateStateConainer{
    fun addAnimatableState(name:String,animatableState: AnimatableState<*>)
    fun removeAnimatableState(name:String?,animatableState: AnimatableState<*>)
    fun findAnimatableState(name:String?):AnimatableState<*>?
    fun getAnimatableStateName(animatableState: AnimatableState<*>?):String?
}
