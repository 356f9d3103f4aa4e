/*
 * Receives JSON payloads that the broker pushes to a listener and hands the latest matching one to
 * a polling caller. create subscribes to a topic and keeps only messages whose payload names this
 * subscriber's label. createQueue listens on a queue with the label as JMS selector, so every
 * delivered message is kept. onMessage runs on the JMS delivery thread and overwrites reviceObj.
 * getMessage waits until reviceObj is set, and resetMessage clears it so that the next getMessage
 * waits for a new message.
 */
package iii.api

import iii.interfaces.message.Subscribers
import javax.jms.Connection
import javax.jms.Message
import javax.jms.MessageConsumer
import javax.jms.MessageListener
import javax.jms.ObjectMessage
import javax.jms.Session
import org.apache.activemq.ActiveMQConnectionFactory
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.json.JSONObject

open class MQSubscribersAPI : Subscribers, MessageListener {


    internal val logger: Logger = LogManager.getLogger(MQSubscribersAPI::class.java.name)
    private var clientId: String? = null
    private var connection: Connection? = null
    private var session: Session? = null
    private var messageConsumer: MessageConsumer? = null
    private var objectMessage: ObjectMessage? = null
    // Written on the JMS delivery thread and read by the polling getMessage.
    @Volatile private var reviceObj: JSONObject? = null
    private var messageLabel: String? = null
    // 1: topic, filtered by label in the payload; 2: queue, label used as selector
    var mode = 1
    var Timer = 0


    override fun create(clientId: String, topicName: String, mqurl: String, messagelabel: String): Boolean {
        this.clientId = clientId
        this.messageLabel = messagelabel

        var connectionFactory = ActiveMQConnectionFactory(mqurl)
        // message bodies are JSON text carried as java.lang.String
        connectionFactory.trustedPackages = listOf("java.lang")
        connection = connectionFactory.createConnection()
        connection!!.setClientID(clientId)
        session = connection!!.createSession(false, Session.AUTO_ACKNOWLEDGE)
        val topic = session!!.createTopic(topicName)
        messageConsumer = session!!.createConsumer(topic)
        messageConsumer!!.setMessageListener(this)
        // The listener is attached before start(), so no delivery begins before the consumer can
        // handle it.
        connection!!.start()
        return true
    }

    fun createQueue(clientId: String, queuename: String, mqurl: String, messagelabel: String): Boolean {
        this.clientId = clientId
        this.messageLabel = messagelabel

        var connectionFactory = ActiveMQConnectionFactory(mqurl)
        // message bodies are JSON text carried as java.lang.String
        connectionFactory.trustedPackages = listOf("java.lang")
        connection = connectionFactory.createConnection()
        connection!!.setClientID(clientId)
        session = connection!!.createSession(false, Session.AUTO_ACKNOWLEDGE)
        val queue = session!!.createQueue(queuename)
        // The stored label is used as the selector expression itself, so it must be valid JMS
        // selector syntax rather than a bare label value.
        messageConsumer = session!!.createConsumer(queue, this.messageLabel)
        messageConsumer!!.setMessageListener(this)
        // Set before start(), or a message already on the queue could meet the topic filter and be dropped.
        mode = 2;
        connection!!.start()
        return true
    }

    override fun closeConnection(): Boolean {
        connection!!.close()
        return true
    }

    /**
     * Holds this object's lock while polling; onMessage and resetMessage are not synchronized, so
     * they can still run in the meantime.
     */
    @Synchronized
    override fun getMessage(timeout: Int): JSONObject {
        // Polls every 200 ms until a message has been stored. The value is not cleared here, so
        // without resetMessage a second call returns the same object at once.
        while (reviceObj == null) {
            Thread.sleep(200);
        }
        return reviceObj!!
    }

    fun resetMessage(): Boolean {
        reviceObj = null
        return true
    }

    override fun onMessage(message: Message?) {
       // Only ObjectMessages are read; anything else, including null, is only logged, and the
       // stored value stays as it was.
       if (message is  ObjectMessage) {
           objectMessage=message
           // In topic mode the payload must carry the label under MessageLabel, or under
           // messageLabel only when MessageLabel is absent. With label x,
           // {"MessageLabel":"y","messageLabel":"x"} is ignored, and a non-string label value
           // never matches.
           if (mode == 1) {

               val tempReciveObj = JSONObject(objectMessage!!.getObject() as String)
               if (tempReciveObj.has("MessageLabel")) {
                   if (tempReciveObj.get("MessageLabel").equals(messageLabel)) {
                       reviceObj = tempReciveObj
                   }
               } else if (tempReciveObj.has("messageLabel")) {
                   if (tempReciveObj.get("messageLabel").equals(messageLabel)) {
                       reviceObj = tempReciveObj
                   }
               }
           } else if (mode == 2) {
               // Queue mode keeps every delivered message; a newer message replaces one that has
               // not yet been read.
               reviceObj = JSONObject(objectMessage!!.getObject() as String)
           }
       }else{
           logger.info("Timeout No Meesage recived")
       }

    }


}
