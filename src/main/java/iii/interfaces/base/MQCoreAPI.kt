/*
 * Declares a queue client that sends labelled JSON with a timeout, receives by selector (or null),
 * and closes.
 */
package iii.interfaces.base

import org.json.JSONObject

interface MQCoreAPI {
    fun send(targetQueue: String, message: JSONObject, messageLabel: String, timeout: Int): Boolean
    fun receive(targetQueue: String, receiveSelector: String, timeout: Int): JSONObject?
    fun close()
}
