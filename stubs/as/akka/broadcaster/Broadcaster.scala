// Stand-in for the broadcaster library: hands each message to the listeners whose classifier accepts it.
package as.akka.broadcaster

import akka.actor._

trait Classifier { def accept(message: Any): Boolean }

object Broadcaster {
  case class Register(listener: ActorRef, classifier: Classifier)
}

class Broadcaster extends Actor {
  private var registered = List.empty[Broadcaster.Register]
  def receive = {
    case r: Broadcaster.Register => registered ::= r
    case message => registered.filter(_.classifier.accept(message)).foreach(_.listener forward message)
  }
}
