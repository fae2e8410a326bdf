/*
 * Tests the jsRequest bridge method against a MockWebServer. The page sends a url, path, method,
 * encoding, headers and params, and it gets back an object with statusCode and data, or the error
 * text when no connection is made. POST with JSONEncoding sends a JSON body, POST with another
 * encoding sends a form, and GET puts the params in the query. A JSON object or array comes back
 * parsed, and any other body comes back as its text.
 */
package com.lorvebex.haimenlampblackMonitor

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RequestTest {
    /**
     * JUnit makes a new instance for each test, so every test has its own server, which stop shuts
     * down afterwards.
     */
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    private fun jsRequest(method: String, encoding: String, params: JSONObject): Any? {
        val activity = Page.start()
        // The trailing slash is dropped so that url plus path gives /api/items.
        val request = JSONObject().put("url", server.url("/").toString().removeSuffix("/")).put("path", "/api/items")
            .put("method", method).put("encoding", encoding).put("headers", JSONObject().put("token", "t-1"))
            .put("params", params)
        return Page.answer(activity, Page.call(activity, "jsRequest", request))
    }

    @Test
    fun postJsonSendsBodyAndHeadersAndAnswersStatusAndData() {
        server.enqueue(MockResponse().setBody("{\"id\":3}"))
        val answer = jsRequest("POST", "JSONEncoding", JSONObject().put("name", "灶台1").put("count", 2)) as JSONObject
        assertEquals(200, answer.getInt("statusCode"))
        assertEquals(3, answer.getJSONObject("data").getInt("id"))
        val sent = server.takeRequest()
        assertEquals("POST", sent.method)
        assertEquals("t-1", sent.getHeader("token"))
        assertTrue(sent.getHeader("Content-Type")!!.startsWith("application/json"))
        // The body is exactly the params' JSON text, with no wrapper around it.
        assertEquals(JSONObject().put("name", "灶台1").put("count", 2).toString(), sent.body.readUtf8())
    }

    @Test
    fun postWithOtherEncodingSendsAForm() {
        server.enqueue(MockResponse().setResponseCode(201).setBody("{}"))
        val answer = jsRequest("POST", "URLEncoding", JSONObject().put("name", "a b")) as JSONObject
        assertEquals(201, answer.getInt("statusCode"))
        val sent = server.takeRequest()
        assertEquals("t-1", sent.getHeader("token"))
        // Form encoding writes the space as %20, not as +.
        assertEquals("name=a%20b", sent.body.readUtf8())
    }

    @Test
    fun getSendsParamsInTheQueryAndPlainTextComesBackAsData() {
        server.enqueue(MockResponse().setBody("ok"))
        val answer = jsRequest("GET", "", JSONObject().put("page", 2)) as JSONObject
        assertEquals("ok", answer.getString("data"))
        val sent = server.takeRequest()
        assertEquals("GET", sent.method)
        // The params are appended to the path as a query.
        assertEquals("/api/items?page=2", sent.path)
        assertEquals("t-1", sent.getHeader("token"))
    }

    @Test
    fun bodiesThatAreNotAnObjectComeBackAsData() {
        server.enqueue(MockResponse().setBody("[{\"id\":1},{\"id\":2}]"))
        server.enqueue(MockResponse().setBody("<p>{x}</p>"))
        // Responses are served in enqueue order: the array goes to this POST, and the HTML goes to
        // the next GET.
        assertEquals(2, (jsRequest("POST", "JSONEncoding", JSONObject()) as JSONObject).getJSONArray("data").length())
        // Braces inside the text do not make it parse as JSON; it comes back as text.
        assertEquals("<p>{x}</p>", (jsRequest("GET", "", JSONObject()) as JSONObject).getString("data"))
    }

    @Test
    fun unreachableServerGivesThePageTheErrorText() {
        // Starting and then shutting the server leaves a port with no listener, so url still gives
        // an address and every connection is refused.
        server.start()
        server.shutdown()
        for (encoding in listOf("JSONEncoding", "URLEncoding")) {
            // Here the answer is a plain string, not the status object, and it holds the exception
            // text for both encodings.
            val answer = jsRequest("POST", encoding, JSONObject()) as String
            assertTrue(answer, answer.contains("ConnectException"))
        }
    }
}
