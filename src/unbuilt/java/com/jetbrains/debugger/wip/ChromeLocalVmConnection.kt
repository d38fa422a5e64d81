/*
 * Attaches the JavaScript debugger to a locally running Chrome through its remote debugging port.
 * connect first tries the port saved for this browser's id. If that connection fails, Chrome is
 * launched on the saved port. If the channel comes back inactive, a free port is picked, saved,
 * and Chrome is launched on it. ChromeLocalChannelHandler asks the browser for its page list and
 * passes it to processPageConnections, which picks the tab to debug. When no tab fits, the handler
 * asks for a new about:blank page and sets newPageRequested, so later page lists are searched for
 * that page instead.
 */
package com.jetbrains.debugger.wip

import com.intellij.execution.configurations.RunProfile
import com.intellij.ide.browsers.BrowserLauncher
import com.intellij.ide.browsers.WebBrowser
import com.intellij.ide.browsers.chrome.ChromeSettings
import com.intellij.ide.util.PropertiesComponent
import com.intellij.javascript.debugger.JSDebuggerBundle
import com.intellij.javascript.debugger.JSDebuggerUiUtil
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.Alarm
import com.intellij.util.Url
import com.intellij.util.net.NetUtils
import com.intellij.xdebugger.XDebugSession
import io.netty.bootstrap.Bootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelFuture
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.handler.codec.http.HttpContent
import io.netty.handler.codec.http.HttpResponse
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.util.Locale
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.function.Consumer
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.isPending
import org.jetbrains.debugger.MessagingLogger
import org.jetbrains.wip.WipVm

/**
 * reloadReusedPage only takes effect together with reusedExistingBrowserInstance, when the
 * attached page belongs to a browser that was already running.
 */
