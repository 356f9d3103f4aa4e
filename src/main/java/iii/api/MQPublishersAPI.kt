/*
 * Publishes JSON payloads, as ObjectMessages holding their string form, to either a topic or a
 * queue through one connection, session and producer kept in fields. create sets up a topic
 * producer for publishMessage. creatQueue sets up a queue producer and also stores the label that
 * sendToDAVIDMaster attaches as a MessageLabel property. One of the two setup calls must succeed
 * before any send, since the send methods dereference the fields with !!. The connection is never
 * started, which JMS does not require for sending.
 */
package iii.api

import iii.interfaces.message.Publishers
import javax.jms.Connection
import javax.jms.DeliveryMode
import javax.jms.MessageProducer
import javax.jms.Session
import org.apache.activemq.ActiveMQConnectionFactory
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.json.JSONObject

class MQPublishersAPI : Publishers {
    val logger: Logger = LogManager.getLogger(MQPublishersAPI::class.java.getName())

    private var clientId: String? = null
    private var connection: Connection? = null
    private var session: Session? = null
    private var messageProducer: MessageProducer? = null
    lateinit var messageLabel: String

    override fun create(clientId: String, topicName: String, mqurl: String): Boolean {
        this.clientId = clientId
        try {
            var connectionFactory = ActiveMQConnectionFactory(mqurl)
            connection = connectionFactory.createConnection()
            connection!!.setClientID(clientId)
            session = connection!!.createSession(false, Session.AUTO_ACKNOWLEDGE)
            val destination = session!!.createTopic(topicName)
            messageProducer = session!!.createProducer(destination)
            logger.info("Publisher Create Complete")
            return true
        } catch (e: Exception) {
            logger.error("Unknown exception " + e.toString())
        }

        // Reached after a failure; any fields set before the failing step stay assigned.
        return false
    }

    override fun closeConnection(): Boolean {
        connection!!.close()
        return true
    }

    /**
     * Unlike the other methods, this one has no catch, so a missing setup or a JMS failure is
     * thrown to the caller. Sends use the producer's default delivery settings.
     */
    @Synchronized
    override fun publishMessage(message: JSONObject): Boolean {
        val objectMessage = session!!.createObjectMessage(message.toString())
        messageProducer!!.send(objectMessage)
        logger.info(clientId!! + ": sent message with string='{}'",message.toString())
        return true
    }

    /**
     * Needs creatQueue first, since messageLabel is lateinit; without it the access throws and the
     * method returns false. The session is closed after the send, so on one object only the first
     * call can succeed, and later sends, including publishMessage, hit the closed session.
     */
    @Synchronized
    fun sendToDAVIDMaster(message: JSONObject): Boolean {
        try {
            messageProducer!!.setPriority(3)
            val objectMessage = session!!.createObjectMessage(message.toString())
            objectMessage.setStringProperty("MessageLabel", messageLabel)
            messageProducer!!.send(objectMessage, DeliveryMode.NON_PERSISTENT, 3, (1000 * 60 * 5).toLong()) // five minutes
            session!!.close()
            return true
        } catch (e: Exception) {
            logger.error("Exception " + e)
            return false
        }

    }

    /**
     * Same setup as create, but against a queue, and it also records the label.
     */
    fun creatQueue(clientId: String, queueName: String, mqurl: String, label: String): Boolean {
        this.clientId = clientId
        this.messageLabel = label
        try {
            var connectionFactory = ActiveMQConnectionFactory(mqurl)
            connection = connectionFactory.createConnection()
            connection!!.setClientID(clientId)
            session = connection!!.createSession(false, Session.AUTO_ACKNOWLEDGE)
            val destination = session!!.createQueue(queueName)
            messageProducer = session!!.createProducer(destination)
            logger.info("Publisher Create Complete")
            return true
        } catch (e: Exception) {
            logger.error("Unknown exception " + e.toString())
        }

        return false
    }
}
