/*
 * Starts an embedded broker at the given URL and sends one JSON message through each job in turn.
 * The jobs are the handler, the sender/receiver pair, the labelled queue and the topic, and each
 * result is printed. The message's label is copied into the payload and also used to build the
 * selector, so every job's label matching can find it. For each job, the reading side is created
 * before the message is sent, and both sides are closed before the next job starts.
 */
package iii.example

import iii.api.DAVIDReciver
import iii.api.DAVIDSender
import iii.api.MQHandlerAPI
import iii.api.MQPublishersAPI
import iii.api.MQSubscribersAPI
import org.apache.activemq.broker.BrokerService
import org.json.JSONObject

// The embedded ActiveMQ broker that the example and the tests run against.
fun startBroker(url: String): BrokerService {
    val broker = BrokerService()
    // The broker keeps messages only in memory and registers nothing with JMX, so nothing is left
    // behind after stop().
    broker.isPersistent = false
    broker.isUseJmx = false
    // The broker listens on the given URL, so with the default URL, port 61616 must be free.
    broker.addConnector(url)
    broker.start()
    return broker
}

// Moves one JSON message through each job of the library.
// Arguments: [broker URL, default tcp://localhost:61616] [JSON message]
fun main(args: Array<String>) {
    val url = args.getOrElse(0) { "tcp://localhost:61616" }
    val message = JSONObject(args.getOrElse(1) { """{"MessageLabel":"example","text":"hello"}""" })
    // The topic subscriber only takes messages whose payload carries its label.
    val label = message.optString("MessageLabel", "example")
    message.put("MessageLabel", label)
    val selector = "MessageLabel = '" + label + "'"
    val broker = startBroker(url)

    val handler = MQHandlerAPI("example", url)
    handler.send("example.handler", message, label, 30)
    println("MQHandlerAPI.receive: " + handler.receive("example.handler", selector, 5))
    handler.close()

    val sender = DAVIDSender()
    sender.create("example-sender", label, url, "example.david")
    sender.getConntction()
    val reciver = DAVIDReciver()
    reciver.create("example-reciver", selector, url, "example.david")
    reciver.getConnection()
    // The receiver waits up to 5000 for the message; the tests use this same field to bound a
    // wait.
    reciver.Timer = 5000
    sender.send(message)
    reciver.recive()
    println("DAVIDReciver.ReciveMessage: " + reciver.ReciveMessage)
    sender.closeConnection()
    reciver.closeConnection()

    val queueSubscriber = MQSubscribersAPI()
    // The queue subscriber starts before the master sends, with a selector that matches the label
    // the master puts on the message.
    queueSubscriber.createQueue("example-queue-subscriber", "example.master", url, selector)
    val master = MQPublishersAPI()
    master.creatQueue("example-master", "example.master", url, label)
    master.sendToDAVIDMaster(message)
    println("MQSubscribersAPI.createQueue getMessage: " + queueSubscriber.getMessage(5))
    master.closeConnection()
    queueSubscriber.closeConnection()

    val topicSubscriber = MQSubscribersAPI()
    // The topic subscription must exist before publishMessage, because messages published earlier
    // are not delivered to it.
    topicSubscriber.create("example-topic-subscriber", "example.topic", url, label)
    val publisher = MQPublishersAPI()
    publisher.create("example-publisher", "example.topic", url)
    publisher.publishMessage(message)
    println("MQSubscribersAPI.create getMessage: " + topicSubscriber.getMessage(5))
    publisher.closeConnection()
    topicSubscriber.closeConnection()

    broker.stop()
}
