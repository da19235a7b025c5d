// Starts the stand-ins once per test JVM: the AndroidKeyStore provider, the IPTV server and the Manager.
package stubs

object StandIns {
    val iptv by lazy { IptvStandIn() }
    val manager by lazy { ManagerStandIn(iptv) }

    fun iniciar() {
        AndroidKeyStoreStandIn.instalar()
        manager
    }
}
