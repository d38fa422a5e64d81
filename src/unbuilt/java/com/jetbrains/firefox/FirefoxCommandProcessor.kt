/*
 * Implements the client side of the Firefox remote debugging protocol: requests go out as
 * length-prefixed JSON, and replies are matched to requests by the sending actor rather than by an
 * id. Each actor has a chain of RequestItems: only the head is on the wire, and the next queued
 * message is written when the head's reply arrives. Requests that need a paused thread first
 * interrupt a running thread and record it in threadsToResume. After the last queued reply for an
 * actor, releaseThreadIfPossible resumes that thread. Incoming objects are split into routing
 * fields and a payload, then handled either as the reply to the head item or as an event passed to
 * IFirefoxListener.
 */
package com.jetbrains.firefox

import com.intellij.util.EventDispatcher
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.firefox.rdp.FirefoxProtocolReaderImpl
import com.jetbrains.firefox.rdp.Source
import com.jetbrains.firefox.rdp.ThreadInterrupted
import gnu.trove.THashMap
import gnu.trove.THashSet
import io.netty.buffer.ByteBuf
import io.netty.channel.Channel
import io.netty.channel.ChannelFuture
import java.util.EventListener
import java.util.concurrent.ConcurrentMap
import org.jetbrains.concurrency.Promise
import org.jetbrains.io.JsonReaderEx
import org.jetbrains.io.writeIntAsAscii
import org.jetbrains.jsonProtocol.Request
import org.jetbrains.rpc.CommandSenderBase
import org.jetbrains.rpc.LOG
import org.jetbrains.rpc.MessageManagerBase
import org.jetbrains.rpc.MessageProcessor
import org.jetbrains.rpc.RequestCallback
import org.jetbrains.rpc.RequestPromise
import org.jetbrains.rpc.requestToByteBuf

/**
 * The Boolean returned by writer is ignored everywhere in this class.
 */
class FirefoxCommandProcessor(private val writer: (ByteBuf) -> Boolean) : CommandSenderBase<Any?>(), MessageProcessor {
  private val messageManager = FirefoxMessageManager()

  private inner class FirefoxMessageManager : MessageManagerBase() {
    // Head of each actor's chain of outstanding requests, guarded by synchronizing on this map; a
    // head's message is null because it was already written, while followers keep theirs until
    // they are sent.
    val actorToCurrentItem: THashMap<String, RequestItem> = THashMap()

    fun send(message: FirefoxRequest<*>, callback: RequestCallback<Any?>) {
      if (rejectIfClosed(callback)) {
        return
      }

      val actor = message.actor
      if (message.requiresPause()) {
        // a running thread must be interrupted first, the request is sent again once the thread is paused
        val thread = actorToThread.get(actor)!!
        // Checking and updating thread state under one lock keeps two concurrent pause-requiring
        // requests from both sending an interrupt.
        val interrupting = synchronized(threadToState) {
          val state = threadToState.get(thread)
          if (state != ThreadState.RUNNING) {
            // Any state other than RUNNING, including a missing entry, only trips the assertion
            // and falls through to a normal send.
            LOG.assertTrue(state == ThreadState.PAUSED, state)
            false
          }
          else {
            // On success the whole send is retried and now finds the thread PAUSED, because PAUSED
            // is recorded below before the interrupt reply arrives; threadsToResume marks the
            // thread to be resumed once its work is done.
            this@FirefoxCommandProcessor.send(FirefoxRequest.interrupt(thread))
              .onSuccess { send(message, callback) }
              .onError { callback.onError(it) }
            threadToState.put(thread, ThreadState.PAUSED)
            threadsToResume.add(thread)
            true
          }
        }
        if (interrupting) {
          return
        }
      }

      message.finalize(-1)

      synchronized (actorToCurrentItem) {
        // If a request for this actor is already in flight, the new one is appended to the tail
        // unsent; for example, with A in flight and B queued, C becomes A→B→C and is written only
        // after B's reply.
        val current = actorToCurrentItem.get(actor)
        if (current != null) {
          var item = current
          while (item!!.next != null) {
            item = item.next
          }
          @Suppress("UNCHECKED_CAST")
          item.next = RequestItem(message as FirefoxRequest<Any?>, message.method, callback)
          return
        }

        actorToCurrentItem.put(actor, RequestItem(null, message.method, callback))
      }

      // Written outside the lock; only the first request for an idle actor reaches the wire here.
      writer(requestToByteBuf(message))
    }

    @Suppress("DuplicatedCode")
    internal fun clear() {
      synchronized (actorToCurrentItem) {
        cancelWaitingRequests()
        actorToCurrentItem.clear()
      }
    }

    fun cancelWaitingRequests() {
      synchronized (actorToCurrentItem) {
        for (item0 in actorToCurrentItem.values) {
          var item = item0
          while (true) {
            // Nulling the message ensures a rejected item is never written later by
            // handleResponseOrEvent.
            item.message = null
            org.jetbrains.rpc.reject(item.callback)

            val next = item.next ?: break
            item = next
          }
        }
      }
    }
  }

