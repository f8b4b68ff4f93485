/*
 * Keeps the gRPC channel it is built with, and nothing else.
 */
package org.veltevio.flamingosdk.services.account

import io.grpc.ManagedChannel

class SettingsServiceClient(private val channel: ManagedChannel)
