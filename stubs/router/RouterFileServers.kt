/*
 * The router stand-in's FTP and SSH servers: Apache FtpServer and Apache MINA SSHD (the SFTP subsystem and
 * exec channels, no shell), bound to the stub's own address and rooted at its flash folder. Both check logins
 * (name, password, client address) with the stub's `/user` table; an exec command's output and exit status
 * come from the stub; the SSH host key is derived from a fixed seed, so it never changes.
 */
package com.obtelin.stubs

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import org.apache.ftpserver.DataConnectionConfigurationFactory
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory
import org.apache.ftpserver.ftplet.Authentication
import org.apache.ftpserver.ftplet.AuthenticationFailedException
import org.apache.ftpserver.ftplet.User
import org.apache.ftpserver.ftplet.UserManager
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission
import org.apache.ftpserver.usermanager.impl.TransferRatePermission
import org.apache.ftpserver.usermanager.impl.WritePermission
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.common.keyprovider.KeyPairProvider
import org.apache.sshd.server.Environment
import org.apache.sshd.server.ExitCallback
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.command.Command
import org.apache.sshd.server.command.CommandFactory
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.auth.password.UserAuthPasswordFactory
import org.apache.sshd.sftp.server.SftpSubsystemFactory

/** A running file server: the port it is bound to, and how to stop it. */
internal class FileServer(val port: Int, private val stop: () -> Unit) : AutoCloseable {
    override fun close() = stop()
}

/** FTP on [host]:[port] (0 = any free port); passive data ports are any free port on [host] too. */
internal fun startFtp(host: String, port: Int, root: File, auth: (String, String, InetAddress?) -> Boolean): FileServer {
    val listener = ListenerFactory().apply {
        serverAddress = host
        this.port = port
        dataConnectionConfiguration = DataConnectionConfigurationFactory().apply {
            passiveAddress = host; passiveExternalAddress = host; passivePorts = "0"
        }.createDataConnectionConfiguration()
    }.createListener()
    fun user(name: String) = BaseUser().apply {
        this.name = name; homeDirectory = root.absolutePath; enabled = true
        authorities = listOf(WritePermission(), ConcurrentLoginPermission(0, 0), TransferRatePermission(0, 0))
    }
    val users = object : UserManager {
        override fun getUserByName(name: String): User = user(name) // the password decides, in authenticate
        override fun getAllUserNames(): Array<String> = emptyArray()
        override fun delete(name: String) {}
        override fun save(user: User) {}
        override fun doesExist(name: String) = true
        override fun getAdminName() = "admin"
        override fun isAdmin(name: String) = false
        override fun authenticate(a: Authentication): User =
            if (a is UsernamePasswordAuthentication && auth(a.username.orEmpty(), a.password.orEmpty(), a.userMetadata?.inetAddress)) user(a.username)
            else throw AuthenticationFailedException("invalid user name or password")
    }
    val server = FtpServerFactory().apply {
        addListener("default", listener)
        userManager = users
        fileSystem = NativeFileSystemFactory()
    }.createServer()
    server.start()
    return FileServer(listener.port) { server.stop() }
}

/** SSH on [host]:[port] (0 = any free port): SFTP, and exec channels answered by [exec] (command line -> exit status, stdout). */
internal fun startSsh(
    host: String, port: Int, root: File, auth: (String, String, InetAddress?) -> Boolean, exec: (String) -> Pair<Int, String>,
): FileServer {
    val sshd = SshServer.setUpDefaultServer().apply {
        this.host = host
        this.port = port
        keyPairProvider = KeyPairProvider.wrap(HOST_KEY)
        // password only: keyboard-interactive lets JSch retry with an empty answer, which the blank admin accepts
        userAuthFactories = listOf(UserAuthPasswordFactory.INSTANCE)
        passwordAuthenticator = PasswordAuthenticator { u, p, s -> auth(u.orEmpty(), p.orEmpty(), (s.clientAddress as? InetSocketAddress)?.address) }
        subsystemFactories = listOf(SftpSubsystemFactory())
        commandFactory = CommandFactory { _, line -> ExecCommand { exec(line) } }
        fileSystemFactory = VirtualFileSystemFactory(root.toPath())
    }
    sshd.start()
    return FileServer(sshd.port) { sshd.stop(true) }
}

/** One exec channel: runs [run] on its own thread, writes its text to stdout, exits with its status. */
private class ExecCommand(private val run: () -> Pair<Int, String>) : Command {
    private var out: OutputStream? = null
    private var exit: ExitCallback? = null
    override fun setInputStream(input: InputStream) {}
    override fun setOutputStream(output: OutputStream) { out = output }
    override fun setErrorStream(err: OutputStream) {}
    override fun setExitCallback(callback: ExitCallback) { exit = callback }
    override fun destroy(channel: ChannelSession) {}
    override fun start(channel: ChannelSession, env: Environment) {
        Thread({
            val (status, text) = runCatching(run).getOrElse { 1 to "failure: ${it.message}\n" }
            runCatching { out?.run { write(text.toByteArray()); flush() } }
            exit?.onExit(status)
        }, "router-stub-ssh-exec").apply { isDaemon = true; start() }
    }
}

/** The SSH host key (ECDSA P-256): generated from a fixed seed, the same on every run. */
private val HOST_KEY: KeyPair by lazy {
    val seeded = SecureRandom.getInstance("SHA1PRNG").apply { setSeed("router-stub-hostkey".toByteArray()) }
    KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1"), seeded) }.generateKeyPair()
}
