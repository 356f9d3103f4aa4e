/*
 * Runs each messaging job in the library against one embedded broker. The broker is started once
 * per class on a port the OS picks. Every test then reaches it through the shared url, and the
 * broker is stopped after the last test. Each test uses its own queue or topic names and client
 * IDs, so messages left on the shared broker by one test are not read by another. Without a
 * broker, the tests expect failures as booleans or nulls from some calls and as JMSException from
 * others.
 */
package iii.api

import iii.example.startBroker
import java.net.ServerSocket
import javax.jms.JMSException
import javax.jms.Message
import javax.jms.Session
import org.apache.activemq.ActiveMQConnectionFactory
import org.apache.activemq.broker.BrokerService
import org.apache.activemq.command.ActiveMQObjectMessage
import org.apache.activemq.command.ActiveMQTextMessage
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.assertThrows

// Every job against the embedded broker; the class time limit also bounds MQSubscribersAPI.getMessage.
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@Timeout(30)
class JobsTest {
    lateinit var broker: BrokerService
    lateinit var url: String

    @BeforeAll
    fun start() {
        // Port 0 makes the OS choose a free port. This is why the real port has to be read back
        // from the first transport connector on the next line.
        broker = startBroker("tcp://localhost:0")
        url = "tcp://localhost:" + broker.transportConnectors[0].connectUri.port
    }

    @AfterAll
    fun stop() {
        broker.stop()
    }