open class ChromeLocalVmConnection(url: Url?, val reloadReusedPage: Boolean = true, open val browser: WebBrowser,
                                   val runProfile: RunProfile?)
  : WipLocalVmConnection(url) {
  /**
   * Set to true when a saved port is tried and back to false once a browser is launched;
   * ProcessPageConsumer reads it to decide whether to reload the page.
   */
  private var reusedExistingBrowserInstance = false
  /**
   * Written by ChromeLocalChannelHandler just before it asks for a new page; it switches
   * processPageConnections from looking up a remembered tab to searching for about:blank.
   */
  internal var newPageRequested = false
  var session: XDebugSession? = null
  fun connect(session : XDebugSession) {
    this.session = session
    val project = session.project
    // The key includes the browser id, so each configured browser keeps its own port; the default
    // -1 and the > 0 check treat a missing or non-positive value as no saved port.
    val savedPort = PropertiesComponent.getInstance().getInt("js.chrome.debugger.port." + browser.id, -1)
    if (savedPort > 0) {
      // try attaching to the browser instance that is already running with the saved port
      reusedExistingBrowserInstance = true
      val address = InetSocketAddress(InetAddress.getLoopbackAddress(), savedPort)
      val result = AsyncPromise<WipVm>()

      var f: ScheduledFuture<*>? = null
      // Once the VM promise resolves, the connection is reported as succeeded for the reused
      // address.
      result.onSuccess {
        f?.cancel(true) // stop alarm
        connectionSucceeded(it, address)
      }
      // Passing true allows one retry after a refused connection; if both attempts fail, Chrome is
      // launched on the saved port rather than on a new one.
      connectRetryingAsync(createBootstrap(address, result), address, true)
        .onSuccess(ConnectSuccessConsumer(this,f,project))
        .onError { launchBrowserAndOpen(savedPort, project) }
    }
    else {
      launchBrowserOnNewPortAndOpen(project)
    }
  }

  /**
   * A connect call can succeed and still return a channel that is no longer active; in that case
   * the saved port is dropped and a browser is launched on a fresh port.
   */
  private inner class ConnectSuccessConsumer(private val connection: ChromeLocalVmConnection, private val f: ScheduledFuture<*>?, private val project: Project) : Consumer<Channel> {
    override fun accept(channel: Channel) {
      if (!channel.isActive) {
        f?.cancel(true) // stop alarm
        channel.close()
        connection.launchBrowserOnNewPortAndOpen(project)
      }
    }
  }

  /**
   * The returned promise settles with the connected channel or the failure cause;
   * ConnectRetryListener decides whether a refused connection gets another try.
   */
  internal fun connectRetryingAsync(bootstrap: Bootstrap, address: SocketAddress, retryOnFail: Boolean): Promise<Channel> {
    val result = AsyncPromise<Channel>()
    val channelFuture = bootstrap.connect(address)
    channelFuture.addListener(ConnectRetryListener(this,result,retryOnFail,bootstrap,address))
    return result
  }
  private inner class ConnectRetryListener(private val c : ChromeLocalVmConnection, private val result : AsyncPromise<Channel>, private val retryOnFail: Boolean, private val bootstrap: Bootstrap, private val address: SocketAddress) : ChannelFutureListener {
    override fun operationComplete(future: ChannelFuture) {
            // Success resolves the promise; any failure that is not a refusal, or any failure when
            // retrying is off, rejects it. Example: a first refusal with retryOnFail true
            // schedules a second attempt after 500 ms with retryOnFail false, so there are at most
            // two attempts.
            if (future.isSuccess || future.cause() !is ConnectException || !retryOnFail) {
              if (future.isSuccess) result.setResult(future.channel()) else result.setError(future.cause())
            }
            else {
              // connection refused - retry once
              val scheduledFuture = future.channel().eventLoop().schedule({ c.connectRetryingAsync(bootstrap, address, false).notify(result) }, 500, TimeUnit.MILLISECONDS)
              // If the promise is rejected before the timer fires, the pending retry is cancelled
              // without interrupting anything.
              result.onError { scheduledFuture.cancel(false) }
            }
          }
  }
  internal fun launchBrowserOnNewPortAndOpen(project: Project) {
    val port = NetUtils.findAvailableSocketPort()
    // The previous value is read only so that the port change can be logged.
    val oldPort = PropertiesComponent.getInstance().getInt("js.chrome.debugger.port." + browser.id, -1)
    if (oldPort > 0) {
      Logger.getInstance(ChromeLocalVmConnection::class.java).warn("Chrome debug port changed from $oldPort to $port.")
    }
    // Saving the new port makes the next connect try this browser instance first.
    PropertiesComponent.getInstance().setValue("js.chrome.debugger.port." + browser.id, port, -1)
    launchBrowserAndOpen(port, project)
  }

  private fun launchBrowserAndOpen(remoteDebuggingPort: Int, project: Project) {
    val additionalParameters = ArrayList<String>()
    additionalParameters.add("--remote-debugging-port=$remoteDebuggingPort")
    // Only Chrome settings carry the profile options used below, so any other browser type stops
    // here.
    if (browser.specificSettings !is ChromeSettings) {
      throw AssertionError("Browser is not Chrome. Must be checked in Run configuration.")
    }
    val settings = browser.specificSettings as ChromeSettings
    // Without a custom profile, each debug port gets its own profile folder under the IDE config
    // path, for example chrome-user-data-9222 for port 9222, with first-run screens turned off.
    if (!settings.isUseCustomProfile) {
      val userDataPath = getUserDataPath(remoteDebuggingPort)
      additionalParameters.add("--user-data-dir=$userDataPath")
      additionalParameters.add("--no-first-run")
      additionalParameters.add("--disable-fre")
    }
    additionalParameters.add("--no-default-browser-check")
    // The browser starts on about:blank, which is the page processPageConnections searches for
    // after a new page has been requested.
    additionalParameters.add("about:blank")
    BrowserLauncher.getInstance().browseUsingPath(null, null, browser, project, true, *additionalParameters.toTypedArray())
    // This instance was just launched, so the page it shows is not reloaded after attaching.
    reusedExistingBrowserInstance = false
    val openPromise = open(InetSocketAddress(InetAddress.getLoopbackAddress(), remoteDebuggingPort))

    // warn the user if the debugger has not connected within 9 seconds
    val alarm = Alarm(Alarm.ThreadToUse.SWING_THREAD, project)
    val notificationAction = Runnable {
              // The warning appears only if the connection is still pending after the delay, and
              // it expires as soon as the promise settles either way.
              if (openPromise.isPending) {
                val productName = ApplicationNamesInfo.getInstance().productName.toLowerCase(Locale.US)
                val message = JSDebuggerBundle
                  .message("js.debug.waiting.for.chrome.remote.debug.port", remoteDebuggingPort, productName)
                val notification = JSDebuggerUiUtil.NOTIFICATION_GROUP.createNotification(null, null, message,
                                                                                          NotificationType.WARNING, ChromeExtensionUtil.ExtLinkListener(browser, project))
                notification.notify(project)
                openPromise.onProcessed(LaunchNotificationConsumer(notification))
              }

    }
    // The alarm is created with the project as its parent, so its pending request is tied to the
    // project's lifetime.
    alarm.addRequest(notificationAction, 9000)
  }

  private inner class LaunchNotificationConsumer(private val notification: Notification) : Consumer<Any?> {
    override fun accept(t: Any?) {
      notification.expire()
    }
  }

  private fun getUserDataPath(port: Int): String {
    val userDataDir = File(PathManager.getConfigPath(), "chrome-user-data-$port")
    // The folder is created only when it is missing, so a later launch on the same port reuses the
    // same profile.
    if (!userDataDir.exists()) {
      userDataDir.mkdir()
    }
    return userDataDir.absolutePath
  }

  override fun createChannelHandler(address: InetSocketAddress, vmResult: AsyncPromise<WipVm>): ChannelHandler {
    return ChromeLocalChannelHandler(this, address, vmResult)
  }

  /**
   * Returning false means the page list was handled, by attaching or by reporting an error;
   * returning true tells the handler that no page fit and a new one should be requested.
   */
  override fun processPageConnections(context: ChannelHandlerContext, debugMessageQueue: MessagingLogger?, pageConnections: List<PageConnection>, result: AsyncPromise<WipVm>): Boolean {
    if (newPageRequested) {
      // The list is walked from its end, so the last about:blank entry is the one chosen.
      for (p in pageConnections.reversed()) {
        if (p.url == "about:blank") {
          // A page with no WebSocket debugger URL already has a debugger attached, so attaching is
          // refused with an error.
          if (p.webSocketDebuggerUrl == null) {
            val s = JSDebuggerBundle.message("js.debug.another.debugger.attached")
            result.setError(s)
            return false
          }
          if (runProfile != null) {
            // The tab is remembered for this run profile so that a later run, which does not
            // request a new page, can attach to it again.
            ServiceManager.getService(ChromeLocalConnectedTabsService::class.java).addTabToReuse(runProfile, p)
          }
          connectDebugger(p.url, p.webSocketDebuggerUrl!!, context, result, debugMessageQueue, p.type == "node")
          if (url != null) {
            result.onSuccess (ProcessPageConsumer(this))
          }
          return false
        }
      }
      // A lone page titled React Native Debugger is attached even though it is not about:blank.
      if(pageConnections.size == 1 && pageConnections[0].title == "React Native Debugger") {
        val p = pageConnections[0]
        if(p.webSocketDebuggerUrl != null) {
          connectDebugger(p.url, p.webSocketDebuggerUrl!!, context, result, debugMessageQueue, p.type == "node")
          return false
        }
      }
    }
    else if (runProfile != null) {
      // Each page's id is compared with the tab remembered for this run profile; with no run
      // profile this branch is skipped and a new page is requested.
      for (p in pageConnections) {
        if (p.id != ServiceManager.getService(ChromeLocalConnectedTabsService::class.java).getTabToReuse(runProfile)?.id) {
          continue
        }
        if (p.webSocketDebuggerUrl == null) {
          val s = JSDebuggerBundle.message("js.debug.another.debugger.attached")
          result.setError(s)
          return false
        }
        connectDebugger(p.url, p.webSocketDebuggerUrl!!, context, result, debugMessageQueue, p.type == "node")
        return false
      }
    }
    return true
  }

  private inner class ProcessPageConsumer(private val connection: ChromeLocalVmConnection) : Consumer<WipVm> {
      override fun accept(t: WipVm) {
                // The reload request is built every time but is sent only when the page belongs to
                // a reused browser and reloading is enabled.
                val reloadRequest = ReloadPageRequest(connection)
                if (reusedExistingBrowserInstance && reloadReusedPage) {
                  t.send(reloadRequest)
                }
              }
    }

}


