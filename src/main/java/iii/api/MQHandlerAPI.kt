/*
 * Wraps one ActiveMQ connection and session, opened in the constructor, for request-style exchange
 * of JSON payloads over named queues. send and receive each build a short-lived producer or
 * consumer on the shared session for a single message and close it afterwards, so calls belong
 * between construction and close. Outgoing JSON goes out as an ObjectMessage holding its string
 * form, tagged with a MessageLabel property that a receiver can match with a selector. Incoming
 * object, text or ActiveMQ bytes messages are turned back into a JSONObject. Failures are logged
 * and reported as false or null rather than thrown.
 */
package iii.api

import iii.interfaces.base.MQCoreAPI
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.UUID
import javax.jms.Connection
import javax.jms.DeliveryMode
import javax.jms.JMSException
import javax.jms.Message
import javax.jms.ObjectMessage
import javax.jms.Session
import javax.jms.TextMessage
import org.apache.activemq.ActiveMQConnectionFactory
import org.apache.activemq.command.ActiveMQBytesMessage
import org.apache.logging.log4j.LogManager
import org.json.JSONObject

class MQHandlerAPI(name: String, mqUrl: String) : MQCoreAPI {

    private var connectionFactory: ActiveMQConnectionFactory? = null
    private var connection: Connection? = null
    private var session: Session? = null
    private val clientId: String

    init {
        // message bodies are JSON text carried as java.lang.String
        connectionFactory = ActiveMQConnectionFactory(mqUrl).apply { trustedPackages = listOf("java.lang") }
        // A random UUID is appended so that two handlers built with the same name still get
        // distinct client IDs on the broker.
        clientId = "MQHandler-" + name + "-" + UUID.randomUUID().toString()
        try {
            connection = connectionFactory!!.createConnection()
            connection!!.setClientID(clientId)
            session = connection!!.createSession(false, Session.AUTO_ACKNOWLEDGE)
            logger.debug(" ID: " + connection!!.getClientID() + " Start MQHandler...")
            connection!!.start()
        } catch (e: Exception) {
            logger.error("Error" + e.message)
            for (elm in e.getStackTrace()) {
                logger.error("\t" + elm.toString())
            }
        }

    }

    override fun send(targetQueue: String, message: JSONObject, messageLabel: String, timeout: Int): Boolean {
        try {
            // Create a MessageProducer from the Session to the Queue
            val destination = session!!.createQueue(targetQueue)

            // A new producer is made for each call and closed after the send, so only the session
            // is reused. Time-to-live is the timeout in seconds: timeout 5 gives 5000 ms, and
            // timeout 0 gives a TTL of 0, which JMS treats as never expiring.
            val producer = session!!.createProducer(destination)

            // Create a messages
            val objMeg = session!!.createObjectMessage(message.toString())
            // The label travels as a message property rather than inside the JSON, so receive
            // callers can pick it out with a selector.
            objMeg.setStringProperty("MessageLabel", messageLabel)

            //Tell the producer to send the message
            producer.send(objMeg, DeliveryMode.NON_PERSISTENT, 3, (timeout * 1000).toLong())
            // Clean up

            producer.close()
        } catch (e: Exception) {
            logger.error("Error" + e.message)
            for (elm in e.getStackTrace()) {
                logger.error("\t" + elm.toString())
            }
            // Any failure, including a null session left by a failed constructor, reports false,
            // and nothing is retried.
            return false
        }

        return true
    }

    override fun receive(targetQueue: String, receiveSelector: String, timeout: Int): JSONObject? {
        try {
            // Create a MessageConsumer from the Session to the Queue
            val destination = session!!.createQueue(targetQueue)

            // The selector string is passed straight to JMS, so it must be valid selector syntax,
            // for example a test on the MessageLabel property that send sets.
            val consumer = session!!.createConsumer(destination, receiveSelector)

            var message: Message? = null
            // timeout is in seconds. With -1 the wait has no limit. With 0 the call becomes
            // receive(0), which in JMS also waits with no limit. With 3 it waits up to 3000 ms.
            if (timeout != -1) {
                message = consumer.receive((timeout * 1000).toLong())
            } else {
                message = consumer.receive()
            }
            // Closed on the timeout path too, or it would keep taking messages meant for later calls.
            consumer.close()

            if (message != null) {

                var jsonObjectDB: JSONObject? = null
                var objectMessage: ObjectMessage? = null
                var activeMQTextMessages: TextMessage? = null
                var activeMQBytesMessage: ActiveMQBytesMessage? = null

                // Only these three message kinds are decoded; any other type is logged and yields
                // null.
                when (message) {
                    is ObjectMessage -> objectMessage = message
                    is TextMessage -> activeMQTextMessages = message
                    is ActiveMQBytesMessage -> activeMQBytesMessage = message
                    else -> {
                        logger.error("Unhandle messageType: " + message.javaClass.name)
                        return null
                    }
                }
                // Only JMS and encoding errors are caught here, and they leave jsonObjectDB null.
                // JSON syntax errors and a non-String object body fail outside these catches, and
                // the outer handler also returns null, so every failure ends in null.
                try {
                    if (objectMessage != null) {
                        jsonObjectDB = JSONObject(objectMessage.getObject() as String)
                    } else if (activeMQTextMessages != null) {
                        var messageStr = activeMQTextMessages.getText().toByteArray(Charset.forName("UTF-8")).toString(Charsets.UTF_8)
                        // strip double quotes from messageStr
                        messageStr = messageStr.replace("\\\"".toRegex(), "")
                        logger.debug("Receiver: Creating JSONObject ("+messageStr.length+"):" + messageStr)
                        jsonObjectDB = JSONObject(messageStr)
                    } else if (activeMQBytesMessage != null) {
                        // Decodes the raw content bytes of the ActiveMQ bytes message as UTF-8
                        // instead of reading them through the BytesMessage stream methods.
                        var messageStr = activeMQBytesMessage.getContent().data.toString(Charsets.UTF_8)
                        // strip double quotes from messageStr
                        messageStr = messageStr.replace("\\\"".toRegex(), "")
                        logger.debug("Receiver: Creating JSONObject ("+messageStr.length+"):" + messageStr)
                        jsonObjectDB = JSONObject(messageStr)
                    }
                } catch (e: JMSException) {
                    logger.error("Receiver: Creating JSONObject ERROR:" + message.toString())
                } catch (e: UnsupportedEncodingException) {
                    logger.error("Receiver: UTF-8 change ERROR:" + message.toString())
                }

                return jsonObjectDB
            } else {
                // Reached when the wait ended without a message, normally because a finite timeout
                // expired.
                logger.error("Receiving message timeout..")
            }

        } catch (e: Exception) {
            logger.error("Error" + e.message)
            for (elm in e.getStackTrace()) {
                logger.error("\t" + elm.toString())
            }
        }

        return null
    }

    override fun close() {
        try {
            // After close the handler cannot be reused: send and receive on the closed session
            // fail and return false or null.
            session!!.close()
            connection!!.close()
        } catch (e: Exception) {
            logger.error("Error" + e.message)
            for (elm in e.stackTrace) {
                logger.error("\t" + elm.toString())
            }
        }

    }

    companion object {

        /**
         * One logger is shared by every handler instance and is named MQHandler whatever the
         * handler's name is.
         */
        internal var logger = LogManager.getLogger("MQHandler")
    }
}
