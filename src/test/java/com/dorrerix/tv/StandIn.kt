package com.dorrerix.tv

import java.nio.file.Paths
import mediaserver.MediaServer
import org.robolectric.RuntimeEnvironment

/** Starts the media server's stand-in (stubs/media-server) on a free port and points the app at it. */
fun startStandIn(): MediaServer {
    val server = MediaServer(Paths.get("stubs/media-server"), 0)
    app().repository.setServerUrl(server.baseUrl())
    return server
}

fun app(): DorrerixTvApp = RuntimeEnvironment.getApplication() as DorrerixTvApp
