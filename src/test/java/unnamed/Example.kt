/*
 * Runs one scenario for each part of the program under Robolectric. The parts are a flow read by
 * key, a predicate adapter that ends collection, a session load and a locked launch, method and
 * message calls over one shared in-process messenger, spanned text, a platform view forwarded to
 * its controllers, the library file and a formatted log.
 */
package unnamed

import io.flutter.embedding.engine.FlutterJNI
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** Does the host's part once for each job and prints each result: `mvn -q test -Dtest=Example`. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val key = ValueKey("title")
        val titles = ArrayList<Any?>()
        // Each ValueMap yields its value at key, so titles ends as [first, second].
        FlowTransformer(ListSource(ValueMap(mapOf(key to "first")), ValueMap(mapOf(key to "second"))), key, 0)
            .collect({ value, _ -> titles.add(value); Unit }, Recorder())
        println("flow: $titles")

        val taken = ArrayList<Any?>()
        // The predicate fails on "stop", and the catch expects that to end collection through a
        // CollectionAbortedException owned by this same adapter.
        val adapter = SuspendFunctionAdapter({ value, _ -> value != "stop" }, { value, _ -> taken.add(value); Unit })
        try {
            ListSource("go", "on", "stop", "never").collect(adapter, Recorder())
        } catch (e: CollectionAbortedException) {
            println("predicate: $taken, then aborted by its own adapter: ${e.owner === adapter}")
        }

        val controller = SessionController { flag, _ -> LoadResult("session loaded with $flag") }
        // This loader never suspends, so invoke returns the pair at once instead of the marker.
        println("load: ${RunCatchingContinuation(controller, null).invoke(Recorder())}")
        val task = CompletableTask()
        // The launch reads host as its task, text as its lock and url as its controller, the same
        // roles the SpanTextHandler tests give them.
        SpanTextHandler().apply { host = task; text = SuspendLock(); url = controller; spans = listOf("a", "b") }
            .launchSuspended(Recorder())
        println("launch: published ${controller.resultSink.latest}, task state ${task.currentState()}")

        val messenger = LocalMessenger()
        // Both endpoints share one messenger and the channel name, so the method handler
        // registered here answers the sendMessage call below.
        SpanTextHandler(messenger, "calc").sendOptionalCallback { call, reply ->
            reply.onResult("${call.method}${call.arguments} = ${(call.arguments as List<*>).sumOf { it as Int }}")
        }
        SpanTextHandler(messenger, "calc").sendMessage("add", listOf(2, 3)) { println("method call: $it") }
        // As with "calc", the handler registered on "echo" answers the sendSerializable call on
        // the next line.
        SpanTextHandler(messenger, "echo").sendCallback { message, reply -> reply.reply("echo of $message") }
        SpanTextHandler(messenger, "echo").sendSerializable("hello") { println("message: $it") }

        val spanned = SpanTextHandler().apply {
            host = "en"
            text = "Hello world"
            url = "https://example.org"
            spans = listOf(LocaleStringAttribute(6, 11, StringAttributeType.LOCALE, "fr"))
        }.buildSpannedText()!!
        println("spans: " + spanned.getSpans(0, spanned.length, Any::class.java)
            .joinToString { "${it.javaClass.simpleName} ${spanned.getSpanStart(it)}-${spanned.getSpanEnd(it)}" })

        val views = PlatformViewsController(FlutterJNI(false))
        // A factory registered under "map" lets createPlatformView accept a request of type "map";
        // an unregistered type throws instead.
        @Suppress("UNCHECKED_CAST")
        (views.registryHolder.value as HashMap<Any?, Any?>)["map"] = "map factory"
        val textures = TextureViewsController(HybridViewsController())
        val viewsHandler = SpanTextHandler().apply {
            host = views
            text = textures.hybridController
            url = textures
            spans = ValueHolder(views)
        }
        val request = PlatformViewRequest(7, "map")
        viewsHandler.createPlatformView(request)
        println("platform view: created ${views.views}, texture id ${viewsHandler.getTextureId(request)}")
        viewsHandler.dispatchTouch(request)
        println("platform view: controller got ${textures.calls}")

        println("library file: ${SpanTextHandler().getFlutterLibraryFile(RuntimeEnvironment.getApplication())}")
        // logFormatted only logs while spans is set, so an empty ResultCallback is enough to turn
        // it on.
        SpanTextHandler().apply { spans = object : ResultCallback {} }.logFormatted("%d views, %.1f%% ready", 1, 99.5)
        println("log: ${ShadowLog.getLogsForTag("flutter").map { it.msg }}")
    }
}
