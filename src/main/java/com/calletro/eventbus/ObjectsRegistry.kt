package com.calletro.eventbus

/** The bus's registry of shared objects; it holds the bus it serves. */
class ObjectsRegistry(private val eventBus: EventBus)
