/*
 * Declares a publisher that is created for a client, topic and URL, publishes JSON and closes,
 * each returning Boolean.
 */
package iii.interfaces.message

import org.json.JSONObject

/*
消息生产者接口
 */
interface Publishers {
    fun create(clientId: String,topicName:String, mqurl: String): Boolean
    fun closeConnection():Boolean
    fun publishMessage(message: JSONObject):Boolean
}
