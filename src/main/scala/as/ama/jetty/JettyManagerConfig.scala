package as.ama.jetty

import com.typesafe.config.Config

object JettyManagerConfig {
  final val jettyConfigConfigKey = "jettyConfig"

  /**
   * create new configuration
   * @param config configuration
   * @return new configuration
   */
  def apply(config: Config): JettyManagerConfig = {
    // Throws a ConfigException if the "jettyConfig" path is missing or is not an object section.
    val jettyConfig = JettyConfig(config.getConfig(jettyConfigConfigKey))

    JettyManagerConfig(jettyConfig)
  }
}

/**
 * Jetty manager actor configuration
 * @param jettyConfig jetty configuration for underlying jetty instance
 */
case class JettyManagerConfig(jettyConfig: JettyConfig)
