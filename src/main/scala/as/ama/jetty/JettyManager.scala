/*
 * Runs an embedded Jetty web server inside an actor state machine. At construction the actor sends
 * itself a message, and in the starting state that message runs startup: read the config, build a
 * webapp context and a bounded thread pool, start the server, register with the broadcaster,
 * report success, then move to the up state holding the server. If startup throws, the actor stops
 * with a failure reason, and termination sends an initialization error to the broadcaster. On
 * every stop, a server held in the state data is stopped, and a shutdown lifecycle message stops
 * the actor normally.
 */
package as.ama.jetty

import akka.actor._
import as.ama.startup._
import as.ama.addon.lifecycle.LifecycleListener
import java.net._
import org.eclipse.jetty.server._
import org.eclipse.jetty.webapp._
import org.eclipse.jetty.util.thread.ExecutorThreadPool
import java.util.concurrent._
import as.akka.broadcaster.Broadcaster

class JettyManager(amaConfig: AmaConfig) extends Actor with FSM[JettyManager.State, JettyManager.StateData] {
  import JettyManager._

  /**
   * The server starts before the broadcaster hears anything, so success is reported only after
   * start returns; any exception here reaches the handler for the starting state.
   */
  protected def init = {
    val config = JettyManagerConfig(amaConfig.config)
    val jettyServer = startJetty(config.jettyConfig)
    amaConfig.broadcaster ! Broadcaster.Register(self, JettyManagerClassifier())
    amaConfig.broadcaster ! InitializationResult(Right(None))
    goto(JettyServerIsUp) using JettyServerIsUpStateData(jettyServer, config)
  }

  /**
   * Tasks wait in a queue bounded at tasksQueueSize, and the executor adds threads beyond
   * corePoolSize (up to maximumPoolSize) only once that queue is full; a non-positive queue size
   * makes ArrayBlockingQueue throw.
   */
  protected def startJetty(jettyConfig: JettyConfig) = {
    log.debug("Preparing to start Jetty web server...")

    val root = new WebAppContext
    root.setContextPath("/")
    root.setDescriptor(jettyConfig.descriptorPath)
    root.setResourceBase(jettyConfig.resourceBasePath)
    // Classes are looked up in the parent loader before the webapp's own.
    root.setParentLoaderPriority(true)

    val blockingQueue = new ArrayBlockingQueue[Runnable](jettyConfig.tasksQueueSize)

    val threadFactory =
      if(jettyConfig.newThreadAsDaemons) {
        new ThreadFactory {
          override def newThread(r: Runnable) = new Thread(r) { setDaemon(true) }
        }
      } else {
        Executors.defaultThreadFactory
      }

    val threadPoolExecutor = new ThreadPoolExecutor(
      jettyConfig.corePoolSize,
      jettyConfig.maximumPoolSize,
      jettyConfig.keepAliveTimeInSeconds,
      TimeUnit.SECONDS,
      blockingQueue,
      threadFactory
    )
    val threadPool = new ExecutorThreadPool(threadPoolExecutor)

    val localBindAddress = InetSocketAddress.createUnresolved(jettyConfig.localBindHost, jettyConfig.localBindPortNumber)
    log.info(s"Starting Jetty web server as $localBindAddress...")
    val jettyServer = new Server(localBindAddress)
    jettyServer.setHandler(root)
    jettyServer.setThreadPool(threadPool)
    // A server that fails to start is stopped, so its webapp and thread pool are released.
    try jettyServer.start() catch { case e: Exception => scala.util.Try{jettyServer.stop}; throw e }
    log.info("Jetty web server started.")
    jettyServer
  }

  protected def terminate(se: StopEvent): Unit = {
    se.reason match {
      case FSM.Normal => log.info(s"Stopping (normal), state ${se.currentState}, data ${se.stateData}")
      case FSM.Shutdown => log.info(s"Stopping (shutdown), state ${se.currentState}, data ${se.stateData}")
      case FSM.Failure(cause) => {
        log.warning(s"Stopping (failure = $cause), state ${se.currentState}, data ${se.stateData}")
        se.currentState match {
          case StartingJettyServer => {
            val e = new Exception(s"Problem while installing ${getClass.getSimpleName} actor.")
            (cause :: Nil) collect { case ex: Exception => e.initCause(ex) }
            amaConfig.broadcaster ! InitializationResult(Left(e))
          }
          case _ =>
        }
      }
    }
    (se.stateData :: Nil) collect {
      case d: JettyServerIsUpStateData => scala.util.Try{d.jettyServer.stop}
    }
  }

  startWith(StartingJettyServer, StartingJettyServerStateData)
  when(StartingJettyServer) {
    // Because the state is still StartingJettyServer when init fails, terminate reports the
    // failure as a Left initialization result.
    case Event(true, StartingJettyServerStateData) => try init catch { case e: Exception => stop(FSM.Failure(e)) }
  }
  when(JettyServerIsUp) {
    case Event(StateTimeout, sd: JettyServerIsUpStateData) => stay using sd
  }
  onTransition {
    case fromState -> toState => log.debug(s"State change from $fromState to $toState")
  }
  whenUnhandled {
    case Event(_: LifecycleListener.ShutdownSystem, _) =>
      stop(FSM.Normal)
    // Messages with no handler are logged and dropped, and the state is kept.
    case Event(unknownMessage, stateData) =>
      log.warning(s"Received unknown message '$unknownMessage' in state $stateName (state data $stateData)")
      stay using stateData
  }
  onTermination {
    case se: StopEvent => terminate(se)
  }
  initialize()
  // triggers the server startup in the initial state
  self ! true
}
object JettyManager {
  sealed trait State extends Serializable
  case object JettyServerIsUp extends State
  case object StartingJettyServer extends State
  sealed trait StateData extends Serializable
  case object StartingJettyServerStateData extends StateData
  /**
   * Keeps the running server so that termination can stop it.
   */
  case class JettyServerIsUpStateData(jettyServer: Server, config: JettyManagerConfig) extends StateData
}