  /**
   * Reads are lock-free, but the check-then-update sequences in send and releaseThreadIfPossible
   * synchronize on this map.
   */
  val threadToState: ConcurrentMap<String, ThreadState> = ContainerUtil.newConcurrentMap<String, ThreadState>()
  /**
   * Maps an actor to its thread actor; the only writer shown is doSendFromPaused.
   */
  val actorToThread: THashMap<String, String> = THashMap<String, String>()
  val threadsToResume: THashSet<String> = THashSet()

  /**
   * While true, releaseThreadIfPossible never resumes anything; forcedReleaseThread clears it.
   */
  var forcedPause: Boolean = false

  private val dispatcher = EventDispatcher.create(IFirefoxListener::class.java)

  var isBreakOnException: Boolean = false
    private set

  fun addInitialMessageHandler(): Promise<*> {
    val promise = RequestPromise<Any?, Any?>("initial")
    // The server speaks first as "root", so this head item lets that greeting resolve the promise
    // as an INITIAL reply.
    messageManager.actorToCurrentItem.put("root", RequestItem(null, FirefoxRequest.Method.INITIAL, promise))
    return promise
  }

  fun addListener(listener: FirefoxListener) {
    dispatcher.addListener(listener)
  }

  override fun cancelWaitingRequests() {
    messageManager.cancelWaitingRequests()
  }

  override fun closed() {
    messageManager.closed()
  }

  fun attachToThreadAndExecute(thread: String, runnable: () -> Unit) {
    // A known state is asserted to be PAUSED and the runnable runs at once; otherwise the thread
    // is attached first, and on failure the runnable never runs.
    val state = threadToState.get(thread)
    if (state != null) {
      LOG.assertTrue(state == ThreadState.PAUSED)
      runnable()
    }
    else {
      send(FirefoxRequest.attachToThread(thread))
        .onSuccess { runnable() }
    }
  }

  @Suppress("UNCHECKED_CAST")
  override fun <RESULT> doSend(message: Request<RESULT>, callback: RequestPromise<Any?, RESULT>) {
    messageManager.send(message as FirefoxRequest<*>, callback as RequestCallback<Any?>)
  }

  @Suppress("UNCHECKED_CAST")
  fun <RESULT> doSendFromPaused(message: FirefoxRequest<*>, threadActor: String, callback: RequestPromise<Any?, RESULT>) {
    LOG.assertTrue(message.requiresPause())
    // Registers the thread before sending so send can interrupt it and releaseThreadIfPossible can
    // resume it.
    actorToThread.put(message.actor, threadActor)
    messageManager.send(message, callback as RequestCallback<Any?>)
  }

  fun processIncomingJson(reader: JsonReaderEx) {
    reader.beginObject()
    var from: String? = null
    var innerReader: JsonReaderEx? = null
    var firstFieldName: String? = null
    var error: String? = null
    var message: String? = null
    var type: String? = null
    // Payload fields are read lazily: if "from" was already seen, the reader is handed over at the
    // first unknown field. Given {"from":"a","sources":[…]}, handling starts at "sources"; "type"
    // or "error" must appear before that field to be seen.
    while (reader.hasNext()) {
      val name = reader.nextName()
      when (name) {
        "error" -> error = reader.nextString()
        "from" -> {
          from = reader.nextString()
          // if from came not first, innerReader was initialized and we should proceed it
          if (innerReader != null) {
            handleResponseOrEvent(innerReader, firstFieldName, from, error, message, type)
            return
          }
        }
        "message" -> message = reader.nextString()
        "type" -> {
          type = reader.nextString()
        }
        else -> {
          if (from != null) {
            handleResponseOrEvent(reader, name, from, error, message, type)
            return
          }
          // When a payload field precedes "from", a sub-reader is captured at the first such field
          // and its value is skipped, so the payload can be replayed once "from" arrives.
          if (innerReader == null) {
            firstFieldName = name
            innerReader = reader.subReader()
          }
          reader.skipValue()
        }
      }
    }

    // No payload field was found, so the handler gets an exhausted reader and a null field name; a
    // message without "from" throws here.
    handleResponseOrEvent(reader, null, from!!, error, message, type)
  }

