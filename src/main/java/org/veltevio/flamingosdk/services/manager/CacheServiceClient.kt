/*
 * Keeps the gRPC channel it is built with, and nothing else.
 */
package org.veltevio.flamingosdk.services.manager

import io.grpc.ManagedChannel

class CacheServiceClient(private val channel: ManagedChannel)