    /**
     * Sends one message built by the caller, so tests can send body types that MQHandlerAPI does
     * not create itself. Closing the connection also closes the session and producer opened on it.
     */
    private fun sendRaw(queue: String, create: (Session) -> Message) {
        val connection = ActiveMQConnectionFactory(url).createConnection()
        val session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)
        session.createProducer(session.createQueue(queue)).send(create(session))
        connection.close()
    }

    @Test
    fun handlerSendsReceivesBySelectorAndCloses() {
        val handler = MQHandlerAPI("jobs", url)
        assertTrue(handler.send("q.handler", JSONObject().put("n", 1), "blue", 30))
        assertTrue(handler.send("q.handler", JSONObject().put("n", 2), "red", 30))
        // Both messages wait on the same queue. The selector skips the blue one and returns n=2,
        // and the blue message stays queued.
        assertEquals(2, handler.receive("q.handler", "MessageLabel = 'red'", 5)!!.getInt("n"))
        handler.close()
        // After close, send reports failure by returning false; the test expects no exception.
        assertFalse(handler.send("q.handler", JSONObject(), "red", 30))
    }

    @Test
    fun handlerReceivesTextAndBytesBodiesAndNullForOthers() {
        val handler = MQHandlerAPI("bodies", url)
        sendRaw("q.bodies") { it.createTextMessage("""{"n":1}""") }
        assertEquals(1, handler.receive("q.bodies", "", 5)!!.getInt("n"))
        sendRaw("q.bodies") { it.createBytesMessage().apply { writeBytes("""{"n":2}""".toByteArray()) } }
        assertEquals(2, handler.receive("q.bodies", "", 5)!!.getInt("n"))
        // A map body has no text or bytes to parse as JSON, so receive is expected to return null
        // for it.
        sendRaw("q.bodies") { it.createMapMessage() }
        assertNull(handler.receive("q.bodies", "", 5))
        handler.close()
    }

    @Test
    fun handlerReceiveAfterTimeoutGetsTheNextMessage() {
        val handler = MQHandlerAPI("timeout", url)
        // Nothing is queued yet, so this receive times out with null. The next lines check that a
        // message sent afterwards is still delivered to a later receive.
        assertNull(handler.receive("q.timeout", "MessageLabel = 'lab'", 1))
        handler.send("q.timeout", JSONObject().put("y", 2), "lab", 30)
        assertEquals(2, handler.receive("q.timeout", "MessageLabel = 'lab'", 3)!!.getInt("y"))
        handler.close()
    }

    @Test
    fun noBrokerListening() {
        // Binds a free port and closes the socket at once, so the URL points at a port with
        // nothing listening.
        val nowhere = "tcp://localhost:" + ServerSocket(0).use { it.localPort }
        val handler = MQHandlerAPI("nowhere", nowhere)
        assertFalse(handler.send("q", JSONObject(), "lab", 30))
        assertNull(handler.receive("q", "", 1))
        // Each API is expected to report the missing broker differently. MQHandlerAPI returns
        // false or null, DAVIDReciver and MQPublishersAPI return false, and MQSubscribersAPI
        // throws JMSException.
        val reciver = DAVIDReciver()
        reciver.create("nowhere", "", nowhere, "q")
        assertFalse(reciver.getConnection())
        assertFalse(MQPublishersAPI().create("nowhere", "t", nowhere))
        assertFalse(MQPublishersAPI().creatQueue("nowhere", "q", nowhere, "lab"))
        assertThrows<JMSException> { MQSubscribersAPI().create("nowhere", "t", nowhere, "lab") }
        assertThrows<JMSException> { MQSubscribersAPI().createQueue("nowhere", "q", nowhere, "") }
    }

    @Test
    fun topicPublisherToLabelSubscriberThenClosed() {
        val subscriber = MQSubscribersAPI()
        // The subscriber is created before the publisher because a topic only delivers messages
        // published after the subscription exists.
        subscriber.create("topic-subscriber", "t.jobs", url, "red")
        val publisher = MQPublishersAPI()
        assertTrue(publisher.create("topic-publisher", "t.jobs", url))
        assertTrue(publisher.publishMessage(JSONObject().put("MessageLabel", "red").put("n", 1)))
        assertEquals(1, subscriber.getMessage(5).getInt("n"))
        // resetMessage comes between the two reads, and the second getMessage is expected to
        // return the newer payload, n=2.
        subscriber.resetMessage()
        publisher.publishMessage(JSONObject().put("MessageLabel", "red").put("n", 2))
        assertEquals(2, subscriber.getMessage(5).getInt("n"))
        assertTrue(publisher.closeConnection())
        assertTrue(subscriber.closeConnection())
        // a closed connection frees its client ID
        assertTrue(MQPublishersAPI().create("topic-publisher", "t.jobs", url))
        MQSubscribersAPI().create("topic-subscriber", "t.jobs", url, "red")
    }

    @Test
    fun topicSubscriberKeepsOnlyItsLabel() {
        val subscriber = MQSubscribersAPI()
        subscriber.create("label-subscriber", "t.labels", url, "red")
        // Wraps the JSON as a string inside an object message, which is the kind of payload
        // onMessage is fed here.
        fun objectMessage(json: JSONObject) = ActiveMQObjectMessage().apply { `object` = json.toString() }
        // onMessage is called directly, without the broker. The first call carries label red under
        // the key messageLabel. The second has MessageLabel blue, the third has no label, and the
        // fourth is a text message. The assertion expects n=1, so none of the last three calls
        // replaces the first.
        subscriber.onMessage(objectMessage(JSONObject().put("messageLabel", "red").put("n", 1)))
        subscriber.onMessage(objectMessage(JSONObject().put("MessageLabel", "blue").put("messageLabel", "red")))
        subscriber.onMessage(objectMessage(JSONObject().put("n", 3)))
        subscriber.onMessage(ActiveMQTextMessage().apply { text = """{"MessageLabel":"red","n":4}""" })
        assertEquals(1, subscriber.getMessage(5).getInt("n"))
        subscriber.closeConnection()
    }

    @Test
    fun labelledQueuePublisherToSelectorSubscriber() {
        val subscriber = MQSubscribersAPI()
        subscriber.createQueue("queue-subscriber", "q.master", url, "MessageLabel = 'M'")
        val publisher = MQPublishersAPI()
        // The queue publisher is given label M. The subscriber's selector MessageLabel = 'M' is
        // expected to match the messages it sends.
        assertTrue(publisher.creatQueue("queue-publisher", "q.master", url, "M"))
        assertTrue(publisher.sendToDAVIDMaster(JSONObject().put("task", "scan")))
        assertEquals("scan", subscriber.getMessage(5).getString("task"))
        // A publisher that never had creatQueue called is expected to refuse sendToDAVIDMaster by
        // returning false.
        assertFalse(MQPublishersAPI().sendToDAVIDMaster(JSONObject()))
        publisher.closeConnection()
        subscriber.closeConnection()
        // A message already waiting is taken too; without session-async dispatch it comes inside start().
        repeat(20) {
            // The message is sent and the handler closed before the subscriber exists. The loop
            // index is used as n, so each round checks that it got its own message.
            MQHandlerAPI("early", url).apply { send("q.early", JSONObject().put("n", it), "M", 30); close() }
            val early = MQSubscribersAPI()
            early.createQueue("early-subscriber", "q.early", url + "?jms.alwaysSessionAsync=false", "MessageLabel = 'M'")
            assertEquals(it, early.getMessage(5).getInt("n"))
            early.closeConnection()
        }
    }

    @Test
    fun senderToReciverInOrderAndTimeoutKeepsLast() {
        val sender = DAVIDSender()
        sender.create("david-sender", "L", url, "q.david")
        // The sender's connection is opened before the receiver is set up and before any send.
        sender.getConntction()
        val reciver = DAVIDReciver()
        reciver.create("david-reciver", "MessageLabel = 'L'", url, "q.david")
        assertTrue(reciver.getConnection())
        sender.send(JSONObject().put("n", 1))
        sender.send(JSONObject().put("n", 2))
        // Two sends followed by two recive calls are expected to give n=1 and then n=2, in send
        // order.
        reciver.recive()
        assertEquals(1, reciver.ReciveMessage.getInt("n"))
        reciver.recive()
        assertEquals(2, reciver.ReciveMessage.getInt("n"))
        // With no message left, a recive that waits 500 ms leaves ReciveMessage at the last value,
        // n=2.
        reciver.Timer = 500
        reciver.recive()
        assertEquals(2, reciver.ReciveMessage.getInt("n"))
        sender.closeConnection()
        reciver.closeConnection()
    }
}
