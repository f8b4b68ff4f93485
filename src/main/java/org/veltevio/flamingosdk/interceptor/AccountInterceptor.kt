/*
 * Wraps every gRPC call on a channel it is attached to, so that the outgoing headers carry a
 * bearer token.
 */
package org.veltevio.flamingosdk.interceptor

import io.grpc.CallOptions
import io.grpc.Channel
import io.grpc.ClientCall
import io.grpc.ClientInterceptor
import io.grpc.ForwardingClientCall
import io.grpc.Metadata
import io.grpc.MethodDescriptor
import org.veltevio.flamingosdk.FlamingoSDK

/** Sends the account's current token with each call. */
class AccountInterceptor : ClientInterceptor {
    override fun <ReqT, RespT> interceptCall(
        method: MethodDescriptor<ReqT, RespT>,
        callOptions: CallOptions,
        next: Channel
    ): ClientCall<ReqT, RespT> {
        return object : ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT>(next.newCall(method, callOptions)) {
            override fun start(responseListener: Listener<RespT>, headers: Metadata) {
                // The token is read from FlamingoSDK each time a call starts, not when the
                // interceptor is built, so a token changed later applies to new calls.
                headers.put(AUTHORIZATION, "Bearer ${FlamingoSDK.currentToken}")
                super.start(responseListener, headers)
            }
        }
    }

    companion object {
        val AUTHORIZATION: Metadata.Key<String> = Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER)
    }
}
