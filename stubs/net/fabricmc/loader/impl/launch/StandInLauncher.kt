// Stand-in for Fabric Loader's launcher (the host, not served). It reads each fabric.mod.json on
// the class path, hands the mods' mixin configs to the real Mixin library, and defines the game's,
// the stand-ins' and the mods' classes in a class loader of its own, passing their bytes through
// Mixin's transformer; then it starts the stand-in server with the mods' main entrypoints.
package net.fabricmc.loader.impl.launch

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.BufferedReader
import java.io.PrintStream
import org.spongepowered.asm.launch.MixinBootstrap
import org.spongepowered.asm.mixin.Mixins
import org.spongepowered.asm.mixin.transformer.IMixinTransformer
import org.spongepowered.asm.service.MixinService

object StandInLauncher {
    private val mods: List<JsonObject> by lazy {
        javaClass.classLoader.getResources("fabric.mod.json").toList()
            .map { url -> url.openStream().reader().use { JsonParser.parseReader(it).asJsonObject } }
    }

    /** Mixin is bootstrapped once a JVM; its one transformer serves every class loader made after. */
    private val transformer: IMixinTransformer by lazy {
        MixinBootstrap.init()
        mods.forEach { mod -> mod.getAsJsonArray("mixins")?.forEach { Mixins.addConfiguration(it.asString) } }
        val service = MixinService.getService() as StandInMixinService
        service.gotoDefaultPhase()
        service.transformerFactory().createTransformer()
    }

    @JvmStatic
    fun main(args: Array<String>) = run(System.`in`.bufferedReader(), System.out)

    /** Runs one server, in a class loader of its own, on the given console lines. */
    fun run(input: BufferedReader, out: PrintStream) {
        val entrypoints = mods.flatMap { mod ->
            mod.getAsJsonObject("entrypoints")?.getAsJsonArray("main")?.map { it.asString }.orEmpty()
        }
        GameClassLoader(transformer).loadClass("net.minecraft.server.MinecraftServer")
            .getMethod("run", List::class.java, BufferedReader::class.java, PrintStream::class.java)
            .invoke(null, entrypoints, input, out)
    }

    /** Defines each class of the launcher's own class folder itself, transformed, but this package's. */
    private class GameClassLoader(private val transformer: IMixinTransformer) : ClassLoader(StandInLauncher::class.java.classLoader) {
        private val folder = StandInLauncher::class.java.protectionDomain.codeSource.location.toString()

        override fun loadClass(name: String, resolve: Boolean): Class<*> = synchronized(getClassLoadingLock(name)) {
            findLoadedClass(name) ?: gameClassBytes(name)?.let { bytes ->
                val transformed = transformer.transformClassBytes(name, name, bytes)
                defineClass(name, transformed, 0, transformed.size)
            } ?: super.loadClass(name, resolve)
        }

        private fun gameClassBytes(name: String): ByteArray? {
            if (name.startsWith(StandInLauncher::class.java.packageName + ".")) return null
            val url = parent.getResource(name.replace('.', '/') + ".class") ?: return null
            return if (url.toString().startsWith(folder)) url.readBytes() else null
        }
    }
}
