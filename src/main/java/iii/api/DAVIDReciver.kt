/*
 * Wraps an ActiveMQ queue consumer that reads JSON text carried inside ObjectMessages. Callers
 * must use the methods in order. create stores the broker URL, client ID, queue name and selector.
 * getConnection builds the factory, session and filtered consumer, then starts delivery. recive
 * waits for one message and parses it into ReciveMessage, and closeConnection releases the
 * consumer and connection. The lateinit connection and consumer are shared, so recive and
 * closeConnection rely on getConnection having succeeded first.
 */
package iii.api

import javax.jms.Connection
import javax.jms.JMSException
import javax.jms.Message
import javax.jms.MessageConsumer
import javax.jms.ObjectMessage
import javax.jms.Session

import org.apache.activemq.ActiveMQConnectionFactory
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.json.JSONObject

// ActiveMQ Receive class
class DAVIDReciver {
    internal val logger: Logger = LogManager.getLogger(DAVIDReciver::class.java.name)

    /**
     * Holds the JSON from the last ObjectMessage; a timeout or a non-object message leaves the
     * previous value in place.
     */
    public lateinit var ReciveMessage: JSONObject
    public lateinit var MessageType: String
    public lateinit var MessageLabel: String

    lateinit var connection: Connection
    lateinit var connectionFactory: ActiveMQConnectionFactory
    lateinit var consumer: MessageConsumer
    var MQURL: String = "No"
    var Name: String = "No"
    lateinit var queueName: String
    /**
     * Receive wait in milliseconds: 0 makes recive block until a message arrives, while 5000 waits
     * up to five seconds.
     */
    public var Timer: Int = 0

    fun create(name: String, messageLabel: String, mqurl: String, queuename: String): Boolean {
        this.MQURL = mqurl
        this.MessageLabel = messageLabel
        this.queueName = queuename
        this.Name = name
        return true
    }

    fun getConnection(): Boolean {
        connectionFactory = ActiveMQConnectionFactory(MQURL)
        // ObjectMessage payloads are JSON strings; only java.lang classes are accepted on deserialization
        connectionFactory.isTrustAllPackages = false
        // Matches the sender, which puts the JSON as a String into each ObjectMessage.
        connectionFactory.trustedPackages = listOf("java.lang")
        try {
            connection = connectionFactory.createQueueConnection()
            // The client ID is set before the session is created and before start, as JMS
            // requires.
            connection.clientID = this.Name
            val session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)
            val destination = session.createQueue(queueName)
            // MessageLabel is used as a JMS message selector, so only messages whose properties
            // satisfy that expression reach this consumer.
            consumer = session.createConsumer(destination, this.MessageLabel)
            logger.info(" ID:" + connection.clientID + "Reciver Start!!!!")
            connection.start()
            return true
        } catch (e: JMSException) {
            logger.error("Caught: " + e.errorCode)
            return false
        }
    }

    fun recive(): Boolean {
        try {
            logger.info(" ID:" + connection.clientID + "Wait Message!!!!")
            val message: Message
            if (this.Timer == 0) {
                //受信待ち受け
                message = consumer.receive()
            } else {
                message = consumer.receive(Timer.toLong())
            }
            if (message is ObjectMessage) {
                // The payload is cast to String; any other object type throws and is only logged
                // below.
                ReciveMessage = JSONObject(message.`object` as String)
            }
        } catch (e: Exception) {
            logger.error("Caught " + e.toString())
        }
        // Returns true whether or not a message was received or parsed, so callers learn of errors
        // only from the log.
        return true
    }

    fun closeConnection(): Boolean {

        try {
            consumer.close()
            connection.close()
        } catch (e: Exception) {
            logger.error("Exception "+e.toString())
        }
        return true
    }

}
