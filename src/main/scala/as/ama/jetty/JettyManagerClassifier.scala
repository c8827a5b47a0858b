package as.ama.jetty

import as.akka.broadcaster.Classifier
import as.ama.addon.lifecycle.LifecycleListener

/** Lets the broadcaster hand the system shutdown, and nothing else, to JettyManager. */
case class JettyManagerClassifier() extends Classifier {
  override def accept(message: Any) = message.isInstanceOf[LifecycleListener.ShutdownSystem]
}
