// Stand-in for the actor-application host: starts JettyManager, prints its start report, and on Enter
// (or end of input) broadcasts the system shutdown and exits once JettyManager has stopped.
package as.ama.startup

import akka.actor._
import as.akka.broadcaster._
import as.ama.addon.lifecycle.LifecycleListener
import as.ama.jetty.JettyManager
import com.typesafe.config.ConfigFactory

object Main extends App {
  val system = ActorSystem("ama")
  val broadcaster = system.actorOf(Props[Broadcaster], "broadcaster")
  val printer = system.actorOf(Props(new Actor { def receive = { case message => println(message) } }))
  broadcaster ! Broadcaster.Register(printer, new Classifier { def accept(m: Any) = m.isInstanceOf[InitializationResult] })
  val jettyManager = system.actorOf(Props(new JettyManager(AmaConfig(ConfigFactory.load(), broadcaster))), "jettyManager")
  scala.io.StdIn.readLine()
  broadcaster ! LifecycleListener.ShutdownSystem("end of input")
  system.actorOf(Props(new Actor {
    context.watch(jettyManager)
    def receive = { case _: Terminated => context.system.terminate() }
  }))
}
