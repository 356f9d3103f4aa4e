/*
 * Declares a subscriber that is created for a client, topic, URL and label, returns non-null JSON
 * within a timeout, and closes.
 */
package iii.interfaces.message

import org.json.JSONObject

/*
消息订阅者接口
 */
interface Subscribers {
    fun create(clientId:String, topicName:String, mqurl:String, messagelabel:String):Boolean
    fun closeConnection():Boolean
    fun getMessage(timeout: Int): JSONObject
}
