package com.jetbrains.toolbox.datamodel

/** A connected instance of an outside service (a Space server, Datalore). */
interface ServiceInstance {
    /** Web address of the instance. */
    val instanceUrl: String
}

/** What a service needs to connect a new instance. */
interface ServiceConfig
