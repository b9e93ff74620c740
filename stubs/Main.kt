// Stand-in for the app's server, written for tests and local runs: runs ChatServer for a person on a port
// (default 8080) until killed. SMS codes and paid orders are printed in this log.
package stubserver

fun main(args: Array<String>) {
    val server = ChatServer(args.firstOrNull()?.toIntOrNull() ?: 8080).start()
    Runtime.getRuntime().addShutdownHook(Thread { server.shutdown() })
    println("[stub-server] stand-in server running at ${server.baseUrl} (Ctrl+C to stop)")
    Thread.currentThread().join()
}
