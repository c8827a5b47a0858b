/*
 * Drives JettyManager through the broadcaster, with a probe that receives its start reports and
 * watches it. One test starts it with the loaded configuration, fetches a page and broadcasts the
 * shutdown; the other expects a failure report and a stop on an empty configuration.
 */
package as.ama.jetty

import akka.actor._
import akka.testkit._
import as.akka.broadcaster._
import as.ama.addon.lifecycle.LifecycleListener
import as.ama.startup._
import com.typesafe.config._
import java.net._
import org.junit._
import org.junit.Assert._
import scala.io.Source

class JettyManagerTest {
  implicit val system = ActorSystem("test")
  val broadcaster = system.actorOf(Props[Broadcaster])
  val host = TestProbe()
  // Only start reports reach the probe; Terminated comes from the watch in start.
  broadcaster ! Broadcaster.Register(host.ref, new Classifier { def accept(m: Any) = m.isInstanceOf[InitializationResult] })

  @After def shutdown(): Unit = TestKit.shutdownActorSystem(system)

  def start(config: Config) = host.watch(system.actorOf(Props(new JettyManager(AmaConfig(config, broadcaster)))))

  @Test def startsServesAndStopsOnShutdownSystem(): Unit = {
    val jettyManager = start(ConfigFactory.load())
    host.expectMsg(InitializationResult(Right(None)))
    jettyManager ! "unexpected"
    assertEquals(Source.fromFile("src/main/webapp/index.html").mkString, Source.fromURL("http://localhost:8080/index.html").mkString)
    broadcaster ! LifecycleListener.ShutdownSystem("test")
    host.expectTerminated(jettyManager)
    // Once the actor has stopped, nothing listens on the port any more.
    assertThrows(classOf[ConnectException], () => new Socket("localhost", 8080))
  }

  @Test def reportsFailedStartAndStops(): Unit = {
    start(ConfigFactory.empty)
    // The result comes through the broadcaster, so Terminated may arrive first.
    val messages = host.expectMsgAllClassOf(classOf[InitializationResult], classOf[Terminated])
    // Missing keys make JettyConfig's getters throw ConfigException, which the report carries as
    // its cause.
    assertTrue(messages.collectFirst { case InitializationResult(Left(e)) => e.getCause }.get.isInstanceOf[ConfigException])
  }
}
