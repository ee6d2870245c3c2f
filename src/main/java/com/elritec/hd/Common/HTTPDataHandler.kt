/*
 * Reads a whole response body into one string over HttpURLConnection.
 */
package com.elritec.hd.Common

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class HTTPDataHandler {
    // Answers the body of a GET of the URL, or null when the request fails
    fun getHTTPData(urlString: String?): String? = try {
        val connection = URL(urlString).openConnection() as HttpURLConnection
        // An error status such as 422 makes inputStream throw, so it also yields null.
        connection.inputStream.bufferedReader().use { it.readText() }
    } catch (e: IOException) {
        null
    }
}
