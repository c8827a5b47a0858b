package as.ama.jetty

import com.typesafe.config.Config

object JettyConfig {
  /** Reads each setting from the key of the same name. */
  def apply(config: Config): JettyConfig = JettyConfig(
    config.getString("localBindHost"),
    config.getInt("localBindPortNumber"),
    config.getString("descriptorPath"),
    config.getString("resourceBasePath"),
    config.getInt("corePoolSize"),
    config.getInt("maximumPoolSize"),
    config.getLong("keepAliveTimeInSeconds"),
    config.getInt("tasksQueueSize"),
    config.getBoolean("newThreadAsDaemons")
  )
}

/** Settings of the underlying jetty instance: bind address, web app, and thread pool. */
case class JettyConfig(localBindHost: String, localBindPortNumber: Int, descriptorPath: String, resourceBasePath: String,
  corePoolSize: Int, maximumPoolSize: Int, keepAliveTimeInSeconds: Long, tasksQueueSize: Int, newThreadAsDaemons: Boolean)
