// Stand-in for the actor-application host's add-on configuration and start report.
package as.ama.startup

import akka.actor.ActorRef
import com.typesafe.config.Config

case class AmaConfig(config: Config, broadcaster: ActorRef)
case class InitializationResult(result: Either[Exception, Option[Any]])
