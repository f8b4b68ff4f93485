/*
 * Keeps the gRPC channel it is built with, and nothing else.
 */
package org.veltevio.flamingosdk.services.manager

import io.grpc.ManagedChannel

class CacheLiveService(private val channel: ManagedChannel)
