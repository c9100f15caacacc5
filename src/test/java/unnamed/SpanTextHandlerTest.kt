/*
 * Exercises SpanTextHandler in roles chosen by what its host, text, url and spans fields hold. It
 * acts as a launcher that takes a SuspendLock, loads through a SessionController and completes a
 * CompletableTask. It also acts as a channel endpoint over a LocalMessenger, a spanned-text
 * builder, a logger and a forwarder of platform view calls. Each test instance gets a fresh task,
 * lock and flag-recording controller. lockIsFree probes the lock by taking it, so it leaves the
 * lock held.
 */
package unnamed

import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import io.flutter.embedding.engine.FlutterJNI
import java.io.File
import java.util.Locale
import java.util.concurrent.Executor
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SpanTextHandlerTest {
    private val flags = ArrayList<Boolean>()
    private val task = CompletableTask()
    private val lock = SuspendLock()
    /**
     * Records every flag it is loaded with, so a test can tell whether a load ran and with which
     * flag.
     */
    private val controller = SessionController { flag, _ -> flags.add(flag); LoadResult("loaded") }

    private fun launcher(controller: SessionController, list: List<Any?>?) =
        SpanTextHandler().apply { host = task; text = lock; url = controller; spans = list }

    /**
     * A true answer means the lock was taken, which is why the waiting test unlocks again at the
     * end of each round.
     */
    private fun lockIsFree() = lock.lock(Recorder()) === Unit

    @Test
    fun launchLoadsPublishesCompletesAndFreesTheLock() {
        val caller = Recorder()
        // Nothing suspends, so the launch ends in one pass. Status 1 shows the load went through
        // the status provider, the sink holds the result and the task completes with Unit.
        assertSame(Unit, launcher(controller, listOf("a", "b")).launchSuspended(caller))
        assertEquals(LoadResult("loaded"), controller.resultSink.latest)
        assertSame(Unit, task.currentState())
        assertEquals(1, controller.statusProvider().currentStatus())
        assertTrue(lockIsFree())
    }

    @Test
    fun completedTaskLoadsNothingAndTakesNoLock() {
        // A task that is already complete must stop the launch before it asks for the lock.
        task.complete("earlier")
        lock.lock(Recorder())
        // With the lock held elsewhere, a launch that tried to take it would suspend.
        assertSame(Unit, launcher(controller, null).launchSuspended(Recorder()))
        // No recorded flag means no load ran.
        assertTrue(flags.isEmpty())
    }

    @Test
    fun launchWaitsForAHeldLockAndSkipsATaskCompletedMeanwhile() {
        // Each round first holds the lock elsewhere, so the launch queues its continuation in
        // SuspendLock.lock and returns the marker.
        for (completedMeanwhile in listOf(false, true)) {
            flags.clear()
            val task = CompletableTask()
            val caller = Recorder()
            lock.lock(Recorder())
            val handler = launcher(controller, null).apply { host = task }
            assertSame(COROUTINE_SUSPENDED, handler.launchSuspended(caller))
            assertTrue(flags.isEmpty())
            // Completing the task while the launch waits checks that the launch looks at the task
            // again once it gets the lock.
            if (completedMeanwhile) task.complete("meanwhile")
            // unlock hands the lock straight to the queued launch and resumes it, so all the
            // checks below already hold when unlock returns.
            lock.unlock(null)
            assertEquals(listOf(Unit), caller.results)
            assertEquals(if (completedMeanwhile) "meanwhile" else Unit, task.currentState())
            // With the task still pending, one load runs with false; if it was completed
            // meanwhile, none runs and the task keeps "meanwhile".
            assertEquals(if (completedMeanwhile) emptyList() else listOf(false), flags)
            assertTrue(lockIsFree())
            // The probe took the freed lock, so this unlock frees it again for the next round.
            lock.unlock(null)
        }
    }

    @Test
    fun failingLoadFreesTheLockAndRethrows() {
        val failing = SessionController { _, _ -> throw IllegalStateException("load failed") }
        // The loader throws synchronously, so launchSuspended itself rethrows the error.
        assertThrows(IllegalStateException::class.java) { launcher(failing, null).launchSuspended(Recorder()) }
        // A failed load leaves the task pending and must still release the lock.
        assertSame(PendingState, task.currentState())
        assertTrue(lockIsFree())
    }

    @Test
    fun resumeLaunchLoadsDirectlyOnlyForAnEmptyList() {
        // An empty list makes resumeLaunch load through the controller directly, so the status
        // stays 0. A non-empty list goes through the status provider and raises it to 1. Both
        // loads use false.
        launcher(controller, emptyList()).resumeLaunch(Recorder())
        assertEquals(0, controller.statusProvider().currentStatus())
        launcher(controller, listOf("a", "b")).resumeLaunch(Recorder())
        assertEquals(1, controller.statusProvider().currentStatus())
        assertEquals(listOf(false, false), flags)
        assertEquals(LoadResult("loaded"), controller.resultSink.latest)
    }

    @Test
    fun methodCallReachesTheHandlerAndItsAnswerTheReply() {
        val messenger = LocalMessenger()
        val calls = ArrayList<String>()
        // This endpoint registers a method handler on "calc". The next endpoint's call travels the
        // same channel and arrives as a CallWrapper with its method and arguments.
        SpanTextHandler(messenger, "calc").sendOptionalCallback { call, reply ->
            calls.add("${call.method} ${call.arguments}")
            reply.onResult((call.arguments as List<*>).sumOf { it as Int })
        }
        val answers = ArrayList<Any?>()
        SpanTextHandler(messenger, "calc").sendMessage("add", listOf(2, 3)) { answers.add(it) }
        assertEquals(listOf("add [2, 3]"), calls)
        // The sum 2 + 3 = 5 returns through the Reply, encoded and decoded again on its way back.
        assertEquals(listOf(5), answers)
    }

    @Test
    fun messageReachesTheHandlerAndItsAnswerTheReply() {
        val messenger = LocalMessenger()
        val messages = ArrayList<Any?>()
        SpanTextHandler(messenger, "echo").sendCallback { message, reply ->
            messages.add(message)
            reply.reply("got $message")
        }
        val answers = ArrayList<Any?>()
        // An ArrayList is serializable, so it survives the round trip and compares equal to
        // listOf("a", "b").
        SpanTextHandler(messenger, "echo").sendSerializable(arrayListOf("a", "b")) { answers.add(it) }
        assertEquals(listOf(listOf("a", "b")), messages)
        assertEquals(listOf("got [a, b]"), answers)
    }

    @Test
    fun queuedHandlerRunsThroughItsQueueAndANullOneUnregisters() {
        val messenger = LocalMessenger()
        val queued = ArrayList<Runnable>()
        // The queue only stores tasks, so the handler runs only when the test runs the stored one.
        val queue = Executor { queued.add(it) }
        val server = SpanTextHandler(messenger, "echo", Codecs.STANDARD, queue)
        server.sendCallback { message, reply -> reply.reply(message) }
        val answers = ArrayList<Any?>()
        val client = SpanTextHandler(messenger, "echo")
        client.sendSerializable("hi") { answers.add(it) }
        // The answer is still missing because the server's handler waits in the queue.
        assertTrue(answers.isEmpty())
        queued.single().run()
        assertEquals(listOf("hi"), answers)
        // A null handler unregisters the channel, so the next message gets a null answer.
        server.sendCallback(null)
        client.sendSerializable("again") { answers.add(it) }
        assertEquals(listOf("hi", null), answers)
    }

    @Test
    fun buildSpannedTextSpansEachRange() {
        val handler = SpanTextHandler().apply {
            host = "en"
            text = "Hello world"
            url = "https://example.org"
            // The expected spans are verbatim TtsSpan 0-5 for SPELLOUT, URLSpan 0-11 from url,
            // LocaleSpan fr 6-11 from the attribute and LocaleSpan en 0-11 from host.
            spans = listOf(
                StringAttribute(0, 5, StringAttributeType.SPELLOUT),
                LocaleStringAttribute(6, 11, StringAttributeType.LOCALE, "fr")
            )
        }
        val spanned = handler.buildSpannedText()!!
        val tts = spanned.getSpans(0, 11, TtsSpan::class.java).single()
        assertEquals("android.type.verbatim", tts.type)
        assertEquals(listOf(0, 5), listOf(spanned.getSpanStart(tts), spanned.getSpanEnd(tts)))
        val url = spanned.getSpans(0, 11, URLSpan::class.java).single()
        assertEquals("https://example.org", url.url)
        assertEquals(listOf(0, 11), listOf(spanned.getSpanStart(url), spanned.getSpanEnd(url)))
        val locales = spanned.getSpans(0, 11, LocaleSpan::class.java)
            .map { "${it.locale!!.toLanguageTag()} ${spanned.getSpanStart(it)}-${spanned.getSpanEnd(it)}" }
        // Comparing as a set makes the order of the two locale spans irrelevant.
        assertEquals(setOf("fr 6-11", "en 0-11"), locales.toSet())
    }

    @Test
    fun buildSpannedTextWithoutTextOrWithEmptyLinkAndTag() {
        // With no text set, the result is null.
        assertNull(SpanTextHandler().buildSpannedText())
        // An empty host and url add no span, so the text comes back plain.
        val plain = SpanTextHandler().apply { host = ""; text = "Hi"; url = "" }.buildSpannedText()!!
        assertEquals("Hi", plain.toString())
        assertEquals(0, plain.getSpans(0, 2, Any::class.java).size)
    }

    @Test
    fun flutterLibraryFileIsInTheAppsLibDirectory() {
        val context = RuntimeEnvironment.getApplication()
        val file = SpanTextHandler().getFlutterLibraryFile(context)
        assertEquals(File(context.getDir("lib", 0), System.mapLibraryName("flutter")), file)
    }

    @Test
    fun logFormattedLogsInUsFormatOnlyWhileSpansIsSet() {
        val default = Locale.getDefault()
        // A German default would print "1234,50"; expecting "1234.50" checks that the format
        // follows US rules.
        Locale.setDefault(Locale.GERMANY)
        try {
            val handler = SpanTextHandler()
            // spans is still null here, so this message is dropped.
            handler.logFormatted("skipped %d", 1)
            handler.spans = object : ResultCallback {}
            handler.logFormatted("%.2f of %d", 1234.5, 7)
        } finally {
            Locale.setDefault(default)
        }
        // Only the second call is logged, under the tag flutter.
        assertEquals(listOf("1234.50 of 7"), ShadowLog.getLogsForTag("flutter").map { it.msg })
    }

    private val jni = FlutterJNI(true)
    private val views = PlatformViewsController(jni)
    private val hybrid = HybridViewsController()
    private val textures = TextureViewsController(hybrid)
    /**
     * In this role host is the platform views controller, text the hybrid one, url the texture one
     * and spans a ValueHolder around the views controller.
     */
    private val viewsHandler = SpanTextHandler().apply {
        host = views
        text = hybrid
        url = textures
        spans = ValueHolder(views)
    }

    @Test
    fun platformViewOfARegisteredTypeIsCreatedAndItsCallsReachTheControllers() {
        @Suppress("UNCHECKED_CAST")
        (views.registryHolder.value as HashMap<Any?, Any?>)["map"] = "map factory"
        val unknown = assertThrows(IllegalStateException::class.java) {
            // "chart" has no factory, so creation fails with a message naming the type.
            viewsHandler.createPlatformView(PlatformViewRequest(3, "chart"))
        }
        assertTrue(unknown.message!!.contains("chart"))
        val request = PlatformViewRequest(7, "map")
        viewsHandler.createPlatformView(request)
        assertEquals("map factory", views.views[7])
        // View 8 was never created, so a call for it throws before any controller records it.
        assertThrows(IllegalStateException::class.java) { viewsHandler.dispatchPointerHover(8) }
        assertTrue(textures.calls.isEmpty())
        assertEquals(1L, viewsHandler.getTextureId(request))
        viewsHandler.dispatchTouch(request)
        viewsHandler.dispatchPointerHover(7)
        viewsHandler.dispatchPointerScroll(7, 1.5, -2.0)
        viewsHandler.dispatchPointerButton(7, 2)
        viewsHandler.dispatchKeyEvent(42L, 7)
        viewsHandler.dispatchViewStateChange(7)
        viewsHandler.dispatchSemanticsAction(SemanticsActionRequest(7))
        viewsHandler.dispatchMessage(ViewMessage(7), null)
        // The texture controller records each forwarded call in call order, with the view id and
        // arguments.
        assertEquals(
            listOf(
                "getTextureId 7", "dispatchTouch 7", "dispatchPointerHover 7", "dispatchPointerScroll 7 1.5 -2.0",
                "dispatchPointerButton 7 2", "dispatchKeyEvent 42 7", "dispatchViewStateChange 7",
                "dispatchSemanticsAction 7", "dispatchMessage 7"
            ),
            textures.calls
        )
    }

    @Test
    fun viewStateAndAccessibilityCallsReachTheControllersAndFlutterJni() {
        // View 4 goes straight into the views map and is marked as gesture-enabled in the hybrid
        // controller.
        views.views[4] = "view"
        hybrid.gestureViews.add(4)
        assertTrue(viewsHandler.isGestureEnabled(4))
        viewsHandler.onViewFocus(4)
        viewsHandler.flushPendingEvents()
        // Gesture, focus and flush calls reach the hybrid controller, and flushing also makes the
        // views controller flush its views.
        assertEquals(listOf("isGestureEnabled 4", "onViewFocus 4", "flushPendingEvents"), hybrid.calls)
        assertEquals(listOf("flushViews"), views.calls)
        val bridge = io.flutter.view.b()
        // The same bridge must reach the accessibility delegates of both controllers.
        viewsHandler.setViewCallback(bridge)
        assertSame(bridge, hybrid.accessibilityEventsDelegate.bridge)
        assertSame(bridge, views.accessibilityEventsDelegate.bridge)
        viewsHandler.setEnabled(true)
        assertTrue(hybrid.hierarchySync)
        assertTrue(viewsHandler.isSurfaceControlEnabled())
        // With a host controller built on null, surface control reads as disabled.
        viewsHandler.host = PlatformViewsController(null)
        assertFalse(viewsHandler.isSurfaceControlEnabled())
    }
}
