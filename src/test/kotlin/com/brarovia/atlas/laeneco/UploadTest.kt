/*
 * Tests the upload of a recorded point to an analysis server. uploadPendingPoint points the app at
 * a URL through the "laeneco.upload.url" system property. It then stores a full measurement for a
 * user who is not current, with point 2 pending, writes that point's wav through AudioRecorder,
 * launches, and publishes UploadToNeuro for point 2. A successful upload must store the server's
 * result in point 2's slot and send that user's details; a server that keeps failing must leave
 * the slot at -2.
 */
package com.brarovia.atlas.laeneco

import com.brarovia.atlas.laeneco.data.database.MeasurementRepository
import com.brarovia.atlas.laeneco.utils.AudioRecorder
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.AnalysisServer
import unnamed.RxBus

@RunWith(RobolectricTestRunner::class)
class UploadTest : AppTest() {
    /**
     * Read when the test instance is built and put back after each test, so a changed URL does not
     * reach the next test.
     */
    private val defaultUrl = System.getProperty("laeneco.upload.url")

    @After
    fun restoreUrl() {
        System.setProperty("laeneco.upload.url", defaultUrl)
    }

    /**
     * The two result slots of the measurement with that tag, in point order.
     */
    private fun slots(tag: String) = offMain { koin<MeasurementRepository>().getMeasurementByTag(tag).blockingFirst() }
            .run { listOf(measurement1, measurement2) }

    /** A full measurement of Bob (not the current user) whose point 2 is pending, uploaded as MainActivity is asked to. */
    private fun uploadPendingPoint(url: String): String {
        System.setProperty("laeneco.upload.url", url)
        grantPermissions()
        storeUser("Ann")
        val bob = storeUser("Bob", gender = 1, current = false)
        val model = storeMeasurement(bob, 1_600_000_000_000L, false, 0.1f, -2f)
        // 800 identical samples are written as point 2's wav file.
        val wav = AudioRecorder(model, RuntimeEnvironment.getApplication()).saveAudio(2, List(800) { 8192.toShort() })
        launch()
        // Published after launch, so MainActivity's subscription to the bus is in place.
        RxBus.publish(RxBus.UploadToNeuro(wav, model, 2))
        return bob.uuid
    }

    @Test
    fun uploadPostsTheMeasurementsUserAndStoresTheResultInItsSlot() {
        // what the app writes to the device log through OkHttp (quiet in the other tests)
        val log = mutableListOf<String>()
        // Logging goes through OkHttp's java.util.logging logger. Raising it to INFO captures the
        // request lines, and lowering it to WARNING afterwards keeps the other tests quiet.
        val logger = Logger.getLogger(OkHttpClient::class.java.name)
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { log += record.message }
            override fun flush() {}
            override fun close() {}
        }
        logger.level = Level.INFO
        logger.addHandler(handler)
        AnalysisServer().use { server ->
            val bob = uploadPendingPoint(server.url)
            // Point 2 stays at -2 until the result is stored; 10 s allows for the real HTTP round
            // trip.
            waitUntil(10_000) { slots("1600000000000")[1] != -2f }
            // Point 1 keeps 0.1 and point 2 must hold the 0.25 that AnalysisServer is expected to
            // answer with. The request must carry the user's uuid, name and "female" for gender 1.
            assertEquals(listOf(0.1f, 0.25f), slots("1600000000000"))
            val case = server.cases.single()
            assertEquals(listOf(bob, "Bob", "female"), listOf(case["GUID"], case["name"], case["gender"]))
        }
        logger.removeHandler(handler)
        logger.level = Level.WARNING
        // the request is logged, the patient's data is not
        assertTrue(log.any { it.startsWith("--> POST") })
        assertFalse(log.any { it.contains("Bob") })
    }

    @Test
    fun failedUploadLeavesThePointPending() {
        val hits = AtomicInteger()
        // Port 0 lets the system choose a free port. Every request gets a 404 with no body (-1).
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { it.sendResponseHeaders(404, -1); it.close(); hits.incrementAndGet() }
        server.start()
        try {
            uploadPendingPoint("http://127.0.0.1:${server.address.port}/api/")
            waitUntil(10_000) { hits.get() >= 4 } // the first try and its 3 retries
            // Leaves time for a late write to the slot before checking that it stayed pending.
            Thread.sleep(300)
            assertEquals(listOf(0.1f, -2f), slots("1600000000000"))
        } finally {
            server.stop(0)
        }
    }
}
