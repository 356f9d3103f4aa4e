/*
 * Publishes JSON text to one ActiveMQ queue as ObjectMessages. create stores the label, queue
 * name, broker URL and client ID. getConntction opens and starts a connection kept in a shared
 * field. Each send opens its own transacted session and producer, then commits and closes that
 * session. closeConnection ends the shared connection. Every method returns true, so failures show
 * only in the log.
 */
package iii.api

import javax.jms.Connection
import javax.jms.DeliveryMode
import javax.jms.Session

import org.apache.activemq.ActiveMQConnectionFactory
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.json.JSONObject

//ActiveMQ send class
class DAVIDSender {
    internal val logger: Logger = LogManager.getLogger(DAVIDSender::class.java.name)
    public var Message:JSONObject =JSONObject()
    public lateinit var Messageuuid:String
    public lateinit var MessageType:String
    public lateinit var MessageLabel:String

    lateinit var connection: Connection
    lateinit var connectionFactory: ActiveMQConnectionFactory
    lateinit var MQURL: String
    lateinit var queueName: String
    lateinit  var Name:String

    fun create(name:String, label: String, mqurl: String, queuename: String): Boolean {
        this.MessageLabel = label
        this.queueName = queuename
        this.MQURL = mqurl
        this.Name = name
        return true
    }

    fun getConntction(): Boolean {
        connectionFactory = ActiveMQConnectionFactory(MQURL)
        try {
            connection = connectionFactory.createConnection()
            // The client ID must be set before start and must not clash with another connection on
            // the broker.
            connection.clientID = this.Name
            connection.start()
        } catch (e: Exception) {
            logger.error("Exception " + e)
        }
        return true
    }

    fun send(message:JSONObject): Boolean {
        try {
            //トランザクションセッション
            val session = connection.createSession(true, Session.AUTO_ACKNOWLEDGE)
            logger.info("Connect to " + queueName)
            val destination = session.createQueue(queueName)
            val producer = session.createProducer(destination)
            // The explicit priority passed to send below overrides this producer default.
            producer.priority = 3
            //メッセージ
            val message = session.createObjectMessage(message.toString())
            //ヘッダ
            message.setStringProperty("MessageLabel", MessageLabel)
            //プロデューサへメッセージを送信
            //第２引数
            //   配信モード1.非永続的,2.永続的
            //第３引数
            //   優先度
            //第４引数
            //   有効期間(ミリ秒)
            producer.send(message, DeliveryMode.NON_PERSISTENT, 3, 300000)
            // Without this commit, closing the session would roll the send back.
            session.commit()
            logger.info("sendComplete")
            session.close()
        } catch (e: Exception) {
            logger.error("Send Message error " + e)
        }
        return true
    }

    fun closeConnection(): Boolean {

        try {
            connection.close()
        } catch (e: Exception) {
            logger.error("Exception "+e)
        }
        return true
    }

}
