// Stand-in for Fabric Loader (the host, not served): the config folder is `config` under the
// working directory, as on a real server.
package net.fabricmc.loader.api

import java.nio.file.Path

object FabricLoader {
    val configDir: Path = Path.of("config")

    @JvmStatic
    fun getInstance() = this
}
