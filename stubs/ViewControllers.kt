// Stand-ins for the engine's platform-view controllers; the engine is not rebuilt. Each keeps what
// it was handed, in `calls` and its fields, so that what reached it can be read back.
package unnamed

import io.flutter.embedding.engine.FlutterJNI

class AccessibilityEventsDelegate {
    @JvmField
    var bridge: io.flutter.view.b? = null
}

class PlatformViewsController(@JvmField val flutterJni: FlutterJNI?) {
    /** A HashMap of view type to factory. */
    @JvmField
    val registryHolder = ValueHolder(HashMap<Any?, Any?>())
    @JvmField
    val accessibilityEventsDelegate = AccessibilityEventsDelegate()
    /** View id to the factory that made it. */
    @JvmField
    val views = HashMap<Int, Any?>()
    @JvmField
    val calls = ArrayList<String>()

    /** Makes a view of the request's registered type under its id. */
    fun createView(request: PlatformViewRequest) {
        views[request.viewId] = (registryHolder.value as HashMap<*, *>)[request.viewType]
    }

    fun checkViewId(id: Int) {
        if (id !in views) {
            throw IllegalStateException("No platform view with id $id")
        }
    }

    fun flushViews() {
        calls.add("flushViews")
    }
}

class HybridViewsController {
    @JvmField
    val accessibilityEventsDelegate = AccessibilityEventsDelegate()
    @JvmField
    var hierarchySync = false
    /** Ids of the views that take gestures. */
    @JvmField
    val gestureViews = HashSet<Int>()
    @JvmField
    val calls = ArrayList<String>()

    fun flushPendingEvents() {
        calls.add("flushPendingEvents")
    }

    fun isGestureEnabled(id: Int): Boolean {
        calls.add("isGestureEnabled $id")
        return id in gestureViews
    }

    fun onViewFocus(id: Int) {
        calls.add("onViewFocus $id")
    }
}

class TextureViewsController(@JvmField val hybridController: HybridViewsController) {
    @JvmField
    val calls = ArrayList<String>()
    private val textureIds = HashMap<Int, Long>()

    /** Gives each view id a texture id of its own, numbered from 1. */
    fun getTextureId(request: PlatformViewRequest): Long {
        calls.add("getTextureId ${request.viewId}")
        return textureIds.getOrPut(request.viewId) { textureIds.size + 1L }
    }

    fun dispatchTouch(request: PlatformViewRequest) {
        calls.add("dispatchTouch ${request.viewId}")
    }

    fun dispatchMessage(message: ViewMessage, callback: ResultCallback?) {
        calls.add("dispatchMessage ${message.viewId}")
    }

    fun dispatchPointerHover(id: Int) {
        calls.add("dispatchPointerHover $id")
    }

    fun dispatchPointerScroll(id: Int, dx: Double, dy: Double) {
        calls.add("dispatchPointerScroll $id $dx $dy")
    }

    fun dispatchPointerButton(id: Int, button: Int) {
        calls.add("dispatchPointerButton $id $button")
    }

    fun dispatchKeyEvent(event: Long, id: Int) {
        calls.add("dispatchKeyEvent $event $id")
    }

    fun dispatchViewStateChange(id: Int) {
        calls.add("dispatchViewStateChange $id")
    }

    fun dispatchSemanticsAction(action: SemanticsActionRequest) {
        calls.add("dispatchSemanticsAction ${action.viewId}")
    }
}