/**
 * Handles HTTP replies on the channel that queries the browser's page list.
 */
internal class ChromeLocalChannelHandler(private val connection: ChromeLocalVmConnection, private val address: InetSocketAddress,
private val result: AsyncPromise<WipVm>) : SimpleChannelInboundHandler<Any>() {

    @Throws(Exception::class)
    override fun channelActive(ctx: ChannelHandlerContext) {
      // Asking for /json as soon as the channel opens starts the whole page-selection process.
      ctx.writeAndFlush(GetRequest("/json"))
    }

    @Throws(Exception::class)
    public override fun channelRead0(ctx: ChannelHandlerContext, msg: Any) {
      if (msg is HttpResponse) {
        // Any status other than 200 rejects the VM promise with the code and reason phrase and
        // closes the channel.
        if (msg.status().code() != 200) {
          val channel = ctx.channel()
          val h = JSDebuggerBundle.message("js.debug.attach.handshake.error")
          result.setError("$h: ${msg.status().code()} ${msg.status().reasonPhrase()}")
          channel.close()
        }
      }
      else if (msg is HttpContent) {
        val content = msg.content()
        // Empty content chunks are ignored.
        if (content.isReadable) {
          val pageConnections: List<PageConnection>
          pageConnections = try {
            gson.fromJson<List<PageConnection>>(ByteBufReader(content), PAGE_CONNECTION_LIST_TYPE)
          }
          catch (e: IOException) {
            result.setError(e)
            val channel = ctx.channel()
            channel.close()
            return
          }
          if (connection.processPageConnections(ctx, null, pageConnections, result)) {
            val channel = ctx.channel()
            // The flag is set before the PUT request, so the page list that arrives next is
            // searched for the new about:blank page.
            connection.newPageRequested = true
            channel.writeAndFlush(PutRequest("/json/new?about:blank"))
          }
        }
      }
      else {
        // Any message that is neither a response head nor content rejects the promise as a
        // protocol error.
        result.setError("Protocol error, " + ctx.channel())
      }
    }
  }