  @Suppress("LocalVariableName")
  private fun handleResponseOrEvent(reader: JsonReaderEx, _firstName: String?, _from: String, error: String?, _errorMessage: String?, type: String?) {
    @Suppress("NAME_SHADOWING")
    @SuppressWarnings("NAME_SHADOWING") var _firstName = _firstName

    if ("newGlobal" == type) {
      return
    }

    var next: FirefoxRequest<Any?>? = null
    var item: RequestItem? = null
    synchronized (messageManager.actorToCurrentItem) {
      // a response of another type than the one expected for the current request is handled as an event
      item = messageManager.actorToCurrentItem.remove(_from)
      if (item == null) {
        next = null
      }
      else if (type != null && type != item!!.method.uglyProtocolResponseType) {
        messageManager.actorToCurrentItem.put(_from, item)
        item = null
        next = null
      }
      else {
        val _next = item!!.next
        if (_next == null) {
          next = null
        }
        else {
          // The follower's message is taken and cleared, making it the new in-flight head; it is
          // no longer counted by hasPendingRequestRequiringPause.
          next = _next.message
          assert(next != null)
          _next.message = null
          messageManager.actorToCurrentItem.put(_from, _next)
        }
      }
    }

    if (item == null) {
      // An unmatched message without "type" throws here.
      handleEvent(reader, _firstName, _from, type!!)
      return
    }

    try {
      if (error == null) {
        var result: Any?
        val method = item!!.method
        when (method) {
          FirefoxRequest.Method.ATTACH_TO_THREAD, FirefoxRequest.Method.ATTACH_TO_TAB, FirefoxRequest.Method.INTERRUPT -> {
            // An "exited" reply fails the request, while "paused" records the thread actor as
            // paused before the payload is read.
            if ("exited" == type) {
              item!!.callback.onError("EXITED")
              return
            }
            else if (type == "paused") {
              threadToState.put(_from, ThreadState.PAUSED)
            }

            result = if (method == FirefoxRequest.Method.ATTACH_TO_TAB) READER.readAttachToTabResult(reader, _firstName) else READER.readThreadInterrupted(reader, _firstName)
          }
          FirefoxRequest.Method.RESUME -> {
            threadToState.put(_from, ThreadState.RUNNING)
            result = null
          }
          FirefoxRequest.Method.SET_BREAKPOINT -> result = READER.readSetBreakpointResult(reader, _firstName)
          FirefoxRequest.Method.SOURCES -> result = READER.readSourcesResult(reader, _firstName)
          FirefoxRequest.Method.SOURCE -> result = READER.readSourceResult(reader, _firstName)
          FirefoxRequest.Method.FRAMES -> result = READER.readFramesResult(reader, _firstName)
          FirefoxRequest.Method.PROTOTYPE_AND_PROPERTIES -> result = READER.readPrototypeAndPropertiesResult(reader, _firstName)
          // An empty payload yields a null result instead of a read error.
          FirefoxRequest.Method.PROPERTY -> result = if (reader.hasNext()) READER.readPropertyResult(reader, _firstName) else null
          FirefoxRequest.Method.PROTOTYPE -> result = if (reader.hasNext()) READER.readPrototypeResult(reader, _firstName) else null
          FirefoxRequest.Method.BINDINGS -> {
            // Skips fields until "bindings"; if none is found, the result stays null.
            if (_firstName == null) {
              _firstName = reader.nextName()
            }

            result = null
            do {
              if (_firstName == "bindings") {
                result = READER.readBindings(reader, null)
                break
              }
              else {
                reader.skipValue()
                _firstName = reader.nextName()
              }
            }
            while (reader.hasNext())
          }
          FirefoxRequest.Method.LIST_TABS -> result = READER.readListTabsResult(reader, _firstName)
          FirefoxRequest.Method.INITIAL, FirefoxRequest.Method.DETACH, FirefoxRequest.Method.DELETE, FirefoxRequest.Method.CLIENT_EVALUATE, FirefoxRequest.Method.THREAD_GRIP, FirefoxRequest.Method.THREAD_GRIPS, FirefoxRequest.Method.RELEASE_MANY -> result = null
          else -> {
            val errorMessage = "Unknown response " + method.protocolName + ", actor " + _from
            LOG.error(errorMessage)
            item!!.callback.onError(errorMessage)
            return
          }
        }

        item!!.callback.onSuccess(result, null)
      }
      else if (item!!.method === FirefoxRequest.Method.RELEASE_MANY && error == "notReleasable") {
        item!!.callback.onSuccess(null, null)
      }
      else {
        // For example, error "noSuchActor" with message "unknown" gives "noSuchActor, unknown".
        item!!.callback.onError(if (_errorMessage == null) error else error + ", " + _errorMessage)
      }
    }
    finally {
      // Runs even if a callback throws, so the actor's queue keeps moving; the thread is released
      // only once the actor's chain has been drained.
      if (next != null) {
        writer(requestToByteBuf(next!!))
      }
      else {
        releaseThreadIfPossible(_from)
      }
    }
  }

