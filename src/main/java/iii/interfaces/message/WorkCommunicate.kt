/*
 * Declares task messaging that publishes or subscribes on a labelled queue, sends JSON tasks and
 * returns the result as non-null JSON.
 */
package iii.interfaces.message

import org.json.JSONObject

interface WorkCommunicate {
    fun publishTask(targetQueue: String,taskLabel: String)
    fun subscribeTask(targetQueue: String,taskLabel: String);
    fun sendingTask(message: JSONObject)

    //获取订阅的信息
    fun getTaskResult():JSONObject
}
