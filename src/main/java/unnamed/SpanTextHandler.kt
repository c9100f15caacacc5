/*
 * Adapts four untyped slots, host, text, url and spans, to several roles: platform view dispatch,
 * channel messaging and handler registration, building a SpannableString, and a lock-guarded
 * launch of a load. Each method casts the slots to the types it needs, so an instance works only
 * with the methods whose casts match what was stored. Most platform view methods pass an id to the
 * PlatformViewsController in host before delegating to another controller. launchSuspended holds
 * the lock from text while calling resumeLaunch, which loads through the SessionController in url
 * and publishes the outcome to its resultSink.
 */
package unnamed

import android.content.Context
import android.text.SpannableString
import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import io.flutter.embedding.engine.FlutterJNI
import java.io.File
import java.io.Serializable
import java.util.Locale
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class SpanTextHandler : PlatformViewsHandler,
    PlatformViewsDelegate {
    @JvmField
    var host: Any? = null
    @JvmField
    var text: Any? = null
    @JvmField
    var url: Any? = null
    @JvmField
    var spans: Any? = null

    /**
     * Stores the arguments by position into host, text, url and spans. The messaging methods read
     * them back as Messenger, channel name, codec and task queue.
     */
    constructor(messenger: Messenger?, channel: String?, codec: Any?, taskQueue: TaskQueue?) {
        host = messenger
        text = channel
        url = codec
        spans = taskQueue
    }

    /**
     * Uses Codecs.STANDARD as the codec and no task queue, so handler registration takes the plain
     * setHandler path.
     */
    constructor(messenger: Messenger?, channel: String?) : this(messenger, channel, Codecs.STANDARD, null)

    /**
     * Leaves all four slots null, so any method that casts a slot to a non-null type throws until
     * the slots are assigned.
     */
    constructor()

    override fun getTextureId(request: PlatformViewRequest): Long {
        return (url as TextureViewsController).getTextureId(request)
    }

    /**
     * Looks up the view type in the registry map of the PlatformViewsController held in spans. A
     * missing type, or one mapped to null, throws before createView is reached.
     */
    override fun createPlatformView(request: PlatformViewRequest) {
        val registry = ((spans as ValueHolder).value as PlatformViewsController).registryHolder
        val viewType = request.viewType
        if ((registry.value as HashMap<*, *>)[viewType] == null) {
            throw IllegalStateException(
                "Trying to create a platform view of unregistered type: $viewType"
            )
        }
        ((spans as ValueHolder).value as PlatformViewsController).createView(request)
    }

    override fun dispatchTouch(request: PlatformViewRequest) {
        (url as TextureViewsController).dispatchTouch(request)
    }

    /**
     * The same bridge is set on both controllers' accessibility delegates, the hybrid one first.
     */
    override fun setViewCallback(bridge: io.flutter.view.b?) {
        (text as HybridViewsController).accessibilityEventsDelegate.bridge = bridge
        (host as PlatformViewsController).accessibilityEventsDelegate.bridge = bridge
    }

    /**
     * Flushes the hybrid controller's pending events before the platform controller's views.
     */
    override fun flushPendingEvents() {
        (text as HybridViewsController).flushPendingEvents()
        (host as PlatformViewsController).flushViews()
    }

    override fun setEnabled(enabled: Boolean) {
        ((url as TextureViewsController).hybridController as HybridViewsController).hierarchySync = enabled
    }

    /**
     * This method and the dispatch methods below pass the id to host's checkViewId first, before
     * the texture or hybrid controller acts on it.
     */
    override fun isGestureEnabled(viewId: Int): Boolean {
        (host as PlatformViewsController).checkViewId(viewId)
        return (text as HybridViewsController).isGestureEnabled(viewId)
    }

    override fun onViewFocus(viewId: Int) {
        (host as PlatformViewsController).checkViewId(viewId)
        (text as HybridViewsController).onViewFocus(viewId)
    }

    override fun dispatchMessage(message: ViewMessage, callback: ResultCallback?) {
        (host as PlatformViewsController).checkViewId(message.viewId)
        (url as TextureViewsController).dispatchMessage(message, callback)
    }

    override fun dispatchPointerHover(viewId: Int) {
        (host as PlatformViewsController).checkViewId(viewId)
        (url as TextureViewsController).dispatchPointerHover(viewId)
    }

    override fun dispatchPointerScroll(viewId: Int, dx: Double, dy: Double) {
        (host as PlatformViewsController).checkViewId(viewId)
        (url as TextureViewsController).dispatchPointerScroll(viewId, dx, dy)
    }

    override fun dispatchPointerButton(viewId: Int, button: Int) {
        (host as PlatformViewsController).checkViewId(viewId)
        (url as TextureViewsController).dispatchPointerButton(viewId, button)
    }

    override fun dispatchKeyEvent(event: Long, viewId: Int) {
        (host as PlatformViewsController).checkViewId(viewId)
        (url as TextureViewsController).dispatchKeyEvent(event, viewId)
    }

    override fun dispatchViewStateChange(viewId: Int) {
        (host as PlatformViewsController).checkViewId(viewId)
        (url as TextureViewsController).dispatchViewStateChange(viewId)
    }

    override fun dispatchSemanticsAction(action: SemanticsActionRequest) {
        (host as PlatformViewsController).checkViewId(action.viewId)
        (url as TextureViewsController).dispatchSemanticsAction(action)
    }

    override fun isSurfaceControlEnabled(): Boolean {
        // A missing FlutterJNI reports false instead of throwing.
        val flutterJni = (host as PlatformViewsController).flutterJni ?: return false
        return flutterJni.IsSurfaceControlEnabled()
    }

    /**
     * The file is the app's private "lib" directory joined with the platform library
     * name, for example "libflutter.so" on Android.
     */
    fun getFlutterLibraryFile(context: Context): File {
        return File(
            context.getDir("lib", Context.MODE_PRIVATE),
            System.mapLibraryName("flutter")
        )
    }

    /**
     * Encodes method and arguments as one call with the codec in url, and sends it on the channel
     * named by text. A reply is wrapped only when one is given; otherwise the message goes out
     * with no callback.
     */
    fun sendMessage(
        method: String,
        arguments: Any?,
        reply: Reply?
    ) {
        (host as Messenger).send(
            text as String?,
            (url as MethodCodec).encodeCall(CallWrapper(14, method, arguments)),
            if (reply == null) null else ReplyAdapter(1, this, reply)
        )
    }

    /**
     * Returns null when there is no text. Attribute spans are applied first over their own ranges:
     * ordinal 0 adds a verbatim TtsSpan, ordinal 1 adds a LocaleSpan from the attribute's tag, and
     * other ordinals are skipped. Then a non-empty url and a non-empty language tag in host each
     * add a span over the whole text, for example from 0 to 5 for a five-character string.
     */
    fun buildSpannedText(): SpannableString? {
        if (text == null) {
            return null
        }
        val spannableString = SpannableString(text as String)
        val attributes = spans as List<*>?
        if (attributes != null) {
            for (item in attributes) {
                val attribute = item as StringAttribute
                val type = attribute.type.ordinal
                if (type != 0) {
                    if (type != 1) {
                        continue
                    }
                    // An ordinal 1 attribute must be a LocaleStringAttribute, or this cast throws.
                    val locale = Locale.forLanguageTag((attribute as LocaleStringAttribute).localeTag)
                    spannableString.setSpan(LocaleSpan(locale), attribute.start, attribute.end, 0)
                    continue
                }
                spannableString.setSpan(
                    TtsSpan.Builder<TtsSpan.Builder<*>>(TtsSpan.TYPE_VERBATIM).build(),
                    attribute.start,
                    attribute.end,
                    0
                )
            }
        }
        val link = url as String?
        if (link != null && !link.isEmpty()) {
            spannableString.setSpan(
                URLSpan(link),
                0,
                (text as String).length,
                0
            )
        }
        val languageTag = host as String?
        if (languageTag != null && !languageTag.isEmpty()) {
            spannableString.setSpan(
                LocaleSpan(Locale.forLanguageTag(languageTag)),
                0,
                (text as String).length,
                0
            )
        }
        return spannableString
    }

    /**
     * With a task queue in spans, the handler is registered through setHandlerWithQueue; otherwise
     * it goes through setHandler. A null handler is passed on as null rather than wrapped.
     */
    fun sendCallback(handler: MessageHandler?) {
        val channel = text as String?
        val taskQueue = spans as TaskQueue?
        val messenger = host as Messenger
        if (taskQueue != null) {
            messenger.setHandlerWithQueue(channel, if (handler != null) CallWrapper(this, handler, 5, false) else null, taskQueue)
            return
        }
        messenger.setHandler(channel, if (handler != null) CallWrapper(this, handler, 5, false) else null)
    }

    fun sendSerializable(
        obj: Serializable,
        reply: MessageReply?
    ) {
        (host as Messenger).send(
            text as String?,
            (url as MessageCodec).encode(obj),
            if (reply == null) null else ReplyAdapter(0, this, reply)
        )
    }

    /**
     * Follows the same registration rule as sendCallback, but wraps the handler with a different
     * CallWrapper argument.
     */
    fun sendOptionalCallback(handler: MethodHandler?) {
        val channel = text as String?
        val taskQueue = spans as TaskQueue?
        val messenger = host as Messenger
        if (taskQueue != null) {
            messenger.setHandlerWithQueue(channel, if (handler != null) CallWrapper(this, handler, 15, false) else null, taskQueue)
            return
        }
        messenger.setHandler(channel, if (handler != null) CallWrapper(this, handler, 15, false) else null)
    }

    /**
     * Formats with Locale.US so the text does not vary with the device locale. The message is
     * handed on only when spans is non-null, but it is formatted either way.
     */
    fun logFormatted(format: String, vararg args: Any?) {
        val message = String.format(Locale.US, format, *args)
        if ((spans as ResultCallback?) != null) {
            FlutterJNI.b(message)
        }
    }

    // Runs resumeLaunch under the lock while the task is still pending, then completes the task.
    fun launchSuspended(k: SuspendContinuation): Any? {
        var owner: SpanTextHandler = this
        val cont: LaunchContinuation
        // A LaunchContinuation with the sign bit set on label is this call resuming, and it is
        // reused with the bit cleared.
        if (k is LaunchContinuation && (k.label and Int.MIN_VALUE) != 0) {
            k.label = k.label - Int.MIN_VALUE
            cont = k
        } else {
            cont = LaunchContinuation(this, k)
        }
        val result = cont.result
        val label = cont.label
        val done = Unit
        val suspended = COROUTINE_SUSPENDED
        val lock: SuspendLock
        var resumed = false
        // Label 1 resumes after the lock was acquired, and label 2 resumes after resumeLaunch.
        // Both restore owner and lock from the continuation.
        if (label != 0) {
            if (label != 1) {
                if (label == 2) {
                    lock = cont.lock
                    owner = cont.owner
                    // A failure reported by resumeLaunch releases the lock before it propagates.
                    try {
                        ResultChecks.throwOnFailure(result)
                    } catch (e: Throwable) {
                        lock.unlock(null)
                        throw e
                    }
                    resumed = true
                } else {
                    throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
            } else {
                lock = cont.lock
                owner = cont.owner
                ResultChecks.throwOnFailure(result)
            }
        } else {
            ResultChecks.throwOnFailure(result)
            // Checking before locking means the lock is never taken for a task that is no longer
            // pending.
            if ((host as CompletableTask).currentState() !is PendingState) {
                return done
            }
            lock = text as SuspendLock
            cont.owner = this
            cont.lock = lock
            // Owner and lock are saved so the label 1 resume can continue with them.
            cont.label = 1
            if (lock.lock(cont) === suspended) {
                return suspended
            }
        }
        if (!resumed) {
            try {
                // Checked again under the lock because the state may change while lock() was
                // waiting. If the task is no longer pending, the lock is released and Unit is
                // returned without calling resumeLaunch.
                if ((owner.host as CompletableTask).currentState() is PendingState) {
                    cont.owner = owner
                    cont.lock = lock
                    cont.label = 2
                    if (owner.resumeLaunch(cont) === suspended) {
                        return suspended
                    }
                    resumed = true
                }
            } catch (e: Throwable) {
                lock.unlock(null)
                throw e
            }
            if (!resumed) {
                lock.unlock(null)
                return done
            }
        }
        // The task is completed with Unit only after resumeLaunch has finished, and the lock is
        // released whether or not complete throws.
        try {
            (owner.host as CompletableTask).complete(done)
        } catch (e: Throwable) {
            lock.unlock(null)
            throw e
        }
        lock.unlock(null)
        return done
    }

    // Loads a result, through the status provider when spans are present, and publishes it.
    fun resumeLaunch(k: SuspendContinuation): Any? {
        // owner is this on the first run and is restored from the continuation on resume, so the
        // publish goes through the owner's url.
        var owner: SpanTextHandler = this
        val controller = url as SessionController
        val cont: ResumeLaunchContinuation
        if (k is ResumeLaunchContinuation && (k.label and Int.MIN_VALUE) != 0) {
            k.label = k.label - Int.MIN_VALUE
            cont = k
        } else {
            cont = ResumeLaunchContinuation(this, k)
        }
        var result = cont.result
        val label = cont.label
        val loadResult: LoadResult?
        if (label == 0) {
            ResultChecks.throwOnFailure(result)
            val attributes = spans as List<*>?
            val suspended = COROUTINE_SUSPENDED
            // A non-empty spans list routes the load through the provider's execute with a
            // LoadTask and label 2. A null or empty list calls SessionController.load with false
            // and label 1. Both paths end in the same publish.
            if (attributes != null && !attributes.isEmpty()) {
                val provider = controller.statusProvider()
                val task = LoadTask(controller, this, null)
                cont.owner = this
                cont.label = 2
                result = provider.execute(task, cont)
                if (result === suspended) {
                    return suspended
                }
                loadResult = result as LoadResult?
            } else {
                cont.owner = this
                cont.label = 1
                result = SessionController.load(controller, false, cont)
                if (result === suspended) {
                    return suspended
                }
                loadResult = result as LoadResult?
            }
        } else if (label == 1) {
            owner = cont.owner
            ResultChecks.throwOnFailure(result)
            loadResult = result as LoadResult?
        } else {
            if (label != 2) {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            owner = cont.owner
            ResultChecks.throwOnFailure(result)
            loadResult = result as LoadResult?
        }
        (owner.url as SessionController).resultSink.publish(loadResult)
        return Unit
    }
}
