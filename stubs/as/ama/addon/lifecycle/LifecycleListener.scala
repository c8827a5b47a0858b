// Stand-in for the actor-application host's lifecycle messages.
package as.ama.addon.lifecycle

object LifecycleListener {
  case class ShutdownSystem(reason: String)
}