  fun releaseThreadIfPossible(from: String) {
    if (forcedPause) {
      return
    }

    val thread = actorToThread.get(from)
    synchronized (threadToState) {
      // A thread is resumed only if this processor interrupted it and no queued request still
      // needs it paused; RUNNING is recorded before the resume reply arrives.
      if (thread != null && threadsToResume.contains(thread) && !hasPendingRequestRequiringPause(thread)) {
        LOG.assertTrue(threadToState.get(thread) == ThreadState.PAUSED)
        send(FirefoxRequest.resumeThread(thread, isBreakOnException))
        threadToState.put(thread, ThreadState.RUNNING)
        threadsToResume.remove(thread)
      }
    }
  }

  fun forcedReleaseThread(thread: String) {
    forcedPause = false
    // Marks the thread for resumption even if this processor did not interrupt it.
    threadsToResume.add(thread)
    releaseThreadIfPossible(thread)
  }

  private fun hasPendingRequestRequiringPause(thread: String): Boolean {
    // Only queued items carry a message, so already-sent heads never count as pending.
    for (entry in messageManager.actorToCurrentItem.entries) {
      val from = entry.key
      var item: RequestItem? = entry.value
      while (item != null) {
        val message = item.message
        if (message != null && message.requiresPause() && actorToThread.get(from) == thread) {
          return true
        }

        item = item.next
      }
    }
    return false
  }

  private fun handleEvent(reader: JsonReaderEx, _firstName: String?, _from: String, type: String) {
    @Suppress("NAME_SHADOWING")
    @SuppressWarnings("NAME_SHADOWING") var _firstName = _firstName

    // todo more events
    val multicaster = dispatcher.multicaster
    if (type == "tabDetached") {
      multicaster.tabDetached(_from)
    }
    else if (type == "paused") {
      threadToState.put(_from, ThreadState.PAUSED)
      multicaster.paused(READER.readThreadInterrupted(reader, _firstName))
    }
    else if (type == "frameUpdate") {
      // destroyAll stays false unless the event carries it; scanning stops when the object runs
      // out of fields.
      if (_firstName == null && reader.hasNext()) {
        _firstName = reader.nextName()
      }

      var destroyAll = false
      if (_firstName != null) {
        do {
          if (_firstName == "destroyAll") {
            destroyAll = reader.nextBoolean()
            break
          }
          else {
            reader.skipValue()
            _firstName = reader.nextNameOrNull()
          }
        }
        while (_firstName != null)
      }
      multicaster.frameUpdated(_from, destroyAll)
    }
    else if (type == "newSource") {
      if (_firstName == null) {
        _firstName = reader.nextName()
      }
      do {
        // Only the "source" field is read into a Source for listeners; other fields are skipped.
        if (_firstName == "source") {
          multicaster.scriptAdded(READER.readSource(reader, null))
          break
        }
        else {
          reader.skipValue()
          _firstName = reader.nextNameOrNull()
        }
      }
      while (_firstName != null)
    }
    else if (type != "tabNavigated" && type != "tabListChanged") {
      LOG.warn("Unhandled event $_from:$type")
    }
  }

  interface IFirefoxListener : EventListener {
    fun tabDetached(actor: String)

    fun paused(event: ThreadInterrupted)

    fun frameUpdated(actor: String, destroyAll: Boolean)

    fun scriptAdded(script: Source)
  }

  fun clear() {
    messageManager.clear()

    // Every known thread is reset to RUNNING, so a later pause-requiring request interrupts again.
    for (key in threadToState.keys) {
      threadToState.put(key, ThreadState.RUNNING)
    }
  }

  enum class ThreadState {
    PAUSED, RUNNING
  }

  /**
   * One node in an actor's request chain; method selects how the reply is parsed and which
   * response type it must carry.
   */
  private class RequestItem(var message: FirefoxRequest<Any?>?, val method: FirefoxRequest.Method, val callback: RequestCallback<Any?>) {
    var next: RequestItem? = null
  }

  companion object {
    private val READER = FirefoxProtocolReaderImpl()

    fun write(contentBuffer: ByteBuf, channel: Channel): ChannelFuture {
      val lengthBuffer = channel.alloc().ioBuffer(8)
      // Frames the body as "<byte length>:<json>", for example "27:" followed by a 27-byte body;
      // the prefix is written without a flush, and both are flushed together.
      writeIntAsAscii(contentBuffer.readableBytes(), lengthBuffer)
      lengthBuffer.writeByte(':'.toInt())
      channel.write(lengthBuffer)
      return channel.writeAndFlush(contentBuffer)
    }
  }
}
