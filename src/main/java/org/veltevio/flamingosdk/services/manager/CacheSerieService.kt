/*
 * Keeps the gRPC channel it is built with, and nothing else.
 */
package org.veltevio.flamingosdk.services.manager

import io.grpc.ManagedChannel

class CacheSerieService(private val channel: ManagedChannel)
