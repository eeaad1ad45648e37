// The stand-in host's services for the real Mixin library, found through META-INF/services:
// class bytes come from the class path, and the global properties from a map.
package net.fabricmc.loader.impl.launch

import java.io.InputStream
import java.net.URL
import org.objectweb.asm.ClassReader
import org.objectweb.asm.tree.ClassNode
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual
import org.spongepowered.asm.logging.ILogger
import org.spongepowered.asm.logging.LoggerAdapterConsole
import org.spongepowered.asm.mixin.MixinEnvironment.Phase
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory
import org.spongepowered.asm.service.IClassBytecodeProvider
import org.spongepowered.asm.service.IClassProvider
import org.spongepowered.asm.service.IClassTracker
import org.spongepowered.asm.service.IGlobalPropertyService
import org.spongepowered.asm.service.IMixinAuditTrail
import org.spongepowered.asm.service.IPropertyKey
import org.spongepowered.asm.service.ITransformerProvider
import org.spongepowered.asm.service.MixinServiceAbstract
import org.spongepowered.asm.util.IConsumer

class StandInMixinService : MixinServiceAbstract(), IClassProvider, IClassBytecodeProvider {
    private val loader = javaClass.classLoader
    private var phases: IConsumer<Phase>? = null

    override fun getName() = "Veilmon stand-in host"
    override fun isValid() = true
    override fun getClassProvider() = this
    override fun getBytecodeProvider() = this
    override fun getTransformerProvider(): ITransformerProvider? = null
    override fun getClassTracker(): IClassTracker? = null
    override fun getAuditTrail(): IMixinAuditTrail? = null
    override fun getPlatformAgents(): Collection<String> = emptyList()
    override fun getPrimaryContainer() = ContainerHandleVirtual(name)
    override fun getResourceAsStream(name: String): InputStream? = loader.getResourceAsStream(name)
    override fun createLogger(name: String): ILogger = LoggerAdapterConsole(name)

    @Deprecated("Mixin's temporary wiring")
    override fun wire(phase: Phase, phaseConsumer: IConsumer<Phase>) {
        super.wire(phase, phaseConsumer)
        phases = phaseConsumer
    }

    /** Without this move, once the configs are added, no mixin is ever applied. */
    fun gotoDefaultPhase() = phases!!.accept(Phase.DEFAULT)

    fun transformerFactory(): IMixinTransformerFactory = getInternal(IMixinTransformerFactory::class.java)

    @Deprecated("Mixin does not read it")
    override fun getClassPath() = emptyArray<URL>()
    override fun findClass(name: String): Class<*> = findClass(name, true)
    override fun findClass(name: String, initialize: Boolean): Class<*> = Class.forName(name, initialize, loader)
    override fun findAgentClass(name: String, initialize: Boolean) = findClass(name, initialize)

    override fun getClassNode(name: String) = getClassNode(name, true)
    override fun getClassNode(name: String, runTransformers: Boolean) = getClassNode(name, runTransformers, 0)
    /**
     * The runTransformers flag is ignored, so this always returns the untransformed bytes read
     * from the class path; Fabric Loader's own Mixin service passes the flag on and can return
     * transformed bytes when it is true.
     */
    override fun getClassNode(name: String, runTransformers: Boolean, readerFlags: Int): ClassNode {
        val bytes = loader.getResourceAsStream(name.replace('.', '/') + ".class")?.use { it.readBytes() }
            ?: throw ClassNotFoundException(name)
        return ClassNode().also { ClassReader(bytes).accept(it, readerFlags) }
    }
}

class StandInGlobalProperties : IGlobalPropertyService {
    private data class Key(val name: String) : IPropertyKey

    private val values = HashMap<IPropertyKey, Any?>()

    override fun resolveKey(name: String): IPropertyKey = Key(name)

    @Suppress("UNCHECKED_CAST")
    override fun <T> getProperty(key: IPropertyKey): T? = values[key] as T?

    override fun setProperty(key: IPropertyKey, value: Any?) {
        values[key] = value
    }

    override fun <T> getProperty(key: IPropertyKey, defaultValue: T): T = getProperty(key) ?: defaultValue
    override fun getPropertyString(key: IPropertyKey, defaultValue: String) = values[key]?.toString() ?: defaultValue
}
