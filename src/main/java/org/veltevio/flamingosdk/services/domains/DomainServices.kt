/*
 * Resolves three fixed subdomains of the given domain and stores each host's addresses as a
 * DnsResolve record, reusing the stored id so that a host keeps one record.
 */
package org.veltevio.flamingosdk.services.domains

import org.veltevio.flamingosdk.db.ObjectBox
import org.veltevio.flamingosdk.models.DnsResolve
import org.veltevio.flamingosdk.models.DnsResolve_
import org.veltevio.flamingosdk.utils.HttpUtils
import java.net.UnknownHostException

class DomainServices(private val domain: String) {

    @Throws(UnknownHostException::class)
    fun resolveDomains() {
        val services = listOf("manager", "acc", "worker")
        for (subdomain in services) {
            // A failed lookup throws out of the loop, leaving the hosts already handled stored and
            // the later ones untouched; duplicate addresses are removed.
            val addresses = HttpUtils().dns.lookup("$subdomain.$domain").distinct()
            if(addresses.isEmpty()){
                // Hosts without addresses are skipped
                continue
            } else{
                val host = ObjectBox.dnsResolve.query(DnsResolve_.hostname.equal("$subdomain.$domain")).build().findFirst()
                ObjectBox.dnsResolve.put(
                    DnsResolve(host?.id ?: 0, "$subdomain.$domain", addresses.map { it.hostAddress })
                )
            }
        }
    }

}
