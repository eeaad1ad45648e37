// Stand-in for Fabric Loader (the host, not served): a mod's main entrypoint.
package net.fabricmc.api

interface ModInitializer {
    fun onInitialize()
}
