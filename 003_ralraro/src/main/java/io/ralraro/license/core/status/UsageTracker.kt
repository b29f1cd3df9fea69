/*
 * Counts usage events per license, label set and lowercased type in nested concurrent maps, and
 * periodically posts the pending counts to each license's insights server. record only increments
 * counters; a single daemon thread runs flush every 15 seconds, and a JVM shutdown hook calls
 * shutdown for a last flush. flush snapshots the positive counts, ships them, and subtracts
 * exactly the shipped amounts, so events recorded during a ship stay pending and a failed ship is
 * retried on the next run.
 */
package io.ralraro.license.core.status

import io.ralraro.license.core.LicenseV3
import io.ralraro.license.core.dto.Labels
import io.ralraro.license.core.dto.Usage
import io.ralraro.license.core.usage.issuance.JsonMapperHolder
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class UsageTracker {
    val log: Logger = LoggerFactory.getLogger(this::class.java)
    /**
     * Keyed license, then labels, then type name, then counter; no entry is ever removed, so a
     * counter drained to zero stays in the map and flush skips it.
     */
    private val usage: ConcurrentHashMap<LicenseV3, ConcurrentHashMap<Labels, ConcurrentHashMap<String, AtomicInteger>>> =
        ConcurrentHashMap()
    /**
     * A daemon thread, so the scheduler alone does not keep the JVM alive.
     */
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(::newDaemonThread)
    @Volatile
    private var shuttingDown = false

    init {
        executor.scheduleAtFixedRate(
            ::flushQuietly,
            15,
            15,
            TimeUnit.SECONDS
        )

        // Ship whatever usage is still pending when the JVM terminates
        try {
            Runtime.getRuntime().addShutdownHook(Thread(::shutdownQuietly))
        } catch (_: Exception) {
            /* NO-OP */
        }
    }

    /**
     * Each computeIfAbsent is atomic per key, so concurrent callers share one counter; an enum
     * value API_CALL is counted under "api_call".
     */
    fun record(license: LicenseV3, type: Enum<*>, labels: Set<String>) {
        usage
            .computeIfAbsent(license) { ConcurrentHashMap() }
            .computeIfAbsent(Labels(labels)) { ConcurrentHashMap() }
            .computeIfAbsent(type.toString().lowercase()) { AtomicInteger(0) }
            .incrementAndGet()
    }

    fun flush() {
        usage.forEach { (license, usageByLabel) ->
            val recordsToFlush = usageByLabel.mapValues { (_, usageByType) ->
                usageByType.mapNotNull { (type, count) ->
                    count.get().takeIf { it > 0 }?.let { type to it }
                }.toMap()
            }.filter { it.value.isNotEmpty() }

            if (recordsToFlush.isEmpty()) {
                return@forEach
            }

            // Example: a counter at 5 is snapshotted, 2 more events arrive during ship, and
            // subtracting 5 leaves 2 for the next flush; if ship throws, nothing is subtracted and
            // all 7 are sent later.
            try {
                ship(license, recordsToFlush)
                // Subtract only after successful ship
                recordsToFlush.forEach { (labels, records) ->
                    usage[license]?.get(labels)?.let { usageByType ->
                        records.forEach { (type, count) ->
                            usageByType[type]?.addAndGet(-count)
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    fun shutdown() {
        if(shuttingDown) return

        shuttingDown = true
        executor.shutdown()

        try {
            // Lets a scheduled flush already running finish for up to 5 seconds before the final
            // flush below, which runs on the calling thread.
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow()
            }
        } catch (e: InterruptedException) {
            executor.shutdownNow()
            Thread.currentThread().interrupt()
        }

        flush()
    }

    private fun ship(license: LicenseV3, utilization: Map<Labels, Map<String, Int>>) {
        val payload = JsonMapperHolder.mapper.writeValueAsString(Usage.fromUtilizationData(license.licensee, utilization))
        val url = "${license.insightsServerURL}/api/orgs/${license.organisationId}/consume/bulk"

        val request = HttpRequest.newBuilder()
            .uri(URI(url))
            .header("Content-Type", "application/json")
            .timeout(Duration.ofSeconds(5))
            .POST(HttpRequest.BodyPublishers.ofString(payload))
            .build()

        val response = HttpClientProvider.httpClient.send(request, HttpResponse.BodyHandlers.ofString())

        // Only 202 counts as delivered; any other status throws, so flush leaves the counts
        // pending.
        if (response.statusCode() == 202) {
            log.info("Successfully shipped utilization data for ${license.licensee}")
        } else {
            log.error("Failed to ship utilization data: ${response.statusCode()} - ${response.body()}")
            throw RuntimeException("Failed to ship utilization data: ${response.statusCode()} - ${response.body()}")
        }
    }

    private fun newDaemonThread(runnable: Runnable): Thread {
        return Thread(runnable).apply { isDaemon = true }
    }

    private fun flushQuietly() {
        try {
            flush()
        } catch (e: Exception) {
        }
    }

    private fun shutdownQuietly() {
        shutdown()
    }
}
