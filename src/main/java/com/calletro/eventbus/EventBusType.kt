package com.calletro.eventbus

/** Names the event type of the annotated class, in place of its class name. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class EventBusType(val name: String)
